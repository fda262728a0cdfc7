/*
 * Base of all script steps, which round-trip through a one-line text form: type:rule followed by
 * [key/value] groups. expr writes that form from each subclass's params, and newInstance reads it
 * back, picking a subclass by type and handing the groups to its parse. The helpers clean, kv, num
 * and split keep values inside the format: a value cannot contain ], and numbers always use a dot
 * as the decimal separator.
 */
package com.testin.itestin.business.actions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.testin.javafx.Main;

public abstract class TestAction {

	/**
	 * For example, local_touch:none[data/0,0.5000,0.5000] matches. Group 1 is the type, group 2
	 * the rule and group 3 all the bracket groups together. Values may contain / and spaces but
	 * not ].
	 */
	private static final Pattern LINE = Pattern.compile("(\\w+):(\\w+)((?:\\[\\w+/[^\\]]*\\])*)");
	private static final Pattern GROUP = Pattern.compile("\\[(\\w+)/([^\\]]*)\\]");

	protected ActionType action;
	protected ActionRule rule = ActionRule.none;

	protected TestAction(ActionType action) {
		this.action = action;
	}

	public void setAction(ActionType action) {
		this.action = action;
	}

	public void setRule(ActionRule rule) {
		this.rule = rule;
	}

	public ActionType getActionType() {
		return action;
	}

	public boolean isForDevice() {
		return true;
	}

	public abstract String getActionName();

	public abstract String show();

	protected abstract String params();

	protected abstract boolean parse(Map<String, String> kv);

	public String expr() {
		return action + ":" + rule + params();
	}

	@Override
	public String toString() {
		return expr();
	}

	public static boolean isScriptValid(String line) {
		return line != null && LINE.matcher(line.trim()).matches();
	}

	/**
	 * Returns null for an invalid line, an unknown type or rule, or a parse that throws or returns
	 * false. If a key appears twice, the last value wins.
	 */
	public static TestAction newInstance(String line) {
		if (!isScriptValid(line)) {
			return null;
		}
		Matcher m = LINE.matcher(line.trim());
		m.matches();
		Map<String, String> kv = new HashMap<String, String>();
		Matcher g = GROUP.matcher(m.group(3));
		while (g.find()) {
			kv.put(g.group(1), g.group(2));
		}
		try {
			ActionType type = ActionType.valueOf(m.group(1));
			// The switch has a case for each ActionType constant. Remote and local touch share
			// ActionTouch, and remote and local drag share ActionDrag.
			TestAction a = switch (type) {
				case click -> new TestActionClick();
				case drag -> new TestActionDrag();
				case check -> new TestActionCheck();
				case inputkey -> new TestActionInputkey();
				case inputtext -> new TestActionInputtext();
				case screenshot -> new TestActionScreenshot();
				case sleep -> new TestActionSleep();
				case assertfor -> new TestActionAssert();
				case note -> new TestActionNote();
				case remote_key -> new RemoteActionKey();
				case remote_type -> new RemoteActionType();
				case remote_touch, local_touch -> new ActionTouch();
				case remote_drag, local_drag -> new ActionDrag();
			};
			// Setting action afterwards keeps the parsed type, so a remote_touch line gives an
			// ActionTouch tagged remote_touch rather than the constructor's local_touch.
			a.action = type;
			a.rule = ActionRule.valueOf(m.group(2));
			return a.parse(kv) ? a : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	protected static String i18n(String key) {
		return Main.getInternationalString(key);
	}

	protected String textName() {
		// The username, password and randomtext rules have their own display names, and each other
		// rule uses the plain text name.
		String k = rule == ActionRule.username || rule == ActionRule.password || rule == ActionRule.randomtext ? rule.name() : "text";
		return i18n("coordscriptshowcontroller.scriptshowinTable." + k);
	}

	/**
	 * Turns null into an empty string, ] into ) and line breaks into spaces, so a value can never
	 * end its group early or split the line.
	 */
	public static String clean(String s) {
		return s == null ? "" : s.replace(']', ')').replace('\r', ' ').replace('\n', ' ');
	}

	protected static String kv(String key, Object value) {
		return "[" + key + "/" + value + "]";
	}

	/**
	 * Locale.ROOT keeps a dot as the decimal separator, so 0.5 prints as 0.5000 and
	 * comma-separated data stays parsable.
	 */
	protected static String num(float f) {
		return String.format(Locale.ROOT, "%.4f", f);
	}

	/**
	 * String.split drops trailing empty parts, so "1,2," gives 2 parts, not 3. A null data string
	 * throws NullPointerException, which newInstance also treats as failure.
	 */
	protected static String[] split(String data, int n) {
		String[] v = data.split(",");
		if (v.length != n) {
			throw new IllegalArgumentException(data);
		}
		return v;
	}
}
