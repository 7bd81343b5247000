package com.evvinia.lib.shelfapps;

import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads text line by line. In csvMode each line is split into fields (on tabs in tabMode, else on
 * commas; double quotes group a field, "" is a quote, and a quoted field may run over lines) and
 * passed to handleFields; every line is also passed to handleLine. Blank lines are skipped unless
 * keepBlankLines is set.
 */
public abstract class LineParser {
	protected boolean parsing = false;
	public boolean csvMode = false;
	public boolean tabMode = false;
	public boolean keepBlankLines = false;

	/**
	 * Returns null, or an error message.
	 */
	public String parse(InputSource source) {
		reset();
		BufferedReader reader = null;
		try {
			Reader in = source.getCharacterStream();
			if (in == null)
				in = new InputStreamReader(source.getByteStream(), source.getEncoding() == null ? "UTF-8" : source.getEncoding());
			reader = new BufferedReader(in);
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				if (first && line.startsWith("\uFEFF"))
					line = line.substring(1);
				first = false;
				if (csvMode) {
					// a quoted field left open takes in the following lines
					while (quotesOpen(line)) {
						String next = reader.readLine();
						if (next == null)
							break;
						line = line + "\n" + next;
					}
				}
				if (!keepBlankLines && line.trim().length() == 0)
					continue;
				if (csvMode)
					handleFields(splitFields(line, tabMode ? '\t' : ','));
				handleLine(line);
			}
		} catch (Exception e) {
			return e.getMessage() == null ? e.toString() : e.getMessage();
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ignored) {
			}
		}
		return finish();
	}

	private boolean quotesOpen(String line) {
		return split(line, tabMode ? '\t' : ',', new ArrayList<String>());
	}

	protected static String[] splitFields(String line, char separator) {
		ArrayList<String> fields = new ArrayList<String>();
		split(line, separator, fields);
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Adds the fields of line to fields; a quote opens a quoted field only at the start of a field,
	 * elsewhere it is plain text. Returns true when a quoted field is still open at the end.
	 */
	private static boolean split(String line, char separator, ArrayList<String> fields) {
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"') {
					if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"' && field.length() == 0) {
				quoted = true;
			} else if (c == separator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return quoted;
	}

	protected abstract void handleFields(String[] fields) throws Exception;

	protected abstract void handleLine(String line) throws Exception;

	/**
	 * Called after the last line; returns null or an error message.
	 */
	protected String finish() {
		return null;
	}

	protected void reset() {
		parsing = false;
	}
}
