/*
 * Runs one pass of a coordinate script: it clears and starts a filtered logcat listener, reads the
 * script lines, launches the app, executes the lines in order, then force-stops and clears the app
 * and stops the log. Each stage up to waitFinish returns early once isCanceled is set, so a failed
 * read or launch skips the later steps but still cleans up. Script lines have the form
 * action:data. An "assert" line waits until mainLog has queued a matching tag from the log, in a
 * list synchronized between the logcat callback and the waiting loop. After start returns, the
 * result is read through isSuccess and getErrorMsg.
 */
package com.testin.itestin.business;

import com.alibaba.fastjson.JSONObject;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OneCoordReplay implements IDeviceShell.ILogcatListener {
	static Logger log = Logger.getLogger(OneCoordReplay.class);
	private DeviceInfo deviceInfo;
	private IDeviceShell deviceShell;
	private List<String> scripts;
	private String scriptPath;
	private ScriptListener listener;
	private ApplicationInfo applicationInfo;
	/**
	 * The capture begins after the last ": " that follows the marker. For example, "I/iTestin(
	 * 12): T-I-S-Event: {"type":"assert","tag":"win"}" yields the JSON object.
	 */
	private String testinGameLogRegex = ".*T\\-I\\-S\\-Event.*: (.*)\\s*$";
	private Pattern testinGameLogPattern;
	private boolean isCanceled;
	/**
	 * Set when the logcat stream exits. It ends the step loop, and a pass that had no failed step
	 * is then reported as unexpectedly terminated.
	 */
	private boolean deviceDisconnect;
	private boolean success = false;
	private String errorMsg;
	// 保存日志中出现的断言tag，执行assert时轮询判断是否出现
	private List<String> mAssertList = new ArrayList<String>();

	public OneCoordReplay(DeviceInfo deviceInfo, String scriptPath, ApplicationInfo applicationInfo, ScriptListener listener) {
		this.deviceInfo = deviceInfo;
		this.deviceShell = deviceInfo.getDeviceShell();
		this.scriptPath = scriptPath;
		this.listener = listener;
		this.applicationInfo = applicationInfo;
		testinGameLogPattern = Pattern.compile(testinGameLogRegex);
		
	}

	/**
	 * The log is cleared and started before the app launches, so assert tags from earlier runs are
	 * dropped and tags from startup are kept. stopApp and stopLog run even after a cancel.
	 */
	public void start() {
		startLog();
		readScript();
		startApp();
		waitFinish();
		stopApp();
		stopLog();
	}
	
	/**
	 * Only raises the flag. An assert wait notices it within one 10 ms sleep.
	 */
	public void stop() {
		isCanceled = true;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public String getErrorMsg() {
		return errorMsg;
	}

	private void startLog() {
		if (isCanceled) {
			return;
		}
		deviceShell.clearMainLog();
		deviceShell.startMainLog(IDeviceShell.LogcatLevel.INFO, "iTestin", this);
	}

	private void stopLog() {
		deviceShell.stopMainLog();
	}

	private void startApp() {
		if (isCanceled) {
			return;
		}
		Message msg = deviceShell.startApp(applicationInfo.getPackageName(), applicationInfo.getStartPath(),30000);
		if (msg.getStatus() != 0) {
			listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.startapp.failure"), msg.getContent());
			isCanceled = true; // told: no step runs without the app
		} else {
			listener.onAppStarted();
		}
	}

	private void stopApp() {
		if (applicationInfo == null) {
			return;
		}
		// pm clear wipes the app's data, so the next round starts fresh.
		deviceShell.forceStop(applicationInfo.getPackageName());
		deviceShell.executeShellCommand(
				"pm clear " + applicationInfo.getPackageName(), 2000);
	}

	private void readScript() {
		if (isCanceled) {
			return;
		}
		// Every line is kept, blanks included, and decoded with the platform default charset.
		// waitFinish skips the blank lines without numbering them.
		scripts = new ArrayList<String>();
		InputStream fis = null;
		try {
			fis = new FileInputStream(new File(scriptPath));
			BufferedReader input = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = input.readLine()) != null) {
				scripts.add(line);
			}
			fis.close();
			fis = null;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			listener.onTerminated(20, Main.getInternationalString("coordscriptreplay.readscript.failure"),
					stringWriter.getBuffer().toString());
			isCanceled = true; // told: nothing to replay
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
				fis = null;
			}
		}
	}

	private void waitFinish() {
		if (isCanceled) {
			return;
		}
		// step counts only non-empty lines. For example, with the lines "tap:1,2", "" and
		// "assert:5:win", the assert is step 2, and a failure there names step 2.
		int step = 0;
		boolean res = true;
		for (String s : scripts) {
			if (isCanceled || deviceDisconnect) {
				break;
			}
			
			if (StringUtils.isEmpty(s)) {
				continue;
			}
			step++;
			listener.onTestAction(step);
			res = processScript(s);
			if(!res) {
				errorMsg = Main.getInternationalString("coordscriptreplay.waitfinish.step")+step
						+Main.getInternationalString("coordscriptreplay.waitfinish.commondfailure");
				break;
			}
		}
		// A cancel leaves success false and errorMsg unset. A failed step keeps its own message
		// because res is false.
		if (!isCanceled && res) {
			if (deviceDisconnect) {
				errorMsg = Main.getInternationalString("coordscriptreplay.waitfinish.unexpectterminal");
			} else {
				errorMsg = Main.getInternationalString("coordscriptreplay.waitfinish.runsuccess");
				success = true;
			}
		}
	}

	private boolean processScript(String action) {
		// The line is split at its first colon. For example, "assert:5:win" gives act "assert" and
		// data "5:win", which means a 5-second wait for tag "win". A line without a
		// word-then-colon prefix, or an assert without a numeric timeout, fails the step. A digit
		// run too large for int makes parseInt throw.
		Pattern p = Pattern.compile("^(\\w+):(.*?)$");
		Matcher m = p.matcher(action);
		if (m.find()) {
			String act = m.group(1);
			String data = m.group(2);
			if (act.equals("assert")) {
				Pattern p1 = Pattern.compile("^(\\d+):(.*)\\s*$");
				m = p1.matcher(data);
				if (m.find()) {
					String value = m.group(2);
					int timeout = Integer.parseInt(m.group(1));
					return execAssert(value, timeout);
				}
			} else if (act.equals("screen")) {
				// A screen step always passes. It then pauses 3000 ms after requesting the
				// screenshot.
				listener.onScreenshot(null);
				Utils.sleep(3000);
				return true;
			} else {
				// Every other action goes to the handler, and only status 0 counts as a pass.
				Message msg = CoordScriptHandler.runCmd(deviceInfo, act, data);
				if(msg.getStatus()==0) {
					return true;
				}else {
					return false;
				}
			}
		}
		return false;
	}

	private void onAssert(String tag) {
		synchronized (mAssertList) {
			mAssertList.add(tag);
		}
	}

	private String testinGameLogFilter(String input) {
		Matcher m = testinGameLogPattern.matcher(input);
		if (m.find()) {
			return m.group(1).trim();
		}
		return "";
	}

	/**
	 * Polls every 10 ms until the tag appears, the timeout passes or a cancel arrives. For
	 * example, timeout 5 gives up once 5000 ms have elapsed, and a cancel returns false.
	 */
	private boolean execAssert(String tag, int timeout) {
		boolean res = false;
		long st = System.currentTimeMillis();
		long et;
		while (!isCanceled) {			
			if (findAssert(tag) != -1) {
				log.info("event assertion success!");
				res = true;
				break;
			} else {
				et = System.currentTimeMillis();
				if ((et - st) >= timeout * 1000) {
					log.info("event assertion faill!");
					break;
				} else {
					Utils.sleep(10);
				}
			}
		}
		return res;
	}

	/**
	 * Returns the tag's first position, or -1. On a match, that entry and every earlier one are
	 * removed. For example, with [a, b, a], findAssert("b") returns 1 and leaves [a].
	 */
	private int findAssert(String tag) {
		int index = -1;
		synchronized (mAssertList) {
			if ((index = mAssertList.indexOf(tag)) != -1) {
				List<String> sub = mAssertList.subList(0, index + 1);
				sub.clear(); // the tags logged up to this one; a later copy stays for a later assert
			}
		}
		return index;
	}

	@Override
	public void mainLog(String log) {
		String info = "";
		// Only events whose type is "assert" are queued. Lines without the marker, and events of
		// other types, are ignored.
		if (StringUtils.isNotEmpty(info = testinGameLogFilter(log))) {
			JSONObject event = JSONObject.parseObject(info);
			if (event.containsKey("type")) {
				if (event.getString("type").equals("assert")) {
					String tag = event.getString("tag");
					onAssert(tag);
				}
			}
		}
	}

	@Override
	public void onMainLogExit(int exitValue) {
		// Any exit counts as a disconnect, whatever its value.
		deviceDisconnect = true;
	}

	@Override
	public void eventLog(String log) {
		
	}

	@Override
	public void onEventLogExit(int exitValue) {
		
	}
}
