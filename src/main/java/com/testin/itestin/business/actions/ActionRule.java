/*
 * Modifier written after the action type in a script line, such as the password in
 * inputtext:password.
 */
package com.testin.itestin.business.actions;

public enum ActionRule {
	none, tap, shortaction, doubleaction, longaction, up, down, left, right, check, uncheck,
	text, username, password, randomtext, waittext, waitwidget, press
}
