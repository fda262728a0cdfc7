/*
 * Builds the script library with Lib.make, then exports one view-mode and one coordinate-mode
 * script to a temp folder through the library's export link. It opens each zip to check its
 * entries and contents.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.scene.control.TableView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** Job 12: export a script (view mode and coordinate mode) to a folder as a zip. */
public class ExportTest {
	@Test
	public void exportToFolder() throws Exception {
		Lib.make(true);
		File dir = Files.createTempDirectory("export").toFile();
		TableView<ScriptManage> t = Lib.open();
		String export = Rec.i18n("scriptmanagecontroller.export.text"), done = Rec.i18n("scriptmanagecontroller.exportsuccess.text");

		Lib.op(t, Lib.row(t, "script_001"), export);
		// The export dialog is filled with the target folder, and the zip is named after the
		// script folder, as script_001_dir.zip.
		Rec.fill(dir.getPath());
		String told = TestEnv.answer(Rec.i18n("dialog.ok"));
		assertTrue(told, told.contains(done));
		try (ZipFile z = new ZipFile(new File(dir, "script_001_dir.zip"))) {
			// Sorted entry names: the view-mode export holds only the replay APK and testtype.ini.
			assertEquals("[replay.apk, testtype.ini]", z.stream().map(e -> e.getName()).collect(Collectors.toCollection(TreeSet::new)).toString());
			// testtype.ini holds 11 here and 10 for the coordinate script below.
			assertEquals("11", IOUtils.toString(z.getInputStream(z.getEntry("testtype.ini")), "utf-8"));
			// The zipped APK's uncompressed size equals the source file's length.
			assertEquals(new File(Lib.ROOT, "script_001_dir/replay.apk").length(), z.getEntry("replay.apk").getSize());
		}

		Lib.op(t, Lib.row(t, "script_002"), export);
		Rec.fill(dir.getPath());
		told = TestEnv.answer(Rec.i18n("dialog.ok"));
		assertTrue(told, told.contains(done));
		try (ZipFile z = new ZipFile(new File(dir, "script_002_dir.zip"))) {
			assertEquals("10", IOUtils.toString(z.getInputStream(z.getEntry("testtype.ini")), "utf-8"));
			assertEquals(2, z.size());
			String script = z.stream().map(e -> e.getName()).filter(n -> !n.equals("testtype.ini")).findFirst().get();
			// The coordinate script entry is named <W>x<H>_<digits>_1.script.
			assertTrue(script, script.matches("480x800_\\d+_1\\.script"));
			// Its content is one touch line with four-decimal coordinates.
			assertEquals("touch:[[0],[0.5000,0.5000]]\r\n", IOUtils.toString(z.getInputStream(z.getEntry(script)), "utf-8"));
		}
	}
}
