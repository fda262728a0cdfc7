/*
 * Prepares a device and runs a recorded test case on it a given number of times. The
 * TestCase-based replay builds a script from the case's actions and re-signs a replay APK with it.
 * It then installs the user APK, either every time or only when missing depending on StatusMgt,
 * installs the replay APK, connects MonkeyRunner, runs OneReplay repeatedly and finally
 * disconnects. A progress dialog tracks the preparation steps, and its cancel button sets both
 * stop flags and stops the running thread. A failing step sets stopFlag and reports through
 * onTerminated with code 20, so the helpers that follow return at their own isStopped() check.
 */
package com.testin.itestin.business;

import com.android.ddmlib.MonkeyRunner;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.tools.ApkTool;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.ProgressDialog;
import com.testin.javafx.ui.include.RecordActionController;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ScriptReplay implements ScriptEngine {

	static Logger log = Logger.getLogger(ScriptReplay.class);
	private String message = Main.getInternationalString("scriptreplay.message");

	// Private Members
	private String pacname;
	private String basePath;
	/**
	 * Starts as casePath plus replay.apk; resignReplayApk may rewrite it to an absolute path, and
	 * installReplayApk restores it from tmpPath afterwards.
	 */
	private String replayPath;
	private String tmpPath;
	private String resignedPath;

	private TestCase testCase;
	/**
	 * Written by the cancel listener, stop() and failing steps, and read by every step and the
	 * replay loop; volatile makes those writes visible across threads.
	 */
	private volatile boolean isCancelled;
	private volatile boolean stopFlag;
	/**
	 * Holds the run in progress so stop() can halt it and replay(int, ...) can report its result
	 * after the loop.
	 */
	private OneReplay oneReplay;

	private MonkeyRunner monkeyRunner;
	private IDeviceShell deviceShell;
	private DeviceInfo deviceInfo;
	private ScriptListener listener;

	// Constructor
	public ScriptReplay(DeviceInfo deviceInfo) {
		this.deviceShell = deviceInfo.getDeviceShell();
		this.deviceInfo = deviceInfo;
	}

	@Override
	public void replay(String scriptPath, ScriptListener listener, int times,
			RecordActionController.CoordReplayThread runningThread) {
	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener,
			RecorderThread runningThread) {
	}

	@Override
	public void replay(final TestCase testCase, final ScriptListener listener,
			final int times, final RecordActionController.ReplayThread runningThread) {
		// Reports run 1 before setup starts; the loop below reports each run again as it begins.
		listener.onTestTimes(1);
		this.testCase = testCase;
		this.listener = listener;

		this.pacname = testCase.getPkgname();
		String casePath = testCase.getCasePath();
		File f = new File(casePath);
		// Example: casePath "/s/app_dir/case_dir" gives basePath "/s/app_dir", so resigned.apk
		// lives in the app directory and replay.apk inside the case directory.
		this.basePath = f.getParentFile().getAbsolutePath();
		this.resignedPath = basePath + File.separator + "resigned.apk";
		this.replayPath = casePath + File.separator + "replay.apk";

		final ProgressDialog.CancelListener cancelListener = new ProgressDialog.CancelListener() {

			@Override
			public void canceled() {
				// Sets both flags so every later helper returns early, stops the replay thread and
				// posts a status-3 message to the record-action handler.
				isCancelled = true;
				stopFlag = true;

				runningThread.setStop(true);

				Message msg = new Message();
				msg.setStatus(3);
				UIController.getRecordActionHandler().sendMessage(msg);
			}

		};

		ProgressDialog progressDialog = new ProgressDialog(
				ProgressDialog.DialogOptions.CANCEL);

		progressDialog.show();
		progressDialog.setCancelListener(cancelListener);
		progressDialog.setMessage(this.message);
		progressDialog.setProgressValue(30);

		// Only the thread flag is checked here; helper failures set stopFlag instead, which the
		// next helper sees through isStopped().
		if (runningThread.isStop()) {
			return;
		}

		// Resign replay apk
		resignReplayApk(runningThread);
		progressDialog.setProgressValue(50);

		if (runningThread.isStop()) {
			return;
		}

		// In replay-to-install mode the user APK is uninstalled and reinstalled on every replay,
		// and both apps are removed at the end; otherwise it is installed only when the package is
		// absent.
		if (StatusMgt.isReplayToInstall()) {
			// 重新安装用户apk,卸载重新安装
			installMainApk(runningThread);
			progressDialog.setProgressValue(70);
		} else {
			// Check if already installed
			try {
				// 第一次进手机，没有安装用户apk
				if (!deviceShell.checkAppIsInstalled(pacname)) {
					installMainApk(runningThread);
					progressDialog.setProgressValue(70);
				} else { // !replayToInstall =>checkInstalled
					// A short pause stands in for the install so the progress bar still advances;
					// an interrupt is only logged and the flow continues.
					Thread.sleep(100); // 模拟安装耗时
					progressDialog.setProgressValue(70);
				}
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}
		}
		if (runningThread.isStop()) {
			return;
		}

		// Install replay apk
		installReplayApk(runningThread);

		progressDialog.setProgressValue(100);
		if (runningThread.isStop()) {
			return;
		}
		// Close ProgressDialog
		progressDialog.close();
		if (runningThread.isStop()) {
			return;
		}
		// The finally block disconnects MonkeyRunner even if a run throws; stopMonkeyRunner's null
		// check covers the case where startMonkeyRunner returned before connecting.
		try {
			// Start and connect MonkeyRunner
			startMonkeyRunner(runningThread);
			if (runningThread.isStop()) {
				return;
			}
			// Replay
			replay(times, runningThread);

			// 卸载应用
			if (StatusMgt.isReplayToInstall()) {
				uninstallApp();
			}
		} finally {
			// Disconnect MonkeyRunner
			stopMonkeyRunner();
		}
	}

	@Override
	public boolean isStopped() {
		// True after a cancel, a call to stop(), or any failed preparation step.
		return isCancelled || this.stopFlag;
	}

	@Override
	public void stop() {
		// Only isCancelled is set, which also suppresses the final report in notifyListener.
		isCancelled = true;
		// Stop current replay
		if (oneReplay != null) {
			oneReplay.stop();
		}
	}

	/**
	 * Discards all monkey output and never asks to cancel.
	 */
	private class MonkeyOutputReceiver extends MultiLineReceiver {

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void processNewLines(String[] lines) {
		}

	}

	private void startMonkeyRunner(RecordActionController.ReplayThread runningThread) {
		if (isStopped() || runningThread.isStop()) {
			return;
		}
		// Kill monkey
		deviceShell.kill("monkey");

		// Connect monkey
		monkeyRunner = new MonkeyRunner(deviceInfo, new MonkeyOutputReceiver());
		boolean connState = monkeyRunner.waitForConnection();
		// The connection result is only logged; the flow continues either way.
		log.info("MonkeyRunner state:" + connState);
	}

	private void stopMonkeyRunner() {
		if (monkeyRunner != null) {
			monkeyRunner.disConnection();
		}
	}

	private void replay(int times, RecordActionController.ReplayThread runningThread) {
		int i = 0;
		// Each run gets a fresh OneReplay, and the loop ends early at the first run whose
		// isSuccess() is false or when a stop is requested.
		for (i = 0; i < times && !isStopped() && !runningThread.isStop(); i++) {
			listener.onTestTimes(i + 1);
			oneReplay = new OneReplay(deviceShell, testCase, listener);
			oneReplay.start();
			if (!oneReplay.isSuccess()) {
				break;
			}
		}
		// oneReplay stays null when no run started, for example when times is 0 or a stop came
		// first; then nothing is reported. Example: a failure on the first run leaves i at 0 and
		// reports run 1.
		if (oneReplay != null) {
			notifyListener(i + 1, oneReplay.isSuccess(),
					oneReplay.getErrorMsg(), oneReplay.getJunitLogs());
		}
	}

	private void notifyListener(int times, boolean good, String errorMsg,
			String detailMsg) {
		// A user cancel produces no final report.
		if (this.isCancelled)
			return;
		if (good) {
			listener.onTerminated(
					0,
					Main.getInternationalString("coordscriptreplay.waitfinish.runsuccess"),
					"");
		} else {
			// When the run gave no message, a fallback is built from the localized replay prefix,
			// the run number and the unexpected-termination text; times 2 gives "<prefix>2:
			// <text>". Code 0 means success, 20 failure.
			String errorMsgNew = StringUtils.isEmpty(errorMsg) ? new StringBuilder(String.valueOf(Main
					.getInternationalString("scriptmanagercontroller.createcase.replay")))
					.append(String.valueOf(times))
					.append(": ")
					.append(Main.getInternationalString("coordscriptreplay.waitfinish.unexpectterminal"))
					.toString() : errorMsg;
			
			listener.onTerminated(20, errorMsgNew, detailMsg);
		}
	}

	// Resign
	private void resignReplayApk(RecordActionController.ReplayThread runningThread) {
		if (isStopped() || runningThread.isStop()) {
			return;
		}
		KeyStore keyStore = null;

		KeyStore localKeyStore = TestFileUtils.getKeystore(basePath);
		// The case's own keystore is used only when both test.keystore and keystore.dat exist in
		// the app directory; otherwise ApkTool's default keystore is used.
		keyStore = (localKeyStore == null) ? ApkTool.TestinKeyStore : localKeyStore;

		// The original path is saved so installReplayApk can restore it; a relative path starting
		// with "script" is resolved against the application directory.
		tmpPath = replayPath;
		if (replayPath.startsWith("script")) {
			replayPath = DirectoryService.getApplicationPath()
					+ File.separator + replayPath;
		}
		File f = new File(replayPath);
		// Any old replay.apk is removed so the resign step writes a fresh one.
		if (f.exists()) {
			f.delete();
		}

		ArrayList<TestAction> act = testCase.getActions();
		StringBuffer sb = new StringBuffer();
		// Each action's expr() goes on its own line in the order of the case's list; null actions
		// are logged and skipped.
		for (TestAction action : act) {
			if (action == null) {
				log.error("Action is Null");
				continue;
			}
			String expr = action.expr();
			sb.append(expr);
			sb.append("\n");
		}
		String jsString = sb.toString();

		ApkTool tool = new ApkTool();
		try {
			// 参数1：用户应用的包名。参数2：回放apk路径。参数3：jsString执行的操作。参数4：签名用的keyStore
			Message msg = tool.resignTestinReplayApk(this.pacname, replayPath,
					jsString, keyStore);
			// A non-zero status means the resign failed; the message content becomes the detail
			// text.
			if (msg.getStatus() != 0) {
				stopFlag = true;
				String errorMsg = Main
						.getInternationalString("scriptreplay.resignreplayapk.failure");
				String detailMsg = msg.getContent();
				// The failure is not reported when the thread is already stopped, so a user cancel
				// shows no error.
				if (!runningThread.isStop()) {
					listener.onTerminated(20, errorMsg, detailMsg);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);

			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);

			stopFlag = true;
			String errorMsg = Main
					.getInternationalString("scriptreplay.resignreplayapk.failure");
			String detailMsg = stringWriter.getBuffer().toString();
			if (!runningThread.isStop()) {
				listener.onTerminated(20, errorMsg, detailMsg);
			}
		}
	}

	private void installMainApk(RecordActionController.ReplayThread runningThread) {
		if (isStopped() || runningThread.isStop()) {
			return;
		}
		// The package is removed first so the install always starts from a clean state.
		deviceShell.uninstallApp(pacname);
		// 安装用户apk
		Message msg = deviceShell.installApp(this.resignedPath, 300000);
		String res = msg.getContent();
		// The install is retried once only when the output holds all three fragments of this
		// device-side temp-file failure; any other output goes straight to the success check.
		if (res.contains("pkg: /data/local/tmp/resigned.apk")
				&& res.contains("Failure [INSTALL_FAILED_INVALID_URI]")
				&& res.contains("rm failed for /data/local/tmp/resigned.apk, No such file or directory")) {
			if (!runningThread.isStop()) {
				msg = deviceShell.installApp(this.resignedPath, 300000);
				res = msg.getContent();
			}
		}
		// Success needs both status 0 and "Success" in the install output.
		if ((msg.getStatus() != 0) || !res.contains("Success")) {
			stopFlag = true;
			String errorMsg = Main
					.getInternationalString("coordscriptreplay.installmainapk.installfailure");
			String detailMsg = msg.getContent();
			if (!runningThread.isStop()) {
				listener.onTerminated(20, errorMsg, detailMsg);
			}
		}
	}

	private void installReplayApk(RecordActionController.ReplayThread runningThread) {
		if (isStopped() || runningThread.isStop()) {
			return;
		}
		// Any previous replay package is removed before the new replay APK is installed.
		deviceShell.uninstallApp("com.testin.itestin.tester");
		Message msg = deviceShell.installApp(this.replayPath, 300000);
		String res = msg.getContent();
		if ((msg.getStatus() != 0) || !res.contains("Success")) {
			stopFlag = true;
			String errorMsg = Main
					.getInternationalString("scriptreplay.installreplayapk.failure");
			String detailMsg = msg.getContent();
			if (!runningThread.isStop()) {
				listener.onTerminated(20, errorMsg, detailMsg);
			}
		}
		// Restored whether or not the install succeeded, so the next replay starts from the
		// relative form again.
		this.replayPath = this.tmpPath;
	}

	private void uninstallApp() {
		deviceShell.uninstallApp("com.testin.itestin.tester");
		deviceShell.uninstallApp(pacname);
	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener,
			RecordActionController.CoordRecordThread runningThread) {
	}
}
