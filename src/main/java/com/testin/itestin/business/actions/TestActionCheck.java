/*
 * Widget action of type check; its displayed name uses key menuitems8 under the uncheck rule, else
 * menuitems7.
 */
package com.testin.itestin.business.actions;

public class TestActionCheck extends TestWidgetAction {

	public TestActionCheck() {
		super(ActionType.check);
	}

	@Override
	public String getActionName() {
		return i18n(rule == ActionRule.uncheck ? "emulatorcontroller.menuitems8" : "emulatorcontroller.menuitems7");
	}
}
