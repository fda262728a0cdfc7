/*
 * Immutable snapshot of a UI node's xpath, class, text and bounds. Each value goes through
 * TestAction.clean, so null becomes empty and a ] or a line break cannot break the script line
 * format.
 */
package com.testin.itestin.business;

import static com.testin.itestin.business.actions.TestAction.clean;

import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.UiNode;

public class TestViewNode {

	private final String xpath;
	private final String className;
	private final String text;
	private final String bounds;

	public TestViewNode() {
		this(null, null, null, null);
	}

	public TestViewNode(String xpath, String className, String text, String bounds) {
		this.xpath = clean(xpath);
		this.className = clean(className);
		this.text = clean(text);
		this.bounds = clean(bounds);
	}

	public String getXpath() {
		return xpath;
	}

	public String getClassName() {
		return className;
	}

	public String getText() {
		return text;
	}

	public String getBounds() {
		return bounds;
	}

	public static class Factory {

		/**
		 * Any node that is not a UiNode gives an all-empty node. Bounds such as [0,10][200,50] are
		 * flattened to 0,10,200,50.
		 */
		public static TestViewNode getInstance(BasicTreeNode node) {
			if (!(node instanceof UiNode)) {
				return new TestViewNode();
			}
			UiNode n = (UiNode) node;
			String b = n.getAttribute("bounds");
			return new TestViewNode(n.getAttribute("xpath"), n.getAttribute("class"), n.getAttribute("text"),
					b == null ? null : b.replace("][", ",").replace("[", "").replace("]", ""));
		}
	}
}
