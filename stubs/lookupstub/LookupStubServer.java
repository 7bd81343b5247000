// Stand-in for the online lookup sites (the book site of sources 32 and 69, the image search of source 88_any) and for
// the lookup part of the control server's settings download. Runs on 127.0.0.1 and answers from catalogue.tsv:
//   /fictiondb/search?srchtxt=<code or words>  search results page (source 32's first pass)
//   /fictiondb/book/<code>.htm                 book page with its application/ld+json block (source 32's fields)
//   /fictiondb/list?srchtxt=<words>            result list, one <!-- ITEM --> block a book (source 69, find & add)
//   /images?q=<code or words>                  image results (source 88_any, cover search)
//   /covers/<code>.jpg, /covers/<code>-large.jpg  a cover (a plain coloured picture; the image search links the large one)
//   /overlay                                   the pref_code_lookup_uri value that points the app here (overlay.txt)
// Start by itself: java stubs/lookupstub/LookupStubServer.java [port] [folder], then put the printed value into the
// app's setting pref_code_lookup_uri.
package lookupstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class LookupStubServer {
	private final File folder;
	private final List<String[]> books = new ArrayList<>();
	private HttpServer server;

	/** folder holds catalogue.tsv and overlay.txt. */
	public LookupStubServer(File folder) {
		this.folder = folder;
	}

	/** Reads the catalogue and starts on 127.0.0.1 at port (0 picks a free one); returns the port. */
	public int start(int port) throws IOException {
		books.clear();
		for (String line : Files.readAllLines(new File(folder, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0) books.add(line.split("\t"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** The setting value: "--INF--" and overlay.txt's entries, with {base} set to this server. */
	public String overlay() throws IOException {
		StringBuilder sb = new StringBuilder("--INF--lookup stand-in");
		for (String line : Files.readAllLines(new File(folder, "overlay.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("# ") || line.trim().length() == 0) continue;
			sb.append("[|-U-|]").append(line.replace("\t", "[|-V-|]").replace("{base}", baseUrl()));
		}
		return sb.toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = param(ex.getRequestURI().getRawQuery(), path.startsWith("/images") ? "q" : "srchtxt");
		try {
			if (path.equals("/fictiondb/search")) {
				send(ex, 200, "text/html; charset=utf-8", page("Search results", searchPage(find(query))));
			} else if (path.startsWith("/fictiondb/book/") && path.endsWith(".htm")) {
				String[] b = byCode(path.substring(16, path.length() - 4));
				if (b == null) send(ex, 404, "text/html; charset=utf-8", page("Not found", "<h1>Book not found</h1>"));
				else send(ex, 200, "text/html; charset=utf-8", bookPage(b));
			} else if (path.equals("/fictiondb/list")) {
				send(ex, 200, "text/html; charset=utf-8", page("Search results", listPage(query, find(query))));
			} else if (path.equals("/images")) {
				send(ex, 200, "text/html; charset=utf-8", page("Images", imagePage(find(query))));
			} else if (path.startsWith("/covers/") && path.endsWith(".jpg") && byCode(path.substring(8, path.length() - 4).replace("-large", "")) != null) {
				send(ex, 200, "image/jpeg", cover(path.substring(8, path.length() - 4)));
			} else if (path.equals("/overlay")) {
				send(ex, 200, "text/plain; charset=utf-8", overlay().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Books whose code is the query (dashes ignored), or whose title, author, format and genre hold every word. */
	private List<String[]> find(String query) {
		List<String[]> out = new ArrayList<>();
		String q = query.trim().toLowerCase();
		String[] words = q.split("[^\\p{L}\\p{N}]+");
		for (String[] b : books) {
			if (q.replace("-", "").equals(b[0])) {
				out.add(b);
				continue;
			}
			String text = (b[1] + " " + b[2] + " " + b[5] + " " + b[6]).toLowerCase();
			boolean all = q.length() > 0;
			for (String w : words) if (w.length() > 0 && !text.matches("(?s).*\\b" + java.util.regex.Pattern.quote(w) + "\\b.*")) all = false;
			if (all) out.add(b);
		}
		return out;
	}

	private String[] byCode(String code) {
		for (String[] b : books) if (b[0].equals(code)) return b;
		return null;
	}

	private String searchPage(List<String[]> found) {
		StringBuilder sb = new StringBuilder("<h1 class=\"title\">Search results</h1>\n");
		if (found.isEmpty()) return sb.append("<p class=\"none\">No books matched your search. Check the spelling or try fewer words.</p>\n").toString();
		sb.append("<table id=\"trows\">\n");
		for (String[] b : found) {
			sb.append("<tr><td><a itemprop=\"url\" href=\"/fictiondb/book/").append(b[0]).append(".htm\">").append(esc(b[1]))
					.append("</a></td><td>").append(esc(b[2])).append("</td><td>").append(b[3], 0, 4).append("</td></tr>\n");
		}
		return sb.append("</table>\n").toString();
	}

	private byte[] bookPage(String[] b) {
		String json = "{\"@context\":\"https://schema.org\",\"@type\":\"Book\",\"name\":\"" + b[1] + "\",\"author\":\"" + b[2]
				+ "\",\"isbn\":\"" + b[0] + "\",\"datepublished\":\"" + b[3] + "\",\"publisher\":\"" + b[4] + "\",\"bookFormat\":\"" + b[5]
				+ "\",\"image\":\"" + baseUrl() + "/covers/" + b[0] + ".jpg\",\"description\":\"" + b[7] + "\"}";
		String head = "<script type=\"application/ld+json\">" + json + "</script>\n";
		String body = "<h1>" + esc(b[1]) + "</h1>\n<p>by " + esc(b[2]) + "</p>\n<h4>Genre </h4><a href=\"/fictiondb/genre\">"
				+ esc(b[6]) + "</a><div class=\"clear\"></div>\n<p>" + esc(b[7]) + "</p>\n";
		return page(b[1], head + body);
	}

	private String listPage(String query, List<String[]> found) {
		StringBuilder sb = new StringBuilder("<h1>Search results: ").append(esc(query)).append("</h1>\n");
		if (found.isEmpty()) sb.append("<p>No books matched your search.</p>\n");
		for (String[] b : found) {
			String[] date = b[3].split("-");
			sb.append("<!-- ITEM -->\n<div class=\"item\"><img class=\"lazy\" data-original=\"").append(baseUrl()).append("/covers/").append(b[0])
					.append(".jpg\" data-original-title=\"").append(esc(b[2])).append("\" data-content=\"").append(esc(b[1]))
					.append("&lt;br /&gt;").append(date[1]).append("-").append(date[0]).append("\" data-toggle=\"popover\">\n")
					.append("<a href=\"/fictiondb/book/").append(b[0]).append(".htm?isbn=").append(b[0]).append("\">")
					.append(esc(b[1])).append("</a> ").append(esc(b[5])).append("</div>\n");
		}
		return sb.toString();
	}

	private String imagePage(List<String[]> found) {
		StringBuilder sb = new StringBuilder("<h1>Image results</h1>\n<div class=\"images\">\n");
		for (String[] b : found) {
			sb.append("<a href=\"/fictiondb/book/").append(b[0]).append(".htm\"><img src=\"").append(baseUrl()).append("/covers/")
					.append(b[0]).append("-large.jpg\" alt=\"").append(esc(b[1])).append("\"></a>\n");
		}
		return sb.append("</div>\n").toString();
	}

	private static byte[] page(String title, String body) {
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n" + body
				+ "</body></html>\n";
		return html.getBytes(StandardCharsets.UTF_8);
	}

	/** A 60 x 90 picture in a colour of its own for each code. */
	private static byte[] cover(String code) throws IOException {
		BufferedImage img = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(code.hashCode() & 0xffffff));
		g.fillRect(0, 0, 60, 90);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String param(String rawQuery, String name) {
		if (rawQuery == null) return "";
		for (String p : rawQuery.split("&")) {
			if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		}
		return "";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		LookupStubServer s = new LookupStubServer(new File(args.length > 1 ? args[1] : "stubs/lookupstub"));
		s.start(port);
		System.out.println("Lookup stand-in on " + s.baseUrl() + "; setting pref_code_lookup_uri:");
		System.out.println(s.overlay());
	}
}
