/*
 * User info response nesting data, then userinfo, then matchSources. data starts as an empty
 * object and matchSources as an empty array, but userinfo starts null.
 */
package com.testin.itestin.api.bean;

public class UserInfoRes {
	private Data data = new Data();

	public Data getData() { return data; }
	public void setData(Data data) { this.data = data; }

	public static class Data {
		private Userinfo userinfo;

		public Userinfo getUserinfo() { return userinfo; }
		public void setUserinfo(Userinfo userinfo) { this.userinfo = userinfo; }
	}

	public static class Userinfo {
		private String[] matchSources = new String[0];

		public String[] getMatchSources() { return matchSources; }
		public void setMatchSources(String[] matchSources) { this.matchSources = matchSources; }
	}
}
