/*
 * Plain data for one app tile, read by ApkFolderController. icon holds a file-system path,
 * pkgname, apkname and version identify the app, and stringProperty is an observable display name
 * that the tile's label binds to. Any field may be null; the controller skips a null icon or
 * property.
 */
package com.testin.javafx.ui.apk;

import javafx.beans.property.SimpleStringProperty;

public class ApkFolderModel {
	private String icon;
	private String pkgname;
	private String version;
	private String apkname;
	private SimpleStringProperty stringProperty;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getApkname() {
		return apkname;
	}

	public void setApkname(String apkname) {
		this.apkname = apkname;
	}

	public SimpleStringProperty getStringProperty() {
		return stringProperty;
	}

	public void setStringProperty(SimpleStringProperty stringProperty) {
		this.stringProperty = stringProperty;
	}
}
