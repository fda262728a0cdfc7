/*
 * Shows a test case's actions in two views and keeps both in step with the TestCase held in
 * testCase: a two-column table of action label and shown value, and a text area with one
 * expression per line. Messages arriving through the Handler registered with UIController load,
 * reset, extend, save or mark that case. The context menu and the toolbar click handlers all go
 * through handleMenuItem to insert delays, screenshots and notes, or to edit or delete the
 * selected row. Each edit changes the table row and the TestCase action at the same index, then
 * rewrites the text area from the case. The table keeps an empty Script row at its end as an
 * insertion point, and saveScript writes the case to testCase.xml under its case path.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.business.TestCase;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.actions.ActionRule;
import com.testin.itestin.business.actions.ActionType;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.actions.TestActionNote;
import com.testin.itestin.business.actions.TestActionScreenshot;
import com.testin.itestin.business.actions.TestActionSleep;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.util.MD5;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.DetailsDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.Dialogs;
import com.testin.javafx.ui.control.InputDialog;
import com.testin.javafx.ui.control.ScriptAlterDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ScriptShowController extends AnchorPane implements Initializable{
	static Logger log = Logger.getLogger(ScriptShowController.class);
	
    @FXML
    TableView<Script> tableview;
    
    @FXML
    TextArea textArea;
	
	@FXML
	TabPane TabPane;
	
	@FXML
	Label text;
	
	@FXML
	Label script;
	
	@FXML
	Label sleepTimes;
	
	/**
	 * Row count above which a newly recorded action, outside editing mode, scrolls the table to
	 * its end.
	 */
	private int rowCount = 16;

	/**
	 * The case currently shown; several handler branches replace this reference rather than change
	 * the object, so references taken earlier can point at an older case.
	 */
	public TestCase testCase = new TestCase();
	/**
	 * Milliseconds since the epoch as a string, copied into the case by scriptInfoSet and by the
	 * truncate-and-save handler branch.
	 */
	private String scriptCreateTime;
	private ApplicationInfo appInfo;
	/**
	 * Name of the case being built; set in the handler and read by scriptInfoSet, which needs it
	 * set first.
	 */
	private String caseName;
	
	private ContextMenu contextMenu = new ContextMenu();
	/**
	 * Static, so one dirty flag is shared by every instance; each edit or text change sets it and
	 * forwards it to the record controller, while saveScript clears only the record controller's
	 * flag, not this field.
	 */
	private static boolean scriptEdit = false;

	/**
	 * Built once in the static block and added to each instance's context menu; the ids set on the
	 * items are the command strings that handleMenuItem dispatches on.
	 */
	private static List<MenuItem> menuItems = new ArrayList<>();
	
	/**
	 * Sum in milliseconds of the delay actions currently shown, kept by addRunTime, minusRunTime
	 * and updateRunTime and displayed in whole seconds.
	 */
	private long runSleepTime = 0;
	/**
	 * MD5 of the text area taken when the text view is opened; scriptClick compares against it to
	 * decide whether the text must be reparsed.
	 */
	private String scriptTextMD5 = "";

	static {
		// Item order here is the menu order; the step command has no menu item and is reached only
		// through stepClick.
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem1"), "sleep"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem2"), "screenshot"));
		menuItems.add(createSeparatorMenuItem());
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem3"), "alter"));
		menuItems.add(createMenuItem(Main.getInternationalString("coordscriptshowcontroller.menuitem4"), "delete"));
	}

	
	/**
	 * The caption goes in a wrapping label used as the graphic rather than in the item text, so
	 * long translated captions wrap at 130 pixels; the id carries the command.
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
	 * Columns are fixed, neither resizable nor sortable; PropertyValueFactory reads the named
	 * property from each row, so "act" and "ele" resolve to Script.getAct and Script.getEle.
	 */
	private TableColumn<String, String> createTableColumn(double width, String show, String data) {
		TableColumn<String, String> col = new TableColumn<>(show);
		col.setResizable(false);
		col.setSortable(false);
		col.setPrefWidth(width);
		col.setCellValueFactory(new PropertyValueFactory(data));
		return col;
	}
	
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	UIController.setScriptShowController(this);
    	UIController.setScriptShowHandler(handler);
    	initContextMenu();

    	textArea.setEditable(true);
    	
    	// Fires on programmatic changes too, so updateTestArea and show also raise the dirty flag,
    	// not only typing.
    	textArea.textProperty().addListener(new ChangeListener<String>() {
		@Override
			public void changed(ObservableValue<? extends String> observable,
               String oldValue, String newValue) {
            	scriptEdit = true;
				if(TestinStage.getRecordController() != null)
				{
					TestinStage.getRecordController().setSaveScript(scriptEdit);
				}
			}
		});

    	// This exact array is captured by the listener below, which reinstates it.
    	TableColumn[] columns = new TableColumn[] {
    		createTableColumn(100, Main.getInternationalString("coordscriptshowcontroller.initialize.action"),"act"),
    		createTableColumn(371,Main.getInternationalString("coordscriptshowcontroller.initialize.element"), "ele"),
    	};
    	tableview.getColumns().setAll(columns);
    	// put the original columns back whenever the column list gets replaced
    	tableview.getColumns().addListener(new ListChangeListener<Object>() {
    		// Guards against re-entry: setAll inside onChanged fires this listener again, and the
    		// false flag makes that nested call do nothing.
    		public boolean suspended = true;

    		@Override
    		public void onChanged(ListChangeListener.Change<?> change) {
    			// Only the first change in the batch is examined.
    			change.next();
    			if(change.wasReplaced() && suspended) {
    				suspended = false;
    				tableview.getColumns().setAll(columns);
    				suspended = true;
    			}
    		}
    	});
        
        TestCase testcase = UIController.getTestCase();
        // The table is cleared even when UIController has no case, so a reused controller starts
        // empty.
        clearScriptTable();
        tableview.requestLayout();
        if(testcase != null)
        {
        	testCase = testcase;
        	show(testCase);
        }

        tableview.visibleProperty().set(true);
        textArea.setVisible(false);
        text.getStyleClass().add("tab-unclick");
        script.getStyleClass().add("tab-click");
    }

	/**
	 * One shared action handler for all items: the event target is the clicked MenuItem, whose id
	 * picks the command, and the menu is closed afterwards.
	 */
	private void initContextMenu() {
		contextMenu.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MenuItem item = (MenuItem) event.getTarget();
				handleMenuItem(item.getId());
				hideContextMenu();
			}
		});
		contextMenu.getItems().addAll(menuItems);
	}
	
	/**
	 * Dispatcher for the sleep, screenshot, step, delete and alter commands, all acting at the
	 * selected row index. An inserted row goes into the table at that index and its TestAction
	 * into testCase at the same index so both stay aligned; the text area is then rebuilt from
	 * testCase and the dirty flag raised. A null id does nothing.
	 */
	private void handleMenuItem(String id)
	{
		if(id == null)
			return;
		
		int index=tableview.getSelectionModel().getSelectedIndex();
		
		// With an empty table, every insert command first adds the blank trailing row and targets
		// index 0, so the new row lands above it; delete and alter go on to the selection check.
		if(tableview.getItems().size() <= 0 && !id.equals("delete") && !id.equals("alter"))
		{
			Script script = new Script("", "");
			tableview.getItems().add(script);
			index=0;
		}
		else if(index < 0 && !id.equals("step") && !id.equals("sleep") && !id.equals("screenshot")){
			AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.selectedline"));
			return;
		}

		if(id.equals("sleep"))
		{
			// The prompt is prefilled with 2000 in the millisecond unit that addRunTime divides by
			// 1000 for display; an empty answer is refused.
			DialogResponse sleep = InputDialog.show(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.inputdelaytime"), "2000");
			if (sleep.option == DialogResponse.Options.OK) {
				if(sleep.value.equals(""))
				{
					AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.alterconnull"));	
					return;
				}
				
				String time = sleep.value;
				
				if(index<0) {
					// With rows [A, blank], size()-1 is 1, so the delay lands between A and the
					// blank row and the blank row stays last.
					tableview.getItems().add(tableview.getItems().size()-1, new Script(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.delay"), time));
				}else {
					tableview.getItems().add(index, new Script(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.delay"),time));
				}
				
				TestActionSleep action = new TestActionSleep();
				action.setAction(ActionType.sleep);
				action.setSleep(Integer.valueOf(time));
				action.setRule(ActionRule.none);				
				testCase.insertTestAction(action, index);
				// Keeps the run-time label in step with the new delay.
				addRunTime(Long.valueOf(time));
				updateTestArea(testCase);
				scriptEdit = true;
				if(TestinStage.getRecordController() != null)
				{
					TestinStage.getRecordController().setSaveScript(scriptEdit);
				}
			}
		}else if(id.equals("screenshot")) {
			// The name is computed before the new action is inserted, so it is one above the
			// highest pic_N already in the case.
			String nextImgName = getNextImageName(testCase);
			if(index<0) {
				tableview.getItems().add(tableview.getItems().size()-1, new Script(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.screenshot"), nextImgName));
			}else {
				tableview.getItems().add(index, new Script(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.screenshot"), nextImgName));
			}
			TestActionScreenshot screenShot = new TestActionScreenshot();
			screenShot.setAction(ActionType.screenshot);
			screenShot.setImageName(nextImgName);
			screenShot.setRule(ActionRule.none);
			testCase.insertTestAction(screenShot, index);
			updateTestArea(testCase);
			scriptEdit = true;
			if(TestinStage.getRecordController() != null)
			{
				TestinStage.getRecordController().setSaveScript(scriptEdit);
			}
		}else if(id.equals("step")) {
			// The note prompt is prefilled with "//"; the note row keeps its label unpadded
			// because the Script constructor exempts that label.
			DialogResponse description = InputDialog.show(Main.getInternationalString("coordscriptshowcontroller.menuitem5"), "//");
			if (description.option == DialogResponse.Options.OK) {
				if(description.value.equals(""))
				{
					AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.alterconnull"));	
					return;
				}
				
				String value = description.value;
				
				if(index<0) {
					tableview.getItems().add(tableview.getItems().size()-1, new Script(Main.getInternationalString("coordscriptshowcontroller.menuitem5"), value));
				}else {
					tableview.getItems().add(index, new Script(Main.getInternationalString("coordscriptshowcontroller.menuitem5"), value));
				}
				
				TestActionNote action = new TestActionNote();
				action.setAction(ActionType.note);
				action.setRule(ActionRule.none);
				action.setNote(value);
				
				testCase.insertTestAction(action, index);
				updateTestArea(testCase);
				scriptEdit = true;
				if(TestinStage.getRecordController() != null)
				{
					TestinStage.getRecordController().setSaveScript(scriptEdit);
				}
			}
		}else if(id.equals("delete")) {
			
			if(tableview.getItems().isEmpty())
			{
				return;
			}
			// Rows hold the padded label, so it is trimmed before comparing; a deleted delay takes
			// its time off the running total.
			Script row=tableview.getItems().get(index);
			if(row.act.trim().equals("延时"))
			{
				minusRunTime(Long.valueOf(row.ele));
			}
			tableview.getItems().remove(index);
			
			// The table has one more row than the case has actions while the blank trailing row
			// exists, so deleting that row stops here without touching testCase. Example: actions
			// [A, B] and rows [A, B, blank]; index 2 removes only the blank row.
			if(testCase.getActions().isEmpty() || testCase.getActions().size() <= index)
			{
				return;
			}
			
			testCase.removeAction(index);
			updateTestArea(testCase);
			scriptEdit = true;
			if(TestinStage.getRecordController() != null)
			{
				TestinStage.getRecordController().setSaveScript(scriptEdit);
			}
		}else if(id.equals("alter")) {
			// Only expressions carrying a non-empty time, img, data, text or keycode segment can
			// be edited; any other action gets a warning.
			ArrayList<TestAction> acts = testCase.getActions();
			if(index >= acts.size())
			{
				return;
			}
			
			String oldScript = acts.get(index).expr();
			String newScript = "";
			HashMap<String, String> data = parseExpr(oldScript);
			if((data.get("time") == null || data.get("time").equals("")) &&
					(data.get("img") == null || data.get("img").equals("")) &&
					(data.get("data") == null || data.get("data").equals("")) &&
					(data.get("text") == null || data.get("text").equals("")) &&
					(data.get("keycode") == null || data.get("keycode").equals(""))){
				AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.editenable"));
				return;
			}
			
			// element is the current cell value; it is what gets located in the old expression and
			// replaced, while the dialog is prefilled with the action's show() text.
			String element =  tableview.getSelectionModel().getSelectedItem().getEle();
			DialogResponse alter = ScriptAlterDialog.show(Main.getInternationalString("coordscriptshowcontroller.handlemenuitem.inputaltercontent"), acts.get(index).show());
			if (alter.option == DialogResponse.Options.OK) {
				if(alter.value.equals("")) {
					return;
				}
				// Table labels carry leading padding, so every space is stripped before matching
				// against the translated action names.
				String actionName =tableview.getSelectionModel().getSelectedItem().getAct().replace(" ", "");
				if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.delay"))) {
					// Dialogs.whole(value, 0) must accept the input before anything changes.
					if(!Dialogs.whole(alter.value, 0)) {
						return;
					}
					tableview.getItems().set(index, new Script(actionName, alter.value));
					// Plain string replacement of the "[time/" segment; an old "[time/2000]" with
					// new value 5000 becomes "[time/5000]".
					newScript = oldScript.replace("[time/"+element, "[time/"+alter.value);
					// Shifts the total by the difference: a total of 3000 with one delay changed
					// from 2000 to 5000 becomes 6000.
					updateRunTime(Long.valueOf(element), Long.valueOf(alter.value));
				}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.screen"))) {
					TestActionScreenshot screenshot = (TestActionScreenshot)testCase.getTestAction(index);
					
					if(StringUtils.isEmpty(alter.value)) {
                        AlertDialog.show(AlertDialog.DialogOptions.ERROR, Main.getInternationalString("editscriptshow.img.isnotnull"));
                        return;
                    }
					
                    // A new name must not match any screenshot in the case, though keeping the
                    // current name is allowed.
                    if(containsImageName(alter.value) && !alter.value.equals(screenshot.getImageName())) {
                        AlertDialog.show(AlertDialog.DialogOptions.ERROR, Main.getInternationalString("editscriptshow.img.isnotonly"));
                        return;
                    }
					tableview.getItems().set(index, new Script(actionName, alter.value));
					newScript = oldScript.replace("[img/"+element, "[img/"+alter.value);					
				}else if(actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.press"))) {
					tableview.getItems().set(index, new Script(actionName, alter.value));
					newScript = oldScript.replace("[keycode/"+element, "[keycode/"+alter.value);
				}else if (actionName.equals(Main.getInternationalString("coordscriptshowcontroller.scriptshowinTable.touch"))) {
					// Bracketed input such as [10][20][30] is flattened to 10,20,30 and must give
					// exactly three parts; the same flattening of the old cell value locates the
					// "[data/" segment to replace.
					String temp =alter.value.replace("][", ",").replace("[", "").replace("]", "");
					String[] subValues = temp.split(",");
					if(subValues.length != 3) {
						AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.altererror"));		
						return;
					}
					tableview.getItems().set(index, new Script(actionName, alter.value));
					newScript = oldScript.replace("[data/"+element.replace("][", ",").replace("[", "").replace("]", ""), "[data/"+temp);
				}else if(actionName.equals(Main.getInternationalString("testaction.getactionname.drag"))) {
					String temp =alter.value.replace("][", ",").replace("[", "").replace("]", "");
					String[] subValues = temp.split(",");
					// Same flattening as the touch branch, but this action needs exactly five
					// parts.
					if(subValues.length != 5) {
						AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.altererror"));		
						return;
					}
					tableview.getItems().set(index, new Script(actionName, alter.value));
					newScript = oldScript.replace("[data/"+element.replace("][", ",").replace("[", "").replace("]", ""), "[data/"+temp);
				}else if( data.get("text")!=null && !data.get("text").isEmpty() && data.get("text").equals(element)) {
					tableview.getItems().set(index, new Script(actionName, alter.value));
					newScript = oldScript.replace("[text/"+element, "[text/"+alter.value);
				}else {
					AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.altererror"));
					return;
				}
				
				// The rewritten expression is reparsed into a fresh TestAction; a null result
				// means it did not parse, and testCase keeps the old action.
				TestAction action = TestAction.newInstance(newScript);
				if(action == null)
				{
					AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptshowcontroller.handlemenuitem.altererror"));		
					return;
				}
				testCase.alterTestAction(action, index);
				updateTestArea(testCase);
				scriptEdit = true;
				if(TestinStage.getRecordController() != null)
				{
					TestinStage.getRecordController().setSaveScript(scriptEdit);
				}
			}
		}
		
	}
	
	/**
	 * Collects every "[...]" segment non-greedily and splits each at its first "/" into key and
	 * value; "x[time/2000][img/pic_1]" gives time=2000 and img=pic_1. A repeated key keeps its
	 * last value.
	 */
	private static HashMap<String, String> parseExpr(String expr) {
		HashMap<String, String> data = new HashMap<String, String>();
		Pattern p = Pattern.compile("\\[(.*?)\\]");
		Matcher m = p.matcher(expr);
		
		List<String> kvs = new ArrayList<>();
		while(m.find()) {
			kvs.add(m.group(1));
		}
		
		for(String kv:kvs) {
			int index = kv.indexOf("/");
			String key = kv.substring(0,index);
			String value = kv.substring(index+1);
			data.put(key, value);
		}
		return data;
	}
	
	/**
	 * Rebuilds the text area from scratch, one expression per action, each ended by CR LF.
	 */
	private void updateTestArea(TestCase testcase) {

		textArea.clear();
		ArrayList<TestAction> acts = testcase.getActions();
		for (TestAction act: acts) {
			textArea.appendText(act.expr() + "\r\n");
		}
	}
	
    /**
     * Linear scan over the screenshot actions only; used to keep image names unique when editing.
     */
    private boolean containsImageName(String imgName) {
    	ArrayList<TestAction> acts = testCase.getActions();
    	for (TestAction act : acts) {
    		if(act.getActionType() == ActionType.screenshot) {
    			TestActionScreenshot screenshot = (TestActionScreenshot)act;
    			if(imgName.equals(screenshot.getImageName())) {
    				return true;
    			}
    		}    		
    	}
    	
        return false;
    }

	/**
	 * An empty case gives pic_1. Otherwise the result is one above the largest pic_N number among
	 * screenshots: pic_1 and pic_3 give pic_4, and a case with actions but no screenshots gives
	 * pic_1.
	 */
	private String getNextImageName(TestCase testCase) {
		if(testCase.getActions().size() == 0) {
			return "pic_1";
		}
				
		int num = 0;
    	ArrayList<TestAction> acts = testCase.getActions();
    	for (TestAction act : acts) {
    		if(act.getActionType() == ActionType.screenshot) {
    			TestActionScreenshot screenshot = (TestActionScreenshot)act;
    			String imgName = screenshot.getImageName();
    			int i = getImgNum(imgName);
    			if(num < i) {
    				num = i;
    			}
    		}
    	}
    	
		return "pic_"+(num + 1);
	}

	/**
	 * A name not exactly "pic_" followed by digits counts as 1, so any such screenshot still
	 * pushes the next name to at least pic_2.
	 */
	private int getImgNum(String imgName) {
		Pattern p = Pattern.compile("^pic_(\\d+)$");
		Matcher m = p.matcher(imgName);
		if(m.find()) {
			return Integer.parseInt(m.group(1));
		}
		return 1;
	}
	
	
	/**
	 * Sizes the tab pane and the table, not this pane itself.
	 */
	public void setPrefSize(double width, double height) {
		TabPane.setPrefSize(width, height);
		tableview.setPrefSize(width, height);
	}
	
	/**
	 * Puts one incoming action into the table, the case and the text area. A screenshot is first
	 * renamed to the next free pic_N name, and a delay adds to the running total. While editing a
	 * script, the action goes at the selected row, or above the blank trailing row when none is
	 * selected, and the text area is rebuilt; otherwise it is appended to the case and its
	 * expression appended to the text.
	 */
	private void exeAction(TestAction act)
	{
		if(act.getActionType() == ActionType.screenshot) {
			TestActionScreenshot screenshot = (TestActionScreenshot)act;
			screenshot.setImageName(getNextImageName(testCase));
		}
		
		String actionName = act.getActionName();
		String show = act.show();
		String expr = act.expr();
		
		if(actionName.equals("延时")){
			addRunTime(Long.valueOf(show));			
		}
		
		Script s = new Script(actionName, show);
		
		ObservableList<Script> items=tableview.getItems();

		if(StatusMgt.isEditingScript()){
			// The first action in an empty table also creates the blank trailing row, giving the
			// same layout that show() produces.
			if(items.size() == 0)
			{
				tableview.getItems().add(s);
				
				textArea.appendText(expr+"\r\n");
				testCase.addTestAction(act);
				
				Script empty = new Script("", "");
				tableview.getItems().add(empty);
			}else {
				int index=tableview.getSelectionModel().getSelectedIndex();
				// With no selection, size()-1 is the blank trailing row's position, so the new row
				// goes just above it.
				if(index<0) {
					index = tableview.getItems().size()-1;
				}
				Script empty=items.get(items.size()-1);
				// Inserting at the index is used only while the last row is the blank placeholder;
				// otherwise table and case both get a plain append.
				if(StringUtils.isEmpty(empty.act) && StringUtils.isEmpty(empty.ele))
				{
					tableview.getItems().add(index,s);
					testCase.insertTestAction(act, index);
					updateTestArea(testCase);
				}else {
					tableview.getItems().add(s);
					testCase.addTestAction(act);
					updateTestArea(testCase);
				}
			}
		}else {
			if(items.size() == 0)
			{
				tableview.getItems().add(s);
				textArea.appendText(expr+"\r\n");
				testCase.addTestAction(act);
				
				Script empty = new Script("", "");
				tableview.getItems().add(empty);
			}else {
				Script empty=items.get(items.size()-1);
				if(StringUtils.isEmpty(empty.act) && StringUtils.isEmpty(empty.ele))
				{
					// Inserting the row before the placeholder keeps it last, while the case still
					// appends, since the rows above the placeholder follow recording order.
					tableview.getItems().add(items.size()-1,s);
					textArea.appendText(expr+"\r\n");
					testCase.addTestAction(act);					
				}else {
					tableview.getItems().add(s);
					textArea.appendText(expr+"\r\n");
					testCase.addTestAction(act);
				}
			}
		}
	}

	/**
	 * Row model for the table; its public getters are what the "act" and "ele" columns read.
	 */
	public class Script 
	   { 
		   private String act; 
		   private String ele; 
		   
		   public Script(String act, String ele) 
		   { 
			   // Every label except the note label and the empty placeholder gets eight leading
			   // spaces, which is why code elsewhere trims or strips spaces before comparing act.
			   if(!act.equals(Main.getInternationalString("coordscriptshowcontroller.menuitem5")) && !act.equals("")){
				   act = "        "+act;
			   }
	            this.act = act; 
	            this.ele = ele;
		   } 
		    
		   public String getAct() 
		   { 
		        return act; 
		   }
		   public void setAct(String act) 
		   { 
		        this.act = act; 
		   } 
		   public String getEle() 
		   { 
		        return ele; 
		   } 
		   public void setEle(String ele) 
		   { 
		        this.ele = ele; 
		   } 
		    
		   
	   } 
	
	
	/**
	 * Receives status messages routed through UIController and updates the shown case; most
	 * branches reassign, reset or save testCase. Each case body is braced so its locals stay
	 * separate.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.getStatus())
			{
			case 1282:
			{

				// Takes the case carried in the message, resets the delay total before show() adds
				// the delays again, and publishes the case back to UIController.
				testCase = msg.getContent(TestCase.class);
				tableview.scrollTo(0);
				runSleepTime = 0;
				UIController.setTestCase(testCase);
				
				show(testCase);
				break;
			}
			case 769:
			{
				// With an existing case and run style 0: while editing, adopt UIController's case;
				// otherwise start an empty case that keeps the old name and gets fresh info. In
				// every other situation an empty case is started and the application info is taken
				// from the message.
				if(testCase != null && UIController.getRunStyle() == 0) {
					if(StatusMgt.isEditingScript()) {
						testCase = UIController.getTestCase();
					}else {
						caseName = testCase.getName();
						testCase = new TestCase();
						testCase.setName(caseName);
						scriptInfoSet(testCase);
					}
				}else {
					testCase = new TestCase();
					appInfo = msg.getContent(ApplicationInfo.class);
				}
				
				// While editing, the current rows and text are kept.
				if(!StatusMgt.isEditingScript()) {
					clearScriptTable();
					textArea.clear();
				}
				break;
			}
			case 770:
			{
				UIController.setTestCase(testCase);
				break;
			}
			case 773:
			{
				// Each incoming action goes through exeAction; once the table has more than
				// rowCount rows outside editing mode, it scrolls to the newest row.
				TestAction act = msg.getContent(TestAction.class);
				exeAction(act);
				
				if(!StatusMgt.isEditingScript() && tableview.getItems().size() > rowCount){
					tableview.scrollTo(tableview.getItems().size());
				}
				break;
			}
			case 774:
			{
				// The message carries the case name; the create time is stamped before
				// scriptInfoSet copies it in. mkdir creates only the last directory level, and
				// saveScript later creates any missing ones with mkdirs.
				caseName = msg.getContent();
				scriptCreateTime = String.valueOf(System.currentTimeMillis());
				scriptInfoSet(testCase);
				
				String rootPath = TestFileUtils.getTestRootDir(appInfo);
				String casePath = TestFileUtils.getScriptDir(rootPath, caseName);
				if(!new File(casePath).exists()){
					new File(casePath).mkdir();
				}
				
				saveScript(testCase);
				
				UIController.setTestCase(testCase);
				break;
			}
			case 768:
			{
				clearScriptTable();
				textArea.clear();
				runSleepTime = 0;
				break;
			}
			case 775:
			{
				// An existing testCase.xml is emptied by deleting and recreating it; a failed
				// create is only logged, and saveScript then writes the file again with a new
				// create time.
				String xmlPath = testCase.getCasePath() + File.separator + "testCase.xml";
		    	File f = new File(xmlPath);
		    	if(f.exists()) {
		    		f.delete();
		    		try {
						f.createNewFile();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
		    	}
		    	
		    	scriptCreateTime = String.valueOf(System.currentTimeMillis());
		    	testCase.setCreateTime(scriptCreateTime);
				saveScript(testCase);
				break;
			}
			case 1026:{

				// A message without content leaves the result unchanged; content 0 stores run
				// result 1, any other value stores 2, and the case is saved at once.
				if(msg.getContent() == null) {
					return;
				}
				int state = msg.getContent(Integer.class);
				if(state == 0){
					testCase.setRunResult(String.valueOf(1));
				}else{
					testCase.setRunResult(String.valueOf(2));
				}
				saveScript(testCase);
				break;
				
			}
			case 1027:{
				// Selects and scrolls to the row one before the received number, so a value of 1
				// selects the first row.
				int index = msg.getContent(Integer.class);
				tableview.scrollTo(index-1);
				tableview.getSelectionModel().select(index-1);		
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Fills the case metadata from UIController's application info plus the caseName and
	 * scriptCreateTime fields, so both must be set before the call; the run result is reset to "0"
	 * and the appInfo field is refreshed as a side effect.
	 */
	private void scriptInfoSet(TestCase testCase)
	{
		appInfo = UIController.getAppInfo();
		String rootPath = TestFileUtils.getTestRelativeDir(appInfo);
		testCase.setActname(appInfo.getStartPath());
		testCase.setAppName(appInfo.getAppName());
		testCase.setCasePath(TestFileUtils.getScriptDir(rootPath, caseName));
		testCase.setName(caseName);
		testCase.setPkgname(appInfo.getPackageName());
		testCase.setVersion(appInfo.getVersionName());
		testCase.setPkgPath(appInfo.getFilePath());
		testCase.setCreateTime(scriptCreateTime);
		testCase.setRecordStyle(UIController.getRecType());
		testCase.setRunResult("0");
	}
	
	
	/**
	 * Serialises the case as a TestCase element named after the case, holding an Info block of
	 * metadata and a TestActions block with one TestAction element per action that records its
	 * name, show text and expression. Only a successful write clears the record controller's save
	 * flag; I/O, transform and parser errors are logged and leave that flag as it was.
	 */
	private void saveScript(TestCase testCase) {
		log.info(String.format("Save Script: %s", testCase.toString()));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
		    DocumentBuilder builder;
		    builder = dbf.newDocumentBuilder();
		    Document doc = builder.newDocument();
		    
		    Element root = doc.createElement("TestCase");
		    root.setAttribute("name", testCase.getName());
		    doc.appendChild(root);
		    
		    Element info = doc.createElement("Info");
		    Element appname = doc.createElement("appname");
		    appname.setTextContent(testCase.getAppName());
		    info.appendChild(appname);
		    Element actname = doc.createElement("actname");
		    actname.setTextContent(testCase.getActname());
		    info.appendChild(actname);
		    Element pkgname = doc.createElement("pacname");
		    pkgname.setTextContent(testCase.getPkgname());
		    info.appendChild(pkgname);
		    Element pkgpath = doc.createElement("pkgpath");
		    pkgpath.setTextContent(testCase.getPkgPath());
		    info.appendChild(pkgpath);
		    Element pkgversion = doc.createElement("version");
		    pkgversion.setTextContent(testCase.getVersion());
		    info.appendChild(pkgversion);
		    Element casepath = doc.createElement("casepath");
		    casepath.setTextContent(testCase.getCasePath());
		    info.appendChild(casepath);
		    Element createTime = doc.createElement("createtime");
		    createTime.setTextContent(testCase.getCreateTime());
		    info.appendChild(createTime);
		    Element recordType = doc.createElement("recordtype");
		    recordType.setTextContent(String.valueOf(testCase.getRecordStyle()));
		    info.appendChild(recordType);
		    Element runResult = doc.createElement("runresult");
		    runResult.setTextContent(testCase.getRunResult());
		    info.appendChild(runResult);
		    root.appendChild(info);
	    
	    
		    Element testActions = doc.createElement("TestActions");
		    // A null or empty action list still produces an empty TestActions element.
		    if(testCase.getActions() != null && testCase.getActions().size() > 0){
		    	for(TestAction act: testCase.getActions()) {
		    		Element testAction = doc.createElement("TestAction");
		    		testAction.setAttribute("action", act.getActionName());
		    		testAction.setAttribute("show", act.show());
		    		testAction.setAttribute("expr", act.expr());
		    		testActions.appendChild(testAction);
		    	}
		    }
		    root.appendChild(testActions);
		    TransformerFactory transformerFactory = TransformerFactory.newInstance(); 
		    Transformer transformer = transformerFactory.newTransformer(); 
		    DOMSource domSource = new DOMSource(doc); 
		    File f = new File(testCase.getCasePath());
		    if(!f.exists()) {
			    f.mkdirs();
		    }

		    // try-with-resources closes the stream even when the transform throws.
		    try (FileOutputStream out = new FileOutputStream(testCase.getCasePath()+File.separator+"testCase.xml")) {
		    	StreamResult result = new StreamResult(out); 
		    	transformer.transform(domSource, result); 
		    }

		    if(TestinStage.getRecordController() != null)
		    {
		    	TestinStage.getRecordController().setSaveScript(false);
		    }

		} catch (IOException | TransformerException | ParserConfigurationException e) {
			log.error(e.getMessage(), e);
		}
    
	}
	

	/**
	 * Rebuilds the table from the case's actions, skipping null or unnamed ones, and adds each
	 * delay to the running total, so callers reset the total first when it must not accumulate.
	 * Expressions are appended to the text area, which this method does not clear.
	 */
	private void show(TestCase testCase)
	{
		clearScriptTable();
		ArrayList<TestAction> acts = testCase.getActions();
		for (TestAction act: acts) {
			if(act != null && !StringUtils.isEmpty(act.getActionName())) {
				if(act.getActionName().trim().equals("延时")) {
					addRunTime(Long.valueOf(act.show()));			
				}
				tableview.getItems().add(new Script(act.getActionName(), act.show()));
				textArea.appendText(act.expr()+"\r\n");
			}
		}
			ObservableList<Script> items=tableview.getItems();
			// An empty case gets no placeholder; otherwise a blank row is appended after the last
			// action.
			if(items.size()>0) {
				Script empty=items.get(items.size()-1);
				if(!StringUtils.isEmpty(empty.act) || !StringUtils.isEmpty(empty.ele))
				{
					tableview.getItems().add(new Script("", ""));
				}
			}

		tableview.visibleProperty().set(true);
	}	
	
	/**
	 * Compares the MD5 of the current text with the hash stored by textClick.
	 */
	private boolean isScriptTextChanged() {
		String currentText = textArea.getText();
		
		return !getScriptTextMD5().equals(MD5.md5(currentText));
	}
	
	/**
	 * Reparses the whole text area into a new action list and replaces all actions in the case
	 * with it. Lines are split on LF alone, so lines written with CR LF keep a trailing CR when
	 * passed to the parser. A line is kept only when newInstance returns an action and, if the
	 * line is non-empty, isScriptValid accepts it; rejected lines are logged and dropped.
	 */
	private void updateTestCaseByScriptText() {
		ArrayList<TestAction> testActions = new ArrayList<>();
		String currentScript = textArea.getText();
		if(StringUtils.isNotEmpty(currentScript)) {
			String[] actions = currentScript.split("\n");
			for(int i=0; i<actions.length; i++) {
				TestAction act= TestAction.newInstance(actions[i]);
				if(StringUtils.isNotEmpty(actions[i]) && (act == null || !TestAction.isScriptValid(actions[i]))) {
					log.info("Invalid line: "+actions[i]);
				}else if(act != null){
					testActions.add(act);
				}
			}
		}

		testCase.removeAllAction();
		for(int i=0; i<testActions.size(); i++) {
			testCase.addTestAction(testActions.get(i));
		}
	}
	
	/**
	 * Applies the same parse and validity test as updateTestCaseByScriptText and returns the
	 * rejected lines joined with LF, or an empty string when all pass or the text is empty.
	 */
	public String scanInvalidScriptLines() {
		String invalidLines = "";
		
		String currentScript = textArea.getText();
		if(StringUtils.isNotEmpty(currentScript)) {
			String[] actions = currentScript.split("\n");
			for(int i=0; i<actions.length; i++) {
				TestAction act= TestAction.newInstance(actions[i]);
				if(StringUtils.isNotEmpty(actions[i]) && (act == null || !TestAction.isScriptValid(actions[i]))) {
					invalidLines += actions[i]+"\n";
				}
			}
		}else {
			return invalidLines;
		}
		
		return invalidLines;
	}
	
    /**
     * Invalid lines block the switch back to the table and are shown in a dialog. Only when the
     * text's MD5 differs from the stored hash is the case rebuilt from the text and redisplayed,
     * with the delay total reset because show() adds every delay again.
     */
    @FXML
    private void scriptClick(MouseEvent event) {
    	String invalidScriptLines = scanInvalidScriptLines();  //first, scan the script for invalid lines

		if(StringUtils.isNotEmpty(invalidScriptLines)) {
			DetailsDialog.show(Main.getInternationalString("editscriptshow.textscript.invalidscript"), invalidScriptLines);
			return;
		}
		if(isScriptTextChanged()) {
			log.info("Script has changed, need update.");
			updateTestCaseByScriptText();			
			runSleepTime = 0;
			show(testCase);
		}else {
			log.info("Script has no changes.");
		}
		tableview.setVisible(true);
		textArea.setVisible(false);
		
		script.getStyleClass().clear();
		text.getStyleClass().clear();
		text.getStyleClass().add("tab-unclick");
		script.getStyleClass().add("tab-click");
    }
	
    @FXML
    private void textClick(MouseEvent event) {
    	// The same invalid-line check applies on entry; the MD5 of the text as shown is then
    	// stored as the baseline scriptClick compares against.
    	String invalidScriptLines = scanInvalidScriptLines();
    	if(StringUtils.isNotEmpty(invalidScriptLines)) {
			DetailsDialog.show("检查有脚本错误，请检查并修改，请查看详细内容", invalidScriptLines);
			return;
		}
    	
    	tableview.setVisible(false);
		textArea.setVisible(true);
		
		setScriptTextMD5(MD5.md5(textArea.getText()));
		script.getStyleClass().clear();
		text.getStyleClass().clear();
		script.getStyleClass().add("tab-unclick");
		text.getStyleClass().add("tab-click");
    }
    
    @FXML
	public void leftClick(MouseEvent event) {
		// A double click opens the alter dialog for the selected row; a single primary click only
		// closes the context menu.
		if (event.getClickCount() > 1) {
			handleMenuItem("alter");
		} else {
			MouseButton button = event.getButton();
			switch (button) {
			case PRIMARY:
				hideContextMenu();
				break;
			default:
				break;
			}
		}
	}
	
	@FXML
	public void sleepClick(MouseEvent event) {
		handleMenuItem("sleep");
	}
	
	@FXML
	public void shotClick(MouseEvent event) {
		handleMenuItem("screenshot");
	}
	
	@FXML
	public void stepClick(MouseEvent event) {
		handleMenuItem("step");
	}
	
	@FXML
	public void alterClick(MouseEvent event) {
		handleMenuItem("alter");
	}
	
	@FXML
	public void deleteClick(MouseEvent event) {
		handleMenuItem("delete");
	}
	
    /**
     * Totals are in milliseconds and shown as whole seconds by integer division, so 2500 shows as
     * "2 s".
     */
    private void addRunTime(long time) {
    	runSleepTime += time;
    	sleepTimes.setText(String.format("%s s", runSleepTime/1000));
    }

    private void minusRunTime(long time) {
    	runSleepTime -= time;
    	sleepTimes.setText(String.format("%s s", runSleepTime/1000));
    }
	
    /**
     * Swaps one delay value for another in the total in a single step.
     */
    private void updateRunTime(long oldtime,long newtime) {
    	runSleepTime = runSleepTime - oldtime + newtime;
    	sleepTimes.setText(String.format("%s s", runSleepTime/1000));
    }
    
	private void hideContextMenu() {
		if (contextMenu.isShowing()) {
			contextMenu.hide();
		}
	}

	public String getScriptTextMD5() {
		return scriptTextMD5;
	}

	public void setScriptTextMD5(String scriptTextMD5) {
		this.scriptTextMD5 = scriptTextMD5;
	}
	
	public void clearScriptTable() {
		// The null check covers calls made before FXML has injected the table.
		if(tableview != null) {
			tableview.getItems().clear();
		}
	}

}
