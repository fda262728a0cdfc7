/*
 * Asks for a replay count and accepts only a whole number of at least 1, at most nine digits long.
 */
package com.testin.javafx.ui.control;

public class InputReplayDialog {

	public static DialogResponse show(String prompt, String times) {
		return Dialogs.input(prompt, times, 10, s -> Dialogs.whole(s, 1));
	}
}
