// Stands in for the Testin test cloud: sign-in, user and private-cloud info, file uploads,
// the submit page, the cloud test page and the version check, on 127.0.0.1.
// Run from the repository root: java stubs/FakeCloud.java <port> [newest version]
// Accounts and clouds: stubs/accounts.txt. Uploads are kept in stubs/cloud-files/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FakeCloud {
	static final Path FILES = Paths.get("stubs", "cloud-files");
	static final Map<String, String[]> users = new LinkedHashMap<>(); // email -> uid, password, clouds
	static final Map<String, String[]> clouds = new HashMap<>(); // id -> name, description
	static final List<String> submissions = new ArrayList<>();
	static final AtomicInteger counter = new AtomicInteger();
	static String newest;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		newest = args.length > 1 ? args[1] : "1.0";
		for (String line : Files.readAllLines(Paths.get("stubs", "accounts.txt"), StandardCharsets.UTF_8)) {
			String[] f = (line + "|||").split("\\|", -1);
			if (f[0].equals("user"))
				users.put(f[1], new String[] { String.valueOf(users.size() + 1), f[2], f[3] });
			else if (f[0].equals("cloud"))
				clouds.put(f[1], new String[] { f[2], f[3] });
		}
		Files.createDirectories(FILES);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/login", FakeCloud::login);
		server.createContext("/api/userinfo", FakeCloud::userInfo);
		server.createContext("/api/cloudinfo", FakeCloud::cloudInfo);
		server.createContext("/api/upload", FakeCloud::upload);
		server.createContext("/api/version", ex -> send(ex, 200, "application/json",
				"{\"code\":0,\"version\":" + q(newest) + ",\"url\":" + q(base(ex) + "/download") + "}"));
		server.createContext("/download", ex -> send(ex, 200, "text/html",
				"<html><body><h3>iTestin " + h(newest) + "</h3></body></html>"));
		server.createContext("/files/", FakeCloud::file);
		server.createContext("/submit", FakeCloud::submit);
		server.createContext("/cloudtest", FakeCloud::cloudTest);
		server.start();
		System.out.println("FakeCloud on http://127.0.0.1:" + port + ", newest version " + newest);
	}

	static void login(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		String[] u = users.get(p.get("email"));
		if (u == null)
			json(ex, "{\"code\":10401,\"msg\":\"unknown user\"}");
		else if (!u[1].equals(p.get("password")))
			json(ex, "{\"code\":10403,\"msg\":\"wrong password\"}");
		else
			json(ex, "{\"code\":0,\"data\":{\"uid\":" + u[0] + ",\"email\":" + q(p.get("email")) + "}}");
	}

	static void userInfo(HttpExchange ex) throws IOException {
		String email = params(ex).get("email");
		String[] u = users.get(email);
		if (u == null) {
			json(ex, "{\"code\":10401,\"data\":{}}");
			return;
		}
		StringBuilder ids = new StringBuilder();
		for (String id : u[2].split(","))
			if (!id.isEmpty())
				ids.append(ids.length() == 0 ? "" : ",").append(q(id));
		json(ex, "{\"code\":0,\"data\":{\"userinfo\":{\"uid\":" + u[0] + ",\"email\":" + q(email)
				+ ",\"matchSources\":[" + ids + "]}}}");
	}

	static void cloudInfo(HttpExchange ex) throws IOException {
		String id = params(ex).get("id");
		String[] c = clouds.getOrDefault(id, new String[] { "", "" });
		json(ex, "{\"code\":" + (clouds.containsKey(id) ? 0 : 10404) + ",\"data\":{\"deviceSource\":{\"name\":" + q(id)
				+ ",\"icloudName\":" + q(c[0]) + ",\"descr\":" + q(c[1]) + "}}}");
	}

	// multipart/form-data with fields uid, tag, suffix and the part "file"
	static void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String data = null;
		String sep = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
			int end = part.indexOf("\r\n\r\n");
			int n = part.indexOf("name=\"");
			if (end < 0 || n < 0)
				continue;
			String name = part.substring(n + 6, part.indexOf('"', n + 6));
			String value = part.substring(end + 4, part.length() - 2);
			if (name.equals("file"))
				data = value;
			else
				fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		if (data == null) {
			json(ex, "{\"code\":1,\"msg\":\"no file\"}");
			return;
		}
		String suffix = fields.getOrDefault("suffix", "bin").replaceAll("[^A-Za-z0-9]", "");
		String name = System.currentTimeMillis() + "_" + counter.incrementAndGet() + "." + suffix;
		byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
		Files.write(FILES.resolve(name), bytes);
		System.out.println("upload uid=" + fields.get("uid") + " tag=" + fields.get("tag") + " -> " + name + " ("
				+ bytes.length + " bytes)");
		json(ex, "{\"code\":0,\"data\":{\"fileinfo\":{\"fileUrl\":" + q(base(ex) + "/files/" + name) + ",\"fileSize\":"
				+ bytes.length + "}}}");
	}

	static void file(HttpExchange ex) throws IOException {
		Path f = FILES.resolve(ex.getRequestURI().getPath().substring(7)).normalize();
		if (!f.startsWith(FILES) || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, Files.size(f));
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f, out);
		}
	}

	// GET: the submit page (query op=App.selectDevice&cloud=...); POST: records the submission
	static void submit(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex);
		if (ex.getRequestMethod().equals("POST")) {
			String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			submissions.add(new Date() + " | cloud " + p.get("cloud") + " | " + json);
			System.out.println("submission to " + p.get("cloud") + ": " + json);
			json(ex, "{\"code\":0,\"id\":" + submissions.size() + "}");
			return;
		}
		String cloud = p.getOrDefault("cloud", "");
		send(ex, 200, "text/html", "<html><head><meta charset=\"UTF-8\"><title>Submit</title></head><body>"
				+ "<h3>Submit to cloud <span id=\"cloud\">" + h(cloud) + "</span></h3>"
				+ "<pre id=\"info\">waiting for the app and script</pre>"
				+ "<button id=\"submit\" disabled onclick=\"submitIt()\">Submit</button><p id=\"result\"></p>"
				+ "<script>var received = null;\n"
				+ "function analyzeApk(json) {\n"
				+ " try { var o = JSON.parse(json); } catch (e) { return 'bad json: ' + e; }\n"
				+ " received = json;\n"
				+ " document.getElementById('info').textContent = JSON.stringify(o, null, 2);\n"
				+ " document.getElementById('submit').disabled = false;\n"
				+ " return '1';\n}\n"
				+ "function submitIt() {\n"
				+ " var x = new XMLHttpRequest();\n"
				+ " x.open('POST', '/submit?cloud=' + encodeURIComponent(" + q(cloud) + "), false);\n"
				+ " x.setRequestHeader('Content-Type', 'application/json; charset=UTF-8');\n"
				+ " x.send(received);\n"
				+ " document.getElementById('result').textContent = 'submitted: ' + x.responseText;\n"
				+ " document.getElementById('submit').disabled = true;\n}\n"
				+ "</script></body></html>");
	}

	static void cloudTest(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Cloud test</title></head><body>"
				+ "<h3>Submitted tests (" + submissions.size() + ")</h3><ol>");
		for (String s : submissions)
			sb.append("<li><pre>").append(h(s)).append("</pre></li>");
		send(ex, 200, "text/html", sb.append("</ol></body></html>").toString());
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		String s = ex.getRequestURI().getRawQuery();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (ex.getRequestMethod().equals("POST") && type != null && type.startsWith("application/x-www-form-urlencoded"))
			s = (s == null ? "" : s + "&") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return m;
	}

	static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host");
	}

	static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body);
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	static String q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c == '<' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	static String h(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
