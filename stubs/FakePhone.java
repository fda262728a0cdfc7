// Stand-in for an Android phone behind an adb server: a fake adb server on 127.0.0.1:5037 serving one fake phone
// (serial fakephone01, SDK 19 / 4.4.2, 480x800) to ddmlib and Debian's adb client. Run from the repository root:
// java stubs/FakePhone.java   (needs aapt on PATH to read installed APKs)
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;
import java.util.zip.*;

public class FakePhone {
	static final String SERIAL = "fakephone01", TESTER = "com.testin.itestin.tester", IME = "com.android.im/.SoftKeyboard";
	static final String R = "T-E-S-T-IN-ROBOTIUM: ", ROOT = "/android.widget.FrameLayout:0/android.widget.LinearLayout:0/";
	/**
	 * STAT and LIST report this single startup time as the modification time of every file and
	 * directory, unlike a real device, which keeps each file's own time.
	 */
	static final int W = 480, H = 800, TIME = (int) (System.currentTimeMillis() / 1000);
	static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
	static final Map<String, byte[]> files = new TreeMap<>();
	static final Set<String> dirs = new TreeSet<>(List.of("/", "/data", "/data/local", "/data/local/tmp", "/data/app", "/sdcard", "/system", "/system/bin", "/dev", "/dev/input"));
	static final Map<String, App> apps = new LinkedHashMap<>();
	static final Map<Integer, Proc> procs = new java.util.concurrent.ConcurrentSkipListMap<>();
	static final Map<Integer, Service> services = new ConcurrentHashMap<>();
	static final Map<Integer, ServerSocket> forwards = new ConcurrentHashMap<>();
	static final Feed logcat = new Feed(), events = new Feed(), activity = new Feed();
	static final Map<String, String> PROPS = new LinkedHashMap<>(), ENV = new HashMap<>(), LABELS = new HashMap<>();
	static final Map<String, Integer> KEYS = Map.of("HOME", 3, "BACK", 4, "MENU", 82, "DEL", 67, "ENTER", 66, "SEARCH", 84, "CAMERA", 27, "DPAD_LEFT", 21, "DPAD_CENTER", 23);
	static final Pattern EXPR = Pattern.compile("(\\w+):(\\w+)((\\[[^\\]]*\\])*)\\s*"), KV = Pattern.compile("\\[([^/\\]]*)/([^\\]]*)\\]");
	static final long BOOT = System.nanoTime() - 1000_000_000_000L;
	static final String INPUT_DEVICES = "add device 1: /dev/input/event1\n  name:     \"fake_touchscreen\"\n  events:\n"
			+ "    KEY (0001): BTN_TOUCH\n"
			+ "    ABS (0003): ABS_MT_SLOT           : value 0, min 0, max 9, fuzz 0, flat 0, resolution 0\n"
			+ "                ABS_MT_TOUCH_MAJOR    : value 0, min 0, max 255, fuzz 0, flat 0, resolution 0\n"
			+ "                ABS_MT_POSITION_X     : value 0, min 0, max 479, fuzz 0, flat 0, resolution 0\n"
			+ "                ABS_MT_POSITION_Y     : value 0, min 0, max 799, fuzz 0, flat 0, resolution 0\n"
			+ "                ABS_MT_TRACKING_ID    : value 0, min 0, max 65535, fuzz 0, flat 0, resolution 0\n"
			+ "                ABS_MT_PRESSURE       : value 0, min 0, max 255, fuzz 0, flat 0, resolution 0\n"
			+ "  input props:\n    INPUT_PROP_DIRECT\n"
			+ "add device 2: /dev/input/event0\n  name:     \"fake_keys\"\n  events:\n"
			+ "    KEY (0001): KEY_HOME              KEY_MENU              KEY_BACK\n  input props:\n    <none>";
	static final List<OutputStream> trackers = new java.util.concurrent.CopyOnWriteArrayList<>();
	static volatile boolean plugged = true;
	static App front, instTarget;
	static String ime = "";
	static int pids = 1000, fx, fy, sx, sy, finger;
	static boolean fingerDown;

	interface Service {
		void serve(Socket s) throws Exception;
	}

	interface Task {
		void run() throws Exception;
	}

	static class Proc {
		int pid;
		String name;
		volatile boolean dead;
		List<Closeable> socks = new ArrayList<>();
	}

	static class App {
		String pkg, label, act, path, text = "", status = "";
		Proc proc;
		boolean checked, finished;
		int clicks;

		void reset() {
			text = "";
			checked = finished = false;
			clicks = 0;
			status("Clicks 0");
		}

		void status(String s) {
			status = s;
			if (proc != null) {
				log(proc, "T-I-S-Event: {\"type\":\"assert\",\"tag\":\"" + s + "\"}");
			}
		}
	}

	// one widget of the screen: k = T title, E edit, C check box, B button, S status, L launcher item
	static class V {
		char k;
		String cls, text, id, xpath;
		int x1, y1, x2, y2;
		boolean on;
		App app;

		V(char k, String cls, String text, String id, int x1, int y1, int x2, int y2) {
			this.k = k;
			this.cls = cls;
			this.text = text;
			this.id = id;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}

	// a growing list of lines read from a position; clear() keeps positions valid
	static class Feed {
		List<String> l = new ArrayList<>();
		int base;

		synchronized void add(String s) {
			l.add(s);
		}

		synchronized void clear() {
			base += l.size();
			l.clear();
		}

		synchronized int end() {
			return base + l.size();
		}

		synchronized List<String> from(int[] p) {
			List<String> r = new ArrayList<>(l.subList(Math.max(0, Math.min(p[0] - base, l.size())), l.size()));
			p[0] = base + l.size();
			return r;
		}
	}

	// one shell session: lines end with \r\n like a phone's legacy shell service
	static class Sh {
		OutputStream o;
		volatile boolean closed;

		Sh(OutputStream o) {
			this.o = o;
		}

		synchronized void p(String s) {
			try {
				o.write((s.replace("\n", "\r\n") + "\r\n").getBytes(UTF8));
				o.flush();
			} catch (IOException e) {
				closed = true;
			}
		}

		boolean live() {
			nap(50);
			return !closed;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] p = { "ro.build.version.sdk", "19", "ro.build.version.release", "4.4.2", "ro.build.version.codename", "REL",
				"ro.product.brand", "Fake", "ro.product.manufacturer", "Fake", "ro.product.model", "FakePhone", "ro.product.name", "fakephone",
				"ro.product.device", "fakephone", "ro.product.cpu.abi", "armeabi-v7a", "ro.serialno", SERIAL, "ro.sf.lcd_density", "240",
				"ro.build.characteristics", "default", "persist.sys.language", "zh", "persist.sys.country", "CN" };
		for (int i = 0; i < p.length; i += 2) {
			PROPS.put(p[i], p[i + 1]);
		}
		ENV.putAll(Map.of("EXTERNAL_STORAGE", "/sdcard", "ANDROID_DATA", "/data", "ANDROID_ROOT", "/system", "ASEC_MOUNTPOINT", "/mnt/asec"));
		for (String s : ("t0=EV_SYN t1=EV_KEY t3=EV_ABS 0:0=SYN_REPORT 1:102=KEY_HOME 1:139=KEY_MENU 1:158=KEY_BACK 1:330=BTN_TOUCH 3:47=ABS_MT_SLOT "
				+ "3:48=ABS_MT_TOUCH_MAJOR 3:53=ABS_MT_POSITION_X 3:54=ABS_MT_POSITION_Y 3:57=ABS_MT_TRACKING_ID 3:58=ABS_MT_PRESSURE").split(" ")) {
			LABELS.put(s.split("=")[0], s.split("=")[1]);
		}
		spawn(1, "/init");
		spawn(130, "zygote");
		spawn(512, "system_server");
		spawn(700, "com.android.launcher");
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", 5037));
		System.out.println("FakePhone: adb server on 127.0.0.1:5037, device " + SERIAL);
		while (true) {
			Socket s = ss.accept();
			go(() -> adb(s));
		}
	}

	static void go(Task t) {
		Thread th = new Thread(() -> {
			try {
				t.run();
			} catch (Exception e) {
				// the peer went away
			}
		});
		th.setDaemon(true);
		th.start();
	}

	static void nap(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- adb server: host services, then one device service per connection

	static void adb(Socket s) throws Exception {
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (true) {
				byte[] h = in.readNBytes(4);
				if (h.length < 4) {
					return;
				}
				String r = new String(in.readNBytes(Integer.parseInt(new String(h), 16)), UTF8);
				Matcher m;
				if (r.startsWith("host")) {
					String c = r.replaceFirst("^host(-serial:[^:]+|-transport-id:\\d+|-usb|-local)?:", "");
					if (c.equals("version")) {
						ok(out, "0029");
					} else if (c.equals("kill")) {
						w(out, "OKAY");
						System.exit(0);
					} else if (c.equals("devices")) {
						ok(out, SERIAL + "\tdevice\n");
					} else if (c.equals("devices-l")) {
						ok(out, SERIAL + "            device product:fakephone model:FakePhone device:fakephone transport_id:1\n");
					} else if (c.equals("track-devices")) {
						synchronized (trackers) {
							ok(out, plugged ? SERIAL + "\tdevice\n" : "");
							trackers.add(out);
						}
						while (in.read() >= 0) {
						}
						trackers.remove(out);
					} else if (c.startsWith("fake-plug:")) { // test control: fake-plug:0 unplugs the phone, fake-plug:1 plugs it back
						synchronized (trackers) {
							plugged = c.endsWith("1");
							for (OutputStream o : trackers) {
								w(o, plugged ? String.format("%04x", SERIAL.length() + 8) + SERIAL + "\tdevice\n" : "0000");
							}
						}
						w(out, "OKAY");
					} else if (c.endsWith("features")) {
						ok(out, "");
					} else if (c.equals("get-state")) {
						ok(out, "device");
					} else if (c.equals("get-serialno")) {
						ok(out, SERIAL);
					} else if (c.matches("transport(-any|-usb|-local|-id:1|:" + SERIAL + ")")) {
						w(out, "OKAY");
						continue;
					} else if (c.matches("tport:(any|usb|local|serial:" + SERIAL + ")")) {
						w(out, "OKAY");
						out.write(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 });
						out.flush();
						continue;
					} else if (c.startsWith("transport") || c.startsWith("tport")) {
						fail(out, "device '" + c.replaceFirst(".*:", "") + "' not found");
					} else if ((m = Pattern.compile("forward:(norebind:)?tcp:(\\d+);tcp:(\\d+)").matcher(c)).matches()) {
						forward(out, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
					} else if ((m = Pattern.compile("killforward:tcp:(\\d+)").matcher(c)).matches()) {
						ServerSocket f = forwards.remove(Integer.parseInt(m.group(1)));
						close(f);
						if (f == null) {
							fail(out, "listener 'tcp:" + m.group(1) + "' not found");
						} else {
							w(out, "OKAYOKAY");
						}
					} else if (c.equals("killforward-all")) {
						forwards.values().forEach(FakePhone::close);
						forwards.clear();
						w(out, "OKAYOKAY");
					} else {
						fail(out, "unknown host service");
					}
				} else if (r.startsWith("shell:") || r.startsWith("exec:")) {
					w(out, "OKAY");
					shell(in, out, r.substring(r.indexOf(':') + 1));
				} else if (r.equals("sync:")) {
					w(out, "OKAY");
					sync(in, out);
				} else if (r.equals("framebuffer:")) {
					w(out, "OKAY");
					framebuffer(in, out);
				} else if (r.equals("track-jdwp")) {
					ok(out, "");
					while (in.read() >= 0) {
					}
				} else {
					fail(out, "closed");
				}
				return;
			}
		}
	}

	static void w(OutputStream o, String s) throws IOException {
		o.write(s.getBytes(UTF8));
		o.flush();
	}

	static void ok(OutputStream o, String s) throws IOException {
		w(o, "OKAY" + String.format("%04x", s.getBytes(UTF8).length) + s);
	}

	static void fail(OutputStream o, String s) throws IOException {
		w(o, "FAIL" + String.format("%04x", s.getBytes(UTF8).length) + s);
	}

	static byte[] pk(String id, int... v) {
		ByteBuffer b = ByteBuffer.allocate(id.length() + 4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(id.getBytes(UTF8));
		for (int x : v) {
			b.putInt(x);
		}
		return b.array();
	}

	// joins each connection to 127.0.0.1:l with the phone's service on port r (closed when nothing listens there)
	static void forward(OutputStream out, int l, int r) throws IOException {
		close(forwards.remove(l));
		ServerSocket ss = new ServerSocket();
		try {
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress("127.0.0.1", l));
		} catch (IOException e) {
			fail(out, "cannot bind listener: " + e.getMessage());
			return;
		}
		forwards.put(l, ss);
		w(out, "OKAYOKAY");
		go(() -> {
			while (true) {
				Socket c = ss.accept();
				Service v = services.get(r);
				if (v == null) {
					c.close();
				} else {
					go(() -> {
						try (c) {
							v.serve(c);
						}
					});
				}
			}
		});
	}

	static void sync(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] h = in.readNBytes(8);
			String id = h.length < 8 ? "QUIT" : new String(h, 0, 4, UTF8);
			if (id.equals("QUIT")) {
				return;
			}
			String p = new String(in.readNBytes(le(h)), UTF8);
			if (id.equals("STAT")) {
				byte[] f = file(p);
				out.write(pk("STAT", f != null ? 0100644 : isDir(p) ? 040755 : 0, f != null ? f.length : 0, f != null || isDir(p) ? TIME : 0));
			} else if (id.equals("LIST")) {
				for (String c : children(p)) {
					byte[] f = file(c), n = c.substring(c.lastIndexOf('/') + 1).getBytes(UTF8);
					out.write(pk("DENT", f != null ? 0100644 : 040755, f != null ? f.length : 0, TIME, n.length));
					out.write(n);
				}
				out.write(pk("DONE", 0, 0, 0, 0));
			} else if (id.equals("SEND")) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				while (true) {
					byte[] d = in.readNBytes(8);
					if (d.length < 8 || !new String(d, 0, 4, UTF8).equals("DATA")) {
						break;
					}
					b.write(in.readNBytes(le(d)));
				}
				// The file mode after the last comma of the SEND path is dropped. The modification
				// time carried by DONE is read and ignored.
				put(p.substring(0, p.lastIndexOf(',')), b.toByteArray());
				out.write(pk("OKAY", 0));
			} else if (id.equals("RECV")) {
				byte[] f = file(p);
				if (f == null) {
					byte[] m = "No such file or directory".getBytes(UTF8);
					out.write(pk("FAIL", m.length));
					out.write(m);
				} else {
					for (int i = 0; i < f.length; i += 65536) {
						out.write(pk("DATA", Math.min(65536, f.length - i)));
						out.write(f, i, Math.min(65536, f.length - i));
					}
					out.write(pk("DONE", 0));
				}
			} else {
				return;
			}
			out.flush();
		}
	}

	static int le(byte[] h) {
		return ByteBuffer.wrap(h, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	// version 1 header (bpp, size, width, height, red, blue, green, alpha offset/length), a nudge byte, then RGBA pixels
	static void framebuffer(InputStream in, OutputStream out) throws IOException {
		int[] px = render().getRGB(0, 0, W, H, null, 0, W);
		byte[] d = new byte[px.length * 4];
		for (int i = 0; i < px.length; i++) {
			d[4 * i] = (byte) (px[i] >> 16);
			d[4 * i + 1] = (byte) (px[i] >> 8);
			d[4 * i + 2] = (byte) px[i];
			d[4 * i + 3] = (byte) (px[i] >>> 24);
		}
		out.write(pk("", 1, 32, d.length, W, H, 0, 8, 16, 8, 8, 8, 24, 8));
		out.flush();
		in.read();
		out.write(d);
		out.flush();
	}

	// ---- the phone's files

	static String norm(String p) {
		p = p.replaceAll("/+", "/");
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	static synchronized byte[] file(String p) {
		return files.get(norm(p));
	}

	static synchronized boolean isDir(String p) {
		return dirs.contains(norm(p));
	}

	static synchronized void put(String p, byte[] b) {
		p = norm(p);
		files.put(p, b);
		for (String d = p; d.lastIndexOf('/') > 0;) {
			dirs.add(d = d.substring(0, d.lastIndexOf('/')));
		}
	}

	static synchronized List<String> children(String p) {
		List<String> r = new ArrayList<>();
		String d = norm(p).equals("/") ? "/" : norm(p) + "/";
		TreeSet<String> all = new TreeSet<>(files.keySet());
		all.addAll(dirs);
		for (String f : all) {
			if (f.startsWith(d) && f.length() > d.length() && f.indexOf('/', d.length()) < 0) {
				r.add(f);
			}
		}
		return r;
	}

	// ---- processes, apps and the screen

	static synchronized Proc spawn(int pid, String name) {
		Proc p = new Proc();
		p.pid = pid > 0 ? pid : pids++;
		p.name = name;
		procs.put(p.pid, p);
		return p;
	}

	static synchronized void end(Proc p) {
		p.dead = true;
		procs.remove(p.pid);
		p.socks.forEach(FakePhone::close);
	}

	static synchronized void kill(Proc p) {
		for (App a : apps.values()) {
			if (a.proc == p) {
				stop(a);
				return;
			}
		}
		end(p);
	}

	static void log(Proc p, String msg) {
		logcat.add(String.format("I/iTestin(%5d): %s", p.pid, msg));
	}

	static synchronized void start(App a) {
		if (a.proc == null) {
			a.proc = spawn(0, a.pkg);
			a.finished = true;
		}
		if (a.finished) {
			a.reset();
		}
		setFront(a, true);
	}

	static synchronized void stop(App a) {
		if (a.proc != null) {
			end(a.proc);
			a.proc = null;
		}
		if (front == a) {
			setFront(null, false);
		}
	}

	static synchronized void forceStop(String pkg) {
		if (apps.containsKey(pkg)) {
			stop(apps.get(pkg));
		}
		if (pkg.equals(TESTER) && instTarget != null) {
			stop(instTarget);
		}
	}

	// what a monkey with -v prints when the app in front changes
	static synchronized void setFront(App a, boolean start) {
		if (a == front) {
			return;
		}
		front = a;
		if (a != null && start) {
			activity.add("    // Allowing start of Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] cmp="
					+ a.pkg + "/" + a.act + " } in package " + a.pkg);
		}
		activity.add("    // activityResuming(" + (a == null ? "com.android.launcher" : a.pkg) + ")");
	}

	static synchronized List<V> screen() {
		List<V> l = new ArrayList<>();
		App a = front;
		if (a == null) {
			for (App b : apps.values()) {
				if (b.act != null) {
					int i = l.size(), x = 20 + i % 3 * 150, y = 70 + i / 3 * 150;
					V v = new V('L', "android.widget.TextView", b.label, "com.android.launcher:id/app", x, y, x + 140, y + 140);
					v.app = b;
					l.add(v);
				}
			}
		} else {
			String id = a.pkg + ":id/";
			l.add(new V('T', "android.widget.TextView", a.label, id + "title", 0, 40, W, 120));
			l.add(new V('E', "android.widget.EditText", a.text, id + "edit", 20, 150, 460, 230));
			l.add(new V('C', "android.widget.CheckBox", "Check me", id + "check", 20, 260, 460, 330));
			l.add(new V('B', "android.widget.Button", "Click me", id + "button", 20, 360, 460, 440));
			l.add(new V('S', "android.widget.TextView", a.status, id + "status", 20, 470, 460, 530));
			l.get(2).on = a.checked;
		}
		for (int i = 0; i < l.size(); i++) {
			l.get(i).xpath = ROOT + l.get(i).cls + ":" + i;
		}
		return l;
	}

	static synchronized String xml() {
		String pkg = front == null ? "com.android.launcher" : front.pkg;
		StringBuilder b = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">");
		V f = new V('F', "android.widget.FrameLayout", "", "", 0, 0, W, H), ll = new V('F', "android.widget.LinearLayout", "", "", 0, 40, W, H);
		f.xpath = "/android.widget.FrameLayout:0";
		ll.xpath = ROOT.substring(0, ROOT.length() - 1);
		node(b, f, 0, pkg).append('>');
		node(b, ll, 0, pkg).append('>');
		List<V> l = screen();
		for (int i = 0; i < l.size(); i++) {
			node(b, l.get(i), i, pkg).append("/>");
		}
		return b.append("</node></node></hierarchy>").toString();
	}

	static StringBuilder node(StringBuilder b, V v, int i, String pkg) {
		boolean click = "ECBL".indexOf(v.k) >= 0, focus = "ECB".indexOf(v.k) >= 0;
		return b.append("<node index=\"").append(i).append("\" text=\"").append(esc(v.text)).append("\" resource-id=\"").append(v.id)
				.append("\" class=\"").append(v.cls).append("\" package=\"").append(pkg).append("\" content-desc=\"\" checkable=\"").append(v.k == 'C')
				.append("\" checked=\"").append(v.on).append("\" clickable=\"").append(click).append("\" enabled=\"true\" focusable=\"").append(focus)
				.append("\" focused=\"").append(v.k == 'E').append("\" scrollable=\"false\" long-clickable=\"false\" password=\"false\" selected=\"false\" editable=\"")
				.append(v.k == 'E').append("\" xpath=\"").append(v.xpath).append("\" bounds=\"[").append(v.x1).append(',').append(v.y1).append("][")
				.append(v.x2).append(',').append(v.y2).append("]\"");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static synchronized BufferedImage render() {
		BufferedImage im = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(front == null ? new Color(0x2d4f7c) : Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, W, 40);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
		g.setColor(Color.WHITE);
		// The status bar always shows 12:00 instead of the time of day.
		g.drawString("12:00", 400, 30);
		for (V v : screen()) {
			int w = v.x2 - v.x1, h = v.y2 - v.y1;
			String t = v.text;
			Color fg = Color.BLACK;
			if (v.k == 'T') {
				g.setColor(new Color(0x3366aa));
				g.fillRect(v.x1, v.y1, w, h);
				fg = Color.WHITE;
			} else if (v.k == 'E') {
				g.setColor(Color.GRAY);
				g.drawRect(v.x1, v.y1, w, h);
				if (t.isEmpty()) {
					t = "Type here";
					fg = Color.LIGHT_GRAY;
				}
			} else if (v.k == 'C') {
				g.setColor(Color.DARK_GRAY);
				g.drawRect(v.x1 + 5, v.y1 + 15, 40, 40);
				if (v.on) {
					g.setColor(new Color(0x33aa33));
					g.fillRect(v.x1 + 10, v.y1 + 20, 31, 31);
				}
			} else if (v.k == 'B') {
				g.setColor(new Color(0xdddddd));
				g.fillRoundRect(v.x1, v.y1, w, h, 16, 16);
			} else if (v.k == 'L') {
				g.setColor(new Color(255, 255, 255, 70));
				g.fillRoundRect(v.x1, v.y1, w, h, 20, 20);
				fg = Color.WHITE;
			}
			g.setColor(fg);
			int tw = g.getFontMetrics().stringWidth(t);
			g.drawString(t, v.k == 'B' || v.k == 'L' ? v.x1 + (w - tw) / 2 : v.x1 + (v.k == 'C' ? 60 : 15), v.y1 + h / 2 + 9);
		}
		g.dispose();
		return im;
	}

	static synchronized void tap(int x, int y) {
		for (V v : screen()) {
			if (x >= v.x1 && x < v.x2 && y >= v.y1 && y < v.y2) {
				press(v);
				return;
			}
		}
	}

	static synchronized void press(V v) {
		App a = front;
		if (v.k == 'L') {
			start(v.app);
		} else if (a != null && v.k == 'C') {
			a.checked = !a.checked;
		} else if (a != null && v.k == 'B') {
			a.status("Clicks " + ++a.clicks);
		}
	}

	/**
	 * Only a drag shorter than 20 pixels on both axes acts, as a tap at its start point. A longer
	 * swipe changes nothing, since nothing on this screen scrolls or drags.
	 */
	static void swipe(float x1, float y1, float x2, float y2) {
		if (Math.abs(x2 - x1) < 20 && Math.abs(y2 - y1) < 20) {
			tap((int) x1, (int) y1);
		}
	}

	static synchronized void key(int k) {
		App a = front;
		if (a == null) {
			return;
		}
		if (k == 4) {
			a.finished = true;
			setFront(null, false);
		} else if (k == 3) {
			setFront(null, false);
		} else if (k == 67 && !a.text.isEmpty()) {
			a.text = a.text.substring(0, a.text.length() - 1);
		}
	}

	/**
	 * Only the nine names in KEYS are known; any other name gives 0, which key() ignores. A real
	 * input keyevent accepts every KEYCODE_ name.
	 */
	static int keyCode(String s) {
		return s.matches("\\d+") ? Integer.parseInt(s) : KEYS.getOrDefault(s.replace("KEYCODE_", ""), 0);
	}

	static synchronized void type(String s) {
		if (front != null && s != null) {
			front.text += s;
		}
	}

	static synchronized V find(Map<String, String> k) {
		List<V> l = screen();
		for (V v : l) {
			if (v.xpath.equals(k.get("xpath"))) {
				return v;
			}
		}
		for (V v : l) {
			if (v.cls.equals(k.get("class")) && v.text.equals(k.getOrDefault("wtext", ""))) {
				return v;
			}
		}
		for (V v : l) {
			if ((v.x1 + "," + v.y1 + "," + v.x2 + "," + v.y2).equals(k.get("bounds"))) {
				return v;
			}
		}
		return null;
	}

	// runs one TestAction expr() line on the screen: null when done, else why not
	static String act(String e) {
		try {
			Matcher m = EXPR.matcher(e.trim());
			if (!m.matches()) {
				return "bad action " + e;
			}
			String t = m.group(1), rule = m.group(2);
			Map<String, String> k = new HashMap<>();
			for (Matcher g = KV.matcher(m.group(3)); g.find();) {
				k.put(g.group(1), g.group(2));
			}
			String text = k.getOrDefault("text", "");
			switch (t) {
			case "click":
			case "drag":
			case "check":
			case "inputtext":
				V v = find(k);
				if (v == null) {
					return "widget not found";
				}
				synchronized (FakePhone.class) {
					if (t.equals("click")) {
						press(v);
						if (rule.equals("doubleaction")) {
							press(v);
						}
					} else if (t.equals("check")) {
						if (v.k != 'C') {
							return "widget not checkable";
						}
						front.checked = rule.equals("check");
					} else if (t.equals("inputtext")) {
						if (v.k != 'E') {
							return "widget not editable";
						}
						front.text = rule.equals("randomtext") ? new BigInteger(5 * Integer.parseInt(text), new Random()).toString(32) : text;
					}
				}
				return null;
			case "assertfor":
				long end = System.currentTimeMillis() + Long.parseLong(k.getOrDefault("timeout", "30000"));
				while (true) {
					V a = find(k);
					if (a != null && (rule.equals("waitwidget") || a.text.equals(text))) {
						return null;
					}
					if (System.currentTimeMillis() > end) {
						return a == null ? "widget not found" : "text is '" + a.text + "'";
					}
					nap(200);
				}
			case "inputkey":
			case "remote_key":
				key(keyCode(k.getOrDefault("keycode", "")));
				return null;
			case "remote_type":
				type(text);
				return null;
			case "remote_touch":
			case "local_touch":
			case "remote_drag":
			case "local_drag":
				String[] d = k.getOrDefault("data", "").split(",");
				if (d.length == 3) {
					tap((int) (Float.parseFloat(d[1]) * W), (int) (Float.parseFloat(d[2]) * H));
				} else {
					swipe(Float.parseFloat(d[1]) * W, Float.parseFloat(d[3]) * H, Float.parseFloat(d[2]) * W, Float.parseFloat(d[4]) * H);
				}
				return null;
			case "sleep":
				nap(Long.parseLong(k.getOrDefault("time", "0")));
				return null;
			case "screenshot":
			case "note":
				return null;
			default:
				return "unknown action " + t;
			}
		} catch (Exception x) {
			return x.toString();
		}
	}

	// ---- the shell

	static void shell(InputStream in, OutputStream out, String cmd) throws Exception {
		Sh sh = new Sh(out);
		// Standard input is read only to notice the client closing. Unlike a real shell service,
		// nothing sent on it reaches the command.
		go(() -> {
			while (in.read() >= 0) {
			}
			sh.closed = true;
		});
		for (List<String> c : parse(cmd)) {
			for (int i = c.size() - 1; i >= 0; i--) {
				// Redirections such as >file or 2>&1, together with a separate target word, are
				// dropped rather than applied, so all output still comes back on the connection.
				if (c.get(i).matches("\\d*[<>].*")) {
					if (c.get(i).matches("\\d*[<>]+") && i + 1 < c.size()) {
						c.remove(i + 1);
					}
					c.remove(i);
				}
			}
			if (!c.isEmpty()) {
				run(sh, c.toArray(new String[0]));
			}
		}
	}

	// sh-style words: quotes, backslashes, $VAR, and ; && || between commands
	static List<List<String>> parse(String s) {
		List<List<String>> cmds = new ArrayList<>();
		List<String> cur = new ArrayList<>();
		StringBuilder t = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') {
				int j = s.indexOf('\'', i + 1);
				j = j < 0 ? s.length() : j;
				t = (t == null ? new StringBuilder() : t).append(s, i + 1, j);
				i = j;
			} else if (c == '"') {
				t = t == null ? new StringBuilder() : t;
				for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
					c = s.charAt(i);
					if (c == '\\' && i + 1 < s.length() && "\"\\$`".indexOf(s.charAt(i + 1)) >= 0) {
						t.append(s.charAt(++i));
					} else if (c == '$') {
						i = var(s, i, t);
					} else {
						t.append(c);
					}
				}
			} else if (c == '\\' && i + 1 < s.length()) {
				t = (t == null ? new StringBuilder() : t).append(s.charAt(++i));
			} else if (c == '$') {
				i = var(s, i, t = t == null ? new StringBuilder() : t);
			} else if (Character.isWhitespace(c) || c == ';' || c == '&' || c == '|') {
				if (t != null) {
					cur.add(t.toString());
				}
				t = null;
				if (!Character.isWhitespace(c) && !cur.isEmpty()) {
					cmds.add(cur);
					cur = new ArrayList<>();
				}
			} else {
				t = (t == null ? new StringBuilder() : t).append(c);
			}
		}
		if (t != null) {
			cur.add(t.toString());
		}
		if (!cur.isEmpty()) {
			cmds.add(cur);
		}
		return cmds;
	}

	static int var(String s, int i, StringBuilder t) {
		int j = i + 1;
		while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) {
			j++;
		}
		String n = s.substring(i + 1, j);
		t.append(n.isEmpty() ? "$" : ENV.getOrDefault(n, ""));
		return j - 1;
	}

	static String opt(String[] a, String k) {
		int i = Arrays.asList(a).indexOf(k);
		return i >= 0 && i + 1 < a.length ? a[i + 1] : null;
	}

	static void run(Sh sh, String[] a) throws Exception {
		String c = a[0], a1 = a.length > 1 ? a[1] : "", last = a[a.length - 1];
		switch (c) {
		case "getprop":
			if (a.length > 1) {
				sh.p(PROPS.getOrDefault(a1, ""));
			} else {
				PROPS.forEach((k, v) -> sh.p("[" + k + "]: [" + v + "]"));
			}
			break;
		case "echo":
			sh.p(String.join(" ", Arrays.copyOfRange(a, 1, a.length)));
			break;
		case "dumpsys":
			// Only the window service is known; any other name gets this message, although a real
			// phone offers many more services.
			if (a1.equals("window")) {
				App f = front;
				sh.p("WINDOW MANAGER POLICY STATE (dumpsys window policy)\n    mPortraitRotation=0 mUpsideDownRotation=2\n    mLandscapeRotation=1 mSeascapeRotation=3\n"
						+ "    mStable=(0,0)-(" + W + "," + H + ")\n    mStableFullscreen=(0,0)-(" + W + "," + H + ")\nWINDOW MANAGER WINDOWS (dumpsys window windows)\n"
						+ "  mCurrentFocus=Window{42a0 u0 " + (f == null ? "com.android.launcher/com.android.launcher2.Launcher" : f.pkg + "/" + f.act) + "}\n"
						+ "  mRotation=0 mAltOrientation=false");
			} else {
				sh.p("Can't find service: " + a1);
			}
			break;
		case "cat":
			for (int i = 1; i < a.length; i++) {
				byte[] f = file(a[i]);
				sh.p(f == null ? "cat: " + a[i] + ": No such file or directory" : new String(f, UTF8).replaceAll("\n$", ""));
			}
			break;
		case "ls":
			// With no path argument nothing is printed, where a real ls lists the current
			// directory. -l counts only as the first argument, and owner and timestamp are fixed.
			for (int i = 1; i < a.length; i++) {
				if (!a[i].startsWith("-")) {
					List<String> l = isDir(a[i]) ? children(a[i]) : file(a[i]) != null ? List.of(norm(a[i])) : null;
					if (l == null) {
						sh.p(a[i] + ": No such file or directory");
					}
					for (String p : l == null ? List.<String>of() : l) {
						byte[] f = file(p);
						String n = p.substring(p.lastIndexOf('/') + 1);
						sh.p(!a1.equals("-l") ? n : String.format("%s system   system   %8s 2024-01-01 12:00 %s", f == null ? "drwxr-xr-x" : "-rw-r--r--", f == null ? "" : f.length, n));
					}
				}
			}
			break;
		case "rm":
			for (int i = 1; i < a.length; i++) {
				synchronized (FakePhone.class) {
					// Directories are never removed, even with -r. -f silences the error only when
					// it is the first argument.
					if (!a[i].startsWith("-") && files.remove(norm(a[i])) == null && !a1.equals("-f")) {
						sh.p("rm failed for " + a[i] + ", No such file or directory");
					}
				}
			}
			break;
		case "ps":
			sh.p("USER     PID   PPID  VSIZE  RSS     WCHAN    PC         NAME");
			synchronized (FakePhone.class) {
				for (Proc p : procs.values()) {
					// VSIZE, RSS, WCHAN and PC are fixed numbers. User and PPID depend only on
					// whether the pid is below 1000.
					sh.p(String.format("%-9s %-5d %-5d %-6d %-5d %08x %08x S %s", p.pid < 1000 ? "root" : "u0_a" + p.pid % 100, p.pid, p.pid < 1000 ? 1 : 130, 8192, 1024, 0, 0, p.name));
				}
			}
			break;
		case "kill":
			Proc p = last.matches("\\d+") ? procs.get(Integer.parseInt(last)) : null;
			// Any process at pid 1000 or above can be killed here, app processes included. On a
			// real unrooted phone the shell user may only signal its own processes.
			if (p == null || p.pid < 1000) {
				sh.p("/system/bin/sh: kill: " + last + (p == null ? ": No such process" : ": Operation not permitted"));
			} else {
				kill(p);
			}
			break;
		case "input":
			if (a1.equals("tap")) {
				tap((int) Float.parseFloat(a[2]), (int) Float.parseFloat(a[3]));
			} else if (a1.equals("swipe")) {
				swipe(Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]), Float.parseFloat(a[5]));
			} else if (a1.equals("keyevent")) {
				for (int i = 2; i < a.length; i++) {
					key(keyCode(a[i]));
				}
			} else if (a1.equals("text")) {
				type(a[2].replace("%s", " "));
			} else {
				sh.p("usage: input [text|keyevent|tap|swipe] ...");
			}
			break;
		case "ime":
			// Only the single input method IME is recognised, and only when its package is
			// installed; a real ime command accepts any installed input method.
			boolean set = a1.equals("set"), known = apps.containsKey(last.split("/")[0]) && last.equals(IME);
			if (known && set) {
				ime = last;
			}
			sh.p(!known ? "Unknown input method " + last + " cannot be " + (set ? "selected" : "enabled") : set ? "Input method " + last + " selected" : "Input method " + last + ": now enabled");
			break;
		case "getevent":
			getevent(sh, String.join("", Arrays.stream(a).filter(x -> x.startsWith("-")).toList()));
			break;
		case "sendevent":
			sendevent(sh, a);
			break;
		case "logcat":
			logcat(sh, a);
			break;
		case "monkey":
			monkey(sh, a);
			break;
		case "pm":
			pm(sh, a1, a);
			break;
		case "am":
			am(sh, a1, a);
			break;
		default:
			sh.p("/system/bin/sh: " + c + ": not found");
		}
	}

	static void pm(Sh sh, String c, String[] a) throws Exception {
		String x = a[a.length - 1];
		App app = apps.get(x);
		if (c.equals("install")) {
			install(sh, x, Arrays.asList(a).contains("-r"));
		} else if (c.equals("uninstall") || c.equals("clear")) {
			synchronized (FakePhone.class) {
				if (app != null) {
					stop(app);
				}
				if (app != null && c.equals("uninstall")) {
					apps.remove(x);
					files.remove(app.path);
				}
			}
			sh.p(app != null ? "Success" : c.equals("clear") ? "Failed" : "Failure");
		} else if (c.equals("path")) {
			if (app != null) {
				sh.p("package:" + app.path);
			}
		} else if (c.equals("list")) {
			// Any list subcommand prints the installed packages, so built-in packages such as the
			// launcher never appear. Other list kinds on a real phone give other output.
			new ArrayList<>(apps.keySet()).forEach(k -> sh.p("package:" + k));
		} else {
			sh.p("Error: unknown command '" + c + "'");
		}
	}

	// reads package, label and launchable activity with aapt dump badging, as the phone's package manager would
	static void install(Sh sh, String src, boolean replace) throws Exception {
		byte[] b = file(src);
		sh.p("\tpkg: " + src);
		if (b == null) {
			sh.p("Failure [INSTALL_FAILED_INVALID_URI]");
			return;
		}
		File tmp = File.createTempFile("fakephone", ".apk");
		String out = "";
		try {
			Files.write(tmp.toPath(), b);
			// Package, label and launchable activity come from aapt on the host. Without aapt, or
			// for a file aapt cannot read, every install fails as not an APK.
			Process pr = new ProcessBuilder("aapt", "dump", "badging", tmp.getPath()).redirectErrorStream(true).start();
			out = new String(pr.getInputStream().readAllBytes(), UTF8);
			pr.waitFor();
		} catch (IOException e) {
			out = "";
		} finally {
			tmp.delete();
		}
		String pkg = grab(out, "package: name='([^']+)'"), label = grab(out, "application(-label:|: label=)'([^']+)'");
		if (pkg == null) {
			sh.p("Failure [INSTALL_PARSE_FAILED_NOT_APK]");
			return;
		}
		synchronized (FakePhone.class) {
			App old = apps.get(pkg), n = new App();
			if (old != null && !replace) {
				sh.p("Failure [INSTALL_FAILED_ALREADY_EXISTS]");
				return;
			}
			if (old != null) {
				stop(old);
			}
			n.pkg = pkg;
			n.label = label != null ? label : pkg;
			n.act = grab(out, "launchable-activity: name='([^']+)'");
			n.path = "/data/app/" + pkg + "-1.apk";
			put(n.path, b);
			apps.put(pkg, n);
		}
		sh.p("Success");
	}

	static String grab(String s, String re) {
		Matcher m = Pattern.compile(re).matcher(s);
		return m.find() ? m.group(m.groupCount()) : null;
	}

	static void am(Sh sh, String c, String[] a) throws Exception {
		String n = opt(a, "-n"), action = opt(a, "-a");
		if (c.equals("start")) {
			// Only -n naming the app's launchable activity starts it; "pkg/.Main" is expanded to
			// "pkg/pkg.Main" before comparing. An action without -n, or any other activity,
			// reports that the class does not exist.
			App p = n == null ? null : apps.get(n.split("/")[0]);
			String cmp = n == null ? "" : n.replaceFirst("/\\.", "/" + n.split("/")[0] + ".");
			sh.p("Starting: Intent { " + (action != null ? "act=" + action + " " : "") + "cmp=" + n + " }");
			if (p == null || p.act == null || !cmp.equals(p.pkg + "/" + p.act)) {
				sh.p("Error type 3\nError: Activity class {" + n + "} does not exist.");
			} else {
				start(p);
			}
		} else if (c.equals("force-stop")) {
			forceStop(a[a.length - 1]);
		} else if (c.equals("broadcast")) {
			sh.p("Broadcasting: Intent { act=" + action + (opt(a, "--es") != null ? " (has extras)" : "") + " }");
			synchronized (FakePhone.class) {
				// Only ADB_INPUT_TEXT has an effect, typing its msg extra when IME is selected.
				// Every other broadcast reaches no receiver yet still reports result=0.
				if ("ADB_INPUT_TEXT".equals(action) && ime.equals(IME) && apps.containsKey("com.android.im")) {
					type(opt(a, "msg"));
				}
			}
			sh.p("Broadcast completed: result=0");
		} else if (c.equals("instrument")) {
			instrument(sh, a);
		} else {
			sh.p("Error: unknown command '" + c + "'");
		}
	}

	// the tester APK: records through the agent on port 9008 (testRecord) or replays its script/record.js (testExec)
	static void instrument(Sh sh, String[] a) throws Exception {
		Map<String, String> e = new HashMap<>();
		// Only -e pairs are read, and -w and -r are ignored. The call always blocks until the test
		// ends, whereas a real am instrument without -w returns at once.
		for (int i = 2; i + 2 < a.length; i++) {
			if (a[i].equals("-e")) {
				e.put(a[++i], a[++i]);
			}
		}
		String comp = a[a.length - 1], cls = e.getOrDefault("class", ""), c = cls.replaceAll("#.*", ""), m = cls.replaceAll(".*#", "");
		App tester = apps.get(TESTER), t = apps.get(e.getOrDefault("testin-pkg", ""));
		if (tester == null || !comp.startsWith(TESTER + "/")) {
			sh.p("INSTRUMENTATION_STATUS: id=ActivityManagerService\nINSTRUMENTATION_STATUS: Error=Unable to find instrumentation info for: ComponentInfo{"
					+ comp + "}\nINSTRUMENTATION_STATUS_CODE: -1\nandroid.util.AndroidException: INSTRUMENTATION_FAILED: " + comp);
			return;
		}
		String st = "INSTRUMENTATION_STATUS: class=" + c + "\nINSTRUMENTATION_STATUS: current=1\nINSTRUMENTATION_STATUS: id=InstrumentationTestRunner\n"
				+ "INSTRUMENTATION_STATUS: numtests=1\nINSTRUMENTATION_STATUS: stream=";
		String err = null;
		if (t == null || t.act == null) {
			sh.p(st + "\n" + c + ":\nINSTRUMENTATION_STATUS: test=" + m + "\nINSTRUMENTATION_STATUS_CODE: 1");
			err = "target package not installed: " + e.get("testin-pkg");
		} else {
			Proc p;
			synchronized (FakePhone.class) {
				stop(t);
				start(t);
				instTarget = t;
				p = t.proc;
			}
			sh.p(st + "\n" + c + ":\nINSTRUMENTATION_STATUS: test=" + m + "\nINSTRUMENTATION_STATUS_CODE: 1");
			if (m.equals("testRecord")) {
				Service agent = s -> agent(s, t, p);
				services.put(9008, agent);
				while (sh.live() && !p.dead) {
				}
				services.remove(9008, agent);
			} else {
				err = replay(sh, t, p, tester);
			}
			synchronized (FakePhone.class) {
				if (t.proc == p) {
					stop(t);
				}
				instTarget = null;
			}
		}
		sh.p(st + (err == null ? "." : "\nError in " + m + ":\njunit.framework.AssertionFailedError: " + err) + "\nINSTRUMENTATION_STATUS: test=" + m
				+ "\nINSTRUMENTATION_STATUS_CODE: " + (err == null ? "0" : "-2") + "\nINSTRUMENTATION_RESULT: stream=\nTest results for InstrumentationTestRunner="
				+ (err == null ? ".\nTime: 1.0\n\nOK (1 test)" : ".F\nTime: 1.0\nFAILURES!!!\nTests run: 1,  Failures: 1,  Errors: 0") + "\n\nINSTRUMENTATION_CODE: -1");
	}

	// recorder agent: DUMP <md5>, CMD <expr>, QUIT
	static void agent(Socket s, App t, Proc p) throws Exception {
		synchronized (FakePhone.class) {
			p.socks.add(s);
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
		OutputStream o = s.getOutputStream();
		for (String l; (l = r.readLine()) != null;) {
			if (l.startsWith("DUMP")) {
				byte[] x = xml().getBytes(UTF8);
				String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(x)));
				o.write(md5.equals(l.substring(4).trim()) ? "0\n".getBytes(UTF8) : (x.length + "\n").getBytes(UTF8));
				if (!md5.equals(l.substring(4).trim())) {
					o.write(x);
				}
			} else if (l.startsWith("CMD ")) {
				String err = act(l.substring(4));
				o.write((err == null ? "OK\n" : "ERR " + err + "\n").getBytes(UTF8));
			} else if (l.startsWith("QUIT")) {
				w(o, "OK\n");
				synchronized (FakePhone.class) {
					if (t.proc == p) {
						stop(t);
					}
				}
				return;
			} else {
				o.write("ERR unknown request\n".getBytes(UTF8));
			}
			o.flush();
		}
	}

	static String replay(Sh sh, App t, Proc p, App tester) throws IOException {
		String js = "";
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(file(tester.path)))) {
			for (ZipEntry en; (en = z.getNextEntry()) != null;) {
				if (en.getName().equals("script/record.js")) {
					js = new String(z.readAllBytes(), UTF8);
				}
			}
		}
		log(p, R + "iTestin test start");
		int n = 0;
		for (String l : js.split("\n")) {
			if (l.isBlank()) {
				continue;
			}
			if (!sh.live() || p.dead) {
				return "stopped";
			}
			log(p, R + "TestAction " + ++n);
			String r = act(l);
			if (l.startsWith("screenshot:")) {
				log(p, R + "TakeSnapshot");
				nap(1000);
			}
			if (l.startsWith("assertfor:")) {
				log(p, R + (r == null ? "Assert S" : "Assert F"));
			} else if (r != null) {
				log(p, R + "Block");
			}
			if (r != null) {
				nap(500);
				return "step " + n + ": " + r;
			}
			nap(300);
		}
		log(p, R + "iTestin test success");
		nap(500);
		return null;
	}

	static void monkey(Sh sh, String[] a) throws Exception {
		int port = 0, n = 1;
		String f = opt(a, "-f");
		if (opt(a, "--port") != null) {
			port = Integer.parseInt(opt(a, "--port"));
		}
		if (a[a.length - 1].matches("\\d+")) {
			n = Integer.parseInt(a[a.length - 1]);
		}
		Proc p = spawn(0, "com.android.commands.monkey");
		try {
			if (port > 0) {
				int[] pos = { activity.end() };
				Service s = c -> monkeyConn(c, p);
				services.put(port, s);
				// The activity lines are printed in --port mode whether or not -v was given.
				sh.p(":Monkey: seed=0 count=0");
				while (sh.live() && !p.dead) {
					activity.from(pos).forEach(sh::p);
				}
				services.remove(port, s);
			} else if (f != null) {
				byte[] b = file(f);
				int count = 0;
				for (int i = 0; b != null && i < n; i++) {
					for (String l : new String(b, UTF8).split("\n")) {
						// Only UserWait, Tap and DispatchPress lines act. Any other name(args)
						// line is counted in Events injected but does nothing.
						Matcher m = Pattern.compile("(\\w+)\\((.*)\\)").matcher(l.trim());
						if (!m.matches()) {
							continue;
						}
						count++;
						String[] x = m.group(2).split(",\\s*");
						if (m.group(1).equals("UserWait")) {
							nap(Long.parseLong(x[0]));
						} else if (m.group(1).equals("Tap")) {
							tap((int) Float.parseFloat(x[0]), (int) Float.parseFloat(x[1]));
						} else if (m.group(1).equals("DispatchPress")) {
							key(keyCode(x[0]));
						}
					}
				}
				sh.p("Events injected: " + count + "\n## Network stats: elapsed time=100ms (0ms mobile, 0ms wifi, 100ms not connected)");
			} else {
				sh.p("usage: monkey [-f scriptfile] [--port port] [-v] COUNT");
			}
		} finally {
			end(p);
		}
	}

	static void monkeyConn(Socket s, Proc p) throws Exception {
		synchronized (FakePhone.class) {
			p.socks.add(s);
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
		OutputStream o = s.getOutputStream();
		int[] down = new int[2];
		for (String l; (l = r.readLine()) != null;) {
			String[] a = l.trim().split("\\s+");
			String res = "OK";
			if (a[0].equals("tap")) {
				tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			} else if (a[0].equals("press") || a[0].equals("key") && a[1].equals("up")) {
				key(keyCode(a[a.length - 1]));
			} else if (a[0].equals("type")) {
				type(l.trim().substring(4).trim());
			} else if (a[0].equals("touch") && a.length > 3) {
				int x = Integer.parseInt(a[2]), y = Integer.parseInt(a[3]);
				if (a[1].equals("down")) {
					down = new int[] { x, y };
				} else if (a[1].equals("up")) {
					swipe(down[0], down[1], x, y);
				}
			} else if (a[0].equals("quit")) {
				w(o, "OK\n");
				end(p);
				return;
			} else if (a[0].equals("done")) {
				return;
			} else if (!a[0].equals("wake") && !a[0].equals("key")) {
				res = "ERROR";
			}
			w(o, res + "\n");
		}
	}

	static void logcat(Sh sh, String[] a) {
		List<String> f = new ArrayList<>();
		boolean dump = false;
		for (int i = 1; i < a.length; i++) {
			if (a[i].equals("-c")) {
				logcat.clear();
				return;
			} else if (a[i].equals("-d")) {
				dump = true;
			} else if (a[i].equals("-s")) {
				f.add("*:S");
			} else if (a[i].equals("-v")) {
				// The -v format argument is skipped; every line comes out in the single brief
				// format written by log().
				i++;
			} else if (!a[i].startsWith("-")) {
				f.add(a[i]);
			}
		}
		int[] pos = { 0 };
		sh.p("--------- beginning of /dev/log/main");
		do {
			for (String l : logcat.from(pos)) {
				String tag = l.substring(2, l.indexOf('(')).trim(), lv = null, star = "V";
				for (String s : f) {
					int i = s.lastIndexOf(':');
					String k = i < 0 ? s : s.substring(0, i), v = i < 0 ? "V" : s.substring(i + 1).toUpperCase();
					if (k.equals(tag)) {
						lv = v;
					} else if (k.equals("*")) {
						star = v;
					}
				}
				if ("VDIWEFS".indexOf(l.charAt(0)) >= "VDIWEFS".indexOf(lv != null ? lv : star)) {
					sh.p(l);
				}
			}
		} while (!dump && sh.live());
	}

	static void getevent(Sh sh, String flags) {
		if (flags.contains("p")) {
			sh.p(INPUT_DEVICES);
			return;
		}
		boolean lab = flags.contains("l"), ts = flags.contains("t");
		sh.p("add device 1: /dev/input/event1\n  name:     \"fake_touchscreen\"\nadd device 2: /dev/input/event0\n  name:     \"fake_keys\"");
		int[] pos = { events.end() };
		while (sh.live()) {
			for (String e : events.from(pos)) {
				String[] x = e.split(" ");
				int t = Integer.parseInt(x[1]), c = Integer.parseInt(x[2]), v = Integer.parseInt(x[3]);
				long us = Long.parseLong(x[4]);
				String tl = LABELS.get("t" + t), cl = LABELS.get(t + ":" + c), vl = t == 1 && (v == 0 || v == 1) ? (v == 1 ? "DOWN" : "UP") : null;
				String ev = !lab ? String.format("%04x %04x %08x", t, c, v)
						: (tl != null ? String.format("%-12.12s", tl) : String.format("%04x        ", t)) + (cl != null ? String.format(" %-20.20s", cl) : String.format(" %04x                ", c))
								+ (vl != null ? String.format(" %-20.20s", vl) : String.format(" %08x            ", v));
				sh.p((ts ? String.format("[%8d.%06d] ", us / 1000000, us % 1000000) : "") + x[0] + ": " + ev);
			}
		}
	}

	// a finished finger touch or key press acts on the screen as a real finger would
	static synchronized void sendevent(Sh sh, String[] a) {
		if (a.length < 5 || !a[1].matches("/dev/input/event[01]")) {
			sh.p(a.length < 5 ? "use: sendevent device type code value" : "could not open " + a[1] + ", No such file or directory");
			return;
		}
		int t = (int) Long.parseLong(a[2]), c = (int) Long.parseLong(a[3]), v = (int) Long.parseLong(a[4]);
		events.add(a[1] + " " + t + " " + c + " " + v + " " + (System.nanoTime() - BOOT) / 1000);
		if (a[1].endsWith("0")) {
			if (t == 1 && v == 0) {
				key(c == 158 ? 4 : c == 139 ? 82 : c == 102 ? 3 : 0);
			}
		} else if (t == 3 && c == 53) {
			fx = v;
		} else if (t == 3 && c == 54) {
			fy = v;
		} else if (t == 3 && c == 57 || t == 1 && c == 330) {
			finger = (t == 3 ? v >= 0 : v != 0) ? 1 : 2;
		} else if (t == 0 && c == 0) {
			if (finger == 1 && !fingerDown) {
				fingerDown = true;
				sx = fx;
				sy = fy;
			} else if (finger == 2 && fingerDown) {
				fingerDown = false;
				swipe(sx, sy, fx, fy);
			}
			finger = 0;
		}
	}
}
