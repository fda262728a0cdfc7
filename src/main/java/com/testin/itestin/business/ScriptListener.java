/*
 * Callbacks a script engine uses to report window changes, screenshots, app start, the current
 * step index, run count, package switches and termination with a code.
 */
package com.testin.itestin.business;

public interface ScriptListener {

	void onWindowChange(String windowInfo);

	void onTerminated(int errorCode, String message, String details);

	void onScreenshot(String imageName);

	void onAppStarted();

	void onTestAction(int index);

	void onTestTimes(int times);

	void onPackageChanged(boolean isAppUnderTest, String packageName);
}
