/*
 * Client for an on-device agent reached through a forwarded local port, using a line protocol.
 * DUMP returns a length line followed by that many bytes of window XML, CMD returns OK or an error
 * line, and QUIT ends the session. start opens the connection lazily and stop reuses it. The
 * public methods that touch the socket are synchronized on the instance, so requests do not
 * interleave. Any request failure goes through fail, which closes the socket, so start must run
 * again before the next request; the forward and localPort stay until stop.
 */
package com.android.ddmlib;

import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.os.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ViewClient {
	static Logger log = Logger.getLogger(ViewClient.class);

	static final int AGENT_PORT = 9008;

	private final DeviceInfo deviceInfo;
	private int localPort;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	public ViewClient(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	/**
	 * Asks the OS for an unused port by binding port 0, then releases the socket at once and
	 * returns the number.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public synchronized boolean isRunning() {
		return socket != null;
	}

	public synchronized boolean start() {
		if (socket != null) {
			return true;
		}
		try {
			// The forward is made once and kept across reconnects. localPort is set only after
			// createForward succeeds, so a failed forward is tried again on the next start.
			if (localPort == 0) {
				int port = freePort();
				deviceInfo.getDevice().createForward(port, AGENT_PORT);
				localPort = port;
			}
			socket = new Socket("127.0.0.1", localPort);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			// A short 200 ms read probes the link. A timeout means the connection is open and the
			// agent is idle, while end of stream means nothing on the device side accepted it,
			// which counts as failure.
			socket.setSoTimeout(200);
			try {
				if (in.read() < 0) {
					throw new EOFException("agent is not listening");
				}
			} catch (SocketTimeoutException e) {
				// connected and idle: the agent is there
			}
			// Normal requests then wait up to 60 seconds for a reply.
			socket.setSoTimeout(60000);
			return true;
		} catch (Exception e) {
			log.debug("Agent not ready: " + e.getMessage());
			close();
			return false;
		}
	}

	/**
	 * start is called first so QUIT can still reach the agent after a failed request has closed
	 * the socket.
	 */
	public synchronized void stop() {
		if (start()) {
			try {
				send("QUIT");
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
		}
		close();
		try {
			if (localPort != 0) {
				deviceInfo.getDevice().removeForward(localPort, AGENT_PORT);
			}
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		localPort = 0;
	}

	public Message fetchWindowInfo() {
		return fetchWindowInfo("");
	}

	public synchronized Message fetchWindowInfo(String md5) {
		Message msg = new Message();
		try {
			send("DUMP " + md5);
			// The agent's first line gives the byte count, and exactly that many bytes are read.
			// For example, 1234 reads 1234 bytes of XML, while 0 reads nothing and sets the
			// content to "0".
			int n = Integer.parseInt(readLine());
			byte[] xml = new byte[n];
			in.readFully(xml);
			msg.setContent(n == 0 ? "0" : new String(xml, StandardCharsets.UTF_8));
		} catch (Exception e) {
			fail(msg, e);
		}
		return msg;
	}

	public synchronized Message runCmd(String expr) {
		Message msg = new Message();
		try {
			send("CMD " + expr);
			String answer = readLine();
			// Any reply other than exactly OK is an error with status 20, and a leading ERR plus
			// whitespace is removed, so "ERR no such view" gives "no such view".
			if (!answer.equals("OK")) {
				msg.setStatus(20);
				msg.setContent(answer.replaceFirst("^ERR\\s*", ""));
			}
		} catch (Exception e) {
			fail(msg, e);
		}
		return msg;
	}

	private void send(String line) throws IOException {
		if (socket == null) {
			throw new IOException("view client is not started");
		}
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Reads raw bytes up to the newline and decodes them only afterwards as UTF-8, so multi-byte
	 * characters are not split. It reads from the same buffered stream that readFully uses, so no
	 * reply bytes are lost between the length line and the XML. trim removes a trailing carriage
	 * return.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException("agent closed the connection");
			}
			buf.write(c);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Status 20 marks failure for callers. Closing drops a connection whose reply may be half
	 * read, so the next request starts on a fresh stream after start.
	 */
	private void fail(Message msg, Exception e) {
		log.warn("View client request failed: " + e.getMessage());
		msg.setStatus(20);
		msg.setContent(e.getMessage());
		close();
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			log.warn(e.getMessage());
		}
		socket = null;
	}
}
