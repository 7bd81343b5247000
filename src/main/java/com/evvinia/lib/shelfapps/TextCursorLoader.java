/*
 * Turns text lines into rows of a MatrixCursor on the attached ListViewState. The first record
 * supplies the column names (setHeader) and each later record becomes a row (addRow);
 * selectedCount 1 only counts rows, and 2 passes each added row to ImportTasks.flushPendingRow. In
 * collect mode each line is one value and an excluded line closes the record. In key-value mode
 * "name: value" lines build a single record that finish writes. Otherwise each line is a one-field
 * row, and in csv mode handleLine ignores lines and split fields arrive through handleFields.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.HashMap;

public class TextCursorLoader extends LineParser {

	public static String fieldPrefix="Field #";

	public ListViewState state = null;

	public boolean keyValueMode = false;
	public boolean collectMode = false;
	
	public ArrayList<String> keys = new ArrayList<String>();
	public ArrayList<String> values = new ArrayList<String>();
	
	public String[] excludedNames=null;
	public String[] blankedNames=null;
	
	public boolean firstRowIsHeader= false;
	public String[] presetHeader = null;
			
	/**
	 * Does nothing, not even setting parsing, when no state is attached. The cursor columns are
	 * named "0", "1" and so on, one per raw name.
	 */
	private void setHeader(String[] names) {
		if (state == null) return;
		int n = names.length;
		String[] colnames = new String[n];
		for(int ti = 0; ti < n; ti++)
			colnames[ti] = "" + ti;
		state.cursor = new MatrixCursor(colnames);

        // In preview mode the field lists set up earlier are kept; only the cursor is replaced.
        if(state.selectedCount == 2)
        {
        	parsing = true;
        	return;
        }
		
		// reset
		state.needsRefresh = false;
		state.pendingCount = 0;
		// reset secondary & primary
		state.columnCount = 0;
		state.primaryItems.clear();
		// rowIndex holds the raw column count that addRow pads to, while columnCount below holds
		// the number of distinct fields.
		state.rowIndex = names.length;
		state.secondaryItems.clear();
        // prepare ImportFields
        HashMap<String, ImportField> fieldMap = new HashMap<String, ImportField>();
        String key = "";  // field name in HashMap
        int p = 0; // position of the count suffix
        for (String name : names) {
			ImportField l = new ImportField();
			// scan for field number in name
			if(name.endsWith("#"))
			{
				l.hasNumber = true;
				name= name.substring(0, name.length()-1);
				if(name.endsWith("."))
					name= name.substring(0, name.length()-1);
			}
			// Worked example: "Author.2.#" sets hasNumber and becomes "Author.2", which gives
			// count 2 and name "Author". "Author.0" gives count 1. A suffix that is not a number,
			// as in "v1.x", keeps the whole name. A dot at position 0 is never split.
			p = name.lastIndexOf('.');
			int count=0;
			if(p > 0)
			{
				try
				{
					count = Integer.parseInt( name.substring(p+1) );
					if(count < 1) count = 1;
					name = name.substring(0, p);
					l.count = count;
				}
				catch(Exception ex)
				{ /* wrong number */}
			}
			l.name = name;
			state.secondaryItems.add(l);
			// share one target per field name
			key = name.toLowerCase();
			// Names that differ only in case share one target ImportField in primaryItems.
			if(fieldMap.containsKey(key))
			{
				l.target = fieldMap.get(key);				
			}
			else
			{
				if(l.name.equalsIgnoreCase("_id_"))
				{
					l.hasNumber = false;
					l.count = 1;
					ImportField f = new ImportField();
					l.target = f;
					f.name = l.name;
					f.count = 1;
					// set refresh & add
					state.needsRefresh = true;						
					state.primaryItems.add(f);
					fieldMap.put(key, l.target);
					
				}
				else
				{
					ImportField f = new ImportField();
					l.target = f;
					f.name = l.name;
					state.primaryItems.add(f);
					fieldMap.put(key, l.target);				
				}
			}
			// The target keeps the highest count and stays flagged as numbered if any of its
			// columns is: columns "A.1" and "A.3.#" give target A count 3 with hasNumber.
			if(l.count > l.target.count)
				l.target.count = l.count;
			if(l.hasNumber && !l.target.hasNumber)
				l.target.hasNumber = true;
		}
        state.columnCount = state.primaryItems.size();
        parsing = true;
	}

	/**
	 * Every row is made exactly rowIndex cells wide: with rowIndex 3, ["a"] becomes ["a", null,
	 * null], and extra fields are dropped.
	 */
	private void addRow(String[] fields) {
		int c = state.rowIndex; // need full size row
		if(fields.length != c)
		{
			String[] f2 = new String[c];
			for(int ti=0; ti<c; ti++)
			{
				if(ti < c)
				{
					if(ti < fields.length)
						f2[ti] = fields[ti];
				}
			}
			fields = f2;
		}			
		state.cursor.addRow(fields);
	}

	/**
	 * "Title: Dune # 3" adds key "Title.#" with value "3" and then "Title" with "Dune". A "#" at
	 * the very start of the value is kept, so "Title: #3" stays whole. Lines without ":" or
	 * starting with "#" are ignored.
	 */
	private void parseNameValue(String ln) throws Exception {
		int p1 = ln.indexOf(":");
		if(p1 < 0) return; // no key or value
		if(ln.startsWith("#")) return;
		String name = ln.substring(0,p1).trim();		
		int p2 = p1+1;
		String nu = ln.substring(p2).trim();
		int p3 = nu.indexOf("#");
		if(p3 > 0)
		{
			keys.add(name + ".#");
			values.add( nu.substring(p3+1).trim() );
			nu = nu.substring(0,p3).trim();
		}
		keys.add(name);
		values.add(nu);
	}

	/**
	 * Non-printable characters are stripped before the line is compared case-insensitively with
	 * the excluded and blanked names.
	 */
	private void collectLine(String ln) throws Exception {
		ln = TitleParser.trimPrintable(ln);
		String l = ln.trim().toLowerCase();
		boolean ok = false;
		
		// null and blank check
		for(int ti = 0; ti < excludedNames.length  && !ok; ti++)
		{
			if(l.length() == 0 && excludedNames.length == 0)
				ok = true;
			if(l.equalsIgnoreCase(excludedNames[ti]))
				ok = true;
		}
		// An excluded line is not stored; it only closes the record collected so far.
		if(ok)
		{ // excluded line ends the current record
			flushPending();
			return;
		}
		// blank out listed values
		if(blankedNames!=null)
		{
			for(int ti=0; ti < blankedNames.length; ti++)
			{
				if(l.equalsIgnoreCase(blankedNames[ti]))
					ln="";
			}
		}
		// A blanked line still adds an empty value, so later values keep their column positions.
		values.add(ln);
	}

	/**
	 * An empty record is ignored. The first record becomes the header: with firstRowIsHeader it
	 * supplies the names and is consumed. Otherwise presetHeader names come first and "Field #n"
	 * fills the rest, so two preset names over four values give A, B, Field #3, Field #4, and that
	 * record is still added as a row.
	 */
	private void flushPending() throws Exception {
		if(values.size()==0) return;
		if(!parsing)
		{
			int n = values.size();
			String[] names = new String[n];
			int ti = 0;
			if(firstRowIsHeader)
			{
				values.toArray(names);
				ti = n;
			}
			else if(presetHeader!=null)
			{
				int c = presetHeader.length;
				for(; ti < c && ti < n; ti++)
					names[ti] = presetHeader[ti];
				ti = c;					
			}
			for(; ti < n; ti++)
			{
				names[ti] = fieldPrefix+(ti+1);
			}
			setHeader(names);
			if(firstRowIsHeader)
			{
				values.clear();
				return;
			}
		}
		// selectedCount 1 counts the record without building a row.
		if(state.selectedCount == 1)
		{ // pending row count & go
			state.pendingCount++;				
		}
		else
		{ // add row & flush
			String[] fields = new String[values.size()];
			values.toArray(fields);
			addRow(fields);			
			if(state.selectedCount == 2) // preview
			{
				ImportTasks.flushPendingRow(state);
			}
		}
		// clear for next
		values.clear();
	}

	
	@Override
	protected String finish() {
		if(collectMode)
		{
			try
			{
				flushPending();
			}
			catch(Exception ex)
			{ return ex.getMessage(); }
		}
		// In key-value mode the whole input is one record: every key becomes a column and the
		// values form the single row.
		if(!keyValueMode) return null;
		String[] names =  new String[keys.size()];
		String[] values = new String[this.values.size()];
		keys.toArray(names);
		this.values.toArray(values);
		setHeader(names);
		addRow(values);
		return null;
	}

	@Override
	protected void handleFields(String[] fields) throws Exception {
		// setHeader sets parsing, so only the first call takes the header path and each later call
		// yields a row.
		if(!parsing)
		{
			setHeader(fields);
		}
		else
		{
			if(state.selectedCount==1)
			{ // count only
				state.pendingCount++;
			}
			else
			{
				addRow(fields);
				if(state.selectedCount == 2) // preview
				{
					ImportTasks.flushPendingRow(state);					
				}
			}
		}
	}

	@Override
	protected void handleLine(String ln) throws Exception {
		// In csv mode lines are skipped here, since the fields arrive through handleFields.
		if(csvMode) return;
		if(collectMode)
		{
			collectLine(ln);
			return;
		}
		else if(keyValueMode)
		{
			parseNameValue(ln);
			return;
		}
		// whole line as a single field
		handleFields(new String[]{ ln });
	}

	@Override
	protected void reset() {
		// Clears the pending keys and values as well, so a reused loader starts with no record in
		// progress.
		super.reset();
		keys.clear();
		values.clear();
	}


	

}
