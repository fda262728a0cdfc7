/*
 * Shows a one-button message box whose type and title follow the kind. For example, WARN gives
 * AlertType.WARNING and the title text under key "alertdialog.warn".
 */
package com.testin.javafx.ui.control;

import javafx.scene.control.Alert.AlertType;

public class AlertDialog {

	public enum DialogOptions {
		INFO, WARN, ERROR
	}

	public static DialogResponse show(DialogOptions kind, String message) {
		AlertType type = kind == DialogOptions.ERROR ? AlertType.ERROR
				: kind == DialogOptions.WARN ? AlertType.WARNING : AlertType.INFORMATION;
		return Dialogs.message(type, Dialogs.text("alertdialog." + kind.name().toLowerCase()), message, false);
	}
}
