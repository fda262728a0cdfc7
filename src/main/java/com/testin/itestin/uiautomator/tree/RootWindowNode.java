/*
 * Root of a parsed UI tree, holding only the screen rotation from the dump.
 */
package com.testin.itestin.uiautomator.tree;

public class RootWindowNode extends BasicTreeNode {

	public int rotation;

	public RootWindowNode(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public String toString() {
		return "window rotation=" + rotation;
	}
}
