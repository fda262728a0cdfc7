/*
 * Shell operations on one device: setup, display and rotation queries, screenshots, logcat
 * streaming, app install and launch, input, file push and raw shell commands. Many of them answer
 * with a Message, whose status 0 callers here treat as success.
 */
package com.testin.itestin.device;

import com.testin.itestin.os.Message;
import com.testin.itestin.shell.IShellOutputReceiver;

public interface IDeviceShell {
	enum LogcatLevel {
		VERBOSE, DEBUG, INFO, WARN, ERROR
	}

	enum KeyCode {
		BACK, MENU, HOME, SEARCH, DPAD_LEFT, DPAD_CENTER
	}

	/**
	 * Receives main and event logcat lines on separate callbacks, each stream with its own exit
	 * code.
	 */
	interface ILogcatListener {
		void mainLog(String line);

		void onMainLogExit(int exitValue);

		void eventLog(String line);

		void onEventLogExit(int exitValue);
	}

	String getSerialNumber();

	Message initDevice();

	int getPortraitOrientation();

	int getRotation();

	boolean updateDisplayWH(int rotation);

	byte[] getScreenshot(int rotate);

	Message clearMainLog();

	void startMainLog(LogcatLevel level, String filter, ILogcatListener listener);

	void stopMainLog();

	Message installApp(String localPath, int timeout);

	boolean checkAppIsInstalled(String packageName);

	Message uninstallApp(String packageName);

	Message startApp(String packageName, String launchablePath, int timeout);

	Message forceStop(String packageName);

	Message kill(String processName);

	void click(int x, int y);

	void longClick(int x, int y);

	/**
	 * The parameters come as both x values and then both y values, not as point pairs.
	 */
	void drag(int fromX, int toX, int fromY, int toY);

	Message inputKey(KeyCode keyCode);

	Message push(String local, String remote, int timeout);

	Message executeShellCommand(String command, int timeout);

	Message executeShellCommand(String command, IShellOutputReceiver rcvr, int timeout);

	long getRemotePackageSize(String packageName);
}
