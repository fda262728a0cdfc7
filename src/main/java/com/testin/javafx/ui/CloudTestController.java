/*
 * Controller for the cloud test page: a WebView with its context menu switched off, loaded on
 * demand with the URL from Constants.
 */
package com.testin.javafx.ui;

// CloudTest.fxml: root AnchorPane; WebView webView (anchored to fill the page).

import com.testin.itestin.common.Constants;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebView;

public class CloudTestController extends AnchorPane implements Initializable {
	@FXML
	WebView webView;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		webView.setContextMenuEnabled(false);
	}

	public void loadURL() {
		// WebEngine.load returns at once and fetches the page in the background; calling it again
		// replaces the current page.
		webView.getEngine().load(Constants.getCloudTestURL());
	}
}
