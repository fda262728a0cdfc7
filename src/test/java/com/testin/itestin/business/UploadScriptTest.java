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
import javafx.stage.Window;

import org.junit.Test;

/** Cancelling an upload to the cloud: while the script is packed, and while the app is uploaded; neither callback is called. */
public class UploadScriptTest {
	static final File UPLOADS = new File(TestEnv.BASE, "stubs/cloud-files");
	StringBuilder told = new StringBuilder();

	@Test
	public void cancel() throws Exception {
		TestEnv.start();
		File root = Files.createTempDirectory("up").toFile(), c = new File(root, "script_001_dir");
		c.mkdir();
		try (RandomAccessFile f = new RandomAccessFile(new File(root, "resigned.apk"), "rw")) {
			f.setLength(40 << 20);
		}
		TestCase tc = new TestCase();
		tc.setCasePath(c.getPath());
		tc.setPkgname("com.a");
		tc.addTestAction(TestAction.newInstance("sleep:none[time/100]"));
		int before = count();

		Thread t = upload(tc);
		Parent p = progress();
		TestEnv.fxRun(() -> ((Button) p.lookup(".button")).fire());
		t.join(60000);
		assertFalse(t.isAlive());
		assertEquals("", told.toString());
		assertEquals(before, count());
		assertTrue(new File(c, "script_001_dir.zip").isFile());

		t = upload(tc);
		Parent q = progress();
		TestEnv.fxRun(() -> ((Label) q.lookup(".label")).textProperty().addListener((o, a, b) -> {
			if (b.contains("(app "))
				((Button) q.lookup(".button")).fire();
		}));
		t.join(60000);
		assertFalse(t.isAlive());
		assertEquals("", told.toString());
		assertTrue(count() <= before + 1);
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

	static Parent progress() {
		Parent[] found = new Parent[1];
		TestEnv.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w.getScene() != null && w.getScene().lookup(".progress-bar") != null && w.getScene().lookup(".button") != null)
					found[0] = w.getScene().getRoot();
			return found[0] != null;
		}, 30000);
		return found[0];
	}

	static int count() {
		String[] f = UPLOADS.list();
		return f == null ? 0 : f.length;
	}
}
