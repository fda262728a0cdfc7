/*
 * Drives one Android device through ddmlib's IDevice: it runs shell commands, pushes files,
 * captures screenshots and runs adb install and uninstall through an external shell executor.
 * initDevice reads properties and probes the device to fill DeviceInfo with model, resolution,
 * portrait rotation, display size, virtual keys and touch-event support. getRotation reads the
 * resolution and portrait rotation that initDevice stores, so initDevice should run first. Most
 * operations report through a Message whose status 0 means success, instead of throwing. The
 * window_cmd field is shared state: getPortraitOrientation may switch it to the full window dump,
 * and updateDisplayWH reuses whatever it then holds.
 */
package com.testin.itestin.device;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;
import com.android.ddmlib.SyncException;
import com.android.ddmlib.TimeoutException;
import com.testin.itestin.device.event.VirtualKeys;
import com.testin.itestin.device.logcat.MainLogcat;
import com.testin.itestin.device.tools.Busybox;
import com.testin.itestin.os.Message;
import com.testin.itestin.service.DirectoryService;
import com.testin.itestin.shell.IShellOutputReceiver;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.itestin.shell.ShellCommandUnresponsiveException;
import com.testin.itestin.shell.ShellExecutor;
import com.testin.itestin.util.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AndroidShell implements IDeviceShell {
	static Logger log = Logger.getLogger(AndroidShell.class);
	
	DeviceInfo deviceInfo;
	String serialNumber;
	MainLogcat mainLogcat;
	
	/**
	 * window_cmd starts as the policy dump and is switched to the full dump only when the policy
	 * dump lacks mPortraitRotation; nothing in this class switches it back.
	 */
	final String dumpWindow = "dumpsys window";
	final String dumpWindowPolicy = "dumpsys window policy";
	String window_cmd = dumpWindowPolicy;
	
	AndroidShell(DeviceInfo deviceInfo){
		this.deviceInfo = deviceInfo;
		this.serialNumber = deviceInfo.getSerialNumber();
		// The serial number is cached once here, and the logcat reader gets this shell so it can
		// run its commands through it.
		this.mainLogcat = new MainLogcat(this);
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}
	
	@Override
	public Message initDevice(){
		log.info("init device.");
		// Each probe below writes into deviceInfo, and later steps read what earlier ones stored,
		// so the order matters.
		DevicePropReader devicePropReader = new DevicePropReader(this);
		Message msg = devicePropReader.readProp();
		if(msg.getStatus() != 0){
			return msg;
		}
		
		// deviceProp can still be null after a zero status; the device fields are then left
		// unchanged.
		if(devicePropReader.deviceProp != null){
			deviceInfo.setBrandName(devicePropReader.deviceProp.brandName);
			deviceInfo.setModelName(devicePropReader.deviceProp.modelName);
			deviceInfo.setSdkVer(devicePropReader.deviceProp.sdkVer);
			deviceInfo.setReleaseVer(devicePropReader.deviceProp.releaseVer);
		}
		
		// read monkey event
		try{
			// Pushes a monkey script from the tools directory and replays one event; only output
			// containing "Events injected: 1" selects event type 1. A failure here is recorded in
			// msg but does not stop the remaining steps.
			String oppoFile = DirectoryService.getToolsDir() + File.separator + "oppo.monkey";
			this.push(oppoFile, "/data/local/tmp/itestin.monkey", 30000);
			msg = executeShellCommand("monkey -f /data/local/tmp/itestin.monkey 1", 15000);
			if(msg.getStatus() != 0){
				return msg;
			}
			String res = msg.getContent();
			if(res.contains("Events injected: 1")){
				deviceInfo.setMonkeyEventType(1);
			}
		}
		catch(Exception ex){
			msg.setStatus(20);
			msg.setContent("读取事件参数失败");
			log.error(ex.getMessage(), ex);
		}
		
		try{
			IDevice device = deviceInfo.getDevice();
			// The raw screenshot's width and height serve as the physical resolution; a failure
			// aborts initialization with status 20.
			RawImage rawImage = device.getScreenshot();
			deviceInfo.setScreenDpiWidth(rawImage.width);
			deviceInfo.setScreenDpiHeight(rawImage.height);
		}
		catch(Exception e){
			msg.setStatus(20);
			msg.setContent("读取分辨率失败");
			log.error(e.getMessage(), e);
			return msg;
		}
		
		//get Portrait orientation
		int portraitOrientation = getPortraitOrientation();
		if(portraitOrientation == -1){
			msg.setStatus(20);
			msg.setContent("读取屏幕参数失败");
			return msg;
		}
		deviceInfo.setPortraitOrientation(portraitOrientation);
		
		//set display_width and display_height
		int rotation = getRotation();
		boolean flag = updateDisplayWH(rotation);
		// When none of the window-dump patterns matches, the display size falls back to the
		// screenshot size whatever the rotation is.
		if(flag == false){
			deviceInfo.setDisplayWidth(deviceInfo.getScreenDpiWidth());
			deviceInfo.setDisplayHeight(deviceInfo.getScreenDpiHeight());
		}
		
		// virtual keys
		String keyMap = getVirtualKeyMap();
		// An empty result, including the "" returned on command failure, means the device has no
		// virtual keys.
		if(StringUtils.isNotEmpty(keyMap)){
			deviceInfo.setVirtualkeys(new VirtualKeys(keyMap));
		}
		else {
			deviceInfo.setVirtualkeys(null);
		}
		
		// btn touch support
		boolean isBtnTouchSupport = isBtnTouchEventSupported();
		deviceInfo.setSupportBtnTouchEvent(isBtnTouchSupport);
		
		//screen event xy capture
        deviceInfo.setSupportScreenEventCapture(hasLabel_X_And_Y() && deviceInfo.getSdkVer()>=15);
		
		return msg;
	}
	
	/**
	 * Splits the getevent listing on "add device" so each chunk describes one input device; the
	 * result is true only when a single chunk has both X and Y labels, so labels spread over two
	 * devices do not count.
	 */
	private boolean hasLabel_X_And_Y(){
		Message exeResult = executeShellCommand("getevent -p -l", 5000);
		if(exeResult.getStatus() == 0){
			String[] contents = exeResult.getContent().split("add device");
			for(int i=0;i<contents.length;i++){
				if(contents[i].contains("ABS_MT_POSITION_X") && contents[i].contains("ABS_MT_POSITION_Y"))
					return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Same per-device split as hasLabel_X_And_Y, but requires BTN_TOUCH and ABS_MT_POSITION_X on
	 * the same device.
	 */
	private boolean isBtnTouchEventSupported() {
		Message exeResult = executeShellCommand("getevent -p -l", 5000);
		if(exeResult.getStatus() == 0){
			String[] contents = exeResult.getContent().split("add device");
			for(int i=0;i<contents.length;i++){
				if(contents[i].contains("BTN_TOUCH") && contents[i].contains("ABS_MT_POSITION_X")){
					return true;
				}
			}
			return false;
		}
		return false;
	}

	private String getVirtualKeyMap() {
		Message exeResult = executeShellCommand("cat /sys/board_properties/virtualkeys*", 5000);
		if(exeResult.getStatus() == 0){
			return exeResult.getContent();
		}
		return "";
	}
	
	@Override
	public int getPortraitOrientation(){
		int portraitOrientation = deviceInfo.getPortraitOrientation();
		if(portraitOrientation != -1)
			return portraitOrientation;
		Message msg = new Message();
		try{
			msg = executeShellCommand(window_cmd, 10000);
			if(msg.getStatus() == 0){
				String ret = msg.getContent();
				Pattern pattern = Pattern.compile(".*mPortraitRotation=(\\d).*");
				Matcher matcher = pattern.matcher(ret);
				if(matcher.find()){
					portraitOrientation = Integer.parseInt(matcher.group(1));
					deviceInfo.setPortraitOrientation(portraitOrientation);
				}
				else{
					window_cmd = dumpWindow;
					msg = executeShellCommand(window_cmd, 10000);
					if(msg.getStatus() == 0){
						ret = msg.getContent();
						pattern = Pattern.compile(".*mPortraitRotation=(\\d).*");
						matcher = pattern.matcher(ret);
						if(matcher.find()){
							portraitOrientation = Integer.parseInt(matcher.group(1));
							deviceInfo.setPortraitOrientation(portraitOrientation);
						}
					}
				}
			}
		}catch(Exception e){
			msg.setStatus(20);
			msg.setContent("读取屏幕参数失败");
			log.error(e.getMessage(), e);
		}
		
		// On SDK 10 or lower, a rotation that could not be read is taken as 0; on newer SDKs -1 is
		// returned and initDevice treats it as failure.
		if(portraitOrientation==-1 && deviceInfo.getSdkVer() <= 10){
			// old SDK versions fall back to portrait orientation 0
			portraitOrientation = 0;
		}
		
		return portraitOrientation;
	}
	
	@Override
	public int getRotation(){
		int orientation = 0;
		// With DOTALL, the greedy leading ".*" makes find land on the last "mRotation=" in the
		// output whose digit is followed by a comma or whitespace.
		Pattern pattern = Pattern.compile(".*mRotation=(\\d)[,\\s].*", Pattern.MULTILINE|Pattern.DOTALL);
		try {
			Message msg = executeShellCommand("dumpsys window windows", 10000);
			String ret = msg.getContent();
			if(ret != null){
				Matcher matcher = pattern.matcher(ret);
				if(matcher.find()){
					orientation = Integer.parseInt(matcher.group(1));
					
					int w = deviceInfo.getScreenDpiWidth();
					int h = deviceInfo.getScreenDpiHeight();
					int portraitOrientation = deviceInfo.getPortraitOrientation();
					// On a panel whose native frame is wider than tall and whose portrait rotation
					// is 0, the reported value is shifted back by one quarter turn, e.g.
					// mRotation=1 becomes 0 and mRotation=0 becomes (0-1+4)%4 = 3.
					if(portraitOrientation == 0 && w>0 && h>0 && w>h){
						orientation = (orientation - 1 + 4) % 4; 
					}
				}
			}
		} 
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return orientation;
	}
	
	@Override
	public boolean updateDisplayWH(int rotation){
		Message msg = new Message();
		boolean ret = false;
		try {
			boolean portrait = (rotation==0 || rotation==2);
			msg = executeShellCommand(window_cmd, 10000);
			if(msg.getStatus() != 0){
				return ret;
			}
		
			final String dumpWinResult = msg.getContent();
			
			for(String searchPattern : 
				new String[]{
					".*mStable=\\(\\d+,\\d+\\)-\\((\\d+),(\\d+)\\)",
					".*mStableFullscreen=\\(\\d+,\\d+\\)-\\((\\d+),(\\d+)\\)",
					".*mRestrictedScreen=\\(\\d+,\\d+\\)\\s(\\d+)x(\\d+)"}){
				if(setDisplayWH(searchPattern, dumpWinResult, portrait)){
					ret = true;
					break;
				}
			}
		} catch (Exception e) {
			msg.setStatus(20);
			msg.setContent("读取屏幕参数失败");
			log.error(e.getMessage(), e);
		}
		return ret;
	}
	
	/**
	 * Group 1 and group 2 are the two captured numbers, e.g. "mStable=(0,0)-(1080,1920)" gives
	 * 1080 and 1920. In portrait that is width 1080 and height 1920; in landscape they are
	 * swapped. A parse failure such as an int overflow is logged and yields false.
	 */
	private boolean setDisplayWH(String searchPattern, String dumpWinStr, boolean isPortrait) {
		boolean ret = false;
		try {
			Pattern pattern = Pattern.compile(searchPattern);
			Matcher matcher = pattern.matcher(dumpWinStr);
			if(matcher.find()){
				if(isPortrait){
					deviceInfo.setDisplayWidth(Integer.parseInt(matcher.group(1)));
					deviceInfo.setDisplayHeight(Integer.parseInt(matcher.group(2)));
				}
				else{
					deviceInfo.setDisplayWidth(Integer.parseInt(matcher.group(2)));
					deviceInfo.setDisplayHeight(Integer.parseInt(matcher.group(1)));	
				}
				ret = true;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			log.warn("Unable to set display width and height. error msg: " + e.getMessage());
		}
		return ret;
	}
	
	@Override
	public byte[] getScreenshot(int rotate) {
		byte[] buff = null;
		try {
			RawImage rawImage = null;
			IDevice device = deviceInfo.getDevice();
			if(device == null){
				log.error("device is not found!");
				return null;
			}
			rawImage = device.getScreenshot();
			Utils.CURRENT_SCREENSHOT_TAKEN_TIME = System.currentTimeMillis();
			if(rawImage != null){
				buff = ImageCoder.rotate(decoder(rawImage), rotate);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} 
		return buff;
	}
	
	/**
	 * indexInc is bytes per pixel, e.g. 32 bpp >> 3 = 4 and 16 bpp >> 3 = 2. Pixels are read row
	 * by row from consecutive byte offsets, so the buffer is assumed to have no row padding. JPEG
	 * output carries no alpha.
	 */
	private byte[] decoder(RawImage rawImage) throws IOException {
		BufferedImage image = null;
		int width = rawImage.width;
		int height = rawImage.height;
		if (rawImage.bpp == 24) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else if (rawImage.bpp == 32) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		} else {
			image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);
		}
		int index = 0;
		int indexInc = rawImage.bpp >> 3;
		for (int y = 0; y < rawImage.height; y++) {
			for (int x = 0; x < rawImage.width; x++) {
				int value = rawImage.getARGB(index);
				image.setRGB(x, y, value);
				index += indexInc;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "JPEG", out);
		return out.toByteArray();
	}

	@Override
	public Message clearMainLog(){
		return mainLogcat.clearLog();
	}
	
	@Override
	public void startMainLog(LogcatLevel level, String filter, ILogcatListener listener) {
		mainLogcat.startLog(level, filter, listener);
	}
	
	@Override
	public void stopMainLog() {
		mainLogcat.stopLog();
	}
	
	@Override
	public Message installApp(String localPath, int timeout) {
		log.info("Install app: " + localPath + ", timeout: " + timeout);
		String cmd = null;
		int sdkVer = deviceInfo.getSdkVer();
		localPath = String.format("\"%s\"", localPath);
		if(sdkVer >= 8){
			cmd = "install -r " + localPath;
		}
		else {
			cmd = "install -r " + localPath;
		}
		cmd = AdbForm.formAdbRequest(serialNumber, cmd);
	
		Message msg = new Message();
		try {
			InstallOutputReceiver rcvr = new InstallOutputReceiver();
			ShellExecutor.executeCommand(DirectoryService.getToolsDir(), cmd, rcvr, timeout);
			// An "adb install" that reports failure still leaves msg with its default status;
			// callers must check the returned content for the result text.
			msg.setContent(rcvr.getOutput());
		} catch (ShellCommandUnresponsiveException e) {
			msg.setStatus(10);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		}
		log.info(String.format("Install %s finished, status: %s, content: %s", 
				localPath, msg.getStatus(), msg.getContent()));
		return msg;
	}
	

	@Override
	public boolean checkAppIsInstalled(String packageName) {
		long size = getRemotePackageSize(packageName);
		if(size > 0)
			return true;
		return false;
	}

	@Override
	public Message uninstallApp(final String packageName) {
		log.info("Uninstall package: " + packageName);

		Message msg = new Message();
		// When the device state is not OK, nothing runs and an untouched Message is returned.
		if(deviceInfo.isStateOK() == false) {
			log.info("Device " + deviceInfo + " state is unknown. Ignore uninstall action for package: " 
					+ packageName);
			return msg;
		}
		String cmd = String.format("uninstall \"%s\"", packageName);
		cmd = AdbForm.formAdbRequest(serialNumber, cmd);
		try {
			int timeout = 30000;
			InstallOutputReceiver rcvr = new InstallOutputReceiver();
			ShellExecutor.executeCommand(DirectoryService.getToolsDir(), cmd, rcvr, timeout);
			msg.setContent(rcvr.getOutput());
		} catch (ShellCommandUnresponsiveException e) {
			msg.setStatus(10);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		}
		
		log.info(String.format("Uninstall %s finished, status: %s, content: %s", 
				packageName, msg.getStatus(), msg.getContent()));
		
		return msg;
	}
	
	@Override
	public Message startApp(String packageName, String launchablePath, int timeout) {
		// Single quotes keep the component name intact for the device shell.
		String command  = String.format("am start -a android.intent.action.MAIN -n '%s'", launchablePath);
		return executeShellCommand(command, timeout);	
	}
	
	@Override
	public Message forceStop(String packageName) {
		int timeout = 10000;
		String command = null;
		int ver = deviceInfo.getSdkVer();
		if(ver >= 14){
			command = "am force-stop " + packageName;
			return executeShellCommand(command, timeout);
		}
		else {
			return new Message();
		}
	}

	@Override
	public Message kill(String processName) {
		Busybox busybox = new Busybox(deviceInfo);
		return busybox.killall(processName);
	}
	
	@Override
	public void click(int x, int y){
		new Clicker(this).click(x, y);
	}
	
	@Override
	public void longClick(int x, int y){
		new Clicker(this).longClick(x, y);
	}
	
	@Override
	public void drag(int fromX, int toX, int fromY, int toY){
		Scroller scroller = new Scroller(this);
		scroller.drag(fromX, toX, fromY, toY);
	}

	@Override
	public Message inputKey(IDeviceShell.KeyCode keyCode) {
		// Key codes outside the switch keep 0, so they still send "input keyevent 0".
		int key = 0;
		switch(keyCode){
		case BACK:
			key = 4;
			break;
		case MENU:
			key = 82;
			break;
		case HOME:
			key = 3;
			break;
		case DPAD_LEFT:
			key = 21;
			break;
		case DPAD_CENTER:
			key = 23;
			break;
		default:
			break;
		}
		
		int timeout = 5000;
		String command = "input keyevent " + key;
		return executeShellCommand(command, timeout);
	}
	
	@Override
	public Message push(String local, String remote, int timeout){
		Message msg = new Message();
		try {
			IDevice device = deviceInfo.getDevice();
			device.pushFile(local, remote);
			msg.setStatus(0);
		} catch (SyncException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (AdbCommandRejectedException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (TimeoutException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch(Exception e){
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		}
		return msg;
	}
	
	@Override
	public Message executeShellCommand(String command, int timeout){
		ShellExecutor.DefaultShellOutputReceiver rcvr = new ShellExecutor.DefaultShellOutputReceiver();
		Message msg = executeShellCommand(command, rcvr, timeout);
		if(msg.getStatus() == 0)
			msg.setContent(rcvr.getOutput());
		return msg;
	}

	@Override
	public Message executeShellCommand(String command, IShellOutputReceiver rcvr,
			int timeout) {
		Message msg = new Message();
		try {
			IDevice device = deviceInfo.getDevice();
			device.executeShellCommand(command, rcvr, timeout);
			msg.setStatus(0);
		} catch (TimeoutException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (AdbCommandRejectedException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (com.android.ddmlib.ShellCommandUnresponsiveException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			msg.setStatus(20);
			msg.setContent(e.getMessage());
			log.error(e.getMessage(), e);
		}
		return msg;
	}
	
	@Override
	public long getRemotePackageSize(String packageName) {
		long psize = 0;
		int timeout = 10000;
		try {
			String command = "pm path " + packageName;
			Message msg = executeShellCommand(command, timeout);
			String res = msg.getContent();
			String path = "";
			if(res ==null || res.equals("")){
			}
			else{
				int pos = res.indexOf("package:");
				if(pos != -1){
					res = res.replace("\r\n", "");
					path = res.substring(pos + "package:".length());
				}
			}
			if(path != null && !path.equals("")){
				psize = getRemoteFileSize(path, timeout);
			}
		} 
		catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return psize;
	}
	
	/**
	 * The ls -l line is split on spaces with blank tokens dropped. Seven fields (mode, owner,
	 * group, size, date, time, name) put the size at index 3; nine fields, which add a link count
	 * and split the date, put it at index 4.
	 */
	private long getRemoteFileSize(String path, int timeout){
		long psize = 0;
		String command = "ls -l " + path;
		Message msg = executeShellCommand(command, timeout);
		String res = msg.getContent();
		if(res ==null || res.equals("")){}
		else{
			String[] tokens = res.split(" ");
			List<String> infos = new ArrayList<String>();
	        for (String token : tokens) {
	        	if (!token.trim().equals("")) {
	        		infos.add(token);
	        	}
	        }
	        
	        String[] values = new String[infos.size()];
	        infos.toArray(values);
	        try {
	        	if(values.length == 7) psize = Long.parseLong(values[3]);
	        	else if(values.length == 9) psize = Long.parseLong(values[4]);
	        } catch (NumberFormatException ex) {
	        	 log.error(ex.getMessage(), ex);
	        }
	        // If neither layout matched, or parsing failed, the size is taken from the token after
	        // the last one containing "system". A NumberFormatException here is not caught locally
	        // and reaches getRemotePackageSize's handler, which returns 0.
	        if (psize == 0) {
	        	int index = -1;
	        	for(int i=0; i<values.length; i++){
	        		String s = values[i];
	        		if(s.indexOf("system") != -1)
	        			index=i;
	        	}
		        if(index > 0 && values.length > (index+1))
		        	psize = Long.parseLong(values[index+1]);
		        else
		        	return psize;
	        }
	    }
		return psize;
	}
	
	/**
	 * Collects adb install and uninstall output and asks for cancellation once a line shows the
	 * outcome or that the device is missing.
	 */
	private final class InstallOutputReceiver extends MultiLineReceiver {
		private static final String EOF = "\r\n";
		private boolean isCancel = false;
		private StringBuffer output;
		
		public InstallOutputReceiver(){
			output = new StringBuffer();
		}
		
		@Override
		public void processNewLines(String[] lines) {
			for (String line : lines) {
				if (line.length() > 0) {
					output.append(line + EOF);
				}
				if(line.indexOf("error: closed") != -1){
					cancel();
				}
				else if(line.indexOf("waiting for device") != -1){
					cancel();
				}
				else if(line.indexOf("Success") != -1){
					cancel();
				}
			}
		}
		
		public String getOutput(){
			return output.toString();
		}

		public void cancel() {
			this.isCancel = true;
		}
		
		@Override
		public boolean isCancelled() {
			return isCancel;
		}
	}
}
