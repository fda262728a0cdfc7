package com.testin.javafx.ui.control;

public class InputDialog {

	// a whole-number default asks for a whole number (callers parse it)
	public static DialogResponse show(String prompt, String value) {
		// Number mode accepts 0 to 999999999; otherwise any text passes.
		boolean number = value != null && value.matches("\\d+");
		return Dialogs.input(prompt, value, 20, s -> !number || Dialogs.whole(s, 0));
	}
}
