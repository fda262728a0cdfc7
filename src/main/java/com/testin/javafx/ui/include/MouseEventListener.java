/*
 * Receives mouse events as JSON strings, flagged long, and double-clicks.
 */
package com.testin.javafx.ui.include;

public interface MouseEventListener {
	void onMouseEvent(String json, boolean isLong);

	void onDoubleClickEvent(String json);
}
