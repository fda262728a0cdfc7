/*
 * Widget action of type drag, displayed through an emulatorcontroller.menuitems key chosen by the
 * direction rule.
 */
package com.testin.itestin.business.actions;

public class TestActionDrag extends TestWidgetAction {

	public TestActionDrag() {
		super(ActionType.drag);
	}

	@Override
	public String getActionName() {
		// The suffix maps down to 4, left to 5, right to 6 and every other rule to 3, so left
		// gives emulatorcontroller.menuitems5.
		return i18n("emulatorcontroller.menuitems" + (rule == ActionRule.down ? 4 : rule == ActionRule.left ? 5 : rule == ActionRule.right ? 6 : 3));
	}
}
