/*
 * Holds details of a test package: its file, package name, start path, the package it targets,
 * minimum SDK version and an attached Message. The class offers setters only, so none of these
 * values can be read back through it.
 */
package com.testin.itestin.entitys;

import com.testin.itestin.os.Message;

public class TestApkInfo {
	private String filePath;
	private String packageName;
	private String startPath;
	private String targetPackage;
	private int minSdkVersion;
	private Message msg;

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setStartPath(String startPath) {
		this.startPath = startPath;
	}

	public void setTargetPackage(String targetPackage) {
		this.targetPackage = targetPackage;
	}

	public void setMinSdkVersion(int minSdkVersion) {
		this.minSdkVersion = minSdkVersion;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}
}
