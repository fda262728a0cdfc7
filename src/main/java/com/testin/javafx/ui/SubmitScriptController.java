/*
 * Shows the script-submission web page in a WebView and hands it the local app's details.
 * initialize shows a progress dialog and registers two listeners on the web engine, and loadURL
 * then starts the load. The load-state listener moves the dialog through fixed percentages. When a
 * page whose query starts with op=App.selectDevice finishes loading, it calls execJavaScript,
 * which sends appInfo, appUrl, iconUrl and scriptUrl as JSON to the page's analyzeApk function, so
 * those fields need to be set before that page loads. The location listener sends a few query
 * operations to the system browser and returns the WebView to the page it was on.
 */
package com.testin.javafx.ui;

import com.alibaba.fastjson.JSONObject;
import com.testin.itestin.common.Constants;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.DetailsDialog;
import com.testin.javafx.ui.control.ProgressDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SubmitScriptController extends AnchorPane implements Initializable {

	static Logger log = Logger.getLogger(SubmitScriptController.class.getName());

	@FXML
	WebView webView;
	WebEngine webEngine;
	String appUrl;
	String scriptUrl;
	String iconUrl;
	ApplicationInfo appInfo;
	String message = Main.getInternationalString("submitscriptcontroller.mssage");

	ProgressDialog progressDialog = new ProgressDialog(ProgressDialog.DialogOptions.NONE);
	
	/**
	 * Appending "" turns a null query into the text "null", so a URL without a query matches none
	 * of the prefixes instead of throwing.
	 */
	private ChangeListener<String> locationChangeListener = new ChangeListener<String>() {
		@Override
		public void changed(ObservableValue<? extends String> observable,final String oldValue, String newValue) {
			try {
				// Both values must be non-empty, so the first navigation from a blank location is
				// never diverted.
				if (StringUtils.isNotEmpty(oldValue)&& StringUtils.isNotEmpty(newValue)) {
					URI address = new URI(newValue);
					if((address.getQuery() + "").startsWith("op=ExchangeAction.index")   
							|| (address.getQuery() + "").startsWith("op=App.downCompareModel")|| (address.getQuery() + "").startsWith("op=App.listDevicesReport")){
						// The reload of the previous URL is deferred with runLater so it runs
						// after this location-change notification has returned, not inside it.
						Platform.runLater(new Runnable() {
				            @Override public void run() {
				            	webEngine.load(oldValue);
				            }
				        });
						// Opens the matched URL through the platform's host services, outside the
						// WebView.
						TestinStage.getHostServices().showDocument(newValue);
					}
				}
			} catch (URISyntaxException e) {
				log.error(e.getMessage(),e);
			}
		}
	};

	private ChangeListener<Worker.State> changeListener = new ChangeListener<Worker.State>() {
		@Override
		public void changed(ObservableValue<? extends Worker.State> observable,Worker.State oldValue, Worker.State newValue) {
			String detail = "";
			// A successful load always completes and closes the dialog, whether or not the page
			// was the device-selection step.
			if (newValue == Worker.State.SUCCEEDED) {
				try {
					URI address = new URI(webEngine.getLocation());
					if((address.getQuery() + "").startsWith("op=App.selectDevice")){
						detail = "web message:"+address.getQuery();
						execJavaScript();
					}
				} catch (URISyntaxException e) {
					log.error(e.getMessage(),e);
				}
				progressDialog.setProgressValue(100);
				progressDialog.close();
			} else if (newValue == Worker.State.FAILED) {
				// The failure dialog shows the location that failed and, on the next line, the
				// load worker's exception.
				detail = webEngine.getLocation() + "\n" + webEngine.getLoadWorker().getException();
				DetailsDialog.show(Main.getInternationalString("submitscriptcontroller.changeListener.submitfailure"), detail);
				progressDialog.close();
			} else if (newValue == Worker.State.READY) {
				// Progress runs 10 at initialize, then 20 for READY, 40 for SCHEDULED, 60 for
				// RUNNING and 100 on success.
				progressDialog.setProgressValue(20);
			} else if (newValue == Worker.State.SCHEDULED) {
				progressDialog.setProgressValue(40);
			} else if	 (newValue == Worker.State.RUNNING) {
				progressDialog.setProgressValue(60);
			}
		}
	};
	
	private void execJavaScript(){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("version", this.appInfo.getVersionName());
			jsonObj.put("appUrl", this.appUrl);
			jsonObj.put("minSdk", this.appInfo.getMinSdkVersion());
			jsonObj.put("appSize", this.appInfo.getAppSize());
			jsonObj.put("packageName", this.appInfo.getPackageName());
			jsonObj.put("startupPath", this.appInfo.getStartPath());
			jsonObj.put("appMd5", this.appInfo.getMd5());
			jsonObj.put("appName", this.appInfo.getAppName());
			jsonObj.put("iconUrl", this.iconUrl);
			jsonObj.put("junitScript", this.scriptUrl);
			// Login details come from the ScriptManageController singleton, not from this
			// controller's fields.
			jsonObj.put("loginInfo", ScriptManageController.getInstance().getUserPassStr());
			
			// escape for use inside a single-quoted JavaScript string literal
			String apkInfo = jsonObj.toString().replace("\\", "\\\\").replace("'", "\\'");
			
			// Backslashes are doubled before quotes are escaped. In the other order, the
			// backslashes added for quotes would be doubled again. Example: it's becomes it\'s
			// inside analyzeApk('...').
			String fun = new StringBuilder("analyzeApk('").append(apkInfo).append("')").toString();
			String res = webEngine.executeScript(fun).toString();
			// Any result other than "1" is shown as the failure detail.
			if(!"1".equals(res)){
				DetailsDialog.show(Main.getInternationalString("submitscriptcontroller.changeListener.submitfailure"), res);
			}
		} catch (Exception ex) {
			// Any exception while building or running the call is logged, and its full stack trace
			// is shown in the failure dialog.
			log.error(ex.getMessage(),ex);
			StringWriter stringWriter = new StringWriter();
		    PrintWriter printWriter = new PrintWriter(stringWriter);
		    ex.printStackTrace(printWriter);
			DetailsDialog.show(Main.getInternationalString("submitscriptcontroller.changeListener.submitfailure"), stringWriter.getBuffer().toString());
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		 // The dialog is shown before the engine is set up, so it is visible from the moment the
		 // view is created.
		 progressDialog.show();
		 progressDialog.setMessage(message);
		 progressDialog.setProgressValue(10);
		webView.setContextMenuEnabled(false);
		webEngine = webView.getEngine();
		// Listeners are registered here, before loadURL, so no state or location change of the
		// first load is missed.
		webEngine.getLoadWorker().stateProperty().addListener(changeListener);
		webEngine.locationProperty().addListener(locationChangeListener);
	}

	public void loadURL() {
		// The cloud name from CloudSelectController is appended as one more query parameter with
		// "&".
		webEngine.load(Constants.getSubmitScriptURL() + "&cloud="+ CloudSelectController.getInstance().getCloudName());
	}

	public ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		// Read by execJavaScript when the device-selection page loads.
		this.appInfo = appInfo;
	}

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getScriptUrl() {
		return scriptUrl;
	}

	public void setScriptUrl(String scriptUrl) {
		this.scriptUrl = scriptUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
}
