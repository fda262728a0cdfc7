/*
 * Builds a sample APK through Rec and checks that ApkParser.parse reads its package, label,
 * version name and code, launch activity and minimum SDK, and reports the file's size.
 */
package com.testin.itestin.device.tools;

import static org.junit.Assert.assertEquals;

import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.jobs.Rec;

import java.io.File;

import org.junit.Test;

public class ApkParserTest {
	@Test
	public void parsesAaptBadging() throws Exception {
		File apk = Rec.apk("com.example.parse", "Parse Me");
		ApplicationInfo a = new ApkParser().parse(apk.getPath());
		assertEquals("com.example.parse", a.getPackageName());
		assertEquals("Parse Me", a.getAppName());
		assertEquals("1.0", a.getVersionName());
		assertEquals("3", a.getVersionCode());
		assertEquals("com.example.parse/com.example.parse.Main", a.getStartPath());
		assertEquals(9, a.getMinSdkVersion()); // sdkVersion, not targetSdkVersion (19)
		// The app size is the byte length of the APK file itself.
		assertEquals(apk.length(), a.getAppSize());
	}
}
