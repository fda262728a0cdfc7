/*
 * Drives the page template made of top, content and bottom panes. initialize applies the
 * application stylesheet and installs a key filter that toggles Utils.enableScreenEventDetector on
 * a quick double press of Control. gotoPage replaces whatever the content pane holds with the
 * given node.
 */
package com.testin.javafx.ui;

import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.util.Utils;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.include.TopController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;

/**
 * Handle the main template of the page.
 */
public class TemplateController extends AnchorPane implements Initializable {

	static Logger log = Logger.getLogger(TemplateController.class.getName());

	@FXML
	AnchorPane templatePage;
	@FXML
	Pane top;
	@FXML
	Pane content;
	@FXML
	Pane bottom;
	@FXML
	TopController topController;
	

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// An event filter sees key presses before the focused child does, so the double press
		// works wherever focus is.
		templatePage.addEventFilter(KeyEvent.KEY_PRESSED,
				new EventHandler<KeyEvent>() {
					// Time of the first Control press, or 0 when no press is pending.
					private long controlLastPressedTime = 0;
					@Override
					public void handle(KeyEvent key) {
						handleControlPressed(key);
					}
					private void handleControlPressed(KeyEvent event) {
						//只处理Control键的双击
						if (event.getCode().equals(KeyCode.CONTROL)) {
							//如果之前按过一次且距离也在一秒内
							if (0 != controlLastPressedTime && System.currentTimeMillis() - controlLastPressedTime <= 1000L) {
								// Example: presses at 0 and 400 ms toggle the flag. Presses at 0
								// and 800 ms do not, but the pending press is still cleared, so a
								// third press starts over.
								if (System.currentTimeMillis() - controlLastPressedTime < 600L) {
									log.info("Detect double press of Control key.");
									controlLastPressedTime = 0;
									//启闭开关
									Utils.enableScreenEventDetector = !Utils.enableScreenEventDetector;
									//启闭提示消息
									if(Utils.enableScreenEventDetector){
										log.info("启用手机端操作事件监听");
									}else{
										log.info("关闭手机端操作事件监听");
									}
								}
								//变换按钮图片
								UIController.updateDeviceSideRecordStatusDisplay();
								// Either way, a second press within one second ends the sequence.
								controlLastPressedTime = 0;
							} else {
								// A press with none pending, or more than one second after the
								// last, becomes the new first press.
								controlLastPressedTime = System.currentTimeMillis();
							}
						}else{
							// Any other key cancels a pending press.
							controlLastPressedTime = 0;
						}
					}
				});
		
	    String css = TestinStage.getStylesheet();
	    templatePage.getStylesheets().add(css);
	}

	/**
	 * Goto given page.
	 * @param node page to goto.
	 */
	public void gotoPage(Node node) {
		// Clear
		content.getChildren().clear();
		// Add new
		content.getChildren().add(node);
		// Resize
		content.requestLayout();
	}
	
}
