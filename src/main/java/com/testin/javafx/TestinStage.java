/*
 * Switches the one primary Stage between pages defined in FXML files, using only static state.
 * Each public goto method runs its work on the JavaFX application thread: directly when already on
 * it, otherwise through Platform.runLater. Most pages are loaded once through getPageInfo and kept
 * in a static PageInfo field. The update page and the template are shown by replacing the Stage's
 * scene; every other page is handed to the TemplateController to be shown inside the template.
 * setPrimaryStage must come before gotoUpdate or gotoTemplate, and the other pages show nothing
 * until gotoTemplate has loaded the template.
 */
package com.testin.javafx;

import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.javafx.ui.CloudTestController;
import com.testin.javafx.ui.CoordRecordController;
import com.testin.javafx.ui.RecordController;
import com.testin.javafx.ui.ScriptManageController;
import com.testin.javafx.ui.ScriptTilesManageController;
import com.testin.javafx.ui.SubmitScriptController;
import com.testin.javafx.ui.TemplateController;
import com.testin.javafx.ui.update.UpdateController;

import java.io.InputStream;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * 切换舞台显示
 * 
 */
public class TestinStage {
	static Logger log=Logger.getLogger(TestinStage.class);
	/**
	 * Stage whose scene is replaced by gotoUpdate and gotoTemplate; it stays null until
	 * setPrimaryStage is called, so those methods fail on it before then.
	 */
	private static Stage primaryStage;
	
	private static HostServices hostServices;

	/**
	 * Controllers below are filled in as their pages are shown, so each getter returns null until
	 * its page has been opened once.
	 */
	private static RecordController recordController;
	private static CoordRecordController coordRecordController;
	private static ScriptManageController scriptManageController;
	private static ScriptTilesManageController scriptTilesManageController;
	private static CloudTestController cloudTestController;
	private static SubmitScriptController submitScriptController;
	private static UpdateController updateController;

	/**
	 * Controller of the template page, read from templatePage by the first page method that needs
	 * it and reused after that; every in-template page is displayed through its gotoPage.
	 */
	private static TemplateController controller;
	
	/**
	 * Loaded pages, each null until its goto method first runs; once set, the same node and
	 * controller are reused. submitScriptPage is the exception, being reloaded on every call.
	 */
	private static PageInfo updatePage;
	private static PageInfo templatePage;
	private static PageInfo loginPage;
	private static PageInfo recordSetPage;
	private static PageInfo recordPage;
	private static PageInfo coordRecordPage;
	private static PageInfo scriptManagePage;
	private static PageInfo scriptTilesManagePage;
	private static PageInfo cloudTestPage;
	private static PageInfo submitScriptPage;

	public static Stage getPrimaryStage() {
		return primaryStage;
	}

	public static void setPrimaryStage(Stage stage) {
		primaryStage = stage;
	}
	
	public static HostServices getHostServices() {
		return hostServices;
	}

	public static void setHostServices(HostServices hostServices) {
		TestinStage.hostServices = hostServices;
	}

	public static RecordController getRecordController() {
		return recordController;
	}
	
	public static CoordRecordController getCoordRecordController() {
		return coordRecordController;
	}

	public static ScriptManageController getScriptManageController() {
		return scriptManageController;
	}

	public static UpdateController getUpdateController() {
		return updateController;
	}

	/**
	 * Resolves the CSS file on the classpath to a URL string; if the resource is missing,
	 * getResource returns null and toExternalForm throws NullPointerException.
	 */
	public static String getStylesheet() {
		return TestinStage.class.getResource("/com/testin/javafx/resources/application.css")
				.toExternalForm();
	}

	/**
	 * Shows the update page as the whole scene of the Stage rather than inside the template, then
	 * asks its controller to start update().
	 */
	public static void gotoUpdate()  {
		
		// Both branches run the same steps; the check only decides whether they run now or are
		// queued onto the FX thread, so the static page fields are written from that thread.
		if(Platform.isFxApplicationThread()) {
			try{
				if (updatePage == null) {
					String updateXml = "/com/testin/javafx/ui/update/Update.fxml";
					updatePage = getPageInfo(updateXml);
				}
				
				Parent root = (Parent) updatePage.getNode(); // shown before: its scene again
				// A Parent can be the root of only one Scene, so a root shown before keeps its old
				// scene instead of getting a new one, which JavaFX would reject.
				Scene scene = root.getScene() == null ? new Scene(root) : root.getScene();
				primaryStage.setScene(scene);
				primaryStage.centerOnScreen();
				primaryStage.sizeToScene();
				// The controller is read and update() is called on every visit, not just on the
				// first load.
				updateController = (UpdateController)updatePage.getController();		
				updateController.update();	
			}catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}
			
		}else{
			// Queued copy of the steps above, for callers off the FX thread; exceptions inside are
			// logged, not passed back to the caller.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try{
						if (updatePage == null) {
							String updateXml = "/com/testin/javafx/ui/update/Update.fxml";
							updatePage = getPageInfo(updateXml);
						}
						
						Parent root = (Parent) updatePage.getNode(); // shown before: its scene again
						Scene scene = root.getScene() == null ? new Scene(root) : root.getScene();
						primaryStage.setScene(scene);
						primaryStage.centerOnScreen();
						primaryStage.sizeToScene();
						updateController = (UpdateController)updatePage.getController();		
						updateController.update();	
					}catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});			
		}
	}
	
	
	/** 初始化舞台页面，其他页面都显示在templatePage里面
	 */
	public static void gotoTemplate(){
		// On the first call the template is loaded, styled and made the Stage's scene. On later
		// calls the scene is put back only when the Stage shows a different one, which compares
		// scene objects by identity.
		if(Platform.isFxApplicationThread()) {
			try {
				if (templatePage == null) {
					String pageXML = "/com/testin/javafx/ui/Template.fxml";
					templatePage = getPageInfo(pageXML);

					((AnchorPane) templatePage.getNode()).getStylesheets().add(getStylesheet());
					Scene scene = new Scene((Parent) templatePage.getNode());
					primaryStage.setScene(scene);
					primaryStage.sizeToScene();
				} else if (primaryStage.getScene() != templatePage.getNode().getScene()) { // back from the update page
					primaryStage.setScene(templatePage.getNode().getScene());
					primaryStage.sizeToScene();
				}

			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}			
		}else{
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					try {
						if (templatePage == null) {
							String pageXML = "/com/testin/javafx/ui/Template.fxml";
							templatePage = getPageInfo(pageXML);

							((AnchorPane) templatePage.getNode()).getStylesheets().add(getStylesheet());
							Scene scene = new Scene((Parent) templatePage.getNode());
							primaryStage.setScene(scene);
							primaryStage.sizeToScene();
						} else if (primaryStage.getScene() != templatePage.getNode().getScene()) { // back from the update page
							primaryStage.setScene(templatePage.getNode().getScene());
							primaryStage.sizeToScene();
						}

					} catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});
		}
	}

	/** 初始化+切换到登录页面
	 */
	public static void gotoLogin() {
		if(Platform.isFxApplicationThread()) {
			// Returns without effect while the template is not loaded, so gotoTemplate must run
			// first for the login page to appear.
			if (templatePage == null) return;
			try {
				if (loginPage == null) {
					String pageXML = "/com/testin/javafx/ui/Login.fxml";
					loginPage = getPageInfo(pageXML);
				}

				// The template controller is fetched lazily here, and in each sibling method,
				// because any of them may be the first to need it.
				if (controller == null) {
					controller = (TemplateController) templatePage.getController();
				}

				controller.gotoPage(loginPage.getNode());

			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}

		}else{
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					if (templatePage == null) return;
					try {
						if (loginPage == null) {
							String pageXML = "/com/testin/javafx/ui/Login.fxml";
							loginPage = getPageInfo(pageXML);
						}

						if (controller == null) {
							controller = (TemplateController) templatePage.getController();
						}

						controller.gotoPage(loginPage.getNode());

					} catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});
		}
	}

	/** 初始化+设置任务页面
	 *
	 */
	public static void gotoRecordSet() {
		// Same pattern as gotoLogin: returns silently without a template, loads the page once,
		// then shows it inside the template.
		if(Platform.isFxApplicationThread()) {
			if (templatePage == null) return;
			try {
				if (recordSetPage == null) {
					String pageXML = "/com/testin/javafx/ui/RecordSet.fxml";
					recordSetPage = getPageInfo(pageXML);
				}
				
				if (controller == null) {
					controller = (TemplateController) templatePage.getController();
				}
				
				controller.gotoPage(recordSetPage.getNode());
			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}
			
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (templatePage == null) return;
					try {
						if (recordSetPage == null) {
							String pageXML = "/com/testin/javafx/ui/RecordSet.fxml";
							recordSetPage = getPageInfo(pageXML);
						}
						
						if (controller == null) {
							controller = (TemplateController) templatePage.getController();
						}
						controller.gotoPage(recordSetPage.getNode());
					
					} catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});
		}
	}
	
	
	/**
	 * recType 0 opens the Record page and every other value opens the CoordRecord page; for
	 * example recType 1 with runStyle 2 calls gotoCoordRecord(2, caseName).
	 */
	public static void gotoRecord(final int recType,final int runStyle,final String caseName) {
		if(Platform.isFxApplicationThread()) {
			if(recType==0) {
				gotoRecord(runStyle,caseName);				
			}else {
				gotoCoordRecord(runStyle,caseName);		
			}		
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {						
					if(recType==0) {
						gotoRecord(runStyle,caseName);				
					}else {
						gotoCoordRecord(runStyle,caseName);		
					}	
				}
			});
		}
	}
	
	/**
	 * Runs on the FX thread only, because its one caller dispatches before calling it; it still
	 * returns early while the template is unloaded.
	 */
	private static void gotoRecord(int runStyle, String name)  {
		if (templatePage == null) return;
		try {
			if (recordPage == null) {
				String pageXML = "/com/testin/javafx/ui/Record.fxml";
				recordPage = getPageInfo(pageXML);
			}

			if (recordController == null) {
				recordController = (RecordController) recordPage.getController();
			}
			
			// The run style and name are passed on every visit, before the page is shown, so the
			// cached controller holds the latest values when the page appears.
			recordController.setRunStyle(runStyle,name);

			if (controller == null) {
				controller = (TemplateController) templatePage.getController();
			}

			controller.gotoPage(recordPage.getNode());		

		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
		}
	}
	
	private static void gotoCoordRecord(int runStyle, String caseName)  {
		if (templatePage == null) return;
		try {
			if (coordRecordPage == null) {
				String pageXML = "/com/testin/javafx/ui/CoordRecord.fxml";
				coordRecordPage = getPageInfo(pageXML);
			}

			if (coordRecordController == null) {
				coordRecordController = (CoordRecordController) coordRecordPage.getController();
			}
			
			// Same order as gotoRecord: the controller is configured before its node is handed to
			// the template.
			coordRecordController.setRunStyle(runStyle,caseName);

			if (controller == null) {
				controller = (TemplateController) templatePage.getController();
			}

			controller.gotoPage(coordRecordPage.getNode());		

		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
		}
	}

	
	/**
	 * Each visit sets the package folder, app name and version on the controller and calls
	 * loadScript before showing the page, so the list reflects the latest arguments.
	 */
	public static void gotoScriptManage(final String pkgname,final String apkname,final String version)  {
		if(Platform.isFxApplicationThread()) {
			if (templatePage == null) return;
			try {
				if (scriptManagePage == null) {
					String pageXML = "/com/testin/javafx/ui/ScriptManage.fxml";
					scriptManagePage = getPageInfo(pageXML);
				}

				// Re-read on every call, but the cached page always gives back the same controller
				// instance.
				scriptManageController = (ScriptManageController) scriptManagePage.getController();
				scriptManageController.setApkFolderName(pkgname);
				scriptManageController.setApkNameAndVersion(apkname, version);
				scriptManageController.loadScript();
				
				if (controller == null) {
					controller = (TemplateController) templatePage.getController();
				}

				controller.gotoPage(scriptManagePage.getNode());			

			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (templatePage == null) return;
					
					try {
						if (scriptManagePage == null) {
							String pageXML = "/com/testin/javafx/ui/ScriptManage.fxml";
							scriptManagePage = getPageInfo(pageXML);
						}

						scriptManageController = (ScriptManageController) scriptManagePage.getController();	
						scriptManageController.setApkFolderName(pkgname);
						scriptManageController.setApkNameAndVersion(apkname, version);
						scriptManageController.loadScript();
						
						if (controller == null) {
							controller = (TemplateController) templatePage.getController();
						}

						controller.gotoPage(scriptManagePage.getNode());			

					} catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});
		}
	}
	
	/**
	 * Reloads the app folders through the controller on each visit, then shows the page inside the
	 * template.
	 */
	public static void gotoScriptTilesManage()  {
		if(Platform.isFxApplicationThread()) {
			if (templatePage == null) return;
			try {
				if (scriptTilesManagePage == null) {
					String pageXML = "/com/testin/javafx/ui/ScriptTilesManage.fxml";
					scriptTilesManagePage = getPageInfo(pageXML);
				}

				scriptTilesManageController = (ScriptTilesManageController) scriptTilesManagePage.getController();
				scriptTilesManageController.loadApkFolders();
				
				if (controller == null) {
					controller = (TemplateController) templatePage.getController();
				}

				controller.gotoPage(scriptTilesManagePage.getNode());			

			} catch (Exception ex) {
				// Unlike the other page methods, failures here go to standard error instead of the
				// logger.
				ex.printStackTrace();				
			}
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (templatePage == null) return;
					
					try {
						if (scriptTilesManagePage == null) {
							String pageXML = "/com/testin/javafx/ui/ScriptTilesManage.fxml";
							scriptTilesManagePage = getPageInfo(pageXML);
						}

						scriptTilesManageController = (ScriptTilesManageController) scriptTilesManagePage.getController();	
						scriptTilesManageController.loadApkFolders();
						
						if (controller == null) {
							controller = (TemplateController) templatePage.getController();
						}

						controller.gotoPage(scriptTilesManagePage.getNode());			

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	
	/**
	 * Here the page is shown first and loadURL is called afterwards, the reverse of the script
	 * pages, where the controller is prepared before display.
	 */
	public static void gotoCloudTest(){
		if(Platform.isFxApplicationThread()) {
			if (templatePage == null) return;
			try {
				if (cloudTestPage == null) {
					String pageXML = "/com/testin/javafx/ui/CloudTest.fxml";
					cloudTestPage = getPageInfo(pageXML);
				}

				if (controller == null) {
					controller = (TemplateController) templatePage.getController();
				}
				controller.gotoPage(cloudTestPage.getNode());
				cloudTestController=(CloudTestController) cloudTestPage.getController();
				cloudTestController.loadURL();

			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
			}
			
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (templatePage == null) return;
					try {
						if (cloudTestPage == null) {
							String pageXML = "/com/testin/javafx/ui/CloudTest.fxml";
							cloudTestPage = getPageInfo(pageXML);
						}
						
						if (controller == null) {
							controller = (TemplateController) templatePage.getController();
						}
						controller.gotoPage(cloudTestPage.getNode());
						
						// Same order as the direct branch: show, then load.
						cloudTestController=(CloudTestController) cloudTestPage.getController();
						 cloudTestController.loadURL();
					
					} catch (Exception ex) {
						log.error(ex.getMessage(),ex);
					}
				}
			});
		}
	}

	/**
	 * The template check runs on the caller's thread before any dispatch, so the queued task
	 * relies on templatePage already being set.
	 */
	public static void gotoSubmitScript(final ApplicationInfo appInfo,final String appUrl,final String scriptUrl,final String iconUrl) {
		if (templatePage == null) return;
		if(Platform.isFxApplicationThread()) {
			gotoSubmitPage(appInfo,appUrl,scriptUrl,iconUrl);			
		}else{
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					gotoSubmitPage(appInfo,appUrl,scriptUrl,iconUrl);
				}
			});
		}
	}
	
	/**
	 * Loads SubmitScript.fxml again on every call, so each submission gets a new node and
	 * controller; the previous page object is replaced.
	 */
	private static void gotoSubmitPage(ApplicationInfo info,String apkUrl,String scriptUrl,String iconUrl) {
		try {
			String pageXML = "/com/testin/javafx/ui/SubmitScript.fxml";
			submitScriptPage = getPageInfo(pageXML);
			
			if (controller == null) {
				controller = (TemplateController) templatePage.getController();
			}
			// The page is shown before the app info and URLs are set; loadURL runs last, after all
			// four values are in place.
			controller.gotoPage(submitScriptPage.getNode());
		
			submitScriptController=(SubmitScriptController) submitScriptPage.getController();
			submitScriptController.setAppInfo(info);
			submitScriptController.setAppUrl(apkUrl);
			submitScriptController.setScriptUrl(scriptUrl);
			submitScriptController.setIconUrl(iconUrl);
			submitScriptController.loadURL();
			
		} catch (Exception ex) {
			log.error(ex.getMessage(),ex);
		}		
	}

	/**
	 * Loads one FXML file from the classpath and wraps its root node, its controller and the
	 * controller's class name in a PageInfo. Exceptions go to the caller.
	 */
	private static PageInfo getPageInfo(String fxml) throws Exception {
		PageInfo pageInfo = new PageInfo();
		FXMLLoader loader = new FXMLLoader();
		// The stream and the location point to the same path, so the loader reads this stream
		// while resolving relative references inside the FXML against its URL.
		InputStream in = Main.class.getResourceAsStream(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setLocation(Main.class.getResource(fxml));

		AnchorPane page;
		try {
			// The shared resource bundle from Main supplies the localized text keys used in the
			// FXML.
			loader.setResources(Main.getResourceBundle());
			// The root is assigned to AnchorPane, so every FXML loaded here must have an
			// AnchorPane root, or a ClassCastException results.
			page = loader.load(in);
		} finally {
			// Closed in finally so the stream is released even when loading fails.
			in.close();
		}
		// The controller is typed as Initializable, so every page controller must implement that
		// interface; getClass is then called on it, which needs a controller declared in the FXML.
		Initializable controller = loader.<Initializable>getController();
		pageInfo.setClazz(controller.getClass().getName());
		pageInfo.setNode(page);
		pageInfo.setController(controller);
		return pageInfo;
	}
	
}
