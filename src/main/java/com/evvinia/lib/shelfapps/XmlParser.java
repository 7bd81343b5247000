package com.evvinia.lib.shelfapps;

import org.xml.sax.InputSource;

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
		job.beforeParse();
		String result = parseStream(source);
		job.afterParse();
		return result;
	}
}
