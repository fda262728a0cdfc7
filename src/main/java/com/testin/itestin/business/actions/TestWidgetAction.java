/*
 * Base for actions aimed at one UI node: it keeps the node and an optional rotation, builds the
 * shared parameter string from them and rebuilds both from a parsed map.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

import com.testin.itestin.business.TestViewNode;

public abstract class TestWidgetAction extends TestAction {

	/**
	 * Starts as an empty node so show and params have an object to read before setViewNode or
	 * parse runs.
	 */
	protected TestViewNode viewNode = new TestViewNode();
	/**
	 * Boxed so that null means no rotation was set, which keeps the rotation key out of params.
	 */
	protected Integer rotation;

	protected TestWidgetAction(ActionType action) {
		super(action);
	}

	public void setViewNode(TestViewNode viewNode) {
		this.viewNode = viewNode;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public String show() {
		String c = viewNode.getClassName();
		// Keeps the class name after its last dot, so android.widget.Button with text OK gives
		// "Button OK"; a name with no dot is used whole, since lastIndexOf returns -1.
		String d = (c.substring(c.lastIndexOf('.') + 1) + " " + viewNode.getText()).trim();
		// When both class and text are empty, the xpath names the node instead.
		return d.isEmpty() ? viewNode.getXpath() : d;
	}

	@Override
	protected String params() {
		return (rotation == null ? "" : kv("rotation", rotation)) + kv("xpath", viewNode.getXpath()) + kv("class", viewNode.getClassName())
				+ kv("wtext", viewNode.getText()) + kv("bounds", viewNode.getBounds());
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		String r = kv.get("rotation");
		// An absent rotation key resets the field to null; a non-numeric one throws
		// NumberFormatException.
		rotation = r == null ? null : Integer.valueOf(r);
		viewNode = new TestViewNode(kv.get("xpath"), kv.get("class"), kv.get("wtext"), kv.get("bounds"));
		return true;
	}
}
