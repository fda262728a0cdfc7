/*
 * Replays a coordinate script on one device: it resolves the script path, finds an APK named
 * "oringin.apk" two directories above the script, and shows a cancellable progress dialog while it
 * prepares the device. Preparation runs in order: read the APK into applicationInfo, install it
 * when needed, install the input method when the device copy differs, then enable and select it,
 * with the thread's stop flag checked between steps. It then runs the script up to the requested
 * number of times, each through a fresh OneCoordReplay, and reports one outcome to the listener.
 * Both record methods are empty, and the TestCase replay only logs.
 */
package com.testin.itestin.business;

import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.tools.ApkParser;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.ProgressDialog;
import com.testin.javafx.ui.control.ProgressDialog.CancelListener;
import com.testin.javafx.ui.control.ProgressDialog.DialogOptions;
import com.testin.javafx.ui.include.RecordActionController.CoordRecordThread;
import com.testin.javafx.ui.include.RecordActionController.CoordReplayThread;
import com.testin.javafx.ui.include.RecordActionController.ReplayThread;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CoordScriptReplay implements ScriptEngine {

	static Logger log = Logger.getLogger(CoordScriptReplay.class);
	/**
	 * Set by stop() and by the dialog's cancel listener. Once set, coordNotifyListener stays
	 * silent, so a user cancel sends no final terminated report.
	 */
	private boolean isCanceled;
	/**
	 * Set by a failed install or by a cancel. It makes isStopped() true, so later preparation
	 * steps and any remaining rounds are skipped.
	 */
	private boolean stopFlag = false;
	private String message = Main.getInternationalString("coordscriptrecord.message");
	private DeviceInfo deviceInfo;
	private IDeviceShell deviceShell;
	private ApplicationInfo applicationInfo;
	private ScriptListener listener;
	private String scriptPath;
	/**
	 * Stays null when the script file does not exist, because it is only assigned inside the
	 * exists check in replay.
	 */
	private String oringinPath;

	/**
	 * The round now running, kept so stop() can forward a cancel to it. After the loop it still
	 * holds the last round, whose result is reported.
	 */
	private OneCoordReplay oneCoordReplay;
	
	public CoordScriptReplay(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.deviceShell = deviceInfo.getDeviceShell();
	}

	@Override
	public boolean isStopped() {
		if (isCanceled || stopFlag) {
			return true;
		}
		return false;
	}

	/**
	 * Only raises this engine's flag and the current round's flag. The running thread's own stop
	 * flag is left unchanged.
	 */
	@Override
	public void stop() {
		isCanceled = true;
		if (oneCoordReplay != null) {
			oneCoordReplay.stop();
		}
	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener,
			RecorderThread runningThread) {
	}
	
	@Override
	public void record(final ApplicationInfo appInfo,
			ScriptListener listener, CoordRecordThread runningThread) {
	}

	@Override
	public void replay(TestCase testCase, ScriptListener listener, int times,
			ReplayThread runningThread) {
		log.info("testcase");
	}

	/**
	 * Drives one whole replay in the calling thread: preparation with the dialog shown, then the
	 * rounds, then an optional cleanup.
	 */
	@Override
	public void replay(String scriptPath, ScriptListener listener, int times,
			CoordReplayThread runningThread) {
		// Round 1 is reported before preparation starts, and coordReplay then reports every round
		// again.
		listener.onTestTimes(1);
		this.scriptPath = TestFileUtils.getRealCoordScriptPath(scriptPath);
		this.listener = listener;
		File f = new File(this.scriptPath);
		if (f.exists()) {
			// For example, a script at /a/b/c/run.txt gives dir /a/b and the APK path
			// /a/b/oringin.apk.
			String dir = f.getParentFile().getParentFile().getAbsolutePath();
			oringinPath = dir + File.separator + "oringin.apk";
		}
		// The anonymous listener can only capture final locals, so the thread is copied here.
		final CoordReplayThread rt = runningThread;
		CancelListener cancelListener = new CancelListener() {
			@Override
			public void canceled() {
				// Sets both engine flags and the thread's stop flag, so every later checkpoint and
				// the replay loop exit. It then sends a status-3 message to the record-action
				// handler.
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
		if (rt.isStop()) {
			return;
		}
		parseApp(rt);
		progressDialog.setProgressValue(30);
		if (rt.isStop()) {
			return;
		}
		// In replay-to-install mode the app is always reinstalled, and it is uninstalled after the
		// rounds. Otherwise it is installed only when the package is missing.
		if (StatusMgt.isReplayToInstall()) {
			installMainApk(rt);
			progressDialog.setProgressValue(50);
		} else {
			try {
				if (!deviceShell.checkAppIsInstalled(applicationInfo.getPackageName())) {
					installMainApk(rt);
					progressDialog.setProgressValue(70);
				} else {
					Thread.sleep(100);
					progressDialog.setProgressValue(70);
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (rt.isStop()) {
			return;
		}
		installIME(rt);
		progressDialog.setProgressValue(70);
		if (rt.isStop()) {
			return;
		}
		setIME(rt);
		progressDialog.setProgressValue(100);
		progressDialog.close();
		if (rt.isStop()) {
			return;
		}
		coordReplay(times, rt);
		// This cleanup also runs when a round failed or the loop broke early.
		if (StatusMgt.isReplayToInstall()) {
			uninstallApp();
		}
	}
	
	/**
	 * Runs up to times rounds and stops at a stop request or at the first failed round. For
	 * example, with times=3 and round 2 failing, the loop breaks with i=1, so round 2 is reported.
	 * The count only shows up in the failure text.
	 */
	private void coordReplay (int times, CoordReplayThread rt) {
		int i = 0;
		for (i=0; i<times; i++) {
			if (isStopped() || rt.isStop()) {
				break;
			}
			listener.onTestTimes(i+1);
			oneCoordReplay = new OneCoordReplay(deviceInfo, scriptPath, applicationInfo, listener);
			oneCoordReplay.start();
			if (!oneCoordReplay.isSuccess()) {
				break;
			}
		}
		// Stays null when the loop stopped before any round started, and then nothing is reported.
		if (oneCoordReplay != null) {
			coordNotifyListener(i+1, oneCoordReplay.isSuccess(), oneCoordReplay.getErrorMsg());
		}
	}
	
	/**
	 * Sends code 0 with the success text, or code 20 with the round's error. When that error is
	 * empty, it builds a "replay N" text with a localized unexpected-termination message.
	 */
	private void coordNotifyListener(int times, boolean success, String errorMsg) {
		if (isCanceled) {
			return;
		}
		if (success) {
			listener.onTerminated(0, Main.getInternationalString("coordscriptreplay.waitfinish.runsuccess"), "");
		} else {
			String msg = errorMsg;
			if (StringUtils.isEmpty(errorMsg)) {
				msg = Main.getInternationalString("scriptmanagercontroller.createcase.replay") + String.valueOf(times) + ": "
						+ Main.getInternationalString("coordscriptreplay.waitfinish.unexpectterminal");
			}
			listener.onTerminated(20, msg, "");
		}
	}

	// 设备上的输入法包大小与本地AndroidIM.apk一致时视为已是新版本
	private boolean isNewVersion4IME() {
		// Any exception leaves the result false, so installIME reinstalls. Both sizes must be
		// positive, so a missing local file (length 0) or a non-positive remote size never counts
		// as current.
		boolean bRet = false;
		try {
			String imPkg = "com.android.im";
			String im = DirectoryService.getToolsDir() + File.separator+ "AndroidIM.apk";
			File fi = new File(im);
			long localSize = fi.length();
			long remoteSize = deviceShell.getRemotePackageSize(imPkg);
			if (remoteSize > 0 && localSize > 0 && remoteSize == localSize) {
				bRet = true;
			}

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return bRet;
	}
	
	/**
	 * An install counts as successful only when the status is 0 and the output contains "Success".
	 * On failure, stopFlag halts the remaining steps, and the listener gets code 20 unless the
	 * thread was already stopped.
	 */
	private void installIME(CoordReplayThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		boolean b = isNewVersion4IME();
		if (!b) {
			// The old copy is removed before installing the bundled one from the tools directory,
			// with a 300000 ms timeout argument.
			deviceShell.uninstallApp("com.android.im");
			String im = String.format("\"%s\"%s%s", DirectoryService.getToolsDir(), File.separator, "AndroidIM.apk");
			Message msg = deviceShell.installApp(im, 300000);
			String res = msg.getContent() == null ? "" : msg.getContent();
			if (!(msg.getStatus() == 0 && res.contains("Success"))) {
				stopFlag = true;
				if (!rt.isStop()) {
					listener.onTerminated(20, Main.getInternationalString("coordscriptrecord.installime.failure"), res);
				}
			}
		}
		return;
	}
	
	private void setIME(CoordReplayThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		// Android's ime command can only select an input method that is already enabled, so enable
		// has to come before set. Neither command's result is checked.
		String cmd = "ime enable com.android.im/.SoftKeyboard";
		deviceShell.executeShellCommand(cmd,30000);
		cmd = "ime set com.android.im/.SoftKeyboard";
		deviceShell.executeShellCommand(cmd,30000);
	}
	
	/**
	 * applicationInfo is used later by the install steps, the installed check and each round, so
	 * this step has to run first.
	 */
	private void parseApp(CoordReplayThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		ApkParser ap = new ApkParser();
		applicationInfo = ap.parse(oringinPath);
	}
	
	private void uninstallApp() {
		// Removes the tester package as well as the replayed app.
		deviceShell.uninstallApp("com.testin.itestin.tester");
		deviceShell.uninstallApp(applicationInfo.getPackageName());
	}
	
	private void installMainApk(CoordReplayThread rt) {
		if (isStopped() || rt.isStop()) {
			return;
		}
		// Any existing copy is removed first, so the install starts from a clean state.
		deviceShell.uninstallApp(applicationInfo.getPackageName());
		Message msg = deviceShell.installApp(oringinPath, 300000);
		String res = msg.getContent() == null ? "" : msg.getContent();
		// When the output shows an invalid-URI failure for the temporary copy under
		// /data/local/tmp, the install is tried once more, unless the thread was stopped. The
		// second attempt's output then decides success below.
		if(res.contains("pkg: /data/local/tmp/oringin.apk") && res.contains("Failure [INSTALL_FAILED_INVALID_URI]")
				&& res.contains("rm failed for /data/local/tmp/oringin.apk, No such file or directory")){
			if (!rt.isStop()) {
				msg = deviceShell.installApp(oringinPath, 300000);
				res = msg.getContent() == null ? "" : msg.getContent();
			}
		}
		if (!(msg.getStatus() == 0 && res.contains("Success"))) {
			stopFlag = true;
			if (!rt.isStop()) {
				listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.installmainapk.installfailure"), res);
			}
		}
		return;
	}
}
