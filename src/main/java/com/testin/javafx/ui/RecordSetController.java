/*
 * Runs the setup page that comes before recording. The user picks an APK, a recording type and the
 * signing and screenshot options; nextClick then hands a worker to the thread pool. The worker
 * parses the APK and prepares a per-app test directory holding an info file, the icon and a copy
 * of the APK. For recType 0 it also resigns the app and a record APK before gotoRecord switches to
 * the recording screen on the FX thread. The handlers and the worker share state through fields:
 * originapkPath, recType, keyStore from signedChecked, and appInfo, which the worker writes and
 * gotoRecord reads. Preparation failures end in a details dialog; they are not thrown.
 */
package com.testin.javafx.ui;

import com.testin.itestin.business.KeyStore;
import com.testin.itestin.business.TestFileUtils;
import com.testin.itestin.business.utils.StatusMgt;
import com.testin.itestin.business.utils.UIController;
import com.testin.itestin.device.DevicesManager;
import com.testin.itestin.device.tools.ApkParser;
import com.testin.itestin.device.tools.ApkTool;
import com.testin.itestin.device.tools.IconUtil;
import com.testin.itestin.entitys.ApplicationInfo;
import com.testin.itestin.os.Message;
import com.testin.itestin.threadpool.ThreadPool;
import com.testin.itestin.util.DefaultPath;
import com.testin.itestin.util.Utils;
import com.testin.javafx.Main;
import com.testin.javafx.TestinStage;
import com.testin.javafx.ui.control.AlertDialog;
import com.testin.javafx.ui.control.DetailsDialog;
import com.testin.javafx.ui.control.DialogResponse;
import com.testin.javafx.ui.control.ProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RecordSetController extends AnchorPane implements Initializable {

    static Logger log = Logger.getLogger(RecordSetController.class);

    @FXML
    AnchorPane recordSetPage;

    @FXML
    TextField ApkPath;

    @FXML
    CheckBox signed;

    @FXML
    CheckBox shot;

    @FXML
    CheckBox chkReinstall;

    @FXML
    ImageView imgRecord;

    @FXML
    Label next;

    @FXML
    Label chooseApk;

    @FXML
    AnchorPane recordStyle;

    @FXML
    AnchorPane coordRecordStyle;

    @FXML
    Label circle1;

    @FXML
    Label circle2;

    @FXML
    Label circle3;

    @FXML
    Label circle4;

    /**
     * Path of the chosen APK; nextClick reloads it from the text field, so a path typed by hand is
     * also used.
     */
    private String originapkPath;

    /**
     * Parse result written by the worker thread and later handed to UIController in gotoRecord.
     */
    private ApplicationInfo appInfo;

    /**
     * Folder the file chooser opens in. It is loaded lazily from the saved "apkPath" default and
     * updated after every pick.
     */
    private File apkDir = null;

    /**
     * 0 is set by recordStyleClick and is the only type that signs and resigns; 1 is set by
     * coordRecordStyleClick. It stays 0 until a style is picked.
     */
    private int recType;

    /**
     * Progress text, looked up once when the controller is built.
     */
    private String message = Main.getInternationalString("recordsetcontroller.mssage");

    /**
     * Key store returned by the signing dialog; it is passed back into that dialog the next time
     * the box is checked.
     */
    private KeyStore keyStore;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * One handler serves several mouse events and tells them apart by event type name; enter, exit
     * and press only change the style class, while a click opens the chooser.
     */
    @FXML
    public void chooseApkClick(MouseEvent event) throws IOException {

        String eventType = event.getEventType().getName();

        // MOUSE_CLICKED
        if (eventType.equals("MOUSE_CLICKED")) {
            chooseApk.getStyleClass().clear();
            chooseApk.getStyleClass().add("labelBtnPress");

            FileChooser chooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("apk files (*.apk)", "*.apk");
            chooser.getExtensionFilters().add(extFilter);
            // A remembered folder that has since been deleted gives no initial folder and does not
            // fall back to the saved default; the saved default is read only while apkDir is null.
            if (apkDir != null) {
                if (apkDir.exists()) {
                    chooser.setInitialDirectory(apkDir);
                }
            } else {
                apkDir = DefaultPath.getPathFile("apkPath");
                if (apkDir != null) {
                    if (apkDir.exists()) {
                        chooser.setInitialDirectory(apkDir);
                    }
                }
            }
            // showOpenDialog returns null when the user cancels, which leaves the current path and
            // folder unchanged.
            File f = chooser.showOpenDialog(null);
            if (f != null) {
                apkDir = f.getParentFile();
                // The parent folder is saved through DefaultPath so the next chooser opens there,
                // including after a restart as far as DefaultPath keeps it.
                DefaultPath.savePathFile("apkPath", apkDir.toString());
                ApkPath.setText(f.getPath());
                originapkPath = f.getPath();
            }
        } else if (eventType.equals("MOUSE_ENTERED")) {
            chooseApk.getStyleClass().clear();
            chooseApk.getStyleClass().add("labelBtnEnter");
        } else if (eventType.equals("MOUSE_EXITED")) {
            chooseApk.getStyleClass().clear();
            chooseApk.getStyleClass().add("labelBtnNormal");
        } else if (eventType.equals("MOUSE_PRESSED")) {
            chooseApk.getStyleClass().clear();
            chooseApk.getStyleClass().add("labelBtnPress");
        }

    }

    /**
     * A click needs a connected device, otherwise a warning appears. With a device, a path that is
     * empty or points to no file does nothing at all, with no message.
     */
    @FXML
    public void nextClick(MouseEvent event) {

        String eventType = event.getEventType().getName();
        // MOUSE_CLICKED
        if (eventType.equals("MOUSE_CLICKED")) {
            if (DevicesManager.getDevice() != null) {
                StatusMgt.setEditingScript(false);
                UIController.setRunStyle(0);
                next.getStyleClass().clear();
                next.getStyleClass().add("labelBtnPress");
                originapkPath = ApkPath.getText();
                if (originapkPath != null && new File(originapkPath).exists()) {
                    // The same startRecording object is used as the task on every click.
                    ThreadPool.execute(startRecording);
                }
            } else {
                AlertDialog.show(AlertDialog.DialogOptions.WARN,
                        Main.getInternationalString("recordsetcontorller.nextClick.nodevice"));
            }
        } else if (eventType.equals("MOUSE_ENTERED")) {
            next.getStyleClass().clear();
            next.getStyleClass().add("labelBtnEnter");
        }
        // MOUSE_EXITED
        else if (eventType.equals("MOUSE_EXITED")) {
            next.getStyleClass().clear();
            next.getStyleClass().add("labelBtnNormal");
        }
        // MOUSE_PRESSED
        else if (eventType.equals("MOUSE_PRESSED")) {
            next.getStyleClass().clear();
            next.getStyleClass().add("labelBtnPress");
        }
    }

    /**
     * Worker that prepares the test directory. The progress bar reaches 10 once the package name
     * and launcher activity are found, then 20 after the info file is written, 40 after the APK
     * copy, 60 after the main resign and 90 after the record resign, and it closes at 100 on every
     * path.
     */
    Thread startRecording = new Thread("RecorderStarter") {
        public void run() {
            ProgressDialog progressDialog = new ProgressDialog(ProgressDialog.DialogOptions.NONE);
            progressDialog.show();
            progressDialog.setMessage(message);
            appInfo = new ApkParser().parse(originapkPath);
            Message appMsg = appInfo.getMsg();
            // Both the package name and the launcher activity must be non-empty; otherwise the
            // else branch reports why parsing failed.
            if (!StringUtils.isEmpty(appInfo.getPackageName()) && !StringUtils.isEmpty(appInfo.getStartPath())) {
                Message msg;
                boolean res = false;
                progressDialog.setProgressValue(10);
                StatusMgt.setReinstall(chkReinstall.isSelected());

                String rootPath = TestFileUtils.getTestRootDir(appInfo);
                File rootDir = new File(rootPath);

                // mkdir creates only the last folder of the path, so the parent returned by
                // TestFileUtils must already exist.
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                } else {

                    // The stored info file is read with its line breaks dropped, and the text is
                    // then searched for the new APK's md5. A read failure is only logged, and the
                    // check then runs on whatever text was read.
                    StringBuffer buffer = new StringBuffer();
                    try (InputStream is = new FileInputStream(TestFileUtils.getAppInfoPath(rootPath));
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                        String line = reader.readLine();
                        while (line != null) {
                            buffer.append(line);
                            line = reader.readLine();
                        }
                    } catch (IOException e) {
                        log.error(e.getMessage(), e);
                    }
                    // a different apk (md5 mismatch) invalidates the cached files in the test directory
                    if (!buffer.toString().contains(appInfo.getMd5())) {
                        // Only plain files are removed; subfolders in the test directory are kept.
                        String[] filelist = rootDir.list();
                        for (int i = 0; i < filelist.length; i++) {
                            File delfile = new File(rootPath + File.separator + filelist[i]);
                            if (!delfile.isDirectory()) {
                                delfile.delete();
                            }
                        }
                    }

                }

                // The icon and info file are written after the cleanup so the fresh copies survive
                // it; the md5 saved here is what the next run compares against.
                copyIcon(rootPath, appInfo);

                saveAppInfo(rootPath, appInfo);
                progressDialog.setProgressValue(20);
                // The copy's outcome sets res, and that is what allows resigning for recType 0.
                msg = copyApp(rootPath, appInfo);
                progressDialog.setProgressValue(40);
                res = msg.getStatus() == 0;

                StatusMgt.setAutoScreenShot(shot.isSelected());

                // Signing and resigning run only for recType 0 after a successful copy; for
                // recType 1 the copy message alone decides the final result.
                if (recType == 0 && res) {
                    // With signing checked and a key store chosen, its alias and passwords are
                    // written to the keystore info file and the keystore is copied into the test
                    // directory, so getKeystore below can load it.
                    if (keyStore != null && signed.isSelected()) {
                        try {
                            StringBuffer buff = new StringBuffer();
                            buff.append("alias=" + keyStore.getAlias() + "\r\n");
                            buff.append("storepass=" + keyStore.getStorepass() + "\r\n");
                            buff.append("aliaspass=" + keyStore.getKeypass() + "\r\n");
                            File f = new File(TestFileUtils.getKeystoreInfoPath(rootPath));
                            FileUtils.write(f, buff.toString());
                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                        try {
                            String local = TestFileUtils.getKeystorePath(rootPath);
                            File source = new File(keyStore.getKeystore());
                            File f = new File(local);
                            // The keystore is copied when there is no local one, replaced when the
                            // source is a different file, and left alone when the source already
                            // is the local file.
                            if (!f.exists()) {
                                FileUtils.copyFile(source, f);
                            } else if (!source.getAbsolutePath().equals(f.getAbsolutePath())) {
                                FileUtils.deleteQuietly(f);
                                FileUtils.copyFile(source, f);
                            }

                        } catch (IOException e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    KeyStore localKeyStore = TestFileUtils.getKeystore(rootPath);
                    // Without a local keystore, ApkTool.TestinKeyStore is used for signing.
                    localKeyStore = localKeyStore == null ? ApkTool.TestinKeyStore : localKeyStore;

                    try {
                        // Any exception is turned into status 20 with the stack trace as content,
                        // so the failure dialog shows it in place of a crash of the worker.
                        msg = resignMainApk(rootPath, appInfo, localKeyStore);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        e.printStackTrace(printWriter);
                        msg.setStatus(20);
                        msg.setContent(stringWriter.getBuffer().toString());
                    }
                    progressDialog.setProgressValue(60);
                    // The record APK is resigned only after the main APK was resigned without
                    // error.
                    if (msg.getStatus() == 0) {
                        try {
                            msg = resignRecordApk(rootPath, appInfo, localKeyStore);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter);
                            e.printStackTrace(printWriter);
                            msg.setStatus(20);
                            msg.setContent(stringWriter.getBuffer().toString());
                        }
                        progressDialog.setProgressValue(90);
                        if (msg.getStatus() == 0) {
                            res = true;
                        }
                    }

                }
                progressDialog.setProgressValue(100);
                progressDialog.close();

                // The final result comes from the last step's message: success opens the recording
                // screen, and failure shows that message's content in a details dialog.
                res = msg.getStatus() == 0;
                if (res) {
                    gotoRecord();
                } else {
                    DetailsDialog.show(Main.getInternationalString("recordsetcontroller.threadHandler.preparefailure"),
                            msg.getContent());
                }
            } else {
                progressDialog.setProgressValue(100);
                progressDialog.close();
                // When parsing fails, the parser's text is searched for known phrases to add a
                // reason to the title; if there is no text, a fixed explanation is shown.
                if (appMsg.getContent() != null) {

                    if (appMsg.getContent().contains("signature matching")) {
                        DetailsDialog.show(
                                String.format("%s %s", Main.getInternationalString("recordsetcontroller.threadHandler.invalidapp"), Main.getInternationalString("waitfinish.signature.not.match")),
                                appMsg.getContent());
                    } else if (appMsg.getContent().contains("Process crashed")) {
                        DetailsDialog.show(
                                String.format("%s %s", Main.getInternationalString("recordsetcontroller.threadHandler.invalidapp"), Main.getInternationalString("waitfinish.app.crash")),
                                appMsg.getContent());
                    } else {
                        DetailsDialog.show(Main.getInternationalString("recordsetcontroller.threadHandler.invalidapp"), appMsg.getContent());
                    }
                } else {
                    DetailsDialog.show(Main.getInternationalString("recordsetcontroller.threadHandler.invalidapp"),
                            "Package name or launcher activity is empty.");
                }
            }
            // Utils.gc runs after both success and failure.
            Utils.gc();
        }
    };

    /**
     * Runs on the FX thread because it changes scenes. It clears any test case and script so the
     * recording starts fresh, passes on appInfo and recType in recording mode 0, and sends each
     * registered handler a message with status 1<<8 | 1<<9, which is 256 + 512 = 768.
     */
    private void gotoRecord() {
        Platform.runLater(new Runnable() {
            public void run() {
                UIController.setTestCase(null);
                UIController.setTestScript(null);
                UIController.setAppInfo(appInfo);
                UIController.setRecType(recType);
                UIController.setRunStyle(0);
                TestinStage.gotoRecord(recType, 0, "");
                if (UIController.getScriptShowHandler() != null) {
                    Message m = new Message();
                    m.setStatus(1 << 8 | 1 << 9);
                    UIController.getScriptShowHandler().sendMessage(m);
                }
                if (UIController.getEmulatorHandler() != null) {
                    Message m = new Message();
                    m.setStatus(1 << 8 | 1 << 9);
                    UIController.getEmulatorHandler().sendMessage(m);
                }
                if (UIController.getCoordscriptShowHandler() != null) {
                    Message m = new Message();
                    m.setStatus(1 << 8 | 1 << 9);
                    UIController.getCoordscriptShowHandler().sendMessage(m);
                }
                if (UIController.getCoordEmulatorHandler() != null) {
                    Message m = new Message();
                    m.setStatus(1 << 8 | 1 << 9);
                    UIController.getCoordEmulatorHandler().sendMessage(m);
                }
                if (UIController.getPixelListHandler() != null) {
                    Message m = new Message();
                    m.setStatus(1 << 8 | 1 << 9);
                    UIController.getPixelListHandler().sendMessage(m);
                }
            }
        });
    }

    /**
     * Checking the box opens the signing dialog pre-filled with the current key store; OK keeps
     * the returned store, and any other answer clears the box again. Unchecking keeps the stored
     * key store.
     */
    @FXML
    public void signedChecked() {
        if (signed.isSelected()) {
            DialogResponse response = SignChooseDialog.show(keyStore);
            if (response.option == DialogResponse.Options.OK) {
                keyStore = response.keyStore;
            } else {
                signed.setSelected(false);
            }
        }
    }

    /**
     * Any old record APK is deleted first, so ApkTool always makes a new one at recordPath for the
     * app's package, signed with keyStore.
     */
    private Message resignRecordApk(String rootPath, ApplicationInfo appInfo, KeyStore keyStore)
            throws Exception {
        String recordPath = TestFileUtils.getAppRecordPath(rootPath);
        File f = new File(recordPath);
        if (f.exists()) {
            FileUtils.deleteQuietly(f);
        }
        ApkTool tool = new ApkTool();
        return tool.resignTestinRecordApk(appInfo.getPackageName(), recordPath, keyStore);
    }

    /**
     * Copies the chosen APK into the test directory's origin path. An existing copy is replaced
     * unless the source is that copy itself, and a failure returns status 20 with the stack trace.
     * On success the new Message is returned as created.
     */
    private Message copyApp(String rootPath, ApplicationInfo appInfo) {
        Message msg = new Message();
        String originPath = TestFileUtils.getAppOringinPath(rootPath);
        File source = new File(appInfo.getFilePath());
        File f = new File(originPath);
        try {
            if (!f.exists()) {
                FileUtils.copyFile(source, f);
            } else if (!source.getAbsolutePath().equals(f.getAbsolutePath())) {
                FileUtils.deleteQuietly(f);
                FileUtils.copyFile(source, f);
            }
        } catch (IOException e) {
            msg.setStatus(20);
            log.error(e.getMessage(), e);
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);
            msg.setContent(stringWriter.getBuffer().toString());
        }
        return msg;
    }

    /**
     * Reuses an existing resigned APK and reports status 0, unless StatusMgt.isResignApk() asks
     * for a new signing; otherwise it signs the origin copy into resignedPath with keyStore.
     */
    private Message resignMainApk(String rootPath, ApplicationInfo appInfo, KeyStore keyStore)
            throws Exception {

        Message msg = new Message();
        String originPath = TestFileUtils.getAppOringinPath(rootPath);
        String resignedPath = TestFileUtils.getAppResignedPath(rootPath);

        ApkTool tool = new ApkTool();

        File f = new File(resignedPath);

        // an already resigned apk is reused unless resigning is forced
        if (f.exists()) {
            msg.setStatus(0);
            msg.setContent("");
            if (StatusMgt.isResignApk()) {
                FileUtils.deleteQuietly(f);
                msg = tool.resignApk(originPath, resignedPath, keyStore);
            }
        } else {

            msg = tool.resignApk(originPath, resignedPath, keyStore);
        }
        return msg;
    }

    /**
     * Runs only when the APK declares an icon. Any old icon is deleted before the icon entry is
     * extracted from the APK, and errors are only logged, so a missing icon never stops the
     * preparation.
     */
    private void copyIcon(String rootPath, ApplicationInfo appInfo) {
        try {
            if (StringUtils.isNotEmpty(appInfo.getIcon())) {
                String dest = TestFileUtils.getAppIconPath(rootPath);
                File f = new File(dest);
                if (f.exists()) {
                    f.delete();
                }
                IconUtil.extractFileFromApk(appInfo.getFilePath(), appInfo.getIcon(), dest);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Writes the app data as key=value lines ending in CRLF; the md5 line is what the worker later
     * searches for to notice a changed APK. Write errors are only logged.
     */
    private void saveAppInfo(String rootPath, ApplicationInfo appInfo) {
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("appname=" + appInfo.getAppName() + "\r\n");
            buff.append("pacname=" + appInfo.getPackageName() + "\r\n");
            buff.append("actname=" + appInfo.getStartPath() + "\r\n");
            buff.append("version=" + appInfo.getVersionName() + "\r\n");
            buff.append("appsize=" + appInfo.getAppSize() + "\r\n");
            buff.append("md5=" + appInfo.getMd5() + "\r\n");
            buff.append("minsdk=" + appInfo.getMinSdkVersion() + "\r\n");
            buff.append("filepath=" + appInfo.getFilePath() + "\r\n");
            File f = new File(TestFileUtils.getAppInfoPath(rootPath));
            FileUtils.write(f, buff.toString());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    @FXML
    public void endEnter() {
        // Turns the next label blue while the pointer is over it; endExit turns it black again.
        next.setTextFill(Color.BLUE);
    }

    @FXML
    public void endExit() {
        next.setTextFill(Color.BLACK);
    }

    @FXML
    public void recordStyleEnter() {

    }

    /**
     * recType and the enabled signing box are set for any mouse event this handler receives, but
     * the selection style changes only on a click.
     */
    @FXML
    public void recordStyleClick(MouseEvent event) {
        recType = 0;
        signed.disableProperty().set(false);
        String eventType = event.getEventType().getName();

        // MOUSE_CLICKED
        if (eventType.equals("MOUSE_CLICKED")) {
            recordStyle.getStyleClass().clear();
            recordStyle.getStyleClass().add("paneRecordSelect");

            coordRecordStyle.getStyleClass().clear();
            coordRecordStyle.getStyleClass().add("paneRecord");
        }
    }

    @FXML
    public void coordRecordStyleEnter(MouseEvent event) {

    }

    @FXML
    public void coordRecordStyleClick(MouseEvent event) {
        recType = 1;
        // The signing box is disabled but not cleared; a box left checked has no effect, because
        // recType 1 skips signing.
        signed.disableProperty().set(true);
        String eventType = event.getEventType().getName();

        // MOUSE_CLICKED
        if (eventType.equals("MOUSE_CLICKED")) {
            recordStyle.getStyleClass().clear();
            recordStyle.getStyleClass().add("paneRecord");

            coordRecordStyle.getStyleClass().clear();
            coordRecordStyle.getStyleClass().add("paneRecordSelect");
        }
    }
}
