/*
 * Login screen controller: it fills the form from the stored default user and logs in on a pool
 * thread, either automatically at startup or on click or Enter. It reports the outcome through a
 * Handler that writes to the status label. After a successful login the same thread loads the
 * user's private cloud list into a static list that other controllers read through getClouds.
 * Results flow from doLogin to onLogin to handler, and a success is also sent to the top-level
 * handler.
 */
package com.testin.javafx.ui;

import com.testin.itestin.api.bean.CloudInfoRes;
import com.testin.itestin.api.bean.LoginRes;
import com.testin.itestin.api.bean.UserInfoRes;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.common.Constants;
import com.testin.itestin.common.Proxy;
import com.testin.itestin.entitys.UserInfo;
import com.testin.itestin.os.Handler;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.LoginService;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.InputIEProxyPwdDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.apache.log4j.Logger;

/**
 * 用户登录界面功能类
 */

public class LoginController extends AnchorPane implements Initializable {
	@FXML
	AnchorPane loginPage;

	@FXML
	Pane loginPane;

	@FXML
	TextField username;

	@FXML
	TextField password;

	@FXML
	CheckBox autoLogin;

	@FXML
	Label login;

	@FXML
	ImageView loginImg;
	
	@FXML
	Hyperlink register;
	
	@FXML
	Label loginState;

	static Logger log = Logger.getLogger(LoginController.class);

	// 获取用户是否拥有私有云设备
	private static ArrayList<CloudInfoRes> clouds = new ArrayList<CloudInfoRes>();

	/**
	 * Returns the shared static list itself, so callers see later refills; doLogin refills it
	 * while holding its lock.
	 */
	public ArrayList<CloudInfoRes> getClouds() {
		return clouds;
	}

	/**
	 * 登录界面的主消息队列
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Status -1 shows the message text as an error, and 0 clears the label; other statuses
			// are ignored.
			switch (msg.getStatus()) {
			case -1 :
				loginState.setText(msg.getContent());
				break;
			case 0 :
				loginState.setText("");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 登陆线程
	 * @param email	用户名
	 * @param pwd	密码	
	 * @param auto	自动登录
	 */
	private void doLogin(final String email, final String pwd, final int auto) {
		Thread t = new Thread("AutoLogin") {
			public void run() {
				log.info("Doing login for user: " + email);
				LoginRes res = null;
				try {
					// The login result is reported first, so the screen reacts before the possibly
					// slow cloud lookup below.
					res = LoginService.getInstance().login(email, pwd, auto);			
					onLogin(res, email, pwd, auto);
					synchronized (clouds) { // overlapping logins fill the list one after the other
					// Cleared before each refill, so a failed login leaves no clouds from an
					// earlier account.
					clouds.clear();
					if (res != null
							&& res.getCode().intValue() == Constants.SUCCESS) {						
						// The lookup uses the stored default user, not the email and pwd passed
						// in; these local names shadow the parameters only inside this block, so
						// the catch below still reports the typed email.
						UserInfo userInfo = LoginService.getInstance()
								.getDefaultUser();
						String email = userInfo.getEmail();
						String pwd = userInfo.getPassword();
						UserInfoRes ur = null;
						int tries = 0;
						// Retries at most 10 times (tries 0 through 9), one second apart, and only
						// while the user state is 1 and the account is not the built-in test user;
						// ur stays null if every try fails.
						while (ur == null	//没有获取到用户信息
								&& tries++ < 10
								&& userInfo.getState() == 1
								&& (!email.equals(Constants.TEST_USER_NAME)
								|| !pwd.equals(Constants.TEST_USER_PASSWORD))){
							ur = Constants.SdJsonProxy.userInfo(email);
							Utils.sleep(1000);
						}						
						if (ur != null
								&& ur.getData().getUserinfo() != null) {
							
							String[] cloudId = ur.getData().getUserinfo()
									.getMatchSources();
							// Each matched source id is fetched in turn, keeping the order of
							// getMatchSources.
							for (int i = 0; i < cloudId.length; i++) {
								clouds.add(
										i,
										Constants.SdJsonProxy
												.CloudInfo(cloudId[i]));
							}
						 
						}

					}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);	
					if (res == null) { // a failure after the login was told already
						// The exception message is matched by substring to a local network error
						// code, which onLogin turns into text; a null message or no match gives
						// 90403.
						if(e.getMessage()!= null){
							if(e.getMessage().contains("java.net.UnknownHostException")){
						res = new LoginRes();
						res.setCode(90401);
							}
							else if(e.getMessage().contains("java.net.SocketException")){
								res = new LoginRes();
								res.setCode(90402);
							}
							else if(e.getMessage().contains("Connection timed out")){
								res = new LoginRes();
								res.setCode(90404);
							}
							else if(e.getMessage().contains("No route to host")){
								res = new LoginRes();
								res.setCode(90405);
							}
							else if(e.getMessage().contains("java.io.IOException: Server returned HTTP response code: 407")
									||e.getMessage().contains("java.net.ProtocolException: Server redirected too many  times")){
								// For a 407 or a redirect loop with proxyType 2, a proxy password
								// dialog is shown and res stays null, so onLogin gets null and
								// reports no code.
								if(Proxy.proxyType==2){
									InputIEProxyPwdDialog.show();
								}else{
								res = new LoginRes();
								res.setCode(90403);
								}
							}
							else{
								res = new LoginRes();
								res.setCode(90403);
							}

						}
						else{
							res = new LoginRes();
							res.setCode(90403);
							}	
					onLogin(res, email, pwd, auto);
					}
				}
				Utils.gc();
			}
		};
		ThreadPool.execute(t);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		LoginService loginService = LoginService.getInstance();

		UserInfo user = loginService.getDefaultUser();
		// With no stored default user the form stays empty; otherwise a nonzero autologin flag
		// starts a login right away with the stored credentials.
		if (user != null) {
			String email = user.getEmail();
			String pwd = user.getPassword();
			int auto = user.getAutologin();
			username.setText(email);
			password.setText(pwd);
			if (auto == 0) {
				autoLogin.setSelected(false);
			} else {
				autoLogin.setSelected(true);
				doLogin(email, pwd, auto);
			}
		}
	}

	/**
	 * msg starts as a status -1 error. On a failure code it gets the matching localized text plus
	 * the code in parentheses, e.g. 10403 becomes the invalid-password text followed by "(10403)".
	 * Unknown codes get a generic text without the code.
	 */
	private void onLogin(LoginRes res, String email, String pwd, int auto) {
		Message msg = new Message();
		
		msg.setStatus(-1);
		if (res != null) {
			if (res.getCode().intValue() == Constants.SUCCESS) {
				log.info("User " + email + " login successful.");
				msg = new Message();
				// Status 513 tells the top-level handler that this email is now logged in.
				msg.setStatus(513);
				msg.setContent(email);
				UIController.getTopHandler().sendMessage(msg);
				msg = new Message();
				msg.setStatus(0);
				msg.setContent(email);
				handler.sendMessage(msg);
			
			} else {
				log.info("User " + email + " login failed. Error code: "
						+ res.getCode());				
				switch (res.getCode()) {
				case 10401:
					msg.setContent(Main.getInternationalString("logincontroller.onlogin.invalidusername")
							+ "("+res.getCode()+")");				
					break;
				case 10403:
					msg.setContent(Main.getInternationalString("logincontroller.onlogin.invalidpassword")
							+ "("+res.getCode()+")");					
					break;
				case 10404:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror3")
									+ "("+res.getCode()+")");					
					break;
				case 90401:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror1")
									+ "("+res.getCode()+")");	
					break;
				case 90402:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror2")
									+ "("+res.getCode()+")");	
					break;
				case 90403:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror")
									+ "("+res.getCode()+")");	
					break;
				case 90404:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror4")
									+ "("+res.getCode()+")");	
					break;
				case 90405:
					msg
							.setContent(Main.getInternationalString("logincontroller.onlogin.networkerror5")
									+ "("+res.getCode()+")");	
					break;
				default:
					msg.setContent(Main.getInternationalString("logincontroller.onlogin.othererror"));
				}
			}
		}	
		// Sends the error message on failure or null res; after a success msg refers to the
		// status-0 message, so the label is cleared once more.
		handler.sendMessage(msg);
	}
	

	@FXML
	public void Register() {
		TestinStage.getHostServices().showDocument(Constants.REGISTRY_WEB_URL);
	}

	@FXML
	public void logIn(MouseEvent event) {
		// One handler covers several mouse events by type name; only a click starts a login, while
		// the others swap the login label's style class.
		String eventType = event.getEventType().getName();
		if (eventType.equals("MOUSE_CLICKED")) {
			String email = username.getText();
			String pwd = password.getText();
			// The autoLogin checkbox is passed on as 1 or 0.
			int auto = autoLogin.isSelected() ? 1 : 0;

			doLogin(email, pwd, auto);
		} else if (eventType.equals("MOUSE_ENTERED")) {
			
				login.getStyleClass().clear();
				login.getStyleClass().add("labelBtnEnter");
		}
		else if (eventType.equals("MOUSE_EXITED")) {
			
				login.getStyleClass().clear();
				login.getStyleClass().add("labelBtnNormal");
		}
		else if (eventType.equals("MOUSE_PRESSED")) {
			
				login.getStyleClass().clear();
				login.getStyleClass().add("labelBtnPress");
		}		
	}

	@FXML
	public void FindPwd() {
		String url = "http://sso.vendor.example/ucenter.action?op=Password.retakePwd";
		TestinStage.getHostServices().showDocument(url);
	}

	@FXML
	public void keyTyped(KeyEvent e) {

		// getCharacter is "\r" for Enter, which logs in with the same form values as a click.
		if (e.getCharacter().equals("\r")) {
			String email = username.getText();
			String pwd = password.getText();
			int auto = autoLogin.isSelected() ? 1 : 0;
			doLogin(email, pwd, auto);
		}
	}
	
	@FXML
	public void netSet(MouseEvent event) {
		NetDialog.show();
	}

}
