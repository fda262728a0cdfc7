/*
 * Shows a warning with the message as header and a read-only, resizable 600 by 300 text area for
 * long details. Only OK is offered, and nothing is validated.
 */
package com.testin.javafx.ui.control;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.TextArea;

public class DetailsDialog {

	public static DialogResponse show(String message, String details) {
		return Dialogs.onFx(() -> {
			TextArea area = new TextArea(details);
			area.setEditable(false);
			area.setPrefSize(600, 300);
			Alert a = Dialogs.alert(AlertType.WARNING, Dialogs.text("detailsdialog.title"), message, area, false);
			a.setResizable(true);
			return Dialogs.show(a, null);
		});
	}
}
