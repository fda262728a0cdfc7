/*
 * Drives the top bar: shows the logged-in user, unlocks the nav links after login and keeps the
 * phone-connection and device-recording labels current. initialize registers this controller and
 * its handler with UIController, so other code can send a status-513 message carrying the user
 * name. That message fills the user label, enables nav and opens the record set page. A one-second
 * Timeline polls the device state for as long as the bar exists.
 */
package com.testin.javafx.ui.include;

// Top.fxml: root AnchorPane; Label user; HBox nav (disabled until login) holding
// Hyperlink recordSet onAction="#gotoRecordSet", Hyperlink scriptLib onAction="#gotoScriptLib",
// Hyperlink cloudTest onAction="#gotoCloudTest"; Label phoneState; Label deviceRecord.

import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.apache.log4j.Logger;

public class TopController extends AnchorPane implements Initializable {
	static Logger log = Logger.getLogger(TopController.class);

	@FXML
	Label user;
	@FXML
	HBox nav;
	@FXML
	Label phoneState;
	@FXML
	Label deviceRecord;

	/**
	 * Only status 513 is acted on and any other message is ignored, so nav stays disabled until
	 * that message arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.getStatus() == 513) {
				log.info("Logged in: " + msg.getContent());
				user.setText(msg.getContent());
				nav.setDisable(false);
				TestinStage.gotoRecordSet();
			}
		}
	};

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		UIController.setTopHandler(handler);
		UIController.setTopController(this);
		nav.setDisable(true);
		updateDeviceSideRecordStatus();
		updatePhoneState();
		// The KeyFrame runs on the FX thread every second and is never stopped, so
		// updatePhoneState need not switch threads; the call just above fills the label before the
		// first tick.
		Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> updatePhoneState()));
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

	private void updatePhoneState() {
		boolean ok = DevicesManager.isDeviceOK();
		phoneState.setText(Main.getInternationalString(ok ? "top.phone.connected" : "top.phone.disconnected"));
		phoneState.getStyleClass().setAll(ok ? "bluetext" : "redtext");
	}

	/**
	 * Public so other code can refresh the label after changing Utils.enableScreenEventDetector;
	 * unlike the phone state, this label is not polled.
	 */
	public void updateDeviceSideRecordStatus() {
		boolean on = Utils.enableScreenEventDetector;
		deviceRecord.setText(Main.getInternationalString(on ? "top.devicerecord.on" : "top.devicerecord.off"));
		deviceRecord.getStyleClass().setAll(on ? "redtext" : "bluetext");
	}

	@FXML
	public void gotoRecordSet() {
		TestinStage.gotoRecordSet();
	}

	@FXML
	public void gotoScriptLib() {
		TestinStage.gotoScriptTilesManage();
	}

	@FXML
	public void gotoCloudTest() {
		TestinStage.gotoCloudTest();
	}
}
