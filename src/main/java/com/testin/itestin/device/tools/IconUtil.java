/*
 * Copies one entry out of an APK's zip archive to a file on disk. It returns false when the entry
 * is absent, and the copy creates any missing parent directories of the destination.
 */
package com.testin.itestin.device.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class IconUtil {
	public static boolean extractFileFromApk(String apkPath, String entryName, String destPath) throws IOException {
		try (ZipFile zip = new ZipFile(apkPath)) {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				return false;
			}
			try (InputStream in = zip.getInputStream(entry)) {
				FileUtils.copyInputStreamToFile(in, new File(destPath));
			}
			return true;
		}
	}
}
