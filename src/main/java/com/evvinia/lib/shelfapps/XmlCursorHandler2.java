/*
 * Reads an XML export into the table's MatrixCursor. Field definitions inside "fields" are
 * gathered into primaryItems. The "fields" event calls buildColumns, which expands each field into
 * value and number columns plus a trailing "_id_" column and maps column keys to positions. Each
 * "item" opens a blank row sized by that map; its "datum" children fill cells by field number and
 * index, and when the item ends the row is counted, added, or added and flushed for preview,
 * according to selectedCount. Whether values are URL-encoded is judged from the first values by
 * scanValueSpaces.
 */
package com.evvinia.lib.shelfapps;

import android.database.MatrixCursor;

import java.net.URLDecoder;
import java.util.HashMap;

import com.evvinia.lib.utility.TextUtil;

public class XmlCursorHandler2 extends XmlCursorHandler {

	protected ListViewState table = null;
	protected ImportField currentField = null;
	protected String[] currentRow = null;
	protected long currentId = -1;
	protected int currentIndex = -1;
	protected int currentFieldNo = -1;
	protected String currentNumber = "";
	protected int filledCount=0;
	protected boolean valueHasSpaces=false;
	protected boolean valueEncoded = false;
	protected String currentValue="";

	/**
	 * Maps column keys to cell positions: "fieldId_index" for a value, "-fieldId_index" for its
	 * number, and "_id_"; datum values whose key is absent are dropped.
	 */
	protected HashMap<String,Integer> columnIndex= new HashMap<String, Integer>();

	public XmlCursorHandler2(ListViewState table)
	{
		this.table = table;
		cursor = new MatrixCursor(new String[]{"dummmy"});
	}
	
	/**
	 * Columns must be built before the first item opens, because each row's width is taken from
	 * columnIndex.
	 */
	private void buildColumns()
	{
		int x=0;
		ImportField l = null;
		
		// full or existing columns ?
		if(table.selectedCount == 2)
		{
			// In preview the existing secondaryItems are reused and only their keys are mapped
			// again.
			for(x=0; x < table.secondaryItems.size(); x++)
			{
				l = table.secondaryItems.get(x);
				columnIndex.put(l.key, x);
			}
		}
		else
		{	//  refill secondaryItems, build cursor & make mask
			x=0;
			for(ImportField l2 : table.primaryItems)
			{
				if(l2.count < 1) l2.count = 1;
				// Field id 7 with count 2 and hasNumber gives keys 7_1, -7_1, 7_2, -7_2 at columns
				// 0 to 3; a count below 1 is raised to 1.
				for(int z = 1; z <= l2.count; z++)
				for(int type = 0; type <2; type++) // plus .number
				{
					if(type > 0 && !l2.hasNumber) continue;
					l = new ImportField();
					l.name = l2.name;
					l.count = z;
					l.target = l2;			
					l.hasNumber = (type > 0);
					String key = (type > 0 ? "-" : "") + l2.id + "_" + z;
					l.key = key;
					columnIndex.put(key, x);
					table.secondaryItems.add(l);
					x++; // next column
				}
			}
			// add _id_ as needed
			l = new ImportField();
			// The "_id_" column always comes last and sets needsRefresh, so the item id attribute
			// has a cell to fill.
			l.name = "_id_";
			l.count = 1;
			l.hasNumber = false;
			ImportField nl = new ImportField();
			l.target = nl;
			nl.name = l.name;
			nl.count = 1;
			nl.hasNumber = false;
			l.key = "_id_";
			columnIndex.put(l.key, x);
			table.secondaryItems.add(l);
			// set refresh flag
			table.needsRefresh = true;			
			table.primaryItems.add(l);
			x++;
			// update count
			table.pendingCount = 0;
			table.columnCount = table.primaryItems.size();
			// rowIndex is the total number of cursor columns, counting "_id_".
			table.rowIndex = x;
		}
		// make cursor
		String[] colnames = new String[table.rowIndex];
		for(int ti = 0; ti < table.rowIndex; ti++)
		{
			l = table.secondaryItems.get(ti);
			// Field "Author" with count 2 gives column names "Author.1", "Author.2" and
			// "Author.2.#"; a field with count 1 gets no index suffix.
			colnames[ti] = l.name + ( (l.target.count<=1?"":"." + l.count) + (l.hasNumber ? ".#" : "") );
		}
		table.cursor = new MatrixCursor(colnames);
	}

	/**
	 * Encoded values are URL-decoded, and the raw value is kept when decoding fails or gives an
	 * empty string; other values go through TextUtil.decodeText.
	 */
	private String decodeValue(String value)
	{
		if(valueEncoded)
			try
			{
				String s = URLDecoder.decode(value);
				if(s!=null && s.length() > 0) return s;
			}
			catch(Exception ex)
			{}
		else
			value = TextUtil.decodeText(value);
		return value;
	}
	
	@Override
	protected void onAttribute(String n, String e, String v) throws Exception {
		if(n.equals("fields"))
		{
			buildColumns();
		}
		if(n.equalsIgnoreCase("field") && e.equalsIgnoreCase("fields"))
		{
			// Unnamed fields are dropped, and types 22 and 14 always get a number column.
			if(currentField.name!=null && currentField.name.length() > 0)
			{
				if(currentField.type == 22 || currentField.type == 14)
					currentField.hasNumber = true;
				table.primaryItems.add(currentField);
			}
		}
		if(e.equalsIgnoreCase("field"))
		{	// field:count,id,type,hasnumber,name
			if(n.equalsIgnoreCase("count"))
				currentField.count = Integer.parseInt(v);
			if(n.equalsIgnoreCase("id"))
				currentField.id= Integer.parseInt(v);
			if(n.equalsIgnoreCase("type"))
				currentField.type = Integer.parseInt(v);
			if(n.equalsIgnoreCase("hasnumber"))
				currentField.hasNumber = v.equalsIgnoreCase("true");
			if(n.equalsIgnoreCase("name"))
				currentField.name= decodeValue(v);
		}
		// ---------------------------
		//	add row
		if(e.equalsIgnoreCase("items") && n.equalsIgnoreCase("item") && filledCount > 0)
		{	// need filled row
			// Only rows with at least one filled cell are counted or added, so an empty item
			// leaves no row.
			if(table.selectedCount == 1)
			{ // count only
				table.pendingCount++;
			}
			else
			{
				table.cursor.addRow(currentRow);
				if(table.selectedCount == 2) // preview
				{
					ImportTasks.flushPendingRow(table);
				}
			}
		}
		// set id, value
		if(e.equalsIgnoreCase("item") && n.equalsIgnoreCase("id"))
		{
			// The id fills the "_id_" cell only when that column exists.
			if(v!=null && v.length() > 0)
			{	// id value on current row/item
				currentId = Long.parseLong(v);
				if(columnIndex.containsKey("_id_"))
				{
					currentRow[columnIndex.get("_id_")] = "" + currentId;
					filledCount++;
				}
			}
		}
		
		if(e.equalsIgnoreCase("datum") && v!=null && v.length() > 0)
		{
			if(n.equalsIgnoreCase("field"))
				currentFieldNo = Integer.parseInt(v);
			if(n.equalsIgnoreCase("index"))
				currentIndex = Integer.parseInt(v);
			if(n.equalsIgnoreCase("number"))
				currentNumber = decodeValue(v);
			if(n.equalsIgnoreCase("value"))
			{
				if(!valueHasSpaces)
					scanValueSpaces(v);
				currentValue = decodeValue(v);
			}
		}
		if(n.equalsIgnoreCase("datum") && currentFieldNo > 0 && (currentValue.length() > 0 || currentNumber.length() > 0))
		{
			// A missing or zero index is treated as the first occurrence, key "fieldId_1".
			if(currentIndex < 1) currentIndex = 1;
			String key = currentFieldNo + "_" + currentIndex;
			// The value and the number are stored separately, so a datum carrying only a number
			// still fills its number column.
			if(currentValue.length() > 0 && columnIndex.containsKey(key))
			{
				currentRow[columnIndex.get(key)] = currentValue;
				filledCount++;
			}
			if(currentNumber.length() > 0)
			{
				key = "-"+currentFieldNo + "_" + currentIndex;
				if(columnIndex.containsKey(key))
				{
					currentRow[columnIndex.get(key)] = currentNumber;
					filledCount++;
				}
			}
		}
	}

	@Override
	protected void onElementOpened(String n, String e) {
		if(n.equalsIgnoreCase("field") && e.equalsIgnoreCase("fields"))
			currentField = new ImportField(); 
		if(n.equalsIgnoreCase("item"))
		{
			currentId = -1;
			filledCount=0;
			// Each item starts from a row of empty strings, one per mapped column, so unfilled
			// cells read as "" rather than null.
			currentRow = new String[columnIndex.size()];
			for(int i=0; i< currentRow.length; i++)
				currentRow[i] = "";
		}
		if(n.equalsIgnoreCase("datum"))
		{
			currentIndex = -1;
			currentFieldNo = -1;
			currentValue = currentNumber = "";
		}
	}

	@Override
	protected void reset()
	{
		// In preview the columns and field lists built earlier are kept for the next pass.
		if(table.selectedCount != 2)
		{
			table.primaryItems.clear();
			table.secondaryItems.clear();
			columnIndex.clear();
			table.cursor = null;
			table.gridCells = null;
		}
		targetElement = "xml";
		valueHasSpaces=false;
		valueEncoded = false;
		super.reset();
	}
	
	/**
	 * Scanning runs until valueHasSpaces is set. A raw value containing a space marks plain text.
	 * Otherwise "Dune%20Messiah" decodes to one space past position 0 and marks the values as
	 * encoded, while "The+Dune+Book" decodes to two spaces, which marks them encoded and also
	 * stops the scan.
	 */
	public void scanValueSpaces(String v)
	{
		valueEncoded = false;
		String s = v.trim();
		if(s.contains(" "))
		{
			valueHasSpaces = true;
			return;
		}
		try
		{
			s = URLDecoder.decode(s);
			if(s==null || s.length()==0) return;
		}
		catch(Exception ex)
		{ /*not encoded */ return;}
		// A value that fails to decode, or decodes to an empty string, leaves valueEncoded false;
		// a space only at position 0 does not count.
		int p = s.indexOf(" ");
		if(p > 0)
		{
			valueEncoded = true;
			if(s.indexOf(" ", p+1) > 0)
				valueHasSpaces = true;
		}
	}
	
	
}
