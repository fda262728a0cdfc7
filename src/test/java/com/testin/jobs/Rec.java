package com.testin.jobs;

import com.testin.TestEnv;
import com.testin.itestin.device.DevicesManager;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.Dialogs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/** Shared by the recording job tests: a tiny APK built with aapt, logging in, the record set page, dialogs with fields. */
public class Rec {
	public static String i18n(String key) {
		return Main.getInternationalString(key);
	}

	/** An APK with a package, label, icon, version 1.0 and one launcher activity, built with aapt. */
	public static File apk(String pkg, String label) throws Exception {
		TestEnv.start();
		// A new temporary folder per call keeps builds of different packages apart.
		File d = Files.createTempDirectory("apk").toFile(), apk = new File(d, pkg + ".apk");
		new File(d, "res/drawable").mkdirs();
		// A blank 48x48 image serves as the launcher icon.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", new File(d, "res/drawable/icon.png"));
		FileUtils.write(new File(d, "res/values/strings.xml"), "<resources><string name=\"app\">" + label + "</string></resources>", "utf-8");
		// versionName 1.0 gives the folder names such as com.example.lib_1.0_dir that the tests
		// read.
		FileUtils.write(new File(d, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
				+ "\" android:versionCode=\"3\" android:versionName=\"1.0\"><uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"19\"/><application android:label=\"@string/app\" android:icon=\"@drawable/icon\">"
				+ "<activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
				+ "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>", "utf-8");
		// aapt must be on the PATH. The android.jar under tools resolves the android: attributes.
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", d + "/AndroidManifest.xml", "-S", d + "/res", "-I",
				new File("tools/android.jar").getAbsolutePath(), "-F", apk.getPath()).inheritIO().start();
		// A nonzero exit fails here rather than returning a missing file.
		if (p.waitFor() != 0)
			throw new IllegalStateException("aapt failed");
		return apk;
	}

	/** Fires a click on the node with this fx:id (later, on the FX thread, as the click may open a dialog). */
	public static void click(String id) {
		TestEnv.click(TestEnv.node(id));
	}

	/** Fires the top bar's link showing this bundle text. */
	public static void nav(String key) {
		// Every top-bar link whose text equals the translated key is fired.
		TestEnv.fxRun(() -> TestEnv.node("nav").lookupAll(".hyperlink").stream().filter(n -> i18n(key).equals(((Hyperlink) n).getText()))
				.forEach(n -> ((Hyperlink) n).fire()));
	}

	/** Logs in with a listed account when needed and opens the record set page from the top bar. */
	public static void toRecordSet() throws Exception {
		TestEnv.start();
		TestEnv.login();
		nav("top.recordset");
		// The APK path field shows that the record set page is up.
		TestEnv.waitFor(() -> TestEnv.node("ApkPath") != null, 30000);
	}

	public static void select(TableView<?> t, int i) {
		TestEnv.fxRun(() -> t.getSelectionModel().select(i));
	}

	/** On the record set page: enters the APK path, picks view or coordinate mode and clicks next. */
	public static void next(File apk, boolean coord) {
		TestEnv.fxRun(() -> ((TextField) TestEnv.node("ApkPath")).setText(apk.getAbsolutePath()));
		click(coord ? "coordRecordStyle" : "recordStyle");
		click("next");
	}

	/** Waits until the record page of view mode (or coordinate mode) shows. */
	public static void waitRecordPage(boolean coord) {
		// tablePixel exists only on the coordinate page, so its presence must equal coord.
		TestEnv.waitFor(() -> TestEnv.node("stratRecord") != null && (TestEnv.node("tablePixel") != null) == coord, 60000);
	}

	/** Prepares a recording of this APK in view mode and waits for the record page. */
	public static void prepare(File apk) throws Exception {
		toRecordSet();
		next(apk, false);
		waitRecordPage(false);
	}

	/** Waits for a dialog with at least this many text fields, fills them in order and presses OK. */
	public static void fill(String... values) {
		// Windows seen for the first time are skipped once; see below.
		Set<Window> seen = new java.util.HashSet<Window>();
		TestEnv.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w == TestEnv.stage() || !w.isShowing() || w.getScene() == null || !(w.getScene().getRoot() instanceof DialogPane))
					continue;
				if (seen.add(w)) // answer on a later look, as a user would, after what was sent before the dialog opened
					continue;
				DialogPane dp = (DialogPane) w.getScene().getRoot();
				Set<Node> fields = dp.lookupAll(".text-input");
				// Passes over dialogs with too few fields or no OK button, such as plain messages.
				if (fields.size() < values.length || dp.lookupButton(Dialogs.OK) == null)
					continue;
				int i = 0;
				// Fields are filled in lookup order. Fields beyond the given values keep their
				// text.
				for (Node f : fields)
					if (i < values.length)
						((TextInputControl) f).setText(values[i++]);
				((Button) dp.lookupButton(Dialogs.OK)).fire();
				return true;
			}
			return false;
		}, 60000);
	}

	/** Waits for a dialog telling the message of this key and presses its OK. */
	public static void told(String key) {
		TestEnv.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w != TestEnv.stage() && w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
						&& (((DialogPane) w.getScene().getRoot()).getHeaderText() + ((DialogPane) w.getScene().getRoot()).getContentText()).contains(i18n(key))) {
					((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(Dialogs.OK)).fire();
					return true;
				}
			return false;
		}, 60000);
	}

	/** Unplugs (false) or plugs back (true) the stand-in phone, and waits until the program sees it. */
	public static void plug(boolean on) throws Exception {
		// Speaks the adb host protocol on its default port: a four-digit hex length, then the
		// command. For example, "host:fake-plug:1" has 16 characters, so it is sent as
		// "0010host:fake-plug:1".
		try (Socket s = new Socket("127.0.0.1", 5037)) {
			String r = "host:fake-plug:" + (on ? 1 : 0);
			OutputStream o = s.getOutputStream();
			o.write((String.format("%04x", r.length()) + r).getBytes());
			o.flush();
			// Reads the 4-byte status before closing. Success is judged by the wait below.
			s.getInputStream().read(new byte[4]);
		}
		// Waits until device presence matches on.
		TestEnv.waitFor(() -> (DevicesManager.getDevice() != null) == on, 60000);
	}
}
