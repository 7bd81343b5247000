package com.evvinia.lib.shelfapps;

import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.PushbackReader;

/**
 * XmlCursorHandler2 for an import run: reads fields and items of an export XML into the job.
 */
public class XmlParser extends XmlCursorHandler2 {
	protected ImportJob job;

	public XmlParser(ImportJob job) {
		super(job);
		this.job = job;
	}

	public String parse(InputSource source) {
		try {
			// a byte order mark read as text would come before the XML declaration
			if (source.getCharacterStream() != null) {
				PushbackReader in = new PushbackReader(source.getCharacterStream());
				int c = in.read();
				if (c >= 0 && c != 0xFEFF)
					in.unread(c);
				source.setCharacterStream(in);
			}
		} catch (IOException e) {
			return e.getMessage();
		}
		job.beforeParse();
		String result = parseStream(source);
		job.afterParse();
		return result;
	}
}
