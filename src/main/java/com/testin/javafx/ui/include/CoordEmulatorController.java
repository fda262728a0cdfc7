/*
 * Backs the coordinate recording screen: it shows device screenshots on a canvas and turns mouse
 * clicks, toolbar buttons, context-menu entries and detected device screen events into text
 * actions such as "touch:..." or "press:4". Status messages routed to its Handler start and stop
 * recording and replay, which drives a background loop that refreshes the screenshot while either
 * is active. Each action goes through sendTestAction, which splits it into a name and data, queues
 * it for execution on the device and queues table messages, with any timing sleep and auto
 * screenshot before it, for the script show handler. Two pool threads drain those queues every 5
 * ms while recording, and initDatas resets them at each recording start.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.business.CoordScriptHandler;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.event.Action;
import com.testin.itestin.device.event.Event;
import com.testin.itestin.device.event.EventListener;
import com.testin.itestin.device.event.Pointer;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.util.Point;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.InputDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Serves as the FXML controller and as the listener for canvas mouse events, script show events
 * and device screen events, so all four sources feed the same sendTestAction path.
 */
public class CoordEmulatorController extends AnchorPane implements Initializable, MouseEventListener, CoordScriptShowController.ScriptShowMouseEventListener, EventListener {
    @FXML AnchorPane emulator;
    @FXML AnchorPane emulatorToolBar;
    @FXML AnchorPane emulatorMobile;
    @FXML Button btnMenu;
    @FXML Button btnBack;
    @FXML Button btnScreenShot;
    @FXML Button btnSleep;
    @FXML Button btnAssert;
    @FXML Button btnUserName;
    @FXML Button btnPassword;
    @FXML Button btnText;
    @FXML Button btnRandomText;

	static Logger log = Logger.getLogger(CoordEmulatorController.class);
	/**
	 * Together with StatusMgt.isRecording this keeps the screenshot refresh loop alive.
	 */
	private boolean isReplaying;
	private CoordEmulatorCanvas canvas;
	/**
	 * Null means the thread is not started yet; initDatas nulls both fields when recording starts,
	 * so the first sendTestAction of a new recording launches fresh threads.
	 */
	private Thread threadCoordSendTestAction;
	private Thread threadExecActions;
	/**
	 * Holds status 773 messages for the script show handler; a LinkedBlockingQueue, because the FX
	 * thread offers and the send thread polls.
	 */
	private Queue<Message> queueActions = new LinkedBlockingQueue<Message>();
	/**
	 * Created lazily in sendTestAction and drained by the execution thread; actions detected on
	 * the device never go in here.
	 */
	private Queue<ActionDatas> queueExecActions;
	
	// set while an action-triggered screenshot is being taken
	private boolean isTakingScreenshot;
	
	// counter used to name screenshot actions (pic_1, pic_2, ...)
	private int imgNum = 1;
	
	private ContextMenu contextMenu = new ContextMenu();
	
	// prefix marking actions detected on the device screen; these are recorded but not executed again
	private String screenrecordTag = "screenrecord:";
	
	/**
	 * Shared by all instances and filled once in the static block below; each id must match a
	 * branch of handleMenuItem.
	 */
	private static List<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	// handles status messages sent to the coord emulator
	private Handler handler = new Handler()
	{
		// Dispatches on the message status; codes without a case are ignored.
		public void handleMessage(Message msg)
		{
			switch (msg.getStatus())
			{
			// Blanks the canvas without touching the recording state.
			case 768:
				handleClearScreen();
				break;
			case 769:// recording started
				imgNum = 1;
				StatusMgt.setRecording(true);
				UIController.setLastActionTimeToCurrentTime();
				
				// setRecording(true) has to come first, because the refresh loop exits at once
				// when neither recording nor replaying is set.
				handleDumpWindow();
				initDatas();
				
				UIController.setScreenEventListener(CoordEmulatorController.this);
				UIController.startScreenEventListener();
				
				break;
			case 770:// recording stopped
				// Queued before setRecording(false) so the send loop, which keeps running until
				// its queue is empty, still delivers these closing actions.
				addLastTakeScreen();
				
				imgNum = 1;
				StatusMgt.setRecording(false);
				UIController.setLastActionTime(0);
				
				handleClearScreen();
				
				UIController.endScreenEventListener();

				break;
			// While recording, this only moves the last-action time to now, so the next sleep
			// measured in sendTestAction starts from this moment.
			case 771:
				if (StatusMgt.isRecording())
				{
					UIController.setLastActionTimeToCurrentTime();
				}
				break;
			// Takes a single screenshot on a pool thread, independent of the refresh loop.
			case 772:
				handleTakeScreenshot();
				break;
			case 1025:// replay started
				isReplaying = true;
				UIController.setLastActionTimeToCurrentTime();
				handleDumpWindow();
				break;
			case 1026:// replay stopped
				isReplaying = false;
				UIController.setLastActionTime(0);
				
				handleClearScreen();
				break;
			default:
				break;
			}
		}
	};
	
	static
	{
		menuItems.add(createMenuItem(Main.getInternationalString("coordemulatorcontroller.menuitems1"), "text"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordemulatorcontroller.menuitems2"), "username"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordemulatorcontroller.menuitems3"), "password"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordemulatorcontroller.menuitems4"), "randomtext"));
		menuItems.add(createSeparatorMenuItem());
		menuItems.add(createMenuItem(Main.getInternationalString("coordemulatorcontroller.menuitems5"), "assert"));
	}
	
	/**
	 * Registers the handler with UIController at construction, so status messages can arrive
	 * before initialize runs.
	 */
	public CoordEmulatorController()
	{
		UIController.setCoordEmulatorHandler(handler);
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initContextMenu();
		
		// The canvas takes the FXML preferred size of emulatorMobile, cast down to whole pixels.
		int width = (int) emulatorMobile.getPrefWidth();
		int height = (int) emulatorMobile.getPrefHeight();
		this.canvas = new CoordEmulatorCanvas(width, height, this);
    	
        // This script show controller is not kept in a field; it only gets this object as its
        // listener.
        CoordScriptShowController scriptShowController = new CoordScriptShowController();
        scriptShowController.setScriptShowListener(this);
		emulatorMobile.getChildren().add(this.canvas);
	}
	
	/**
	 * Wraps the text in a fixed 130-pixel, wrapping Label used as the item graphic, so long
	 * translated strings break over several lines.
	 */
	private static MenuItem createMenuItem(String text, String id) {
		Label lbl = new Label(text);
        lbl.setPrefWidth(130);
        lbl.setWrapText(true);
        MenuItem menuItem = new MenuItem();
        menuItem.setId(id);
        menuItem.setGraphic(lbl);
		return menuItem;
	}
	
	private static SeparatorMenuItem createSeparatorMenuItem() {
		return new SeparatorMenuItem();
	}

	/**
	 * Queues the closing actions of a recording:
	 * sleep: 3s
	 * screen: pic_ plus the current image counter, if auto screenshot is on
	 */
	private void addLastTakeScreen()
	{
		// The fixed 3000 ms sleep is recorded straight away, without the elapsed-time measuring
		// that sendTestAction does.
		String sleepAction = "sleep:3000";
		Message tableMsg = new Message();
		tableMsg.setStatus(773);
		tableMsg.setContent(sleepAction);
		queueActions.offer(tableMsg);
		
		if (StatusMgt.isAutoScreenShot())
		{
			String takeScreenAction = "screen:pic_" + String.valueOf(imgNum);
			tableMsg = new Message();
			tableMsg.setStatus(773);
			tableMsg.setContent(takeScreenAction);
			queueActions.offer(tableMsg);
			imgNum ++;
		}
	}
	
	/**
	 * Clears both queues so nothing left from an earlier recording is sent or executed.
	 */
	private void initDatas()
	{
		threadCoordSendTestAction = null;
		threadExecActions = null;
		
		if (queueActions != null)
			queueActions.clear();
		if (queueExecActions != null)
			queueExecActions.clear();
	}
	
	/**
	 * Returns null when there is no shell or no image bytes; canvas.setModel then receives a null
	 * image.
	 */
	private Image takeScreenShot(int flag) 
	{
		Image screenshot = null;
		if (DevicesManager.getShell() != null)
		{
			byte[] imagedata = DevicesManager.getShell().getScreenshot(flag);
			
			if (imagedata != null) {
				screenshot = new Image(new ByteArrayInputStream(imagedata));
			}
		}
		return screenshot;
	}

	private void handleDumpWindow() 
	{
		Thread t = new Thread("Coord-DumpWindowHandler") 
		{
			@Override
			public void run() {
				// Polls once per SCREENSHOT_INTERVAL and stops as soon as neither recording nor
				// replaying is set.
				while (StatusMgt.isRecording() || isReplaying) 
				{
					// Skips a cycle while an action-triggered screenshot is in progress, so the
					// two never fetch at the same time.
					if (isTakingScreenshot == false)
					{
						// Only fetches when the last screenshot, timed through
						// Utils.CURRENT_SCREENSHOT_TAKEN_TIME, is older than the interval.
						long wait_time_for_next_screenshot = System.currentTimeMillis() - Utils.CURRENT_SCREENSHOT_TAKEN_TIME;
						if (wait_time_for_next_screenshot > Utils.SCREENSHOT_INTERVAL)
						{
							try {
								// A device that is no longer OK ends the loop for good; other
								// exceptions are only logged and the loop goes on.
								if (!DevicesManager.isDeviceOK(DevicesManager
										.getDevice())) {
									log.info("\u8bbe\u5907\u5df2\u7ecf\u6389\u7ebf\uff01");
									break;
								}
								
								int rotation = getRotation();
								Image screenshot = takeScreenShot(rotation);
								canvas.setModel(rotation, screenshot);
							} catch (Exception ex) {
								log.error(ex.getMessage(), ex);
							}
						}

					}
					
					Utils.sleep(Utils.SCREENSHOT_INTERVAL);
				}
				Utils.gc();
			}
		};
		ThreadPool.execute(t);
	}
	
	private void handleTakeScreenshot() 
	{
		Thread t = new Thread("Coord-TakeScreenshot") {
			
			@Override
			public void run() {
				
				int rotation = getRotation();
				Image screenshot = takeScreenShot(rotation);
				
				canvas.setModel(rotation, screenshot);
				
				Utils.gc();
			}
		};
		ThreadPool.execute(t);
	}
	
	private void sendActionTakeScreenshot()
	{
		// Returns early while one is running, so a fast run of actions yields at most one pending
		// screenshot thread.
		if (isTakingScreenshot)
			return;
		
		Thread t = new Thread("Coord-TakeScreenshot") {
			@Override
			public void run() {
				
				try
				{
					// The finally block clears the flag even if fetching throws, otherwise the
					// refresh loop would skip screenshots forever.
					isTakingScreenshot = true;
					int delay = 500; // give the device time to react to the action

					Utils.sleep(delay);
						int rotation = getRotation();

					Image screenshot = takeScreenShot(rotation);
					canvas.setModel(rotation, screenshot);
				}
				finally
				{
					isTakingScreenshot = false;
				}
			}
		};
		ThreadPool.execute(t);
	}

    private void handleClearScreen() 
    {
    	// Rotation 0 with a null image shows an empty screen.
    	canvas.setModel(0, null);
	}
    
    private void initContextMenu()
    {
		// Item actions bubble up to the context menu, so one handler serves all items by reading
		// the id of the clicked item.
		contextMenu.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				MenuItem item = (MenuItem) event.getTarget();
				handleMenuItem(item.getId());
				hideContextMenu();
			}
		});
		contextMenu.getItems().addAll(menuItems);
    }
    
    /**
     * Draws each character from the 62-character pool; the first index is limited to 0..51, the
     * letters, so for example a length of 4 gives something like "k7Q2".
     */
    private String getRandomString(int len)
    {
		String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"; 
		Random random = new Random();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			// the first character is always a letter
			int num = random.nextInt(i == 0 ? 52 : 62);
			buf.append(str.charAt(num));
		}
		return buf.toString();
    }
    
    /**
     * A null id, such as from an item without one, does nothing; a cancelled dialog leaves action
     * null, so nothing is sent.
     */
    private void handleMenuItem(String id)
    {
    	if (id == null)
    		return;
		String action = null;
    	if (id.equals("text"))
		{
			DialogResponse response = InputDialog.show(Main.getInternationalString("coordemulatorcontroller.handlemenuitem.text1"),"");
			if (response.option == DialogResponse.Options.OK)
			{
				String value = response.value;
				action = "input:" + value;
			}
		}
    	else if (id.equals("username"))
		{
			DialogResponse response = InputDialog.show(Main.getInternationalString("coordemulatorcontroller.handlemenuitem.text2"),"");
			if (response.option == DialogResponse.Options.OK)
			{
				String value = response.value;
				// Entering "abc" gives "input:%username%abc"; the password branch below builds its
				// action the same way.
				action = "input:%username%" + value;
			}
		}
    	else if (id.equals("password"))
		{
			DialogResponse response = InputDialog.show(Main.getInternationalString("coordemulatorcontroller.handlemenuitem.text3"),"");
			if (response.option == DialogResponse.Options.OK)
			{
				String value = response.value;
				action = "input:%password%" + value;
			}
		}
    	else if (id.equals("randomtext"))
		{
			DialogResponse response = InputDialog.show(Main.getInternationalString("coordemulatorcontroller.handlemenuitem.text4"),"4");
			if (response.option == DialogResponse.Options.OK)
			{
				String value = response.value;
				// The dialog defaults to "4", and the entered value is read as the length of the
				// generated string.
				action = "input:%randomtext%" + getRandomString(Integer.parseInt(value));
			}
		}
    	else if (id.equals("assert"))
		{
			DialogResponse response = InputDialog.show(Main.getInternationalString("coordemulatorcontroller.handlemenuitem.text5"),"");
			if (response.option == DialogResponse.Options.OK)
			{
				String value = response.value;
				// Builds "assert:30:" plus the entered text, so entering "OK" yields
				// "assert:30:OK".
				action = "assert:" + 30 + ":" + value;
			}
		}
		
		if (action != null && StringUtils.isNotEmpty(action))
		{
			sendTestAction(action);
		}
    }
    
    /**
     * Both queues are created here if missing, so this method works even before any recording
     * start has run initDatas.
     */
    private void sendTestAction(String action)
    {
    	if (queueActions == null)
			queueActions = new LinkedBlockingQueue<Message>();
    	if (queueExecActions == null)
			queueExecActions = new LinkedBlockingQueue<ActionDatas>();
		
    	boolean needExecute = true;
    	// actions detected on the device screen already happened there, so they are only recorded
    	if (action.startsWith(this.screenrecordTag))
    	{
    		needExecute = false;
    		action = action.replace(this.screenrecordTag, "");
    	}
    	
    	// Splits at the first colon: "press:4" gives act "press" and data "4"; a string with no
    	// word before a colon matches nothing and is neither queued nor recorded.
    	Pattern p = Pattern.compile("^(\\w+):(.*?)$");
		Matcher m = p.matcher(action);
		if (m.find())
		{
			String act = m.group(1);
			String data = m.group(2);
			// Detected device actions, whose tag was stripped above, are recorded but never
			// re-executed.
			if (needExecute)
			queueExecActions.offer(new ActionDatas(act, data));
			
			// record the elapsed time since the last action as a sleep before this one
			if (!act.equals("sleep"))
			{
				// A last-action time of 0 means no reference point, so no sleep is recorded;
				// otherwise, with 1200 ms elapsed and imgNum 3, the table gets "sleep:1200", then
				// "screen:pic_3", and imgNum becomes 4.
				if (UIController.getLastActionTime() != 0)
				{
					long sleep = UIController.getLastActionElapseTime();
					String sleepAction = "sleep:" + (int) sleep;
					if (UIController.getCoordscriptShowHandler() != null)
					{
						Message tableMsg = new Message();
						tableMsg.setStatus(773);
						tableMsg.setContent(sleepAction);
						queueActions.offer(tableMsg);
					
						if (StatusMgt.isAutoScreenShot() && !StatusMgt.isEditingScript())
						{
							String takeScreenAction = "screen:pic_" + String.valueOf(imgNum);
							tableMsg = new Message();
							tableMsg.setStatus(773);
							tableMsg.setContent(takeScreenAction);
							queueActions.offer(tableMsg);
							imgNum ++;
						}
						
					}
				}
					
				// Resetting the clock here makes the next recorded sleep measure only the gap
				// after this action.
				UIController.setLastActionTimeToCurrentTime();

				if (UIController.getCoordscriptShowHandler() != null)
				{
					Message tableMsg = new Message();
					tableMsg.setStatus(773);
					tableMsg.setContent(action);
					queueActions.offer(tableMsg);
				}
			}
				
			
		}
		
		// Started on the first action of a recording; it keeps running after recording stops until
		// queueActions is empty.
		if (threadCoordSendTestAction == null)
		{
			threadCoordSendTestAction = new Thread("Coord-SendTestAction") {
				
				@Override
				public void run() {
					// also send what was queued before recording stopped, such as its closing actions
					while (StatusMgt.isRecording() || !queueActions.isEmpty()) {
						
						// poll returns null on an empty queue, so the loop just sleeps 5 ms and
						// checks again.
						Message tableMsg = queueActions.poll();
						if (tableMsg != null) {
							UIController.getCoordscriptShowHandler().sendMessage(tableMsg);
						}

						Utils.sleep(5L);
					}

				}
			};
			ThreadPool.execute(threadCoordSendTestAction);
		}
		
		// Unlike the send thread, this one stops as soon as recording stops, leaving any queued
		// execution unrun.
		if (threadExecActions == null)
		{
			threadExecActions = new Thread("Coord-ExecActions") {
				
				@Override
				public void run() {
					while (StatusMgt.isRecording()) {
						
						ActionDatas datas = queueExecActions.poll();
						if (datas != null) {
							
							exeAction(datas.getAction(), datas.getData());
							
							// Each executed action is followed by a delayed screenshot, so the
							// canvas shows the device after it reacted.
							sendActionTakeScreenshot();
						}

						Utils.sleep(5L);
					}

				}
			};
			ThreadPool.execute(threadExecActions);
		}
		
    }
    
	/**
	 * assert, screen and sleep only matter when the script is played back, so here they succeed
	 * without touching the device.
	 */
	private boolean exeAction(String act, String data) 
	{
		if (act.equals("assert") || act.equals("screen") || act.equals("sleep"))
		{
			return true;
		} else {
			return runCmd(act, data);
		}
	}
	
	/**
	 * Returns false without running anything once recording has stopped, and otherwise true only
	 * when CoordScriptHandler reports status 0.
	 */
	private boolean runCmd(String act, String data) {
		if (!StatusMgt.isRecording()) {
			return false;
		}
		
		if (CoordScriptHandler.runCmd(DevicesManager.getDevice(), act, data).getStatus() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the same "press:82" string that handleEvent produces for a detected MENU key;
	 * clickBack below does the same for BACK with "press:4".
	 */
	@FXML
    public void clickMenu(MouseEvent event)
    {
		if (StatusMgt.isRecording())
		{
			String action = "press:82";
			sendTestAction(action);
		}
    }
    
	@FXML
    public void clickBack(MouseEvent event)
    {
		if (StatusMgt.isRecording())
		{
			String action = "press:4";
			sendTestAction(action);
		}
    }
    
	@FXML
    public void clickScreenShot(MouseEvent event)
    {
		if (StatusMgt.isRecording())
		{
			// counted before sending, so the auto screenshot sendTestAction may add gets the next name
			String action = "screen:pic_" + String.valueOf(imgNum++);
			sendTestAction(action);
		}
    }

	/**
	 * Receives the canvas gesture already encoded as JSON and only adds the prefix, "longtouch:"
	 * for a long press and "touch:" otherwise.
	 */
	@Override
	public void onMouseEvent(String json, boolean isLong) {
		if (StatusMgt.isRecording())
		{
			if (isLong)
			{
				String action = "longtouch:" + json;
				sendTestAction(action);
				log.debug(json);
			}
			else
			{
				String action = "touch:" + json;
				sendTestAction(action);
				log.debug(json);
			}
		}
	}

	/**
	 * A primary click closes an open context menu; the secondary button is left to
	 * showContextMenu.
	 */
	@FXML
	public void clickEmulator(MouseEvent event) 
	{
		if (StatusMgt.isRecording())
		{
			MouseButton button = event.getButton();
			switch (button) {
			case PRIMARY:
				hideContextMenu();
				break;
			case SECONDARY:
				break;
			default:
				break;
			}
		}
	}

	private void hideContextMenu()
	{
		if (contextMenu.isShowing())
			contextMenu.hide();
	}
	
	/**
	 * Anchors the menu to the canvas at the screen coordinates of the event, and only while
	 * recording.
	 */
	@FXML
	public void showContextMenu(ContextMenuEvent event) 
	{
		if (StatusMgt.isRecording())
		{
			contextMenu.show(canvas, event.getScreenX(), event.getScreenY());
		}
	}

	/**
	 * Asks the canvas to draw the given touch index; the point list is not used here.
	 */
	@Override
	public void onScriptShowMouseEvent(List<Point> pointList, int touch) 
	{
		if (StatusMgt.isRecording())
		{
			canvas.drawPos(touch);
		}
	}

	/**
	 * Unlike onScriptShowMouseEvent, this updates the canvas whether or not recording is on.
	 */
	@Override
	public void setData(List<Point> pointList, int touch) 
	{
		canvas.setPointList(pointList);
		canvas.setTouch(touch);
	}

	/**
	 * Adds the "doubletouch:" prefix to the JSON the canvas produced.
	 */
	@Override
	public void onDoubleClickEvent(String json) 
	{
		if (StatusMgt.isRecording())
		{
			String action = "doubletouch:" + json;
			sendTestAction(action);
			log.debug(json);
		}
	}

	/**
	 * Falls back to rotation 0 when the shell is missing or the call throws, and logs the error.
	 */
	private int getRotation() {
		int rotation = 0;
		try {
			rotation = DevicesManager.getShell().getRotation();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return rotation;
	}

	/**
	 * When the device is OK, divides by the DPI size to give fractions: rotation 0, screen
	 * 1080x1920, point (540,480) gives [0.5,0.25]; otherwise it returns the raw coordinates, and
	 * null for a null point.
	 */
	private JSONArray getRelativePointer(Pointer point, int rotation) {
		if (point != null && DevicesManager.isDeviceOK()) {
			float screenwidth = DevicesManager.getDevice().getScreenDpiWidth();
			float screenheight = DevicesManager.getDevice().getScreenDpiHeight();
			float x = getX(point, screenwidth, screenheight, rotation);
			float y = getY(point, screenwidth, screenheight, rotation);
			JSONArray pointValue = new JSONArray();
			pointValue.add(x);
			pointValue.add(y);
			return pointValue;
		} else {
			if (point != null) {
				JSONArray pointValue = new JSONArray();
				pointValue.add(point.getX());
				pointValue.add(point.getY());
				return pointValue;
			}
		}
		return null;
	}

	/**
	 * Rotation 1 takes the point's y and rotation 3 takes the screen height minus y, both over the
	 * width; any other rotation, and a null point, gives 0.
	 */
	private float getX(Pointer point, float sourceWidth, float sourceHeight, int rotation)
	{
		if (rotation == 0) {
			if (point != null) {
				if (sourceWidth > 0)
					return point.getX() / sourceWidth;
				else
					return point.getX();
			}
		} else if (rotation == 1) {
			if (point != null) {
				if (sourceWidth > 0)
					return point.getY() / sourceWidth;
				else
					return point.getY();
			}
		} else if (rotation == 3) {
			if (point != null) {
				if (sourceWidth > 0)
					return (sourceHeight - point.getY()) / sourceWidth;
				else
					return (sourceHeight - point.getY()) / sourceWidth;
			}
		}
		return 0;
	}
	
	/**
	 * With rotation 1, screen 1080x1920 and point (270,960), this gives (1080-270)/1920 =
	 * 0.421875; rotation 3 uses x over the height, and any other rotation gives 0.
	 */
	private float getY(Pointer point, float sourceWidth, float sourceHeight, int rotation) 
	{
		if (rotation == 0) {
			if (point != null) {
				if (sourceHeight > 0)
					return point.getY() / sourceHeight;
				else
					return point.getY();
			}
		} else if (rotation == 1) {
			if (point != null) {
				if (sourceHeight > 0)
					return (sourceWidth - point.getX()) / sourceHeight;
				else
					return (sourceWidth - point.getX()) / sourceHeight;
			}
		} else if (rotation == 3) {
			if (point != null) {
				if (sourceHeight > 0)
					return point.getX() / sourceHeight;
				else
					return point.getX() / sourceHeight;
			}
		}
		return 0;
	}

	/**
	 * Yields [[rotation], [duration] for a long click only, then the centre point three times],
	 * for example [[0],[800],[0.5,0.25],[0.5,0.25],[0.5,0.25]].
	 */
	private JSONArray generateClickActionStr(Event event) 
	{
		// type 0 is a click, type 1 a long click
		if (event == null
				|| (event.getType() != Event.CLICK && event.getType() != Event.LONG_CLICK)) {
			log.error("this is not click or long click event, cannot use it to generate click or long click action string.");
			return null;
		}
		
		JSONArray action = new JSONArray();
		JSONArray rotation = new JSONArray();
		
		int rotationValue = getRotation();
		rotation.add(rotationValue);
		action.add(rotation);//rotation

		// The duration is the end time minus the start time of the event.
		if (event.getType() == Event.LONG_CLICK) {
			JSONArray timeUsed = new JSONArray();
			timeUsed.add(event.getEndTime() - event.getStartTime());
			action.add(timeUsed);//time used, only a long click has it
		}

		// The rotation is read once above and reused, so the entries all match the first one.
		action.add(getRelativePointer(event.getCenter(), rotationValue));
		action.add(getRelativePointer(event.getCenter(), rotationValue));
		action.add(getRelativePointer(event.getCenter(), rotationValue));//relative position, added three times
		
		return action;
	}
	
	/**
	 * convert model Event object into string, and can be as action parameter.
	 * @param event(type == 2, drag)
	 * @return array starting with the rotation, followed by the relative points
	 */
	private JSONArray generateDragActionStr(Event event) 
	{
		if (event == null || event.getType() != Event.DRAG) {
			log.error("this is not drag event, cannot use it to generate drag action string.");
			return null;
		}

		JSONArray action = new JSONArray();
		JSONArray rotation = new JSONArray();

		int rotationValue = getRotation();
		rotation.add(rotationValue);
		action.add(rotation);

		// A null action list leaves only the rotation entry.
		ArrayList<Action> actionList = event.getActionList();
		if (actionList != null) {
			for (Action item : actionList) {
				// Zero points are skipped, so they never reach the array.
				if (item.getPoint().isZero()) {
					continue;
				}
				JSONArray pointValue = getRelativePointer(item.getPoint(), rotationValue);
				if (pointValue != null)
					action.add(getRelativePointer(item.getPoint(), rotationValue));
			}
		}
		
		return action;
	}
	
	/**
	 * Reached through the screen event listener started at recording start; each action it builds
	 * carries screenrecordTag, so it is recorded but not executed.
	 */
	@Override
	public void handleEvent(Event event) 
	{
		log.info("detected screen event: " + event);
		
		if (!StatusMgt.isRecording()) {
			log.info("It's not under recording state right now, ignore the event.");
			return;
		}
		
		// In edit mode, events are taken only if Utils.enableScreenEventDetector is set.
		if (StatusMgt.isEditingScript() && Utils.enableScreenEventDetector == false)
		{
			log.info("It is under edit mode, and screen event detector is not enabled, so ignore this event.");
			return;
		}
		
		if (event == null || !DevicesManager.isDeviceOK()) {
			log.error("event is invalid, or device is not online, ignore this event.");
			return;
		}
		
		JSONArray action = new JSONArray();
		
		if (event.getType() == Event.CLICK || event.getType() == Event.LONG_CLICK) 
		{
			action = generateClickActionStr(event);
			String actionTag = event.getType() == Event.CLICK ? "touch:" : "longtouch:";
			if (action != null) {
				sendTestAction(String.format("%s%s%s", screenrecordTag, actionTag, action.toString()));
			}
		} 
		
		// A drag is recorded as a plain "touch:" action whose array holds several points.
		if (event.getType() == Event.DRAG) 
		{
			action = generateDragActionStr(event);
			if (action != null) {
				sendTestAction(String.format("%s%s%s", screenrecordTag, "touch:", action.toString()));
			}
		}
		
		// type 3 is a key press
		if (event.getType() == Event.KEY)
		{
			// Only BACK and MENU keys become actions; any other key event is dropped.
			if (event.getKeycode().equals(IDeviceShell.KeyCode.BACK))
			{
				String actionStr = screenrecordTag + "press:4";
				sendTestAction(actionStr);
			}
			if (event.getKeycode().equals(IDeviceShell.KeyCode.MENU))
			{
				String actionStr = screenrecordTag + "press:82";
				sendTestAction(actionStr);
			}
		}
	}
	
	/**
	 * Pairs an action name with its data so the execution thread can pass both to exeAction.
	 */
	private static class ActionDatas
	{
		private String action;
		private String data;
		
		public ActionDatas(String act, String data)
		{
			this.action = act;
			this.data = data;
		}

		public String getAction() {
			return action;
		}

		public String getData() {
			return data;
		}
		
	}
}
