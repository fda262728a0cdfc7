/*
 * JavaFX entry point: the i18n bundle is loaded when the class loads. At startup the primary stage
 * and host services are handed to TestinStage, the script and temp directory lookups are called,
 * device management is started, and the update page is opened before the window is shown.
 */
package com.testin.javafx;

import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.service.DirectoryService;

import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class Main extends Application {
	static Logger log = Logger.getLogger(Main.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.testin.javafx.resources.i18n");

	/**
	 * Throws MissingResourceException when the key is absent from the bundle.
	 */
	public static String getInternationalString(String key) {
		return bundle.getString(key);
	}

	public static ResourceBundle getResourceBundle() {
		return bundle;
	}

	@Override
	public void start(Stage stage) {
		log.info("iTestin starting in " + DirectoryService.getApplicationPath());
		// Stored first so Dialogs.owner can find the primary stage for any dialog opened later.
		TestinStage.setPrimaryStage(stage);
		TestinStage.setHostServices(getHostServices());
		DirectoryService.getScriptDir();
		DirectoryService.getTempDir();
		DevicesManager.start();
		stage.setTitle(getInternationalString("main.title"));
		TestinStage.gotoUpdate();
		stage.show();
	}

	@Override
	public void stop() {
		// System.exit ends the JVM, so threads still running do not keep the process alive after
		// the window closes.
		System.exit(0);
	}

	public static void main(String[] args) {
		launch(args);
	}
}
