/*
 * Writes a view-mode testCase.xml holding a delay, a click and a text input, then opens it from
 * the library for editing. It alters, inserts and deletes rows through the editor links and
 * round-trips through the text tab. It then saves and compares the saved action expressions in
 * order.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;

import com.testin.TestEnv;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;
import com.testin.javafx.ui.include.ScriptShowController;

import java.io.File;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 9: a view-mode script from the library is edited in the table and text tabs and saved. */
public class EditViewScriptTest {
	/**
	 * Click action on a button, with rotation, xpath, class, widget text and bounds.
	 */
	static final String CLICK = "click:shortaction[rotation/0][xpath//android.widget.FrameLayout:0/android.widget.LinearLayout:0/android.widget.Button:3]"
			+ "[class/android.widget.Button][wtext/Click me][bounds/20,360,460,440]";
	/**
	 * Text input action up to its text value; callers append the text and the closing bracket.
	 */
	static final String TYPE = "inputtext:text[xpath//android.widget.FrameLayout:0/android.widget.LinearLayout:0/android.widget.EditText:1]"
			+ "[class/android.widget.EditText][wtext/][bounds/20,150,460,230][text/";

	/**
	 * Joins the rows as action=element, separated by semicolons and read on the FX thread, so one
	 * string shows both order and values.
	 */
	static String rows(TableView<?> t) {
		return TestEnv.fx(() -> t.getItems().stream().map(s -> ((ScriptShowController.Script) s).getAct().trim() + "=" + ((ScriptShowController.Script) s).getEle())
				.collect(Collectors.joining(";")));
	}

	@Test
	public void editViewScript() throws Exception {
		Rec.prepare(Rec.apk("com.example.edit", "Editme"));
		// The case folder follows script/<package>_<version>_dir/<case>_dir, matching the APK's
		// package and version 1.0.
		File xml = new File("script/com.example.edit_1.0_dir/edit9_dir/testCase.xml");
		FileUtils.write(xml, "<TestCase name=\"edit9\"><Info><appname>Editme</appname><actname>com.example.edit/com.example.edit.Main</actname>"
				+ "<pacname>com.example.edit</pacname><pkgpath>x.apk</pkgpath><version>1.0</version><casepath>script/com.example.edit_1.0_dir/edit9_dir/</casepath>"
				+ "<createtime>1</createtime><recordtype>0</recordtype><runresult>0</runresult></Info><TestActions><TestAction expr=\"sleep:none[time/1000]\"/>"
				+ "<TestAction expr=\"" + CLICK + "\"/><TestAction expr=\"" + TYPE + "hello]\"/></TestActions></TestCase>", "utf-8");
		TableView<ScriptManage> list = Lib.open("Editme");
		Lib.op(list, Lib.row(list, "edit9"), Rec.i18n("scriptmanagercontroller.createcase.edit"));
		Rec.waitRecordPage(false);
		// In edit mode the record button shows the start record label.
		assertEquals(Rec.i18n("coordrecordcontroller.setrunstyle.startrecord"), TestEnv.fx(() -> ((Label) TestEnv.node("stratRecord")).getText()));
		TableView<?> t = TestEnv.node("tableview");
		// The table holds one row more than the three actions.
		TestEnv.waitFor(() -> t.getItems().size() == 4, 30000);
		// Delay rows show this bundle text as their action, so the row strings start with it.
		String sleep = Rec.i18n("coordscriptshowcontroller.scriptshowinTable.delay");

		Rec.select(t, 0); // alter the delay and the typed text
		CoordPages.link("coordscriptshowcontroller.menuitem3");
		Rec.fill("2500");
		// menuitem3 alters the selected row, so the first delay becomes 2500.
		TestEnv.waitFor(() -> rows(t).startsWith(sleep + "=2500;"), 30000);
		Rec.select(t, 2);
		CoordPages.link("coordscriptshowcontroller.menuitem3");
		Rec.fill("world");
		TestEnv.waitFor(() -> rows(t).contains("=world;"), 30000);
		Rec.select(t, 1); // insert a delay, a screenshot and a step
		// menuitem1 inserts a delay at the selected index, so 1500 lands before the click.
		CoordPages.link("coordscriptshowcontroller.menuitem1");
		Rec.fill("1500");
		TestEnv.waitFor(() -> rows(t).startsWith(sleep + "=2500;" + sleep + "=1500;"), 30000);
		Rec.select(t, 0);
		// menuitem2 adds a screenshot; with row 0 selected it goes to the top as pic_1.
		CoordPages.link("coordscriptshowcontroller.menuitem2");
		TestEnv.waitFor(() -> rows(t).contains("=pic_1;" + sleep + "=2500;"), 30000);
		Rec.select(t, 4);
		// menuitem5 adds a note with the filled text at index 4, before the text input.
		CoordPages.link("coordscriptshowcontroller.menuitem5");
		Rec.fill("type name");
		TestEnv.waitFor(() -> rows(t).contains("=type name;"), 30000);
		Rec.select(t, 3); // delete the click
		CoordPages.link("coordscriptshowcontroller.menuitem4");
		TestEnv.waitFor(() -> t.getItems().size() == 6 && !rows(t).contains("Click me"), 30000);
		// Delay total is 2500 + 1500 = 4000 ms, shown as 4 s.
		assertEquals("4 s", TestEnv.fx(() -> ((Label) TestEnv.node("sleepTimes")).getText()));

		// text tab: a bad line is refused, a good one shows in the table
		Rec.click("text");
		TextArea area = TestEnv.node("textArea");
		TestEnv.waitFor(area::isVisible, 30000);
		// Text is appended on the FX thread; going back to the table tab checks every line.
		TestEnv.fxRun(() -> area.appendText("garbage line\r\n"));
		Rec.click("script");
		// The unreadable line is refused with a warning that Rec.told waits for.
		Rec.told("editscriptshow.textscript.invalidscript");
		// Replacing the bad line with a back key press makes the text valid again.
		TestEnv.fxRun(() -> area.setText(area.getText().replace("garbage line", "inputkey:shortaction[keycode/KEYCODE_BACK]")));
		Rec.click("script");
		TestEnv.waitFor(() -> t.isVisible() && rows(t).contains("=KEYCODE_BACK;"), 30000);
		// The key press adds no delay, so the total stays at 4 s.
		assertEquals("4 s", TestEnv.fx(() -> ((Label) TestEnv.node("sleepTimes")).getText()));

		// The save is detected by a change in the file's modification time.
		long m = xml.lastModified();
		Rec.click("scriptSave");
		TestEnv.waitFor(() -> xml.lastModified() != m, 30000);
		// The first regex turns each expr attribute into one line holding its value and drops what
		// comes before it; the second drops the text after the last value.
		String s = FileUtils.readFileToString(xml, "utf-8").replaceAll(".*?expr=\"([^\"]*)\"", "$1\n").replaceAll("\n[^\n]*$", "");
		// > inside attribute values is read back as &gt;, so it is turned back before comparing.
		assertEquals("screenshot:none[img/pic_1]\nsleep:none[time/2500]\nsleep:none[time/1500]\nnote:none[text/type name]\n" + TYPE + "world]\n"
				+ "inputkey:shortaction[keycode/KEYCODE_BACK]", s.replace("&gt;", ">"));
	}
}
