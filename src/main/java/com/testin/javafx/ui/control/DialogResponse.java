/*
 * Result shared by the dialogs: option reports OK or CANCEL, while value, accountFile and keyStore
 * are filled only by the dialogs that produce them.
 */
package com.testin.javafx.ui.control;

import com.testin.itestin.business.KeyStore;

public class DialogResponse {

	public enum Options {
		OK, CANCEL
	}

	public Options option;
	public String value;
	public String accountFile;
	public KeyStore keyStore;
}
