/*
 * Widget action of type click whose displayed name follows the rule: doubleaction and longaction
 * get their own i18n keys, and any other rule gets menuitems1.
 */
package com.testin.itestin.business.actions;

public class TestActionClick extends TestWidgetAction {

	public TestActionClick() {
		super(ActionType.click);
	}

	@Override
	public String getActionName() {
		return i18n(rule == ActionRule.doubleaction ? "emulatorcontroller.doubleclick"
				: rule == ActionRule.longaction ? "emulatorcontroller.menuitems2" : "emulatorcontroller.menuitems1");
	}
}
