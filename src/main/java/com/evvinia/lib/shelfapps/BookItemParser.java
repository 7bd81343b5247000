/*
 * Turns attributes from the first "item" element of an XML stream into numbered field values for a
 * book record via addValue. Titles are split into a main title plus a series name and number under
 * column 10's field info, and contributors are numbered in order of arrival. reset clears both
 * counters and targets "item" again.
 */
package com.evvinia.lib.shelfapps;

public class BookItemParser extends XmlCursorHandler
{
	/**
	 * Counts "item" elements reported so far; it only grows until reset.
	 */
	private int itemDepth = 0;
	private int contributorCount = 0;
	@Override
	protected void onTargetElement(String element)
	{
		if (element.equalsIgnoreCase("item")) itemDepth++;

	}
	@Override
	protected void onAttribute(String attribute, String query_result, String value)
	{
		// Attributes are kept only while exactly one item has been seen, so a second item's
		// attributes are dropped.
		if (itemDepth != 1)
		{
			return;
		}
		int kind = 0;
		int mediaTypeId = 1;


		if (attribute.equalsIgnoreCase("name") && query_result.equalsIgnoreCase("contributor"))
		{
			kind = 15;
			
			// Contributors are numbered 1, 2, 3 in arrival order, passed where other kinds pass 1.
			mediaTypeId = ++contributorCount;
		}
		if (attribute.equalsIgnoreCase("description"))
		{
			kind = 17;
		}
		if (attribute.equalsIgnoreCase("format"))
		{
			kind = 13;
		}
		if (attribute.equalsIgnoreCase("isbn13"))
		{
			kind = 11;
		}

		if (attribute.equalsIgnoreCase("title"))
		{
			kind = 2;
		
			// The '(' split is tried first; the ':' split runs only when no '(' lies past index 0,
			// e.g. "Dune: Saga #2" gives title "Dune", series "Saga", number "2".
			int pos_paren = value.indexOf('(');
			if (pos_paren > 0)
			{
				String seriesVal = value.substring(pos_paren+1).trim();
				String mainTitleVal = value.substring(0,pos_paren).trim();
				
				seriesVal = TitleParser.normalizeSeriesName(seriesVal);
				
				FieldInfo fi = ShelfSettings.columnInfo(10);
				String seriesNumberVal = "";
				
				int pos = seriesVal.indexOf('#');
				if (pos > 0 && fi.isNumeric())
				{
					seriesNumberVal = seriesVal.substring(pos+1).trim();
					seriesVal = seriesVal.substring(0,pos);
				}
				if (seriesVal.length() > 0) addValue(fi.kind,1,seriesVal,false);
				if (seriesNumberVal.length() > 0) addValue(fi.getLookupSign(),1,seriesNumberVal,false);
				value = mainTitleVal;
			}
			else
			{
				pos_paren = value.indexOf(':');
				if (pos_paren > 0)
				{
					String seriesVal = value.substring(pos_paren+1).trim();
					String mainTitleVal = value.substring(0,pos_paren).trim();
		
					FieldInfo fi = ShelfSettings.columnInfo(10);

					String seriesNumberVal = "";
					
					int pos = seriesVal.indexOf('#');
					if (pos > 0 && fi.isNumeric())
					{
						seriesNumberVal = seriesVal.substring(pos+1).trim();
						seriesVal = seriesVal.substring(0,pos);
					}

					if (seriesVal.length() > 0) seriesVal = TitleParser.stripIgnoredWords(seriesVal);

					if (seriesVal.length() > 0) addValue(fi.kind,1,seriesVal,false);
					if (seriesNumberVal.length() > 0) addValue(fi.getLookupSign(),1,seriesNumberVal,false);
					value = mainTitleVal;
				}
			}
		}

		// Attributes matching no name above are still added, with kind 0.
		addValue(kind,mediaTypeId,value,false);
		
	}

	@Override
	protected void reset()
	{
		itemDepth = 0;
		contributorCount = 0;
		targetElement = "item";
		super.reset();		
	}
	
	public BookItemParser(String url)
	{
	}



}
