/*
 * Shows a table of the .script files in one test folder, one row per file whose name starts with a
 * "WxH_" resolution prefix, with its aspect ratio and links to re-record or delete that script.
 * initialize registers a Handler with UIController, and the handler clears or reloads the table
 * according to a message status code. The static existPath remembers the folder last shown.
 * Clicking a row forwards that row's script path with status 1282 to the script view handler. The
 * browse button starts recording a new resolution unless the current folder already holds a script
 * for the device's pixel string.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.ConfirmDialog;
import com.testin.javafx.ui.control.DialogResponse;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class PixelListController extends AnchorPane implements Initializable {
	static Logger log = Logger.getLogger(PixelListController.class);
	@FXML
	TableView<PixelList> tablePixel;
	@FXML
	Label addPixel;
	@FXML
	ToolBar myToolBar;
	/**
	 * Folder whose scripts are currently listed; null means none. Case 769 clears the table only
	 * while this is null, so a loaded list keeps its rows and the device row is appended after
	 * them.
	 */
	public static String existPath = null;
	/**
	 * Set true by recHandler just before it starts an automatic recording of an existing script,
	 * and reset to false in initialize.
	 */
	private static boolean reRecording = false;

	public static boolean isReRecording() {
		return reRecording;
	}

	public static void setReRecording(boolean reRecording) {
		PixelListController.reRecording = reRecording;
	}

	/**
	 * Case 769 example: a device reporting width 1080 and height 1920 adds the row "1080x1920"
	 * with ratio "16 : 9". That row has no links and a null path.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.getStatus()) {
			// 表示关闭设备，需要清空所有分辨率脚本的表格
			case 768:
				tablePixel.getItems().clear();
				break;
			// 表示连接设备，需要填充对应当前分辨率的脚本表格
			case 769:
				if (existPath == null) {
					tablePixel.getItems().clear();
				}
				DeviceInfo info = DevicesManager.getDevice();
				int h = info.getScreenDpiHeight();
				int w = info.getScreenDpiWidth();

				String pixel = String.format("%sx%s", w, h);
				String ratio = getRatio(w, h);
				tablePixel.getItems().add(new PixelList(pixel, ratio, null, null, null));
				break;
			// 筛选设备对应分辨率的表格（点击浏览按钮之后）
			case 774:
				existPath = msg.getContent();
				showList(existPath);
				break;
			// 切换app，需要更新表格
			case 775:
				existPath = msg.getContent();
				showList(existPath);
				break;
			// 点击浏览按钮之后，录制的脚本需要加到对应分辨率的表格中去
			case 1026:
				tablePixel.getItems().clear();
				String path = msg.getContent();
				// The message content here is a script file path, so its parent folder is listed
				// rather than the file itself.
				showList(new File(path).getParent());
				break;
			// 点击之后表格中分辨率对应的脚本显示出来，并更新表格
			case 1281:
				String scriptPath = new File(UIController.getTestScript()).getParent();
				showList(scriptPath);
				existPath = scriptPath;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Each column has a fixed width and cannot be resized or sorted. PropertyValueFactory reads
	 * the row property with the given name, so "pixel" calls PixelList.getPixel.
	 */
	private TableColumn<String, String> createTableColumn(double width, String show, String data) {
		TableColumn<String, String> col = new TableColumn<String, String>(show);
		col.setResizable(false);
		col.setSortable(false);
		col.setPrefWidth(width);
		col.setCellValueFactory(new PropertyValueFactory<String, String>(data));
		return col;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Registered first so that status messages reach this instance's table.
		UIController.setPixelListHandler(handler);

		TableColumn[] columns = { createTableColumn(120, Main.getInternationalString("pixellistcontroller.initialize.columns1"), "pixel"),
				createTableColumn(111, Main.getInternationalString("pixellistcontroller.initialize.columns2"), "ratio"),
				createTableColumn(120, Main.getInternationalString("pixellistcontroller.initialize.columns3"), "reRecord"),
				createTableColumn(120, Main.getInternationalString("pixellistcontroller.initialize.columns4"), "op") };
		tablePixel.getColumns().setAll(columns);

		// When a change reports a replacement, the original columns array is put back. suspended
		// stops the listener from reacting to its own setAll. Only the first sub-change is
		// inspected.
		tablePixel.getColumns().addListener(new ListChangeListener<Object>() {
			public boolean suspended = true;

			@Override
			public void onChanged(ListChangeListener.Change<?> change) {
				change.next();
				if (change.wasReplaced() && suspended) {
					suspended = false;
					tablePixel.getColumns().setAll(columns);
					suspended = true;
				}
			}
		});

		// Acts only when a row is selected and either no device exists or the device reports it is
		// not working. A row added by case 769 carries a null path, and that null is passed on
		// here.
		tablePixel.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				DeviceInfo info = DevicesManager.getDevice();
				if (tablePixel.getSelectionModel().getSelectedItem() != null &&
						(info == null || !info.isWork())) {
					PixelList p = tablePixel.getSelectionModel().getSelectedItem();
					Message m = new Message();
					m.setStatus(1282);
					m.setContent(p.getPath());
					UIController.setTestScript(p.getPath());
					UIController.getCoordscriptShowHandler().sendMessage(m);
				}
			}
		});

		// Reopening the view while a script is in the editor rebuilds the table from that script's
		// folder.
		if (UIController.getTestScript() != null) {// 如果当前脚本编辑区内有脚本
			String path = new File(UIController.getTestScript()).getParent();
			showList(path);
			existPath = path;
		}

		setReRecording(false);
	}

	/**
	 * 读取最新的文件列表
	 * 
	 * @param path
	 */
	private Vector<String> readScriptList(String path) {
		// Returns the full paths of the files TestFileUtils lists with the ".script" filter. The
		// result is empty when that list is null or an exception is logged.
		Vector<String> v = new Vector<String>();
		File[] scripts = TestFileUtils.getFilterList(path, ".script");
		try {
			if (scripts != null) {
				for (File f : scripts) {
					v.add(f.getPath());
				}
				return v;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return v;
	}

	/**
	 * Rebuilds the table from scratch. Example: "720x1280_login.script" gives prefix "720x1280",
	 * w=720 and h=1280, and gcd 80, so ratio "16 : 9". The prefix must be digits, "x", then
	 * digits, or parseInt throws NumberFormatException.
	 */
	private void showList(String path) {
		tablePixel.getItems().clear();
		Vector<String> v = readScriptList(path);
		for (int i = 0; i < v.size(); i++) {
			String fileName = v.get(i);
			fileName = new File(fileName).getName();

			if (fileName.indexOf("_") == -1) {// 不是我们命名的规则,抛弃
				continue;
			}

			fileName = fileName.substring(0, fileName.indexOf("_"));
			// FIXME 不应该把页面上的控件直接放到数据模型中
			Hyperlink reRecord = createHyperlink(Main.getInternationalString("pixellistcontroller.initialize.columns3"), v.get(i), tablePixel.getItems().size());
			reRecord.addEventHandler(MouseEvent.MOUSE_CLICKED, recHandler);
			Hyperlink op = createHyperlink(Main.getInternationalString("pixellistcontroller.showlist.delete"), v.get(i), tablePixel.getItems().size());
			op.addEventHandler(MouseEvent.MOUSE_CLICKED, delHandler);
			int w = Integer.parseInt(fileName.substring(0, fileName.indexOf("x")));
			int h = Integer.parseInt(fileName.substring(fileName.indexOf("x") + 1));
			String ratio = getRatio(w, h);

			tablePixel.getItems().add(new PixelList(fileName, ratio, reRecord, op, v.get(i)));
		}

	}

	private Hyperlink createHyperlink(String text, String scriptName, int index) {
		Hyperlink op = new Hyperlink(text);
		op.setUserData(scriptName);
		op.setId(String.valueOf(index));
		op.setTextFill(Color.BLUE);
		op.underlineProperty().set(true);

		// Links are enabled only when the run style is 0.
		if (UIController.getRunStyle() == 0) {
			op.disableProperty().set(false);
		} else {
			op.disableProperty().set(true);
		}
		return op;
	}

	/**
	 * Re-records a script only when a device is connected and the script's prefix equals the
	 * current pixel string. It sets the test script, the app info from the script's test root, run
	 * style 0, record type 1 and the re-recording flag, then starts the automatic recording.
	 * Otherwise a warning names the resolution the script needs.
	 */
	private EventHandler<MouseEvent> recHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent event) {
			// 禁止输入分辨率录制时，需要进行判断，如果设备不在线直接提示并返回。
			DeviceInfo dev = DevicesManager.getDevice();
			if (dev == null) {
				AlertDialog.show(AlertDialog.DialogOptions.WARN, Main.getInternationalString("pixellistcontroller.rechandler.inputdevice"));
				return;
			}

			Hyperlink link = (Hyperlink) event.getSource();
			String path = (String) link.getUserData();
			String pixel = TestFileUtils.getPixel();
			String name = new File(path).getName().substring(0, new File(path).getName().indexOf("_"));

			if (pixel.equals(name)) {
				UIController.setTestScript(path);
				String rootPath = TestFileUtils.getTestRootDir(path);
				ApplicationInfo appInfo = TestFileUtils.getAppInfo(rootPath);
				UIController.setAppInfo(appInfo);

				UIController.setRunStyle(0);
				UIController.setRecType(1);
				PixelListController.setReRecording(true);

				TestinStage.getCoordRecordController().autoRecord();
			} else {
				String info = Main.getInternationalString("pixellistcontroller.rechandler.pleaseinput1") +
						"%s" + Main.getInternationalString("pixellistcontroller.rechandler.pleaseinput2");
				info = String.format(info, name);
				AlertDialog.show(AlertDialog.DialogOptions.WARN, info);
			}
		}
	};

	/**
	 * After the user confirms, the row is removed by its link id. If the folder holds other
	 * scripts, only this file is deleted and the editor switches to the first other script. The
	 * list was taken before the deletion, so the path comparison skips the deleted file. If this
	 * is the folder's only script, the whole folder is deleted and the current script is cleared.
	 */
	private EventHandler<MouseEvent> delHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent event) { // 删除事件
			Hyperlink link = (Hyperlink) event.getSource();

			DialogResponse confirm = ConfirmDialog.show(Main.getInternationalString("pixellistcontroller.delHandler.confirmdelete"), null);
			if (confirm.option == DialogResponse.Options.OK) {
				tablePixel.getItems().remove(Integer.parseInt(link.getId()));

				String path = (String) link.getUserData();
				String parent = new File(path).getParent();
				File[] scripts = TestFileUtils.getFilterList(parent, ".script");
				for (int i = 0; i < scripts.length; i++) {
					System.err.println(scripts[i]);
				}
				System.err.println("PATH: " + path);
				if (scripts.length != 1) {
					// 脚本文件数量大于1,删除此脚本之后,更新脚本编辑区
					new File(path).delete();
					for (int i = 0; i < scripts.length; i++) {
						if (!scripts[i].getAbsolutePath().equals(path)) {
							UIController.setTestScript(scripts[i].getAbsolutePath());
							break;
						}
					}
				} else { // 只有当前脚本,删除后,应清空脚本编辑区
					try {
						FileUtils.deleteDirectory(new File(parent));
						UIController.setTestScript(null);
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}
				// Deferred so that the refresh runs after this click has been handled. Status 768
				// is sent to the script view handler to refresh the script editing area.
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						// 刷新表格列表
						showList(new File(path).getParent());
						// 刷新脚本编辑区
						Message msg = new Message();
						msg.setStatus(768);
						UIController.getCoordscriptShowHandler().sendMessage(msg);
					}
				});
			}

		}
	};

	/**
	 * Row model for the table. The column factories read pixel, ratio, reRecord and op through
	 * these getters. path has no column; the row-click handler reads it.
	 */
	public class PixelList {
		private String pixel;
		private String ratio;
		private String path;
		private Hyperlink op;
		private Hyperlink reRecord;

		public PixelList(String pixel, String ratio, Hyperlink reRecord, Hyperlink op, String path) {
			this.pixel = pixel;
			this.ratio = ratio;
			this.path = path;
			this.op = op;
			setReRecord(reRecord);
		}

		public String getPixel() {
			return this.pixel;
		}

		public void setPixel(String pixel) {
			this.pixel = pixel;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Hyperlink getOp() {
			return op;
		}

		public void setOp(Hyperlink op) {
			this.op = op;
		}

		public Hyperlink getReRecord() {
			return reRecord;
		}

		public void setReRecord(Hyperlink reRecord) {
			this.reRecord = reRecord;
		}

		public String getRatio() {
			return ratio;
		}

		public void setRatio(String ratio) {
			this.ratio = ratio;
		}
	}

	/**
	 * 浏览按钮监听事件
	 */
	@FXML
	public void add(MouseEvent event) {
		// exist becomes true only when the current script's folder holds a ".script" file whose
		// "_" prefix equals TestFileUtils.getPixel(). With no current script, or no match, the
		// new-resolution flag is set and recording starts.
		boolean exist = false;
		String currentPixel = TestFileUtils.getPixel();
		if (UIController.getTestScript() != null) {
			String path = UIController.getTestScript();
			String parent = new File(path).getParent();

			File[] scripts = new File(parent).listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().endsWith(".script");
				}
			});

			if (scripts.length > 0) {
				for (File f : scripts) {
					if (f.getName().indexOf("_") == -1) {
						continue;
					}
					String pixel = f.getName().substring(0, f.getName().indexOf("_"));
					if (currentPixel.equals(pixel)) {
						exist = true;
						break;
					}
				}
			}
		}

		if (!exist) {
			StatusMgt.setNewResolution(true);
			TestinStage.getCoordRecordController().autoRecord();
		} else {
			AlertDialog.show(AlertDialog.DialogOptions.INFO, Main.getInternationalString("pixellistcontroller.add.input"));
		}
	}

	/**
	 * Brute force: it tries every i from 1 to the larger argument and keeps the last one that
	 * divides both. For example, gcd(720, 1280) returns 80.
	 */
	public int gcd(int a, int b) {
		int divisor = 0;
		int c = a;
		if (c < b) {
			c = b;
		}
		for (int i = 1; i <= c; i++) {
			if (a % i == 0 && b % i == 0) {
				divisor = i;
			}
		}
		return divisor;
	}

	/**
	 * w is the shorter side and h the longer, and the result is "long : short" reduced by their
	 * gcd. 480x854 is forced to "16 : 9"; reduction alone would give 427 : 240, since gcd(480,
	 * 854) is 2.
	 */
	private String getRatio(int a, int b) {
		int w = a > b ? b : a;
		int h = a > b ? a : b;

		int y = gcd(w, h);
		if (w == 480 && h == 854) {
			return String.format("%s : %s", 16, 9);
		} else {
			int numW = w / y;
			int numH = h / y;
			return String.format("%s : %s", numH, numW);
		}
	}
}
