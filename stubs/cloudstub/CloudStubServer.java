// Stand-in for the app's own cloud server (the connect and www hosts of ServerUrls): shelfcloudcall (cloud items,
// images, timestamps, counts, receipts), shelfremotecall (licence key: always refused; translations), shelfsync and
// other files such as the ads config. Runs on 127.0.0.1 and keeps everything in a folder:
//   <folder>/users/<uid>/items/<id>.properties, images/<id>.jpg + <id>.properties, receipts/<device>.txt
//   <folder>/site/<path> files served as they are (ads, shelfsync/<type>, lang/<code>, lang/status)
// Start by itself: java -cp <classes> cloudstub.CloudStubServer <port> <folder>
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CloudStubServer {
	private static final int PART_SIZE = 4096;
	private final File root;
	private HttpServer server;

	public CloudStubServer(File root) {
		this.root = root;
	}

	/** Starts on 127.0.0.1 at port (0 picks a free one); returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The folder holding one user's items, images and receipts. */
	public File userFolder(String uid) {
		String name = uid.matches("[A-Za-z0-9_-]+") ? uid : "x" + hex(uid.getBytes(StandardCharsets.UTF_8));
		return new File(root, "users/" + name);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: CloudStubServer <port> <folder>");
			System.exit(2);
		}
		CloudStubServer s = new CloudStubServer(new File(args[1]));
		s.start(Integer.parseInt(args[0]));
		System.out.println("cloud stand-in at " + s.baseUrl() + " storing in " + args[1]);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		try {
			Map<String, String> p = new HashMap<>();
			byte[][] file = new byte[1][];
			readParams(ex, p, file);
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.startsWith("shelfcloudcall")) reply = cloud(p, file[0]);
			else if (name.startsWith("shelfremotecall")) reply = remote(p);
			else if (name.startsWith("shelfsync")) reply = siteFile("shelfsync/" + p.get("type"));
			else reply = siteFile(path.replaceAll("\\.$", ""));
			if (reply == null) { status = 404; reply = "not found"; }
		} catch (Exception e) {
			reply = "<error msg='" + e.getMessage() + "'>";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out); }
	}

	private String siteFile(String path) throws IOException {
		File f = new File(root, "site/" + path);
		if (path.contains("..") || !f.isFile()) return null;
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	// ---------- shelfremotecall ----------
	private String remote(Map<String, String> p) throws IOException {
		String action = p.getOrDefault("action", "");
		if (action.equals("key")) return "<key k='" + p.getOrDefault("k", "") + "' r='false'></key>";
		if (action.equals("tranload")) return siteFile("lang/" + p.getOrDefault("g", "").toLowerCase());
		if (action.equals("transtatus")) return siteFile("lang/status");
		return "<error msg='unknown action'>";
	}

	// ---------- shelfcloudcall ----------
	private String cloud(Map<String, String> p, byte[] upload) throws IOException {
		String uid = p.getOrDefault("e", "");
		String action = p.getOrDefault("action", "");
		if (uid.isEmpty()) return "<error msg='no account'>";
		File user = userFolder(uid);
		File items = new File(user, "items"), images = new File(user, "images");
		String id = p.getOrDefault("id", "");
		switch (action) {
		case "regut": case "regua": {
			String last = "";
			for (Properties it : load(items)) {
				if (action.equals("regua") && !it.getProperty("flags").equals("0")) continue;
				if (it.getProperty("modified").compareTo(last) > 0) last = it.getProperty("modified");
			}
			return result(last.isEmpty() ? 0 : 1, last);
		}
		case "reguu": {
			long last = 0;
			for (Properties im : load(images)) last = Math.max(last, Long.parseLong(im.getProperty("mtime")));
			return result(last > 0 ? 1 : 0, last > 0 ? "" + last : "");
		}
		case "regux": {
			int active = 0, all = 0;
			for (Properties it : load(items)) { all++; if (it.getProperty("flags").equals("0")) active++; }
			return result(1, active + "[!]" + all);
		}
		case "regup": {
			Properties im = read(new File(images, "-999999.properties"));
			return im == null ? result(0, "") : result(1, im.getProperty("mtime") + "[!]" + im.getProperty("size"));
		}
		case "regld": {
			List<String> lines = new ArrayList<>();
			for (Properties it : load(items)) {
				Properties im = read(new File(images, it.getProperty("id") + ".properties"));
				lines.add(it.getProperty("id") + "[!]" + it.getProperty("modified") + "[!]" + it.getProperty("code") + "[!]"
						+ it.getProperty("shelf") + "[!]" + (im == null ? "0" : im.getProperty("mtime")) + "[!]"
						+ it.getProperty("flags") + "[!]" + titleOf(it.getProperty("value")));
			}
			return result(lines.size(), String.join("$@R$", lines));
		}
		case "regli": {
			List<String> lines = new ArrayList<>();
			for (Properties im : load(images))
				if (Long.parseLong(im.getProperty("mtime")) > 0)
					lines.add(im.getProperty("id") + ".jpg[!]" + im.getProperty("size") + "[!]" + im.getProperty("mtime"));
			return result(lines.size(), String.join("$@R$", lines));
		}
		case "reggd": {
			Properties it = read(new File(items, id + ".properties"));
			if (it == null) return "<error msg='item not found'>";
			return result(1, id + "[!]" + it.getProperty("modified") + "[!]" + it.getProperty("flags") + "[!]" + it.getProperty("value"));
		}
		case "regud": case "regdd": {
			boolean del = action.equals("regdd");
			Properties it = new Properties();
			it.setProperty("id", "" + Long.parseLong(id));
			it.setProperty("modified", del ? p.getOrDefault("dm", "") : decode(p.get("dm")));
			it.setProperty("code", del ? "" : decode(p.get("cd")));
			it.setProperty("shelf", del ? "" : decode(p.get("sh")));
			it.setProperty("flags", del ? "1" : p.getOrDefault("fg", "0"));
			it.setProperty("value", del ? "" : decode(p.get("va")));
			write(new File(items, it.getProperty("id") + ".properties"), it);
			return result(1, id);
		}
		case "regdi": {
			String dm = p.getOrDefault("dm", "");
			new File(images, Long.parseLong(id) + ".jpg").delete();
			File meta = new File(images, Long.parseLong(id) + ".properties");
			meta.delete();
			if (dm.startsWith("-")) write(meta, image(id, 0, dm));
			return result(1, id);
		}
		case "regii": {
			if (upload == null) return "<error msg='no image'>";
			images.mkdirs();
			Files.write(new File(images, Long.parseLong(id) + ".jpg").toPath(), upload);
			write(new File(images, Long.parseLong(id) + ".properties"), image(id, upload.length, p.getOrDefault("dm", "0")));
			return result(1, id);
		}
		case "reggi": {
			File img = new File(images, Long.parseLong(id) + ".jpg");
			Properties im = read(new File(images, Long.parseLong(id) + ".properties"));
			if (im == null || !img.isFile()) return "<error msg='image not found'>";
			long size = img.length();
			return result(1, "1[!]" + size + "[!]" + im.getProperty("mtime") + "[!]" + ((size + PART_SIZE - 1) / PART_SIZE));
		}
		case "regpi": {
			byte[] all = Files.readAllBytes(new File(images, Long.parseLong(id) + ".jpg").toPath());
			int part = Integer.parseInt(p.getOrDefault("pt", "1"));
			int from = Math.min(all.length, (part - 1) * PART_SIZE), to = Math.min(all.length, from + PART_SIZE);
			byte[] piece = java.util.Arrays.copyOfRange(all, from, to);
			return result(1, part + "[!]" + piece.length + "[!]" + Base64.getEncoder().encodeToString(piece));
		}
		case "regdx": {
			int n = load(items).size();
			deleteTree(items);
			deleteTree(images);
			return result(n, "");
		}
		case "regrs": {
			File rec = new File(user, "receipts");
			rec.mkdirs();
			String value = decode(p.get("va"));
			for (String key : new String[] { decode(p.get("id")), decode(p.get("sh")) })
				if (!key.isEmpty()) Files.write(new File(rec, hex(key.getBytes(StandardCharsets.UTF_8)) + ".txt").toPath(), value.getBytes(StandardCharsets.UTF_8));
			return result(1, "ok");
		}
		case "regrg": {
			for (String key : new String[] { decode(p.get("id")), decode(p.get("sh")) }) {
				File f = new File(user, "receipts/" + hex(key.getBytes(StandardCharsets.UTF_8)) + ".txt");
				if (!key.isEmpty() && f.isFile()) return result(1, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
			return result(0, "");
		}
		default:
			return "<error msg='unknown action'>";
		}
	}

	private static String result(int count, String body) {
		return "<result cnt='" + count + "'>" + body;
	}

	// the item's title: the value row of column 2, index 1, in the app's serialized rows
	private static String titleOf(String value) {
		String[] rows = value.split("\\[\\|-Y-\\|\\]");
		for (int i = 1; i < rows.length; i++) {
			String[] v = rows[i].split("\\[\\|-U-\\|\\]", -1);
			if (v.length >= 5 && v[0].equals("2") && v[1].equals("1"))
				return !v[4].isEmpty() ? v[4] : !v[3].isEmpty() ? v[3] : v[2];
		}
		return "";
	}

	private static Properties image(String id, long size, String mtime) {
		Properties im = new Properties();
		im.setProperty("id", "" + Long.parseLong(id));
		im.setProperty("size", "" + size);
		im.setProperty("mtime", mtime.isEmpty() ? "0" : mtime);
		return im;
	}

	// the app sends these values as Base64 of the UTF-8 text (ChecksumHelper.encryptValue)
	private static String decode(String value) {
		if (value == null || value.isEmpty()) return "";
		return new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}

	// ---------- storage ----------
	// the stored records of a folder, without the settings entry (id -999999)
	private static List<Properties> load(File folder) throws IOException {
		List<Properties> list = new ArrayList<>();
		File[] files = folder.listFiles((d, n) -> n.endsWith(".properties"));
		if (files == null) return list;
		java.util.Arrays.sort(files);
		for (File f : files) {
			Properties it = read(f);
			if (Long.parseLong(it.getProperty("id")) > 0) list.add(it);
		}
		return list;
	}

	private static Properties read(File f) throws IOException {
		if (!f.isFile()) return null;
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) { p.load(in); }
		return p;
	}

	private static void write(File f, Properties p) throws IOException {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); }
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	// ---------- requests: query string, url-encoded or multipart form ----------
	private static void readParams(HttpExchange ex, Map<String, String> p, byte[][] file) throws IOException {
		addQuery(ex.getRequestURI().getRawQuery(), p);
		if (!ex.getRequestMethod().equals("POST")) return;
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary=")) { addQuery(new String(body, StandardCharsets.UTF_8), p); return; }
		byte[] sep = ("--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) file[0] = content;
			else p.put(name, new String(content, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static void addQuery(String query, Map<String, String> p) throws IOException {
		if (query == null) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}
}
