/*
 * Thrown by ShellExecutor when a host command does not finish within its timeout.
 */
package com.testin.itestin.shell;

public class ShellCommandUnresponsiveException extends Exception {
	private static final long serialVersionUID = 1L;

	public ShellCommandUnresponsiveException(String message) {
		super(message);
	}
}
