/*
 * Holds one loaded page: its class name, root node and Initializable controller. The class name
 * can be set but is never read through this type.
 */
package com.testin.javafx;

import javafx.fxml.Initializable;
import javafx.scene.Node;

public class PageInfo {
	private String clazz;
	private Node node;
	private Initializable controller;

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Initializable getController() {
		return controller;
	}

	public void setController(Initializable controller) {
		this.controller = controller;
	}
}
