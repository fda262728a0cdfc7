package com.testin.itestin.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.entitys.ApplicationInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.Test;

/** Cancelling an upload to the cloud while the app is uploaded: neither callback is called. */
public class UploadScriptTest {
	/**
	 * Records callback calls; it must stay empty after a cancel.
	 */
	StringBuilder told = new StringBuilder();

	@Test
	public void cancel() throws Exception {
		TestEnv.start();
		File root = Files.createTempDirectory("up").toFile(), c = new File(root, "script_001_dir");
		c.mkdir();
		try (RandomAccessFile f = new RandomAccessFile(new File(root, "resigned.apk"), "rw")) {
			// A 40 MiB (40<<20 bytes) apk keeps the app part of the upload running long enough to
			// cancel it.
			f.setLength(40 << 20);
		}
		TestCase tc = new TestCase();
		tc.setCasePath(c.getPath());
		tc.setPkgname("com.a");
		tc.addTestAction(TestAction.newInstance("sleep:none[time/100]"));
		int before = TestEnv.uploads();

		Thread t = upload(tc);
		Parent q = TestEnv.window(w -> w.getScene().lookup(".progress-bar") != null && w.getScene().lookup(".button") != null);
		// The listener is added on the FX thread and fires there, so the button is clicked as soon
		// as the label changes.
		TestEnv.fxRun(() -> ((Label) q.lookup(".label")).textProperty().addListener((o, a, b) -> {
			if (b.contains("(app "))
				((Button) q.lookup(".button")).fire();
		}));
		t.join(60000);
		assertFalse(t.isAlive());
		assertEquals("", told.toString());
		assertTrue(TestEnv.uploads() <= before + 1);
		assertFalse(TestEnv.fx(() -> q.getScene().getWindow().isShowing()));
	}

	Thread upload(TestCase tc) {
		Thread t = new Thread(() -> UploadScript.upload(tc, new UploadScript.UploadCallback() {
			public void succeeded(ApplicationInfo appInfo, String appUrl, String scriptUrl, String iconUrl) {
				told.append("succeeded ");
			}

			public void failed(int code, String message) {
				told.append("failed ").append(message);
			}
		}));
		t.start();
		return t;
	}
}
