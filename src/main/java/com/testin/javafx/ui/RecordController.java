/*
 * Drives a panel that switches between recording a script and running one. Its labels and save
 * icon are not injected but found by id inside the injected child pane during initialize. That
 * means setRunStyle and setSaveScript only work after FXML loading has run initialize. setRunStyle
 * sets the button texts and field visibility for the chosen mode, and setSaveScript swaps the save
 * icon together with its enabled state.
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
import javafx.scene.layout.AnchorPane;

public class RecordController extends AnchorPane implements Initializable {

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

    Label promptMsg;

    public RecordController() {
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // lookup returns the first node in child's subtree that matches the id selector, or null;
        // an id absent from the layout leaves the field null, and the setters below would then
        // throw.
        stratRecord = (Label) child.lookup("#stratRecord");

        stopRecord = (Label) child.lookup("#stopRecord");

        // The save icon is found under the id scriptSave, which differs from its field name.
        saveScript = (ImageView) child.lookup("#scriptSave");

        scriptTimer = (Label) child.lookup("#scriptTimer");

        replayTimesTitle = (Label) child.lookup("#replayTimesTitle");

        replayTimesValue = (Label) child.lookup("#replayTimesValue");

        scriptName = (Label) child.lookup("#scriptName");

        scriptNameValue = (Label) child.lookup("#scriptNameValue");

        promptMsg = (Label) child.lookup("#promptMsg");

    }

    public void setRunStyle(int runStyle, String caseName) {

        promptMsg.setText("");
        // Mode 0 is recording: the timer resets to 00:00:00 and the script name is hidden; any
        // other value is running, which shows caseName.
        if (runStyle == 0) {
            stratRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.startrecord"));
            stopRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.stoprecord"));
            scriptTimer.setText("00:00:00");
            scriptNameValue.setVisible(false);
            scriptName.setVisible(false);
            replayTimesTitle.setVisible(false);
            replayTimesValue.setVisible(false);
        } else {
            stratRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.startrun"));
            stopRecord.setText(Main.getInternationalString("coordrecordcontroller.setrunstyle.stoprun"));
            scriptNameValue.setText(caseName);
            scriptNameValue.setVisible(true);
            scriptName.setVisible(true);
            // The replay count stays hidden in both modes.
            replayTimesTitle.setVisible(false);
            replayTimesValue.setVisible(false);

        }
    }

    public void setSaveScript(boolean flag) {
        // true shows the highlighted icon and enables the save icon; false shows the plain icon
        // and disables it. getResource returns null if the image is missing from the classpath,
        // which would throw at toExternalForm.
        if (flag) {

            String url = this.getClass().getResource("/com/testin/javafx/resources/saveScriptEnter.png").toExternalForm();
            saveScript.setImage(new Image(url));
            saveScript.setDisable(false);

        } else {
            String url = this.getClass().getResource("/com/testin/javafx/resources/saveScript.png").toExternalForm();
            saveScript.setImage(new Image(url));
            saveScript.setDisable(true);
        }

    }

}
