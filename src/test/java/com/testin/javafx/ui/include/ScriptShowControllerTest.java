/*
 * Loads a seven-step view-mode test case into the script table by sending it to the script show
 * handler. It then runs the alter action on single rows and checks each rewritten text line, or
 * that a warning was shown and the line kept.
 */
package com.testin.javafx.ui.include;

import static org.junit.Assert.assertEquals;

import com.testin.TestEnv;
import com.testin.itestin.business.TestCase;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.os.Message;
import com.testin.jobs.Rec;

import javafx.application.Platform;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.Test;

/** The alter path of the view-mode script table: the selected line's [key/value] is rewritten, or the user is warned. */
public class ScriptShowControllerTest {
	/**
	 * Widget part shared by the click and assert lines: xpath, class, widget text and bounds.
	 */
	static final String W = "[xpath//android.widget.FrameLayout:0/android.widget.Button:3][class/android.widget.Button][wtext/OK][bounds/20,360,460,440]";
	static final String[] LINES = { "remote_touch:tap[data/0,0.5000,0.8750]", "local_drag:none[data/0,0.1000,0.9000,0.5000,0.5000]",
			"remote_key:press[keycode/KEYCODE_MENU]", "screenshot:none[img/pic_1]", "screenshot:none[img/pic_2]", "click:shortaction[rotation/0]" + W,
			"assertfor:waittext[rotation/0]" + W + "[text/OK][timeout/30000]" };

	static String alter(int row, String value, String warning) {
		TableView<?> t = TestEnv.node("tableview");
		// Selects the row on the FX thread and waits, so the alter action sees that selection.
		TestEnv.fxRun(() -> t.getSelectionModel().select(row));
		// Posted without waiting, so the test thread stays free to fill the input dialog or
		// acknowledge the warning that follows.
		Platform.runLater(() -> UIController.getScriptShowController().alterClick(null));
		if (value != null)
			Rec.fill(value);
		if (warning != null)
			Rec.told(warning);
		TextArea a = TestEnv.node("textArea");
		// Reads the row's line back from the text view, split on CRLF or LF; row indexes match
		// text lines.
		return TestEnv.fx(() -> a.getText().split("\r?\n")[row]);
	}

	@Test
	public void alterRewritesTheLine() throws Exception {
		Rec.prepare(Rec.apk("com.example.alter", "Alter"));
		TestCase c = new TestCase();
		for (String l : LINES)
			c.addTestAction(TestAction.newInstance(l));
		Message m = new Message();
		m.setStatus(1282);
		m.setContent(c);
		// The message carries the TestCase as its content, and the table fills asynchronously.
		UIController.getScriptShowHandler().sendMessage(m);
		TableView<?> t = TestEnv.node("tableview");
		// The table ends with one row more than the seven lines.
		TestEnv.waitFor(() -> t.getItems().size() == LINES.length + 1, 30000);

		// Values are written with four decimals, so 0.3 becomes 0.3000.
		assertEquals("remote_touch:tap[data/0,0.3000,0.4000]", alter(0, "0,0.3,0.4", null));
		// Two numbers where the tap has three are refused with the alter error, so the earlier
		// rewrite stays.
		assertEquals("remote_touch:tap[data/0,0.3000,0.4000]", alter(0, "0,0.3", "scriptshowcontroller.handlemenuitem.altererror"));
		// Drag input uses bracket groups, [1] then two point pairs, giving data
		// 1,0.2000,0.3000,0.4000,0.5000.
		assertEquals("local_drag:none[data/1,0.2000,0.3000,0.4000,0.5000]", alter(1, "[1][0.2,0.3][0.4,0.5]", null));
		assertEquals("remote_key:press[keycode/KEYCODE_HOME]", alter(2, "KEYCODE_HOME", null));
		// pic_1 is already used by the line above, so renaming this screenshot to it is refused
		// and the line keeps pic_2.
		assertEquals(LINES[4], alter(4, "pic_1", "editscriptshow.img.isnotonly"));
		assertEquals("screenshot:none[img/shot_b]", alter(4, "shot_b", null));
		// The click line cannot be altered: only the warning shows and no value is filled.
		assertEquals(LINES[5], alter(5, null, "scriptshowcontroller.handlemenuitem.editenable"));
		// Altering the wait-text assert replaces only its text; rotation, widget and timeout stay.
		assertEquals("assertfor:waittext[rotation/0]" + W + "[text/Done][timeout/30000]", alter(6, "Done", null));
	}
}
