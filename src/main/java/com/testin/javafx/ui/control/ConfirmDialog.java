/*
 * Shows a confirmation box with OK and Cancel; the answer is in the option of the returned
 * response.
 */
package com.testin.javafx.ui.control;

import javafx.scene.control.Alert.AlertType;

public class ConfirmDialog {

	public static DialogResponse show(String message, String arg) {
		return Dialogs.message(AlertType.CONFIRMATION, Dialogs.text("confirmdialog.title"), message, true);
	}
}
