/*
 * Controller for the bottom strip: when FXML initializes it, it creates a MessageQueue bound to
 * this controller and starts it. showPromptText writes text into the prompt label. The three click
 * handlers open web pages through the stage's host services.
 */
package com.testin.javafx.ui.include;

import com.testin.itestin.common.Constants;
import com.testin.itestin.util.MessageQueue;
import com.testin.javafx.TestinStage;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * 底部的区域，有用来显示提示信息的 Label 标签，提供了网页链接等。
 */
public class BottomController extends AnchorPane implements Initializable {
	@FXML
	Label promptinfo;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// 消息区的消息显示线程
		MessageQueue messagequeue = new MessageQueue(this);
		messagequeue.start();
	}

	/**
	 * 点击Testin链接
	 * 
	 * @param event
	 */
	@FXML
	public void gotoITestin(MouseEvent event) {
		// 跳转到首页
		TestinStage.getHostServices().showDocument("http://www.vendor.example");
	}

	/**
	 * 问题反馈
	 */
	@FXML
	public void gotoWebFeedback() {
		// 跳转到反馈页面
		TestinStage.getHostServices().showDocument(Constants.WEB_FEEDBACK);
	}

	/**
	 * 常见问题
	 */
	@FXML
	public void gotoWebFAQ() {
		// 跳转到常见问题页面
		TestinStage.getHostServices().showDocument(Constants.WEB_FAQ);
	}

	/**
	 * 在消息区显示提示信息
	 * 
	 * @param msg
	 */
	public void showPromptText(final String msg) {
		// Label changes must run on the JavaFX application thread, so the update is queued with
		// runLater. Callers on other threads, such as the started queue, can therefore call this
		// method directly; msg is final so the Runnable can capture it.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				promptinfo.setText(msg);
			}
		});
	}
}
