package com.testin.jobs;

import com.testin.TestEnv;
import com.testin.itestin.device.DevicesManager;
import com.testin.javafx.ui.ScriptManageController;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/** Helpers of the coordinate-mode job tests (besides Rec): the coordinate record page, the library links, the canvas, menus, the phone's log. */
public class CoordPages {

	/** Prepares a coordinate recording of this APK from the record set page and waits for the coordinate record page. */
	public static void prepare(File apk) throws Exception {
		Rec.toRecordSet();
		Rec.next(apk, true);
		Rec.waitRecordPage(true);
	}

	/** Opens the script library from the top bar, the app's tile, and clicks the script's link (run, edit or delete: a bundle key). */
	public static void library(String label, File script, String key) {
		Lib.open(label);
		// The library table fills asynchronously, so poll until the link appears.
		TestEnv.waitFor(() -> row(script, key) != null, 10000);
		TestEnv.click(row(script, key));
	}

	private static Node row(File script, String key) {
		for (Object row : ((TableView<?>) TestEnv.node("tableview")).getItems()) {
			Pane op = ((ScriptManageController.ScriptManage) row).getOp();
			for (Node n : op == null ? List.<Node>of() : op.getChildren())
				if (script.getAbsolutePath().equals(new File("" + n.getUserData()).getAbsolutePath()) && Rec.i18n(key).equals(((Labeled) n).getText()))
					return n;
		}
		return null;
	}

	/** Clicks the script editor's hyperlink showing this bundle text. */
	public static void link(String key) {
		TestEnv.click(TestEnv.fx(() -> TestEnv.node("tableview").getParent().lookupAll(".hyperlink").stream()
				.filter(n -> Rec.i18n(key).equals(((Labeled) n).getText())).findFirst().get()));
	}

	public static String read(File f) {
		try {
			// A missing file reads as empty, so waits on its contents keep polling instead of
			// throwing.
			return f.exists() ? FileUtils.readFileToString(f, "UTF-8") : "";
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until a recording runs (its timer restarts from 00:00:00) and the phone's screen shows on the canvas; returns the canvas. */
	public static Canvas recording() {
		Labeled t = TestEnv.node("scriptTimer");
		// First wait for the reset to 00:00:00, then for the timer to move, so a timer left from
		// an earlier recording is not taken as a start.
		TestEnv.waitFor(() -> t.getText().equals("00:00:00"), 60000);
		TestEnv.waitFor(() -> !t.getText().equals("00:00:00"), 60000);
		Canvas c = canvas();
		// the app's screen (480x800 scaled to 300x500 at y 10): phone (60,400) is on the light grey button
		TestEnv.waitFor(() -> pixel(c, 40, 260).getRed() > 0.8, 10000);
		return c;
	}

	public static Canvas canvas() {
		return TestEnv.fx(() -> (Canvas) ((Pane) TestEnv.node("emulatorMobile")).getChildren().get(0));
	}

	public static Color pixel(Canvas c, int x, int y) {
		// The snapshot must be taken on the FX thread.
		return TestEnv.fx(() -> c.snapshot(null, null).getPixelReader().getColor(x, y));
	}

	/** Fires a mouse event at local (x, y) of the node, on the FX thread. */
	public static void mouse(Node n, javafx.event.EventType<MouseEvent> type, double x, double y, int clicks) {
		TestEnv.fxRun(() -> {
			Point2D s = n.localToScene(x, y);
			// Screen coordinates are 0 and the event is marked synthesized. The primary button is
			// reported down on every event except a release.
			Event.fireEvent(n, new MouseEvent(type, s.getX(), s.getY(), 0, 0, MouseButton.PRIMARY, clicks, false, false, false, false,
					type != MouseEvent.MOUSE_RELEASED, false, false, true, false, false, null));
		});
	}

	/** Opens the node's context menu as a right click does and picks the item with this id (later: it may open a dialog). */
	public static void menu(Node n, String id) {
		// Requests the menu at local (5,5), as a right click would, so the node's own handler
		// shows its ContextMenu.
		TestEnv.fxRun(() -> Event.fireEvent(n, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 5, 5, 5, 5, false, null)));
		MenuItem item = TestEnv.fx(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ContextMenu && w.isShowing())
					for (MenuItem i : ((ContextMenu) w).getItems())
						if (id.equals(i.getId()))
							return i;
			return null;
		});
		// Fired later so that a dialog the item opens does not block this thread.
		Platform.runLater(item::fire);
	}

	public static String logcat() {
		// -d dumps the log so far. The filter keeps tag iTestin at info and above and silences
		// every other tag.
		return DevicesManager.getDevice().getDeviceShell().executeShellCommand("logcat -d -v brief iTestin:I *:S", 10000).getContent();
	}
}
