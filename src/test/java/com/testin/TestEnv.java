package com.testin;

import static org.junit.Assert.assertTrue;

import com.testin.itestin.device.DevicesManager;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;

/** Starts, once per test JVM, the phone and cloud stand-ins and the program itself (Main), and drives its windows. */
public class TestEnv {
	public static final int CLOUD_PORT = 18090;
	public static final File BASE = new File(System.getProperty("basedir", "."));
	/**
	 * Guarded under the class lock, so several test classes can call start and the setup still
	 * runs once.
	 */
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		File app = new File(System.getProperty("user.dir"));
		for (String d : new String[] { "tools", "script", "temp" }) // a rerun starts afresh (tools/android.jar is a link copied as a link)
			FileUtils.deleteDirectory(new File(app, d));
		FileUtils.copyDirectory(new File(BASE, "tools"), new File(app, "tools"));
		FileUtils.copyDirectory(new File(BASE, "record"), new File(app, "record"));
		Process phone = stub("FakePhone: adb server", "stubs/FakePhone.java");
		Process cloud = stub("FakeCloud on", "stubs/FakeCloud.java", "" + CLOUD_PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			phone.destroy();
			cloud.destroy();
		}));
		// Set before Main is launched, so the property is in place when the program starts.
		System.setProperty("itestin.cloud", "http://127.0.0.1:" + CLOUD_PORT);
		// Application.launch blocks until the program exits, so it gets its own thread.
		new Thread(() -> Application.launch(Main.class)).start();
		// Waits up to 60 s for the main window and a connected device.
		waitFor(() -> TestinStage.getPrimaryStage() != null && DevicesManager.getDevice() != null, 60000);
		// the start ends on the login page (job 1)
		waitFor(() -> stage().isShowing() && node("username") != null && node("username").isVisible(), 60000);
	}

	/**
	 * Runs a source file with the same JDK's java in BASE, with stderr merged into stdout. Every
	 * output line is echoed with "[stub]". Returns once a line starts with ready.
	 */
	private static Process stub(String ready, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(BASE).redirectErrorStream(true).start();
		CountDownLatch up = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null;) {
					System.out.println("[stub] " + line);
					if (line.startsWith(ready))
						up.countDown();
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread, so the reader never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
		// args[0] is the source file, used in the failure message.
		assertTrue(args[0] + " did not start", up.await(90, TimeUnit.SECONDS));
		return p;
	}

	/**
	 * The condition is checked on the FX thread every 100 ms, always at least once. It fails with
	 * "timed out" after ms.
	 */
	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!fx(() -> cond.getAsBoolean())) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(100);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs on the FX thread and waits for the result. */
	public static <T> T fx(Callable<T> task) {
		try {
			// Already on the FX thread: queueing and then waiting here would deadlock, so the task
			// runs directly.
			if (Platform.isFxApplicationThread())
				return task.call();
			FutureTask<T> f = new FutureTask<T>(task);
			Platform.runLater(f);
			// Any exception, including the 60 s timeout, comes back wrapped in a RuntimeException.
			return f.get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void fxRun(Runnable r) {
		fx(() -> {
			r.run();
			return null;
		});
	}

	/** The node with this fx:id in the main window, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(String id) {
		// Looks the node up by its id, so only the main window's scene is searched.
		return (T) fx(() -> TestinStage.getPrimaryStage().getScene().lookup("#" + id));
	}

	/** Waits for a window other than the main one that shows a button with this text, fires it and returns the window's texts. */
	public static String answer(String buttonText) {
		StringBuilder texts = new StringBuilder();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w == TestinStage.getPrimaryStage() || !w.isShowing() || w.getScene() == null)
					continue;
				Button b = find(w.getScene().getRoot(), buttonText, texts);
				if (b != null) {
					b.fire();
					return true;
				}
				// Texts of a window without the button are dropped, so the result holds only the
				// matching window's texts.
				texts.setLength(0);
			}
			return false;
		}, 60000);
		return texts.toString();
	}

	/**
	 * Walks the whole tree and gathers every label and text field on the way. If several buttons
	 * match, the last one found wins. An unset DialogPane header or content is appended as "null".
	 */
	private static Button find(Parent root, String text, StringBuilder texts) {
		Button found = null;
		List<Node> nodes = new java.util.ArrayList<Node>(root.getChildrenUnmodifiable());
		if (root instanceof javafx.scene.control.DialogPane) {
			javafx.scene.control.DialogPane dp = (javafx.scene.control.DialogPane) root;
			texts.append(dp.getHeaderText()).append(' ').append(dp.getContentText()).append('\n');
		}
		for (Node n : nodes) {
			if (n instanceof Labeled)
				texts.append(((Labeled) n).getText()).append('\n');
			if (n instanceof javafx.scene.control.TextInputControl)
				texts.append(((javafx.scene.control.TextInputControl) n).getText()).append('\n');
			if (n instanceof Button && text.equals(((Button) n).getText()))
				found = (Button) n;
			if (n instanceof Parent) {
				Button b = find((Parent) n, text, texts);
				if (b != null)
					found = b;
			}
		}
		return found;
	}

	/** Clicks a node as the mouse would (MOUSE_CLICKED), later on the FX thread: handlers may open modal dialogs. */
	public static void click(Node n) {
		// One primary-button click at (1,1), with click count 1, marked as synthesized.
		Platform.runLater(() -> javafx.event.Event.fireEvent(n, new javafx.scene.input.MouseEvent(
				javafx.scene.input.MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, javafx.scene.input.MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, true, false, false, null)));
	}

	/** Logs in as the stand-in's demo account on the login page, unless the top bar shows a user already. */
	public static void login() {
		waitFor(() -> node("user") != null, 60000);
		// An empty user label means nobody is logged in yet.
		if (!fx(() -> ((Labeled) node("user")).getText().isEmpty()))
			return;
		waitFor(() -> node("username") != null, 60000);
		fxRun(() -> {
			((javafx.scene.control.TextInputControl) node("username")).setText("demo@itestin.example");
			((javafx.scene.control.TextInputControl) node("password")).setText("demo123");
		});
		click(node("login"));
		// TopController sets this label from the login message.
		waitFor(() -> "demo@itestin.example".equals(((Labeled) node("user")).getText()), 30000);
	}

	/** Waits for a window other than the main one that passes the test and returns its root. */
	public static Parent window(java.util.function.Predicate<Window> p) {
		// An array, so the lambda can set it. If several windows pass, the last in
		// Window.getWindows order wins.
		Parent[] found = new Parent[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w != stage() && w.isShowing() && w.getScene() != null && p.test(w))
					found[0] = w.getScene().getRoot();
			return found[0] != null;
		}, 60000);
		return found[0];
	}

	/** How many files the cloud stand-in has received. */
	public static int uploads() {
		String[] f = new File(BASE, "stubs/cloud-files").list();
		// list() gives null when the folder does not exist yet, counted as 0.
		return f == null ? 0 : f.length;
	}

	public static Stage stage() {
		return TestinStage.getPrimaryStage();
	}
}
