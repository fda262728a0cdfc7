/*
 * Static hub shared by the UI and business code: it holds the current app info, test case and
 * script, the message handlers and controllers of each UI part, the view client and window info,
 * and timing and naming counters. Everything is static, and most fields are volatile, set by their
 * owner and read by others through plain getters, so a getter returns null until its setter has
 * run. The image counter and the screen event listener are guarded by the class lock, so
 * startScreenEventListener and endScreenEventListener never overlap.
 */
package com.testin.itestin.business.utils;

import com.android.ddmlib.ViewClient;
import com.testin.itestin.business.TestCase;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.event.EventDetector;
import com.testin.itestin.device.event.EventListener;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Handler;
import com.testin.javafx.ui.include.ScriptShowController;
import com.testin.javafx.ui.include.TopController;

public class UIController {
	private static volatile ApplicationInfo appInfo;
	private static volatile TestCase testCase;
	private static volatile String testScript;
	private static volatile int runStyle;
	private static volatile int recType;

	/**
	 * Other code posts Message objects to a UI part through these; RecorderThread, for one, posts
	 * to the script-show and emulator handlers.
	 */
	private static volatile Handler scriptShowHandler;
	private static volatile Handler emulatorHandler;
	private static volatile Handler coordscriptShowHandler;
	private static volatile Handler coordEmulatorHandler;
	private static volatile Handler pixelListHandler;
	private static volatile Handler recordActionHandler;
	private static volatile Handler topHandler;

	private static volatile ScriptShowController scriptShowController;
	private static volatile TopController topController;
	private static volatile ViewClient viewClient;
	/**
	 * Starts empty rather than null, so callers can use it before any window info arrives.
	 */
	private static volatile String currentWindowInfo = "";

	private static volatile long lastActionTime;
	/**
	 * Not volatile; every access goes through a synchronized method, which gives the same
	 * visibility.
	 */
	private static int autoImgName = 1;

	/**
	 * Both fields are touched only inside synchronized methods, under the class lock.
	 */
	private static EventListener screenEventListener;
	private static EventDetector eventDetector;

	public static ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public static void setAppInfo(ApplicationInfo appInfo) {
		UIController.appInfo = appInfo;
	}

	public static TestCase getTestCase() {
		return testCase;
	}

	public static void setTestCase(TestCase testCase) {
		UIController.testCase = testCase;
	}

	public static String getTestScript() {
		return testScript;
	}

	public static void setTestScript(String testScript) {
		UIController.testScript = testScript;
	}

	public static int getRunStyle() {
		return runStyle;
	}

	public static void setRunStyle(int runStyle) {
		UIController.runStyle = runStyle;
	}

	public static int getRecType() {
		return recType;
	}

	public static void setRecType(int recType) {
		UIController.recType = recType;
	}

	public static Handler getScriptShowHandler() {
		return scriptShowHandler;
	}

	public static void setScriptShowHandler(Handler handler) {
		scriptShowHandler = handler;
	}

	public static Handler getEmulatorHandler() {
		return emulatorHandler;
	}

	public static void setEmulatorHandler(Handler handler) {
		emulatorHandler = handler;
	}

	public static Handler getCoordscriptShowHandler() {
		return coordscriptShowHandler;
	}

	public static void setCoordscriptShowHandler(Handler handler) {
		coordscriptShowHandler = handler;
	}

	public static Handler getCoordEmulatorHandler() {
		return coordEmulatorHandler;
	}

	public static void setCoordEmulatorHandler(Handler handler) {
		coordEmulatorHandler = handler;
	}

	public static Handler getPixelListHandler() {
		return pixelListHandler;
	}

	public static void setPixelListHandler(Handler handler) {
		pixelListHandler = handler;
	}

	public static Handler getRecordActionHandler() {
		return recordActionHandler;
	}

	public static void setRecordActionHandler(Handler handler) {
		recordActionHandler = handler;
	}

	public static Handler getTopHandler() {
		return topHandler;
	}

	public static void setTopHandler(Handler handler) {
		topHandler = handler;
	}

	public static ScriptShowController getScriptShowController() {
		return scriptShowController;
	}

	public static void setScriptShowController(ScriptShowController controller) {
		scriptShowController = controller;
	}

	public static void setTopController(TopController controller) {
		topController = controller;
	}

	/**
	 * Does nothing until setTopController has run, so early calls are dropped rather than failing.
	 */
	public static void updateDeviceSideRecordStatusDisplay() {
		if (topController != null) {
			topController.updateDeviceSideRecordStatus();
		}
	}

	public static ViewClient getViewClient() {
		return viewClient;
	}

	public static void setViewClient(ViewClient client) {
		viewClient = client;
	}

	public static String getCurrentWindowInfo() {
		return currentWindowInfo;
	}

	public static void setCurrentWindowInfo(String windowInfo) {
		currentWindowInfo = windowInfo;
	}

	/**
	 * Reads the rotation live from the current device shell; with no device it reports 0.
	 */
	public static int getRotation() {
		IDeviceShell shell = DevicesManager.getShell();
		return shell == null ? 0 : shell.getRotation();
	}

	public static long getLastActionTime() {
		return lastActionTime;
	}

	public static void setLastActionTime(long time) {
		lastActionTime = time;
	}

	public static void setLastActionTimeToCurrentTime() {
		lastActionTime = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the last recorded action; while lastActionTime is still 0 the result is
	 * the whole current epoch time.
	 */
	public static long getLastActionElapseTime() {
		return System.currentTimeMillis() - lastActionTime;
	}

	public static synchronized void setAutoImgName(int n) {
		autoImgName = n;
	}

	/**
	 * Returns the current number, then increments it: after setAutoImgName(3), calls give "pic_3"
	 * and then "pic_4".
	 */
	public static synchronized String getNextAutoImgName() {
		return "pic_" + autoImgName++;
	}

	public static synchronized void setScreenEventListener(EventListener listener) {
		screenEventListener = listener;
	}

	/**
	 * Stops any running detector first so at most one EventDetector exists; with no device or no
	 * listener the call ends with none running.
	 */
	public static synchronized void startScreenEventListener() {
		endScreenEventListener();
		DeviceInfo device = DevicesManager.getDevice();
		if (device != null && screenEventListener != null) {
			eventDetector = new EventDetector(device, screenEventListener);
			eventDetector.start();
		}
	}

	public static synchronized void endScreenEventListener() {
		if (eventDetector != null) {
			eventDetector.stop();
			// Clearing the field lets a later start or end see that nothing is running.
			eventDetector = null;
		}
	}
}
