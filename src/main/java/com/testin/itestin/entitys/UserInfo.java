/*
 * One user's login record, which LoginService writes as JSON after a successful login and reads
 * back on start-up.
 */
package com.testin.itestin.entitys;

public class UserInfo {
	private String email;
	private String password;
	/**
	 * 0 or 1 as passed to LoginService.login.
	 */
	private int autologin;
	/**
	 * LoginService sets this to 1 on each successful login.
	 */
	private int state;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAutologin() {
		return autologin;
	}

	public void setAutologin(int autologin) {
		this.autologin = autologin;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
