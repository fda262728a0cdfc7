/*
 * Checks whether a window XML dump holds a node that matches a recorded selector, using a
 * depth-first search from the root that stops at the first match.
 */
package com.testin.itestin.business;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import com.testin.itestin.uiautomator.UiAutomatorModel;
import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.UiNode;

public class UiNodeSelector {

	static Logger log = Logger.getLogger(UiNodeSelector.class);

	/**
	 * An IllegalArgumentException while building the model gives false, the same result as no
	 * match.
	 */
	public static boolean findSelectUiNode(String windowXml, String xpath, String clazz, String text) {
		try {
			return find(new UiAutomatorModel(windowXml).getXmlRootNode(), xpath, clazz, text);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	private static boolean find(BasicTreeNode node, String xpath, String clazz, String text) {
		if (node instanceof UiNode) {
			UiNode n = (UiNode) node;
			// A node matches on an equal xpath alone. Otherwise it needs non-empty text equal to
			// the node's text and an equal class, where StringUtils.equals counts two nulls as
			// equal.
			if (xpath != null && xpath.equals(n.getAttribute("xpath"))
					|| StringUtils.isNotEmpty(text) && text.equals(n.getAttribute("text")) && StringUtils.equals(clazz, n.getAttribute("class"))) {
				return true;
			}
		}
		for (BasicTreeNode child : node.getChildren()) {
			if (find(child, xpath, clazz, text)) {
				return true;
			}
		}
		return false;
	}
}
