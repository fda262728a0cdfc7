/*
 * Dialog controller that lets the user choose between the public cloud and one of the private
 * clouds listed for the logged-in account, and optionally pick an account file. initialize builds
 * one radio button per entry of the cloud list shared with LoginController, so list row i and
 * cloud i stay aligned. The public and private handlers enable or disable those rows. OK, or
 * Enter, writes the chosen cloud name into both the DialogResponse and the static cloudName, then
 * closes the stage. Every event handler does nothing until setStage has been called, and getValue
 * returns null in that case too.
 */
package com.testin.javafx.ui;

import com.testin.itestin.api.bean.CloudInfoRes;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.DialogResponse;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class CloudSelectController extends AnchorPane implements Initializable {

	/**
	 * Pointer position within the scene, recorded on press and subtracted on drag so the window
	 * follows the cursor without jumping.
	 */
	private double mouseDragOffsetX = 0;
	private double mouseDragOffsetY = 0;

	@FXML
	AnchorPane CloudSelect;

	@FXML
	ListView<RadioButton> listView;

	@FXML
	Button ok;

	@FXML
	Button cancel;

	@FXML
	RadioButton publicCloud;

	@FXML
	RadioButton privateCloud;

	@FXML
	Label accountLabel;

	@FXML
	TextField accoutnTextField;

	@FXML
	Label accountSelect;

	@FXML
	Label accountHint;

	private static CloudSelectController instance;

	static {
		// Created once, when the class is loaded, through the no-argument constructor.
		instance = new CloudSelectController();
	}

	public static CloudSelectController getInstance() {
		return instance;
	}

	/**
	 * Static, so the last confirmed choice can be read through getCloudName on any instance; it
	 * holds either the fixed public value or the name field of the chosen private cloud.
	 */
	private static String cloudName;

	public String getCloudName() {
		return CloudSelectController.cloudName;
	}

	private Stage stage;

	public void setStage(Stage stage) {
		this.stage = stage;

	}

	/**
	 * Enables or disables the account label, text field, select label and hint together, so the
	 * four always share one state.
	 */
	public void setAccountFlag(boolean enabled) {
		if (!enabled) {
			accountLabel.setDisable(true);
			accoutnTextField.setDisable(true);
			accountSelect.setDisable(true);
			accountHint.setDisable(true);
		} else {
			accountLabel.setDisable(false);
			accoutnTextField.setDisable(false);
			accountSelect.setDisable(false);
			accountHint.setDisable(false);
		}
	}

	private DialogResponse response = new DialogResponse();

	/**
	 * Null before setStage; otherwise the same response object, which OK, Enter and Cancel fill in
	 * before closing the stage.
	 */
	public DialogResponse getValue() {
		if (stage == null)
			return null;
		return response;
	}

	public CloudSelectController() {
	}

	LoginController loginController = new LoginController();
	/**
	 * Reads the static cloud list from LoginController when this controller is constructed; it is
	 * the same list object the login thread refills, so initialize sees whatever the list holds at
	 * that moment.
	 */
	ArrayList<CloudInfoRes> clouds = loginController.getClouds();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String css = TestinStage.getStylesheet();
		CloudSelect.getStylesheets().add(css);

		ToggleGroup cloudGroup = new ToggleGroup();
		// Display text falls back from icloudName to descr to name, skipping empty strings: a
		// source with icloudName "" and descr "Lab" is shown as "Lab".
		String name = "";
		for (int i = 0; i < clouds.size(); i++) {
			if (!clouds.get(i).getData().getDeviceSource().getIcloudName()
					.equals("")) {
				name = clouds.get(i).getData().getDeviceSource().getIcloudName();
			} else if (!clouds.get(i).getData().getDeviceSource().getDescr()
					.equals("")) {
				name = clouds.get(i).getData().getDeviceSource().getDescr();
			} else {
				name = clouds.get(i).getData().getDeviceSource().getName();
			}

			RadioButton button = new RadioButton();
			button.setText(name);
			button.setToggleGroup(cloudGroup);
			// Cloud rows start disabled because the public option is selected below; clickPrivate
			// enables them.
			button.setDisable(true);
			listView.getItems().add(button);
		}
		// With no private clouds there is nothing to pick, so the private option is disabled.
		if (clouds.size() == 0)
			privateCloud.setDisable(true);
		// Public and private get their own group, separate from cloudGroup, so picking a cloud row
		// does not change the public/private choice.
		ToggleGroup group = new ToggleGroup();
		publicCloud.setToggleGroup(group);
		publicCloud.setSelected(true);
		privateCloud.setToggleGroup(group);

	}

	@FXML
	public void clickPublic(MouseEvent event) {
		if (stage == null)
			return;
		// Loops over clouds.size(), relying on the listView rows having been created in initialize
		// in the same order and count as clouds.
		for (int i = 0; i < clouds.size(); i++) {
			listView.getItems().get(i).setDisable(true);
		}

	}

	@FXML
	public void keyPublicClick(KeyEvent event) {
		if (stage == null)
			return;
		for (int i = 0; i < clouds.size(); i++) {
			listView.getItems().get(i).setDisable(true);
		}
	}

	@FXML
	public void clickPrivate(MouseEvent event) {
		if (stage == null)
			return;
		for (int i = 0; i < clouds.size(); i++) {
			listView.getItems().get(i).setDisable(false);
		}

	}

	@FXML
	public void keyPrivateClick(KeyEvent event) {
		if (stage == null)
			return;
		for (int i = 0; i < clouds.size(); i++) {
			listView.getItems().get(i).setDisable(false);
		}
	}

	@FXML
	public void clickOk(MouseEvent event) {
		if (stage == null)
			return;
		// i starts at -1, so the public branch can never match clouds.size() below; in the private
		// branch the loop leaves i equal to clouds.size() only when no row is selected, e.g. 3
		// clouds with none picked gives i == 3, and a warning is shown instead of closing.
		int i = -1;
		if (!publicCloud.isSelected()) {
			for (i = 0; i < clouds.size(); i++) {
				if (listView.getItems().get(i).isSelected()) {
					response.value = clouds.get(i).getData().getDeviceSource()
							.getName();

					CloudSelectController.cloudName = clouds.get(i).getData()
							.getDeviceSource().getName();
					break;
				}

			}
		} else {
			// The public cloud uses a fixed value rather than an entry from the list.
			response.value = "adapt.testin";

			CloudSelectController.cloudName = "adapt.testin";
		}
		if (i == clouds.size())
			AlertDialog.show(AlertDialog.DialogOptions.WARN, Main
					.getInternationalString("cloudselectcontroller.clickok.cloudselect"));

		else { 
			response.option = DialogResponse.Options.OK;
			// The account file path is passed on as typed, possibly empty.
			response.accountFile = this.accoutnTextField.getText();
			stage.close();
		}

	}

	@FXML
	public void clickCancel(MouseEvent event) {
		if (stage == null)
			return;
		response.option = DialogResponse.Options.CANCEL;
		response.value = null;
		stage.close();
	}

	@FXML
	public void topOnMouseDragged(MouseEvent event) {
		if (stage == null)
			return;
		// Example: pressed at scene (40, 10), then dragged to screen (500, 300), puts the stage at
		// (460, 290).
		stage.setX(event.getScreenX() - mouseDragOffsetX);
		stage.setY(event.getScreenY() - mouseDragOffsetY);
	}

	@FXML
	public void topOnMousePressed(MouseEvent event) {
		if (stage == null)
			return;
		mouseDragOffsetX = event.getSceneX();
		mouseDragOffsetY = event.getSceneY();
	}

	@FXML
	public void keyOk(KeyEvent event) {
		if (stage == null)
			return;
		// Only Enter, whose key text is "\r", confirms; the steps below repeat clickOk.
		if (event.getText().equals("\r")) {
			int i = -1;
			if (!publicCloud.isSelected()) {
				for (i = 0; i < clouds.size(); i++) {
					if (listView.getItems().get(i).isSelected()) {
						response.value = clouds.get(i).getData().getDeviceSource()
								.getName();
						CloudSelectController.cloudName = clouds.get(i).getData()
								.getDeviceSource().getName();
						break;
					}

				}
			} else {
				response.value = "adapt.testin";
				CloudSelectController.cloudName = "adapt.testin";
			}
			if (i == clouds.size())
				AlertDialog.show(AlertDialog.DialogOptions.WARN, Main
						.getInternationalString("cloudselectcontroller.clickok.cloudselect"));

			else { 
				response.option = DialogResponse.Options.OK;
				response.accountFile = this.accoutnTextField.getText();
				stage.close();
			}
		}
	}

	@FXML
	public void keyCancel(KeyEvent event) {
		if (stage == null)
			return;
		// Acts on Enter only.
		if (event.getText().equals("\r")) {
			response.option = DialogResponse.Options.CANCEL;
			stage.close();
		}
	}


	//选择账号文件
	@FXML
	public void selectClick(MouseEvent event) {
		// One handler serves several mouse event types, told apart by event type name; each branch
		// replaces the label's style classes with a single one for its state.
		String eventType = event.getEventType().getName();
		if (eventType.equals("MOUSE_CLICKED")) {
			accountSelect.getStyleClass().clear();
			accountSelect.getStyleClass().add("labelBtnPress");
			// The chooser lists only .txt files and has no owner window; cancelling returns null
			// and leaves the text field unchanged.
			FileChooser chooser = new FileChooser();  
			 FileChooser.ExtensionFilter extFilter = new  
					 FileChooser.ExtensionFilter("*.txt","*.txt");  
					 chooser.getExtensionFilters().add(extFilter);  
					 File f = chooser.showOpenDialog(null); 
			 if (f != null){ 
				accoutnTextField.setText(f.getPath()); 
				
			 }
			
		} else if (eventType.equals("MOUSE_ENTERED")) {
			accountSelect.getStyleClass().clear();
			accountSelect.getStyleClass().add("labelBtnEnter");
		} else if (eventType.equals("MOUSE_EXITED")) {
			accountSelect.getStyleClass().clear();
			accountSelect.getStyleClass().add("labelBtnNormal");
		} else if (eventType.equals("MOUSE_PRESSED")) {
			accountSelect.getStyleClass().clear();
			accountSelect.getStyleClass().add("labelBtnPress");
		}
	}
	
}
