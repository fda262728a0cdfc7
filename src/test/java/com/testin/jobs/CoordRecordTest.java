/*
 * Records a coordinate script. After recording starts it taps, long-presses and double-taps the
 * phone image, drags down it, and adds text input and an assertion through the context menu. It
 * then stops, names the script and checks the lines of the saved file.
 */
package com.testin.jobs;

import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 6: coordinate-mode recording: canvas gestures run on the phone and are recorded; stop saves <W>x<H>_<app>_0.script. */
public class CoordRecordTest {
	@Test
	public void recordCoordinateScript() throws Exception {
		TestEnv.start();
		CoordPages.prepare(Rec.apk("com.example.coordrec", "CoordRec"));
		Rec.click("stratRecord");
		Canvas c = CoordPages.recording();
		// Canvas point (150,260) maps to the phone's centre: with the 480x800 screen scaled to
		// 300x500 at y 10, 150/300 = 0.5 and (260-10)/500 = 0.5.
		tap(c, 1, 0);
		TestEnv.sleep(700);
		// Held for 900 ms, which the longtouch line records as its duration.
		tap(c, 1, 900);
		TestEnv.sleep(700);
		tap(c, 1, 0);
		// One press and release carrying a click count of 2, recorded as a doubletouch.
		tap(c, 2, 0);
		// Drag from y 100 to 300 at x 150 gives y values 0.18, 0.38 and 0.58, since (100-10)/500 =
		// 0.18.
		CoordPages.mouse(c, MouseEvent.MOUSE_PRESSED, 150, 100, 1);
		CoordPages.mouse(c, MouseEvent.MOUSE_DRAGGED, 150, 200, 1);
		CoordPages.mouse(c, MouseEvent.MOUSE_DRAGGED, 150, 300, 1);
		CoordPages.mouse(c, MouseEvent.MOUSE_RELEASED, 150, 300, 1);
		Node mobile = TestEnv.node("emulatorMobile");
		// The context menu items with ids text and assert add an input step and an assert step;
		// each opens a dialog filled by Rec.fill.
		CoordPages.menu(mobile, "text");
		Rec.fill("hello");
		CoordPages.menu(mobile, "assert");
		Rec.fill("Clicks 4");
		TextArea text = TestEnv.node("textArea");
		TestEnv.waitFor(() -> text.getText().contains("assert:30:Clicks 4"), 20000);
		// a click, a long press (one tap) and a double click (two taps) ran on the phone's button
		TestEnv.waitFor(() -> CoordPages.logcat().contains("Clicks 4"), 20000);

		Rec.click("stopRecord");
		Rec.fill("rec6");
		File f = new File("script/com.example.coordrec_1.0_dir/rec6_dir/480x800_CoordRec_0.script");
		TestEnv.waitFor(f::exists, 20000);
		String s = FileUtils.readFileToString(f, "UTF-8");
		assertTrue(s, s.contains("touch:[[0],[0.5,0.5],[0.5,0.5],[0.5,0.5]]"));
		// The hold is matched as 9 followed by two digits, because the measured time varies around
		// 900 ms.
		assertTrue(s, s.matches("(?s).*longtouch:\\[\\[0\\],\\[9\\d\\d\\],\\[0.5,0.5\\].*"));
		assertTrue(s, s.contains("doubletouch:[[0],[0.5,0.5]"));
		assertTrue(s, s.contains("touch:[[0],[0.5,0.18],[0.5,0.38],[0.5,0.58]]"));
		assertTrue(s, s.contains("input:hello\r\nsleep:") && s.contains("assert:30:Clicks 4") && s.contains("sleep:"));
		assertTrue(s, s.trim().endsWith("assert:30:Clicks 4\r\nsleep:3000")); // the stop's closing delay
	}

	/**
	 * One press and release at the centre point, with the press held for hold ms; clicks sets the
	 * click count of both events.
	 */
	private static void tap(Canvas c, int clicks, long hold) {
		CoordPages.mouse(c, MouseEvent.MOUSE_PRESSED, 150, 260, clicks);
		TestEnv.sleep(hold);
		CoordPages.mouse(c, MouseEvent.MOUSE_RELEASED, 150, 260, clicks);
	}
}
