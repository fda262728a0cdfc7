/*
 * Tree node for one UI element. It keeps the element's attribute map and derives its box from the
 * bounds attribute.
 */
package com.testin.itestin.uiautomator.tree;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiNode extends BasicTreeNode {

	/**
	 * Bounds look like [left,top][right,bottom]; e.g. [0,80][1080,200] gives x 0, y 80, width 1080
	 * and height 120.
	 */
	private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");
	private final Map<String, String> attributes;

	public UiNode(Map<String, String> attributes) {
		this.attributes = attributes;
		// Missing or malformed bounds leave the box at zero. String.valueOf turns a missing value
		// into the text "null", which does not match.
		Matcher m = BOUNDS.matcher(String.valueOf(attributes.get("bounds")));
		if (m.matches()) {
			x = Integer.parseInt(m.group(1));
			y = Integer.parseInt(m.group(2));
			width = Integer.parseInt(m.group(3)) - x;
			height = Integer.parseInt(m.group(4)) - y;
		}
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public String toString() {
		return attributes.get("class") + " \"" + attributes.get("text") + "\" " + attributes.get("bounds");
	}
}
