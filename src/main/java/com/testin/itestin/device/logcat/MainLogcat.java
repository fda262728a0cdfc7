/*
 * Streams device logcat lines for one tag at a chosen level to a listener, on a pool thread. Each
 * startLog replaces the session token, which cancels any earlier stream, and stopLog clears it.
 * The exit callback fires only if the stream ended while it was still the current one.
 */
package com.testin.itestin.device.logcat;

import com.testin.itestin.device.IDeviceShell;
import com.testin.itestin.os.Message;
import com.testin.itestin.shell.MultiLineReceiver;
import com.testin.itestin.threadpool.ThreadPool;

public class MainLogcat {
	private final IDeviceShell shell;
	private volatile Object session;

	public MainLogcat(IDeviceShell shell) {
		this.shell = shell;
	}

	public Message clearLog() {
		return shell.executeShellCommand("logcat -c", 10000);
	}

	public void startLog(IDeviceShell.LogcatLevel level, String filter, final IDeviceShell.ILogcatListener listener) {
		final Object me = session = new Object();
		// Shows only the given tag at the first letter of the level and silences every other tag,
		// e.g. filter MyTag with a level named DEBUG gives "MyTag:D '*:S'".
		final String command = String.format("logcat -v brief %s:%s '*:S'", filter, level.name().charAt(0));
		ThreadPool.execute(() -> {
			Message msg = shell.executeShellCommand(command, new MultiLineReceiver() {
				@Override
				public void processNewLines(String[] lines) {
					for (String line : lines) {
						// Empty lines are dropped.
						if (line.length() > 0) {
							listener.mainLog(line);
						}
					}
				}

				@Override
				public boolean isCancelled() {
					return session != me;
				}
			}, 0);
			if (session == me) {
				listener.onMainLogExit(msg.getStatus());
			}
		});
	}

	public void stopLog() {
		session = null;
	}
}
