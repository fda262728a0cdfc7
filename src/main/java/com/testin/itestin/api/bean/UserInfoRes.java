package com.testin.itestin.api.bean;

public class UserInfoRes {
	private Integer code;
	private Data data = new Data();

	public Integer getCode() { return code; }
	public void setCode(Integer code) { this.code = code; }
	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private Userinfo userinfo;

		public Userinfo getUserinfo() { return userinfo; }
		public void setUserinfo(Userinfo userinfo) { this.userinfo = userinfo; }
	}

	public static class Userinfo {
		private Integer uid;
		private String email;
		private String[] matchSources = new String[0];

		public Integer getUid() { return uid; }
		public void setUid(Integer uid) { this.uid = uid; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
		public String[] getMatchSources() { return matchSources; }
		public void setMatchSources(String[] matchSources) { this.matchSources = matchSources; }
	}
}
