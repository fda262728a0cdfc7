/*
 * Drives the record and replay toolbar for a connected device. The start and stop labels pick one
 * of four workers from UIController's record type and run style: view recording, view replay,
 * coordinate recording or coordinate replay, each started on the thread pool. Workers report back
 * through four ScriptListener instances, which post status Messages to other screens' handlers and
 * to this class's own handler, whose codes 1 to 5 update the elapsed-time label, start the
 * one-second timer, stop all work and show or hide the replay counter. handleStartWork must
 * succeed before a worker runs, and handleStopWork ends every worker, the timer and device work;
 * the worker references are static, so every instance shares them. While view recording,
 * handleEvent turns device touch, drag and key events into TestActions, matching them against the
 * UI hierarchy dump when inside the app, and sends each one to the script view after a sleep
 * action.
 */
package com.testin.javafx.ui.include;

import com.android.ddmlib.ViewClient;
import com.testin.itestin.business.CoordScriptRecord;
import com.testin.itestin.business.CoordScriptReplay;
import com.testin.itestin.business.ScriptListener;
import com.testin.itestin.business.ScriptReplay;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.actions.ActionDrag;
import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.business.actions.ActionTouch;
import com.testin.itestin.business.actions.ActionType;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.recorder.RecorderListener;
import com.testin.itestin.business.recorder.RecorderThread;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.device.event.Event;
import com.testin.itestin.device.event.EventDetector;
import com.testin.itestin.device.event.EventListener;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.uiautomator.UiAutomatorModel;
import com.testin.itestin.uiautomator.tree.BasicTreeNode;
import com.testin.itestin.uiautomator.tree.RootWindowNode;
import com.testin.itestin.uiautomator.tree.UiNode;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.ConfirmDialog;
import com.testin.javafx.ui.control.DetailsDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.InputDialog;
import com.testin.javafx.ui.control.InputReplayDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * JavaFX controller for the toolbar, and also the EventListener and RecorderListener for view
 * recording: clickStartBtn registers this instance as the screen event listener and passes it to
 * RecorderThread.
 */
public class RecordActionController extends AnchorPane implements Initializable, EventListener, RecorderListener{

	/**
	 * stratRecord is the start label and stopRecord the stop label; their CSS style classes are
	 * swapped between normal and disabled variants to show which action is available.
	 */
	@FXML
	Label stratRecord;
	@FXML
	Label stopRecord;
	/**
	 * Hidden until a replay reports progress through status 4, then shows index/total.
	 */
	@FXML
	Label replayTimesTitle;
	@FXML
	Label replayTimesValue;
	@FXML
	ImageView scriptSave;
	@FXML
	ImageView scriptCreate;
	@FXML 
	Label scriptTimer;
	@FXML
	Label scriptName;
	@FXML
	Label scriptNameValue;
	
	/**
	 * Status line for prompts; handleEvent turns it red on a click into an editable field, and
	 * setCurrentWindowInfo turns it blue again.
	 */
	@FXML
	Label promptMsg;
	
	static Logger log = Logger.getLogger(RecordActionController.class);
	
	/**
	 * 录制key、触摸、滑动屏等事件、可以回放、分辨率相关的设置
	 */
	//录像下截图回放功能
	private static ScriptReplay replayer;
	//录制截图
	private static CoordScriptRecord coordRecorder;
	//分辨率回放
	private static CoordScriptReplay coordReplayer;
	//定时器
	private int sec = 0;
	/**
	 * Holds the per-second tick that advances sec, the seconds counter shown on scriptTimer. It is
	 * recreated on every handleStartWork because a cancelled java.util.Timer cannot schedule new
	 * tasks, and status 2 schedules the tick on whichever timer is current.
	 */
	private Timer timer = null;
	/**
	 * Set by the first onAppStarted callback of a session and cleared by handleStartWork; it gates
	 * the timer start and whether saving is offered when the session ends.
	 */
	private boolean isWindowChange = false;
	/**
	 * Total entered in the replay dialog; static so the listeners can report it as the total in
	 * status 4 messages.
	 */
	private static int replayTimes = 0;
	/**
	 * Guards replayScript from starting a second ReplayThread; it is set inside the thread after
	 * OK and cleared in its finally block, so it is only true while a confirmed replay is running.
	 */
	private boolean isReplayingScript = false;
	//分辨率窗口是否保存
	private static boolean isAdd =  false;
	//分辨率窗口保留原脚本还是生成新脚本的Button事件
	private String newTestScript = "";
	
	EventDetector eventDetector = null;
	/**
	 * Cached ViewClient, taken from UIController or created on first use by getWindowInfo.
	 */
	ViewClient mViewClient = null;
	
	/**
	 * Milliseconds the red prompt style is kept before setCurrentWindowInfo may restore blue;
	 * lastTimeTextBecomeRed holds when it went red, with 0 meaning not red.
	 */
	private int promptTextRedTimeout = 3000;
	private long lastTimeTextBecomeRed = 0;
	/**
	 * Thread for view-script replay: asks for a repeat count, starts device work, notifies the
	 * script view and emulator with status 1025, then runs ScriptReplay on the current test case,
	 * passing the count, replayListener and itself.
	 */
	public class ReplayThread extends Thread{
		public boolean stop = false;
		
		public boolean isStop() {
			return stop;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}
		
		public ReplayThread(){
			this.setName("Replay");
		}
		@Override
		public void run() {
			// Blocks this worker thread on the dialog with default "1"; only OK and CANCEL are
			// handled, and any other option leaves only the finally block to run.
			DialogResponse response =
					InputReplayDialog.show(Main.getInternationalString("scriptmanagecontroller.replay.message"),"1");
			try{
				if(response.option == DialogResponse.Options.OK){
					isReplayingScript = true;
					handleStartWork();

					//播放脚本
					Message msg = new Message();
					msg.setStatus(1025);
					msg.setContent(UIController.getAppInfo());
					UIController.getScriptShowHandler().sendMessage(msg);
					
					msg = new Message();
					msg.setStatus(1025);
					UIController.getEmulatorHandler().sendMessage(msg);
					
					replayer = new ScriptReplay(DevicesManager.getDevice());
					// A non-numeric entry throws NumberFormatException here, after handleStartWork
					// and the 1025 messages; the catch logs it and finally clears the replay flag.
					replayTimes = Integer.valueOf(response.value);
					replayer.replay(UIController.getTestCase(), replayListener,replayTimes,this);
				}else if(response.option == DialogResponse.Options.CANCEL){
					handleStopWork();
				}
				
			}catch (Exception e) {
				log.error(String.format("Replay script encounters error. Error Msg: %s.", e.getMessage()),e);
			}finally{
				Utils.gc();
				isReplayingScript = false;
			}
		}
	}
	/**
	 * Starts ReplayThread on the pool unless one is already replaying; the flag is only set once
	 * the new thread's dialog returns OK, so it covers a replay that has passed its dialog.
	 */
	private void replayScript() {
		if(isReplayingScript){
			log.info("Another thread is replaying script, cannot start a new one.");
			return;
		}
		ThreadPool.execute(new ReplayThread());
	}
	/**
	 * Sends status 1026, the same code replay termination sends, to the script view with the app
	 * info and to the emulator; clickStopBtn then runs handleStopWork, which stops the replayer
	 * itself.
	 */
	private void stopReplay(){
		Message msg = new Message();
		
		msg.setStatus(1026);
		msg.setContent(UIController.getAppInfo());
		UIController.getScriptShowHandler().sendMessage(msg);
		
		msg = new Message();
		msg.setStatus(1026);
		UIController.getEmulatorHandler().sendMessage(msg);
	}
	
	/**
	 * Thread for coordinate recording: decides whether to keep, switch or drop the current test
	 * script path, then starts device work, sends 769 to the coordinate script view, pixel list
	 * and coordinate emulator, and runs CoordScriptRecord for the app.
	 */
	public class CoordRecordThread extends Thread{

		public CoordRecordThread(){
			this.setName("CoordRecord");
		}
		
		public boolean stop = false;
		
		public boolean isStop() {
			return stop;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void run() {
	    
			// Outside editing, new-resolution and re-recording modes any earlier script path is
			// dropped, so a plain recording starts without a target script.
			if (!StatusMgt.isEditingScript()&&!StatusMgt.isNewResolution()&&!PixelListController.isReRecording()) {
				UIController.setTestScript(null);
				
			}
			
			if (UIController.getTestScript()!=null) {
				// isSamePixel must run before isAddNewScript because it fills newTestScript with
				// the path rewritten for the current resolution.
				if (isSamePixel()) {
					// Same resolution, a script for it already exists beside the current one, and
					// not editing: the user must confirm before recording; cancel ends the
					// session.
					if (isExistScript()&&!StatusMgt.isEditingScript()) {
							 DialogResponse response =
									    ConfirmDialog.show(Main.getInternationalString("scriptmanagecontroller.record.message"), "1");
							 if(response.option == DialogResponse.Options.OK){
								     handleStartWork();
									
									//执行录制
								}else {
										//结束录制
										handleStopWork();
										return;
								}
					}
					
				}else {
				
				  // Different resolution: the user is asked whether to make a script for the new
				  // resolution, and declining ends the session.
				  if (!isAddNewScript()) {
					//结束录制
					  handleStopWork();
					  return;
				  }
					
				}
			}
			
			// Also reached after the confirm branch above, so handleStartWork can run twice there;
			// each call replaces the timer.
			handleStartWork();	
			
			//录制坐标脚本
			Message msg = new Message();
			msg.setStatus(769);
			msg.setContent(UIController.getAppInfo());
			UIController.getCoordscriptShowHandler().sendMessage(msg);
			
			//启动当前分辨率列表
			msg = new Message();
            		msg.setStatus(769);
            		msg.setContent(UIController.getAppInfo());
            		UIController.getPixelListHandler().sendMessage(msg);

            		msg = new Message();
            		msg.setStatus(769);
            		UIController.getCoordEmulatorHandler().sendMessage(msg);
			
            		// Kept in the static field so handleStopWork and isWorking can reach it from
            		// the UI thread.
            		coordRecorder = new CoordScriptRecord(DevicesManager.getDevice());
			coordRecorder.record(UIController.getAppInfo(),coordRecorderListener,this);
		}
	}
	
	//当前分辨率是否与脚本的分辨率相同
	private boolean isSamePixel(){
		// Compares the current pixel string with the prefix of the script file name. Example: for
		// a path ending P1_app_0.script with current pixel P2, splitting on either slash gives
		// that last segment, its part before the first underscore is P1, and newTestScript becomes
		// the path with every match of P1 replaced by P2; replaceAll treats P1 as a regular
		// expression and scans the whole path. A file name without an underscore makes substring
		// throw.
		newTestScript = "";
		
		String currentPixel = TestFileUtils.getPixel();
		String[] scriptSplit = UIController.getTestScript().split("[\\\\/]");   
		String end = scriptSplit[scriptSplit.length-1];
		String strPixel = end.substring(0, end.indexOf("_"));
		
		if (currentPixel.equals(strPixel)) {
			//分辨率相同，继续操作
			return true;
		}else {
			newTestScript = UIController.getTestScript().replaceAll(strPixel, currentPixel);
		        return false;	
		}	
		
	}
	
	//录制截图中当自适应屏幕分辨率时，是否创建新脚本
	private boolean isAddNewScript(){
		// On OK it switches into new-resolution mode, leaves editing mode and, when isSamePixel
		// produced a rewritten path, makes that path the current test script; any other response
		// returns false and changes nothing.
		boolean toAdd = false;
		DialogResponse response = ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.isexistscript.pixel"), "1");			
		if (response.option == DialogResponse.Options.OK) {
			
			StatusMgt.setNewResolution(true);
			StatusMgt.setEditingScript(false);
			if (!newTestScript.equals("")) {
				UIController.setTestScript(newTestScript);
			}
			toAdd = true;
		}else{
			toAdd = false;
		}		
		return toAdd;
	}
	
	/**
	 * Static accessor for the add flag, which initialize and handleStopWork reset to false.
	 */
	public static boolean getIsAdd(){
		return isAdd;
	}
	
	public static void resetIsAdd(){
		isAdd = false;
	}
	
	//录制截图中根据屏幕分辨率查询当前界面是否存在脚本
	private boolean isExistScript(){
		// Looks in the current script's directory for any .script file whose name before the first
		// underscore equals the current pixel string, returning true at the first match; with no
		// test script or no such file it returns false.
		boolean exist = false;
		String currentPixel = TestFileUtils.getPixel();

		if (UIController.getTestScript()!=null) {
			String path = UIController.getTestScript();
			String parent = new File(path).getParent();
			File[] scripts = new File(parent).listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().endsWith(".script");
				}
			});
			if (scripts.length>0) {
				for(File f:scripts){
					String pixel = f.getName().substring(0, f.getName().indexOf("_"));
					if (!currentPixel.equals(pixel)) {
						continue;
					}else {
						//存在
						exist = true;
						return exist;
					}
				}	
			}

		}
		return exist;
	}
	
	//录制截图关闭
	private void stopCoordRecord(){
		
		//关闭截图当前分辨率
		Message msg = new Message();
		
		// Device-side notifications go first, then the save flow runs, and only afterwards is the
		// coordinate script view sent 770, so any save dialogs appear before the script view
		// learns the session ended.
		msg.setStatus(770);
		msg.setContent(UIController.getAppInfo());
		UIController.getPixelListHandler().sendMessage(msg);
		
		msg = new Message();
		msg.setStatus(770);
		UIController.getCoordEmulatorHandler().sendMessage(msg);
		

		//截图界面结束
		saveRecordCoordScript();
		msg.setStatus(770);
		msg.setContent(UIController.getAppInfo());
		UIController.getCoordscriptShowHandler().sendMessage(msg);
	}
	
	/**
	 * Coordinate counterpart of ReplayThread: same dialog, status 1025 to the coordinate script
	 * view, pixel list and coordinate emulator, then CoordScriptReplay on the current test script
	 * path; unlike ReplayThread it has no try block and sets no busy flag.
	 */
	public class CoordReplayThread extends Thread{
		public boolean stop = false;
		
		public boolean isStop() {
			return stop;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}
		
		public CoordReplayThread(){
			this.setName("CoordReplay");
		}
		@Override
		public void run() {
			DialogResponse response =
					InputReplayDialog.show(Main.getInternationalString("scriptmanagecontroller.replay.message"),"1");
			if(response.option == DialogResponse.Options.OK){
				handleStartWork();

				//播放坐标脚本
				Message msg = new Message();
				msg.setStatus(1025);
				msg.setContent(UIController.getAppInfo());
				UIController.getCoordscriptShowHandler().sendMessage(msg);
				
				//刷新当前分辨率
				msg = new Message();
				msg.setStatus(1025);
				msg.setContent(UIController.getAppInfo());
				UIController.getPixelListHandler().sendMessage(msg);
				
				msg = new Message();
				msg.setStatus(1025);
				UIController.getCoordEmulatorHandler().sendMessage(msg);
				
				coordReplayer = new CoordScriptReplay(DevicesManager.getDevice());
				// Integer.valueOf throws on a non-numeric entry, and nothing here catches it, so
				// the thread ends with that exception.
				replayTimes = Integer.valueOf(response.value);
				coordReplayer.replay(UIController.getTestScript(), coordReplayListener,replayTimes,this);
			}else if(response.option == DialogResponse.Options.CANCEL){
				handleStopWork();
			}
			Utils.gc();
		}
	}
	/**
	 * Sends 1026 to the three coordinate-side handlers; handleStopWork, called next by
	 * clickStopBtn, stops coordReplayer.
	 */
	private void stopCoordReplay() {
		Message msg = new Message();
		msg.setStatus(1026);
		msg.setContent(UIController.getAppInfo());
		UIController.getCoordscriptShowHandler().sendMessage(msg);
		
		msg = new Message();
		msg.setStatus(1026);
		msg.setContent(UIController.getAppInfo());
		UIController.getPixelListHandler().sendMessage(msg);
		
		msg = new Message();
		msg.setStatus(1026);
		UIController.getCoordEmulatorHandler().sendMessage(msg);
	}
	
	/**
	 * Callbacks for view recording, passed to RecorderThread: window changes update the stored
	 * hierarchy and forward it with 772 to the emulator, app start triggers the timer once, and
	 * termination stops work and may offer to save.
	 */
	private ScriptListener scriptListener = new ScriptListener() {
		
		@Override
		public void onWindowChange(String windowInfo) {
			// The stored hierarchy and prompt are updated before forwarding, so handleEvent works
			// from the newest dump.
			setCurrentWindowInfo(windowInfo);
			
			log.debug("Receive window change event.");
			//发条消息出去，等待响应。
			Message msg = new Message();
			msg.setStatus(772);
			msg.setContent(windowInfo);
			UIController.getEmulatorHandler().sendMessage(msg);
		}
		
		@Override
		public void onTerminated(int errorCode, String message,String details) {
			//定时器清零
			Message msg = new Message();
			// Status 3 goes to this class's handler, which runs handleStopWork; the 770 messages
			// to the script view and emulator follow.
			msg.setStatus(3);
			handler.sendMessage(msg);	
			
			//保存脚本和设备状态控制
			msg = new Message();
			msg.setStatus(770);
			msg.setContent(UIController.getAppInfo());
			UIController.getScriptShowHandler().sendMessage(msg);
			
			msg = new Message();
			msg.setStatus(770);
			UIController.getEmulatorHandler().sendMessage(msg);
			
			if(errorCode != 0){
				// Only error code 1 after the app has started gets a save offer, shown once the
				// details dialog closes with OK or CANCEL; every other non-zero code just shows
				// details, and 0 shows nothing.
				if(isWindowChange && errorCode == 1){
					DialogResponse detRes = DetailsDialog.show(message, details);
					if(detRes.option==DialogResponse.Options.OK ||
							detRes.option==DialogResponse.Options.CANCEL){
						//弹出保存脚本对话框
						DialogResponse response =
								 ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.onterminated.saveornot"), null);
						if(response.option == DialogResponse.Options.OK){
							 saveRecordScript();
						 }
					}						
				}else{
					DetailsDialog.show(message, details);
				}
			}
		}
		
		@Override
		public void onScreenshot(String imageName) {
		}
		
		@Override
		public void onAppStarted() {
			log.info("App started event triggered.");
			
			// First start per session only: status 2 schedules the timer, then 771 goes to the
			// emulator; later starts are ignored until handleStartWork clears the flag.
			if(!isWindowChange){
				Message msg = new Message();
				msg.setStatus(2);
				handler.sendMessage(msg);
				isWindowChange = true;
				
				msg = new Message();
				msg.setStatus(771);
				UIController.getEmulatorHandler().sendMessage(msg);
			}
		}
		
		@Override
		public void onTestAction(int index) {
			
		}
		
		@Override
		public void onTestTimes(int times) {
		
		}

		@Override
		public void onPackageChanged(boolean isAppUnderTest, String packageName) {
			log.info(new StringBuilder("App on top changed. isAppUnderTest: ").append(isAppUnderTest)
			.append(", packageName: ").append(packageName).toString());
			
			Message msg = new Message();
			msg.setStatus(776);
			msg.setContent(packageName);
			// arg1 is 0 when the top package is the app under test and 1 otherwise.
			msg.setArg1(isAppUnderTest?0:1);
			UIController.getEmulatorHandler().sendMessage(msg);
		}
		
	};

	/**
	 * Stores the hierarchy dump and picks the prompt text by whether any node is marked editable.
	 * The red style set by handleEvent is replaced by blue only after promptTextRedTimeout: red at
	 * t=10000 and a dump at 12000 keeps red, while one at 13500 switches to blue and zeroes the
	 * timestamp. With the timestamp at 0 the difference always exceeds 3000, so blue is applied at
	 * once.
	 */
	public void setCurrentWindowInfo(String currentWindowInfo){
		UIController.setCurrentWindowInfo(currentWindowInfo);
		if(currentWindowInfo.contains("editable=\"true\"")){
			setPromptMsg(Main.getInternationalString("top.label.detect.editable"));
			if (System.currentTimeMillis() - lastTimeTextBecomeRed > promptTextRedTimeout){
				promptMsg.getStyleClass().clear();
				promptMsg.getStyleClass().add("bluetext");
				lastTimeTextBecomeRed = 0;
			}
		} else {
			setPromptMsg(Main.getInternationalString("screen.event.detector.control.prompt"));
		}
	}
	
	/**
	 * Callbacks for ReplayThread: progress goes to the script view as 1027 with the action index,
	 * screenshot and window events go to the emulator as 772, the repeat counter goes to this
	 * handler as status 4, and termination stops work and reports the result.
	 */
	private ScriptListener replayListener = new ScriptListener() {
		
		@Override
		public void onTerminated(int errorCode, String message,String details) {
			//定时器清零
			Message msg = new Message();
			msg.setStatus(3);
			handler.sendMessage(msg);	
			
			msg = new Message();
			msg.setStatus(1026);
			// The content here is the error code, whereas the 1026 sent by stopReplay carries the
			// app info.
			msg.setContent(errorCode);
			UIController.getScriptShowHandler().sendMessage(msg);
			
			msg = new Message();
			msg.setStatus(1026);
			UIController.getEmulatorHandler().sendMessage(msg);
			
			// 0 counts as success and gets a plain info alert; any other code gets the details
			// dialog.
			if(errorCode == 0){
				AlertDialog.show(AlertDialog.DialogOptions.INFO, message);
			}else{
				DetailsDialog.show(message, details);
			}
		}
		
		@Override
		public void onWindowChange(String dumpWindow) {
			log.info("Receive window change event.");
			log.info(new StringBuilder("GetWindowInfo: ").append(dumpWindow).toString());
			
			//发条消息出去，等待响应。
			log.info(new StringBuilder("GetWindowInfo: ").append(Utils.getCalleeNames()).toString());
			Message msg = new Message();
			msg.setStatus(772);
			msg.setContent(dumpWindow);
			UIController.getEmulatorHandler().sendMessage(msg);
		}
		
		@Override
		public void onTestAction(int index) {
			Message m = new Message();
			m.setStatus(1027);
			m.setContent(index);
			UIController.getScriptShowHandler().sendMessage(m);
		}
		
		@Override
		public void onScreenshot(String imageName) {
			Message m = new Message();
			m.setStatus(772);
			UIController.getEmulatorHandler().sendMessage(m);
		}
		
		@Override
		public void onAppStarted() {
			if(!isWindowChange){
				Message msg = new Message();
				msg.setStatus(2);
				handler.sendMessage(msg);
				isWindowChange = true;
				
				msg = new Message();
				msg.setStatus(771);
				UIController.getEmulatorHandler().sendMessage(msg);
			}
		}
		
		@Override
		public void onTestTimes(int times) {
			// Example: with 5 entered in the dialog and times equal to 2, the handler's status 4
			// shows "2/5".
			Message msg = new Message();
			msg.setStatus(4);
			msg.setArg1(replayTimes);
			msg.setArg2(times);
			handler.sendMessage(msg);
		}

		@Override
		public void onPackageChanged(boolean main, String packageName) {
			
		}
		
	};
	
	/**
	 * Callbacks for CoordScriptRecord: termination sends status 3 and then 770 to the coordinate
	 * script view, pixel list and coordinate emulator; window changes are only logged.
	 */
	private ScriptListener coordRecorderListener = new ScriptListener() {
		
		@Override
		public void onTerminated(int errorCode, String message,String details) {
			//定时器清零
			Message msg = new Message();
			msg.setStatus(3);
			handler.sendMessage(msg);	
			
			//保存脚本和设备状态控制
			msg = new Message();
			msg.setStatus(770);
			msg.setContent(UIController.getAppInfo());
			UIController.getCoordscriptShowHandler().sendMessage(msg);
			
			//停止当前分辨率
			msg = new Message();
			msg.setStatus(770);
			msg.setContent(UIController.getAppInfo());
			UIController.getPixelListHandler().sendMessage(msg);
			
			msg = new Message();
			msg.setStatus(770);
			UIController.getCoordEmulatorHandler().sendMessage(msg);
			
			if(errorCode != 0){
				// Unlike the view recorder, any non-zero code offers saving once the app has
				// started.
				if(isWindowChange){
					DialogResponse detRes = DetailsDialog.show(message, details);
					if(detRes.option==DialogResponse.Options.OK ||
							detRes.option==DialogResponse.Options.CANCEL){
						//弹出保存脚本对话框
						DialogResponse response =
								 ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.onterminated.saveornot"), null);
						if(response.option == DialogResponse.Options.OK){
							 saveRecordCoordScript();
						 }
					}						
				}else{
					DetailsDialog.show(message, details);
				}
			}
		}
		
		@Override
		public void onWindowChange(String dumpWindow) {
			log.info("Receive window change event.");
			
		}
		
		@Override
		public void onTestAction(int index) {			
		}
		
		@Override
		public void onScreenshot(String imageName) {
		}
		
		@Override
		public void onAppStarted() {
			if(!isWindowChange){
				Message msg = new Message();
				msg.setStatus(2);
				handler.sendMessage(msg);
				isWindowChange = true;
				
				msg = new Message();
				msg.setStatus(771);
				UIController.getCoordEmulatorHandler().sendMessage(msg);
			}
		}
		
		@Override
		public void onTestTimes(int times) {
			
		}

		@Override
		public void onPackageChanged(boolean main, String packageName) {
			
		}
		
	};
	
	/**
	 * Coordinate counterpart of replayListener, aimed at the coordinate script view and coordinate
	 * emulator; window changes are only logged.
	 */
	private ScriptListener coordReplayListener = new ScriptListener() {
		@Override
		public void onTerminated(int errorCode, String message,String details) {
			//定时器清零
			Message msg = new Message();
			msg.setStatus(3);
			handler.sendMessage(msg);	
			
			msg = new Message();
			msg.setStatus(1026);
			msg.setContent(errorCode);
			UIController.getCoordscriptShowHandler().sendMessage(msg);
			
			msg = new Message();
			msg.setStatus(1026);
			UIController.getCoordEmulatorHandler().sendMessage(msg);
			
			if(errorCode == 0){
				AlertDialog.show(AlertDialog.DialogOptions.INFO, message);
			}else{
				DetailsDialog.show(message, details);
			}
		}
		
		@Override
		public void onWindowChange(String dumpWindow) {
			log.info("Receive window change event.");
		}
	
		@Override
		public void onTestAction(int index) {			
			Message m = new Message();
			m.setStatus(1027);
			m.setContent(index);
			UIController.getCoordscriptShowHandler().sendMessage(m);
		}
	
		@Override
		public void onScreenshot(String imageName) {
			//发条消息出去，等待响应。
			Message m = new Message();
			m.setStatus(772);
			UIController.getCoordEmulatorHandler().sendMessage(m);
		}
	
		@Override
		public void onAppStarted() {
			if(!isWindowChange){
				Message msg = new Message();
				msg.setStatus(2);
				handler.sendMessage(msg);
				isWindowChange = true;
				
				msg = new Message();
				msg.setStatus(771);
				UIController.getCoordEmulatorHandler().sendMessage(msg);
			}
		}
		
		@Override
		public void onTestTimes(int times) {
			Message msg = new Message();
			msg.setStatus(4);
			msg.setArg1(replayTimes);
			msg.setArg2(times);
			handler.sendMessage(msg);
		}

		@Override
		public void onPackageChanged(boolean main, String packageName) {
			
		}
		
	};

	/**
	 * Posts the text change to the FX application thread, so worker and listener threads can call
	 * it.
	 */
	public void setPromptMsg(final String text){
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				promptMsg.setText(text);
			}
		});
	}
	
	//开始操作动作控制
	private boolean handleStartWork(){
		// Returns false without touching the UI when no usable device is present. Otherwise it
		// starts device work at once and queues the UI reset on the FX thread, so sec,
		// isWindowChange and the new timer are set some time after this returns; the timer must
		// exist before status 2 schedules on it.
		log.info("Do some work before start recording.");
		if(DevicesManager.isDeviceOK()){
			DevicesManager.getDevice().startWork();
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					stopRecord.getStyleClass().clear();
					stopRecord.getStyleClass().add("stopRecordBtnNormal");
					stratRecord.getStyleClass().clear();
					stratRecord.getStyleClass().add("recordBtnDisable");
				
					sec = 0;
					isWindowChange = false;
					if (timer != null) timer.cancel();
					timer = new Timer();
					scriptTimer.setText("00:00:00");
				}
			});
		}else{
			return false;
		}
		
		return true;
	}
	
	//结束动作控制
	private void handleStopWork(){
		// Stops and clears each static worker that exists, cancels the timer, stops device work if
		// the device is still usable and clears the resolution and re-recording flags, then queues
		// the button styles. Each worker is nulled after stop, so a second call only repeats the
		// flag and style resets.
		StatusMgt.setViewRecorderStop(true);
		
		if(RecordActionController.coordRecorder != null){
			RecordActionController.coordRecorder.stop();
			RecordActionController.coordRecorder = null;
		}
		
		if(RecordActionController.replayer != null){
			RecordActionController.replayer.stop();
			RecordActionController.replayer = null;
		}
		
		if(RecordActionController.coordReplayer != null){
			RecordActionController.coordReplayer.stop();
			RecordActionController.coordReplayer = null;
		}
				
		// The cancelled timer is kept; handleStartWork replaces it before the next session.
		if (timer!=null) {
			timer.cancel();//结束时定时器停止
		}
		if(DevicesManager.isDeviceOK()){
			DevicesManager.getDevice().stopWork();
		}
		//结束录制截图分辨率自适应窗口
		StatusMgt.setNewResolution(false);
		RecordActionController.resetIsAdd();
		PixelListController.setReRecording(false);
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				stratRecord.getStyleClass().clear();
				stratRecord.getStyleClass().add("recordBtnNormal");
				stopRecord.getStyleClass().clear();
				stopRecord.getStyleClass().add("stopRecordBtnDisable");
			}
		});
	}
	
	/**
	 * Sends 770 to the emulator, runs the save flow, which does nothing unless the app started
	 * this session, then sends 770 with the app info to the script view.
	 */
	private void stopRecord(){
		
		//录像结束时，脚本信息界面状态改变
		Message msg = new Message();
		msg.setStatus(770);
		UIController.getEmulatorHandler().sendMessage(msg);
		
		//录像弹出保存窗口		
		saveRecordScript();	
		
		//移动录像结束时，移动脚本信息界面状态
		msg.setStatus(770);
		msg.setContent(UIController.getAppInfo());
		UIController.getScriptShowHandler().sendMessage(msg);
	}
	
	//结束截图保存为脚本
	private void saveRecordCoordScript(){
		// Saving is offered only after onAppStarted has set isWindowChange in this session.
		if(isWindowChange){
			saveCoordScript();
		}
	}
	//截图保存为脚本
	private void saveCoordScript(){
		
		// With a current script path, three files for the current pixel, named
		// pixel_safeAppName_0, _1 and _2 with the .script suffix, are resolved in that script's
		// directory and deleted, and status 775 sends the _0 path to the coordinate script view
		// and its directory to the pixel list. Without a current path, the user names a new script
		// folder first.
		if(UIController.getTestScript() != null){
				
			String path = UIController.getTestScript();
			//分辨率命名
			String pixel = TestFileUtils.getPixel();		

			//定义分辨率截图存放文件名称
			 String newScriptName = String.format("%s_%s_0.script",pixel,UIController.getAppInfo().getSafeAppName());
			 String passedScriptName = String.format("%s_%s_1.script",pixel,UIController.getAppInfo().getSafeAppName());
			 String failedScriptName = String.format("%s_%s_2.script",pixel,UIController.getAppInfo().getSafeAppName());
			 String scriptDir = (new File(path)).getParentFile().getAbsolutePath();
			 
			 path = scriptDir + File.separator + newScriptName;
			 String passedPath = scriptDir + File.separator + passedScriptName;
			 String failedPath = scriptDir + File.separator + failedScriptName;
			 
			 // deleteQuietly from Commons IO ignores files that do not exist and swallows delete
			 // failures.
			 FileUtils.deleteQuietly(new File(path));
			 FileUtils.deleteQuietly(new File(passedPath));
			 FileUtils.deleteQuietly(new File(failedPath));

			 Message msg = new Message();
			 msg.setStatus(775);
			 msg.setContent(path);
			 UIController.getCoordscriptShowHandler().sendMessage(msg);
			 
			 Message m = new Message();
             m.setStatus(775);
             m.setContent(new File(path).getParent());
             UIController.getPixelListHandler().sendMessage(m);   
		      
		}else{
			
			String rootPath = TestFileUtils.getTestRootDir(UIController.getAppInfo());
			List<String> scripts = TestFileUtils.getScriptsDir(rootPath);
			// Example of the default name: folders script_003 and script_010 give a maximum of 10,
			// so the dialog proposes script_011; %03d pads to three digits.
			int num = getMaxNum(scripts);
			String defName = String.format("script_%03d",(num+1));
			DialogResponse response =
					 InputDialog.show("请输入脚本名", defName);
			if(response.option == DialogResponse.Options.OK){
				String fn = response.value;
								
				String pixel = TestFileUtils.getPixel();		

				//定义分辨率截图存放文件名称
				 String newScriptName = String.format("%s_%s_0.script",pixel,UIController.getAppInfo().getSafeAppName());
				 String passedScriptName = String.format("%s_%s_1.script",pixel,UIController.getAppInfo().getSafeAppName());
				 String failedScriptName = String.format("%s_%s_2.script",pixel,UIController.getAppInfo().getSafeAppName());
				 String scriptDir = TestFileUtils.getScriptDir(rootPath,fn);
				 
				 String path = scriptDir + File.separator + newScriptName;
				 String passedPath = scriptDir + File.separator + passedScriptName;
				 String failedPath = scriptDir + File.separator + failedScriptName;
				 
				 // Only an existing _0 or _1 file triggers the overwrite question; declining
				 // re-enters saveRecordCoordScript, which asks for a name again.
				 if((new File(path)).exists()||(new File(passedPath)).exists()){
					 DialogResponse response1 = ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.savecoordscript.overrideornot"), null);
					  if(response1.option == DialogResponse.Options.OK){
						  FileUtils.deleteQuietly(new File(path));
						  FileUtils.deleteQuietly(new File(passedPath));
						  FileUtils.deleteQuietly(new File(failedPath));
					  }else{
						  saveRecordCoordScript();
						  return;
					  }
				 }
				 
				 Message msg = new Message();
				 msg.setStatus(774);
				 msg.setContent(path);
				 // The new path becomes the current test script, so a later save takes the first
				 // branch.
				 UIController.setTestScript(path);
				 UIController.getCoordscriptShowHandler().sendMessage(msg);
				 
				 //启用当前分辨率列表
				 Message m = new Message();
                 m.setStatus(774);
                 m.setContent(new File(path).getParent());
                 UIController.getPixelListHandler().sendMessage(m);   
			     
			}else{
				// Cancelling the name dialog tells the coordinate record controller that the
				// script was not saved.
				if(TestinStage.getCoordRecordController() != null)
					TestinStage.getCoordRecordController().setSaveScript(false);
			}
		}
	}
	
	//结束录制保存脚本
	private void saveRecordScript(){		
		if(isWindowChange){
			saveScript();
		}
	}
	//录制动作脚本保存
	private void saveScript(){		
		// An existing test case is saved in place through 775 to the script view. Otherwise a new
		// script folder is named, and 774 carries only that folder name; cancelling the name
		// dialog tells the record controller the script was not saved.
		if(UIController.getTestCase() != null){
			Message msg = new Message();
			msg.setStatus(775);
			UIController.getScriptShowHandler().sendMessage(msg);
		}else{
			String rootPath = TestFileUtils.getTestRootDir(UIController.getAppInfo());
			List<String> scripts = TestFileUtils.getScriptsDir(rootPath);
			int num = getMaxNum(scripts);
			String defName = String.format("script_%03d",(num+1));
			DialogResponse response =
					 InputDialog.show("请输入脚本名", defName);
			if(response.option == DialogResponse.Options.OK){
				String fn = response.value;
				
				String scriptDir = TestFileUtils.getScriptDir(rootPath,fn);				 
				// On OK the folder is deleted recursively, and an IOException is only logged
				// before saving goes on; declining asks for a name again through saveRecordScript.
				if((new File(scriptDir)).exists()){
					 DialogResponse response1 = ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.savecoordscript.overrideornot"), null);
					  if(response1.option == DialogResponse.Options.OK){
						  try{
							  FileUtils.deleteDirectory(new File(scriptDir));
						  } catch (IOException e){
							  log.error(e.getMessage(),e);
						  }
					  }else{
						  saveRecordScript();
						  return;
					  }
				 }

				 Message msg = new Message();
				 msg.setStatus(774);
				 msg.setContent(fn);
				 UIController.getScriptShowHandler().sendMessage(msg);
			}else{
				if(TestinStage.getRecordController() != null)
					TestinStage.getRecordController().setSaveScript(false);
			}
		}
	}
	
	/**
	 * Each tick adds a second and formats sec as hh:mm:ss for status 1. Example: sec 3725 gives
	 * h=1, remainder 125, m=2 and s=5, so the text is "01:02:05"; past 99 hours the hour field
	 * simply grows wider. The task runs on the Timer's own thread.
	 */
	private TimerTask createTimerTask() {
		return new TimerTask(){
			@Override
			public void run() {
				sec++;
				int tmp = sec;
				int h = tmp/3600;
				tmp = tmp%3600;
				int m = tmp/60;
				tmp = tmp%60;
				int s = tmp;
				
				String hh = String.format("%02d",h);
				String mm = String.format("%02d",m);
				String ss = String.format("%02d",s);
				String t = String.format("%s:%s:%s",hh,mm,ss);
				
				Message msg = new Message();
				msg.setStatus(1);
				msg.setContent(t);
				handler.sendMessage(msg);
			}
		};
	}
	
	/**
	 * True when the view recorder flag says running, or any static worker exists and reports not
	 * stopped; a null worker counts as idle.
	 */
	private boolean isWorking(){
		 boolean record = !StatusMgt.isViewRecorderStop();
		 boolean coordRecord = RecordActionController.coordRecorder!=null ? !coordRecorder.isStopped():false ;
		 boolean replay = RecordActionController.replayer!= null? !replayer.isStopped():false;
		 boolean coordReplay = RecordActionController.coordReplayer != null? !coordReplayer.isStopped():false;

		 if(record||coordRecord||replay||coordReplay){
			 return true;
		 }else{
			 return false;
		 }
	}

	/**
	 * Registers this controller's handler with UIController so other screens can post status
	 * messages here, then sets the idle button styles and disables the save icon.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		UIController.setRecordActionHandler(handler);
		stratRecord.getStyleClass().add("recordBtnNormal");
		stopRecord.getStyleClass().add("stopRecordBtnDisable");
		scriptSave.setDisable(true);
		resetIsAdd();
		newTestScript = "";
	}
	
	/**
	 * 消息处理中心
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Status 1 sets the time text, 2 schedules a repeating one-second tick after a
			// one-second delay on the current timer, 3 runs handleStopWork, 4 shows the
			// arg2-of-arg1 replay counter and 5 hides it; other codes are ignored.
			switch (msg.getStatus()) {
				case 1:
					String time = msg.getContent();
					scriptTimer.setText(time);
					break;
				//启动定时器
				case 2:
					timer.schedule(createTimerTask(), 1000, 1000);
					break;
					
				//录像结束
				case 3:
					handleStopWork();
					break;
					
				case 4:					
					int total = msg.getArg1();
					int index = msg.getArg2();
					handleShowReplayTimes(total, index);
					break;
					
				case 5:
					handleHideReplayTimes();
					break;
				default:
					break;
			}
		}
	};
	
	private void handleHideReplayTimes() {
		replayTimesTitle.setVisible(false);
		replayTimesValue.setVisible(false);
	}

	/**
	 * Shows index before total, that is arg2 then arg1 of a status 4 message.
	 */
	private void handleShowReplayTimes(int total, int index) {
		String text = String.format("%s/%s", index, total);
		replayTimesValue.setText(text);
		replayTimesTitle.setVisible(true);
		replayTimesValue.setVisible(true);
	}

	/**
	 * 截图保存脚本窗口
	 */
	@FXML
    private void scriptSaveEnter() {
        
    }
    @FXML
    private void scriptSaveExit() {
    	   	
    }
    @FXML
    private void scriptSaveClick() {
    	// The invalid-line scan runs only when the record type is not 1, and any lines it reports
    	// block saving.
    	String invalidScriptLines = UIController.getRecType() == 1 ? null : UIController.getScriptShowController().scanInvalidScriptLines();
    	if(StringUtils.isNotEmpty(invalidScriptLines)){
    		DetailsDialog.show(Main.getInternationalString("editscriptshow.textscript.invalidscript"), invalidScriptLines);
    		return;
    	}
    	
    	String url = this.getClass().getResource("/com/testin/javafx/resources/saveScript.png").toExternalForm();
    	scriptSave.setImage(new Image(url));
    	
    	// Type 0 saves a view test case as saveScript does, and other types save a coordinate
    	// script as saveCoordScript does; here, declining an overwrite simply returns and
    	// cancelling the name dialog does nothing more.
    	if(UIController.getRecType() == 0){
    		if(UIController.getTestCase() == null){
    			String rootPath = TestFileUtils.getTestRootDir(UIController.getAppInfo());
    			List<String> scripts = TestFileUtils.getScriptsDir(rootPath);
    			int num = getMaxNum(scripts);
    			String defName = String.format("script_%03d",(num+1));
    			DialogResponse response =
    					 InputDialog.show("请输入脚本名", defName);
    			if(response.option == DialogResponse.Options.OK){
    				String fn = response.value;
    				
    				String scriptDir = TestFileUtils.getScriptDir(rootPath,fn);				 
    				if((new File(scriptDir)).exists()){
    					 DialogResponse response1 = ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.savecoordscript.overrideornot"), null);
    					  if(response1.option == DialogResponse.Options.OK){
    						  try{
    							  FileUtils.deleteDirectory(new File(scriptDir));
    						  } catch (IOException e){
    							  log.error(e.getMessage(),e);
    						  }
    					  }else{
    						  return;
    					  }
    				 }

    				 Message msg = new Message();
    				 msg.setStatus(774);
    				 msg.setContent(fn);
    				 UIController.getScriptShowHandler().sendMessage(msg);
    			}
    			
    		}else{
				Message m = new Message();
				m.setStatus(775);
				UIController.getScriptShowHandler().sendMessage(m);
			}
    	}else{
    		 if(UIController.getTestScript() == null){
    			 
    			 String rootPath = TestFileUtils.getTestRootDir(UIController.getAppInfo());
    				List<String> scripts = TestFileUtils.getScriptsDir(rootPath);
    				int num = getMaxNum(scripts);
    				String defName = String.format("script_%03d",(num+1));
    				DialogResponse response =
    						 InputDialog.show("请输入脚本名", defName);
    				if(response.option == DialogResponse.Options.OK){
    					String fn = response.value;
    									
    					String pixel = TestFileUtils.getPixel();		

    					//定义分辨率截图存放文件名称
    					 String newScriptName = String.format("%s_%s_0.script",pixel,UIController.getAppInfo().getSafeAppName());
    					 String passedScriptName = String.format("%s_%s_1.script",pixel,UIController.getAppInfo().getSafeAppName());
    					 String failedScriptName = String.format("%s_%s_2.script",pixel,UIController.getAppInfo().getSafeAppName());
    					 String scriptDir = TestFileUtils.getScriptDir(rootPath,fn);
    					 
    					 String path = scriptDir + File.separator + newScriptName;
    					 String passedPath = scriptDir + File.separator + passedScriptName;
    					 String failedPath = scriptDir + File.separator + failedScriptName;
    					 
    					 if((new File(path)).exists()||(new File(passedPath)).exists()){
    						 DialogResponse response1 = ConfirmDialog.show(Main.getInternationalString("recordactioncontroller.savecoordscript.overrideornot"), null);
    						  if(response1.option == DialogResponse.Options.OK){
    							  FileUtils.deleteQuietly(new File(path));
    							  FileUtils.deleteQuietly(new File(passedPath));
    							  FileUtils.deleteQuietly(new File(failedPath));
    						  }else{
    							  return;
    						  }
    					 }
    					 
    					 Message msg = new Message();
    					 msg.setStatus(774);
    					 msg.setContent(path);
    					 UIController.setTestScript(path);
    					 UIController.getCoordscriptShowHandler().sendMessage(msg);
    				}
    			    
    		  }else {
        		  Message m = new Message();
        		  m.setStatus(775);
        		  // For an existing coordinate script, 775 carries its current path and no files
        		  // are deleted, unlike in saveCoordScript.
        		  m.setContent(UIController.getTestScript());
        		  UIController.getCoordscriptShowHandler().sendMessage(m);
    		  }
    	}

    }
    /**
     * 新建脚本
     */
    @FXML
    private void scriptCreate() {

    }
    
    @FXML
    private void scriptCreateEnter() {
    	// Hover images are swapped by loading the resource URL each time the mouse enters or
    	// leaves.
    	String url = this.getClass().getResource("/com/testin/javafx/resources/scriptCreateEnter.png").toExternalForm();
    	scriptCreate.setImage(new Image(url));
    }
    
    @FXML
    private void scriptCreateExit() {
    	String url = this.getClass().getResource("/com/testin/javafx/resources/scriptCreate.png").toExternalForm();
    	scriptCreate.setImage(new Image(url));
    }
    
    
    /**
     * 点击开始录制
     * @param event
     */
    @FXML
    public void clickStartBtn(MouseEvent event) {
    	// Acts only when the view recorder is stopped and no coordinate recorder exists, and
    	// returns if any other work is running. A click starts device work and then one of four
    	// workers by record type and run style: 0/0 is view recording with this as the event
    	// listener, 0/other is view replay, other/0 is coordinate recording and other/other is
    	// coordinate replay. Enter, exit and press only restyle the label.
    	System.err.println(new StringBuilder("Current Status: \n").append(StatusMgt.printStatus()).toString());
    	if (StatusMgt.isViewRecorderStop() && RecordActionController.coordRecorder==null){
    		//视图模式
    		if(isWorking()){
    			return;
    		}
        	String eventType = event.getEventType().getName();
        	if(eventType.equals("MOUSE_CLICKED")){
        		 boolean b = handleStartWork();
        		 if(b){
        			 if(UIController.getRecType() == 0){
	    	        	if(UIController.getRunStyle() == 0){
	    	        		//视图录制
	    	        		UIController.setScreenEventListener(this);
	            			ThreadPool.execute(new RecorderThread(this,scriptListener));
	    	        	}else{
	    	        		replayScript();
	    	        	}
        			 }else{
        				 if(UIController.getRunStyle() == 0){
        					 //截图录制
        					 ThreadPool.execute(new CoordRecordThread());
        				 }else{
        					 //截图回放
        					 ThreadPool.execute(new CoordReplayThread());
        				 }
        			 }        				        			
        		 }		
        	}else if(eventType.equals("MOUSE_ENTERED")){
        		stratRecord.getStyleClass().clear();
				stratRecord.getStyleClass().add("labelBtnEnter");
        	}else if(eventType.equals("MOUSE_EXITED")){
        		stratRecord.getStyleClass().clear();
				stratRecord.getStyleClass().add("labelBtnNormal");
        	}else if(eventType.equals("MOUSE_PRESSED")){
        		stratRecord.getStyleClass().clear();
				stratRecord.getStyleClass().add("labelBtnPress");
        	}
    	}
    	
    }
    
    @FXML
    public void clickStopBtn(MouseEvent event) {
    	// Ignores every mouse event when nothing runs. A click sends the stop messages matching
    	// the record type and run style, then handleStopWork ends the workers and the timer.
    	if(!isWorking()){
    		return;
    	}
    	
    	String eventType = event.getEventType().getName();
    	if(eventType.equals("MOUSE_CLICKED")){
    		if(UIController.getRecType() == 0){
    			if(UIController.getRunStyle() == 0){
    				stopRecord();
    			}else{
    				stopReplay();
    			}
    		}else{
    			if(UIController.getRunStyle() == 0){
    				stopCoordRecord();
    			}else{
    				stopCoordReplay();
    			}
    		}
    		handleStopWork();
    	}else if(eventType.equals("MOUSE_ENTERED")){
    		stopRecord.getStyleClass().clear();
			stopRecord.getStyleClass().add("labelBtnEnter");
    	}else if(eventType.equals("MOUSE_EXITED")){
    		stopRecord.getStyleClass().clear();
			stopRecord.getStyleClass().add("labelBtnNormal");
    	}else if(eventType.equals("MOUSE_PRESSED")){
    		stopRecord.getStyleClass().clear();
			stopRecord.getStyleClass().add("labelBtnPress");
    	}
    }

	/**
	 * Takes the number after the first underscore of each folder name and returns the largest, or
	 * 0 for an empty list; names with no underscore or a non-numeric part are skipped. Example:
	 * script_004 and demo_x give 4.
	 */
	private int getMaxNum(List<String> scripts){
		int num = 0;
		if(scripts.size()>0){
			for(int i=0;i<scripts.size();i++){
				String name = new File(scripts.get(i)).getName();
				String[] l = name.split("_");
				if(l.length>1){
					try{
						if(Utils.isNumber(l[1])){
							int n = Integer.parseInt(l[1]);
							num = num>n ? num:n;
						}
					}catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			}
			return num;
		}else{
			return num;
		}
	}
	
	/**
	 * Reads the rotation from the root window node of the dump; a null model or any other root
	 * type gives 0.
	 */
	private int getRotation(UiAutomatorModel uimodel){
		if (uimodel!=null) {
			BasicTreeNode rootNode = uimodel.getXmlRootNode();
			if (rootNode instanceof RootWindowNode){
				return ((RootWindowNode) rootNode).rotation;
			}
		}
		
		return 0;

	}
	
	/**
	 * Normalizes an x pixel to a fraction of the screen width in that orientation: orientations 0
	 * and 2 divide by the display width, others by the display height. Example: orientation 1,
	 * height 1920 and x 960 give 0.5. Rounding to four decimals uses US symbols, so the text
	 * always has a dot that Float.parseFloat accepts; with no usable device the result is 0.
	 */
	private float pointXInScreen(double x,int orientation){
		
		if(!DevicesManager.isDeviceOK()){
			return 0.0f;
		}
		int w = 0;
		float gx = 0.0f;
		if(orientation==0||orientation==2){
			 w = DevicesManager.getDevice().getDisplayWidth();
			
		}
		else{
			w = DevicesManager.getDevice().getDisplayHeight();
		}
		
		DecimalFormat df = new DecimalFormat("#.0000", new DecimalFormatSymbols(Locale.US));
		gx = Float.parseFloat(df.format(x/w));   

		return gx; 	
	}
	/**
	 * Mirror of pointXInScreen for y: orientations 0 and 2 divide by the display height, others by
	 * the width.
	 */
	private float pointYInScreen(double y,int orientation){
		if(!DevicesManager.isDeviceOK()){
			return 0.0f;
		}		

		int h = 0;
		float gy = 0.0f;

		if(orientation==0||orientation==2){
			 h = DevicesManager.getDevice().getDisplayHeight();			
		}
		else{
			h = DevicesManager.getDevice().getDisplayWidth();
		}		
		
		DecimalFormat df = new DecimalFormat("#.0000", new DecimalFormatSymbols(Locale.US));
		gy = Float.parseFloat(df.format(y/h)); 
		
		return gy;
	}
		
	//同步uiautomator
	private UiAutomatorModel getUiModel(){
		
		// Uses the stored dump, fetching a fresh one only when it is not valid XML; returns null
		// when neither is valid or when building the model throws.
		String myWindowInfo = UIController.getCurrentWindowInfo();
		if (!isWindowInfoValid(myWindowInfo)) {
			myWindowInfo = getWindowInfo();
		}
		if(!isWindowInfoValid(myWindowInfo)){
			return null;
		}

		UiAutomatorModel mModel = null;
		try{
			mModel = new UiAutomatorModel(myWindowInfo);
		} catch (IllegalArgumentException e) {
			log.error(e.getMessage(),e);
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		return mModel;
	}
	
	private boolean isWindowInfoValid(String windowInfo){
		// A dump counts as valid when it begins with the XML declaration "<?"; String.valueOf
		// turns null into the text "null", which fails the prefix test.
		if(String.valueOf(windowInfo)!=null && String.valueOf(windowInfo).startsWith("<?")){
			return true;
		}else{
			return false;
		}
	}
	
	//生成Action
	private TestAction generateRemoteAction(Event event) {
		// Used outside the app under test, with the rotation taken from UIController: clicks and
		// long clicks become a remote tap and drags a remote drag, both in normalized coordinates,
		// and keys become a key action named KEYCODE_ plus the key name; other event types, or an
		// exception, give null.
		TestAction action = null;

		int rotation = UIController.getRotation();			
		try{
			if(event.getType() == Event.CLICK || event.getType() == Event.LONG_CLICK){						
				action = RecordActionController.this.recordActionTouch(ActionType.remote_touch,ActionRule.tap,rotation,pointXInScreen(event.getCenter().getX(),rotation),pointYInScreen(event.getCenter().getY(),rotation));
			}else if(event.getType() == Event.DRAG){
				action = RecordActionController.this.recordActionDrag(ActionType.remote_drag,ActionRule.none,rotation,pointXInScreen(event.getStart().getX(),rotation),pointXInScreen(event.getEnd().getX(),rotation),pointYInScreen(event.getStart().getY(),rotation),pointYInScreen(event.getEnd().getY(),rotation));	
			}else if(event.getType() == Event.KEY){
				action = Utils.generateRemoteKeyAction(new StringBuilder("KEYCODE_").append(event.getKeyName()).toString());
			}
		}catch(Exception e){
			log.error(e.getMessage(), e);
		}

		return action;
	}
	
	/**
	 * Records only while StatusMgt reports recording; x and y go into the touch action as given,
	 * without the normalization that generateRemoteAction applies.
	 */
	public void onRemoteClick(int orientation,double x, double y){
		if(StatusMgt.isRecording()){
			log.info(String.format("On remote click. orientation: %s, x: %s, y: %s.",orientation,x,y));
			
			TestAction action = recordActionTouch(ActionType.remote_touch,ActionRule.tap,orientation,(float)x,(float)y);
			
			sendTestAction(action);
		}
	}
	
	//记录Action
	private TestAction recordActionTouch(ActionType actionOption,ActionRule rule,int rotation,float x,float y){
		ActionTouch action = new ActionTouch();
		action.setAction(actionOption);
		action.setRule(rule);
		action.setRotation(rotation);
		action.setX(x);
		action.setY(y);

		return action;
	}
	
	/**
	 * Records only while StatusMgt reports recording; coordinates pass through unchanged, in
	 * from-x, to-x, from-y, to-y order.
	 */
	public void onRemoteDrag(int orientation,float fromX,float toX,float fromY,float toY){
		if(StatusMgt.isRecording()){
			log.info(String.format("On remote drag. orientation: %s, from(%s, %s), to (%s, %s).",orientation,fromX,fromY,toX,toY));
			
			TestAction action = recordActionDrag(ActionType.remote_drag,ActionRule.none,orientation,fromX,toX,fromY,toY);
			
			sendTestAction(action);
		}

	}

	/**
	 * Arguments come in fromX, toX, fromY, toY order, and every caller in this class passes them
	 * that way.
	 */
	private TestAction recordActionDrag(ActionType actionOption,ActionRule rule,int rotation,float fromX,float toX,float fromY,float toY) {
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
	 * Returns null for a null event or model, or a non-drag event, after logging it.
	 */
	private TestAction parseDragAction(Event event,UiAutomatorModel uiModel,int rotation){
		if(event==null||uiModel==null){
			log.error("invalue event object or ui model object, unable to parse action.");
			return null;
		}
		if(event.getType() != Event.DRAG){
			log.error("not drag event, not parsed in this method.");
			return null;
		}
		
		TestAction action = null;
		
		BasicTreeNode start = uiModel.getSelectedNodeByCoordinates(event.getStart().getX(),event.getStart().getY());
		BasicTreeNode end = uiModel.getSelectedNodeByCoordinates(event.getEnd().getX(),event.getEnd().getY());
		// A drag that starts and ends in the same node is recorded against that node with the
		// event's rule; otherwise, including when either end hits no node, it is recorded as
		// normalized screen coordinates.
		if(start != null && end != null && start.isSameNode(end)){
			action = Utils.generateDragInNodeAction(event.getRule(),rotation,start);
		}else{
			action = Utils.generateDragOnScreenAction(rotation, pointXInScreen(event.getStart().getX(),rotation),pointXInScreen(event.getEnd().getX(),rotation),pointYInScreen(event.getStart().getY(),rotation),pointYInScreen(event.getEnd().getY(),rotation));
		}

		return action;
	}
	
	/**
	 * Posts the action to the script view as status 773.
	 */
	public void sendTestAction(TestAction action) {
		Message tableMsg = new Message();
		tableMsg.setStatus(773);
		tableMsg.setContent(action);
		UIController.getScriptShowHandler().sendMessage(tableMsg);
	}
	
	/**
	 * Reuses the cached or UIController ViewClient, creating and registering one for the current
	 * device if neither exists. It fetches up to three times, sleeping 100 ms after each dump that
	 * is not valid XML, and returns "" when all three fail.
	 */
	public String getWindowInfo(){
		if(mViewClient==null){
			mViewClient = UIController.getViewClient();
			if(mViewClient==null){
				mViewClient = new ViewClient(DevicesManager.getDevice());
				UIController.setViewClient(mViewClient);
			}
		}
		if(mViewClient!=null){
			for(int i=0;i<3;i++){
				Message msg = mViewClient.fetchWindowInfo();
				
				if(!isWindowInfoValid(msg.getContent())){
					Utils.sleep(100);
				}else{
					return msg.getContent();
				}
			}
		}else{
			return "";
		}
		
		return "";
	}
	
	/**
	 * Plain text search of the stored dump for an editable="true" attribute; it does not parse the
	 * XML.
	 */
	private boolean isCurrentPageHasEditable(){
		String windowinfo = UIController.getCurrentWindowInfo();
		if(windowinfo.contains("editable=\"true\"")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Turns a device input event into a TestAction while recording. Outside the app under test the
	 * coordinates become normalized screen fractions; inside it, the dump is parsed and the event
	 * is matched to a node.
	 */
	@Override
	public void handleEvent(Event event) {
		log.info(event);
		
		if(!StatusMgt.isRecording()){
			log.info("It's not recording right now, ignore event.");
			return;
		}
		
		TestAction action = null;
		
		if(!StatusMgt.isInsideApp()){
			action = generateRemoteAction(event);
		}else{
			UiAutomatorModel mModel = getUiModel();
			if(mModel == null){
				log.info("UI Model is null.");
				return;
			}
			
			int rotation = getRotation(mModel);		
			// A click whose center is zero matches no branch and records nothing. On an editable
			// node the click is dropped and the prompt goes red; when the page has an editable
			// field only leaf nodes are recorded, otherwise any hit node is, and a miss becomes a
			// normalized screen touch.
			if((event.getType() == Event.CLICK||event.getType() == Event.LONG_CLICK) && !event.getCenter().isZero()){				
				BasicTreeNode node = mModel.getSelectedNodeByCoordinates(event.getCenter().getX(), event.getCenter().getY());
				if(node != null){
					if(isEditable(node)){
						log.info("It's a editable node, ignore click event.");
						// Show prompt red message.
						promptMsg.getStyleClass().clear();
						promptMsg.getStyleClass().add("redtext");
						lastTimeTextBecomeRed = System.currentTimeMillis();
					} else if (isCurrentPageHasEditable()){
						if(node.getChildCount()==0){
							action = Utils.generateClickAction(event.getRule(), rotation,node);
						}
					} else {
						action = Utils.generateClickAction(event.getRule(), rotation,node);
					}
				}else {
					action = Utils.generateTouchOnScreenAction(rotation, pointXInScreen(event.getCenter().getX(),rotation),pointYInScreen(event.getCenter().getY(),rotation));
				}
	
			}else if(event.getType() == Event.DRAG){
				action = parseDragAction(event,mModel,rotation);
			}else if(event.getType() == Event.KEY){
				// Home and search keys are not recorded inside the app.
				if(!(event.getKeycode().equals(IDeviceShell.KeyCode.HOME)||event.getKeycode().equals(IDeviceShell.KeyCode.SEARCH))){
					action = Utils.generateInputkeyAction(event.getRule(),new StringBuilder("KEYCODE_").append(event.getKeyName()).toString());
				} else {
					log.info("Ignore key press for home and search.");
				}
			}
		}
		
		if(action != null){
			// Each action is preceded by a sleep of the time since the previous action, and that
			// clock is reset before any auto screenshot is added, so the sleep covers only the
			// wait before this event.
			sendTestAction(Utils.generateSleepAction((int) UIController.getLastActionElapseTime()));
			UIController.setLastActionTimeToCurrentTime();
			if(StatusMgt.isAutoScreenShot()){
				TestAction autoScreenshotAction = Utils.generateAutoScreenshot(UIController.getNextAutoImgName());
				sendTestAction(autoScreenshotAction);
			}
			sendTestAction(action);
		}
	}
	
	/**
	 * A node that is not a UiNode throws ClassCastException, which is caught and treated as not
	 * editable; Boolean.parseBoolean gives false for a missing attribute.
	 */
	private boolean isEditable(BasicTreeNode node){
		try{
			UiNode uinode = (UiNode)node;
			if(Boolean.parseBoolean(uinode.getAttribute("editable"))){
				return true;
			}else{
				return false;
			}
		} catch(Exception e) {
			log.info("Parse ui tree node error.",e);
			return false;
		}
	}
	
	@Override
	public void showPromptMsg(String msg) {
		setPromptMsg(msg);
	}
	
	/**
	 * These RecorderListener callbacks let the recorder thread start and end the same session
	 * state that the toolbar buttons use.
	 */
	@Override
	public void recorderStart() {
		handleStartWork();
	}
	
	@Override
	public void recorderStop() {
		handleStopWork();
	}
}
