package com.testin.itestin.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.RawImage;
import com.testin.TestEnv;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.service.DirectoryService;
import com.testin.jobs.Rec;

import java.io.File;

import org.junit.Test;

/** CoordScriptHandler.runCmd runs each act of a coordinate line on the phone: seen on its screen and in the window in front. */
public class CoordScriptHandlerTest {
	/**
	 * Used below only inside malformed swipe data; both malformed cases expect status 20.
	 */
	static final String PKG = "com.example.coordcmd", BUTTON = "[0.5,0.5],[0.5,0.5],[0.5,0.5]]";

	@Test
	public void actsRunOnThePhone() throws Exception {
		TestEnv.start();
		DeviceInfo d = DevicesManager.getDevice();
		IDeviceShell sh = d.getDeviceShell();
		sh.installApp(Rec.apk(PKG, "CoordCmd").getPath(), 60000);
		sh.installApp(new File(DirectoryService.getToolsDir(), "AndroidIM.apk").getPath(), 60000);
		// Makes the input acts type through this input method.
		sh.executeShellCommand("ime set com.android.im/.SoftKeyboard", 5000);
		assertEquals(0, run(d, "launch", PKG + "/.Main"));
		// The launched activity shows in the window dump.
		assertTrue(front(sh).contains(PKG + "/"));

		// text goes through the input method, without the %username%/%password%/%randomtext% marks
		assertEquals(0, dark(d));
		assertEquals(0, run(d, "input", "%password%"));
		assertEquals(0, dark(d));
		assertEquals(0, run(d, "input", "%username%bob"));
		// Only "bob" is left once the mark is dropped, so dark pixels appear.
		assertTrue(dark(d) > 0);

		long t = System.currentTimeMillis();
		assertEquals(0, run(d, "sleep", "300"));
		// Sleep data is in milliseconds, and runCmd blocks at least that long.
		assertTrue(System.currentTimeMillis() - t >= 300);
		assertEquals(0, run(d, "note", "a step"));
		assertEquals(20, run(d, "swipe", "[[0]," + BUTTON));
		assertEquals(20, run(d, "touch", "nonsense"));
	}

	private static int run(DeviceInfo d, String act, String data) {
		return CoordScriptHandler.runCmd(d, act, data).getStatus();
	}

	private static String front(IDeviceShell sh) {
		return sh.executeShellCommand("dumpsys window windows", 5000).getContent();
	}

	/** Dark (typed) pixels in the app's edit box; its hint is light grey. */
	private static int dark(DeviceInfo d) throws Exception {
		RawImage r = d.getDevice().getScreenshot();
		int n = 0;
		for (int y = 155; y < 225; y++)
			for (int x = 25; x < 455; x++)
				n += (r.getARGB((y * r.width + x) * r.bpp / 8) & 0xff) < 100 ? 1 : 0;
		return n;
	}
}
