package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import java.io.File;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 10: edit a coordinate script from the library: alter, delete, insert sleep, screenshot and step, save; a selected line's point shows on the canvas. */
public class CoordEditTest {
	@Test
	public void editCoordinateScript() throws Exception {
		CoordPages.prepare(Rec.apk("com.example.coorded", "CoordEd"));
		File f = new File("script/com.example.coorded_1.0_dir/ed_dir/480x800_CoordEd_0.script");
		// Five lines: delays of 1000 and 500 ms, a touch, a key press and an assert. The table
		// shows one row more.
		FileUtils.write(f, "sleep:1000\r\ntouch:[[0],[0.5,0.5],[0.5,0.5],[0.5,0.5]]\r\nsleep:500\r\npress:4\r\nassert:30:hello\r\n", "UTF-8");
		CoordPages.library("CoordEd", f, "scriptmanagercontroller.createcase.edit");
		Rec.waitRecordPage(true);
		TableView<?> table = TestEnv.node("tableview");
		TestEnv.waitFor(() -> table.getItems().size() == 6, 10000);
		// the delay total is the opened script's own (1000 + 500 ms), and edits change it from there
		assertEquals("1 s", delayTotal());
		Rec.select(table, 0);
		CoordPages.link("coordscriptshowcontroller.menuitem3");
		Rec.fill("1200");
		TestEnv.waitFor(() -> TestEnv.<javafx.scene.control.TextArea>node("textArea").getText().startsWith("sleep:1200"), 10000);
		// 1200 + 500 = 1700 ms still shows as 1 s: the total is in whole seconds, rounded down.
		assertEquals("1 s", delayTotal());
		Rec.select(table, 3);
		CoordPages.link("coordscriptshowcontroller.menuitem4");
		// Row 3 is press:4, so four lines remain.
		TestEnv.waitFor(() -> table.getItems().size() == 5, 10000);
		Rec.select(table, 1);
		CoordPages.link("coordscriptshowcontroller.menuitem1");
		Rec.fill("1500");
		TestEnv.waitFor(() -> table.getItems().size() == 6, 10000);
		// Inserting 1500 makes 1200 + 1500 + 500 = 3200 ms, shown as 3 s.
		assertEquals("3 s", delayTotal());
		CoordPages.link("coordscriptshowcontroller.menuitem2");
		TestEnv.waitFor(() -> table.getItems().size() == 7, 10000);
		CoordPages.link("coordscriptshowcontroller.menuitem5");
		Rec.fill("my note");
		TestEnv.waitFor(() -> table.getItems().size() == 8 && !TestEnv.node("scriptSave").isDisabled(), 10000);
		Rec.click("scriptSave");
		String saved = "sleep:1200\r\nsleep:1500\r\nscreen:pic_1\r\nnote:my note\r\ntouch:[[0],[0.5,0.5],[0.5,0.5],[0.5,0.5]]\r\nsleep:500\r\n";
		TestEnv.waitFor(() -> CoordPages.read(f).startsWith(saved), 10000);
		// an altered assert keeps its timeout
		Rec.select(table, 6);
		CoordPages.link("coordscriptshowcontroller.menuitem3");
		Rec.fill("world");
		TestEnv.waitFor(() -> !TestEnv.node("scriptSave").isDisabled(), 10000);
		Rec.click("scriptSave");
		TestEnv.waitFor(() -> CoordPages.read(f).startsWith(saved + "assert:30:world\r\n"), 10000);

		// recording on the edited script: the selected touch line's point is circled in red on the phone's screen
		Rec.click("stratRecord");
		Canvas c = CoordPages.recording();
		Rec.select(table, 4);
		TestEnv.click(table);
		TestEnv.waitFor(() -> {
			// Touch (0.5,0.5) on 480x800 is phone (240,400). Scaled to 300x500 at y 10, that is
			// canvas (150,260). Canvas (160,260) lies on the red circle around it.
			Color p = CoordPages.pixel(c, 160, 260);
			return p.getRed() > 0.8 && p.getGreen() < 0.3;
		}, 10000);
		Rec.click("stopRecord");
		TestEnv.waitFor(() -> TestEnv.node("stratRecord").getStyleClass().contains("recordBtnNormal"), 30000);
		// stopped: a tap on the canvas is neither run nor recorded any more
		int rows = TestEnv.fx(() -> table.getItems().size());
		CoordPages.mouse(c, MouseEvent.MOUSE_PRESSED, 150, 260, 1);
		CoordPages.mouse(c, MouseEvent.MOUSE_RELEASED, 150, 260, 1);
		TestEnv.sleep(1000);
		assertEquals(rows, (int) TestEnv.fx(() -> table.getItems().size()));
		assertTrue(CoordPages.read(f).startsWith(saved));
		// Only the script itself is in its folder: stopping writes no new file.
		assertEquals(1, f.getParentFile().list().length);

		// a line the table cannot read, typed in the text view, does not stop a save
		Rec.click("text");
		TestEnv.fxRun(() -> TestEnv.<javafx.scene.control.TextArea>node("textArea").setText("nonsense\r\nsleep:700\r\n"));
		Rec.click("script");
		// Three rows means both typed lines are shown, the unreadable one included.
		TestEnv.waitFor(() -> table.getItems().size() == 3, 10000);
		Rec.select(table, 1);
		CoordPages.link("coordscriptshowcontroller.menuitem1");
		Rec.fill("100");
		TestEnv.waitFor(() -> !TestEnv.node("scriptSave").isDisabled(), 10000);
		Rec.click("scriptSave");
		// The saved file starts with the inserted delay, so the unreadable line is not written
		// ahead of it.
		TestEnv.waitFor(() -> CoordPages.read(f).startsWith("sleep:100\r\nsleep:700\r\n"), 10000);
	}

	private static String delayTotal() {
		return TestEnv.fx(() -> ((Label) TestEnv.node("sleepTimes")).getText());
	}
}
