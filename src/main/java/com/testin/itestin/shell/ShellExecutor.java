/*
 * Runs host commands through sh -c in a given directory, with stderr merged into stdout. A daemon
 * thread pumps output in 4 KB chunks into a receiver while the caller waits up to the timeout. On
 * timeout or interrupt, the process and its descendants are killed. The string variant collects
 * all output and decodes it as UTF-8.
 */
package com.testin.itestin.shell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ShellExecutor {
	static Logger log = Logger.getLogger(ShellExecutor.class);

	public static String executeCommand(String workDir, String command, int timeout)
			throws ShellCommandUnresponsiveException, IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		executeCommand(workDir, command, new IShellOutputReceiver() {
			@Override
			public void addOutput(byte[] data, int offset, int length) {
				out.write(data, offset, length);
			}

			@Override
			public void flush() {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		}, timeout);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	public static void executeCommand(String workDir, String command, final IShellOutputReceiver rcvr, int timeout)
			throws ShellCommandUnresponsiveException, IOException {
		log.info("Execute in " + workDir + ": " + command);
		// Merging stderr lets a single reader drain everything, so the process cannot stall on a
		// full error pipe.
		final Process p = new ProcessBuilder("sh", "-c", command).directory(new File(workDir))
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[4096];
			try (InputStream in = p.getInputStream()) {
				int n;
				while ((n = in.read(buf)) != -1) {
					rcvr.addOutput(buf, 0, n);
					// Cancellation is checked only after a chunk arrives, so a silent process
					// keeps running until the timeout.
					if (rcvr.isCancelled()) {
						kill(p);
						break;
					}
				}
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
			// flush runs once the stream ends, is cancelled or fails to read.
			rcvr.flush();
		}, "ShellExecutor-reader");
		reader.setDaemon(true);
		reader.start();
		try {
			// timeout is in milliseconds. A value of 0 or less throws at once unless the process
			// has already exited.
			if (!p.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				kill(p);
				// Gives the reader up to 2 seconds to drain the closed stream before throwing.
				reader.join(2000);
				throw new ShellCommandUnresponsiveException("Command timed out after " + timeout + " ms: " + command);
			}
			reader.join(2000);
		} catch (InterruptedException e) {
			kill(p);
			throw new IOException(e);
		}
	}

	private static void kill(Process p) {
		// Descendants are killed before the shell itself, since sh -c may run the actual command
		// as a child.
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}

	/**
	 * Collects every line with CRLF endings and never cancels. It uses StringBuffer because lines
	 * arrive on the reader thread.
	 */
	public static class DefaultShellOutputReceiver extends MultiLineReceiver {
		private final StringBuffer output = new StringBuffer();

		@Override
		public void processNewLines(String[] lines) {
			for (String line : lines) {
				output.append(line).append("\r\n");
			}
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		public String getOutput() {
			return output.toString();
		}
	}
}
