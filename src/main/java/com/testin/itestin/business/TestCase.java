/*
 * Holds one recorded test case: app and case metadata plus the ordered list of actions that
 * ScriptReplay turns into the replay script. The action methods edit that list in place, and
 * getActions returns the field itself, so callers see and make changes directly. toString
 * serializes every field, the action list included, to a JSON object string.
 */
package com.testin.itestin.business;

import com.alibaba.fastjson.JSONObject;
import com.testin.itestin.business.actions.TestAction;

import java.util.ArrayList;

public class TestCase {

    private String pkgPath;
    private String pkgname;
    private String actname;
    private String version;
    private String appName;
    private String caseName;
    private String casePath;
    private int recordStyle;
    private String runResult;
    private String createTime;
    /**
     * The order of this list is the order in which actions are written into the replay script.
     */
    private ArrayList<TestAction> actions = new ArrayList<TestAction>();

    public void addTestAction(TestAction action){
        actions.add(action);
    }

    /**
     * Removes the first element equal to action; unlike removeAction(int), this does not work by
     * position.
     */
    public void removeTestAction(TestAction action){
        actions.remove(action);
    }

    public void removeAction(int index){
        actions.remove(index);
    }

    public void removeAllAction(){
        actions.clear();
    }

    /**
     * Index -1 appends; any other index inserts and shifts later actions right, and an
     * out-of-range index throws IndexOutOfBoundsException.
     */
    public void insertTestAction(TestAction action, int index){
        if (index == -1) {
            addTestAction(action);
        }else {
            actions.add(index, action);
        }
    }
    
    /**
     * Replaces the action in place; the index must already exist.
     */
    public void alterTestAction(TestAction action, int index){
        actions.set(index, action);
    }

    /**
     * Returns null instead of throwing; with 3 actions, index 3 or -1 gives null.
     */
    public TestAction getTestAction(int index){
        if (index < actions.size() && index > -1) {
            return actions.get(index);
        }else {
            return null;
        }
    }

    public String getPkgname() {
        return pkgname;
    }

    public void setPkgname(String pkgname) {
        this.pkgname = pkgname;
    }

    public String getActname() {
        return actname;
    }

    public void setActname(String actname) {
        this.actname = actname;
    }

    /**
     * Backed by caseName, which toString writes under the key "caseName".
     */
    public String getName() {
        return caseName;
    }

    public void setName(String caseName) {
        this.caseName = caseName;
    }

    public ArrayList<TestAction> getActions() {
        return actions;
    }

	public void setCasePath(String casePath) {
		this.casePath = casePath;
	}

	/**
	 * The parent of this path is the app-level directory where ScriptReplay looks for resigned.apk
	 * and keystore files.
	 */
	public String getCasePath() {
		return casePath;
	}

    public String getPkgPath() {
        return pkgPath;
    }

    public void setPkgPath(String pkgPath) {
        this.pkgPath = pkgPath;
    }
    
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public int getRecordStyle() {
        return recordStyle;
    }

    public void setRecordStyle(int recordStyle) {
        this.recordStyle = recordStyle;
    }
   
    public String getRunResult() {
        return runResult;
    }

    public void setRunResult(String runResult) {
        this.runResult = runResult;
    }
    
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
    
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put("pkgPath", this.getPkgPath());
        json.put("pkgName", this.getPkgname());
        json.put("actName", this.getActname());
        json.put("version", this.getVersion());
        json.put("appName", this.getAppName());
        json.put("caseName", this.getName());
        json.put("casePath", this.getCasePath());
        json.put("recordStyle", this.getRecordStyle());
        json.put("runResult", this.getRunResult());
        json.put("createTime", this.getCreateTime());
        // The live action list is serialized as a JSON array by fastjson.
        json.put("actions", this.getActions());
        return json.toString();
    }


}
