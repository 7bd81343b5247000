/*
 * Static HTTP helpers: builds HttpURLConnections that share one process-wide CookieManager, reads
 * responses as text with charset selection and manual redirect handling, posts multipart forms,
 * and offers small URL and text helpers. openConnection2 sets up the cookie manager on its first
 * call; loadTextWithHeaders and uploadFile both end in readResponse, which disconnects in every
 * case and returns null on any error. The user agent and the timeouts are mutable static fields
 * read by every new connection, and ActivityHelper reads them too, so changing them affects both
 * fetch paths.
 */
package com.evvinia.lib.utility;

import android.net.Uri;

import app.cache.StorageFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChecksumHelper {

    /**
     * Default agent text, sent unless setUserAgent has stored a non-blank value.
     */
    private static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.104 Safari/537.36";
	private static String customUserAgent = "";
    /**
     * Timeouts in seconds; each is doubled when a call passes delayed, and readTimeoutSec also
     * bounds ActivityHelper's wait.
     */
    public static int connectTimeoutSec = 10;
	public static int readTimeoutSec = 30;

	/**
	 * Finds the first "&name=" so fixQueryStart can turn that '&' into '?'; \w* also accepts an
	 * empty name, as in "&=".
	 */
	private static Pattern queryParamPattern = Pattern.compile("[&](\\w*)[=]", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private static CookieManager cookieManager = null;

	public static String fixQueryStart(String url){

		if (url.indexOf('?') < 0) {
			Matcher queryStart = queryParamPattern.matcher(url);
			if (queryStart.find()) {
				url = url.substring(0, queryStart.start()) + "?" + url.substring(queryStart.start() + 1);
			}
		}
		return url;
	}

	/**
	 * On first use adopts the default CookieHandler as cookieManager, or a new CookieManager when
	 * none is set, and copies cookies from the default manager's store into it.
	 */
	public static HttpURLConnection openConnection2(String urlString, boolean delayed) throws IOException {
		if (cookieManager == null){
			CookieManager manager = null;
			try {
				manager = (CookieManager) CookieManager.getDefault();
			}catch (Exception ex){}
			cookieManager = (CookieManager) CookieHandler.getDefault();
			if (cookieManager == null){
				cookieManager = new CookieManager();
			}
			if (manager != null){
				try{
					// copy the cookies of the previous default manager
					List<URI> lst = manager.getCookieStore().getURIs();
					if (lst != null) {
						for (URI uri : lst) {
							List<HttpCookie> cookies = manager.getCookieStore().get(uri);
							if (cookies != null){
								for(HttpCookie c: cookies) {
									cookieManager.getCookieStore().add(uri, c);
								}
							}
						}
					}
				}catch (Exception ex){};
				try {
					manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				}catch (Exception ex){

				}
			}
		}

		// Re-installed as the process default on every call with an accept-all policy, so cookies
		// from any response are sent with later requests, including the connections readResponse
		// opens for redirects.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
		HttpURLConnection.setFollowRedirects(true);
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDefaultUseCaches(true);
		conn.setUseCaches(true);
		conn.setInstanceFollowRedirects(true);
		// Example: connectTimeoutSec 10 gives 10000 ms, or 20000 ms when delayed.
		conn.setConnectTimeout(connectTimeoutSec * 1000 * (delayed ? 2 : 1));
		conn.setReadTimeout(readTimeoutSec * 1000 * (delayed ? 2 : 1));

		conn.setAllowUserInteraction(false);
		conn.addRequestProperty("USER-AGENT", ChecksumHelper.getUserAgent());
		return conn;

	}

	/**
	 * Returns "" for a null header and "UTF-8" when no charset parameter is present; the prefix
	 * test ignores case. Example: "text/html; charset=ISO-8859-1" gives "ISO-8859-1".
	 */
	public static String parseCharset(String contentType) {
		if (contentType == null){
			return "";
		}

		String[] values = contentType.split(";");
		for (String value : values) {
			value = value.trim();

			if (value.toLowerCase().startsWith("charset=")) {
				return value.substring("charset=".length()).trim();
			}
		}

		return "UTF-8";
	}

	/**
	 * key is inserted into the pattern as regex text. A trailing '&' is appended so the last
	 * parameter also matches; the first match is returned URL-encoded as UTF-8, "" when none.
	 * Example: "x?a=b c&d=1" with key "a" gives "b+c".
	 */
	public static String getQueryParam(String input, String key){
		Pattern p = Pattern.compile("[&?]" + key + "[=](.*?)[&]", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(input + "&");
		while (m.find()){
			return ChecksumHelper.urlEncodeUtf8(m.group(m.groupCount()));
		}
		return "";
	}

	public static String getUserAgent(){
		if (!StringUtil.isBlank(ChecksumHelper.customUserAgent)){
			return ChecksumHelper.customUserAgent;
		}
		return userAgent;
	}


	public static String loadText(String url, boolean delayed, String charset){
		return loadTextWithHeaders(url, delayed, charset, null);

	}

	public static String loadTextWithHeaders(String url, boolean delayed, String charset, List<String> headerLines){
		// URLs containing "/shelfhelp/" are fetched without the debug log line.
		if (!url.contains("/shelfhelp/")) {
			DebugLog.logDebug("LOAD WEB STR", "Load From Web: " + url);
		}
		HttpURLConnection conn = null;
		try{
			conn = openConnection2(url,delayed);
			return readResponse(conn, delayed, charset, headerLines);

		} catch (Exception ex){
			DebugLog.logError("LOAD WEB STR", "Init Error: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * Header lines are "Name: value" split at the first colon; a line without a colon throws and
	 * the method returns null. Those headers go only on the first connection, not on connections
	 * opened for redirects.
	 */
	private static String readResponse(HttpURLConnection connection, boolean delayed, String charset, List<String> headerLines){

		InputStream is = null;
		try {
			if (headerLines != null) {
				for (int i = 0; i < headerLines.size(); i++) {
					String header = headerLines.get(i);
					int headSplit = header.indexOf(":");
					connection.addRequestProperty(header.substring(0, headSplit).trim(), header.substring(headSplit +1).trim());
				}
			}
			// follow up to 4 redirects
			int redirects = 4;
			while (true) {

				// Each 301 or 302 with a Location opens a fresh connection. The counter starts at
				// 4 and redirect stays true only while it is above 0, so after the fourth redirect
				// the loop stops and that last connection is read without checking its own code.
				int code = connection.getResponseCode();
				boolean redirect = false;
				if (code == 302 || code == 301) {
					String location = connection.getHeaderField("Location");
					if (location != null && location.length() > 0) {
						DebugLog.logDebug("INFO", "redirect: " + location);
						connection.disconnect();
						connection = openConnection2(location, delayed);
						redirects--;
						if (redirects > 0) {
							redirect = true;
						}
					}
				}
				if (!redirect) {
					break;
				}
			}

			is = (InputStream) connection.getContent();
			// A supported charset from the response wins over the argument; else the argument if
			// supported; else ISO8859-1. Example: a Content-Type without charset yields "UTF-8"
			// from parseCharset, which overrides the caller's charset.
			String contentType = ChecksumHelper.parseCharset(connection.getContentType());
			if (contentType != null && contentType.length() != 0 && Charset.isSupported(contentType)){
				charset = contentType;
			}
			if (charset == null || charset.length() == 0 || !Charset.isSupported(charset)){
				charset	= "ISO8859-1";
			}
			if (!Charset.isSupported(charset)){
				charset = "UTF-8";
			}
			InputStreamReader isr = new InputStreamReader(is, Charset.forName(charset));
			StringBuilder sb = new StringBuilder();

			char[] sss = new char[64 * 1024];
			int readLength = 0;
			// Reads 64K characters at a time until read returns -1.
			while((readLength =isr.read(sss, 0, sss.length)) > 0){
				sb.append(sss, 0, readLength);
			}
			String res = sb.toString();
			return res;


		} catch (Exception ex){
			DebugLog.logDebug("LOAD WEB STR", "W/System - Load Error: " + ex.getMessage() + "\n" + connection.getURL());
			ex.printStackTrace();
			return null;
		} finally {
			// The stream is closed and the current connection, which after redirects is the last
			// one opened, is disconnected whether reading worked or not.
			try{
				if (is != null) {
					is.close();
				}
			}catch (Exception ex){}
			if (connection != null){
				connection.disconnect();
			}
		}
	}


	public static String urlEncodeUtf8(String s) {
		return urlEncode(s, "UTF-8");
	}

	/**
	 * Returns the input unchanged when the charset is unsupported or encoding fails.
	 */
	public static String urlEncode(String s, String charset){
		try {
			return URLEncoder.encode(s, charset);
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Example: "a b*~" gives "a%20b%2A~", where the form-style "+" for a space becomes "%20".
	 */
	public static String urlEncodeStrict(String s) {
		try{
			return java.net.URLEncoder.encode(s,"UTF-8").replace("+", "%20").
					replace("*", "%2A").
					replace("%7E", "~");
		}catch (Exception ex){
			return s;
		}
	}

	/**
	 * Blank input is returned as is. Without DOTALL the '.' stops at line breaks, so the body
	 * pattern only matches when its text and closing tag are on one line; otherwise the whole text
	 * is cleaned.
	 */
	public static String extractBodyHtml(String html){
		if (StringUtil.isBlank(html)){
			return html;
		}
		html = html.replace((char) 16, '<');
		Pattern p = Pattern.compile(".*?[<]body[^>]*[>]\\s*(?:[<]pre[^>]*[>])?\\s*(.*?)\\s*(?:[<][/]pre[^>]*[>])?(?:\\s*[<][/]body.*)");
		Matcher m = p.matcher(html);
		while(m.find()){
			return Importer.cleanHtml(m.group(m.groupCount()));
		}

		return Importer.cleanHtml(html);
	}

	/**
	 * A blank value makes getUserAgent fall back to the default text.
	 */
	public static void setUserAgent(String value){
		ChecksumHelper.customUserAgent = value;
	}

	/**
	 * Always opens with delayed true, so both timeouts are doubled. Returns the response text, or
	 * null on any error, including a missing upload file.
	 */
	public static String uploadFile(String url, String charset, List<String> headerLines, String postFileField, StorageFile file, List<String[]> formParams){
		try {
			if (postFileField != null){
				DebugLog.logDebug("cloud", "uploading file...." + postFileField + "--" + file.getName());
				if (file == null || !file.exists()){
					throw new Exception("upload file not found");
				}
			}else{
				DebugLog.logDebug("cloud", "posting form, no file");
			}

			Uri uri = null;
			// Without a file the query string is cut from the URL and its parameters are sent as
			// form fields instead; qIndex > 0 leaves a URL that starts with '?' unchanged.
			if (postFileField == null){
				// no file, just params
				uri = Uri.parse(url);
				int qIndex = url.indexOf("?");
				if (qIndex > 0){
					url = url.substring(0, qIndex);
				}

			}



			HttpURLConnection conn = openConnection2(url, true);
			if (headerLines != null) {
				for (String header : headerLines) {
					int headSplit = header.indexOf(":");
					conn.addRequestProperty(header.substring(0, headSplit).trim(), header.substring(headSplit + 1).trim());
				}
			}
			// Parts are written in order: formParams entries with at least two elements, then the
			// query parameters, then the file; finish() must run before the response is read.
			MultipartWriter writer = new MultipartWriter(conn, 0);

			if (formParams != null){
				for (String[] formitem : formParams) {
					if (formitem != null && formitem.length >= 2) {
						writer.addFormField(formitem[0], formitem[1]);
					}
				}
			}
			if (uri != null) {
				Set<String> params = uri.getQueryParameterNames();
				for (String p : params) {
					writer.addFormField(p, uri.getQueryParameter(p));
				}
			}
			if (file != null && postFileField != null){
				writer.addFilePart(postFileField, file);
			}

			writer.finish();

			return readResponse(writer.connection, true, charset, null);

		} catch (Exception ex){
			DebugLog.logError("UPLOAD WEB FILE", "Error: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	// Names other callers use for the members above.
	public static String fetchText(String url, boolean delayed, String charset){
		return loadText(url, delayed, charset);
	}

	public static String loadString(String url, boolean delayed, String charset, List<String> headerLines){
		return loadTextWithHeaders(url, delayed, charset, headerLines);
	}

	public static String postRequest(String url, String charset, List<String> headerLines, String postFileField, StorageFile file, List<String[]> formParams){
		return uploadFile(url, charset, headerLines, postFileField, file, formParams);
	}

	public static HttpURLConnection openConnection(String urlString, boolean delayed) throws IOException {
		return openConnection2(urlString, delayed);
	}

	public static String getParam(String input, String key){
		return getQueryParam(input, key);
	}

	public static String cleanResponse(String html){
		return extractBodyHtml(html);
	}

	// The "WAG" remote setting is the web agent text sent with lookups.
	public static void setWagKey(String value){
		setUserAgent(value);
	}

	public static String encodeKeywords(String keywords){
		return urlEncodeUtf8(keywords);
	}

	// A url ready to fetch: trimmed, spaces escaped and a query started with '?'.
	public static String prepareUrl(String url){
		if (url == null) return null;
		return fixQueryStart(url.trim().replace(" ", "%20"));
	}

	/**
	 * Values sent to the cloud server. The server's cipher is not known and the server is our own
	 * stand-in, so the protocol here is a plain reversible encoding: Base64 of the UTF-8 text,
	 * url-encoded for the query string. key is not used by it.
	 */
	public static String encryptValue(String value, String key){
		// Example: "ab" is UTF-8 bytes 0x61 0x62, Base64 "YWI=", returned as "YWI%3D"; null is
		// treated as "".
		if (value == null) value = "";
		try {
			return urlEncodeUtf8(new String(Base64Coder.encode(value.getBytes("UTF-8"))));
		} catch (Exception e) {
			return "";
		}
	}

	public static String encodeParam(String value, String key){
		return encryptValue(value, key);
	}

	// the {date} query value, encoded as encryptValue does
	public static String encodeDate(String date){
		return encryptValue(date, null);
	}

	// the web address of an image value a lookup found, which is downloaded for the item; "" when it has none
	public static String checksum(String value){
		return StringUtil.cleanUrl(value);
	}

	// an image or link value found by a lookup (field types 4 and 5), with its query started by '?'
	public static String cleanCode(String value){
		return fixQueryStart(value);
	}
}
