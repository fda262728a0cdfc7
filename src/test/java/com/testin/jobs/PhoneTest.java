/*
 * Checks that DevicesManager, once TestEnv.start has run, reports a usable device with the
 * expected serial, model, SDK 19, a 480x800 screen and display, and orientation 0. It then waits
 * for the phoneState label to show its connected text.
 */
package com.testin.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.testin.TestEnv;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;

import javafx.scene.control.Label;

import org.junit.Test;

/** Job 3: the stand-in phone is found, its brand, model, SDK and screen size are read. */
public class PhoneTest {
	@Test
	public void phoneIsFoundAndRead() throws Exception {
		TestEnv.start();
		DeviceInfo d = DevicesManager.getDevice();
		assertTrue(DevicesManager.isDeviceOK());
		assertEquals("fakephone01", d.getSerialNumber());
		// The whole description is passed as the assertion message, so a failed prefix check shows
		// what was actually read.
		assertTrue(d.toString(), d.toString().startsWith("Fake FakePhone (fakephone01, Android 4.4.2, sdk 19, 480x800"));
		assertEquals("FakePhone", d.getModelName());
		assertEquals(19, d.getSdkVer());
		assertEquals(480, d.getScreenDpiWidth());
		assertEquals(800, d.getScreenDpiHeight());
		assertEquals(480, d.getDisplayWidth());
		assertEquals(800, d.getDisplayHeight());
		assertEquals(0, d.getPortraitOrientation());
		TestEnv.waitFor(() -> TestEnv.node("phoneState") != null
				&& "手机已连接".equals(((Label) TestEnv.node("phoneState")).getText()), 30000);
	}
}
