/*
 * Plain holder for a keystore path, its store password, the key password and the key alias; each
 * getter returns what was set, or null by default.
 */
package com.testin.itestin.business;

public class KeyStore {

	private String keystore;
	private String storepass;
	private String keypass;
	private String alias;

	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getStorepass() {
		return storepass;
	}

	public void setStorepass(String storepass) {
		this.storepass = storepass;
	}

	public String getKeypass() {
		return keypass;
	}

	public void setKeypass(String keypass) {
		this.keypass = keypass;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
