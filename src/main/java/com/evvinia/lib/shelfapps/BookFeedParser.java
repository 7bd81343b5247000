/*
 * Turns the attributes reported by the XML cursor base class into numbered field values through
 * addValue. It takes the first non-placeholder link whose rel ends in "thumbnail", plus entry
 * identifiers, creators, descriptions, publisher, dates and titles, and splits a series out of
 * titles. linkRel carries the current link's rel between callbacks, so rel must arrive before href
 * for a thumbnail to match. reset clears per-record state and sets the target element to "entry".
 * Each onAttribute call ends in exactly one addValue, with id left at 0 when no branch matched.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.HtmlUtils;
import com.evvinia.lib.utility.ImageUtils;

public class BookFeedParser extends XmlCursorHandler {
	private static final String thumbnailRel = "thumbnail".toLowerCase();
	public String bookId = "";//identifier
	public String thumbnailUrl = "";
	public boolean skipEntries = false;
	/**
	 * Numbers creators 1, 2, 3… within one record; reset sets it back to 0.
	 */
	private int creatorCount = 0;
	private String linkRel = "";
	
	public BookFeedParser(String type, boolean skipEntriesValue) {
		namespaceAware = false;
		skipEntries = skipEntriesValue;
	}
	
	@Override
	protected void onAttribute(String attribute, String parent, String value) {
		int id = 0;
		int seq = 1;
		if (attribute.equalsIgnoreCase("link"))
			linkRel = "";
		if (attribute.equalsIgnoreCase("rel") && parent.equalsIgnoreCase("link")) {
			linkRel = value;
		}
		if (attribute.equalsIgnoreCase("href") && parent.equalsIgnoreCase("link")) {
			// The cleaned https URL is assigned back to value only when the rel matches and no
			// thumbnail is stored yet, because && stops early; only then does addValue receive the
			// cleaned form.
			if (linkRel.toLowerCase().endsWith(thumbnailRel) && thumbnailUrl.length()==0 && !ImageUtils.isPlaceholderImage(value = ImageUtils.toHttps(ImageUtils.cleanImageUrl(value)), "")) {
				thumbnailUrl = value;
				id = 5;
			}
		}
		if (parent.equalsIgnoreCase("entry") && !skipEntries) {
			if (attribute.equalsIgnoreCase("identifier")) {
				// The "ISBN:" prefix is cut off, and only 13-character values get id 11. A
				// non-ISBN identifier fills bookId only if it is still empty, so the first one
				// wins; later ones still reach addValue with id 0.
				if (value.toUpperCase().startsWith("ISBN:") || BarcodeTools.isIsbn(value)) {
					if (value.toUpperCase().startsWith("ISBN:"))
						value = value.substring(5);
					if (value.length() == 13)
						id = 11;
				}
				else if (bookId.length() == 0)
					bookId = value;
			}
			if (attribute.equalsIgnoreCase("creator")) {
				id = 15;
				seq = ++creatorCount;
			}
			if (attribute.equalsIgnoreCase("description")) {
				id = 17;
				value = HtmlUtils.toPlainText(value);
			}
			if (attribute.equalsIgnoreCase("publisher")) id = 16; //publisher
			// For example, "1999" becomes "1999-01-01" and "1999-05" becomes "1999-05-01". Values
			// shorter than 4 characters keep id 0.
			if (attribute.equalsIgnoreCase("date")) {//pad partial dates to yyyy-MM-dd
				if (value.length()==4) value = value + "-01-01";
				if (value.length()==7) value = value + "-01";
				if (value.length()>4) id = 4;
			}
			if (attribute.equalsIgnoreCase("title")) {
				int idx;
				// idx > 0 means a '(' that is not the first character. The text after it goes
				// through TitleParser.normalizeSeriesName. If that text has a '#' past its start
				// and column 10 is numeric, the part after '#' goes to sc.getSign() and the part
				// before it to sc.kind.
				if ((idx = value.indexOf('(')) > 0) {
					String gluedTitleSeriesAltSeries = value.substring(idx + 1).trim();
					String title = value.substring(0, idx).trim();
					String gluedSeriesAltSeries = TitleParser.normalizeSeriesName(gluedTitleSeriesAltSeries);
					FieldInfo sc = ShelfSettings.columnInfo(10);
					String series, altseries = "";
					series = gluedSeriesAltSeries;
					if ((idx = gluedSeriesAltSeries.indexOf('#')) > 0 && sc.isNumeric()) {
						altseries = gluedSeriesAltSeries.substring(idx + 1).trim();
						series = gluedSeriesAltSeries.substring(0, idx);
					}
					if (series.length() > 0)
						addValue(sc.kind, 1, series, false);
					if (altseries.length() > 0)
						addValue(sc.getSign(), 1, altseries, false);
					value = title;
				} else
					if ((idx = value.indexOf(':')) > 0) {
						String seriesAltSeries = value.substring(idx + 1).trim();
						String title = value.substring(0, idx).trim();
						FieldInfo sc = ShelfSettings.columnInfo(10);
						String series, altseries = "";
						series = seriesAltSeries;
						if ((idx = seriesAltSeries.indexOf('#')) > 0 && sc.isNumeric()) {
							altseries = seriesAltSeries.substring(idx + 1).trim();
							series = seriesAltSeries.substring(0, idx);
						}
						if (series.length() > 0)
							addValue(sc.kind, 1, series, false);
						if (altseries.length() > 0)
							addValue(sc.getSign(), 1, altseries, false);
						value = title;
					}
				id = 2;
			}
		}
		addValue(id, seq, value, false);
	}
	
	@Override protected void onTargetElement(String target) {
      // Clears the rel at the start of each link element so an earlier link's rel cannot pair with
      // this link's href.
      if (target.equals("link")) {
      	linkRel="";
      }
	}

	@Override protected void reset() {
		bookId = "";
		thumbnailUrl = "";
		linkRel = "";
		creatorCount = 0;
		targetElement = "entry";
		super.reset();
	}
}
