/*
 * Shows and edits a coordinate-based test script in two views: a two-column table of action and
 * content rows, and a raw text area. Both views are backed by scriptLines, a vector of
 * "prefix:content" strings, and each edit rewrites the text area from it. Scripts come in three
 * ways: from a file through show(), from status messages sent to the handler that initialize
 * registers with UIController, or from menu and toolbar actions routed through handleMenuItem.
 * saveScript rebuilds the file text from the table rows, mapping localized labels back to
 * prefixes. runTime sums sleep durations in milliseconds and shows them as whole seconds.
 */
package com.testin.javafx.ui.include;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.util.Point;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.InputDialog;
import com.testin.javafx.ui.control.ScriptAlterDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CoordScriptShowController extends AnchorPane implements Initializable {

	/**
	 * One logger is shared by all instances; it records save paths and every caught file or JSON
	 * failure.
	 */
	static Logger log = Logger.getLogger(CoordScriptShowController.class);
	/**
	 * Row i normally matches scriptLines entry i, and an empty placeholder row sits after the last
	 * script row.
	 */
	@FXML
	TableView<Script> tableview;
	@FXML
	TextArea textArea;
	@FXML
	Label text;
	@FXML
	Label script;
	@FXML
	Label sleepTimes;
	private ContextMenu contextMenu = new ContextMenu();

	/**
	 * Each entry is one script line with its prefix, for example "sleep:2000". The text area is
	 * rebuilt from this vector, and deletes, edits and inserts use the table's selected index to
	 * reach the matching entry.
	 */
	private Vector<String> scriptLines = new Vector<String>();
	private String scriptPath;

	/**
	 * Static, so one instance's edits set it for all of them. It is set true on each edit, is
	 * never reset here, and is passed to the record controller's setSaveScript.
	 */
	private static boolean scriptEdit = false;

	/**
	 * Static, so it is built once in the static block and handed to every instance's context menu
	 * in initContextMenu.
	 */
	private static List<MenuItem> menuItems = new ArrayList<MenuItem>();
	/**
	 * Kept in its own field so showContextMenu can re-enable the alter entry before each display.
	 */
	private static MenuItem alterItem;
	/**
	 * Total sleep time in milliseconds. It is kept up by addRunTime, minusRunTime and
	 * updateRunTime, and reset by clearScriptUI.
	 */
	private int runTime = 0;

	/**
	 * Row model for the table. PropertyValueFactory reads getAct and getEle through the names
	 * "act" and "ele". act holds a localized label padded with eight spaces (note rows have no
	 * padding), and ele holds the text after the line's prefix.
	 */
	public class Script{
		private String act;
		private String ele;
		public Script(String act,String ele){
			this.act = act;
			this.ele = ele;
		}
		public String getAct() {
			return act;
		}
		public void setAct(String act) {
			this.act = act;
		}
		public String getEle() {
			return ele;
		}
		public void setEle(String ele) {
			this.ele = ele;
		}

	}

	static {
		//创建右键菜单对象
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem1"), "sleep"));		
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem2"), "screenshot"));
		menuItems.add(createSeparatorMenuItem());
		// The ids given here ("sleep", "screenshot", "alter", "delete") are the strings
		// handleMenuItem dispatches on. The separator gets no id.
		menuItems.add(alterItem = createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem3"), "alter"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem4"), "delete"));
	}
	private static ScriptShowMouseEventListener scriptShowListener; //脚本展示界面监听器

	//设置脚本展示界面监听器
	public void setScriptShowListener(ScriptShowMouseEventListener listener) {
		// The listener field is static, so the last listener set by any instance receives the
		// showPos callbacks of every instance.
		scriptShowListener = listener;
	}

	@FXML
	public void showContextMenu(final ContextMenuEvent evt) {
		// The menu opens only when the table has rows and UIController reports run style 0.
		if(tableview.getItems().size() <= 0) {
			return;
		}else if(UIController.getRunStyle() != 0) {
			return;
		}
		
		alterItem.setDisable(false);
		this.contextMenu.show(tableview, evt.getScreenX(), evt.getScreenY());
	}

	private static SeparatorMenuItem createSeparatorMenuItem(){
		return new SeparatorMenuItem();
	}
	/**
	 * One action handler sits on the ContextMenu itself, and item clicks reach it with the clicked
	 * MenuItem as the event target. That item's id picks the action, and the menu is hidden
	 * afterwards.
	 */
	private void initContextMenu() {
		this.contextMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent event) {
				final MenuItem item = (MenuItem)event.getTarget();

				handleMenuItem(item.getId());
				hideContextMenu();
			}
		});
		this.contextMenu.getItems().addAll(menuItems);
	}
	/**
	 * Central dispatcher for context-menu items, toolbar clicks and double clicks. Each id maps to
	 * one edit that updates the table, scriptLines and the text area together.
	 */
	private void handleMenuItem(String id){
		if(id == null) {
			return;
		}
		int index = tableview.getSelectionModel().getSelectedIndex();
		// With no row selected (index < 0), the warning shows when the table has rows or the id is
		// delete or alter, but step, sleep and screenshot skip it. Example: "delete" with index -1
		// warns and returns, while "sleep" with index -1 goes on and appends at the end.
		if(((tableview.getItems().size() > 0) || id.equals("delete") || id.equals("alter"))&&
				(index < 0)){
			if(!id.equals("step") && !id.equals("sleep") && !id.equals("screenshot")){
				AlertDialog.show(AlertDialog.DialogOptions.WARN,
						Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.selectedline"));
				return;
			}
		}
		if(id.equals("sleep")){
			DialogResponse sleep = InputDialog.show(
					Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.inputdelaytime"), "2000");
			if(sleep.option == DialogResponse.Options.OK){
				String time = sleep.value;
				// The row is added first, then runTime grows by the entered milliseconds.
				// Integer.valueOf needs the entry to be a decimal integer.
				addScriptRecordAndSave("sleep:", time);
				
				addRunTime(Integer.valueOf(time));
			}
		}else if(id.equals("screenshot")){
			// Counts lines that contain "screen:" anywhere and adds one. Example: with two such
			// lines the new entry is "screen:pic_3".
			int imgNum = screenshotNum(scriptLines);
			imgNum ++;
			String nextImgName = new StringBuilder("pic_").append(String.valueOf(imgNum)).toString();
			addScriptRecordAndSave("screen:", nextImgName);			
		}else if(id.equals("delete")){
			deleteScriptRecord();		
		}else if(id.equals("step")){
			DialogResponse description = InputDialog.show(
					Main.getInternationalString("coordscriptshowcontroller.menuitem5"),"//");
			if(description.option == DialogResponse.Options.OK){
				// An empty note is rejected with a warning. The dialog's default text is "//".
				if(description.value.equals("")){
					AlertDialog.show(AlertDialog.DialogOptions.WARN, 
							Main.getInternationalString("scriptshowcontroller.handlemenuitem.alterconnull"));
					return;
				}
				String value = description.value;
				addScriptRecordAndSave("note:",value);
			}
		}else if(id.equals("alter")){
			// Double clicks and alter clicks also land here. The empty placeholder row has an
			// empty ele, so it returns with no dialog.
			String alterContent = tableview.getSelectionModel().getSelectedItem().getEle();	//脚本内容
			if("".equals(alterContent)){
				return;
			}
			String actionName = tableview.getSelectionModel().getSelectedItem().getAct();		//脚本内容前缀
			String longtouch = "";
			String longtouchTime = "";
			// Assertion content drops its first three characters before editing, and
			// editScriptRecord puts "30:" back in front. Example: "30:abc" opens as "abc".
			if(actionName.trim().equals(Main.getInternationalString("emulatorcontroller.menuitems13"))){
				 //修改断言脚本
				alterContent = alterContent.substring(3);
			}else if (actionName.trim().equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.longtouch"))) {
				// Long-touch rows keep the whole content and edit only its second comma-separated
				// field, without brackets. Example: "x,[300],y" opens "300", and editScriptRecord
				// later swaps "[300]" for the new bracketed value.
				longtouch = alterContent;
				longtouchTime = alterContent.split(",")[1];
				alterContent = longtouchTime.replace("[", "").replace("]", "");
			}
			DialogResponse alter = ScriptAlterDialog.show(
					Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.inputaltercontent"),
					alterContent);
			if(alter.option == DialogResponse.Options.OK){
				String value = alter.value;
				// runTime is adjusted only when the trimmed label equals this literal. It moves by
				// new minus old, parsed from the edited and entered texts.
				if(actionName.trim().equals("延时")){
					updateRunTime(Integer.valueOf(alterContent), Integer.valueOf(value));
				}
				editScriptRecord(actionName,value, longtouch, longtouchTime);
			}
		}
	}
	
	/**
	 * Rebuilds the whole text area from the vector, one line per entry, each ending in CRLF.
	 * String.valueOf writes a null entry as "null".
	 */
	private void editTextArea(Vector<String> script){
		textArea.clear();
		String str = "";
		for(String v:script){
			str = new StringBuilder(String.valueOf(v)).append("\r\n").toString();
			textArea.appendText(str);
		}
	}
	/**
	 * Columns have a fixed width and are not sortable. data names the Script property the cell
	 * shows.
	 */
	private TableColumn<String, String> createTableColumn(double width, String show, String data){
		TableColumn<String, String> col = new TableColumn<>(show); 
		col.setResizable(false);
		col.setSortable(false);
		col.setPrefWidth(width);
		col.setCellValueFactory(new PropertyValueFactory<String, String>(data));
		return col;
	}
	/**
	 * Registers this instance's handler with UIController so status messages reach it. Then it
	 * builds the menu and columns, loads any current test script, and starts in table view.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void initialize(URL location, ResourceBundle resources) {		

		UIController.setCoordscriptShowHandler(handler);
		initContextMenu();

		textArea.setEditable(true);
		final TableColumn[] columns ={
				createTableColumn(100,Main.getInternationalString("coordscriptshowcontroller.initialize.action"),"act"),
				createTableColumn(371, Main.getInternationalString("coordscriptshowcontroller.initialize.element"),"ele")
		};
		tableview.getColumns().setAll(columns);
		// Dragging a column to a new place is reported as a replace change, and this listener
		// restores the original order. Its own setAll raises another replace change, which the
		// suspended flag ignores so the listener does not loop.
		tableview.getColumns().addListener(new ListChangeListener<Object>() {
			public boolean suspended = true;
			@Override public void onChanged(Change<?> change) {
				change.next();
				if (change.wasReplaced() && suspended) {
					suspended = false;
					tableview.getColumns().setAll(columns);
					suspended = true;
				}
			}
		});
		// Clears first, because show only appends to the table and vector.
		if(UIController.getTestScript() != null){
			clearScriptUI();
			scriptPath = UIController.getTestScript();
			show(scriptPath);
		}

		tableview.visibleProperty().set(true);
		textArea.setVisible(false);
		text.getStyleClass().add("tab-unclick");
		script.getStyleClass().add("tab-click");
		tableview.getItems().add(new Script("",""));
	}
	/**
	 * The text is shown through a wrapping Label graphic 130 px wide, not through the item's own
	 * text. The id is what handleMenuItem dispatches on.
	 */
	private static MenuItem createMenuItem(final String text,final String id) {
		Label lbl = new Label(text);
		lbl.setPrefWidth(130.0);
		lbl.setWrapText(true);
		MenuItem menuItem = new MenuItem();
		menuItem.setId(id);
		menuItem.setGraphic(lbl);
		return menuItem;	
	}
	/**
	 * Maps a line's prefix to a localized label and takes the content after the first colon. Input
	 * lines are checked for the %randomtext%, %username% and %password% markers, which are
	 * stripped from the content. Examples: "sleep:2000" becomes (delay label, "2000"), and
	 * "input:%username%bob" becomes (username label, "bob"). A line with no known prefix, blank
	 * lines included, gives Script(null, null).
	 */
	private Script getScriptFromString(String str){
		String act = null,show = null;
		if(str.startsWith("launch:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.launch")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("sleep:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.delay")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("touch:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch")).
					toString();
			show = str.substring(str.indexOf(":") + 1);

		}else if(str.startsWith("doubletouch:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("emulatorcontroller.doubleclick")).
					toString();
			show = str.substring(str.indexOf(":") + 1);

		}else if(str.startsWith("longtouch:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.longtouch")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("press:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.press")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("assert:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.assert")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("screen:")){
			act = new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.screen")).
					toString();
			show = str.substring(str.indexOf(":") + 1);
		}else if(str.startsWith("input:")){
			String subStr = str.substring(str.indexOf(":") +1);
			if(subStr.startsWith("%randomtext%")){
				act = new StringBuilder("        ").append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.randomtext")).toString();
				show = subStr.substring("%randomtext%".length());
			}else if(subStr.startsWith("%username%")){
				act = new StringBuilder("        ").append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.username")).toString();
				show = subStr.substring("%username%".length());
			}else if(subStr.startsWith("%password%")){
				act = new StringBuilder("        ").append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.password")).toString();
				show = subStr.substring("%password%".length());
			}else{
				act = new StringBuilder("        ").append(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.text")).toString();
				show = subStr;	
			}
		}else if(str.startsWith("note:")){
			act = Main.getInternationalString("coordscriptshowcontroller.menuitem5");
			show = str.substring(str.indexOf(":") + 1);				
		}
		return new Script(act, show);
	}
	/**
	 * Passes the index on to addToTableView, where a negative index means appending before the
	 * placeholder.
	 */
	private void scriptShowInTable(int index,String str){
		Script script = getScriptFromString(str);
		addToTableView(index, script);
	}
	/**
	 * Creates any missing parent directories, then writes one CRLF-ended line per table row whose
	 * act is not null. It finds each row's prefix by removing all spaces from the label and
	 * comparing it with the localized labels. The output is built from the table rows, not from
	 * scriptLines.
	 */
	private void saveScript(String savePath){	
		log.info("Save script to: " + savePath);
		if(!new File(new File(savePath).getParent()).exists()) {
			new File(new File(savePath).getParent()).mkdirs();
		}

		StringBuffer buffer = new StringBuffer();	
		ObservableList<Script> scripts = tableview.getItems();
		if ((null != scripts) && (scripts.size() > 0)) {
			int nSleep = 0, code;
			for(Script s: scripts) {
				if (s.getAct() == null) {
					continue;
				}
				String action = s.getAct().replaceAll(" ", "");
				if (action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.delay"))) {
					// Delays under 10 are raised to 10. Example: an ele of "5" is written as
					// "sleep:10".
					nSleep = Integer.parseInt(s.getEle());
					nSleep = (nSleep < 10) ? 10 : nSleep;
					buffer.append("sleep:").append(nSleep);
				} else if (action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.launch"))) {
					buffer.append("launch:").append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.username"))){
					buffer.append("input:%username%").append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.password"))){
					buffer.append("input:%password%").append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.randomtext"))){
					buffer.append("input:%randomtext%").append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.text"))){
					buffer.append("input:").append(s.getEle());
				}	else if (action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.press"))) {
					code = Integer.parseInt(s.getEle());
					// Only codes 4 and 82 are written. Any other code leaves just the line break
					// for that row.
					if ((4 == code) || (82 == code)) {
						buffer.append("press:").append(code);
					}
				} else if (action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch"))) {
					// A touch row is written only when its content parses as a JSON array of at
					// least two elements. A parse failure is logged, and the row becomes an empty
					// line.
					try {
						JSONArray array = JSON.parseArray(s.getEle());

						if (array.size() >= 2) {
							buffer.append("touch:").append(s.getEle());
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				
				} else if (action.equals(Main.getInternationalString("emulatorcontroller.doubleclick"))) {
					try {
						JSONArray array = JSON.parseArray(s.getEle());

						if (array.size() >= 2) {
							buffer.append("doubletouch:").append(s.getEle());
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				} else if (action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.longtouch"))) {
					try {
						JSONArray array = JSON.parseArray(s.getEle());

						if (array.size() >= 2) {
							buffer.append("longtouch:").append(s.getEle());
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.screen"))){
					buffer.append("screen:").append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.assert"))){
					// 断言
					buffer.append("assert:").append(s.getEle());
				} else if(action.equals("//")){
					// A row labelled "//" is written as its content alone, with no prefix.
					buffer.append(s.getEle());
				} else if(action.equals(Main.getInternationalString("coordscriptshowcontroller.menuitem5"))){
					buffer.append("note:").append(s.getEle());
				}
				
				// Rows whose label matches none of the cases, the empty placeholder included,
				// still add an empty line.
				buffer.append("\r\n");
			}
		}

	
		String str = buffer.toString();
		// If nothing was built, no file is opened, so an existing file is left as it was.
		if (str.length() > 0) {
			try(FileOutputStream out = new FileOutputStream(new File(savePath))){
				out.write(str.getBytes());
			}catch(FileNotFoundException e){
				log.error(e.getMessage(), e);
				// On a write failure the method returns before the saved flag below is cleared.
				return;
			}catch(IOException e){
				log.error(e.getMessage(), e);
				return;
			}catch(Exception e){
				log.error(e.getMessage(), e);
				return;
			}
		}
		// 标志为已保存
		if(TestinStage.getCoordRecordController() != null) {
			// Marks the script as saved by passing false. This also runs when there was nothing to
			// write.
			TestinStage.getCoordRecordController().setSaveScript(false);
		}
	}

	/**
	 * Resolves the path through TestFileUtils, then trims each line and skips blank ones. It adds
	 * each sleep duration to runTime and appends each line to both scriptLines and the table.
	 * Finally it fills the text area and appends the placeholder row. Any exception is logged, and
	 * the lines read so far stay shown. Callers clear the UI first.
	 */
	private void show(String path){

		if(StringUtils.isEmpty(path)) {
			return;
		}
		if(scriptLines != null) {
			scriptLines.clear();
		}
		String realPath = TestFileUtils.getRealCoordScriptPath(path);
		String line;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(realPath)))) {
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0) {
					if (line.startsWith("sleep:")) {
						// substring(6) removes the "sleep:" prefix. Example: "sleep:1500" adds
						// 1500 ms.
						addRunTime(Integer.valueOf(line.substring(6)));
					}
					scriptLines.add(line);
					tableview.getItems().add(getScriptFromString(line));
				}
			}
			editTextArea(scriptLines);	
			tableview.getItems().add(new Script("", ""));
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

	}
	/**
	 * Counts entries containing "screen:". For an empty vector it returns 0.
	 */
	private int screenshotNum(Vector<String> v){
		if(v.size() == 0){
			return 0;
		}else{
			int num = 0;
			for(int i = 0;i < v.size();i++){
				String str = v.get(i);
				if(str.contains("screen:")){
					num++;
				}
			}
			return num;
		}
	}

	/**
	 * Switching back to the table treats the text area as the source. Every line, blank ones
	 * included, becomes a scriptLines entry and a table row, so manual text edits are applied
	 * here. runTime is not recomputed.
	 */
	@FXML
	private void scriptClick(MouseEvent event) {
		if(tableview.isVisible()){
			return;
		}
		String text = textArea.getText();
		String[] list = text.split("\r?\n");
		scriptLines.clear();
		tableview.getItems().clear();
		Script script = null;
		for(String s:list){
			scriptLines.add(s);
			script = getScriptFromString(s);
			tableview.getItems().add(script);
		}
		tableview.getItems().add(new Script("", ""));
		tableview.setVisible(true);
		textArea.setVisible(false);

		CoordScriptShowController.this.script.getStyleClass().clear();
		CoordScriptShowController.this.text.getStyleClass().clear();
		CoordScriptShowController.this.text.getStyleClass().add("tab-unclick");
		CoordScriptShowController.this.script.getStyleClass().add("tab-click");
	}
	/**
	 * The text area needs no refresh here, because every table edit already rebuilt it through
	 * editTextArea.
	 */
	@FXML
	private void textClick(MouseEvent event) {
		tableview.setVisible(false);
		textArea.setVisible(true);
		

		CoordScriptShowController.this.script.getStyleClass().clear();
		CoordScriptShowController.this.text.getStyleClass().clear();
		CoordScriptShowController.this.script.getStyleClass().add("tab-unclick");
		CoordScriptShowController.this.text.getStyleClass().add("tab-click");
	}

	/**
	 * A double click of any button opens the alter dialog for the selected row. A single primary
	 * click hides the menu and reports the row's points through showPos.
	 */
	@FXML
	public void leftClick(MouseEvent event) {
		if(event.getClickCount() > 1){
			handleMenuItem("alter");
			return;
		}
		MouseButton button = event.getButton();

		switch (button) {
		case PRIMARY:
			hideContextMenu();
			this.showPos();//显示位置
			break;
		default:        
			break;
		}
	}
	@FXML
	public void sleepClick(MouseEvent event){
		handleMenuItem("sleep");
	}

	@FXML
	public void shotClick(MouseEvent event){
		handleMenuItem("screenshot");
	}
	@FXML
	public void alterClick(MouseEvent event){
		handleMenuItem("alter");
	}

	@FXML
	public void deleteClick(MouseEvent event){
		handleMenuItem("delete");
	}
	@FXML
	public void stepClick(MouseEvent event){
		handleMenuItem("step");
	}
	private void hideContextMenu() {
		if (this.contextMenu.isShowing()) {
			this.contextMenu.hide();
		}
	}
	/**
	 * Works for touch, double-click and menuitems2-labelled rows. The content is parsed as a JSON
	 * array of [x, y] points, and consecutive points are walked through. For each step it stores a
	 * copy of the last distinct point and sets a code: 1 for a repeat, 0 after a move, and 2 for
	 * every step of menuitems2 rows. Example with touch: [[1,1],[1,1],[2,2]] gives the points
	 * (1,1) and (2,2) with code 0. Other rows pass null to setData, then an empty list and 0 to
	 * the callback.
	 */
	private void showPos() {
		if(tableview.getSelectionModel().isEmpty())
			return;
		int touch = 0;
		List<Point> tempPointList = new ArrayList<Point>();
		Point newPoint = new Point(),oldPoint = new Point();
		int num = 0;
		if(tableview.getSelectionModel().getSelectedItem().getAct() == null)
			return;
		String selectAction = tableview.getSelectionModel().getSelectedItem().getAct().replace(" ", "");		//选中动作名称
		if (selectAction.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch")) 
				|| selectAction.equals(Main.getInternationalString("emulatorcontroller.menuitems2"))
				|| selectAction.equals(Main.getInternationalString("emulatorcontroller.doubleclick"))
				)  {
			String selectData = tableview.getSelectionModel().getSelectedItem().getEle();				//选中动作坐标值
			JSONArray points = JSON.parseArray(selectData), first, second;
			first = points.getJSONArray(0);
			second = points.getJSONArray(1);
			// Each check removes whatever is at index 0 at that moment. If both leading elements
			// have size one, both are removed.
			if (first.size() == 1) {
				points.remove(0);
			}
			if (second.size() == 1) {
				points.remove(0);
			}

			JSONArray point = points.getJSONArray(0);

			oldPoint.x = point.getDouble(0);
			oldPoint.y = point.getDouble(1);
			for(int i = 0; i < points.size() - 1;i++){
				point = points.getJSONArray(i + 1);
				newPoint.x = point.getDouble(0);
				newPoint.y = point.getDouble(1);	
				if(selectAction.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch"))
						|| selectAction.equals(Main.getInternationalString("emulatorcontroller.doubleclick"))){
					if(newPoint.x == oldPoint.x && newPoint.y == oldPoint.y){
						// A repeated point after more than three moves in a path of more than five
						// points leaves the code as it was.
						if(points.size() > 5 && num > 3){
							;
						}else{
							touch = 1;		
						}
					}else{
						oldPoint.x = newPoint.x;
						oldPoint.y = newPoint.y;
						touch = 0;
						num ++;
					}
				}else if(selectAction.equals(Main.getInternationalString("emulatorcontroller.menuitems2"))){
					touch = 2;
				}
				Point p = new Point();
				p.x = oldPoint.x;
				p.y = oldPoint.y;
				tempPointList.add(p);

			}
			scriptShowListener.setData(tempPointList,touch);
		}else{
			scriptShowListener.setData(null,0);
		}		
		scriptShowListener.onScriptShowMouseEvent(tempPointList, touch);
	}
	
	/**
	 * index < scriptLines.size() excludes the placeholder row, which sits at index
	 * scriptLines.size() when the views are aligned. handleMenuItem ensures a row is selected
	 * before calling this.
	 */
	private void deleteScriptRecord(){
		int index = tableview.getSelectionModel().getSelectedIndex();
		if(index < scriptLines.size()){
			String content = scriptLines.get(index);
			if(content.startsWith("sleep")) {
				// substring(6) skips "sleep:", so "sleep:2000" takes 2000 ms off runTime.
				content = content.substring(6);
				minusRunTime(Integer.valueOf(content));
			}
			if(tableview.getItems().isEmpty())
				return;
			tableview.getItems().remove(index);
			scriptLines.remove(index);
			editTextArea(scriptLines);

			scriptEdit = true;//标识修改过脚本
			if(TestinStage.getCoordRecordController() != null) {
				TestinStage.getCoordRecordController().setSaveScript(scriptEdit);
			}
		}
	}
	/**
	 * 判断增加脚本到编辑脚本中的位置
	 * @param line 增加的脚本内容
	 * @param isshow 是否判断显示的位置，动作录制的过程中增加的脚本需要填加到末尾位置
	 */
	private void addScriptRecord(String line,boolean isshow){
		// Sleep lines add their duration first. Example: "sleep:800" adds 800 ms.
		if (line.startsWith("sleep")) {
			String time = line.substring(6);
			addRunTime(Integer.valueOf(time));
		}
		int index = -1;
		// When not editing a script, or with a new resolution, re-recording or add mode, the line
		// is appended and index stays -1, so the row also lands before the placeholder. While
		// editing with a row selected, the line is inserted at that index in both views.
		if(!StatusMgt.isEditingScript() || StatusMgt.isNewResolution() 
				|| PixelListController.isReRecording() || RecordActionController.getIsAdd()){
			scriptLines.add(line);
		}else{
			if(isshow){
				scriptLines.add(line);
			}else{
				index = tableview.getSelectionModel().getSelectedIndex();
				if(index == -1){
					scriptLines.add(line);
				}else {
					scriptLines.insertElementAt(line, index);
				}
			}
		}
		scriptShowInTable(index,line);
		editTextArea(scriptLines);
	}
	/**
	 *  填加脚本并标记为未保存
	 */
	private void addScriptRecordAndSave(String flag,String content){
		// Inserts at the selected row, or at the end when nothing is selected, in both the table
		// and scriptLines. Then it marks the script unsaved. Example: with row 2 selected, the new
		// row takes index 2, the old row 2 shifts to 3, and addToTableView selects index 3.
		int index = tableview.getSelectionModel().getSelectedIndex();
		Script script = null;
		if(flag.equals("sleep:")){
			script = new Script(new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.delay")).
					toString(), content);
		}else if(flag.equals("screen:")){
			script = new Script(new StringBuilder("        ").
					append(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.screenshot")).
					toString(), content);
		}else if(flag.equals("note:")){
			script = new Script(Main.getInternationalString("coordscriptshowcontroller.menuitem5"),content);
		}
		if(index < 0){
			addToTableView(scriptLines.size(), script);
			scriptLines.add(scriptLines.size(), new StringBuilder(flag).append(content).toString());
		}else{
			addToTableView(index, script);
			scriptLines.add(index, new StringBuilder(flag).append(content).toString());
		}
		editTextArea(scriptLines);
		scriptEdit = true;
		if(TestinStage.getCoordRecordController() != null) {
			TestinStage.getCoordRecordController().setSaveScript(scriptEdit);
		}
	}
	/**
	 * Replaces the selected row and its scriptLines entry. Labels are compared with spaces
	 * removed, and a label matching none of the keys below leaves the entry unchanged. The text
	 * area is then rebuilt and the script marked unsaved.
	 */
	private void editScriptRecord(String actionName, String value, String longtouch, String longtouchTime){
		int index = tableview.getSelectionModel().getSelectedIndex();
		if(actionName.trim().equals(Main.getInternationalString("emulatorcontroller.menuitems13"))) {
			tableview.getItems().set(index, new Script(actionName,new StringBuilder("30:").append(value).toString()));
		} else {
			if (actionName.trim().equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.longtouch"))) {
				// Puts the edited time back inside the original content by replacing the old
				// bracketed segment.
				value = longtouch.replace(longtouchTime, "[" + value + "]");
			}
			
			tableview.getItems().set(index, new Script(actionName,value));
		}
		actionName = actionName.replace(" ", "");
		
		if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.delay"))){
			scriptLines.set(index, new StringBuilder("sleep:").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.screenshot"))){
			scriptLines.set(index, new StringBuilder("screen:").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch"))){
			scriptLines.set(index, new StringBuilder("touch:").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.longtouch"))){
			scriptLines.set(index, new StringBuilder("longtouch:").append(value).toString());
		}
		else if(actionName.equals(Main.getInternationalString("emulatorcontroller.menuitems9"))){
			scriptLines.set(index, new StringBuilder("input:").append(value).toString());
		}
		else if(actionName.equals(Main.getInternationalString("emulatorcontroller.menuitems12"))){
			scriptLines.set(index, new StringBuilder("input:%randomtext%").append(value).toString());
		}
		else if(actionName.equals(Main.getInternationalString("emulatorcontroller.menuitems10"))){
			scriptLines.set(index, new StringBuilder("input:%username%").append(value).toString());
		}
		else if(actionName.equals(Main.getInternationalString("emulatorcontroller.menuitems11"))){
			scriptLines.set(index, new StringBuilder("input:%password%").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("emulatorcontroller.menuitems13"))){
			//断言内容
			scriptLines.set(index, new StringBuilder("assert:30:").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.press"))){
			scriptLines.set(index, new StringBuilder("press:").append(value).toString());
		}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.menuitem5"))){
			scriptLines.set(index, new StringBuilder("note:").append(value).toString());
		}
		editTextArea(scriptLines);		
		scriptEdit = true;
		if(TestinStage.getCoordRecordController() !=null) {
			TestinStage.getCoordRecordController().setSaveScript(scriptEdit);
		}
	}

	
	/**
	 * Removes the last row (the placeholder), inserts the script at index or appends it when index
	 * is negative, then re-adds the placeholder. It selects index + 1, so index -1 selects row 0.
	 * From 8 rows on it scrolls to the end.
	 */
	private void addToTableView(int index,Script script) {
		if(tableview.getItems().size() > 0) {
			tableview.getItems().remove(tableview.getItems().size() - 1);
		}
		if(index < 0) {		
			tableview.getItems().add(script);

		}else {
			tableview.getItems().add(index, script);

		}
		tableview.getItems().add(new Script("",""));
		tableview.getSelectionModel().select(index + 1);
		if(tableview.getItems().size() >= 8) {
			tableview.scrollTo(tableview.getItems().size());
		}

	}

	/**
	 * 脚本展示界面监听器
	 */
	public interface ScriptShowMouseEventListener {
		/**
		 * Receives the point list and the code (0, 1 or 2) that showPos computes for the selected
		 * row.
		 */
		public void onScriptShowMouseEvent(List<Point> point,int touch);	//指定点击的回调函数
		public void setData(List<Point> point,int touch);
	}
	/**
	 * Reacts to status codes sent through UIController and ignores any other code. 768 clears the
	 * UI. 769 clears it unless a script is being edited, in which case it clears only in add or
	 * re-record mode. 770 publishes the current path as the test script and ends re-recording. 773
	 * adds a recorded line. 774 saves and remembers the path, while 775 saves without changing
	 * scriptPath. 1026 stops recording, 1027 selects a row, and 1282 loads a script.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.getStatus()) {

			case 768:
				clearScriptUI();							
				break;		    
			case 769:
				if(StatusMgt.isEditingScript()) {
					if(RecordActionController.getIsAdd()){
						clearScriptUI();
					}
					if(PixelListController.isReRecording()){
						clearScriptUI();
					}
					break;
				}
				clearScriptUI();
				break;
			case 770:
				UIController.setTestScript(scriptPath);
				PixelListController.setReRecording(false);
				break;
			case 773:         //将脚本内容写入UI
				addScriptRecord(msg.getContent(),false);
				break;
			//保存脚本
			case 774:
				scriptPath = msg.getContent();
				saveScript(scriptPath);
				break;
			case 775:
				saveScript(msg.getContent());
				break;
			case 1026:
				stopRecord(msg);
				break;
			case 1027:{ //选中的脚本
				// The content is a one-based row number. Example: "1" scrolls to and selects row
				// 0.
				int index = Integer.parseInt(msg.getContent());
				tableview.scrollTo(index - 1);
				tableview.getSelectionModel().select(index - 1);

				break;
			}
			case 1282:    //展示脚本
				clearScriptUI();
				scriptPath = msg.getContent();
				show(scriptPath);					
				break;
			default:
				break;       
			}
		}
	};

	/**
	 * Renames the current script file by replacing everything from its last "_" with "_1.script"
	 * when the state is 0, or with "_2.script" otherwise. Example: "case_0.script" becomes
	 * "case_1.script". For state 0 it also replaces default.ini in the same directory with the
	 * name part before its first "_" plus CRLF, here "case". A null state does nothing.
	 */
	private void stopRecord(Message msg) {
		Integer state = msg.getContent(Integer.class);
		if(state == null) {
			return;
		}
		if(state == 0) {
			String name = new File(scriptPath).getName();
			name = name.substring(0,name.lastIndexOf("_")) + "_1.script";
			String newName = new File(scriptPath).getParent() + File.separator + name;
			UIController.setTestScript(newName);
			new File(scriptPath).renameTo(new File(newName));
			File ini = new File(new File(scriptPath).getParent() 
					+ File.separator + "default.ini");
			if(ini.exists()) {
				FileUtils.deleteQuietly(ini);
			}
			try (FileOutputStream out = new FileOutputStream(ini)) {
				String text = name.substring(0,name.indexOf("_")) + "\r\n";
				out.write(text.getBytes());
			}catch(Exception e) {
				log.error(e.getMessage(), e);
			}
		}else {
			
			String name = new File(scriptPath).getName();
			name = name.substring(0,name.lastIndexOf("_")) + "_2.script";
			String newName = new File(scriptPath).getParent() + File.separator + name;
			new File(scriptPath).renameTo(new File(newName));
		}		
	}

	/**
	 * Empties the vector, table and text area, and resets runTime to 0. No placeholder row is
	 * added here.
	 */
	private void clearScriptUI(){

		scriptLines.clear();
		tableview.getItems().clear();
		textArea.clear();
		tableview.scrollTo(0);
		this.runTime = 0;
	}

	/*脚本播放时间*/
	private void addRunTime(int time) {
		// Whole seconds are shown by integer division. Example: 2500 ms shows "2 s".
		runTime += time;
		sleepTimes.setText(String.format(new StringBuilder("%s").append(" s").toString(), this.runTime / 1000));
	}
	private void minusRunTime(int time) {
		runTime -= time;
		sleepTimes.setText(String.format(new StringBuilder("%s").append(" s").toString(), this.runTime / 1000));
	}
	private void updateRunTime(int oldtime, int newtime) {
		// Swaps one delay for another. Example: runTime 5000, old 2000 and new 3000 give 6000,
		// shown as "6 s".
		runTime = runTime - oldtime + newtime;
		sleepTimes.setText(String.format(new StringBuilder("%s").append(" s").toString(), this.runTime / 1000));		
	}
}
