/*
 * Upload response holding a code and, nested under data and fileinfo, the fileUrl string. Nothing
 * is preset, so data and fileinfo stay null until set and callers must check each level.
 */
package com.testin.itestin.api.bean;

public class CtFileUploadRes {
	private Integer code;
	private Data data;

	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private Fileinfo fileinfo;

		public Fileinfo getFileinfo() { return fileinfo; }
		public void setFileinfo(Fileinfo fileinfo) { this.fileinfo = fileinfo; }
	}

	public static class Fileinfo {
		private String fileUrl;

		public String getFileUrl() { return fileUrl; }
		public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
	}
}
