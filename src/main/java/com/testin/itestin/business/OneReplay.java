/*
 * Replays one TestCase by launching an instrumentation test on the device, while following its
 * progress through tagged logcat lines. start stays in startApp while am instrument runs with -w,
 * with a 1800000 ms timeout argument, and the runner's output is collected into junitLogs. After
 * that the app is force-stopped and its data cleared. Log lines carrying the T-E-S-T-IN-ROBOTIUM
 * marker report start, steps and blocks to the listener. Failed or errored assertions set errorMsg
 * and clear success, and the success line sets it.
 */
package com.testin.itestin.business;

import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.javafx.Main;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class OneReplay implements IDeviceShell.ILogcatListener {

	static Logger log = Logger.getLogger(OneReplay.class);
	private TestCase testCase;
	private ScriptListener listener;
	private IDeviceShell deviceShell;

	private String actname;
	private String pacname;
	private boolean isCanceled;
	/**
	 * The lazy prefix captures text after the first marker. For example, "I/x:
	 * T-E-S-T-IN-ROBOTIUM:TestAction 3" yields "TestAction 3".
	 */
	private String testinRobotiumLogRegex = ".*?T-E-S-T-IN-ROBOTIUM:(.+)";
	private Pattern testinRobotiumLogPattern;
	/**
	 * Counts TestAction lines since the last test-start line. It is used as the 1-based step in
	 * failure messages.
	 */
	private int runIndex = 0;
	private StringBuffer junitLogs = new StringBuffer();
	private String errorMsg;
	private boolean success = false;

	public OneReplay(IDeviceShell deviceShell, TestCase testCase,
			ScriptListener listener) {
		this.deviceShell = deviceShell;
		this.testCase = testCase;
		this.listener = listener;
		this.actname = testCase.getActname();
		this.pacname = testCase.getPkgname();
		testinRobotiumLogPattern = Pattern.compile(testinRobotiumLogRegex);
	}

	public void start() {
		startLog();
		startApp();
		stopApp();
		stopLog();
	}

	public void stop() {
		isCanceled = true;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}
	
	public String getJunitLogs() {
		return junitLogs.toString();
	}

	private void startLog() {
		if (isCanceled) {
			return;
		}
		deviceShell.clearMainLog();
		deviceShell.startMainLog(IDeviceShell.LogcatLevel.INFO,
				"iTestin", this);
	}

	private void stopLog() {
		deviceShell.stopMainLog();
	}

	private void startApp() {
		if (isCanceled) {
			return;
		}
		String launch = this.actname;
		// Keeps the text after the last '/'. For example, "com.a.b/.Main" becomes ".Main", and a
		// name without a slash stays whole.
		launch = launch.substring(launch.lastIndexOf("/") + 1,
				launch.length());
		String cmd = "am instrument -e testin-pkg %s -e testin-act %s -r -e class %s -w %s";
		cmd = String.format(cmd, this.pacname, launch,
				"com.testin.itestin.exec.MyTest#testExec",
				"com.testin.itestin.tester/com.testin.itestin.TestRunner");
		TestOutputReceiver rcvr = new TestOutputReceiver();
		deviceShell.executeShellCommand(cmd, rcvr, 1800000);
	}

	private void stopApp() {
		if (this.pacname == null) {
			return;
		}
		deviceShell.forceStop(this.pacname);
		deviceShell.executeShellCommand("pm clear " + this.pacname, 2000);
	}

	@Override
	public void mainLog(String log) {
		String info = null;
		if ((info = testinRobotiumLogFilter(log)) != null) {
			testinRobotiumLog(info);
		}
	}

	@Override
	public void onMainLogExit(int exitValue) {

	}

	/**
	 * Gives the shell receiver this replay's cancel flag. Empty output lines are dropped, and each
	 * kept line is stored with CRLF.
	 */
	private class TestOutputReceiver extends MultiLineReceiver {
		public boolean isCancelled() {
			return isCanceled;
		}

		@Override
		public void processNewLines(String[] lines) {
			for (int i = 0; i < lines.length; i++) {
				String line = lines[i];
				if (line.length() > 0) {
					junitLogs.append(line + "\r\n");
					log.info("test>>>" + line);
				}
			}
		}
	}

	public String testinRobotiumLogFilter(String log) {
		Matcher m = testinRobotiumLogPattern.matcher(log);
		if (m.find()) {
			return m.group(1).trim();
		}
		return null;
	}

	/**
	 * index is 1-based, and the pre-decrement turns it into the list position. For example,
	 * runIndex 2 reads actions[1].
	 */
	private void showBlock(int index) {
		ArrayList<TestAction> act = testCase.getActions();
		String name;
		String show;
		String message;
		if (act != null && act.size() > 0) {
			name = act.get(--index).getActionName();
			show = act.get(index).show();
			message = Main.getInternationalString("coordscriptreplay.waitfinish.step")+runIndex+"："+name+"'"+show+"'"
			+Main.getInternationalString("coordscriptreplay.waitfinish.commondfailure");
			errorMsg = message;
			success = false;
		}
	}

	@Override
	public void eventLog(String log) {

	}

	@Override
	public void onEventLogExit(int exitValue) {

	}

	/**
	 * The step reported to the listener is the number written in the log line, for example
	 * "TestAction 4" gives 4, while runIndex counts the lines themselves. "Assert S" is
	 * deliberately ignored, and success is only set by the final success line.
	 */
	public void testinRobotiumLog(String log) {
		if (log.startsWith("iTestin test start")) {
			runIndex = 0;
			listener.onAppStarted();
		} else if (log.startsWith("TakeSnapshot")) {
			listener.onWindowChange("");
		} else if (log.startsWith("TestAction")) {
			runIndex++;
			String[] str = log.split(" ");
			String index = str[1];
			int step = Integer.valueOf(index);
			listener.onTestAction(step);
		} else if (log.startsWith("Block")) {
			showBlock(runIndex);
		} else if (log.startsWith("Assert S")) {
		} else if (log.startsWith("Assert F")) {
			showBlock(runIndex);
		} else if (log.startsWith("Assert E")) {
			showBlock(runIndex);
		} else if (log.startsWith("iTestin test success")) {
			success = true;
		}
	}
}
