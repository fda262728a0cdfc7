/*
 * Shows a fitted, centred device screenshot and maps mouse input on it to device coordinates.
 * Moving the mouse outlines the UI node under it in red, and a right press selects a node and
 * outlines it in blue. A left press and release sends a click or drag to the listener as fractions
 * of the image, to the local or remote handler depending on insideApp. Node lookup and outlines
 * use screenshot pixels, converted through scale and the offsets set by redraw.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.uiautomator.UiAutomatorModel;
import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.UiNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

public class EmulatorCanvas extends Canvas {

	/**
	 * Coordinates are fractions of the screenshot in 0..1 with four decimals; drags pass both x
	 * values before both y values.
	 */
	public interface MouseEventListener {
		void onRemoteClick(int orientation, double x, double y);

		void onRemoteDrag(int orientation, float fromX, float toX, float fromY, float toY);

		void onLocalClick(int orientation, double x, double y);

		void onLocalDrag(int orientation, float fromX, float toX, float fromY, float toY);
	}

	/**
	 * Matches bounds such as "[0,100][540,300]": left, top, right and bottom in screenshot pixels,
	 * with negatives allowed.
	 */
	private static final Pattern BOUNDS = Pattern.compile("\\[(-?\\d+),(-?\\d+)\\]\\[(-?\\d+),(-?\\d+)\\]");
	private final MouseEventListener listener;
	/**
	 * Set from other threads by setModel and updateTreeSelection, and read on the FX thread.
	 */
	private volatile boolean insideApp;
	private volatile int rotation;
	private volatile Image screenshot;
	private volatile UiAutomatorModel model;
	private volatile BasicTreeNode selectedNode;
	/**
	 * Touched only on the FX thread, by the mouse handlers and redraw.
	 */
	private BasicTreeNode hoverNode;
	/**
	 * The image rectangle and the screenshot-to-canvas scale from the last redraw.
	 */
	private double ix, iy, iw, ih, scale;
	/**
	 * The press position is kept so the release can tell a click from a drag and check that the
	 * gesture began on the image.
	 */
	private double pressX, pressY;

	public EmulatorCanvas(int width, int height, MouseEventListener listener) {
		super(width, height);
		this.listener = listener;
		addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
			hoverNode = nodeAt(e.getX(), e.getY());
			redraw();
		});
		addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
			hoverNode = null;
			redraw();
		});
		addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			pressX = e.getX();
			pressY = e.getY();
			if (e.getButton() == MouseButton.SECONDARY) {
				// A right press may select nothing: outside the image, or with no UI model, it
				// clears the selection.
				selectedNode = nodeAt(e.getX(), e.getY());
				redraw();
			}
		});
		addEventHandler(MouseEvent.MOUSE_RELEASED, this::released);
		redraw();
	}

	public void setModel(boolean insideApp, int rotation, Image screenshot) {
		// Without a UI model, hovering and selecting find no node.
		setModel(insideApp, rotation, null, screenshot);
	}

	public void setModel(boolean insideApp, int rotation, UiAutomatorModel model, Image screenshot) {
		this.insideApp = insideApp;
		this.rotation = rotation;
		this.model = model;
		this.screenshot = screenshot;
		Platform.runLater(this::redraw);
	}

	public BasicTreeNode getSelectedNode() {
		return selectedNode;
	}

	public void updateTreeSelection(BasicTreeNode node) {
		selectedNode = node;
		Platform.runLater(this::redraw);
	}

	private void released(MouseEvent e) {
		// Only left-button gestures that began on the image count. The release may end outside the
		// image, and its position is then clamped to the edge.
		if (e.getButton() != MouseButton.PRIMARY || screenshot == null || !inImage(pressX, pressY))
			return;
		int r = rotation;
		float fx = fraction(pressX - ix, iw), fy = fraction(pressY - iy, ih);
		// A move of under 5 canvas pixels counts as a click at the press point; a longer move is a
		// drag from press to release.
		if (Math.hypot(e.getX() - pressX, e.getY() - pressY) < 5) {
			if (insideApp)
				listener.onLocalClick(r, fx, fy);
			else
				listener.onRemoteClick(r, fx, fy);
		} else {
			float tx = fraction(e.getX() - ix, iw), ty = fraction(e.getY() - iy, ih);
			if (insideApp)
				listener.onLocalDrag(r, fx, tx, fy, ty);
			else
				listener.onRemoteDrag(r, fx, tx, fy, ty);
		}
	}

	private static float fraction(double v, double size) {
		// Clamps to 0..1 and rounds to four decimals. For example, v 150 on size 400 gives 0.375,
		// and v -20 gives 0.
		return Math.round(Math.max(0, Math.min(1, v / size)) * 10000) / 10000f;
	}

	private boolean inImage(double x, double y) {
		return x >= ix && y >= iy && x <= ix + iw && y <= iy + ih;
	}

	private BasicTreeNode nodeAt(double x, double y) {
		UiAutomatorModel m = model;
		if (m == null || screenshot == null || !inImage(x, y))
			return null;
		// Dividing by scale turns canvas offsets into screenshot pixels. For example, x 110 with
		// ix 10 and scale 0.5 is pixel 200.
		return m.getSelectedNodeByCoordinates((x - ix) / scale, (y - iy) / scale);
	}

	private void redraw() {
		GraphicsContext g = getGraphicsContext2D();
		g.setFill(Color.rgb(40, 40, 40));
		g.fillRect(0, 0, getWidth(), getHeight());
		Image img = screenshot;
		if (img == null)
			return;
		// Uses the smaller of the width and height ratios so the whole image stays visible,
		// centred on the canvas.
		scale = Math.min(getWidth() / img.getWidth(), getHeight() / img.getHeight());
		iw = img.getWidth() * scale;
		ih = img.getHeight() * scale;
		ix = (getWidth() - iw) / 2;
		iy = (getHeight() - ih) / 2;
		g.drawImage(img, ix, iy, iw, ih);
		mark(g, hoverNode, Color.RED, 1.5);
		// The selection is drawn after the hover so its blue outline lies on top.
		mark(g, selectedNode, Color.DODGERBLUE, 3);
	}

	private void mark(GraphicsContext g, BasicTreeNode node, Color color, double width) {
		// Only a UiNode carries attributes; any other node, and null, draws nothing.
		if (!(node instanceof UiNode))
			return;
		String bounds = ((UiNode) node).getAttribute("bounds");
		// Missing or malformed bounds draw nothing.
		Matcher m = BOUNDS.matcher(bounds == null ? "" : bounds);
		if (!m.find())
			return;
		double x1 = Double.parseDouble(m.group(1)), y1 = Double.parseDouble(m.group(2));
		double x2 = Double.parseDouble(m.group(3)), y2 = Double.parseDouble(m.group(4));
		g.setStroke(color);
		g.setLineWidth(width);
		// Bounds "[0,100][540,300]" with scale 0.5, ix 10 and iy 0 draw a 270 by 100 rectangle at
		// 10, 50.
		g.strokeRect(ix + x1 * scale, iy + y1 * scale, (x2 - x1) * scale, (y2 - y1) * scale);
	}
}
