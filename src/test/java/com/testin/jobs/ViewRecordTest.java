package com.testin.jobs;

import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.util.Utils;

import java.io.File;

import javafx.event.Event;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 5: view-mode recording of widget menu actions, the menu/back/screenshot buttons, a click outside the app and a touch on the phone. */
public class ViewRecordTest {
	static Canvas canvas;

	/** Canvas point of a phone point (480x800 screen fitted in the canvas), in the scene when asked. */
	static double[] at(double x, double y, boolean scene) {
		// Scale that fits a 480x800 phone screen into the canvas with its aspect kept, with the
		// leftover space split evenly on both sides. With a 600x800 canvas, s = min(1.25, 1) = 1,
		// so phone point (240, 400) lands at canvas (300, 400).
		double s = Math.min(canvas.getWidth() / 480, canvas.getHeight() / 800);
		javafx.geometry.Point2D p = new javafx.geometry.Point2D((canvas.getWidth() - 480 * s) / 2 + x * s, (canvas.getHeight() - 800 * s) / 2 + y * s);
		// A MouseEvent takes its x and y relative to the scene, while snapshot pixels are in the
		// canvas's own coordinates, so only event firing asks for the scene.
		p = scene ? canvas.localToScene(p) : p;
		return new double[] { p.getX(), p.getY() };
	}

	static double[] at(double x, double y) {
		return at(x, y, true);
	}

	static Color pixel(double x, double y) {
		double[] p = at(x, y, false);
		return canvas.snapshot(null, null).getPixelReader().getColor((int) p[0], (int) p[1]);
	}

	static void mouse(javafx.event.EventType<MouseEvent> type, MouseButton b, double x, double y) {
		double[] p = at(x, y);
		// The same point is used as both scene and screen position, and only the button asked for
		// is marked down.
		Event.fireEvent(canvas, new MouseEvent(type, p[0], p[1], p[0], p[1], b, 1, false, false, false, false, b == MouseButton.PRIMARY, false,
				b == MouseButton.SECONDARY, false, true, false, null));
	}

	static long rows(TableView<?> t, String act) {
		// Every item must be a ScriptShowController.Script, or the cast throws.
		return t.getItems().stream().filter(s -> Rec.i18n(act).equals(((com.testin.javafx.ui.include.ScriptShowController.Script) s).getAct().trim())).count();
	}

	@Test
	public void recordInViewMode() throws Exception {
		// Removes any earlier run's script, so the wait for testCase.xml below cannot pass on an
		// old file.
		FileUtils.deleteDirectory(new File("script/com.example.rec_1.0_dir/rec5_dir"));
		Rec.prepare(Rec.apk("com.example.rec", "Recme"));
		TableView<?> table = TestEnv.node("tableview");
		canvas = CoordPages.canvas();
		Rec.click("stratRecord");
		// the app's screen (white, with its grey button) shows in the emulator panel
		TestEnv.waitFor(() -> StatusMgt.isRecording() && pixel(240, 600).equals(Color.WHITE) && !pixel(240, 400).equals(Color.WHITE), 60000);

		// click the button from the widget's context menu
		TestEnv.waitFor(() -> {
			// Each try presses and requests the menu again, so a menu that is not yet showing is
			// asked for once more. Returning true stops after the first fire of the item with id
			// "click".
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 240, 400);
			double[] p = at(240, 400);
			Event.fireEvent(canvas, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, p[0], p[1], p[0], p[1], false, null));
			for (Window w : Window.getWindows())
				if (w instanceof ContextMenu && w.isShowing())
					for (MenuItem i : ((ContextMenu) w).getItems())
						if ("click".equals(i.getId())) {
							i.fire();
							return true;
						}
			return false;
		}, 30000);
		TestEnv.waitFor(() -> rows(table, "emulatorcontroller.menuitems1") == 1 && UIController.getCurrentWindowInfo().contains("Clicks 1"), 30000);
		Rec.click("btnMenu");
		TestEnv.waitFor(() -> rows(table, "coordscriptshowcontroller.scriptshowinTable.press") == 1, 30000);
		Rec.click("btnScreenShot");
		TestEnv.waitFor(() -> rows(table, "coordscriptshowcontroller.scriptshowinTable.screen") == 1, 30000);
		// a finger on the phone itself taps the button
		DevicesManager.getShell().executeShellCommand("sendevent /dev/input/event1 3 57 7; sendevent /dev/input/event1 3 53 240; "
				+ "sendevent /dev/input/event1 3 54 400; sendevent /dev/input/event1 1 330 1; sendevent /dev/input/event1 0 0 0; "
				+ "sendevent /dev/input/event1 3 57 4294967295; sendevent /dev/input/event1 1 330 0; sendevent /dev/input/event1 0 0 0", 10000);
		// 4294967295 is -1 as a 32-bit tracking id, which lifts the finger. The touch at (240,
		// 400) gives the second button click.
		TestEnv.waitFor(() -> rows(table, "emulatorcontroller.menuitems1") == 2 && UIController.getCurrentWindowInfo().contains("Clicks 2"), 30000);
		// back leaves the app; a click on the launcher is outside the app
		Rec.click("btnBack");
		TestEnv.waitFor(() -> rows(table, "coordscriptshowcontroller.scriptshowinTable.press") == 2 && !StatusMgt.isInsideApp()
				&& !pixel(240, 600).equals(Color.WHITE), 30000);
		for (int i = 0; i < 2; i++) { // the panel takes a new screen with the app left
			long t = Utils.CURRENT_SCREENSHOT_TAKEN_TIME;
			// t is read before each wait, so each pass needs a screenshot newer than the last one
			// seen.
			TestEnv.waitFor(() -> Utils.CURRENT_SCREENSHOT_TAKEN_TIME > t && !Utils.IS_SYNCING_SCREEN, 30000);
		}
		TestEnv.fxRun(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 240, 700);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, 240, 700);
		});
		TestEnv.waitFor(() -> rows(table, "coordscriptshowcontroller.scriptshowinTable.touch") == 1, 30000);

		Rec.click("stopRecord");
		Rec.fill("rec5");
		File xml = new File("script/com.example.rec_1.0_dir/rec5_dir/testCase.xml");
		TestEnv.waitFor(() -> xml.isFile(), 30000);
		String s = FileUtils.readFileToString(xml, "utf-8");
		// data/0,0.5000,0.8750 is the launcher click at phone (240, 700): 240 / 480 = 0.5 and 700
		// / 800 = 0.875.
		for (String e : new String[] { "click:shortaction[rotation/0][xpath/", "android.widget.Button:3][class/android.widget.Button][wtext/Click me]",
				"inputkey:shortaction[keycode/KEYCODE_MENU]", "screenshot:none[img/pic_1]", "inputkey:shortaction[keycode/KEYCODE_BACK]",
				"remote_touch:tap[data/0,0.5000,0.8750]" })
			assertTrue(e + " in " + s, s.contains(e));
		// Three pieces mean the button's xpath appears exactly twice, once per click, and the
		// script must end with a 3000 ms sleep.
		assertTrue(s, s.split("android.widget.Button:3").length == 3 && s.substring(s.lastIndexOf("expr=")).startsWith("expr=\"sleep:none[time/3000]"));

		// the app ends on the phone by itself (as when it crashes): told as an unexpected end, with the choice to save
		TestEnv.sleep(2000); // the stopped recording looks at its stop once a second
		Rec.click("stratRecord");
		TestEnv.waitFor(() -> StatusMgt.isRecording() && pixel(240, 600).equals(Color.WHITE), 60000);
		DevicesManager.getShell().executeShellCommand("am force-stop com.example.rec", 10000);
		Rec.told("coordscriptrecord.waitfinish.unexpectterminal");
		assertTrue(TestEnv.answer(Rec.i18n("dialog.cancel")).contains(Rec.i18n("recordactioncontroller.onterminated.saveornot")));
	}
}
