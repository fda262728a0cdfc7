/*
 * Fills one app tile from an ApkFolderModel and, when the tile is clicked, opens the script
 * management page for that app's package, APK name and version. setApkFolderModel must run before
 * updateView or a click.
 */
package com.testin.javafx.ui.apk;

// apk/ApkFolder.fxml: root VBox onMouseClicked="#openFolder"; ImageView icon (may carry a default image);
// Label appName; Label version.

import com.testin.javafx.TestinStage;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ApkFolderController {
	@FXML
	ImageView icon;
	@FXML
	Label appName;
	@FXML
	Label version;

	private ApkFolderModel model;

	public void setApkFolderModel(ApkFolderModel model) {
		this.model = model;
	}

	public void updateView() {
		// The icon is a file path turned into a file URI for Image; with no path, the image from
		// the FXML stays.
		if (model.getIcon() != null)
			icon.setImage(new Image(new File(model.getIcon()).toURI().toString()));
		if (model.getStringProperty() != null)
			appName.textProperty().bind(model.getStringProperty());
		version.setText(model.getVersion());
	}

	@FXML
	public void openFolder() {
		TestinStage.gotoScriptManage(model.getPkgname(), model.getApkname(), model.getVersion());
	}
}
