/*
 * Tree node with an ordered child list and an integer box given as x, y, width and height.
 * getChildren returns the live list, and isSameNode compares identity.
 */
package com.testin.itestin.uiautomator.tree;

import java.util.ArrayList;
import java.util.List;

public class BasicTreeNode {

	private final List<BasicTreeNode> children = new ArrayList<BasicTreeNode>();
	public int x, y, width, height;

	public void addChild(BasicTreeNode child) {
		children.add(child);
	}

	public List<BasicTreeNode> getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	public boolean isSameNode(BasicTreeNode node) {
		return this == node;
	}
}
