/*
 * Key event step that reuses the inputkey format but is tagged remote_key.
 */
package com.testin.itestin.business.actions;

public class RemoteActionKey extends TestActionInputkey {

	public RemoteActionKey() {
		super(ActionType.remote_key);
	}
}
