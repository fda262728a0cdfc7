/*
 * Builds a small UI hierarchy dump as XML and checks that UiAutomatorModel picks the smallest node
 * whose bounds contain a point. It also checks that malformed XML is rejected with
 * IllegalArgumentException.
 */
package com.testin.itestin.uiautomator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.testin.itestin.uiautomator.tree.BasicTreeNode;

import org.junit.Test;

public class UiAutomatorModelTest {
	/**
	 * Emits one node element with empty text; a null inner gives a self-closing tag, otherwise the
	 * children are nested inside.
	 */
	static String node(String cls, String bounds, String inner) {
		return "<node class=\"" + cls + "\" text=\"\" bounds=\"" + bounds + "\"" + (inner == null ? "/>" : ">" + inner + "</node>");
	}

	@Test
	public void selectsSmallestNodeUnderPoint() {
		UiAutomatorModel m = new UiAutomatorModel("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"1\">"
				+ node("Frame", "[0,0][480,800]", node("List", "[0,100][480,700]", node("Row", "[0,100][480,200]", node("Button", "[20,120][120,180]", null))
						+ node("Row2", "[0,100][480,200]", null) + node("NoBounds", "", null))) + "</hierarchy>");
		assertEquals("Button", cls(m.getSelectedNodeByCoordinates(20, 120))); // inside, on the top-left edge
		assertEquals("Row2", cls(m.getSelectedNodeByCoordinates(120, 150))); // the right edge is outside the button; equal rows: the later one
		// (240,400) lies inside the list but below both rows, which span y 100 to 200, so the list
		// is the smallest hit.
		assertEquals("List", cls(m.getSelectedNodeByCoordinates(240, 400)));
		assertEquals("Frame", cls(m.getSelectedNodeByCoordinates(0, 799)));
		// x 480 is the frame's right edge, which counts as outside, and x -1 is left of every
		// node, so neither point finds a node.
		assertNull(m.getSelectedNodeByCoordinates(480, 10));
		assertNull(m.getSelectedNodeByCoordinates(-1, 10));
		try {
			new UiAutomatorModel("<hierarchy><node");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Casts to UiNode to read back the class attribute the node was built with.
	 */
	static String cls(BasicTreeNode n) {
		return ((com.testin.itestin.uiautomator.tree.UiNode) n).getAttribute("class");
	}
}
