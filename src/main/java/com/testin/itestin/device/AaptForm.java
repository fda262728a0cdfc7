/*
 * Builds aapt command lines to read an APK's badging or manifest tree, to package a manifest into
 * an APK and to add a file to one. Each path is wrapped in double quotes so spaces survive, e.g. a
 * b.apk becomes "a b.apk".
 */
package com.testin.itestin.device;

public class AaptForm {
	public static String formAaptBadging(String apkPath) {
		return String.format("aapt dump badging \"%s\"", apkPath);
	}

	public static String formAaptXmltree(String apkPath) {
		return String.format("aapt dump xmltree \"%s\" AndroidManifest.xml", apkPath);
	}

	public static String formAaptPackage(String manifest, String androidJar, String apkPath) {
		return String.format("aapt package -z -u -x -M \"%s\" -I \"%s\" -F \"%s\"", manifest, androidJar, apkPath);
	}

	public static String formAaptAdd(String apkPath, String file) {
		return String.format("aapt add \"%s\" \"%s\"", apkPath, file);
	}
}
