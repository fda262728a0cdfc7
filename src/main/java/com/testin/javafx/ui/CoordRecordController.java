/*
 * Controller for the coordinate record and playback panel. initialize looks up its labels and save
 * image by id inside the child pane. Callers then use setRunStyle to switch the texts between
 * recording and playback mode, setSaveScript to toggle the save button, and autoRecord to press
 * the start label from code. The lookups must run before any of those methods, since those methods
 * use the fields the lookups set.
 */
package com.testin.javafx.ui;

import com.testin.javafx.Main;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.log4j.Logger;

/**
 * 坐标录制ui
 */

public class CoordRecordController extends AnchorPane implements Initializable {

	static Logger log = Logger.getLogger(CoordRecordController.class);

	@FXML
	AnchorPane child;

	Label stratRecord;

	Label stopRecord;

	Label replayTimesTitle;

	Label replayTimesValue;

	ImageView saveScript;

	Label scriptTimer;

	Label scriptName;

	Label scriptNameValue;

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Controls are found by CSS-id lookup rather than @FXML injection; the save image is
		// looked up under the id scriptSave.
		stratRecord = (Label) child.lookup("#stratRecord");
		stopRecord = (Label) child.lookup("#stopRecord");
		saveScript = (ImageView) child.lookup("#scriptSave");
		scriptTimer = (Label) child.lookup("#scriptTimer");
		replayTimesTitle = (Label) child.lookup("#replayTimesTitle");
		replayTimesValue = (Label) child.lookup("#replayTimesValue");
		scriptName = (Label) child.lookup("#scriptName");
		scriptNameValue = (Label) child.lookup("#scriptNameValue");
		
	}

	public void setRunStyle(int runStyle, String caseName) {
		
		// Mode 0 means recording and resets the timer text; any other value is treated as playback
		// and shows caseName. The replay-count pair is hidden in both modes.
		if (runStyle == 0) {// 录制
			stratRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.startrecord"));
			stopRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.stoprecord"));
			
			scriptTimer.setText("00:00:00");

			scriptName.setVisible(false);
			scriptNameValue.setVisible(false);
			replayTimesTitle.setVisible(false);
			replayTimesValue.setVisible(false);

		} else {// 回放
			stratRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.startrun"));
			stopRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.stoprun"));
			
			scriptNameValue.setText(caseName);

			scriptNameValue.setVisible(true);
			scriptName.setVisible(true);
			replayTimesTitle.setVisible(false);
			replayTimesValue.setVisible(false);
		}
	}

	/**
	 * 保存录制录制文件按钮激活态
	 */
	public void setSaveScript(boolean flag) {
		String url;
		// true shows the highlighted image and enables the control; false shows the plain image
		// and disables it, so clicks on it are ignored.
		if (flag) {
			url = this.getClass().getResource(
					"/com/testin/javafx/resources/saveScriptEnter.png")
					.toExternalForm();
			saveScript.setImage(new Image(url));
			saveScript.setDisable(false);
		} else {
			url = this.getClass()
					.getResource("/com/testin/javafx/resources/saveScript.png")
					.toExternalForm();
			saveScript.setImage(new Image(url));
			saveScript.setDisable(true);
		}
	}
	
	/**
	 * 开始录制按钮触发单击事件
	 */
	@SuppressWarnings("restriction")
	public void autoRecord() {
		// Fires a synthetic primary-button single click at (0, 0), so whatever click handler the
		// start label has runs as if the user had clicked it.
		stratRecord.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, javafx.scene.input.MouseButton.PRIMARY, 1,
				false, false, false, false, false, false, false, false, false, true, null));
	}
}
