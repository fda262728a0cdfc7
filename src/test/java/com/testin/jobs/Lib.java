package com.testin.jobs;

import com.testin.TestEnv;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.device.tools.ApkTool;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;

import java.io.File;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.TilePane;

import org.apache.commons.io.FileUtils;

/** The script library of one app (com.example.lib, "Lib" 1.0) laid out as the program does it: the app folder by the record set
 * page's prepare step, a view-mode case script_001 (testCase.xml) and a coordinate case script_002 (480x800_Lib_1.script). */
public class Lib {
	/**
	 * The app folder, named by package and version name. make() writes script_002_dir under it,
	 * and ScriptLibraryTest checks that deleting the coordinate case removes that folder.
	 */
	public static final File ROOT = new File("script/com.example.lib_1.0_dir");
	static final String W = "[xpath//android.widget.FrameLayout:0/android.widget.LinearLayout:0/android.widget.";
	/**
	 * Each step becomes one TestAction expr in testCase.xml and, joined by newlines, the step text
	 * given to the resigned replay.apk, so both use the same list.
	 */
	public static final String[] STEPS = { "click:shortaction" + W + "Button:3][class/android.widget.Button][wtext/Click me][bounds/20,360,460,440]",
			"assertfor:waittext" + W + "TextView:4][class/android.widget.TextView][wtext/Clicks 1][bounds/20,470,460,530][text/Clicks 1][timeout/10000]" };

	/** Builds the library; passed: the view case has been replayed with success (run result 1 and its replay.apk). */
	public static void make(boolean passed) throws Exception {
		TestEnv.start();
		Rec.prepare(Rec.apk("com.example.lib", "Lib"));
		ApplicationInfo app = TestFileUtils.getAppInfo(ROOT.getPath());
		String casePath = TestFileUtils.getScriptDir(TestFileUtils.getTestRelativeDir(app), "script_001");
		// Both case folders are deleted first so a rerun starts clean. For example, a replay.apk
		// left by make(true) must not stay when make(false) follows.
		File c = new File(casePath), d = new File(ROOT, "script_002_dir");
		FileUtils.deleteQuietly(c);
		FileUtils.deleteQuietly(d);
		StringBuilder acts = new StringBuilder();
		for (String s : STEPS)
			acts.append("<TestAction expr=\"").append(s).append("\"/>");
		FileUtils.write(new File(c, "testCase.xml"), String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TestCase name=\"script_001\"><Info>"
				+ "<appname>%s</appname><actname>%s</actname><pacname>%s</pacname><pkgpath>%s</pkgpath><version>%s</version><casepath>%s</casepath>"
				+ "<createtime>%d</createtime><recordtype>0</recordtype><runresult>%s</runresult></Info><TestActions>%s</TestActions></TestCase>",
				app.getAppName(), app.getStartPath(), app.getPackageName(), app.getFilePath(), app.getVersionName(), casePath,
				System.currentTimeMillis(), passed ? 1 : 0, acts), "utf-8");
		// Only a passed case gets a replay.apk, matching runresult 1 in testCase.xml.
		if (passed)
			new ApkTool().resignTestinReplayApk(app.getPackageName(), new File(c, "replay.apk").getAbsolutePath(), String.join("\n", STEPS),
					ApkTool.TestinKeyStore);
		// The file name carries the resolution 480x800; the list shows this case's row under that
		// name.
		FileUtils.write(new File(d, "480x800_Lib_1.script"), "touch:[[0],[0.5000,0.5000]]\r\n", "utf-8");
	}

	/** Opens the script library from the top bar, then the app's tile: its list of scripts. */
	public static TableView<ScriptManage> open() {
		return open("Lib");
	}

	public static TableView<ScriptManage> open(String label) {
		Rec.nav("top.scriptlib");
		// Waits up to 30 s for the label's tile, since the tile pane fills only after the page
		// opens.
		TestEnv.waitFor(() -> TestEnv.node("tilepaneview") != null && tile(label) != null, 30000);
		TestEnv.click(TestEnv.fx(() -> tile(label)));
		TestEnv.waitFor(() -> TestEnv.node("backtofolder") != null && TestEnv.node("tableview") != null, 30000);
		return TestEnv.node("tableview");
	}

	static Node tile(String label) {
		// A child matches when any label inside it has exactly this text. Returns null when none
		// matches, so callers can poll it.
		for (Node n : ((TilePane) TestEnv.node("tilepaneview")).getChildren())
			if (n.lookupAll(".label").stream().anyMatch(l -> label.equals(((Label) l).getText())))
				return n;
		return null;
	}

	/** The row of the list with this script name. */
	public static ScriptManage row(TableView<ScriptManage> t, String name) {
		// Names are compared after trimming. Returns null when no row matches.
		return TestEnv.fx(() -> t.getItems().stream().filter(r -> name.equals(r.getScriptName().trim())).findFirst().orElse(null));
	}

	/** Clicks the link with this text in a row's operations, as the user does (the row gets selected). */
	public static void op(TableView<ScriptManage> t, ScriptManage r, String text) {
		// The row is selected before the click, as a user's click on the row would do.
		TestEnv.fxRun(() -> t.getSelectionModel().select(r));
		// get() throws when no link has this text. Every child of the operations box is cast to
		// Label.
		Node link = TestEnv.fx(() -> r.getOp().getChildren().stream().filter(n -> text.equals(((Label) n).getText())).findFirst().get());
		TestEnv.click(link);
	}
}
