/*
 * Shared helpers and process-wide flags: sleeping, simple string checks, a caller trace, and
 * factories that build each kind of recorded test action. The volatile fields hold screen-sync
 * state read and written across threads.
 */
package com.testin.itestin.util;

import com.testin.itestin.business.TestViewNode;
import com.testin.itestin.business.actions.ActionDrag;
import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.business.actions.ActionTouch;
import com.testin.itestin.business.actions.RemoteActionKey;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.actions.TestActionClick;
import com.testin.itestin.business.actions.TestActionDrag;
import com.testin.itestin.business.actions.TestActionInputkey;
import com.testin.itestin.business.actions.TestActionScreenshot;
import com.testin.itestin.business.actions.TestActionSleep;
import com.testin.itestin.uiautomator.tree.BasicTreeNode;

public class Utils {
	public static final long SCREENSHOT_INTERVAL = 500;
	public static final long WINDOW_INFO_FETCH_INTERVAL = 1000;
	public static final long FORCE_WINDOW_UPDATE_THRESHOLD = 10000;

	public static volatile long CURRENT_SCREENSHOT_TAKEN_TIME = 0;
	public static volatile String CURRENT_WINDOW_INFO_MD5 = "";
	public static volatile boolean IS_SYNCING_SCREEN = false;
	public static volatile boolean enableScreenEventDetector = false;

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption; the sleep
			// just ends early.
			Thread.currentThread().interrupt();
		}
	}

	public static void gc() {
		System.gc();
	}

	public static boolean isNumber(String str) {
		// Requires one or more ASCII digits and nothing else, so "-1", "1.5" and "" all give
		// false.
		return str != null && str.matches("\\d+");
	}

	public static boolean isWindowInfoValid(String windowInfo) {
		// Checks only that the text starts the way an XML declaration does.
		return windowInfo != null && windowInfo.startsWith("<?");
	}

	public static String getCalleeNames() {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		// Skips getStackTrace and this method, listing callers nearest first, e.g. " <- a.B.run <-
		// a.C.main".
		for (int i = 2; i < stack.length; i++) {
			sb.append(" <- ").append(stack[i].getClassName()).append('.').append(stack[i].getMethodName());
		}
		return sb.toString();
	}

	public static TestAction generateRemoteKeyAction(String keyName) {
		RemoteActionKey action = new RemoteActionKey();
		// Remote key actions always use the press rule.
		action.setRule(ActionRule.press);
		action.setKeyName(keyName);
		return action;
	}

	/**
	 * Click and drag actions target a view node built from the tree node, along with the given
	 * rule and rotation.
	 */
	public static TestAction generateClickAction(ActionRule rule, int rotation, BasicTreeNode node) {
		TestActionClick action = new TestActionClick();
		action.setRule(rule);
		action.setRotation(rotation);
		action.setViewNode(TestViewNode.Factory.getInstance(node));
		return action;
	}

	public static TestAction generateDragInNodeAction(ActionRule rule, int rotation, BasicTreeNode node) {
		TestActionDrag action = new TestActionDrag();
		action.setRule(rule);
		action.setRotation(rotation);
		action.setViewNode(TestViewNode.Factory.getInstance(node));
		return action;
	}

	/**
	 * Parameters come as both X values, then both Y values, as in Scroller.drag. No rule is set.
	 */
	public static TestAction generateDragOnScreenAction(int rotation, float fromX, float toX, float fromY, float toY) {
		ActionDrag action = new ActionDrag();
		action.setRotation(rotation);
		action.setFromX(fromX);
		action.setToX(toX);
		action.setFromY(fromY);
		action.setToY(toY);
		return action;
	}

	public static TestAction generateTouchOnScreenAction(int rotation, float x, float y) {
		ActionTouch action = new ActionTouch();
		// Screen touches always use the tap rule.
		action.setRule(ActionRule.tap);
		action.setRotation(rotation);
		action.setX(x);
		action.setY(y);
		return action;
	}

	public static TestAction generateInputkeyAction(ActionRule rule, String keyName) {
		TestActionInputkey action = new TestActionInputkey();
		action.setRule(rule);
		action.setKeyName(keyName);
		return action;
	}

	public static TestAction generateSleepAction(int ms) {
		TestActionSleep action = new TestActionSleep();
		// ms is passed through unchanged as the sleep length.
		action.setSleep(ms);
		return action;
	}

	/**
	 * The action carries only the image name; no rule or rotation is set.
	 */
	public static TestAction generateAutoScreenshot(String imageName) {
		TestActionScreenshot action = new TestActionScreenshot();
		action.setImageName(imageName);
		return action;
	}
}
