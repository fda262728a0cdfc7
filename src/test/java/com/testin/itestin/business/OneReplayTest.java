package com.testin.itestin.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.testin.itestin.business.actions.TestAction;
import com.testin.javafx.Main;

import org.junit.Test;

/** The replay runner's logcat lines (T-E-S-T-IN-ROBOTIUM) as OneReplay reads them: pass, Block, Assert F. */
public class OneReplayTest {
	static final String[] STEPS = { "click:shortaction[xpath/][class/android.widget.Button][wtext/OK][bounds/]",
			"assertfor:waittext[xpath/][class/android.widget.TextView][wtext/][bounds/][text/Done][timeout/100]" };

	/** Feeds these runner messages as brief logcat lines; returns what the listener was told. */
	static String run(OneReplay r, String... lines) {
		for (String l : lines)
			r.mainLog("I/iTestin( 4242): T-E-S-T-IN-ROBOTIUM: " + l);
		return told.toString();
	}

	static StringBuilder told;

	static OneReplay replay() {
		TestCase c = new TestCase();
		c.setActname("com.a/com.a.Main");
		c.setPkgname("com.a");
		for (String s : STEPS)
			c.addTestAction(TestAction.newInstance(s));
		told = new StringBuilder();
		return new OneReplay(null, c, new ScriptListener() {
			public void onWindowChange(String w) {
				told.append("window ");
			}

			public void onTerminated(int code, String message, String details) {
				told.append("end ");
			}

			public void onScreenshot(String imageName) {
			}

			public void onAppStarted() {
				told.append("started ");
			}

			public void onTestAction(int index) {
				told.append("step").append(index).append(' ');
			}

			public void onTestTimes(int times) {
			}

			public void onPackageChanged(boolean isAppUnderTest, String packageName) {
			}
		});
	}

	static String failed(int step, String name, String show) {
		return Main.getInternationalString("coordscriptreplay.waitfinish.step") + step + "：" + name + "'" + show + "'"
				+ Main.getInternationalString("coordscriptreplay.waitfinish.commondfailure");
	}

	@Test
	public void runnerLines() {
		OneReplay r = replay();
		r.mainLog("I/iTestin( 4242): T-I-S-Event: {\"type\":\"assert\",\"tag\":\"Clicks 1\"}");
		assertEquals("started step1 window step2 ", run(r, "iTestin test start", "TestAction 1", "TakeSnapshot", "TestAction 2", "Assert S",
				"iTestin test success"));
		assertTrue(r.isSuccess());
		assertNull(r.getErrorMsg());

		r = replay();
		run(r, "iTestin test start", "TestAction 1", "Block");
		assertFalse(r.isSuccess());
		assertEquals(failed(1, Main.getInternationalString("emulatorcontroller.menuitems1"), "Button OK"), r.getErrorMsg());

		r = replay();
		run(r, "iTestin test start", "TestAction 1", "TestAction 2", "Assert F");
		assertFalse(r.isSuccess());
		assertEquals(failed(2, Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.assert"), "Done"), r.getErrorMsg());

		r = replay();
		run(r, "iTestin test start", "TestAction 1", "TestAction 2", "Assert E");
		assertEquals(failed(2, Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.assert"), "Done"), r.getErrorMsg());
	}
}
