/*
 * Prepares a device for coordinate recording, then waits until the recording ends. record runs
 * installMainApk, installIME, setIME and startApp in that order under a cancelable progress
 * dialog. Each step returns at once if the engine or the running thread has stopped, so a step
 * that fails and sets stopFlag makes the later steps skip their work. Failures are reported
 * through listener.onTerminated with code 20. waitRecordingEnds then polls until a stop, a cancel,
 * the device going offline or the app exiting ends it.
 */
package com.testin.itestin.business;

import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.tools.Busybox;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.ProgressDialog;
import com.testin.javafx.ui.control.ProgressDialog.CancelListener;
import com.testin.javafx.ui.control.ProgressDialog.DialogOptions;
import com.testin.javafx.ui.include.RecordActionController.CoordRecordThread;
import com.testin.javafx.ui.include.RecordActionController.CoordReplayThread;
import com.testin.javafx.ui.include.RecordActionController.ReplayThread;

import java.io.File;

import org.apache.log4j.Logger;

public class CoordScriptRecord implements ScriptEngine {

	static Logger log = Logger.getLogger(CoordScriptRecord.class);
	/**
	 * isCanceled is set by stop or by a cancel in the dialog, and stopFlag by failed steps and at
	 * the end of record. Both are volatile because they may be set from a thread other than the
	 * one running the wait loop.
	 */
	private volatile boolean isCanceled;
	private volatile boolean stopFlag = false;
	private String message = Main.getInternationalString("coordscriptrecord.message");
	private DeviceInfo deviceInfo;
	private IDeviceShell deviceShell;
	private ApplicationInfo applicationInfo;
	private ScriptListener listener;
	private String oringinPath;

	public CoordScriptRecord(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.deviceShell = deviceInfo.getDeviceShell();
	}

	@Override
	public boolean isStopped() {
		return isCanceled || stopFlag;
	}

	@Override
	public void stop() {
		isCanceled = true;
	}

	/**
	 * Empty overloads; this engine acts only on the CoordRecordThread form of record.
	 */
	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener, RecorderThread runningThread) {
	}

	@Override
	public void replay(TestCase testCase, ScriptListener listener, int times, ReplayThread runningThread) {
	}

	@Override
	public void replay(String scriptPath, ScriptListener listener, int times, CoordReplayThread runningThread) {
	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener, CoordRecordThread runningThread) {
		log.info("Start coordinate recording.");
		this.applicationInfo = appInfo;
		this.listener = listener;
		this.oringinPath = TestFileUtils.getAppOringinPath(TestFileUtils.getTestRootDir(appInfo));
		final CoordRecordThread rt = runningThread;
		// A cancel stops both this engine and the recording thread, and posts a status 3 message
		// to the record action handler.
		CancelListener cancelListener = new CancelListener() {
			@Override
			public void canceled() {
				isCanceled = true;
				stopFlag = true;
				rt.setStop(true);
				Message msg = new Message();
				msg.setStatus(3);
				UIController.getRecordActionHandler().sendMessage(msg);
			}
		};

		ProgressDialog progressDialog = new ProgressDialog(DialogOptions.CANCEL);
		progressDialog.show();
		progressDialog.setCancelListener(cancelListener);
		progressDialog.setMessage(message);
		progressDialog.setProgressValue(10);
		try {
			installMainApk(rt);
			progressDialog.setProgressValue(50);
			installIME(rt);
			progressDialog.setProgressValue(70);
			setIME(rt);
			progressDialog.setProgressValue(90);
			startApp(rt);
			progressDialog.setProgressValue(100);
			progressDialog.close();
			waitRecordingEnds(rt);
		} finally {
			progressDialog.close();
			stopFlag = true;
		}
		// In reinstall mode the app under test is removed after recording. This also runs after a
		// cancel or a failed step, though not if a step threw.
		if (StatusMgt.isReinstall()) {
			deviceShell.uninstallApp(applicationInfo.getPackageName());
		}
	}

	private void installMainApk(CoordRecordThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		// Without reinstall mode an installed package is kept as it is. Otherwise any old copy is
		// removed, then the original apk is installed with a 5-minute timeout.
		if (!StatusMgt.isReinstall() && deviceShell.checkAppIsInstalled(applicationInfo.getPackageName())) {
			return;
		}
		deviceShell.uninstallApp(applicationInfo.getPackageName());
		Message msg = deviceShell.installApp(oringinPath, 300000);
		String res = msg.getContent() == null ? "" : msg.getContent();
		// Exactly one retry, only for the failure whose output names the temporary copy, an
		// invalid URI and a failed rm, and only if the thread was not stopped.
		if (res.contains("pkg: /data/local/tmp/oringin.apk") && res.contains("Failure [INSTALL_FAILED_INVALID_URI]")
				&& res.contains("rm failed for /data/local/tmp/oringin.apk, No such file or directory") && !rt.isStop()) {
			msg = deviceShell.installApp(oringinPath, 300000);
			res = msg.getContent() == null ? "" : msg.getContent();
		}
		// Success needs both status 0 and "Success" in the output. If the thread was stopped by
		// the user, the failure sets stopFlag without calling onTerminated.
		if (!(msg.getStatus() == 0 && res.contains("Success"))) {
			stopFlag = true;
			if (!rt.isStop()) {
				listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.installmainapk.installfailure"), res);
			}
		}
	}

	private void installIME(CoordRecordThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		File im = new File(DirectoryService.getToolsDir(), "AndroidIM.apk");
		// The bundled keyboard is reinstalled unless the device reports a positive package size
		// equal to the local file's length. A reported size of 0 or less always forces a
		// reinstall.
		long remoteSize = deviceShell.getRemotePackageSize("com.android.im");
		if (remoteSize > 0 && remoteSize == im.length()) {
			return;
		}
		deviceShell.uninstallApp("com.android.im");
		Message msg = deviceShell.installApp(im.getAbsolutePath(), 300000);
		String res = msg.getContent() == null ? "" : msg.getContent();
		if (!(msg.getStatus() == 0 && res.contains("Success"))) {
			stopFlag = true;
			if (!rt.isStop()) {
				listener.onTerminated(20, Main.getInternationalString("coordscriptrecord.installime.failure"), res);
			}
		}
	}

	/**
	 * Enables and selects the installed keyboard. The shell results are ignored, so this step
	 * never stops recording.
	 */
	private void setIME(CoordRecordThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		deviceShell.executeShellCommand("ime enable com.android.im/.SoftKeyboard", 30000);
		deviceShell.executeShellCommand("ime set com.android.im/.SoftKeyboard", 30000);
	}

	private void startApp(CoordRecordThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		// A status other than 0 sets stopFlag and reports code 20 with the shell output; success
		// calls onAppStarted.
		Message msg = deviceShell.startApp(applicationInfo.getPackageName(), applicationInfo.getStartPath(), 30000);
		if (msg.getStatus() != 0) {
			stopFlag = true;
			listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.startapp.failure"), msg.getContent());
		} else {
			listener.onAppStarted();
		}
	}

	/**
	 * Ticks every 500 ms and checks the device state on each tick. If an earlier step failed,
	 * isStopped is already true and the loop exits at once.
	 */
	private void waitRecordingEnds(CoordRecordThread rt) {
		Busybox busybox = new Busybox(deviceInfo);
		boolean appSeen = false;
		int tick = 0;
		while (!isStopped() && !rt.isStop()) {
			Utils.sleep(500);
			if (!DevicesManager.isDeviceOK(deviceInfo)) {
				listener.onTerminated(20, Main.getInternationalString("viewrecordr.waitrecordingactionends.offline"), "");
				return;
			}
			// On every 6th tick, about every 3 seconds, the app's process ids are looked up. The
			// app counts as ended only after it has been seen running once, so a slow start does
			// not end the recording. Code 1 marks that unexpected exit.
			if (++tick % 6 == 0 && !isStopped()) {
				boolean running = !busybox.getPids(applicationInfo.getPackageName()).isEmpty();
				if (appSeen && !running && !isStopped()) {
					listener.onTerminated(1, Main.getInternationalString("coordscriptrecord.waitfinish.unexpectterminal"), "");
					return;
				}
				appSeen |= running;
			}
		}
		log.info("Coordinate recording stopped.");
	}
}
