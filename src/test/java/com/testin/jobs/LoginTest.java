/*
 * Drives the login page through TestEnv, in a fixed order: netSettings runs first while the login
 * page is still showing, then a wrong password must put the server's error into loginState before
 * the right one opens the record set page. With auto-login checked, a successful login must leave
 * user.json holding the email, the password, autologin 1 and owner-only permissions. Reloading
 * Login.fxml then checks that the form comes back filled in and that the app logs in again with no
 * click. Proxy settings are static state in Proxy, so netSettings resets them to type 0 and saves
 * that on the way out.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.testin.TestEnv;
import com.testin.itestin.common.Proxy;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.Dialogs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 2: log in (wrong password, listed account), remembered user and auto-login, network settings dialog. */
public class LoginTest {
	/**
	 * The email that is typed in and expected back in the user label and in user.json.
	 */
	static final String EMAIL = "demo@itestin.example";

	@Test
	public void logIn() throws Exception {
		TestEnv.start();
		TestEnv.waitFor(() -> TestEnv.node("user") != null, 60000);
		// The username field is absent when an earlier test in the same run has already logged in,
		// so gotoLogin brings the login page back.
		if (TestEnv.node("username") == null) // logged in by another test: back to the login page as at start
			TestEnv.fxRun(TestinStage::gotoLogin);
		TestEnv.waitFor(() -> TestEnv.node("username") != null, 10000);
		// These controls are looked up once and reused after netSettings, so that method must not
		// leave the login page.
		TextInputControl user = TestEnv.node("username"), pwd = TestEnv.node("password");
		Label state = TestEnv.node("loginState");

		// Must run before login, because openNetDialog finds its link inside loginPane, which only
		// the login page has.
		netSettings();

		// Auto-login is already checked on the failing attempt, so the later successful attempt is
		// the one that saves autologin 1.
		TestEnv.fxRun(() -> {
			user.setText(EMAIL);
			pwd.setText("wrong");
			((CheckBox) TestEnv.node("autoLogin")).setSelected(true);
		});
		TestEnv.click(TestEnv.node("login"));
		// Waits for the wrong-password text with code 10403 in the state label.
		TestEnv.waitFor(() -> "密码错误(10403)".equals(state.getText()), 30000);

		TestEnv.fxRun(() -> pwd.setText("demo123"));
		TestEnv.click(TestEnv.node("login"));
		// A successful login shows up as the record set page appearing; after that, the user label
		// must hold the email and the top navigation must be enabled.
		TestEnv.waitFor(() -> TestEnv.node("recordSetPage") != null, 30000);
		assertEquals(EMAIL, TestEnv.fx(() -> ((Label) TestEnv.node("user")).getText()));
		assertFalse(TestEnv.fx(() -> TestEnv.node("nav").isDisabled()));
		File store = new File("user.json");
		JSONObject saved = JSON.parseObject(FileUtils.readFileToString(store, "UTF-8"));
		assertEquals(EMAIL, saved.getString("email"));
		assertEquals("demo123", saved.getString("password"));
		assertEquals(1, saved.getIntValue("autologin"));
		// rw------- means read and write for the owner only; reading POSIX attributes throws
		// UnsupportedOperationException on a file system without them.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(store.toPath())));

		// next start: the login page is filled with the remembered user and logs in by itself
		TestEnv.fxRun(TestinStage::gotoLogin);
		// The label is cleared so that the wait below can only pass once auto-login has set it
		// again.
		TestEnv.fxRun(() -> ((Label) TestEnv.node("user")).setText(""));
		// A fresh login page loaded with the app's resource bundle must show the remembered
		// values, and the wait below expects the record set page again without any click.
		Parent page = TestEnv.fx(() -> FXMLLoader.load(Main.class.getResource("/com/testin/javafx/ui/Login.fxml"),
				Main.getResourceBundle()));
		TestEnv.fxRun(() -> {
			assertEquals(EMAIL, ((TextInputControl) page.lookup("#username")).getText());
			assertEquals("demo123", ((TextInputControl) page.lookup("#password")).getText());
			assertTrue(((CheckBox) page.lookup("#autoLogin")).isSelected());
		});
		TestEnv.waitFor(() -> TestEnv.node("recordSetPage") != null && EMAIL.equals(((Label) TestEnv.node("user")).getText()),
				30000);
		store.delete(); // no auto-login when the tests run again in this folder
	}

	/** The network settings dialog: manual proxy entered, refused while the port is invalid, kept for next time. */
	private void netSettings() throws Exception {
		// The finally block resets the proxy type to 0 and saves it even when an assertion fails,
		// so later tests do not run through a manual proxy.
		try {
			DialogPane d = openNetDialog();
			List<TextInputControl> fields = fields(d);
			TestEnv.fxRun(() -> {
				((RadioButton) d.lookupAll(".radio-button").toArray()[2]).setSelected(true);
				// The host has spaces around it, and the check below expects it without them, so
				// the stored value must be trimmed.
				fields.get(0).setText(" proxy.example ");
				// 70000 is above the highest TCP port, 65535, so OK must leave the dialog open.
				fields.get(1).setText("70000");
				fields.get(2).setText("bob");
				fields.get(3).setText("s3cret");
				((Button) d.lookupButton(Dialogs.OK)).fire();
			});
			assertTrue(TestEnv.fx(() -> d.getScene().getWindow().isShowing())); // port 70000 refused
			TestEnv.fxRun(() -> {
				fields.get(1).setText("3128");
				((Button) d.lookupButton(Dialogs.OK)).fire();
			});
			// The pane's scene becomes null once the dialog has closed, which shows that port 3128
			// was accepted.
			TestEnv.waitFor(() -> d.getScene() == null, 10000);
			// Host is blanked before load, so the value checked next can only come from what the
			// dialog saved, not from memory.
			Proxy.host = "";
			Proxy.load();
			// The third radio button, index 2, chosen above, is expected to load back as proxyType
			// 2.
			assertEquals(2, Proxy.proxyType);
			assertEquals("proxy.example:3128 bob s3cret", Proxy.host + ":" + Proxy.port + " " + Proxy.user + " " + Proxy.password);

			// Reopening the dialog must show the saved choice and the fields in order host, port,
			// user, password; switching to the first radio button must then save type 0.
			DialogPane again = openNetDialog();
			List<TextInputControl> shown = fields(again);
			TestEnv.fxRun(() -> {
				assertTrue(((RadioButton) again.lookupAll(".radio-button").toArray()[2]).isSelected());
				assertEquals("proxy.example 3128 bob s3cret",
						shown.stream().map(TextInputControl::getText).collect(Collectors.joining(" ")));
				((RadioButton) again.lookupAll(".radio-button").toArray()[0]).setSelected(true);
				((Button) again.lookupButton(Dialogs.OK)).fire();
			});
			TestEnv.waitFor(() -> again.getScene() == null, 10000);
			Proxy.load();
			assertEquals(0, Proxy.proxyType);
		} finally {
			Proxy.proxyType = 0;
			Proxy.save();
		}
	}

	/**
	 * Clicks every hyperlink in loginPane that carries the network settings text, then returns the
	 * dialog-pane of the window that TestEnv.window picks as having one.
	 */
	private DialogPane openNetDialog() {
		TestEnv.fxRun(() -> {
			for (Node n : TestEnv.node("loginPane").lookupAll(".hyperlink"))
				if ("网络设置".equals(((Hyperlink) n).getText()))
					TestEnv.click(n);
		});
		return (DialogPane) TestEnv.window(w -> w.getScene().lookup(".dialog-pane") != null).lookup(".dialog-pane");
	}

	/**
	 * Callers index these fields by position, so they depend on the order in which lookupAll
	 * returns them.
	 */
	private List<TextInputControl> fields(DialogPane d) {
		return TestEnv.fx(() -> d.lookupAll(".text-input").stream().map(n -> (TextInputControl) n).collect(Collectors.toList()));
	}
}
