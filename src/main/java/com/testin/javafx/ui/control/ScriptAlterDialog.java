package com.testin.javafx.ui.control;

public class ScriptAlterDialog {

	public static DialogResponse show(String prompt, String value) {
		// Any text passes, including empty.
		return Dialogs.input(prompt, value, 40, s -> true);
	}
}
