/*
 * Writes two coordinate scripts by hand, for 480x800 and 720x1280, opens the 720x1280 one from the
 * library for editing, and then works on the resolution table and the text area that shows the
 * selected script. Each step depends on the one before: deleting the 480x800 file lets the current
 * resolution be added again as 480x800_CoordRes_0.script, and the re-record then replaces that
 * same file. The 720x1280 file must still exist at the end.
 */
package com.testin.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.javafx.ui.include.PixelListController.PixelList;

import java.io.File;
import java.util.stream.Collectors;

import javafx.scene.canvas.Canvas;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 15: the resolution list of a coordinate case: its scripts per resolution, show one, delete, add the current resolution, re-record. */
public class PixelListTest {
	@Test
	public void resolutionList() throws Exception {
		CoordPages.prepare(Rec.apk("com.example.coordres", "CoordRes"));
		File dir = new File("script/com.example.coordres_1.0_dir/res_dir");
		File mine = new File(dir, "480x800_CoordRes_1.script"), big = new File(dir, "720x1280_CoordRes_0.script");
		FileUtils.write(mine, "sleep:100\r\npress:4\r\n", "UTF-8");
		FileUtils.write(big, "sleep:200\r\npress:82\r\n", "UTF-8");
		CoordPages.library("CoordRes", big, "scriptmanagercontroller.createcase.edit");
		Rec.waitRecordPage(true);
		TableView<PixelList> table = TestEnv.node("tablePixel");
		TextArea text = TestEnv.node("textArea");
		// Rows are sorted before joining, so table order does not matter: 480x800 reduces by 160
		// to 5 : 3, and 720x1280 reduces by 80 to 16 : 9.
		TestEnv.waitFor(() -> rows(table).equals("480x800 5 : 3,720x1280 16 : 9") && text.getText().startsWith("sleep:200"), 10000);

		TestEnv.fxRun(() -> table.getSelectionModel().select(row(table, "480x800")));
		TestEnv.click(table);
		// The file was written with \r\n, but the expected text uses \n only.
		TestEnv.waitFor(() -> text.getText().startsWith("sleep:100\npress:4"), 10000);

		// The row's op control deletes it after the confirmation is answered; only the 720x1280
		// row may remain.
		TestEnv.click(row(table, "480x800").getOp());
		TestEnv.answer("确定");
		TestEnv.waitFor(() -> !mine.exists() && rows(table).equals("720x1280 16 : 9"), 10000);

		// add the current resolution: agree to a new script, record a tap, stop
		Rec.click("addPixel");
		TestEnv.answer("确定");
		Canvas c = CoordPages.recording();
		CoordPages.mouse(c, MouseEvent.MOUSE_PRESSED, 150, 260, 1);
		CoordPages.mouse(c, MouseEvent.MOUSE_RELEASED, 150, 260, 1);
		File added = new File(dir, "480x800_CoordRes_0.script");
		stop(text, "touch:");
		// The recorded tap must appear as a touch at fraction 0.5,0.5, and the 480x800 row must be
		// back.
		TestEnv.waitFor(() -> CoordPages.read(added).contains("touch:[[0],[0.5,0.5]") && rows(table).equals("480x800 5 : 3,720x1280 16 : 9"), 20000);

		// re-record it: agree to replace, record the menu key, stop
		TestEnv.click(row(table, "480x800").getReRecord());
		TestEnv.answer("确定");
		CoordPages.recording();
		Rec.click("btnMenu");
		stop(text, "press:82");
		TestEnv.waitFor(() -> CoordPages.read(added).contains("press:82"), 20000);
		// The replacement must drop the old tap entirely, not add to it.
		assertFalse(CoordPages.read(added).contains("touch:"));
		assertTrue(big.exists());
	}

	/**
	 * Waits for the recorded line before stopping, then treats the start button's return to
	 * recordBtnNormal as the end of the recording.
	 */
	private static void stop(TextArea text, String line) {
		TestEnv.waitFor(() -> text.getText().contains(line), 20000);
		Rec.click("stopRecord");
		TestEnv.waitFor(() -> TestEnv.node("stratRecord").getStyleClass().contains("recordBtnNormal"), 30000);
	}

	private static String rows(TableView<PixelList> t) {
		return t.getItems().stream().map(p -> p.getPixel() + " " + p.getRatio()).sorted().collect(Collectors.joining(","));
	}

	/**
	 * get() throws NoSuchElementException when no row has this pixel, so the method is only called
	 * while the row exists.
	 */
	private static PixelList row(TableView<PixelList> t, String pixel) {
		return TestEnv.fx(() -> t.getItems().stream().filter(p -> p.getPixel().equals(pixel)).findFirst().get());
	}
}
