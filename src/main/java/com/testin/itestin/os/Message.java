/*
 * General result carrier holding an int status, content of any type and two int arguments.
 */
package com.testin.itestin.os;

public class Message {
	private int status = 0;
	private Object content = null;
	private int arg1;
	private int arg2;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Content of any type is rendered with String.valueOf, and null stays null.
	 */
	public String getContent() {
		return content == null ? null : String.valueOf(content);
	}

	/**
	 * Returns the content only when it is an instance of clazz, and null otherwise.
	 */
	public <T> T getContent(Class<T> clazz) {
		return clazz.isInstance(content) ? clazz.cast(content) : null;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public int getArg1() {
		return arg1;
	}

	public void setArg1(int arg1) {
		this.arg1 = arg1;
	}

	public int getArg2() {
		return arg2;
	}

	public void setArg2(int arg2) {
		this.arg2 = arg2;
	}
}
