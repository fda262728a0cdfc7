package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;

import java.io.File;

import javafx.scene.control.Labeled;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 8: replay a coordinate script N times from the library: success renames it _1 (and writes default.ini), failure _2. */
public class CoordReplayTest {
	static final String RUN = "scriptmanagercontroller.createcase.replay";

	@Test
	public void replayRenamesScriptByResult() throws Exception {
		CoordPages.prepare(Rec.apk("com.example.coordrep", "CoordRep"));
		File dir = new File("script/com.example.coordrep_1.0_dir");
		File good = new File(dir, "good_dir/480x800_CoordRep_0.script"), bad = new File(dir, "bad_dir/480x800_CoordRep_0.script");
		FileUtils.write(good, "sleep:300\r\ntouch:[[0],[0.5,0.5],[0.5,0.5],[0.5,0.5]]\r\nassert:5:Clicks 1\r\n", "UTF-8");
		FileUtils.write(bad, "sleep:100\r\nassert:1:Nope\r\n", "UTF-8");

		CoordPages.library("CoordRep", good, RUN);
		Rec.waitRecordPage(true);
		Rec.click("stratRecord");
		Rec.fill("2");
		String texts = TestEnv.answer("确定");
		assertTrue(texts, texts.contains(Rec.i18n("coordscriptreplay.waitfinish.runsuccess")));
		assertEquals("2/2", TestEnv.fx(() -> ((Labeled) TestEnv.node("replayTimesValue")).getText()));
		assertTrue(new File(dir, "good_dir/480x800_CoordRep_1.script").exists() && !good.exists());
		assertEquals("480x800", FileUtils.readFileToString(new File(dir, "good_dir/default.ini"), "UTF-8").trim());

		CoordPages.library("CoordRep", bad, RUN);
		Rec.waitRecordPage(true);
		Rec.click("stratRecord");
		Rec.fill("1");
		TestEnv.answer("确定");
		TestEnv.waitFor(() -> new File(dir, "bad_dir/480x800_CoordRep_2.script").exists() && !bad.exists(), 10000);
		assertTrue(!new File(dir, "bad_dir/default.ini").exists());
	}
}
