/*
 * Screenshot action that records an image name under the img key and shows that name as its
 * summary; it reports false from isForDevice.
 */
package com.testin.itestin.business.actions;

import java.util.Map;

public class TestActionScreenshot extends TestAction {

	private String imageName = "";

	public TestActionScreenshot() {
		super(ActionType.screenshot);
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		// The setter passes the name through clean, while parse stores the img value exactly as
		// read.
		this.imageName = clean(imageName);
	}

	@Override
	public boolean isForDevice() {
		return false;
	}

	@Override
	public String getActionName() {
		return i18n("coordscriptshowcontroller.scriptshowinTable.screen");
	}

	@Override
	public String show() {
		return imageName;
	}

	@Override
	protected String params() {
		return kv("img", imageName);
	}

	@Override
	protected boolean parse(Map<String, String> kv) {
		// An absent img entry leaves imageName null and makes parse return false.
		imageName = kv.get("img");
		return imageName != null;
	}
}
