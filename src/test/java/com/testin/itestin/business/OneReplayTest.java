/*
 * Checks how OneReplay turns runner logcat messages into an error message naming the failed step.
 * Each case builds a fresh two-step TestCase with a no-op listener and a null first argument. It
 * feeds tagged lines through mainLog and compares getErrorMsg with text built from the same
 * international strings.
 */
package com.testin.itestin.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.testin.itestin.business.actions.TestAction;
import com.testin.javafx.Main;

import org.junit.Test;

/** The replay runner's logcat lines (T-E-S-T-IN-ROBOTIUM) as OneReplay reads them: Block, Assert F. */
public class OneReplayTest {
	static final String[] STEPS = { "click:shortaction[xpath/][class/android.widget.Button][wtext/OK][bounds/]",
			"assertfor:waittext[xpath/][class/android.widget.TextView][wtext/][bounds/][text/Done][timeout/100]" };

	/** Feeds these runner messages as brief logcat lines. */
	static void run(OneReplay r, String... lines) {
		// Wraps each message in the brief logcat format with the runner tag, as the device would
		// print it.
		for (String l : lines)
			r.mainLog("I/iTestin( 4242): T-E-S-T-IN-ROBOTIUM: " + l);
	}

	static OneReplay replay() {
		TestCase c = new TestCase();
		c.setActname("com.a/com.a.Main");
		c.setPkgname("com.a");
		for (String s : STEPS)
			c.addTestAction(TestAction.newInstance(s));
		return new OneReplay(null, c, new ScriptListener() {
			public void onWindowChange(String w) {
			}

			public void onTerminated(int code, String message, String details) {
			}

			public void onScreenshot(String imageName) {
			}

			public void onAppStarted() {
			}

			public void onTestAction(int index) {
			}

			public void onTestTimes(int times) {
			}

			public void onPackageChanged(boolean isAppUnderTest, String packageName) {
			}
		});
	}

	/**
	 * Builds the expected message in order: step number, full-width colon, action name, quoted
	 * shown text, then the failure suffix.
	 */
	static String failed(int step, String name, String show) {
		return Main.getInternationalString("coordscriptreplay.waitfinish.step") + step + "：" + name + "'" + show + "'"
				+ Main.getInternationalString("coordscriptreplay.waitfinish.commondfailure");
	}

	@Test
	public void runnerLines() {
		OneReplay r = replay();
		// Block after TestAction 1 fails step 1, the click on the OK button. Assert F after
		// TestAction 2 fails step 2, the wait for "Done".
		run(r, "iTestin test start", "TestAction 1", "Block");
		assertFalse(r.isSuccess());
		assertEquals(failed(1, Main.getInternationalString("emulatorcontroller.menuitems1"), "Button OK"), r.getErrorMsg());

		r = replay();
		run(r, "iTestin test start", "TestAction 1", "TestAction 2", "Assert F");
		assertFalse(r.isSuccess());
		assertEquals(failed(2, Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.assert"), "Done"), r.getErrorMsg());
	}
}
