package com.testin.itestin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.IShellOutputReceiver;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** An installed package's size read from `pm path` and `ls -l` (toolbox and toybox forms), as checkAppIsInstalled relies on. */
public class AndroidShellTest {
	/** A shell on a device that answers `pm path` with this path and `ls -l` with this line. */
	static IDeviceShell shell(String path, String ls) {
		// Only executeShellCommand answers, by feeding its output to the receiver and flushing.
		// getSerialNumber gives "fake", boolean methods false, everything else null.
		IDevice d = (IDevice) Proxy.newProxyInstance(AndroidShellTest.class.getClassLoader(), new Class<?>[] { IDevice.class }, (p, m, a) -> {
			if (m.getName().equals("executeShellCommand")) {
				String cmd = (String) a[0];
				// A null path makes `pm path` print nothing, meaning the package is not installed.
				String out = cmd.startsWith("pm path ") ? (path == null ? "" : "package:" + path + "\r\n")
						: cmd.equals("ls -l " + path) ? ls + "\r\n" : "";
				byte[] b = out.getBytes(StandardCharsets.UTF_8);
				((IShellOutputReceiver) a[1]).addOutput(b, 0, b.length);
				((IShellOutputReceiver) a[1]).flush();
				return null;
			}
			return m.getName().equals("getSerialNumber") ? "fake" : m.getReturnType() == boolean.class ? false : null;
		});
		return new DeviceInfo(d).getDeviceShell();
	}

	@Test
	public void remotePackageSize() {
		String apk = "/data/app/com.android.im-1.apk";
		// The size is the column before the date in all three ls -l forms: no link count, link
		// count with ISO date, and month-name date.
		assertEquals(5624, shell(apk, "-rw-r--r-- system   system       5624 2014-03-01 10:20 com.android.im-1.apk").getRemotePackageSize("com.android.im"));
		apk = "/data/app/com.android.im-2/base.apk";
		assertEquals(2473128, shell(apk, "-rw-r--r-- 1 system system 2473128 2016-09-12 10:21 " + apk).getRemotePackageSize("com.android.im"));
		assertEquals(17, shell(apk, "-rw-r--r--    1 system   system          17 Sep 12 10:21 " + apk).getRemotePackageSize("com.android.im"));
		assertFalse(shell(null, "").checkAppIsInstalled("com.android.im"));
	}
}
