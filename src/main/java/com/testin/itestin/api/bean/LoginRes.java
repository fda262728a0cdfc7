/*
 * Login response with a code and a nested data object carrying the uid; both start null until set.
 */
package com.testin.itestin.api.bean;

public class LoginRes {
	private Integer code;
	private Data data;

	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private Integer uid;

		public Integer getUid() { return uid; }
		public void setUid(Integer uid) { this.uid = uid; }
	}
}
