/*
 * Drives a device emulator pane: it mirrors the device screen on an EmulatorCanvas and turns
 * clicks, drags, button presses and context-menu choices into TestAction objects. Each action is
 * run on the device when it targets one, then posted to the script view with a Message of status
 * 773. Device and recorder events arrive as Messages on a Handler that the constructor registers
 * with UIController; they switch recording and replay on and off and trigger screen syncs. Screen
 * syncs and action dispatch run on ThreadPool threads. A sync request that arrives while the
 * shared Utils.IS_SYNCING_SCREEN flag is set is dropped, not queued.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.business.TestViewNode;
import com.testin.itestin.business.UiNodeSelector;
import com.testin.itestin.business.actions.ActionDrag;
import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.business.actions.ActionTouch;
import com.testin.itestin.business.actions.ActionType;
import com.testin.itestin.business.actions.RemoteActionKey;
import com.testin.itestin.business.actions.RemoteActionType;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.actions.TestActionAssert;
import com.testin.itestin.business.actions.TestActionCheck;
import com.testin.itestin.business.actions.TestActionClick;
import com.testin.itestin.business.actions.TestActionDrag;
import com.testin.itestin.business.actions.TestActionInputkey;
import com.testin.itestin.business.actions.TestActionInputtext;
import com.testin.itestin.business.actions.TestActionScreenshot;
import com.testin.itestin.business.actions.TestActionSleep;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.uiautomator.UiAutomatorModel;
import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.RootWindowNode;
import com.testin.itestin.uiautomator.tree.UiNode;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.InputDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Acts both as the FXML controller and as the canvas's MouseEventListener, so taps and drags on
 * the canvas come back through the onRemote and onLocal callbacks below.
 */
public class EmulatorController extends AnchorPane implements Initializable, EmulatorCanvas.MouseEventListener {
	@FXML AnchorPane emulator;
	@FXML AnchorPane emulatorToolBar;
	@FXML Button btnMenu;
	@FXML Button btnBack;
	@FXML Button btnScreenShot;
	@FXML AnchorPane emulatorMobile;
	static Logger log = Logger.getLogger(EmulatorController.class);
	/**
	 * Starts at -1, so the first sync calls updateDisplayWH unless the shell itself reports -1.
	 */
	private int mLastRotation = -1;
	/**
	 * Set and cleared by the replay start and stop messages; the refresh loop and the screenshot
	 * message read it on other threads.
	 */
	private boolean isReplaying;
	/**
	 * Replaced on every sync that carries window info; getLocalRotation reads the rotation from
	 * its root node.
	 */
	private UiAutomatorModel mModel;
	private EmulatorCanvas canvas;
	/**
	 * Filled with menuItems in initContextMenu and shown by showContextMenu only while recording.
	 */
	private ContextMenu contextMenu = new ContextMenu();
	private List<MenuItem> menuItems = null;
	/**
	 * These six items are kept in fields so that showContextMenu can enable or disable them for
	 * the selected node.
	 */
	private MenuItem checkItem;
	private MenuItem uncheckItem;
	private MenuItem usernameItem;
	private MenuItem textItem;
	private MenuItem pwdItem;
	private MenuItem randomItem;
	/**
	 * Counts takeScreenShot calls for the debug log, including calls that got no image.
	 */
	private int screenshotCount = 0;
	/**
	 * Only numbers the names of window-info sync threads.
	 */
	private int thread_count = 0;

	/**
	 * The handler field initializer runs before this body, so the Handler registered here is
	 * already built. Menu items must exist before initialize hands them to the context menu. The
	 * refresh loop starts here.
	 */
	public EmulatorController() {
		createMenuItems();
		UIController.setEmulatorHandler(handler);
		refreshScreen();
	}
	
	/**
	 * Each item's id is the key that handleMenuItem dispatches on, and separators carry none. The
	 * constructor is the only caller, so the list is built once.
	 */
	private void createMenuItems() {
		if (menuItems == null) {
			menuItems = new ArrayList<MenuItem>();
		}
		
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems1"), "click")); //单击
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.doubleclick"), "doubleclick")); //双击
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems2"), "longclick")); //长按
		menuItems.add(makeSeparatorMenuItem());
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems3"), "updrag")); //向上拖
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems4"), "downdrag")); //向下拖
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems5"), "leftdrag")); //向左拖
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems6"), "rightdrag")); //向右拖
		
		menuItems.add(makeSeparatorMenuItem());
		menuItems.add(checkItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems7"), "check")); //勾选
		menuItems.add(uncheckItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems8"), "uncheck")); //取消勾选
		
		
		menuItems.add(makeSeparatorMenuItem());
		menuItems.add(textItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems9"), "text")); //文本输入
		menuItems.add(usernameItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems10"), "username")); //录入用户名
		menuItems.add(pwdItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems11"), "password")); //录入密码
		menuItems.add(randomItem = makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems12"), "randomtext")); //随机录入字符串
		
		menuItems.add(makeSeparatorMenuItem());
		menuItems.add(makeMenuItem(Main.getInternationalString("emulatorcontroller.menuitems13"), "assert")); //断言
	}
	
	/**
	 * The text is the localized label shown to the user, and the id is the value handleMenuItem
	 * compares against.
	 */
	private MenuItem makeMenuItem(String text, String id) {
		MenuItem menuItem = new MenuItem();
		menuItem.setId(id);
		menuItem.setText(text);
		menuItem.setStyle("-fx-font-size: 12px;-fx-font-family: \"Microsoft Yahei\",Tahoma,Arial,Helvetica,STHeiti;-fx-padding:0px 50px 0px 0px;");
		return menuItem;
	}
	
	private SeparatorMenuItem makeSeparatorMenuItem() {
		return new SeparatorMenuItem();
	}
	
	/**
	 * Called when recording stops. It appends a 3000 ms sleep step to the script view and, when
	 * auto screenshots are on, a screenshot step with the next auto image name. Neither step is
	 * run on the device.
	 */
	private void addLastTakeScreen() {
		TestAction sleepAction = generateTestAction(ActionType.sleep, ActionRule.none, null, null, null, null, 3000);
		Message tableMsg = new Message();
		tableMsg.setStatus(773);
		tableMsg.setContent(sleepAction);
		UIController.getScriptShowHandler().sendMessage(tableMsg);
		Utils.sleep(10);
		if (StatusMgt.isAutoScreenShot()) {
			TestAction takeScreenAction = generateTestAction(ActionType.screenshot, ActionRule.none, null, null, null, UIController.getNextAutoImgName(), 0);
			tableMsg = new Message();
			tableMsg.setStatus(773);
			tableMsg.setContent(takeScreenAction);
			UIController.getScriptShowHandler().sendMessage(tableMsg);
			Utils.sleep(10);
		}
	}
	
	/**
	 * Returns the rotation recorded in the last window-info model, or 0 when no model exists yet
	 * or its root is not a RootWindowNode. Click, drag and assert actions store this value.
	 */
	private int getLocalRotation() {
		if (mModel != null) {
			BasicTreeNode rootNode = mModel.getXmlRootNode();
	        if (rootNode instanceof RootWindowNode) {
	        	return ((RootWindowNode)rootNode).rotation;
	        }
		}
        return 0;
	}
	
	/**
	 * Callers pass the current rotation as the flag. Returns null when the device is not ready or
	 * the shell returns no bytes, and in the second case the count and the log still run.
	 */
	private Image takeScreenShot(int flag) {
		if (!DevicesManager.isDeviceOK()) return null;
		long t1 = System.currentTimeMillis();
        Image screenshot = null;
        byte[] imagedata = DevicesManager.getShell().getScreenshot(flag);
        if (imagedata != null) {
        	screenshot = new Image(new ByteArrayInputStream(imagedata));
        }
        long t2 = System.currentTimeMillis();
        this.screenshotCount += 1;
        log.debug("Screenshot taken. " + (t2 - t1) + " ms used." + " Count: " + this.screenshotCount);
        return screenshot;
	}
	
	/**
	 * Syncs the screenshot without a UI tree. It serves clear-screen, replay start, replays and
	 * the periodic refresh. It is synchronized, so the check and the set of the flag cannot
	 * interleave between two callers on this controller.
	 */
	private synchronized void syncScreen() {
		if (Utils.IS_SYNCING_SCREEN) {
			log.info("A thread is syncing screen, ignore this request.");
			return;
		}
		// The flag is set before the thread is queued and cleared only in the thread's finally, so
		// later requests are ignored until the screenshot finishes or fails.
		Utils.IS_SYNCING_SCREEN = true;
		Thread t = new Thread("SyncScreen-No-WindowInfo") {
			public void run() {
				log.debug("Calling syncScreen without window info.");
				try {
					if (DevicesManager.isDeviceOK()) {
						int rotation = DevicesManager.getShell().getRotation();
						// The display size is recomputed only when the rotation changes, for
						// example on a switch from 0 to 1, not on every frame.
						if (mLastRotation != rotation) {
							mLastRotation = rotation;
							DevicesManager.getShell().updateDisplayWH(rotation);
						}
						// Gives the canvas no UI model, only the inside-app state, the rotation
						// and the new image, then clears the tree selection.
						canvas.setModel(StatusMgt.isInsideApp(),
								rotation,
								takeScreenShot(rotation));
						canvas.updateTreeSelection(null);
					}
				} 
				catch (Exception e) {
					log.error(String.format("UpdateEmulatorDisplay-NoWindowInfo error. %s", e.getMessage()), e);
				} 
				finally {
					// Cleared in finally so that an exception in the shell or canvas cannot leave
					// every later sync ignored.
					Utils.IS_SYNCING_SCREEN = false;
					Utils.gc();
				}
			}
		};
		ThreadPool.execute(t);
	}
	
	/**
	 * Used while recording. It builds a new UiAutomatorModel from the window info and gives it to
	 * the canvas with a fresh screenshot. Window info that Utils rejects is dropped before the
	 * busy flag is checked or set.
	 */
	private synchronized void syncScreen(final String windowInfo) {
		if (!Utils.isWindowInfoValid(windowInfo)) {
			log.debug("Window Info is invalid, ignore this request.");
			return;
		}
		if (Utils.IS_SYNCING_SCREEN) {
			log.debug("A thread is sync screen, IGNORE this request.");
			return;
		}
		Utils.IS_SYNCING_SCREEN = true;
		thread_count++;
		Thread t = new Thread(String.format("SyncScreen-%d", thread_count)) {
			public void run() {
				try {
					log.debug("Syncing Screen");
					BasicTreeNode mSelectedNode = canvas.getSelectedNode();
					if (mSelectedNode != null) {
						String xpath = ((UiNode)mSelectedNode).getAttribute("xpath");
						String clazz = ((UiNode)mSelectedNode).getAttribute("class");
						String text = ((UiNode)mSelectedNode).getAttribute("text");
						if (text == null) text = "";
						if (!UiNodeSelector.findSelectUiNode(windowInfo, xpath, clazz, text)) mSelectedNode = null;
					}

					// Built before the device check, so getLocalRotation sees the new tree even
					// when no screenshot can be taken.
					mModel = new UiAutomatorModel(windowInfo);

					if (DevicesManager.isDeviceOK()) {
						int rotation = DevicesManager.getShell().getRotation();
						if (mLastRotation != rotation) {
							mLastRotation = rotation;
							DevicesManager.getShell().updateDisplayWH(rotation);
						}
						canvas.setModel(StatusMgt.isInsideApp(),
								rotation,
								mModel,
								takeScreenShot(rotation));
					}
					Utils.gc();
				} finally {
					// This method has no catch. An exception still clears the flag here but
					// propagates out of run.
					Utils.IS_SYNCING_SCREEN = false;
					Utils.gc();
				}
			}
		};
		ThreadPool.execute(t);
	}
	
	/**
	 * Clearing the screen is a plain sync with no UI tree, which drops any node overlay from the
	 * canvas.
	 */
	private void handleClearScreen() {
		log.debug("Clear screen.");
		syncScreen();
	}
	
	/**
	 * A single handler on the menu receives the action events of all items. It must run after
	 * createMenuItems, which the constructor guarantees.
	 */
	private void initContextMenu() {
		log.info("Init context menu.");
		contextMenu.setOnAction(new EventHandler<ActionEvent>(){

			@Override
			public void handle(ActionEvent event) {
				// The event target is the item the user picked, and its id chooses the action. The
				// menu is hidden after the action is built, so dialogs opened by handleMenuItem
				// appear while it is still showing.
				MenuItem item = (MenuItem) event.getTarget();
				handleMenuItem(item.getId());
				hideContextMenu();
			}
		});
		contextMenu.getItems().addAll(menuItems);
	}
	
	/**
	 * Builds one TestAction from a menu id and the node currently selected on the canvas, then
	 * dispatches it. Input dialogs run on the calling FX thread and block until answered, and
	 * Cancel leaves the action null so nothing is sent.
	 */
	private void handleMenuItem(String id) {
		log.info(String.format("Menu item with id#%s triggered.", id));
		if (id == null) {
			return;
		}
		
		// With no node selected, getAttribute throws, the catch logs it, and editable stays false,
		// so text entries take the remote path below.
		BasicTreeNode mSelectedNode = canvas.getSelectedNode();
		UiNode selectedUiNode = (UiNode) mSelectedNode;
		boolean editable = false;
		try {
			editable = Boolean.parseBoolean(selectedUiNode.getAttribute("editable"));
		} catch (Exception e) {
			log.error(String.format("Menu item with id#%s editable not found.", id), e);
		}
		
		TestAction action = null;
		if (id.equals("click")) { //单击
			action = generateTestAction(ActionType.click, ActionRule.shortaction, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("doubleclick")) { //双击
			action = generateTestAction(ActionType.click, ActionRule.doubleaction, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("longclick")) { //长按
			action = generateTestAction(ActionType.click, ActionRule.longaction, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("updrag")) { //向上拖动
			action = generateTestAction(ActionType.drag, ActionRule.up, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("downdrag")) { //向下拖动
			action = generateTestAction(ActionType.drag, ActionRule.down, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("leftdrag")) { //向左拖动
			action = generateTestAction(ActionType.drag, ActionRule.left, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("rightdrag")) { //向右拖动
			action = generateTestAction(ActionType.drag, ActionRule.right, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("check")) { //勾选
			action = generateTestAction(ActionType.check, ActionRule.check, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("uncheck")) { //取消勾选
			action = generateTestAction(ActionType.check, ActionRule.uncheck, mSelectedNode, null, null, null, 0);
		}
		else if (id.equals("text")) { //文本输入
			DialogResponse response = InputDialog.show(Main.getInternationalString("emulatorcontroller.handlemenuitem.inputtext"), "");
			if (response.option == DialogResponse.Options.OK) {
				String value = response.value;
				if (editable) { // 前台录入
					action = generateTestAction(ActionType.inputtext, ActionRule.text, mSelectedNode, value, null, null, 0);
				} else { // 后台录入
					action = recordRemoteActionType(ActionRule.text, value);
				}
			}
		}
		else if (id.equals("username")) { // 录入用户名
			DialogResponse response = InputDialog.show(Main.getInternationalString("emulatorcontroller.handlemenuitem.inputusername"), "");
			if (response.option == DialogResponse.Options.OK) {
				String value = response.value;
				if (editable) { // 前台录入
					action = generateTestAction(ActionType.inputtext, ActionRule.username, mSelectedNode, value, null, null, 0);
				} else { // 后台录入
					action = recordRemoteActionType(ActionRule.username, value);
				}
			}
		}
		else if (id.equals("password")) { // 录入密码
			DialogResponse response = InputDialog.show(Main.getInternationalString("emulatorcontroller.handlemenuitem.inputpassword"), "");
			if (response.option == DialogResponse.Options.OK) {
				String value = response.value;
				if (editable) { // 前台录入
					action = generateTestAction(ActionType.inputtext, ActionRule.password, mSelectedNode, value, null, null, 0);
				} else { // 后台录入
					action = recordRemoteActionType(ActionRule.password, value);
				}
			}
		}
		else if (id.equals("randomtext")) { // 随机录入字符串
			DialogResponse response = InputDialog.show(Main.getInternationalString("emulatorcontroller.handlemenuitem.inputtextlength"), "4");
			if (response.option == DialogResponse.Options.OK) {
				String value = response.value;
				if (editable) { // 前台
					action = generateTestAction(ActionType.inputtext, ActionRule.randomtext, mSelectedNode, value, null, null, 0);
				} else { // 后台
					action = recordRemoteActionType(ActionRule.randomtext, value);
				}
			}
		}
		else if (id.equals("assert")) { // 断言
			if (mSelectedNode != null) {
				UiNode node = (UiNode) mSelectedNode;
				String text = node.getAttribute("text");	
				if (text != null && !text.equals("")) {
					action = generateTestAction(ActionType.assertfor, ActionRule.waittext, mSelectedNode, text, null, null, 0);
				} else {
					action = generateTestAction(ActionType.assertfor, ActionRule.waitwidget, mSelectedNode, null, null, null, 0);
				}
			}
		}
		// Actions whose show() text is empty are dropped here and never reach the device or the
		// script.
		if (action != null && StringUtils.isNotEmpty(action.show()))
			this.sendTestAction(action);
	}

	/**
	 * Used for taps reported by the canvas. The coordinates are stored as given, together with the
	 * orientation the canvas passed.
	 */
	private TestAction recordActionTouch(ActionType actionOption, ActionRule rule, int rotation, float x, float y) {
		ActionTouch action = new ActionTouch();
		action.setAction(actionOption);
		action.setRule(rule);
		action.setRotation(rotation);
		action.setX(x);
		action.setY(y);
		return action;
	}
	
	/**
	 * The parameters come in the order fromX, toX, fromY, toY, which the drag callbacks below
	 * follow. They do not come as two x,y pairs.
	 */
	private TestAction recordActionDrag(ActionType actionOption, ActionRule rule, int rotation, float fromX, float toX, float fromY, float toY) {
		ActionDrag action = new ActionDrag();
		action.setAction(actionOption);
		action.setRule(rule);
		action.setRotation(rotation);
		action.setFromX(fromX);
		action.setToX(toX);
		action.setFromY(fromY);
		action.setToY(toY);
		return action;
	}
	
	/**
	 * Builds a hardware-key press that carries no node or rotation. Menu and Back use it outside
	 * the app, and Camera uses it always.
	 */
	private TestAction recordRemoteActionKey(ActionRule rule, String keyName) {
		RemoteActionKey action = new RemoteActionKey();
		action.setAction(ActionType.remote_key);
		action.setRule(rule);
		action.setKeyName(keyName);
		return action;
	}
	
	/**
	 * For randomtext, the text is a length string such as "4". It is stored both as len, 4, and as
	 * text, "4". Other rules store only the text.
	 */
	private TestAction recordRemoteActionType(ActionRule rule, String text) {
		RemoteActionType action = new RemoteActionType();
		action.setAction(ActionType.remote_type);
		action.setRule(rule);
		if (rule == ActionRule.randomtext) {
			action.setLen(Integer.parseInt(text));
			action.setText(text);
		} else {
			action.setText(text);
		}
		return action;
	}

	/**
	 * Maps an ActionType to its TestAction subclass. Only click, drag and assertfor record the
	 * rotation. Only the types that act on a node wrap selectUiNode through TestViewNode.Factory.
	 * Screenshot and sleep always use rule none. Any type without a case, such as the remote and
	 * touch types, returns null.
	 */
	private TestAction generateTestAction(ActionType action, ActionRule rule, BasicTreeNode selectUiNode, String text, String keyName, String imgName, int sleep) {
		TestAction testAction = null;
		int rotation = getLocalRotation();
		switch(action) {
			case click:
				TestActionClick action_click = new TestActionClick();
				action_click.setAction(ActionType.click);
				action_click.setRule(rule);
				action_click.setRotation(rotation);
				action_click.setViewNode(TestViewNode.Factory.getInstance(selectUiNode));
				testAction = action_click;
				break;
			case drag:
				TestActionDrag action_drag = new TestActionDrag();
				action_drag.setAction(ActionType.drag);
				action_drag.setRule(rule);
				action_drag.setRotation(rotation);
				action_drag.setViewNode(TestViewNode.Factory.getInstance(selectUiNode));
				testAction = action_drag;
				break;
			case check:
				TestActionCheck action_check = new TestActionCheck();
				action_check.setAction(ActionType.check);
				action_check.setRule(rule);
				action_check.setViewNode(TestViewNode.Factory.getInstance(selectUiNode));
				testAction = action_check;
				break;
			case inputkey:
				TestActionInputkey action_inputkey = new TestActionInputkey();
				action_inputkey.setAction(ActionType.inputkey);
				action_inputkey.setRule(rule);
				action_inputkey.setKeyName(keyName);
				testAction = action_inputkey;
				break;
			case inputtext:
				TestActionInputtext action_inputtext = new TestActionInputtext();
				action_inputtext.setAction(ActionType.inputtext);
				action_inputtext.setRule(rule);
				// Only randomtext reads a length from text. The text is stored in every case.
				if (rule == ActionRule.randomtext) {
					action_inputtext.setLen(Integer.parseInt(text));
				}					
				action_inputtext.setText(text);
				action_inputtext.setViewNode(TestViewNode.Factory.getInstance(selectUiNode));
				testAction = action_inputtext;
				break;
			case screenshot:
				TestActionScreenshot action_screenshot = new TestActionScreenshot();
				action_screenshot.setAction(ActionType.screenshot);
				action_screenshot.setRule(ActionRule.none);
				action_screenshot.setImageName(imgName);
				testAction = action_screenshot;
				break;
			case sleep:
				TestActionSleep action_sleep = new TestActionSleep();
				action_sleep.setAction(ActionType.sleep);
				action_sleep.setRule(ActionRule.none);
				action_sleep.setSleep(sleep);
				testAction = action_sleep;
				break;
			case assertfor:
				TestActionAssert action_assert = new TestActionAssert();
				action_assert.setAction(ActionType.assertfor);
				action_assert.setRule(rule);
				action_assert.setRotation(rotation);
				if (rule == ActionRule.waittext) {
					action_assert.setText(text);
				} else if (rule == ActionRule.waitwidget) {
					action_assert.setText("");
				}
				// Every assert waits up to 30000 ms, whichever rule is used.
				action_assert.setTimeout(30000);
				action_assert.setViewNode(TestViewNode.Factory.getInstance(selectUiNode));
				testAction = action_assert;
				break;
		}
		return testAction;
	}
	
	/**
	 * Returns true only while recording, with a view client that exists and is running, and only
	 * when the command comes back with status 0. Any other status, or any failed check, returns
	 * false.
	 */
	private boolean runCmd(String command) {
		if (! StatusMgt.isRecording()) return false;
		if (UIController.getViewClient() == null) return false;
		if (! UIController.getViewClient().isRunning()) return false;
		if (UIController.getViewClient().runCmd(command).getStatus() == 0) return true;
		return false;
	}
	
	/**
	 * Actions not meant for the device count as done without running anything, so they still go to
	 * the script. A device action that fails is not recorded.
	 */
	private boolean executeAction(TestAction act) {
		if (act.isForDevice()) {
			String command = act.expr();
			return runCmd(command);
		}
		return true;
	}
	
	/**
	 * On a pool thread, runs the action and then writes script steps. Before each recorded step it
	 * inserts a sleep step equal to the time since the last action, so replay keeps the user's
	 * pacing. For example, a click 2500 ms after the previous action is posted as a 2500 ms sleep
	 * followed by the click.
	 */
	private void sendTestAction(final TestAction action) {
		log.info("SendTestAction: "+action);
		Thread t = new Thread() {
			public void run() {
				if (executeAction(action)) {					
					// The tree selection is cleared once the action has run, before any step is
					// posted.
					canvas.updateTreeSelection(null);
					// For a screenshot, the elapsed time is posted as a sleep, the clock is reset,
					// and then a new screenshot step with the next auto image name is posted. The
					// passed action itself is not posted.
					if (action.getActionType() == ActionType.screenshot) {
                        TestAction sleepAction = null;
                        long sleep = UIController.getLastActionElapseTime();
                        sleepAction = generateTestAction(ActionType.sleep, ActionRule.none, null, null, null, null, (int)sleep);
                        Message tableMsg = null;
                        if (UIController.getScriptShowHandler() != null) {
                        	tableMsg = new Message();
                            tableMsg.setStatus(773);
                            tableMsg.setContent(sleepAction);
                            UIController.getScriptShowHandler().sendMessage(tableMsg);
                            Utils.sleep(10);
                            
                            UIController.setLastActionTimeToCurrentTime();
                        }
                          
                        TestAction takeScreenAction = generateTestAction(ActionType.screenshot, ActionRule.none, null, null, null, UIController.getNextAutoImgName(), 0);
                        tableMsg = new Message();
                        tableMsg.setStatus(773);
                        tableMsg.setContent(takeScreenAction);
                        if (UIController.getScriptShowHandler() != null)
                        	UIController.getScriptShowHandler().sendMessage(tableMsg);
                        Utils.sleep(10);
					}
					else if (action.getActionType() != ActionType.sleep) {
                        // A last action time of 0 means the clock is not running: recording or
                        // replay has stopped, or recording has only just started. In that case no
                        // sleep step is added.
                        if (UIController.getLastActionTime() != 0) {
                        	long sleep = UIController.getLastActionElapseTime();
                            TestAction sleepAction = generateTestAction(ActionType.sleep, ActionRule.none, null, null, null, null, (int)sleep);
                            Message tableMsg = new Message();
                            if (UIController.getScriptShowHandler() != null) {
                                tableMsg.setStatus(773);
                                tableMsg.setContent(sleepAction);
                                UIController.getScriptShowHandler().sendMessage(tableMsg);
                                Utils.sleep(10);
                                
                                // With auto screenshots on, a screenshot step follows the sleep,
                                // so it records the screen before this action runs in replay.
                                if (StatusMgt.isAutoScreenShot()) {    
                                    TestAction takeScreenAction = generateTestAction(ActionType.screenshot, ActionRule.none, null, null, null, UIController.getNextAutoImgName(), 0);
                                    tableMsg = new Message();
                                    tableMsg.setStatus(773);
                                    tableMsg.setContent(takeScreenAction);
                                    UIController.getScriptShowHandler().sendMessage(tableMsg);
                                	Utils.sleep(10);
                                }
                            }
                        }
                        
                        // The clock restarts before the action is posted, so the next action's
                        // sleep is measured from this point.
                        UIController.setLastActionTimeToCurrentTime();
                        if (UIController.getScriptShowHandler() != null) {
                        	Message tableMsg = new Message();
                        	tableMsg.setStatus(773);
                	        tableMsg.setContent(action);
                	        UIController.getScriptShowHandler().sendMessage(tableMsg);
                        }
					}
				}
			}
		};
		ThreadPool.execute(t);
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initContextMenu();
		int width = (int) emulatorMobile.getPrefWidth();
		int height = (int) emulatorMobile.getPrefHeight();
		canvas = new EmulatorCanvas(width, height, this);
		emulatorMobile.getChildren().add(canvas);
	}
	
	@FXML
	public void clickMenu(MouseEvent event) {
		if (StatusMgt.isRecording()) {
			TestAction action = null;
			if (StatusMgt.isInsideApp()) { // 前台按下Menu键
				action = generateTestAction(ActionType.inputkey, ActionRule.shortaction, null, null, "KEYCODE_MENU", null, 0);
			}
			else { // 后台按下Menu键
				action = recordRemoteActionKey(ActionRule.press, "KEYCODE_MENU");
			}
			log.info(String.format("Click menu. Action: %s", action.toString()));
			this.sendTestAction(action);
		}
	}
	
	@FXML
	public void clickBack(MouseEvent event) {
		log.info(String.format("Click Back. isRecording: %s, isMainPackageName: %s", StatusMgt.isRecording(), StatusMgt.isInsideApp()));
		if ( StatusMgt.isRecording() ) {
			TestAction action = null;
			if (StatusMgt.isInsideApp()) { // 前台按下back键
				action = generateTestAction(ActionType.inputkey, ActionRule.shortaction, null, null, "KEYCODE_BACK", null, 0);
			}
			else { // 后台按下back键
				action = recordRemoteActionKey(ActionRule.press, "KEYCODE_BACK");
			}
			this.sendTestAction(action);
		}
	}
	
	@FXML
	public void clickScreenShot(MouseEvent event) {
		log.info(String.format("Click Screenshot. isRecording: %s", StatusMgt.isRecording()));
		if (StatusMgt.isRecording()) {
			TestAction action = generateTestAction(ActionType.screenshot, ActionRule.none, null, null, null, UIController.getNextAutoImgName(), 0);
			this.sendTestAction(action);
		}
	}
	
	@FXML
	public void clickScreenCamera(MouseEvent event) {
		log.info(String.format("Click Screen Camera. isRecording: %s", StatusMgt.isRecording()));
		if (StatusMgt.isRecording()) {
			TestAction action = recordRemoteActionKey(ActionRule.press, "KEYCODE_CAMERA");
			this.sendTestAction(action);
		}
	}
	
	@FXML
	public void clickEmulator(MouseEvent event) {
		if (StatusMgt.isRecording()) {
			MouseButton button = event.getButton();
			log.info(String.format("Click Emulator. %s", button.toString().equals("PRIMARY")?"Mouse Left Button":
				button.toString().equals("SECONDARY")?"Mouse Right Button":button.toString()));
			switch (button){
				case PRIMARY:
					hideContextMenu();
					break;
				case SECONDARY:
				case MIDDLE:
				case NONE:
					break;
			}
		}
	}
	
	/**
	 * Guarded by isShowing, so it is safe to call from the menu handler and from every primary
	 * click.
	 */
	private void hideContextMenu() {
		if (contextMenu.isShowing()) {
			log.debug("Hide context menu.");
			contextMenu.hide();
		}
	}
	
	@FXML
	public void showContextMenu(ContextMenuEvent event) {
		if (StatusMgt.isRecording()) {
			log.debug("Show context menu.");
			BasicTreeNode mSelectedNode = canvas.getSelectedNode();
			if (mSelectedNode != null) {
				UiNode node = (UiNode) mSelectedNode;
				boolean editable = Boolean.parseBoolean(node.getAttribute("editable"));
				boolean checkable = Boolean.parseBoolean(node.getAttribute("checkable"));
				this.setInputtextMenu(!editable);
				this.setCheckMenu(!checkable);
				log.debug(String.format("SelectedNode: %s, editable: %s, checkable: %s.", node.toString(), editable, checkable));
				double x = 0;
				double y = 0;
				// A width of 0 means the menu has not been laid out yet, so on first display it
				// opens at the pointer. Example: with the pointer at x 350 and a 120 px wide menu,
				// 350 + 120 = 470 is more than 400, so the menu opens 120 px to the left. If that
				// would go below 0, it opens at the pointer.
				if (contextMenu.getWidth()>0 && event.getX() + contextMenu.getWidth() > 400) {
					x = event.getScreenX() - contextMenu.getWidth();
					if (x < 0) {
						x = event.getScreenX();
					}
				} else {
					x = event.getScreenX();
				}
				// The vertical position follows the same rule, using the menu height and
				// event.getY().
				if (contextMenu.getHeight()>0 && event.getY() + contextMenu.getHeight() > 400) {
					y = event.getScreenY() - contextMenu.getHeight();
					if (y < 0) {
						y = event.getScreenY();
					}
				} else {
					y = event.getScreenY();
				}
				contextMenu.show(canvas, x, y);
			}
		}
	}
	
	/**
	 * Passing true disables both check and uncheck.
	 */
	private void setCheckMenu(boolean disable) {
		checkItem.setDisable(disable);
		uncheckItem.setDisable(disable);
	}
	
	/**
	 * Passing true disables all four text entry items. This is the only way showContextMenu gates
	 * them.
	 */
	private void setInputtextMenu(boolean disable) {
		usernameItem.setDisable(disable);
		textItem.setDisable(disable);
		pwdItem.setDisable(disable);
		randomItem.setDisable(disable);
	}

	@Override
	public void onRemoteClick(int orientation, double x, double y) {
		if (StatusMgt.isRecording()) {
			log.info(String.format("On remote click. orientation: %s, x: %s, y: %s.", orientation, x, y));
			TestAction action = recordActionTouch(ActionType.remote_touch, ActionRule.tap, orientation, (float) x, (float) y);
			this.sendTestAction(action);
		}
	}

	@Override
	public void onRemoteDrag(int orientation, float fromX, float toX,
			float fromY, float toY) {
		if (StatusMgt.isRecording()) {
			log.info(String.format("On remote drag. orientation: %s, from(%s, %s), to (%s, %s).", orientation, fromX, fromY, toX, toY));
			TestAction action = recordActionDrag(ActionType.remote_drag, ActionRule.none, orientation, fromX, toX, fromY, toY);
			this.sendTestAction(action);
		}
	}

	@Override
	public void onLocalClick(int orientation, double x, double y) {
		if (StatusMgt.isRecording()) {
			log.info(String.format("On Local Click. orientation: %s, (%s, %s)", orientation, x, y));
			TestAction action = recordActionTouch(ActionType.local_touch, ActionRule.tap, orientation, (float) x, (float) y);
			this.sendTestAction(action);
		}
	}

	@Override
	public void onLocalDrag(int orientation, float fromX, float toX, float fromY, float toY) {
		if (StatusMgt.isRecording()) {
			log.info(String.format("On local drag. orientation: %s, from(%s, %s), to (%s, %s).", orientation, fromX, fromY, toX, toY));
			TestAction action = recordActionDrag(ActionType.local_drag, ActionRule.none, orientation, fromX, toX, fromY, toY);
			this.sendTestAction(action);
		}
	}
	

	/**
	 * Receives device and recorder events by status code. The log line in each case names the
	 * event. Recording and replay flags set here decide whether the input handlers above record
	 * anything.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			log.debug(String.format("Received new message, msg.status: %s msg.content: %s", msg.getStatus(), msg.getContent()));
			switch (msg.getStatus()) {
			case 768:
				log.info("Handling MESSAGE_NOTIFY_CLEAR.");
				handleClearScreen();
				break;

			// The image counter goes back to 1 and the action clock starts before the first sync,
			// so the first recorded action gets a sleep step measured from here. The message
			// content is the window info for that sync.
			case 769:
				log.info("Handling MESSAGE_ACTION_RECORD_START.");
				UIController.setAutoImgName(1);
				StatusMgt.setRecording(true);
				UIController.setLastActionTimeToCurrentTime();
				syncScreen(msg.getContent());
				break;
				
			// The closing steps are added while recording is still on. The clock is then zeroed,
			// so a late action adds no sleep step.
			case 770:
				log.info("Handling MESSAGE_ACTION_RECORD_STOP.");
				addLastTakeScreen();
				UIController.setAutoImgName(1);
				StatusMgt.setRecording(false);
				UIController.setLastActionTime(0L);
				handleClearScreen();
				break;
				
			// An app start while recording restarts the clock, so the wait for the launch is not
			// counted in the next action's sleep step.
			case 771:
				log.info("Handling MESSAGE_ACTION_APP_STARTED.");
				if (StatusMgt.isRecording()) {
					UIController.setLastActionTimeToCurrentTime();
				}
				break;
				
			// Replay syncs without window info, so no UI tree is built during replay.
			case 1025:
				log.info("Handling MESSAGE_ACTION_RUN_START.");
				isReplaying = true;
				UIController.setLastActionTimeToCurrentTime();
				syncScreen();
				break;
				
			case 1026:
				log.info("Handling MESSAGE_ACTION_RUN_STOP.");
				isReplaying = false;
				UIController.setLastActionTime(0L);
				handleClearScreen();
				break;
				
			// While recording, the sync uses the window info in the message. While replaying, it
			// is a plain screenshot. Otherwise the message is ignored.
			case 772:
				log.debug("Handling MESSAGE_ACTION_TAKE_SCREENSHOT.");
				if (StatusMgt.isRecording()) {
					syncScreen(msg.getContent());
				}
				else if(isReplaying) {
					syncScreen();
				}
				break;
				
			case 776:
				// arg1 equal to 0 marks the main package. Any other value sets the inside-app
				// state to false.
				boolean isMainPackageName = (msg.getArg1() == 0);
				log.debug("Package changed, isMainPackage: " + isMainPackageName);
				StatusMgt.setInsideApp(isMainPackageName);
				break;
			}
		}

	};

	/**
	 * The loop never exits, so it holds one pool thread for the controller's whole life. Each call
	 * from the constructor starts one such loop.
	 */
	public void refreshScreen() {
		log.info("RefreshScreen Thread Started.");
		Thread refreshScreenThread = new Thread("refresh-screen") {
			public void run() {
				while (true) {
					// This measures the time since the last screenshot that Utils recorded. A sync
					// runs only while recording or replaying, only outside the app, and only once
					// that time is longer than one interval.
					long wait_time_for_next_screenshot = System.currentTimeMillis() - Utils.CURRENT_SCREENSHOT_TAKEN_TIME;
					if (((StatusMgt.isRecording() || EmulatorController.this.isReplaying) 
							&& (wait_time_for_next_screenshot > Utils.SCREENSHOT_INTERVAL) && !StatusMgt.isInsideApp())){
						syncScreen();
					}
					// The loop sleeps one interval whether or not it synced, so a sync can start
					// at most once per pass.
					Utils.sleep(Utils.SCREENSHOT_INTERVAL);
				}
			}
		};
		ThreadPool.execute(refreshScreenThread);
	}
	
}
