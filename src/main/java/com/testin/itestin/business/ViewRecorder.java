/*
 * Runs a view-based recording session on an Android device. It installs the resigned app under
 * test and a recorder package, opens a monkey connection whose output reports package switches,
 * and starts the app through an instrumentation command on a pool thread. It then polls window
 * dumps and passes each changed window to a ScriptListener until stopped. record() calls these
 * steps in order and checks the running thread's stop flag between them. Stopping is shared
 * between the instance stopFlag and a global flag in StatusMgt, and isStopped reads both.
 */
package com.testin.itestin.business;

import com.android.ddmlib.MonkeyRunner;
import com.android.ddmlib.ViewClient;
import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.util.MD5;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.ProgressDialog;
import com.testin.javafx.ui.include.RecordActionController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ViewRecorder implements ScriptEngine {

	static Logger log = Logger.getLogger(ViewRecorder.class);

	/**
	 * Set by setStopFlag on cancel or install failure, and directly by the AppRunner thread when
	 * instrumentation returns; through isStopped it ends the polling loop in
	 * waitRecordingActionEnds.
	 */
	private boolean stopFlag;

	/**
	 * Set by the AppRunner thread when the device is gone after instrumentation returns;
	 * waitRecordingActionEnds reports it first and then resets it to false.
	 */
	private boolean offline;

	private String message = Main.getInternationalString("coordscriptrecord.message");

	private DeviceInfo deviceInfo;

	private IDeviceShell deviceShell;

	private ApplicationInfo applicationInfo;

	private ScriptListener listener;

	private String resignedPath;

	private String recordPath;

	private ViewClient viewClient;

	private MonkeyRunner monkeyRunner;

	/**
	 * Collects non-empty instrumentation output lines, each followed by CRLF, and is passed as
	 * detail to onTerminated; it is cleared after installs and after the wait.
	 */
	private StringBuilder errorDetails = new StringBuilder();

	/**
	 * Milliseconds of the last window dump with real content; while it is 0 the elapsed time is
	 * the whole epoch time, so the first fetch requests a full dump.
	 */
	long lastWindowChange = 0;

	/**
	 * 
	 * @param deviceInfo 
	 */
	public ViewRecorder(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		this.deviceShell = deviceInfo.getDeviceShell();
		// Clears the global flag so a stop left over from an earlier session does not end this one
		// at its first check.
		StatusMgt.setViewRecorderStop(false);
	}

	@Override
	public boolean isStopped() {
		return StatusMgt.isViewRecorderStop() || isStopFlag();
	}

	@Override
	public void stop() {
		// Sets only the global flag; stopFlag stays as it was, but isStopped still returns true.
		StatusMgt.setViewRecorderStop(true);
	}

	@Override
	public void replay(TestCase testCase, ScriptListener listener, int times, RecordActionController.ReplayThread runningThread) {

	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener, RecordActionController.CoordRecordThread runningThread) {
		
	}

	@Override
	public void record(ApplicationInfo appInfo, ScriptListener listener, RecorderThread runningThread) {
		log.info("Start recording.");
		this.applicationInfo = appInfo;

		String rootPath = TestFileUtils.getTestRootDir(appInfo);
		this.listener = listener;
		this.resignedPath = TestFileUtils.getAppResignedPath(rootPath);
		this.recordPath = TestFileUtils.getAppRecordPath(rootPath);

		// Cancel sets both stop flags and the thread's stop, so each later step check returns,
		// then posts a status-3 message to the record action handler.
		ProgressDialog.CancelListener cancelListener = new ProgressDialog.CancelListener() {
			@Override
			public void canceled() {
				//停止所有录制动作
				StatusMgt.setViewRecorderStop(true);
				setStopFlag(true);
				runningThread.setStop(true);
				Message msg = new Message();
				msg.setStatus(3);
				UIController.getRecordActionHandler().sendMessage(msg);
			}
		};

		ProgressDialog progressDialog = new ProgressDialog(ProgressDialog.DialogOptions.CANCEL);
		progressDialog.setCancelListener(cancelListener);
		progressDialog.show();
		
		progressDialog.setMessage(message);
		progressDialog.setProgressValue(10);
		// An install failure sets stopFlag but not the thread's stop, so record() keeps calling
		// each step, which returns at its own isStopped check; waitRecordingActionEnds also
		// returns at once, and the teardown below still runs.
		if (runningThread.isStop()) {
			return;
		}
		installMainApk(runningThread);
		progressDialog.setProgressValue(60);
		if (runningThread.isStop()) {
			return;
		}
		installRecordApk(runningThread);
		progressDialog.setProgressValue(70);

		if (runningThread.isStop()) {
			return;
		}
		startMonkeyRunner(runningThread);
		progressDialog.setProgressValue(90);

		if (runningThread.isStop()) {
			return;
		}
		launchApp(runningThread);
		progressDialog.setProgressValue(100);
		progressDialog.close();
		
		if (runningThread.isStop()) {
			return;
		}

		// Blocks until recording ends; a cancel sets the thread's stop, so record() returns here
		// and skips the teardown.
		waitRecordingActionEnds(runningThread);
		if (runningThread.isStop()) {
			return;
		}
		progressDialog.close();
		// Teardown stops the view client and force-stops the app, disconnects monkey, then
		// uninstalls packages.
		stopAgent();
		stopMonkeyRunner();
		uninstallApp();
		
	}

	/**
	 * Polls every WINDOW_INFO_FETCH_INTERVAL; a success resets the count, so 29 failures followed
	 * by a success return it to 0, while 30 in a row end the loop as a timeout.
	 */
	private void waitRecordingActionEnds(RecorderThread runningThread) {
		if(this.isStopped() || runningThread.isStop()){
			return;
		}
		boolean timeout = false;
		int unsuccessful_count = 0;
		int unsuccessful_limit = 30;
		UIController.startScreenEventListener();
		while (!isStopped()) {
			log.debug("iTestin is performing record action.");
			if (tryUpdateScreen()) {
				unsuccessful_count = 0;
			} else {
				unsuccessful_count++;
				if ((timeout = (unsuccessful_count >= unsuccessful_limit))) {
					log.warn(String.format("Get window info unsuccessful hits limit(%s), end recording.", unsuccessful_limit));
					break;
				}
			}
			Utils.sleep(Utils.WINDOW_INFO_FETCH_INTERVAL);
		}
		UIController.endScreenEventListener();

		// Offline is reported before timeout. If neither occurred and the global flag is clear,
		// the loop ended through stopFlag set by the AppRunner thread, reported with code 1;
		// otherwise the user cancelled.
		if (offline) {
			listener.onTerminated(20, Main.getInternationalString("viewrecordr.waitrecordingactionends.offline"), errorDetails.toString());
			offline = false;
		} else if (timeout) {
			log.warn(String.format("Unable to get window info continuously for %s times, terminate recording action.", unsuccessful_limit));
			listener.onTerminated(20, "操作超时, " + Main.getInternationalString("coordscriptrecord.waitfinish.timeout"), errorDetails.toString());
		} else if (!StatusMgt.isViewRecorderStop()) {
			log.warn("Recording action ends unexpectedly. Unknown error.");
			listener.onTerminated(1, Main.getInternationalString("coordscriptrecord.waitfinish.unexpectterminal"), errorDetails.toString());
		} else {
			log.info("Recording action is cancelled.");
		}

		// Empties the details so the next session's report starts clean.
		this.errorDetails.delete(0, this.errorDetails.length());
	}

	private boolean isForceScreenUpdateNeeded() {
		return (System.currentTimeMillis() - this.lastWindowChange) >= Utils.FORCE_WINDOW_UPDATE_THRESHOLD;
	}

	/**
	 * Creates the ViewClient lazily and registers it with UIController; the call that only starts
	 * the client returns false, which counts as a failed poll. Any non-empty content counts as
	 * success, but "0" or "null" leave the hash, the timestamp and the listener untouched. Empty
	 * content or a non-zero status returns false.
	 */
	private boolean tryUpdateScreen() {
		if (viewClient == null) {
			viewClient = new ViewClient(deviceInfo);
			UIController.setViewClient(viewClient);
		}
		if (!viewClient.isRunning()) {
			viewClient.start();
		} else {
			Message windowInfo = null;
			if (isForceScreenUpdateNeeded()) {
				// a hash that never matches forces a full window dump
				windowInfo = viewClient.fetchWindowInfo("XXXXXX");
			} else {
				windowInfo = viewClient.fetchWindowInfo(Utils.CURRENT_WINDOW_INFO_MD5);
			}
			if (windowInfo.getStatus() == 0) {
				String windowContent = windowInfo.getContent();
				if (StringUtils.isNotEmpty(windowContent)) {
					if (!(windowContent.equals("0") || windowContent.equals("null"))) {
						this.lastWindowChange = System.currentTimeMillis();
						// The hash lives in a shared static field and is sent with the next fetch.
						Utils.CURRENT_WINDOW_INFO_MD5 = MD5.md5(windowContent);
						listener.onWindowChange(windowContent);
					}
					return true;
				} else {
					log.warn("Dump window fail empty.");
				}
			} else {
				log.error("Dump window error state: " + windowInfo.getStatus());
			}
		}
		return false;
	}

	private void stopAgent() {
		if (viewClient != null) {
			viewClient.stop();
		}
		if (applicationInfo != null) {
			this.deviceShell.forceStop(applicationInfo.getPackageName());
		}
	}

	private void uninstallApp() {
		// The recorder package is always removed; the app under test is removed only when
		// reinstall is set, matching the install rule in installMainApk.
		this.deviceShell.uninstallApp("com.testin.itestin.tester");
		if (StatusMgt.isReinstall()) {
			this.deviceShell.uninstallApp(applicationInfo.getPackageName());
		}
	}

	private void installMainApk(RecorderThread runningThread) {
		if(this.isStopped() || runningThread.isStop()){
			return;
		}
		log.info(String.format("Install main app: %s", resignedPath));

		// Install when reinstall is set or the app is missing; an already installed app is kept
		// when reinstall is off.
		boolean toinstall = false;

		boolean installed = this.deviceShell.checkAppIsInstalled(applicationInfo.getPackageName());
		if (StatusMgt.isReinstall()) {
			toinstall = true;
		} else {
			if (installed) {
				toinstall = false;
			} else {
				toinstall = true;
			}
		}

		if (toinstall) {
			// Removing the old package first lets the resigned build replace any existing install.
			this.deviceShell.uninstallApp(applicationInfo.getPackageName());
			Message msg = this.deviceShell.installApp(resignedPath, 300000);
			String res = msg.getContent();
			// One retry, only when all three failure strings appear together and the thread is not
			// stopped; each attempt allows 300000 ms.
			if (res.contains("pkg: /data/local/tmp/resigned.apk") && res.contains("Failure [INSTALL_FAILED_INVALID_URI]")
					&& res.contains("rm failed for /data/local/tmp/resigned.apk, No such file or directory")
					&& !runningThread.isStop()) {
				msg = this.deviceShell.installApp(resignedPath, 300000);
				res = msg.getContent();
			}

			// Failure means a non-zero status or output without "Success". It sets both stop flags
			// so later steps skip, and it reports only when the user has not stopped the thread.
			if (msg.getStatus() != 0 || !res.contains("Success")) {
				setStopFlag(true);
				if(!runningThread.isStop()) {
					listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.installmainapk.installfailure"), res);
				}
			}
			errorDetails.delete(0, errorDetails.length());
		}

	}

	private void installRecordApk(RecorderThread runningThread) {
		if(this.isStopped() || runningThread.isStop()){
			return;
		}
		// The recorder package is always reinstalled, with a 180000 ms timeout and the same
		// single-retry rule as the main app.
		this.deviceShell.uninstallApp("com.testin.itestin.tester");
		Message msg = this.deviceShell.installApp(recordPath, 180000);
		String res = msg.getContent();
		if (res.contains("pkg: /data/local/tmp/record.apk") && res.contains("Failure [INSTALL_FAILED_INVALID_URI]")
				&& res.contains("rm failed for /data/local/tmp/record.apk, No such file or directory")
				&& !runningThread.isStop()) {
			msg = this.deviceShell.installApp(recordPath, 180000);
			res = msg.getContent();
		}

		if (msg.getStatus() != 0 || !res.contains("Success")) {
			setStopFlag(true);
			if(!runningThread.isStop()) {
				listener.onTerminated(20, Main.getInternationalString("scriptrecord.installrecordapp.installfailure"), res);
			}
		}
		errorDetails.delete(0, errorDetails.length());

	}

	private void startMonkeyRunner(RecorderThread runningThread) {
		if(this.isStopped() || runningThread.isStop()){
			return;
		}
		// Kills any running monkey before connecting; the connection result is only logged, and
		// recording continues when it is false.
		this.deviceShell.kill("monkey");
		monkeyRunner = new MonkeyRunner(deviceInfo, new MonkeyOutputReceiver());
		boolean connected = monkeyRunner.waitForConnection();
		log.info("MonkeyRunner state: " + connected);
	}

	private void stopMonkeyRunner() {
		
		if (monkeyRunner != null) {
			monkeyRunner.disConnection();
		}
	}

	private void launchApp(RecorderThread runningThread) {
		if(this.isStopped() || runningThread.isStop()){
			return;
		}
		// Runs on a pool thread so record() can move on to polling. The activity is the text after
		// the last '/', e.g. "com.a/.Main" gives ".Main"; with no '/' the whole string is kept.
		// The command may block up to 1800000 ms.
		Thread t = new Thread("AppRunner") {
			public void run() {
				String launch = applicationInfo.getStartPath();
				launch = launch.substring(launch.lastIndexOf("/") + 1, launch.length());

				String cmd = String.format("am instrument -e testin-pkg %s -e testin-act %s -r -e class %s -w %s", applicationInfo.getPackageName(), launch,
						"com.testin.itestin.rec.TestCaseRecorder#testRecord", "com.testin.itestin.tester/com.testin.itestin.TestRunner");
				TestOutputReceiver rcvr = new TestOutputReceiver();
				deviceShell.executeShellCommand(cmd, rcvr, 3600000 / 2);

				if (deviceInfo.getDevice() == null) {
					offline = true;
				}
				// Setting stopFlag here is what ends the polling loop in waitRecordingActionEnds.
				stopFlag = true; // ends the wait; only a stop by the user sets StatusMgt's flag
				Utils.gc();
			}
		};
		ThreadPool.execute(t);

	}

	/**
	 * The field i makes the first output batch call onAppStarted once; the loop variable i inside
	 * processNewLines is a separate variable. Cancellation follows the global flag, so a user stop
	 * ends the shell command.
	 */
	private class TestOutputReceiver extends MultiLineReceiver {

		int i = 0;

		@Override
		public boolean isCancelled() {
			return StatusMgt.isViewRecorderStop();
		}

		@Override
		public void processNewLines(String[] lines) {
			if (i == 0) {
				listener.onAppStarted();
				i++;
			}
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				if (line.length() > 0) {
					errorDetails.append(line + "\r\n");
				}
				log.debug(String.format("INSTRUMENT LOG: %s", line));
			}
		}

	}

	private class MonkeyOutputReceiver extends MultiLineReceiver {

		/**
		 * Group 1 is the text inside activityResuming(...) at line end; group 2 is the token after
		 * "in package " at line end. For "... in package com.x.y", group 2 is "com.x.y" and group
		 * 1 is null.
		 */
		String regex = "activityResuming\\((\\S+)\\)$|in\\spackage\\s(\\S+)$";

		Pattern pattern = Pattern.compile(regex);

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void processNewLines(String[] lines) {
			for (String s : lines) {
				Matcher m = pattern.matcher(s);
				if (m.find()) {
					String resumingPackage = m.group(1);
					String startingPackage = m.group(2);
					if (StringUtils.isNotEmpty(resumingPackage)) {
						checkPackage(resumingPackage);
					} else if (StringUtils.isNotEmpty(startingPackage)) {
						checkPackage(startingPackage);
					}
				}
			}

		}
	}

	/**
	 * Runs the monkey-output pattern on a sample string and logs the group count and the whole
	 * match only when find succeeds.
	 */
	public static void main(String[] args) {
		String str = "ssativityResuming(studio.watermoon.app.livewallpaper.bbqne2)";

		String regex = "activityResuming\\((\\S+)\\)$|in\\spackage\\s(\\S+)$";

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		if (m.find()) {
			log.info(m.groupCount() + "====" + m.group(0));
		}
	}

	/**
	 * main is true when the package equals the app under test; after notifying, it waits 500 ms
	 * and then polls the screen once.
	 */
	private void checkPackage(String packageName) {
		boolean main = packageName.equals(applicationInfo.getPackageName());
		if (listener != null) {
			listener.onPackageChanged(main, packageName);
			Utils.sleep(500);
			tryUpdateScreen();
		}

	}

	@Override
	public void replay(String scriptPath, ScriptListener listener, int times, RecordActionController.CoordReplayThread runningThread) {
		
	}

	public boolean isStopFlag() {
		return stopFlag;
	}

	/**
	 * true also sets the global flag; false clears only stopFlag, so isStopped may still return
	 * true.
	 */
	public void setStopFlag(boolean stopFlag) {
		if(stopFlag) {
			StatusMgt.setViewRecorderStop(true);
		}
		this.stopFlag = stopFlag;
	}

}
