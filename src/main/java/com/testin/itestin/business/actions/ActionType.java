/*
 * Each kind of script step; its name is the first token of a script line and chooses the class
 * that newInstance builds.
 */
package com.testin.itestin.business.actions;

public enum ActionType {
	click, drag, check, inputkey, inputtext, screenshot, sleep, assertfor, note,
	remote_touch, remote_drag, remote_key, remote_type, local_touch, local_drag
}
