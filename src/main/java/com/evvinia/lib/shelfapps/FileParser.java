package com.evvinia.lib.shelfapps;

import org.xml.sax.InputSource;

/**
 * TextCursorLoader for an import run: reads into job, which is also the loader's state.
 */
public class FileParser extends TextCursorLoader {
	public ImportJob job = null;

	@Override
	public String parse(InputSource source) {
		state = job;
		if (job == null)
			return super.parse(source);
		job.beforeParse();
		String result = super.parse(source);
		job.afterParse();
		return result;
	}
}
