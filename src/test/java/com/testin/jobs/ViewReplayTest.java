/*
 * A JUnit test that runs the view-mode replay of script_001 twice through the UI. It then checks
 * the outcome in four places: the dialog text, the on-screen counters, the phone, and the files
 * saved under the script's folder.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.itestin.device.DevicesManager;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;

import java.io.File;
import java.util.zip.ZipFile;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** Job 7: replay a view-mode script N times: replay APK built and installed, steps followed in the table, result shown and saved. */
public class ViewReplayTest {
	@Test
	public void replayTwice() throws Exception {
		Lib.make(false);
		TableView<ScriptManage> list = Lib.open();
		Lib.op(list, Lib.row(list, "script_001"), Rec.i18n("scriptmanagercontroller.createcase.replay"));
		// The check against list only passes once the replay view has replaced the script list in
		// the "tableview" node. The row count includes the trailing blank row, and the whole wait
		// gives up after 30 seconds.
		TestEnv.waitFor(() -> TestEnv.node("stratRecord") != null && TestEnv.node("tableview") != list
				&& TestEnv.<TableView<?>>node("tableview").getItems().size() == Lib.STEPS.length + 1 // and a blank row
				&& "script_001".equals(((Label) TestEnv.node("scriptNameValue")).getText())
				&& Rec.i18n("coordrecordcontroller.setrunstyle.startrun").equals(((Label) TestEnv.node("stratRecord")).getText()), 30000);
		Rec.click("stratRecord");
		Rec.fill("2");
		String result = TestEnv.answer(Rec.i18n("dialog.ok"));
		assertTrue(result, result.contains(Rec.i18n("coordscriptreplay.waitfinish.runsuccess")));
		assertEquals("2/2", TestEnv.fx(() -> ((Label) TestEnv.node("replayTimesValue")).getText()));
		// The selection must end on the last step row, index STEPS.length - 1, not on the blank
		// row that follows it.
		assertEquals(Lib.STEPS.length - 1, (int) TestEnv.fx(() -> TestEnv.<TableView<?>>node("tableview").getSelectionModel().getSelectedIndex()));
		assertTrue(DevicesManager.getDevice().getDeviceShell().checkAppIsInstalled("com.testin.itestin.tester"));
		File c = new File(Lib.ROOT, "script_001_dir");
		assertTrue(FileUtils.readFileToString(new File(c, "testCase.xml"), "utf-8").contains("<runresult>1</runresult>"));
		try (ZipFile z = new ZipFile(new File(c, "replay.apk"))) {
			// The packed record.js must hold exactly the steps, one per line, with a final newline
			// and nothing else.
			assertEquals(String.join("\n", Lib.STEPS) + "\n", IOUtils.toString(z.getInputStream(z.getEntry("script/record.js")), "utf-8"));
		}
	}
}
