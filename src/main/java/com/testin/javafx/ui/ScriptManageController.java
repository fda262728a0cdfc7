/*
 * Builds and drives a table of recorded test scripts for one app folder, with per-row actions to
 * replay, edit, delete, export and submit to the cloud. loadScript walks the script directory
 * through getScriptList. It turns each XML test case folder into one row via createCase, and each
 * coordinate-script folder into a header row plus one row per script via createScript. Rows are
 * ScriptManage objects whose getters feed the columns set up in initialize. Submit actions run on
 * a pool thread, build an account string with genUPJson into the shared static userPassStr, and
 * hand off to UploadScript, which reports back through failed or succeeded.
 */
package com.testin.javafx.ui;

import com.testin.itestin.business.TestCase;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.UploadScript;
import com.testin.itestin.business.actions.TestAction;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.common.Constants;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.entitys.UserInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.service.LoginService;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.util.Utils;
import com.testin.itestin.util.ZipUtil;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.ConfirmDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.FolderSelectDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts both as the JavaFX controller for the page and as the callback passed to
 * UploadScript.upload.
 */
public class ScriptManageController extends AnchorPane implements
		Initializable, UploadScript.UploadCallback {
	static Logger log = Logger.getLogger(ScriptManageController.class);

	@FXML
	AnchorPane scriptManagePage;
	@FXML
	Label apkname;
	@FXML
	Label backtofolder;
	@FXML
	private TableView<ScriptManage> tableview;
	/**
	 * Base64 account string built by genUPJson; being static, it holds the last value set by any
	 * submit and is read through getUserPassStr.
	 */
	private static String userPassStr;

	/**
	 * Created once when the class is loaded and handed out by getInstance.
	 */
	private static ScriptManageController instance = new ScriptManageController();

	private static String caseName;

	/**
	 * Prefix that getScriptList matches against top-level folder names, so it has to be set before
	 * loadScript runs.
	 */
	private String apkFolderName;

	private String apkName;

	public String getApkName() {
		return apkName;
	}

	/**
	 * Stores the name and shows it in the header label: 'Demo' with '1.2' gives '>> Demo 1.2',
	 * while a null or empty version gives '>> Demo'.
	 */
	public void setApkNameAndVersion(String apkName, String version) {
		this.apkName = apkName;
		if ((version == null) || ("".equals(version))) {
			apkname.setText(new StringBuilder().append(">> ").append(apkName)
					.toString());
		} else {
			apkname.setText(new StringBuilder().append(">> ").append(apkName)
					.append(" ").append(version).toString());
		}
	}

	public String getApkFolderName() {
		return this.apkFolderName;
	}

	public void setApkFolderName(String apkFolderName) {
		this.apkFolderName = apkFolderName;
	}

	/**
	 * Submit labels of script folders that hold a script in run state 0 or 2; clicking one of
	 * these asks for confirmation first. loadScript clears the list before rebuilding.
	 */
	private List<Label> listSubmit = new ArrayList<Label>();

	public String getCaseName() {
		return caseName;
	}

	public static ScriptManageController getInstance() {
		return instance;
	}

	public String getUserPassStr() {
		return userPassStr;
	}

	@FXML
	public void backToApkFolder() {
		TestinStage.gotoScriptTilesManage();
	}

	/**
	 * Builds a fixed-width, sortable column whose cells read the named row property through
	 * PropertyValueFactory. The data name must match a getter on ScriptManage, e.g. 'scriptName'
	 * reads getScriptName.
	 */
	private TableColumn<String, String> createTableColumn(double width,
			String show, String data) {
		TableColumn<String, String> col = new TableColumn<String, String>(show);
		col.setResizable(false);
		col.setSortable(true);
		col.setPrefWidth(width);
		col.setCellValueFactory(new PropertyValueFactory<String, String>(data));
		return col;
	}

	/**
	 * Sets up the seven columns in a fixed order and pins that order, so each property name lines
	 * up with a ScriptManage getter.
	 */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {

		@SuppressWarnings({ "rawtypes" })
		TableColumn[] columns = new TableColumn[7];
		columns[0] = createTableColumn(
				100,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext1"),
				"scriptName");
		columns[1] = createTableColumn(
				100,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext2"),
				"appName");
		columns[2] = createTableColumn(
				120,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext3"),
				"recordStyle");
		columns[3] = createTableColumn(
				150,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext4"),
				"createTime");
		columns[4] = createTableColumn(
				100,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext5"),
				"runResult");
		columns[5] = createTableColumn(
				100,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext6"),
				"clundTest");
		columns[6] = createTableColumn(
				192,
				Main.getInternationalString("scriptmanagercontroller.initialize.columntext7"),
				"op");

		tableview.getColumns().setAll(columns);

		// Restore the original column order whenever the user reorders columns
		tableview.getColumns().addListener(new ListChangeListener<Object>() {
			// Guards against re-entry: the setAll call below fires another replaced change, which
			// is ignored while the flag is false.
			public boolean suspended = true;

			@Override
			public void onChanged(ListChangeListener.Change<? extends Object> change) {
				// Only the first change in the batch is inspected; a replacement there means the
				// columns were reordered by the user.
				change.next();
				if ((change.wasReplaced()) && (this.suspended)) {
					this.suspended = false;
					tableview.getColumns().setAll(columns);
					this.suspended = true;
				}
			}
		});
	}

	/**
	 * Parses a testCase.xml into a TestCase and adds one table row with replay, edit, delete,
	 * export and submit actions. Only SAX, IO and parser configuration exceptions are caught and
	 * logged; a missing Info child leaves item(0) null, and the resulting runtime exception is not
	 * caught here.
	 */
	private void createCase(String xmlPath) {
		try {
			TestCase testcase = new TestCase();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and entity-reference expansion are turned off before the case file
			// is parsed.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new File(xmlPath));
			Element root = doc.getDocumentElement();

			String casename = root.getAttribute("name");
			testcase.setName(casename);

			NodeList info = root.getElementsByTagName("Info");
			Element infonode = (Element) info.item(0);

			// Each Info field is read from its first matching element, so every one of these
			// elements is required.
			NodeList pkgnode = infonode.getElementsByTagName("pkgpath");
			testcase.setPkgPath(pkgnode.item(0).getTextContent());

			NodeList appnode = infonode.getElementsByTagName("appname");
			testcase.setAppName(appnode.item(0).getTextContent());

			NodeList actnode = infonode.getElementsByTagName("actname");
			testcase.setActname(actnode.item(0).getTextContent());

			NodeList pacnode = infonode.getElementsByTagName("pacname");
			testcase.setPkgname(pacnode.item(0).getTextContent());

			NodeList vernode = infonode.getElementsByTagName("version");
			testcase.setVersion(vernode.item(0).getTextContent());

			NodeList casenode = infonode.getElementsByTagName("casepath");
			testcase.setCasePath(casenode.item(0).getTextContent());

			NodeList timenode = infonode.getElementsByTagName("createtime");
			testcase.setCreateTime(timenode.item(0).getTextContent());

			NodeList stylenode = infonode.getElementsByTagName("recordtype");
			// recordtype must be an integer string, or parseInt throws.
			testcase.setRecordStyle(Integer.parseInt(stylenode.item(0)
					.getTextContent()));

			NodeList runnode = infonode.getElementsByTagName("runresult");

			testcase.setRunResult(runnode.item(0).getTextContent());

			// Actions are read only when the path is a regular file; each TestAction element's
			// expr attribute becomes one action through TestAction.newInstance, in document order.
			if (new File(xmlPath).isFile()) {
				NodeList node = root.getElementsByTagName("TestActions");
				if ((node != null) && (node.getLength() > 0)) {
					Element subnode = (Element) node.item(0);
					if (subnode != null) {
						NodeList subnodes = subnode
								.getElementsByTagName("TestAction");
						if (subnodes != null) {
							for (int i = 0; i < subnodes.getLength(); i++) {
								Node n = subnodes.item(i);
								NamedNodeMap attributes = n.getAttributes();
								String expr = attributes.getNamedItem("expr")
										.getNodeValue();
								TestAction ac = TestAction.newInstance(expr);
								testcase.addTestAction(ac);
							}
						}
					}
				}
			}

			Label edit = new Label(
					Main.getInternationalString("scriptmanagercontroller.createcase.edit"));
			// Every action label carries the parsed TestCase as user data, which its handler reads
			// back on click.
			edit.setUserData(testcase);
			edit.setCursor(Cursor.HAND);
			edit.setTextFill(Color.BLUE);
			edit.underlineProperty().set(true);
			edit.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							// Opens the record page in edit mode (run style 0, record type 0) with
							// this case and its app info, then sends the case to the script show
							// handler if one is registered.
							Label label = (Label) event.getSource();
							TestCase testCase = (TestCase) label.getUserData();
							String rootPath = TestFileUtils.getTestRootDir(testcase);
							ApplicationInfo appInfo = TestFileUtils.getAppInfo(rootPath);
							UIController.setTestCase(testCase);
							UIController.setAppInfo(appInfo);
							StatusMgt.setEditingScript(true);
							UIController.setRunStyle(0);
							UIController.setRecType(0);
							TestinStage.gotoRecord(0, 0, "");
							if (UIController.getScriptShowHandler() != null) {
								Message m = new Message();
								m.setStatus(1282);
								m.setContent(label.getUserData());
								UIController.getScriptShowHandler().sendMessage(m);
							}
						}

					});
			edit.maxWidth(15.0D);
			edit.maxHeight(16.0D);

			Label del = new Label(
					Main.getInternationalString("scriptmanagercontroller.createcase.delete"));
			del.setCursor(Cursor.HAND);

			del.setTextFill(Color.BLUE);
			del.underlineProperty().set(true);
			del.setUserData(testcase);
			del.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							Label label = (Label) event.getSource();
							// After confirmation the selected row is removed and the whole case
							// directory is deleted, with a failed delete only logged; the table is
							// then rebuilt later on the FX thread through runLater.
							DialogResponse confirm = ConfirmDialog
									.show(Main.getInternationalString("scriptmanagercontroller.createscript.isdelscript"), null);
							if (confirm.option == DialogResponse.Options.OK) {
								tableview.getItems().remove(
										tableview.getSelectionModel().getSelectedIndex());
								String casePath = ((TestCase) label.getUserData())
										.getCasePath();
								try {
									FileUtils.deleteDirectory(new File(casePath));
								} catch (IOException e) {
									log.error(e.getMessage(), e);
								}
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										loadScript();
									}
								});
							}
						}

					});
			del.maxWidth(15.0D);
			del.maxHeight(16.0D);

			Label run = new Label(
					Main.getInternationalString("scriptmanagercontroller.createcase.replay"));
			run.setCursor(Cursor.HAND);
			run.setUserData(testcase);

			run.maxWidth(30.0D);
			run.maxHeight(16.0D);
			run.setTextFill(Color.BLUE);

			run.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							Label label = (Label) event.getSource();
							// Replay sets the case, sends it to the script show handler if
							// present, sets run style 1 and opens the record page with the case
							// name.
							UIController.setTestCase((TestCase) label.getUserData());
							if (UIController.getScriptShowHandler() != null) {
								Message m = new Message();
								m.setStatus(1282);
								m.setContent(label.getUserData());
								UIController.getScriptShowHandler().sendMessage(m);
							}
							UIController.setRunStyle(1);
							UIController.setRecType(0);
							TestinStage
									.gotoRecord(
											0,
											1,
											((TestCase) label.getUserData()).getName());
						}

					});
			run.underlineProperty().set(true);

			Label export = new Label(
					Main.getInternationalString("scriptmanagecontroller.export.text"));
			// Export is enabled only when runresult is exactly '1'.
			String state = runnode.item(0).getTextContent();
			if (!state.equals("1")) {
				export.disableProperty().set(true);
			}
			export.setCursor(Cursor.HAND);
			export.setTextFill(Color.BLUE);
			export.underlineProperty().set(true);

			export.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							DialogResponse response = FolderSelectDialog
									.show();
							if (response.option == DialogResponse.Options.OK) {
								// The chosen folder must exist; otherwise an info dialog is shown
								// and nothing is written.
								File f = new File(response.value);
								if (!f.exists()) {
									AlertDialog
											.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("folderselectdialogcontroller.selectClick.nodirectory"));
								} else {
									export(testcase.getCasePath(), response.value);
								}
							}
						}

					});
			export.maxWidth(15.0D);
			export.maxHeight(16.0D);

			// The four action labels are placed by hand at x = 20, 60, 100 and 140 inside one pane
			// that fills the op column.
			AnchorPane pane = new AnchorPane();
			pane.maxHeight(15.0D);
			pane.maxWidth(130.0D);

			pane.getChildren().add(run);
			run.setLayoutX(20.0D);
			run.setLayoutY(1.0D);

			pane.getChildren().add(edit);
			edit.setLayoutX(60.0D);
			edit.setLayoutY(1.0D);

			pane.getChildren().add(del);
			del.setLayoutX(100.0D);
			del.setLayoutY(1.0D);

			pane.getChildren().add(export);
			export.setLayoutX(140.0D);
			export.setLayoutY(1.0D);

			// createtime holds epoch milliseconds: 0 is 1970-01-01 00:00:00 UTC, printed in the
			// local time zone by this format.
			Date date = new Date(Long.parseLong(timenode.item(0)
					.getTextContent()));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createTime = sdf.format(date);
			// recordtype '0' maps to the controller-record label; any other value maps to the
			// point-record label.
			String style = stylenode.item(0).getTextContent().equals("0") ? Main.getInternationalString("scriptmanagercontroller.createcase.controllerrecord") : Main.getInternationalString("scriptmanagercontroller.createcase.pointrecord");
			Label link = new Label();
			String runState = runnode.item(0).getTextContent();
			// Run states '0' and '2' disable the submit link and '1' leaves it enabled; any other
			// value is shown as raw text with the link enabled.
			if (runState.equals("0")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate1");
				link.disableProperty().set(true);
			} else if (runState.equals("1")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate2");
			} else if (runState.equals("2")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate3");
				link.disableProperty().set(true);
			}

			link.setText(Main.getInternationalString("scriptmanagercontroller.createcase.submit"));
			link.setCursor(Cursor.HAND);
			link.setTextFill(Color.BLUE);
			link.underlineProperty().set(true);
			link.setPrefHeight(25.0D);

			link.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {

							// The work runs on a pool thread. A default user matching the built-in
							// test account only gets a warning. Otherwise the cloud selection
							// dialog runs, and if the chosen account file converts, the case is
							// uploaded with this controller as callback.
							Thread t = new Thread("StartRunOnCloud") {
								@Override
								public void run() {
									LoginService loginService = LoginService
											.getInstance();
									UserInfo user = loginService
											.getDefaultUser();
									String email = user.getEmail();
									String pwd = user.getPassword();
									if ((email
											.equals(Constants.TEST_USER_NAME))
											&& (pwd
													.equals(Constants.TEST_USER_PASSWORD))) {
										AlertDialog
												.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptmanagecontroller.submit.testaccount"));
									} else {
										boolean res = true;
										DialogResponse response = CloudSelect.show(true);
										if (response.option == DialogResponse.Options.OK) {
											res = genUPJson(response.accountFile);
											if (res) {
												UploadScript.upload(testcase, ScriptManageController.this);
											}
										}
									}

									Utils.gc();
								}

							};
							ThreadPool.execute(t);
						}

					});
			// Row values in column order: parsed case, name attribute, appname text, style label,
			// formatted time, run state text, submit link and action pane.
			ScriptManage row = new ScriptManage(testcase, casename, appnode
					.item(0).getTextContent(), style, createTime, runState,
					link, pane);
			tableview.getItems().add(row);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes '11' into testtype.ini, then zips replay.apk and testtype.ini from the case folder
	 * into <dir>/<case folder name>.zip. For case folder /s/demo_dir and dir /out the result is
	 * /out/demo_dir.zip.
	 */
	private void export(String casePath, String dir) {
		File caseDir = new File(casePath);
		String replayPath = new StringBuilder().append(casePath)
				.append(File.separator).append("replay.apk").toString();
		String testtypeIni = new StringBuilder().append(casePath)
				.append(File.separator).append("testtype.ini").toString();
		String targetZipFile = new StringBuilder().append(dir)
				.append(File.separator).append(caseDir.getName()).append(".zip")
				.toString();

		newIni(testtypeIni, "11");

		File[] zipFiles = { new File(replayPath), new File(testtypeIni) };
		try {
			ZipUtil.compressedFiles(zipFiles, targetZipFile);
			File zip = new File(targetZipFile);
			// Success is judged only by whether the zip exists afterwards; an exception from
			// compression is logged and no dialog is shown.
			if (zip.exists()) {
				AlertDialog.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("scriptmanagecontroller.exportsuccess.text"));
			} else {
				AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptmanagecontroller.exportfailure.text"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Replaces the file's content with text, writing an empty file when text is null or empty;
	 * returns true only when the write did not throw.
	 */
	private static boolean newIni(String path, String text) {
		boolean b = false;
		try {
			File f = new File(path);
			if (f.exists()) {
				f.delete();
			}
			if (StringUtils.isNotEmpty(text))
				FileUtils.writeStringToFile(f, text);
			else {
				FileUtils.writeStringToFile(f, "");
			}
			b = true;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		return b;
	}

	/**
	 * Turns an account file into a Base64-encoded, JSON-like array stored in userPassStr. Each
	 * line must contain '|', and every '|' becomes ':', so lines 'a|b' and 'c|d' give
	 * '[{a:b},{c:d}]'. An empty path returns true and leaves userPassStr unchanged; a missing file
	 * or a line without '|' shows a dialog and returns false.
	 */
	private boolean genUPJson(String path) {
		boolean res = true;

		if (path.isEmpty()) {
			return res;
		}
		String jarray = "";

		File f = new File(path);
		if (!f.exists()) {
			AlertDialog.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("scriptmanagecontroller.submit.accountfilenull"));
			res = false;
			return res;
		}
		try {
			String dat = FileUtils.readFileToString(f, "utf-8");
			// split drops trailing empty strings, so a final newline adds no line, but an empty
			// file yields one empty line and fails the '|' check.
			String[] lines = dat.split("\r?\n");
			for (int i = 0; i < lines.length; i++) {
				if (!lines[i].contains("|")) {
					AlertDialog.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("scriptmanagecontroller.genupjson.accounterror"));
					res = false;
					return res;
				}
				String entry = lines[i].replace("|", ":");
				if (i == lines.length - 1)
					entry = new StringBuilder().append("{").append(entry)
							.append("}").toString();
				else {
					entry = new StringBuilder().append("{").append(entry)
							.append("},").toString();
				}
				jarray = new StringBuilder().append(jarray).append(entry)
						.toString();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return false;
		}

		jarray = new StringBuilder().append("[").append(jarray).append("]")
				.toString();

		// With a line length set, the codec inserts line breaks into its output; these are
		// stripped below so the stored string is a single line. getBytes uses the platform default
		// charset.
		Base64 base64 = new Base64(2048);
		byte[] data = base64.encode(jarray.getBytes());
		userPassStr = new String(data);
		userPassStr = userPassStr.replaceAll("\r", "").replaceAll("\n", "");
		return res;
	}

	/**
	 * Adds rows for one coordinate-script folder. A folder name containing '_dir' first gets a
	 * header row with submit and export links. Every .script file inside then gets its own
	 * indented row with replay, edit and delete actions.
	 */
	private void createScript(String scriptDir) {
		String scriptName = new File(scriptDir).getName();

		Label linksubmit = new Label();
		if (scriptName.contains("_dir")) {
			// The submit link carries the path of a script in run state 1 and is disabled when
			// there is none.
			String path = getLastRunState(scriptDir);
			if (path == null) {
				linksubmit.disableProperty().set(true);
			}
			linksubmit
					.setText(Main.getInternationalString("scriptmanagercontroller.createcase.submit"));
			linksubmit.setCursor(Cursor.HAND);
			linksubmit.setTextFill(Color.BLUE);
			linksubmit.underlineProperty().set(true);
			linksubmit.setPrefHeight(25.0D);
			linksubmit.setUserData(path);

			linksubmit.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {

							Thread t = new Thread("CreateCase.Submit") {
								@Override
								public void run() {
									DialogResponse response;
									// A folder with any script in state 0 or 2 has this label in
									// listSubmit (filled by the loop below), so submitting asks
									// for confirmation and Cancel stops here.
									if (listSubmit.contains(linksubmit)) {
										response = ConfirmDialog
												.show(Main.getInternationalString("scriptmanagercontroller.creatscript.scriptsubmit"),"");
										if (response.option == DialogResponse.Options.CANCEL) {
											return;
										}
									}
									LoginService loginService = LoginService
											.getInstance();
									UserInfo user = loginService
											.getDefaultUser();
									String email = user.getEmail();
									String pwd = user.getPassword();
									if ((email
											.equals(Constants.TEST_USER_NAME))
											&& (pwd
													.equals(Constants.TEST_USER_PASSWORD))) {
										AlertDialog
												.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptmanagecontroller.submit.testaccount"));
									} else {
										boolean res = true;
										response = CloudSelect.show(true);
										if (response.option == DialogResponse.Options.OK) {
											res = genUPJson(response.accountFile);
											if (res) {
												// Uploads the whole folder path rather than a single
												// script, with this controller as callback.
												UploadScript.upload(scriptDir, ScriptManageController.this);
											}
										}
									}

									Utils.gc();
								}

							};
							ThreadPool.execute(t);
						}

					});
			Label export = new Label(
					Main.getInternationalString("scriptmanagecontroller.export.text"));
			// Export is enabled only when a state-1 script exists in the folder.
			String state = getLastRunState(scriptDir);
			if (state == null) {
				export.disableProperty().set(true);
			}
			export.setCursor(Cursor.HAND);
			export.setTextFill(Color.BLUE);
			export.underlineProperty().set(true);
			export.setPrefHeight(25.0D);

			export.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							DialogResponse response = FolderSelectDialog
									.show();
							if (response.option == DialogResponse.Options.OK) {
								File f = new File(response.value);
								if (!f.exists()) {
									AlertDialog
											.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("scriptmanagecontroller.submit.accountfilenull"));
								} else {
									// Only the existence of the chosen folder is checked before
									// coordExport runs.
									coordExport(scriptDir, response.value);
								}
							}
						}

					});
			export.maxWidth(15.0D);
			export.maxHeight(16.0D);

			AnchorPane aPane = new AnchorPane();
			aPane.maxHeight(15.0D);
			aPane.maxWidth(130.0D);

			aPane.getChildren().add(export);
			export.setLayoutX(140.0D);
			export.setLayoutY(0.0D);

			// Drops everything from the last underscore, so 'demo_dir' becomes 'demo'.
			scriptName = scriptName.substring(0, scriptName.lastIndexOf("_"));
			ScriptManage row = new ScriptManage(null, scriptName, "", "", "",
					"", linksubmit, aPane);
			tableview.getItems().add(row);
		}

		// Script names follow name_app_state.script: 'login_demo_1.script' gives name 'login', app
		// 'demo' and state '1'. With no underscore, the whole base name is the name and app and
		// state stay empty. The shown time is the file's modification time.
		for (File f : TestFileUtils.getFilterList(scriptDir, ".script")) {
			String appName = "";
			String runState = ""; 
			Date date = new Date(f.lastModified());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createTime = sdf.format(date);

			String fileName = f.getName();
			String[] lists = fileName.split("\\.");
			if (lists.length > 0) {
				String[] list = lists[0].split("_");
				if (list.length > 1) {
					appName = list[1];
					runState = list.length > 2 ? list[2] : "";
				}
				fileName = list[0];
			}

			String path = f.getPath();
			Label edit = new Label(Main.getInternationalString("scriptmanagercontroller.createcase.edit"));
			edit.setUserData(path);
			edit.setCursor(Cursor.HAND);
			edit.setTextFill(Color.BLUE);
			edit.underlineProperty().set(true);

			// Edit opens the record page for coordinate scripts (run style 0, record type 1), then
			// sends the script path to the coordinate-script and pixel-list handlers when they are
			// registered.
			edit.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							UIController
									.setTestScript((String) edit.getUserData());
							String rootPath = TestFileUtils
									.getTestRootDir(path);

							ApplicationInfo appInfo = TestFileUtils
									.getAppInfo(rootPath);
							UIController.setAppInfo(appInfo);

							Label label = (Label) event.getSource();
							StatusMgt.setEditingScript(true);
							UIController.setRunStyle(0);
							UIController.setRecType(1);
							TestinStage.gotoRecord(1, 0, "");
							if (UIController.getCoordscriptShowHandler() != null) {
								Message m = new Message();
								m.setStatus(1282);
								m.setContent(label.getUserData());
								UIController.getCoordscriptShowHandler()
										.sendMessage(m);
							}
							if (UIController.getPixelListHandler() != null) {
								Message m = new Message();
								m.setStatus(1281);
								m.setContent(label.getUserData());
								UIController.getPixelListHandler()
										.sendMessage(m);
							}
						}

					});
			edit.maxWidth(15.0D);
			edit.maxHeight(16.0D);

			Label del = new Label(
					Main.getInternationalString("scriptmanagercontroller.createcase.delete"));
			del.setUserData(path);
			del.setCursor(Cursor.HAND);

			del.setTextFill(Color.BLUE);
			del.underlineProperty().set(true);

			del.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							Label label = (Label) event.getSource();
							DialogResponse confirm = ConfirmDialog
									.show(Main.getInternationalString("scriptmanagercontroller.createscript.isdelscript"), null);
							if (confirm.option == DialogResponse.Options.OK) {
								tableview.getItems().remove(tableview.getSelectionModel().getSelectedIndex());

								String scriptPath = (String) label.getUserData();
								String parent = new File(scriptPath).getParent();

								// Remove the whole folder when this is its last script
								File[] scripts = TestFileUtils.getFilterList(parent, ".script");
								// The count is taken before anything is deleted, so one match
								// means the clicked script is the only script in its folder.
								if (scripts.length == 1) {
									try {
										FileUtils.deleteDirectory(new File(parent));
									} catch (IOException e) {
										log.error(e.getMessage(), e);
									}
								} else {
									new File(scriptPath).delete();
								}

								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										loadScript();
									}
								});
							}
						}

					});
			del.maxWidth(15.0D);
			del.maxHeight(16.0D);

			Label run = new Label(Main.getInternationalString("scriptmanagercontroller.createcase.replay"));
			run.setCursor(Cursor.HAND);
			run.setUserData(path);

			run.maxWidth(30.0D);
			run.maxHeight(16.0D);
			run.setTextFill(Color.BLUE);

			run.addEventHandler(MouseEvent.MOUSE_CLICKED,new EventHandler<MouseEvent>() {
						@Override
						public void handle(MouseEvent event) {
							Label label = (Label) event.getSource();
							UIController.setTestScript((String) label
									.getUserData());
							if (UIController.getCoordscriptShowHandler() != null) {
								Message m = new Message();
								m.setStatus(1282);
								m.setContent(label.getUserData());
								UIController.getCoordscriptShowHandler()
										.sendMessage(m);
							}
							if (UIController.getPixelListHandler() != null) {
								Message m = new Message();
								m.setStatus(1281);
								m.setContent(label.getUserData());
								UIController.getPixelListHandler()
										.sendMessage(m);
							}
							UIController.setRunStyle(1);
							UIController.setRecType(1);
							// The case name is the parent folder name minus its last four
							// characters, so 'demo_dir' gives 'demo'.
							File f = new File((String) label.getUserData());
							String caseName = f.getParentFile().getName();
							caseName = caseName.substring(0,
									caseName.length() - 4);
							TestinStage.gotoRecord(1, 1, caseName);
						}

					});
			run.underlineProperty().set(true);

			AnchorPane pane = new AnchorPane();
			pane.maxHeight(15.0D);
			pane.maxWidth(130.0D);

			pane.getChildren().add(run);
			run.setLayoutX(20.0D);
			run.setLayoutY(0.0D);

			pane.getChildren().add(edit);
			edit.setLayoutX(60.0D);
			edit.setLayoutY(1.0D);

			pane.getChildren().add(del);
			del.setLayoutX(100.0D);
			del.setLayoutY(1.0D);

			// Every coordinate script is labelled as point recording.
			String style = Main.getInternationalString("scriptmanagercontroller.createcase.pointrecord");

			// States '0' and '2' mark the folder's submit link for confirmation; the link itself
			// appears only on the header row, and script rows get null in that column.
			if (runState.equals("0")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate1");
				listSubmit.add(linksubmit);
			} else if (runState.equals("1")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate2");
			} else if (runState.equals("2")) {
				runState = Main.getInternationalString("scriptmanagercontroller.createcase.runstate3");

				listSubmit.add(linksubmit);
			}
			// Four leading spaces indent script rows under their folder row.
			ScriptManage row = new ScriptManage(null,
					new StringBuilder().append("    ").append(fileName)
							.toString(), appName, style, createTime, runState,
					null, pane);
			tableview.getItems().add(row);
		}
	}

	/**
	 * Exports every '_1.script' file in the folder plus a testtype.ini holding '10' as
	 * <dir>/<folder name>.zip. If no such script exists, it returns without writing anything or
	 * showing a dialog.
	 */
	private void coordExport(String casePath, String dir) {
		File caseDir = new File(casePath);
		String testtypeIni = new StringBuilder().append(casePath)
				.append(File.separator).append("testtype.ini").toString();
		String targetZipFile = new StringBuilder().append(dir)
				.append(File.separator).append(caseDir.getName()).append(".zip")
				.toString();

		File[] scripts = caseDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith("_1.script");
			}
		});
		boolean res = scripts.length > 0;
		if (res) {
			res = newIni(testtypeIni, "10");
		} else {
			return;
		}

		File[] zipFiles = new File[(scripts.length + 1)];
		zipFiles[0] = new File(testtypeIni);
		try {
			String exportPath = new StringBuilder()
					.append(DirectoryService.getTempDir()).append(File.separator).append("export")
					.toString();
			// The temp export directory is recreated empty, removing copies left by an earlier
			// export.
			File exportDir = new File(exportPath);
			if (exportDir.exists()) {
				FileUtils.deleteDirectory(exportDir);
				exportDir.mkdirs();
			} else {
				exportDir.mkdirs();
			}
			File[] copies = new File[scripts.length];
			for (int i = 0; i < scripts.length; i++) {
				File sourceFile = scripts[i];
				// Each copy is named after the part before the first '_', then the current time in
				// milliseconds, then '_1.script'; 'login_demo_1.script' becomes
				// 'login_<millis>_1.script'.
				String scriptName = sourceFile.getName().split("_")[0];
				String destFileName = new StringBuilder().append(scriptName)
						.append("_").append(System.currentTimeMillis())
						.append("_1.script").toString();
				String newPath = new StringBuilder().append(exportPath)
						.append(File.separator).append(destFileName).toString();
				copy(sourceFile, newPath);
				File destFile = new File(newPath);
				copies[i] = destFile;
			}
			// The ini sits at index 0 and the copies follow in the order listFiles returned the
			// scripts.
			System.arraycopy(copies, 0, zipFiles, 1, scripts.length);
			ZipUtil.compressedFiles(zipFiles, targetZipFile);
			File zip = new File(targetZipFile);
			if (zip.exists()) {
				AlertDialog
						.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("scriptmanagecontroller.exportsuccess.text"));
			} else {
				AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptmanagecontroller.exportfailure.text"));
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("scriptmanagecontroller.exportfailure.text"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Logs and rethrows, so coordExport's IOException branch shows the failure dialog.
	 */
	private static void copy(File oldfile, String newPath) throws IOException {
		try {
			FileUtils.copyFile(oldfile, new File(newPath));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Collects case folders for the current app folder: top-level entries matched by the '_dir'
	 * filter whose names start with apkFolderName, then their '_dir' children. A child with any
	 * .script file is returned as its folder path; otherwise, with any .xml file, as its
	 * testCase.xml path. Children with neither are skipped, and null is returned when the script
	 * directory has no entries.
	 */
	private Vector<String> getScriptList() {
		Vector<String> v = new Vector<String>();
		String scriptPath = DirectoryService.getScriptDir();
		if (new File(scriptPath).listFiles().length > 0) {
			for (File f : TestFileUtils.getFilterList(scriptPath, "_dir")) {
				if (!f.getName().startsWith(getApkFolderName())) {
					continue;
				}
				if (f.listFiles().length > 0) {
					for (File script : TestFileUtils.getFilterList(f.getPath(),"_dir")) {
						File[] coords = TestFileUtils.getFilterList(script.getPath(), ".script");
						File[] xml = TestFileUtils.getFilterList(script.getPath(), ".xml");
						if (coords.length > 0) {
							v.add(script.getPath());
						} else if (xml.length > 0) {
							v.add(new StringBuilder().append(script.getPath())
									.append(File.separator).append("testCase.xml")
									.toString());
						}
					}
				}
			}
			return v;
		}
		return null;
	}

	/**
	 * One table row; its getter names are the property names bound in initialize. testCase stays
	 * null for coordinate-script rows and for the blank row.
	 */
	public class ScriptManage {
		private Object testCase;

		private String scriptName;

		private String appName;

		private String recordStyle;

		private String createTime;

		private String runResult;

		private Label clundTest;

		private AnchorPane op;

		public ScriptManage(TestCase testCase, String scriptName,
				String appName, String recordStyle, String createTime,
				String runResult, Label clundTest, AnchorPane op) {
			this.testCase = testCase;
			this.scriptName = scriptName;
			this.appName = appName;
			this.recordStyle = recordStyle;
			this.createTime = createTime;
			this.clundTest = clundTest;
			this.runResult = runResult;
			this.op = op;
		}

		public Object getTestCase() {
			return this.testCase;
		}

		public void setTestCase(TestCase testCase) {
			this.testCase = testCase;
		}

		public String getScriptName() {
			return this.scriptName;
		}

		public void setScriptName(String scriptName) {
			this.scriptName = scriptName;
		}

		public String getAppName() {
			return this.appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getRecordStyle() {
			return this.recordStyle;
		}

		public void setRecordStyle(String recordStyle) {
			this.recordStyle = recordStyle;
		}

		public String getCreateTime() {
			return this.createTime;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public String getRunResult() {
			return this.runResult;
		}

		public void setRunResult(String runResult) {
			this.runResult = runResult;
		}

		public Label getClundTest() {
			return this.clundTest;
		}

		public void setClundTest(Label clundTest) {
			this.clundTest = clundTest;
		}

		public AnchorPane getOp() {
			return this.op;
		}

		public void setOp(AnchorPane op) {
			this.op = op;
		}
	}

	/**
	 * Rebuilds the table from disk. It clears the submit marks and rows, sends each path ending in
	 * 'xml' to createCase and every other path to createScript, and always appends one blank row
	 * at the end. It changes the shown table, so it runs on the FX thread, which is why the delete
	 * handlers call it through runLater.
	 */
	public void loadScript() {
		this.listSubmit.clear();
		this.tableview.getItems().clear();
		Vector<String> v = getScriptList();
		if ((v != null) && (v.size() > 0)) {
			for (int i = 0; i < v.size(); i++) {
				if (v.get(i).endsWith("xml")) {
					createCase(v.get(i));
				} else {
					createScript(v.get(i));
				}
			}
		}

		this.tableview.getItems().add(
				new ScriptManage(null, "", "", "", "", "", null, null));
	}

	/**
	 * Returns the path of the first .script file whose single character after the last underscore
	 * is '1', or null if there is none; for 'login_demo_1.script' that character is '1'. A
	 * non-digit in that place makes parseInt throw, and the search order follows File.listFiles.
	 */
	private String getLastRunState(String path) {
		for (File f : new File(path).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".script");
			}
		})) {
			String s = f.getName().substring(f.getName().lastIndexOf("_") + 1,
					f.getName().lastIndexOf("_") + 2);
			int state = Integer.parseInt(s);
			if (state == 1) {
				return f.getPath();
			}
		}
		return null;
	}

	/**
	 * Upload failure shows errorMsg in an error dialog; errorCode is not used.
	 */
	@Override
	public void failed(int errorCode, String errorMsg) {
		AlertDialog.show(AlertDialog.DialogOptions.ERROR, errorMsg);
	}

	/**
	 * On upload success the submit page opens with the app info and the returned URLs.
	 */
	@Override
	public void succeeded(ApplicationInfo appInfo, String appUrl,
			String scriptUrl, String iconUrl) {
		TestinStage.gotoSubmitScript(appInfo, appUrl, scriptUrl, iconUrl);
	}
}
