/*
 * Starts the monkey tool on the device listening on a fixed device port, forwards a free local
 * port to it, and talks to it over a socket with one-line commands. waitForConnection must run
 * first, because it fills socket, in, out and localPort, which send, close and disConnection then
 * use. disConnection sends quit when a socket is open and otherwise kills the monkey process. It
 * then drops the forward and resets localPort to zero.
 */
package com.android.ddmlib;

import com.testin.itestin.device.DeviceInfo;
import com.testin.itestin.shell.IShellOutputReceiver;
import com.testin.itestin.threadpool.ThreadPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class MonkeyRunner {
	static Logger log = Logger.getLogger(MonkeyRunner.class);

	static final int MONKEY_PORT = 1080;

	private final DeviceInfo deviceInfo;
	private final IShellOutputReceiver receiver;
	private int localPort;
	private Socket socket;
	private BufferedReader in;
	private OutputStream out;

	public MonkeyRunner(DeviceInfo deviceInfo, IShellOutputReceiver receiver) {
		this.deviceInfo = deviceInfo;
		this.receiver = receiver;
	}

	public boolean waitForConnection() {
		// The monkey command is launched on a pool thread, so this method can go on to poll the
		// forwarded port while the shell command runs; the command's output goes to receiver.
		ThreadPool.execute(() -> deviceInfo.getDeviceShell().executeShellCommand("monkey -v --port " + MONKEY_PORT, receiver, 0));
		try {
			localPort = ViewClient.freePort();
			deviceInfo.getDevice().createForward(localPort, MONKEY_PORT);
			// Up to 30 tries 500 ms apart, so at least 15 seconds in all. A try succeeds only when
			// the wake command gets a reply line starting with OK.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(500);
				try {
					socket = new Socket("127.0.0.1", localPort);
					socket.setSoTimeout(10000);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					out = socket.getOutputStream();
					String answer = send("wake");
					if (answer != null && answer.startsWith("OK")) {
						return true;
					}
				} catch (IOException e) {
					log.debug("Monkey not ready: " + e.getMessage());
				}
				// A failed try closes its socket so the next one starts fresh. After the last try
				// socket is null, which makes disConnection kill monkey instead of sending quit.
				close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return false;
	}

	public void disConnection() {
		if (socket != null) {
			try {
				send("quit");
			} catch (IOException e) {
				log.warn(e.getMessage());
			}
		} else {
			deviceInfo.getDeviceShell().kill("monkey");
		}
		close();
		try {
			if (localPort != 0) {
				deviceInfo.getDevice().removeForward(localPort, MONKEY_PORT);
			}
		} catch (Exception e) {
			log.warn(e.getMessage());
		}
		localPort = 0;
	}

	/**
	 * Writes one newline-terminated command and blocks for one reply line, up to the 10 second
	 * socket timeout. It returns null if monkey closed the stream.
	 */
	private String send(String command) throws IOException {
		out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		return in.readLine();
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
