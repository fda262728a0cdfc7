/*
 * Two tests of coordinate replay. The first writes a passing and a failing script, replays each
 * from the library, and checks the renamed file, the replay counter and default.ini. The second
 * wraps the phone in a proxy that fails the app start command, and checks that the listener hears
 * only termination and that the replay is not a success.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.testin.TestEnv;
import com.testin.itestin.business.OneCoordReplay;
import com.testin.itestin.business.ScriptListener;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.entitys.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Labeled;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Job 8: replay a coordinate script N times from the library: success renames it _1 (and writes default.ini), failure _2. */
public class CoordReplayTest {
	static final String RUN = "scriptmanagercontroller.createcase.replay";

	@Test
	public void replayRenamesScriptByResult() throws Exception {
		CoordPages.prepare(Rec.apk("com.example.coordrep", "CoordRep"));
		File dir = new File("script/com.example.coordrep_1.0_dir");
		File good = new File(dir, "good_dir/480x800_CoordRep_0.script"), bad = new File(dir, "bad_dir/480x800_CoordRep_0.script");
		// The good script taps the centre and asserts the text Clicks 1; the bad one only waits
		// and asserts Nope.
		FileUtils.write(good, "sleep:300\r\ntouch:[[0],[0.5,0.5],[0.5,0.5],[0.5,0.5]]\r\nassert:5:Clicks 1\r\n", "UTF-8");
		FileUtils.write(bad, "sleep:100\r\nassert:1:Nope\r\n", "UTF-8");

		CoordPages.library("CoordRep", good, RUN);
		Rec.waitRecordPage(true);
		Rec.click("stratRecord");
		// Replay count of 2, so the counter reads 2/2 at the end.
		Rec.fill("2");
		// Presses the result dialog's OK button; the returned dialog text must contain the success
		// message.
		String texts = TestEnv.answer("确定");
		assertTrue(texts, texts.contains(Rec.i18n("coordscriptreplay.waitfinish.runsuccess")));
		assertEquals("2/2", TestEnv.fx(() -> ((Labeled) TestEnv.node("replayTimesValue")).getText()));
		// Success renames _0 to _1 and leaves no _0 file.
		assertTrue(new File(dir, "good_dir/480x800_CoordRep_1.script").exists() && !good.exists());
		// The script folder's default.ini holds the screen size taken from the file name.
		assertEquals("480x800", FileUtils.readFileToString(new File(dir, "good_dir/default.ini"), "UTF-8").trim());

		CoordPages.library("CoordRep", bad, RUN);
		Rec.waitRecordPage(true);
		Rec.click("stratRecord");
		Rec.fill("1");
		TestEnv.answer("确定");
		// Failure renames the script to _2, and no default.ini is written.
		TestEnv.waitFor(() -> new File(dir, "bad_dir/480x800_CoordRep_2.script").exists() && !bad.exists(), 10000);
		assertTrue(!new File(dir, "bad_dir/default.ini").exists());
	}

	/** The phone does not answer the app's start: that is told, and no step of the script runs. */
	@Test
	public void appNotStartedRunsNoStep() throws Exception {
		TestEnv.start();
		IDevice real = DevicesManager.getDevice().getDevice();
		// IDevice proxy: any shell command starting with am start throws IOException, and every
		// other call is forwarded to the real device.
		IDevice phone = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[] { IDevice.class }, (p, m, a) -> {
			if (m.getName().equals("executeShellCommand") && String.valueOf(a[0]).startsWith("am start"))
				throw new IOException("no answer");
			try {
				return m.invoke(real, a);
			} catch (InvocationTargetException e) {
				// Unwrapping InvocationTargetException rethrows the device's own exception, so
				// callers see the same failure type as without the proxy.
				throw e.getCause();
			}
		});
		File script = File.createTempFile("coord", ".script");
		FileUtils.write(script, "sleep:10\r\n", "UTF-8");
		ApplicationInfo app = new ApplicationInfo();
		app.setPackageName("com.example.coordrep");
		app.setStartPath("com.example.coordrep/.Main");
		List<String> told = new ArrayList<String>();
		// Records each listener callback as its method name followed by its first argument, or the
		// name alone when there are no arguments.
		ScriptListener listener = (ScriptListener) Proxy.newProxyInstance(ScriptListener.class.getClassLoader(),
				new Class<?>[] { ScriptListener.class }, (p, m, a) -> {
					told.add(m.getName() + (a == null ? "" : a[0]));
					return null;
				});
		OneCoordReplay replay = new OneCoordReplay(new DeviceInfo(phone), script.getPath(), app, listener);
		replay.start();
		// The only callback is onTerminated with argument 20, read right after start returns; no
		// step callback appears.
		assertEquals("[onTerminated20]", told.toString());
		assertFalse(replay.isSuccess());
	}
}
