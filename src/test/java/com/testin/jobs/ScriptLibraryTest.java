package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;

import java.io.File;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.Test;

/** Job 11: the app tiles, the app's scripts of both modes, delete from the list, back to the tiles (edit and replay from it: EditViewScriptTest, ViewReplayTest). */
public class ScriptLibraryTest {
	@Test
	public void scriptLibrary() throws Exception {
		// make(true) writes runresult 1. Both rows are expected with the runstate2 text.
		Lib.make(true);
		TableView<ScriptManage> t = Lib.open();
		assertEquals(">> Lib 1.0", TestEnv.fx(() -> ((Label) TestEnv.node("apkname")).getText()));
		// The coordinate case's row is named by its resolution. A row named script_002 must also
		// be present.
		ScriptManage view = Lib.row(t, "script_001"), coord = Lib.row(t, "480x800");
		assertEquals("Lib " + Rec.i18n("scriptmanagercontroller.createcase.controllerrecord") + " " + Rec.i18n("scriptmanagercontroller.createcase.runstate2"),
				view.getAppName() + " " + view.getRecordStyle() + " " + view.getRunResult());
		assertEquals("Lib " + Rec.i18n("scriptmanagercontroller.createcase.pointrecord") + " " + Rec.i18n("scriptmanagercontroller.createcase.runstate2"),
				coord.getAppName() + " " + coord.getRecordStyle() + " " + coord.getRunResult());
		assertTrue(Lib.row(t, "script_002") != null);

		// delete the coordinate script: asked first, then gone from the list and the disk
		Lib.op(t, Lib.row(t, "480x800"), Rec.i18n("scriptmanagercontroller.createcase.delete"));
		// answer returns the dialog's text, which must hold the delete question.
		assertTrue(TestEnv.answer(Rec.i18n("dialog.ok")).contains(Rec.i18n("scriptmanagercontroller.createscript.isdelscript")));
		TestEnv.waitFor(() -> Lib.row(t, "480x800") == null, 10000);
		// Deleting removes the whole case folder from disk, and both of its rows leave the list.
		assertFalse(new File(Lib.ROOT, "script_002_dir").exists());
		assertNull(Lib.row(t, "script_002"));
		// The view case must survive the delete.
		assertTrue(Lib.row(t, "script_001") != null);

		// back to the tiles
		Rec.click("backtofolder");
		TestEnv.waitFor(() -> TestEnv.node("tilepaneview") != null && Lib.tile("Lib") != null, 10000);
	}
}
