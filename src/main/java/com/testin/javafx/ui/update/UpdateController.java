/*
 * Checks for a newer release and either offers a download link or moves straight on to login.
 * update shows a checking message and fetches the version JSON on a pool thread. It then passes
 * the result back to the FX thread with Platform.runLater, because labels may only change there.
 * Any failure in the fetch leaves the version null, which falls through to goOn.
 */
package com.testin.javafx.ui.update;

// Update.fxml: root AnchorPane; Label message; Hyperlink download onAction="#download" (hidden at first);
// Button goOn onAction="#goOn" (hidden at first).
// Version endpoint (GET Constants.getVersionURL()): {"code":0,"version":"1.2.0","url":"<download page>"}

import com.alibaba.fastjson.JSONObject;
import com.testin.itestin.common.Constants;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import org.apache.log4j.Logger;

public class UpdateController extends AnchorPane implements Initializable {
	static Logger log = Logger.getLogger(UpdateController.class);

	@FXML
	Label message;
	@FXML
	Hyperlink download;
	@FXML
	Button goOn;

	/**
	 * Written by the pool thread, then read later on the FX thread by the runLater task and by
	 * download().
	 */
	private String url;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		download.setVisible(false);
		goOn.setVisible(false);
	}

	public void update() {
		message.setText(Main.getInternationalString("update.checking"));
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				String newest = null;
				try {
					JSONObject data = JSONObject.parseObject(Constants.SdJsonProxy.request(Constants.getVersionURL(), null));
					newest = data.getString("version");
					url = data.getString("url");
				} catch (Exception e) {
					log.warn("Version check failed: " + e);
				}
				final String version = newest;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						if (version != null && compare(version, Constants.VERSION) > 0) {
							log.info("Newer version: " + version);
							message.setText(Main.getInternationalString("update.newversion") + version);
							download.setText(url);
							download.setVisible(url != null);
							goOn.setVisible(true);
						} else {
							goOn();
						}
					}
				});
			}
		});
	}

	/**
	 * Compares dotted versions part by part as numbers, treating missing parts as 0. For example,
	 * 1.10 against 1.9 gives 10-9=1, which is positive, and 1.2 against 1.2.0 gives 0. Callers use
	 * only the sign.
	 */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? num(x[i]) : 0) - (i < y.length ? num(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * A part that is not a plain integer, such as "1a", counts as 0.
	 */
	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@FXML
	public void download() {
		TestinStage.getHostServices().showDocument(url);
	}

	@FXML
	public void goOn() {
		TestinStage.gotoTemplate();
		TestinStage.getPrimaryStage().centerOnScreen();
		TestinStage.gotoLogin();
	}
}
