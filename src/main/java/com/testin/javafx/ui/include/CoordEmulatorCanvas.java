/*
 * Draws a device screenshot, fitted and centred on a dark canvas, and turns primary-button
 * gestures on the image into JSON for the listener. Press starts a path, and drag extends it once
 * the pointer moves past 5 pixels. Release sends a swipe, a long press, a single tap after a 400
 * ms wait, or a double tap when a second click lands within that wait. Coordinates are fractions
 * of the image, so the image rectangle from the last redraw links drawing and input. An externally
 * set point list is drawn over the image as a path or tap marker.
 */
package com.testin.javafx.ui.include;

import com.alibaba.fastjson.JSONArray;
import com.testin.itestin.util.Point;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class CoordEmulatorCanvas extends Canvas {
	/**
	 * Hold time in milliseconds from which a non-drag release counts as a long press.
	 */
	private static final long LONG_PRESS_MS = 800;
	private final MouseEventListener listener;
	/**
	 * A tap is held back this long so that a following click can turn it into a double tap.
	 */
	private final PauseTransition clickDelay = new PauseTransition(Duration.millis(400));
	/**
	 * Volatile because these fields may be set from other threads and are read on the FX thread.
	 */
	private volatile int rotation;
	private volatile Image screenshot;
	private volatile List<Point> pointList;
	private volatile int touch;
	/**
	 * The image rectangle on the canvas in pixels, set by redraw and used to map mouse positions;
	 * it stays zero until a screenshot has been drawn.
	 */
	private double ix, iy, iw, ih;
	private long pressTime;
	private boolean dragging;
	private List<double[]> path = new ArrayList<double[]>();

	public CoordEmulatorCanvas(int width, int height, MouseEventListener listener) {
		super(width, height);
		this.listener = listener;
		addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			// A press outside the image, or with no screenshot, leaves path empty, so the drag and
			// release handlers ignore the gesture.
			if (e.getButton() != MouseButton.PRIMARY || screenshot == null || !inImage(e.getX(), e.getY()))
				return;
			pressTime = System.currentTimeMillis();
			dragging = false;
			path.clear();
			path.add(relative(e));
		});
		addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			if (path.isEmpty())
				return;
			double[] first = path.get(0), p = relative(e);
			// Distance from the press point in canvas pixels, computed as fractions times image
			// size. For example, a 0.01 move on a 500-pixel-wide image is 5 pixels and starts a
			// drag.
			if (Math.hypot((p[0] - first[0]) * iw, (p[1] - first[1]) * ih) >= 5)
				dragging = true;
			// Points before the threshold is crossed are dropped; once dragging, every move is
			// kept.
			if (dragging)
				path.add(p);
		});
		addEventHandler(MouseEvent.MOUSE_RELEASED, this::released);
		redraw();
	}

	private void released(MouseEvent e) {
		if (path.isEmpty())
			return;
		JSONArray json = new JSONArray();
		// Every message starts with a one-element array holding the rotation.
		json.add(point(rotation));
		double[] p = path.get(0);
		// A swipe is sent at once as a non-long event, in the form [[rotation],[x,y],...] with the
		// press point first.
		if (dragging) {
			for (double[] q : path)
				json.add(point(q[0], q[1]));
			path.clear();
			listener.onMouseEvent(json.toString(), false);
			return;
		}
		path.clear();
		long held = System.currentTimeMillis() - pressTime;
		// A long press adds [held ms] after the rotation, for example
		// [[1],[950],[0.5,0.25],[0.5,0.25],[0.5,0.25]].
		if (held >= LONG_PRESS_MS)
			json.add(point(held));
		// A tap repeats the press point three times.
		for (int i = 0; i < 3; i++)
			json.add(point(p[0], p[1]));
		if (held >= LONG_PRESS_MS) {
			listener.onMouseEvent(json.toString(), true);
		} else if (e.getClickCount() >= 2 && clickDelay.getStatus() == PauseTransition.Status.RUNNING) {
			clickDelay.stop();
			listener.onDoubleClickEvent(json.toString());
		} else {
			// Otherwise the tap is sent when the timer ends; setting the handler replaces any
			// earlier pending one.
			clickDelay.setOnFinished(f -> listener.onMouseEvent(json.toString(), false));
			clickDelay.playFromStart();
		}
	}

	private static JSONArray point(Object... values) {
		JSONArray a = new JSONArray();
		for (Object v : values)
			a.add(v instanceof Double ? (Object) (float) (Math.round((Double) v * 10000) / 10000.0) : v);
		return a;
	}

	private double[] relative(MouseEvent e) {
		// Maps a mouse position to fractions of the image, clamped to 0..1. For example, with ix
		// 100 and iw 400, x 300 gives 0.5.
		return new double[] { Math.max(0, Math.min(1, (e.getX() - ix) / iw)), Math.max(0, Math.min(1, (e.getY() - iy) / ih)) };
	}

	private boolean inImage(double x, double y) {
		return x >= ix && y >= iy && x <= ix + iw && y <= iy + ih;
	}

	public void setModel(int rotation, Image screenshot) {
		this.rotation = rotation;
		this.screenshot = screenshot;
		// The redraw is posted to the FX thread, so this may be called from any thread.
		Platform.runLater(this::redraw);
	}

	/**
	 * setPointList and setTouch do not redraw; drawPos does, on the calling thread.
	 */
	public void setPointList(List<Point> pointList) {
		this.pointList = pointList;
	}

	public void setTouch(int touch) {
		this.touch = touch;
	}

	public void drawPos(int touch) {
		this.touch = touch;
		redraw();
	}

	private void redraw() {
		GraphicsContext g = getGraphicsContext2D();
		g.setFill(Color.rgb(40, 40, 40));
		g.fillRect(0, 0, getWidth(), getHeight());
		Image img = screenshot;
		if (img == null)
			return;
		// Fits the whole image. For a 400 by 800 canvas and a 1080 by 1920 image, scale is
		// min(0.370, 0.417) = 0.370, which gives a 400 by 711 image at iy 44.
		double scale = Math.min(getWidth() / img.getWidth(), getHeight() / img.getHeight());
		iw = img.getWidth() * scale;
		ih = img.getHeight() * scale;
		ix = (getWidth() - iw) / 2;
		iy = (getHeight() - ih) / 2;
		g.drawImage(img, ix, iy, iw, ih);
		List<Point> points = pointList;
		if (points == null || points.isEmpty())
			return;
		g.setStroke(Color.RED);
		g.setFill(Color.rgb(255, 0, 0, 0.4));
		g.setLineWidth(3);
		Point first = points.get(0);
		// Point coordinates are used as fractions of the image, the same form that released sends.
		double fx = ix + first.x * iw, fy = iy + first.y * ih;
		// touch 0 draws the path with a dot at its end. Every mode rings the first point, and
		// touch 2 adds an outer ring.
		if (touch == 0) {
			for (int i = 1; i < points.size(); i++)
				g.strokeLine(ix + points.get(i - 1).x * iw, iy + points.get(i - 1).y * ih, ix + points.get(i).x * iw, iy + points.get(i).y * ih);
			Point last = points.get(points.size() - 1);
			g.fillOval(ix + last.x * iw - 6, iy + last.y * ih - 6, 12, 12);
		}
		g.strokeOval(fx - 10, fy - 10, 20, 20);
		if (touch == 2)
			g.strokeOval(fx - 18, fy - 18, 36, 36);
	}
}
