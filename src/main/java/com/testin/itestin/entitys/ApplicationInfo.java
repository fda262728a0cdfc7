/*
 * Holds what is known about one application package: identity, start path, version, minimum SDK,
 * display name, icon, size, checksum, file location and an attached Message. Apart from plain
 * accessors, the class derives a display name reduced to letters, digits, dots and hyphens.
 */
package com.testin.itestin.entitys;

import com.testin.itestin.os.Message;

public class ApplicationInfo {
	private String packageName;
	private String startPath;
	private String versionCode;
	private String versionName;
	/**
	 * Zero until set.
	 */
	private int minSdkVersion;
	private String appName;
	private String icon;
	private long appSize;
	private String md5;
	private String filePath;
	private Message msg;

	/**
	 * Uses the app name, or the package name when the app name is null or empty, and removes every
	 * character that is not a letter, digit, dot or hyphen. For example, "My App!" gives "MyApp".
	 * An empty result, or having neither name, gives "app".
	 */
	public String getSafeAppName() {
		String name = appName == null || appName.isEmpty() ? packageName : appName;
		name = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}.-]", "");
		return name.isEmpty() ? "app" : name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getStartPath() {
		return startPath;
	}

	public void setStartPath(String startPath) {
		this.startPath = startPath;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public void setMinSdkVersion(int minSdkVersion) {
		this.minSdkVersion = minSdkVersion;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public long getAppSize() {
		return appSize;
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}
}
