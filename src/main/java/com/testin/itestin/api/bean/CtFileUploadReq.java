/*
 * Request fields for a file upload: a user id, a tag and a file suffix, which the upload service
 * sends as multipart form fields.
 */
package com.testin.itestin.api.bean;

public class CtFileUploadReq {
	private Integer uid;
	private String tag;
	private String suffix;

	public Integer getUid() { return uid; }
	public void setUid(Integer uid) { this.uid = uid; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public String getSuffix() { return suffix; }
	public void setSuffix(String suffix) { this.suffix = suffix; }
}
