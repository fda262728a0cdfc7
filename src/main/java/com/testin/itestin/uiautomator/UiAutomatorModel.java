/*
 * Parses a UI hierarchy dump into a tree and finds the node under a screen point. The root keeps
 * the rotation attribute, and each nested node element becomes a UiNode carrying all its
 * attributes. Other elements and text are skipped together with everything inside them.
 */
package com.testin.itestin.uiautomator;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.RootWindowNode;
import com.testin.itestin.uiautomator.tree.UiNode;

public class UiAutomatorModel {

	private final RootWindowNode root;

	public UiAutomatorModel(String windowXml) {
		try {
			Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(windowXml))).getDocumentElement();
			String r = e.getAttribute("rotation");
			// A missing rotation attribute reads as an empty string and means 0.
			root = new RootWindowNode(r.isEmpty() ? 0 : Integer.parseInt(r));
			addChildren(root, e);
		} catch (Exception e) {
			// Any parse or number error surfaces as IllegalArgumentException with the original
			// cause.
			throw new IllegalArgumentException("Invalid window xml: " + e.getMessage(), e);
		}
	}

	private static void addChildren(BasicTreeNode parent, Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "node".equals(n.getNodeName())) {
				Map<String, String> attrs = new HashMap<String, String>();
				NamedNodeMap map = n.getAttributes();
				for (int i = 0; i < map.getLength(); i++) {
					attrs.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
				}
				UiNode child = new UiNode(attrs);
				parent.addChild(child);
				addChildren(child, (Element) n);
			}
		}
	}

	public BasicTreeNode getXmlRootNode() {
		return root;
	}

	public BasicTreeNode getSelectedNodeByCoordinates(double x, double y) {
		return find(root, x, y, null);
	}

	/**
	 * Depth-first search for the smallest UiNode containing the point; the root itself is never a
	 * candidate, and null means no match. Bounds include the left and top edges but exclude the
	 * right and bottom. Equal areas go to the node visited later, e.g. a child with its parent's
	 * bounds wins. Areas are compared as long, so large bounds cannot overflow int.
	 */
	private static BasicTreeNode find(BasicTreeNode node, double x, double y, BasicTreeNode best) {
		if (node instanceof UiNode && x >= node.x && x < node.x + node.width && y >= node.y && y < node.y + node.height
				&& (best == null || (long) node.width * node.height <= (long) best.width * best.height)) {
			best = node;
		}
		for (BasicTreeNode child : node.getChildren()) {
			best = find(child, x, y, best);
		}
		return best;
	}
}
