/*
 * Checks that TestAction parses one line for each action type and writes it back unchanged, and
 * that malformed lines give null instead of an action.
 */
package com.testin.itestin.business.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TestActionTest {
	static final String W = "[xpath//android.widget.FrameLayout:0/android.widget.Button:2][class/android.widget.Button][wtext/OK][bounds/10,20,110,70]";

	@Test
	public void everyActionTypeRoundTrips() {
		String[] lines = { "click:doubleaction[rotation/0]" + W, "drag:up[rotation/1]" + W, "check:uncheck" + W, "inputkey:shortaction[keycode/KEYCODE_BACK]",
				"inputtext:randomtext" + W + "[text/8]", "screenshot:none[img/pic_3]", "sleep:none[time/2000]",
				"assertfor:waittext[rotation/0]" + W + "[text/Clicks 1][timeout/30000]", "note:none[text/log in: a/b]",
				"remote_touch:tap[data/0,0.5000,0.8750]", "local_touch:tap[data/1,0.1000,0.2000]", "remote_drag:none[data/0,0.1000,0.9000,0.5000,0.5500]",
				"local_drag:none[data/0,0.2000,0.2000,0.9000,0.1000]", "remote_key:press[keycode/KEYCODE_CAMERA]", "remote_type:password[text/s3cret]" };
		// Keeps exactly one sample per ActionType, so adding a type fails this test until a
		// matching line is added.
		assertEquals(ActionType.values().length, lines.length);
		for (String l : lines) {
			TestAction a = TestAction.newInstance(l);
			// expr must reproduce the exact input, including the order of its fields.
			assertEquals(l, a.expr());
			assertEquals(l.substring(0, l.indexOf(':')), a.getActionType().name());
		}
		// Leading spaces and a trailing carriage return are trimmed before parsing.
		assertEquals("sleep:none[time/500]", TestAction.newInstance("  sleep:none[time/500]\r").expr());
	}

	@Test
	public void garbageGivesNull() {
		// Covers null, empty input, trailing text, an unknown type or rule, a non-numeric value,
		// missing or unclosed fields, too few data numbers and a wrong field name.
		for (String l : new String[] { null, "", "garbage line", "sleep:none[time/1] more", "fly:none[time/1]", "sleep:fast[time/1]",
				"sleep:none[time/abc]", "sleep:none", "click:shortaction[xpath/a", "inputkey:shortaction", "remote_touch:tap[data/0,0.5]",
				"local_drag:none[data/0,1,2]", "assertfor:waittext" + W + "[text/x]", "screenshot:none[image/pic_1]" })
			assertNull(l, TestAction.newInstance(l));
	}
}
