package com.testin.itestin.api.bean;

public class LoginRes {
	private Integer code;
	private String msg;
	private Data data;

	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	public String getMsg() { return msg; }
	public void setMsg(String msg) { this.msg = msg; }
	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private Integer uid;
		private String email;

		public Integer getUid() { return uid; }
		public void setUid(Integer uid) { this.uid = uid; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
	}
}
