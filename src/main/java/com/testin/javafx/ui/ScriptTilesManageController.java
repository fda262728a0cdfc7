/*
 * Builds the tile grid of recorded-script folders. loadApkFolders asks getApkFolderInfo for one
 * ApkFolderModel per folder under the script directory. loadFxmlForApkFolder then turns each model
 * into a VBox tile from ApkFolder.fxml, and the tile is added to the TilePane. Each model takes
 * its package name and version from the folder name. Its app name comes from the first script
 * subfolder, read from a .script file name or, failing that, from testCase.xml. The apkFolders
 * field holds the models of the last load.
 */
package com.testin.javafx.ui;

import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.service.DirectoryService;
import com.testin.javafx.Main;
import com.testin.javafx.ui.apk.ApkFolderController;
import com.testin.javafx.ui.apk.ApkFolderModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScriptTilesManageController implements Initializable {
    static Logger log = Logger.getLogger(ScriptTilesManageController.class.getName());	
	@FXML
	AnchorPane scriptTilesManagePage;
	@FXML
	private TilePane tilepaneview;
	Vector<ApkFolderModel> apkFolders = new Vector<ApkFolderModel>();
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Tiles wrap after four per row at preferred width.
		tilepaneview.setPrefColumns(4);
	}
	
	public void loadApkFolders(){
		apkFolders.clear();
		// getApkFolderInfo returns null when the script directory has no entries. That case
		// becomes an empty list below, so the tile pane is still cleared.
		apkFolders = getApkFolderInfo();
		if (apkFolders == null) {
			apkFolders = new Vector<ApkFolderModel>();
		}
		// Old tiles are removed before adding, so repeated calls rebuild the grid rather than
		// append to it.
		tilepaneview.getChildren().clear();
		 for(ApkFolderModel model:apkFolders ){
	    	 VBox box = loadFxmlForApkFolder(model);
			// A null box means the FXML failed to load, and that folder gets no tile.
			if (box != null)
				tilepaneview.getChildren().add(box);
	    }
	}
	
	private VBox loadFxmlForApkFolder(ApkFolderModel am){
		String fxml = "/com/testin/javafx/ui/apk/ApkFolder.fxml";
		FXMLLoader loader = new FXMLLoader();
		InputStream in = Main.class.getResourceAsStream(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		// The location is set even though loading reads from the stream, so relative references
		// inside the FXML resolve against the resource path.
		loader.setLocation(Main.class.getResource(fxml));
		VBox page = new VBox();
		try {
			loader.setResources(Main.getResourceBundle());
			page = loader.load(in);
			page.setSpacing(5);
			ApkFolderController controller = loader.getController();
			// The model must be set before updateView, which draws the tile from it.
			controller.setApkFolderModel(am);
			controller.updateView();
		} catch (IOException e) {
			e.printStackTrace();
			// Returning null from inside try still runs the finally block, so the stream is closed
			// on this path too.
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return page;
	}
	
	private Vector<ApkFolderModel> getApkFolderInfo(){
		Vector<ApkFolderModel> v = new Vector<ApkFolderModel>();
		String scriptPath = DirectoryService.getScriptDir();
		// Returns null, not an empty vector, when this directory is empty.
		if (new File(scriptPath).listFiles().length > 0){
			File []files = TestFileUtils.getFilterList(scriptPath, "_dir");
			for (File f : files){
				ApkFolderModel am = new ApkFolderModel();
				File icon = new File(f.getPath() + File.separator + "icon.png");
				if (icon.exists())
					am.setIcon(icon.getAbsolutePath()); 
				
				// Example: a folder named com.example.app_1.2_dir splits to [com.example.app, 1.2,
				// dir], giving package com.example.app and version 1.2. A version part of "null",
				// in any letter case, is stored as an empty string.
				String[] fname = f.getName().split("_");
				
				am.setPkgname(fname[0]);
				am.setVersion("null".equalsIgnoreCase(fname[1])?"":fname[1]);
				 
				// find apk name
				if (f.listFiles().length > 0){
					File[] scriptDirs = TestFileUtils.getFilterList(f.getPath(), "_dir");
					if (scriptDirs.length > 0){
						// Only the first matching subfolder is consulted. A folder with no such
						// subfolder, or whose first one holds neither a .script nor an .xml file,
						// is not added.
						File script = scriptDirs[0];
						File[] xml = TestFileUtils.getFilterList(script.getPath(), ".xml");
						File[] coords = TestFileUtils.getFilterList(script.getPath(), ".script");
						if (coords.length > 0){
							// The app name is the second underscore-separated part of the first
							// .script file name, so x_MyApp_y.script gives MyApp. A .script file
							// takes precedence over .xml files.
							String appname = coords[0].getName().split("_")[1];
							am.setStringProperty(new SimpleStringProperty(appname));
							am.setApkname(appname);
							v.add(am);
						}else if (xml.length > 0){
							String testCaseXml = script.getPath()
									+ File.separator
									+ "testCase.xml";
							// 解析testCase.xml获取apkname
							am = parseXmlForApkName(am,testCaseXml);
							v.add(am);
						}
					}
				}
			}
			return v;
		}
		return null;
	}
	
	private ApkFolderModel parseXmlForApkName(ApkFolderModel am,String testCaseXml){
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			doc = builder.parse(new File(testCaseXml));
		Element root = doc.getDocumentElement();
		NodeList info = root.getElementsByTagName("Info");
		// Only the first Info element and its first appname child are read.
		Element infonode = (Element) info.item(0);
		String appname = infonode.getElementsByTagName("appname")
				.item(0).getTextContent();
		am.setStringProperty(new SimpleStringProperty(appname));
		am.setApkname(appname);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On parse or I/O errors the exception is printed and the model is returned as it came in.
		return am;
	}
}
