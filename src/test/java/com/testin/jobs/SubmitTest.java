package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.testin.TestEnv;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.LoginController;
import com.testin.javafx.ui.ScriptManageController.ScriptManage;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 13: submit to the cloud: test account refused; cloud choice (private cloud, account file); uploads with progress, cancel; the submit page gets the app's data. */
public class SubmitTest {
	@Test
	public void submitToCloud() throws Exception {
		Lib.make(true);
		// No clouds for the test account. Its submit must be refused with the test-account
		// message.
		login("test@itestin.example", "itestin", 0);
		submit();
		assertTrue(TestEnv.answer(Rec.i18n("dialog.ok")).contains(Rec.i18n("scriptmanagecontroller.submit.testaccount")));

		login("demo@itestin.example", "demo123", 2);
		File accounts = new File("temp/accounts.txt");
		// The account file holds one user|password per line. It is sent below as Base64 of
		// [{u1:p1},{u2:p2}].
		FileUtils.write(accounts, "u1|p1\r\nu2|p2", "utf-8");
		// The counter is read first, so exactly three uploads must follow: app, script and icon.
		int uploads = TestEnv.uploads();
		Parent cs = submit();
		RadioButton priv = (RadioButton) cs.lookup("#privateCloud");
		TestEnv.fxRun(priv::fire);
		TestEnv.click(priv);
		TestEnv.fxRun(() -> {
			@SuppressWarnings("unchecked")
			ListView<RadioButton> clouds = (ListView<RadioButton>) cs.lookup("#listView");
			assertEquals("[Lab One, Second lab devices]", clouds.getItems().stream().map(RadioButton::getText).collect(Collectors.toList()).toString());
			clouds.getItems().get(0).fire();
			((TextField) cs.lookup("#accoutnTextField")).setText(accounts.getAbsolutePath());
		});
		TestEnv.click(cs.lookup("#ok"));
		List<String> progress = new ArrayList<String>();
		// The current text and the listener are taken in one FX run, so no change slips between
		// them.
		Label message = (Label) progress().lookup(".label");
		TestEnv.fxRun(() -> {
			progress.add(message.getText());
			message.textProperty().addListener((o, a, b) -> progress.add(b));
		});
		TestEnv.waitFor(() -> TestEnv.node("webView") != null && info().contains("com.example.lib"), 60000);
		JSONObject got = JSON.parseObject(info());
		assertEquals(TestEnv.uploads(), uploads + 3);
		// The page shows lab1 after the first cloud, "Lab One", was chosen.
		assertEquals("lab1", TestEnv.fx(() -> ((WebView) TestEnv.node("webView")).getEngine().executeScript("document.getElementById('cloud').textContent")));
		assertEquals("Lib 1.0 com.example.lib com.example.lib/com.example.lib.Main", got.getString("appName") + " " + got.getString("version") + " "
				+ got.getString("packageName") + " " + got.getString("startupPath"));
		for (String k : new String[] { "appUrl", "junitScript", "iconUrl" })
			assertTrue(got.getString(k), got.getString(k).startsWith("http://127.0.0.1:" + TestEnv.CLOUD_PORT + "/files/"));
		assertEquals("[{u1:p1},{u2:p2}]", new String(Base64.getDecoder().decode(got.getString("loginInfo"))));
		String shown = String.join("\n", progress);
		for (String k : new String[] { "(app ", "(script ", "(icon " })
			assertTrue(shown, shown.contains(k));

		// cancelled while the upload is prepared: nothing reaches the cloud
		TableView<ScriptManage> t = Lib.open();
		// Submitting rebuilds this zip. A changed time shows the preparation ran before the cancel
		// took effect.
		File zip = new File(Lib.ROOT, "script_001_dir/script_001_dir.zip");
		long made = zip.lastModified();
		uploads = TestEnv.uploads();
		Parent again = submit(t);
		TestEnv.click(again.lookup("#ok"));
		Parent p = progress();
		TestEnv.fxRun(() -> ((Button) p.lookup(".button")).fire());
		TestEnv.waitFor(() -> zip.lastModified() != made && !p.getScene().getWindow().isShowing(), 30000);
		// Gives a late upload 1.5 s to arrive before the count is compared.
		TestEnv.sleep(1500);
		assertEquals(uploads, TestEnv.uploads());
		assertTrue(TestEnv.node("backtofolder") != null);
		assertTrue(TestEnv.fx(() -> Window.getWindows().stream().allMatch(w -> w == TestEnv.stage() || !w.isShowing()))); // no failure told
	}

	/** Logs in as this user and waits for the user's private clouds to be read (as the program does after login). */
	static void login(String user, String pwd, int clouds) {
		TestEnv.fxRun(TestinStage::gotoLogin);
		TestEnv.waitFor(() -> TestEnv.node("username") != null, 10000);
		TestEnv.fxRun(() -> {
			((TextInputControl) TestEnv.node("username")).setText(user);
			((TextInputControl) TestEnv.node("password")).setText(pwd);
			((CheckBox) TestEnv.node("autoLogin")).setSelected(false);
		});
		Rec.click("login");
		TestEnv.waitFor(() -> TestEnv.node("recordSetPage") != null && user.equals(((Label) TestEnv.node("user")).getText()), 30000);
		// A new controller must report the clouds read after this login.
		TestEnv.waitFor(() -> new LoginController().getClouds().size() == clouds, 30000);
	}

	static Parent submit() {
		return submit(Lib.open());
	}

	/** Clicks the view case's submit link; the cloud choice dialog (null when none shows). */
	static Parent submit(TableView<ScriptManage> t) {
		ScriptManage r = Lib.row(t, "script_001");
		TestEnv.fxRun(() -> t.getSelectionModel().select(r));
		TestEnv.click(r.getClundTest());
		// Returns whichever opens: the cloud choice or a message dialog, such as the test-account
		// refusal.
		return TestEnv.window(w -> w.getScene().lookup("#CloudSelect") != null || w.getScene().lookup(".dialog-pane") != null);
	}

	/** The upload's progress window. */
	static Parent progress() {
		return TestEnv.window(w -> w.getScene().lookup(".progress-bar") != null && w.getScene().lookup(".button") != null);
	}

	static String info() {
		Node n = TestEnv.node("webView");
		// Returns "" while the view or the element is absent, so callers can poll it.
		return n == null ? "" : TestEnv.fx(() -> "" + ((WebView) n).getEngine().executeScript("document.getElementById('info') ? document.getElementById('info').textContent : ''"));
	}
}
