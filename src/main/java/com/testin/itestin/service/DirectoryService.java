/*
 * Resolves working folders under the process's current directory. Each getter creates its folder,
 * including any missing parents, before returning the absolute path.
 */
package com.testin.itestin.service;

import java.io.File;

public class DirectoryService {

	public static String getApplicationPath() {
		return System.getProperty("user.dir");
	}

	private static String dir(String name) {
		File f = new File(getApplicationPath(), name);
		f.mkdirs();
		return f.getAbsolutePath();
	}

	public static String getScriptDir() {
		return dir("script");
	}

	public static String getToolsDir() {
		return dir("tools");
	}

	public static String getRecordDir() {
		return dir("record");
	}

	public static String getTempDir() {
		return dir("temp");
	}
}
