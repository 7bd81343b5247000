/*
 * Saves, edits, deletes and queries shelf items in SQLite. Each item has one "items" row holding
 * added, modified, type_id and flags. Its field values live in "items_data" rows keyed by item_id,
 * column_id and column_index; lookup-mode columns store a value_id that LookupStore maps to text.
 * writeItem inserts or touches the items row, runs saveField for each column in
 * ShelfSettings.columnOrder, then runs cleanItemData for that item. Reads fill {token}
 * placeholders in SQL templates from ShelfQueries, and getItemList assembles select columns, joins
 * and favourite, search or filter conditions into one query. The shared ShelfDatabase and
 * LookupStore are created together in the constructor and released by close.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.centraldata.CentralSettings;
import com.evvinia.lib.centraldata.ImageContentProvider;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class ItemDatabase {
	
	/**
	 * Shared with the LookupStore built in the constructor; every read and write here gets its
	 * SQLiteDatabase from it, and close releases it through closeNonMain.
	 */
	private ShelfDatabase dbHelper = null;
	/**
	 * Maps between lookup text and value_id for lookup-mode columns, and supplies the database
	 * that saveField passes to resolveValueId.
	 */
	private LookupStore lookup=null;
	
	public ItemDatabase(Context context) {
		dbHelper = new ShelfDatabase(context);
		// The LookupStore is built over the same ShelfDatabase instance, so both fields work on
		// one helper.
		lookup = new LookupStore(context, dbHelper);
	}
	
	//~~CLEANING~~

	public static boolean cleanItemData(long itemId, SQLiteDatabase database) {
		// A positive itemId limits the cleaning statements to that item and returns right after
		// them. A zero or negative id cleans every item and then also repairs duplicate lookup
		// rows. The result is false if the statements throw or the duplicate pass fails.
		boolean itemOnly = itemId>0;
		String now=DateUtil.dateTimeFormat.format(new Date());
		String field = "";
		
		//STATEMENTS
		String[] statements=ShelfQueries.shelfAssignmentStatements();

		// Both filters stay empty when cleaning all items, so the {wheremain} and {wheredata}
		// tokens are simply erased. For itemId 42, each clause has its "?" replaced textually by
		// 42 and is prefixed with "AND ".
		String datawhere = "";
		if(itemOnly){
			datawhere="AND " + ShelfQueries.itemIdWhereClause.replace("?",""+itemId);
			field="AND " + ShelfQueries.idWhereClause.replace("?",""+itemId);
		}
		
		//REPLACE
		StringUtil.replaceInArray(statements, "{wheremain}", field);//main update
		StringUtil.replaceInArray(statements, "{wheredata}", datawhere);//data update & delete
		
		// The {modified} token gets the time formatted once at the start, so every statement in
		// this run writes the same timestamp.
		StringUtil.replaceInArray(statements, "{modified}", now);
		//adds quotes to settings			
		StringUtil.replaceInArray(statements, "{unshelved1}", StringUtil.sqlQuote(ShelfSettings.unshelvedLabel));
		// Both the configured unshelved label and the literal "unshelved" are substituted as
		// SQL-quoted literals, so the templates can match either spelling.
		StringUtil.replaceInArray(statements, "{unshelved2}", StringUtil.sqlQuote("unshelved"));
				
		//UPDATE DATABASE
		try{
			DebugLog.logDebug("database", "clean sql" + StringUtil.joinArray(statements,"\n"));
			// Statements run in array order. Any exception is logged and returns false, which also
			// skips the duplicate-lookup pass below.
			ShelfDatabase.runStatements(database,statements);
			
			DebugLog.logDebug("database", "clean items finished");
			
		}catch(Exception e){
			DebugLog.logDebug("database", "clean items failed: "+ e.getMessage());
			return false;
			
		}
			
		//ONLY DO IF UPDATE ALL
		if(itemId>0) return true;
		
		
		// fix lookup table dupes
		
		Cursor cursor=null;
		// Holds the duplicate-lookup query text, kept outside the try block.
		String statement="";
		try{
			statement = ShelfQueries.findDuplicateLookupsQuery();
			cursor = database.rawQuery(statement, null);
			// The rows are copied into a list so the cursor can be closed before replaceValue
			// writes to the same database.
			List<String[]> values = ImageUtils.cursorToList(cursor);
			cursor.close();
			// Nulling the cursor stops the finally block from closing it a second time.
			cursor = null;
			
			// A null list is turned into an exception, so it ends in the catch block and the
			// method returns false.
			if(values == null){
				throw new Exception("error getting dupe lookup cursor data");
			}
			
			int cursorCnt=0;
			int cleanCnt=0;
			// Each row is read as [column_id, item_id, value_id]. Rows with fewer than three
			// values are skipped without being counted.
			for (int i = 0; i < values.size(); i++) {
				
				String[] rowValues = values.get(i);
				if(rowValues==null || rowValues.length<3)continue;
				
				cursorCnt++;
				
				// Unparseable ids become -1. Rows with a non-positive item or value id are counted
				// in cursorCnt but never passed to replaceValue.
				int column_id = StringUtil.parseIntOr(rowValues[0], -1);
				long item_id = StringUtil.parseLongOr(rowValues[1], -1L);
				long value_id = StringUtil.parseLongOr(rowValues[2], -1L);

				if(item_id<=0 || value_id<=0)continue;
				
				//replace with item data values
				long replace=LookupStore.replaceValue(column_id, item_id, value_id, database);
				// A negative result from replaceValue means that row was not repaired; it is
				// logged and left out of cleanCnt.
				if(replace<0){
					DebugLog.logDebug("database", "dupe lookup update failed" + item_id + "/" + value_id);
					continue;
				}

				cleanCnt++;
				DebugLog.logDebug("database", "dupe lookup updated "+ item_id + "/" + value_id );
			}
		
			// The log shows repaired rows against usable rows, for example "3/5".
			DebugLog.logDebug("database", "dupe lookup finished" + " * " + cleanCnt + "/" + cursorCnt);
										
			return true;
			
		}catch(Exception e){
			DebugLog.logDebug("database", "dupe lookup error:" + e.getMessage());
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		// Reached only after an exception in the duplicate pass.
		return false;
	}

	/**
	 * Turns request-coded values (_id, _title, code) into the field-keyed layout writeItem
	 * expects. It copies every other stored value of item _id from items_data. The title is taken
	 * from _title, then from the column-2 key, then "".
	 */
	private ContentValues toItemValues(ContentValues values) {
		// _id must be present; getAsLong returns a Long, and unboxing a missing value throws.
		long itemId = values.getAsLong("_id");
		String title = values.getAsString("_title");
		String code = values.getAsString("code");
		
		if(title==null)title = values.getAsString(ShelfQueries.get(2, 1));
		if(title==null)title = "";

		ContentValues vals = new ContentValues();
		String field = "";
		
		//put title
		vals.put(ShelfQueries.get(2, 1 ), title);
		// A code is only carried over when it is non-empty; otherwise the stored code is copied
		// from items_data below.
		if(code!=null && code.length()>0)vals.put(ShelfQueries.get(11, 1 ),code);

		//query item data
		SQLiteDatabase database = lookup.getHelper().getDatabase();
		// Title rows (column 2) are excluded because the title is already set. When a code was
		// supplied, code rows at column 11 level 1 are excluded too, so the stored values do not
		// overwrite the incoming ones.
		field = " (column_id != 2)";
		if(code!=null && code.length()>0) field = field + " AND NOT (column_id = 11 AND column_index = 1)";
		
		// The {where} token is filled with the exclusion text, and the item id is bound as the
		// single selection argument.
		Cursor itemCursor = database.query("items_data", null, "item_id = ? AND ({where})".replace("{where}",field), new String[]{""+itemId}, null, null, null);
		if (itemCursor.moveToFirst()){
			
			//create temp array
			int[] colIds = new int[5];
			// Column positions are resolved once, before the loop, rather than on every row.
			colIds[0] = itemCursor.getColumnIndex("column_id");
			colIds[1] = itemCursor.getColumnIndex("column_index");
			colIds[2] = itemCursor.getColumnIndex("value_id");
			colIds[3] = itemCursor.getColumnIndex("value_numeric");
			colIds[4] = itemCursor.getColumnIndex("value_text");
			
			do{
				
				int column_id = itemCursor.getInt(colIds[0]);
				int column_idx = itemCursor.getInt(colIds[1]);
				
				FieldInfo info = ShelfSettings.columnInfo(column_id);
				String key = ShelfQueries.get(column_id, column_idx);
				String value;
				
				// sortMode 1 resolves value_id to text through the lookup store and skips the key
				// when no text comes back. sortMode 2 reads value_numeric as a string. Any other
				// mode reads value_text.
				switch(info.sortMode){
					case 1:
						long value_id = itemCursor.getLong(colIds[2]);
						value = lookup.getValue(value_id);
						if(value!=null)vals.put(key,value);
						break;
					case 2:
						value = itemCursor.getString(colIds[3]);
						vals.put(key,value);
						break;
					default:
						value = itemCursor.getString(colIds[4]);
						vals.put(key,value);
				}
				
				// Numeric columns also carry their value_numeric under the separate getNumber key,
				// as saveField expects when writing.
				if(info.isNumeric()){
					value = itemCursor.getString(colIds[3]);
					key = ShelfQueries.getNumber(column_id,column_idx);
					vals.put(key,value);
				}
				
			}while(itemCursor.moveToNext());
		}
		// An empty result still reaches this close, and the returned values then hold only the
		// title and any code.
		itemCursor.close();
		
		
		return vals;
	}

	
	//~~CURSOR~~

	private Cursor queryItemDetails(long itemId, String subcolumns) {
		// The caller must close the returned cursor; it is null when building or running the query
		// throws.
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		try {
			//FORMAT SQL
			String sql = ShelfQueries.itemDetailsQuery().trim().replace("{where}",subcolumns);
			// subcolumns fills {where}: getItemDetails passes "" for every column, and
			// getItemDetailsForColumn passes text such as " and v.column_id = 5". The id is
			// inserted as literal text.
			sql = sql.replace("{id}", "" + itemId);
			
			cursor = database.rawQuery(sql, null);
			return cursor;
			
		} catch(Exception e) {
   				DebugLog.logError("GET ITEM DETAILS", "error: " + e.getMessage());
   		}
		DebugLog.logDebug("GET ITEM DETAILS", "return null");
		return null;
	}
	
	//**CREATE LIST QUERY**
	//adds a select column and its data or lookup join key
	private void addColumnSelect(int column_id, List<String> selectKeys, List<String> dataKeys, List<String> lookupKeys, String nullValue, String label, String defaultLevel){
		// Appends one select expression, aliased as label, to selectKeys. It also registers the
		// join key "kind_level" in lookupKeys for lookup-joined columns or in dataKeys for plain
		// data columns. Keys are only added once, so repeated columns share one join.
		FieldInfo info;
		String sql, key;
		
		info = ShelfSettings.columnInfo(column_id);
		// For kind 10 with defaultLevel "1", the key is "10_1", and the alias templates become
		// lv_10_1 and data_10_1.
		key = "#_$".replace("#", ""+info.kind).replace("$", defaultLevel);
		
		// Kind 1 reads lookup text and passes 'unshelved' as the fallback instead of ''.
		if(info.kind == 1){
			sql = ShelfQueries.columnSelect("lv_#_$", "'unshelved'", "" + info.kind, "value_text", label, defaultLevel);
			selectKeys.add(sql);
			if(!lookupKeys.contains(key))lookupKeys.add(key);
			return;
		}
		
		switch(info.type){
			// Type 21 reads lookup text with an empty-string fallback.
			case 21:
				sql = ShelfQueries.columnSelect("lv_#_$", "''", "" + info.kind, "value_text", label, defaultLevel);
				selectKeys.add(sql);
				if(!lookupKeys.contains(key))lookupKeys.add(key);
				return;
				
			case 22:
				// Type 22 builds the lookup text expression without a label. It then appends " # "
				// and the numeric part of the same data alias when that part is non-empty, or ''
				// otherwise, and adds the AS label by hand.
				sql = ShelfQueries.columnSelectExpression("lv_#_$", "''", "" + info.kind, "value_text", null, true, defaultLevel);
				sql += " || " + "(CASE WHEN IFNULL(data_" + key + ".value_numeric,'')='' THEN '' ELSE ' # ' || data_" + key + ".value_numeric END)" ;
				sql += " AS " + label;
				selectKeys.add(sql);
				if(!lookupKeys.contains(key))lookupKeys.add(key);
				return;
				
		}
		
		// Only types not handled above reach this switch. They select directly from the data alias
		// and never join the lookup table.
		switch(info.type){
			
			case 7:
			case 2:
			case 32:
				// Types 7, 2 and 32 select value_numeric with an empty-string fallback.
				sql = ShelfQueries.columnSelect("data_#_$", "''", "" + info.kind, "value_numeric", label, defaultLevel);
				selectKeys.add(sql);
				if(!dataKeys.contains(key))dataKeys.add(key);
				break;
				
			case 3:
				// Type 3 selects value_numeric with '0' as its fallback.
				sql = ShelfQueries.columnSelect("data_#_$", "'0'", "" + info.kind, "value_numeric", label, defaultLevel);
				selectKeys.add(sql);
				if(!dataKeys.contains(key))dataKeys.add(key);
				break;
			
			default:
				// Every other type selects value_text with an empty-string fallback.
				sql = ShelfQueries.columnSelect("data_#_$", "''", "" + info.kind, "value_text", label, defaultLevel);
				selectKeys.add(sql);
				if(!dataKeys.contains(key))dataKeys.add(key);				
				break;
		}
			
	}

	//*** SEARCH ***

	public static String applySearchTerms(String searchTerm) {
		// Starts from the template for the whole term. The term must not be null.
		String sql = ShelfQueries.searchQuery(searchTerm);
		
		//OTHERWISE MULTIPLE SEARCH TERMS WITH SEPARATORS
		if(searchTerm.contains(",") || searchTerm.contains(";")){
			// Outer % wildcards are stripped before splitting, so "%abc,def%" splits into "abc"
			// and "def".
			searchTerm = StringUtil.trimAffixes(searchTerm,"%");
			
			// Both comma and semicolon act as separators, and each part is also stripped of %
			// wildcards.
			String[] search=searchTerm.split("[;,]");
			if(search!=null && search.length>0){
				String sql2="";
				for(int i=0;i < search.length ;i++){
					String term = StringUtil.trimAffixes(search[i],"%");
					// Empty parts, such as the one between ",,", add no clause.
					if(term.isEmpty()) continue; 
					// Terms recognised as ISBNs are converted with BarcodeScanner.toIsbn before
					// the clause is built.
					if(BarcodeTools.isIsbn(term))term = BarcodeScanner.toIsbn(term); 
					sql2 += "OR " + ShelfQueries.searchTermClause(term);
				}
				// Each clause is prefixed with "OR ", and all of them go into the {search_multi}
				// token.
				sql=sql.replace("{search_multi}", sql2.trim());
			}
		}
		// Clears the token when there was only one term or it has already been filled.
		return sql.replace("{search_multi}", "");
	}
	/**
	 * Runs a full clean (itemId 0, which includes the duplicate-lookup pass) on a new thread with
	 * its own ShelfDatabase. It returns at once and never reports the result; a null context does
	 * nothing.
	 */
	public static void cleanInBackground(final Context context) {
		//NULL
		if(context==null)return;
		//START ASYNC
		new Thread(new Runnable() {
			@Override
	        public void run() {
	    		SQLiteDatabase database = new ShelfDatabase(context).getDatabase();
	    		ItemDatabase.cleanItemData(0, database);
            }
        }).start();
		
	}

	/**
	 * Writes one column's values at each level from 1 to info.level. It only touches keys present
	 * in values and upserts one items_data row per level. Lookup mode stores value_id, sortMode 2
	 * stores value_numeric, and other modes store trimmed value_text. Numeric columns also write
	 * their getNumber key into the same row.
	 */
	private void saveField(SQLiteDatabase writeDatabase, SQLiteDatabase lookupDatabase, long itemId, int column_id, ContentValues values) {
		String field;
		ContentValues vals;
		FieldInfo info = ShelfSettings.columnInfo(column_id);
		String value;
		
		// Type 0 columns have no stored data and are skipped entirely.
		if(info.type == 0)return;
		
		//START EACH LEVEL
		for(int level=1;level<=info.level;level++){
			long lookupId;

			// The row for this item, column and level is addressed with the numbers concatenated
			// into the clause, with no selection arguments.
			String where = "item_id = " + itemId + " AND column_id = " + column_id + " AND column_index = " + level;
			
			try{
				
				//WRITE UPDATED VALUE
				field = ShelfQueries.get(column_id, level);
				// Missing keys leave the existing row unchanged, so partial ContentValues only
				// update the fields they contain.
				if(values.containsKey(field)){
					
					vals = new ContentValues();
					
					//VALUE ID FOR LOOKUP
					if(info.sortMode == 1){
						// The value is left untrimmed here, so it is looked up exactly as given.
						value = values.getAsString(field);//not trimmed
						
						//NOT SET AND UNSHELVED VALUES ARE STORED AS EMPTY
						if(value.equalsIgnoreCase(ShelfSettings.notSetLabel))value = "";
						// For the shelf column, the configured unshelved label and the literal
						// "unshelved" are both stored as an empty value, like the not-set label.
						if(column_id == 1 &&  value.equalsIgnoreCase(ShelfSettings.unshelvedLabel))value = "";
						if(column_id == 1 &&  value.equalsIgnoreCase("unshelved"))value = "";
						// Column 10 text has ignored words removed and is normalised before its id
						// is resolved.
						if(column_id == 10) value= TitleParser.normalizeSortTitle(TitleParser.stripIgnoredWords(value));
						
						//GET NEW OR EXISTING ID
						lookupId = lookup.resolveValueId(lookupDatabase, value, column_id, true);
						// A negative id from resolveValueId is stored as 0.
						if(lookupId<0)lookupId=0; //negative ids are stored as 0
						// For the shelf column, a positive id is also copied into the caller's
						// values as shelf_id unless that key is already set. This changes the map
						// the caller passed in.
						vals.put("value_id",lookupId);						

						//SHELF SPECIAL - IF ID>0 SET SHELF_ID
						if(column_id == 1 && lookupId>0 && !values.containsKey("shelf_id"))values.put("shelf_id",lookupId);
							

					} else {
						switch(info.sortMode){
							case 2:
							vals.put("value_numeric",values.getAsString(field));
							break;
							
							default:
							vals.put("value_text",values.getAsString(field).trim());
							break;
							}	
					}				
					DebugLog.logDebug("ITEM EDIT", "Updated Value: " + column_id + "," + info.label + "#" + level + "=" + values.getAsString(field).trim() );
					
					// Updates first. When no row matches, it inserts a new row that adds the item,
					// column and level key columns to the same values.
					int rows = writeDatabase.update("items_data", vals, where, null);
	
					if(rows==0){
						vals.put("item_id",itemId);
						vals.put("column_id", column_id);
						vals.put("column_index",level);
						writeDatabase.insert("items_data", null,	vals);
					}
				}
				
				
				//WRITE UPDATED NUMERIC 
				if(info.isNumeric()){
					// The numeric part uses its own key but the same where clause, so it lands in
					// the row the value step just wrote.
					field = ShelfQueries.getNumber(column_id, level);
					if(values.containsKey(field)){
						
						vals = new ContentValues();
						vals.put("value_numeric",values.getAsString(field).trim());
						DebugLog.logDebug("ITEM EDIT", "Updated Num: " + column_id + "," + info.label + "#" + level + "=" + values.getAsString(field).trim() );
						
						// An insert here happens only when no row exists for the level. value_text
						// is then set to "" so the row has no null text.
						int rows = writeDatabase.update("items_data", vals, where, null);
						if(rows==0){
							vals.put("item_id",itemId);
							vals.put("column_id", column_id);
							vals.put("column_index",level);
							vals.put("value_text","");
							writeDatabase.insert("items_data", null,	vals);
						}
					}
				}
			}catch(Exception e){
				// An error is logged per level, and the loop goes on to the next level.
				DebugLog.logError("ITEM EDIT", " Save field Error: " + e.getMessage());
			}
			
		}
		
	}
	
	//*** UPDATE ITEM FIELD ***
	public void updateField(long itemId, int column_id, int level, String value) {
		// Changes one field at one level. It stamps the item's modified time first, then saves
		// through saveField. It does not run cleanItemData, and it swallows any exception without
		// reporting it.
		ContentValues values;
		
		SQLiteDatabase lookupDatabase = lookup.getHelper().getDatabase();
		String field="";
		String sql;
		Object[] sqlArgs;
		
		try{
			
			SQLiteDatabase writeDatabase = dbHelper.getDatabase();
			
			//UPDATE MODIFIED DATE
			String modified=DateUtil.dateTimeFormat.format(new Date());
			sql = ShelfQueries.updateModifiedSql;
			sqlArgs = new Object[]{modified,itemId};
			// updateModifiedSql is bound as (modified, itemId), the same order writeItem uses.
			writeDatabase.execSQL(sql,sqlArgs);
			
			values = new ContentValues();
			
			field = ShelfQueries.get(column_id, level);
			// Only one key is set, so saveField's level loop writes this level alone. The numeric
			// part is left unchanged because its getNumber key is absent.
			values.put(field, value);
			//saveField modifies values
			saveField(writeDatabase, lookupDatabase, itemId, column_id, values);
					
		}catch(Exception e){
			//errors are ignored
		}
	}
	

	
	//*** DELETE DATA ***
	public int deleteAllItems() {
		// Deletes all data rows, then all item rows, with no soft-delete flag.
		SQLiteDatabase database = dbHelper.getDatabase();

		int result = database.delete("items_data", null, null);
		// The returned count is the number of rows removed from items only; the items_data count
		// is overwritten.
		result = database.delete("items", null, null);

		return result;
	}

	public boolean clearItems(long itemId) {
		// Runs clearItemsSql with the item id bound. It returns false and logs when that statement
		// throws.
		SQLiteDatabase database = dbHelper.getDatabase();
		try{
			String sql = ShelfQueries.clearItemsSql; 
			database.execSQL(sql, new Object[]{itemId});
			return true;
		}catch(Exception e){
			DebugLog.logDebug( "sync", "failed to clear items for re-insert " + itemId + ": " + e.getMessage());
			return false;
		}
	}
	
	/**
	 * Releases the lookup store before the helper and nulls both fields, so a second close does
	 * nothing. Any other call after close finds null fields.
	 */
	public void close() {
		if(lookup!=null){
			lookup.close();
			lookup = null;
		}
		if(dbHelper!=null){
			dbHelper.closeNonMain();
			dbHelper = null;
		}
	}

	public long deleteItem(long itemId, LookupStore lookup) {

		int result;
		SQLiteDatabase database = dbHelper.getDatabase();
		try{

			//MARK AS DELETED AND REMOVE ITEM DATA
			String dateString= DateUtil.dateTimeFormat.format(new Date());
			ContentValues values=new ContentValues();
			values.put("modified", dateString);
			values.put("flags", 1);
			// A soft delete: the items row keeps its id with flags 1 and a new modified time.
			// getItemList later drops it through its "i.flags = 0" condition.
			result = database.update("items",values, "_id = " + itemId,null);

			// The item's data rows are removed whether or not the items row matched.
			database.delete("items_data", "item_id = " + itemId, null);
			
			// Only when an items row was flagged does this return the item id and, unless
			// alwaysKeepImages is set, delete "<id>.jpg". Otherwise the result is 0.
			if(result>0){
				// delete image files (unless kept by option)
				if(!ShelfSettings.alwaysKeepImages){
					FileHelper2.deleteImageFile(itemId + ".jpg");
				}
				return itemId;
			}
			
		}catch(Exception e){
			DebugLog.logError("DELETE ITEM", "Error: " + e.getMessage());
			
		}
		
		return 0;
	}
	
	/**
	 * The caller must close the returned cursor; it is null when the query throws.
	 */
	public Cursor queryByCode(String code, boolean sort) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		String sql;
		
		try {
			
			//-- PREP QUERY --
			String codeLabel;
			
			//EXACT CODE
			if(code.startsWith("="))codeLabel = code.substring(1);
			//LIKE CODE
			else codeLabel = "%" +  code + "%";

			sql = ShelfQueries.codeLookupQuery(); 
			// "=978" gives {text} '978' for an exact match, and "978" gives '%978%'. {code} always
			// gets the original string quoted, including any leading "=".
			sql = sql.trim().replace("{code}",StringUtil.sqlQuote(code)).replace("{text}",StringUtil.sqlQuote(codeLabel));
			// sort appends " desc" to the end of the template text.
			if(sort){
				sql = sql + " desc";				
			}
			
			//SMALL QUERY
			cursor = database.rawQuery(sql, null);
			
			return cursor;
			
		} catch(Exception e) {
   			
   			DebugLog.logError("CODE LOOKUP", "error: " + e.getMessage());

   		}
				
		return null; 
					
	}
	
	/**
	 * Reads the code's prefixes in order. "?T=" switches the searched column from 11 to 2. Then
	 * "==" means an exact match, "=" means starts-with, and anything else means contains. For
	 * example, "?T==Dune" searches column 2 for 'Dune', and "=978" searches column 11 for '978%'.
	 * A null code is treated as "".
	 */
	public Cursor queryDuplicateCode(String code,String args[]) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		String sql;
		
		try {
			String codeLabel="";
			int lookupCol=11;
			if(code==null)code="";
			
			if(code.startsWith("?T=")){
				//TITLES
				code = code.substring(3);
				lookupCol = 2;
			}

			if(code.startsWith("==")) {
				//FULL CODE
				codeLabel = code.substring(2);
				
			} else if(code.startsWith("=")) { 	//CODE STARTING WITH
				codeLabel = code.substring(1) + "%";
				
			} else {					//CODE INCLUDING
				codeLabel = "%" +  code + "%";
			}
			
			//-- PREP QUERY --
			sql = ShelfQueries.duplicateCodeQuery().trim().replace("{column}",""+lookupCol);
			
			
			// The extra join is used only when args[0] is "2" and args[1] is non-empty; args[1] is
			// quoted into the join's {id} token.
			boolean useJoin=(args!=null && args.length>0 && args[0]!=null && args[0].equalsIgnoreCase("2"));
			
			//NUMERIC id TEXT
			if(useJoin && args.length>1 && args[1]!=null && args[1].length()>0){
				sql = sql.replace("{join}", ShelfQueries.duplicateJoinQuery().trim().replace("{id}",StringUtil.sqlQuote(args[1])));
			}
			
			// Any {and} or {join} token still present is erased, so the template stays valid
			// without the join.
			sql=sql.replace("{and}","").replace("{join}","").trim();

			//BUILD QUOTED TEXT
			sql = sql.replace("{text}",StringUtil.sqlQuote(codeLabel));
			

			//SMALL QUERY
			DebugLog.logDebug("multi scan", "check dupe code sql " + sql);
			cursor = database.rawQuery(sql, null);
			
			return cursor;
			
		} catch(Exception e) {
   			
   			DebugLog.logError("CODE SEARCH", "error: " + e.getMessage());

   		}
				
		return null; 
					
	}
	
	
	/**
	 * Selects items_data rows with column_id 20 whose column_index equals the column_id argument.
	 * When value is not blank, it adds a quoted equality on value_text.
	 */
	public Cursor queryByColumnValue(int column_id, String value) {

		String columns[] = {"_id","item_id","value_text"};
		String selection = "column_id = " + 20 + " AND column_index = " + column_id;
		if(!StringUtil.isBlank(value)) selection += " AND value_text = " + StringUtil.sqlQuote(value);
		return queryItemData(selection,columns);
						
	}
	
	/**
	 * selection is raw SQL passed with no arguments. The caller must close the returned cursor; it
	 * is null when the query throws.
	 */
	public Cursor queryItemData(String selection, String columns[]) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		
		try {
			cursor = database.query("items_data", columns, selection, null, null, null, null);
			return cursor;
			
		} catch(Exception e) {
   			
   			DebugLog.logError("GET ITEM DATA", "error: " + e.getMessage());

   		}
		
		DebugLog.logDebug("GET ITEM DATA", "return null");
		return null; 
					
	}
	
	
	
	/**
	 * Returns one column of the items row, or "" when no row has that id. writeItem calls it with
	 * "_id" to check whether an id already exists.
	 */
	public String getItemString(long itemId, String column){
		Cursor cursor = null;
		SQLiteDatabase database = dbHelper.getWritable();

		String[] columns = new String[]{column};
		String title = "";
		cursor = database.query("items", columns, "_id= ?", new String[]{""+itemId}, null, null, null);				
		
		// This guards a null cursor; a row with a NULL column value still returns null from
		// getString.
		if(cursor==null)return(title);
		if(cursor.moveToFirst()){
			title=cursor.getString(0); 
		}
		
		cursor.close();
		return title;
	}
	
	public Cursor getItemDetails(long itemId) {
		return queryItemDetails(itemId,"");
	}
	public Cursor getItemDetailsForColumn(long itemId, int column_id) {
		return queryItemDetails(itemId," and v.column_id = " + column_id);
	}
	/**
	 * Fills {id} in the key-details template with the literal id. The caller must close the
	 * returned cursor; it is null on error.
	 */
	public Cursor getItemKeyDetails(long itemId) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		try {
			//FORMAT SQL
			String sql = ShelfQueries.itemKeyDetailsQuery().trim();
			sql = sql.replace("{id}", ""+itemId);
			cursor = database.rawQuery(sql, null);
			return cursor;
			
		} catch(Exception e) {
   			
   			DebugLog.logError("GET ITEM KEY DETAILS", "error: " + e.getMessage());

   		}
		
		DebugLog.logDebug("GET ITEM KEY DETAILS", "return null");
		return null; 
					
	}
	//**CREATE LIST QUERY**
	public Cursor getItemList(String filterText,String filterArgs[]) {
		
		// filterText chooses the mode. "?:F<slot>" loads a favourite, "??<col>" searches,
		// "?F<col>" filters, and any other text becomes the where condition. filterArgs[0] is a
		// shelf id, [1] a filter value, and [2] a random or "?R<n>" flag. The method returns a
		// cursor the caller must close, or null on any exception or on an empty search.
		String[] args=filterArgs;
		SQLiteDatabase database = dbHelper.getWritable();
		
		try{
		
		// These collect "kind_level" keys from addColumnSelect; each key later becomes a join on
		// the items table.
		List<String> lookupKeys = new ArrayList<String>();
		List<String> dataKeys = new ArrayList<String>();
		
		if(filterText == null)filterText="";
		
		long shelfId;
		boolean random=false;
		// When true, a UNION ALL with the shelf totals query is appended to the main query.
		boolean unionShelves;
		
		DebugLog.logDebug("db", "GET ITEM LIST - start: " + filterText + " " + Arrays.toString(filterArgs));
		
		String where=filterText;//query condition
		Cursor cursor=null;
		FieldInfo info;

		
		//~FAVOURITE
		if(where.startsWith("?:F")){
			// A slot that is not a number throws here and makes the method return null.
			int slot = Integer.parseInt(where.substring(3));
			
			FavoriteSpec f = ShelfSettings.favouriteSlot(slot);//~fav
			DebugLog.logDebug("db", "GET ITEM LIST - fav: " + slot+ " " + f.shelfId+"/"+f.name+"/"+f.value+","+f.filterColumn+","+f.mode+","+f.random);
			// Per the code's own comment, this sentinel filterColumn selects all shelves, and the
			// same sentinel is used as the shelf id.
			if(f.filterColumn==-2147483647){
				DebugLog.logDebug("db", "GET ITEM LIST - setting all items from fav");
				shelfId=-2147483647L;//ALL SHELVES
			}else{
				// A negative favourite shelf becomes -1, meaning no shelf condition.
				shelfId = f.shelfId>=0?f.shelfId:-1;
				if(f.shelfId==0 && f.filterColumn==0)shelfId=0;//to only display unshelved items
				DebugLog.logDebug("db", "GET ITEM LIST - setting shelf from fav " + shelfId);
			}
			random = f.random;
			DebugLog.logDebug("db", "GET ITEM LIST - setting random from fav " + random);
			// args become [shelfId, value], and a shelf condition is set only for a real shelf id.
			args=new String[]{""+shelfId,""+f.value};
			if(shelfId>=0 && shelfId!=-2147483647L){
				DebugLog.logDebug("db", "GET ITEM LIST - setting shelf selection from fav " + shelfId + "/fi:" + f.filterColumn + "/se:" + f.value );
				where = "IFNULL(data_1_0.value_id,0) = " + shelfId;
			}else{
				where = "";
			}

			// Mode 3 turns the favourite into a search over all searchable columns with the
			// favourite's value. Mode 2 with a filter column turns it into a "?F" filter.
			if(f.mode==3){
				args=new String[]{f.value};
				DebugLog.logDebug("db", "GET ITEM LIST - setting to search from fav for " + f.value);
				where="??0";
				
			}else if(f.mode==2 && f.filterColumn!=0){
				where="?F" + f.filterColumn;
				if(f.value!=null)args=new String[]{""+shelfId,f.value};
				DebugLog.logDebug("db", "GET ITEM LIST - setting to filter from fav " + shelfId + "/" + f.filterColumn +"/"+ f.value);
			}
			// Favourites never add the shelf totals union.
			unionShelves=false;
		}
		
		//~SEARCH
		else if(where.startsWith("??")) {
			// Search starts with no shelf. The union is later switched off once the search
			// condition is built.
			shelfId = -1;
			unionShelves=true;

		}else{
			//SHELF from db selection arguments
			if(filterArgs!=null && filterArgs.length>0 && filterArgs[0]!=null && filterArgs[0].length()>0 && !filterArgs[0].startsWith("-")){
				// A leading "-" in filterArgs[0] means no shelf, and so does an empty value.
				shelfId = Math.abs(StringUtil.parseLongOr(filterArgs[0], -1L));
				DebugLog.logDebug("db", "GET ITEM LIST - setting shelf id from [0] " + shelfId);
			}else{
				shelfId = -1;
			}

			//RANDOM from ?R???? in arguments
			if(filterArgs!=null && filterArgs.length>2 && filterArgs[2]!=null && filterArgs[2].length()>0 && filterArgs[2].startsWith("?R")){
				// "?R5" sets random, while "?R0" or a non-numeric suffix leaves it off.
				int val = StringUtil.parseIntOr(filterArgs[2].substring(2),0);
				if(val>0) random=true;
				DebugLog.logDebug("db", "GET ITEM LIST - setting random from [2] " + random);
			}
			unionShelves=true;
		}
		
		//set shelf if needed
		if(where==null || (!where.startsWith("??") && !where.startsWith("?F"))){
			if(shelfId>=0){
				DebugLog.logDebug("db", "GET ITEM LIST - changing to shelf selection " + shelfId);
				where = "IFNULL(data_1_0.value_id,0) = " + shelfId;
			}
		}
		
		List<String> selectColumns = new ArrayList<String>();
		
		// The columns from here to sortorder are 20 fixed entries: _id, shelf_id, shelf, _title,
		// code, series, contributor, five itemtext columns, image, color, loaned, rating, the
		// column-8 key, price, sequence and sortorder. The union filler count at 1052 depends on
		// this.
		selectColumns.add("i._id AS _id");
		selectColumns.add("IFNULL(data_1_0.value_id,0) AS shelf_id");
		addColumnSelect(1, selectColumns, dataKeys, lookupKeys, "''", "shelf", "0");
		addColumnSelect(2, selectColumns, dataKeys, lookupKeys, "''", "_title", "1");
		addColumnSelect(11, selectColumns, dataKeys, lookupKeys, "''", "code", "1");
		addColumnSelect(10, selectColumns, dataKeys, lookupKeys, "''", "series", "1");
		addColumnSelect(15, selectColumns, dataKeys, lookupKeys, "''", "contributor", "1");

		// The itemtext columns take their column ids and levels from ShelfSettings arrays, in the
		// fixed index order 0, 2, 1, 3, 4.
		addColumnSelect(ShelfSettings.itemTextColumns[0], selectColumns, dataKeys, lookupKeys, "''", "itemtext_series", ""+ShelfSettings.itemTextLevels[0]);
		addColumnSelect(ShelfSettings.itemTextColumns[2], selectColumns, dataKeys, lookupKeys, "''", "itemtext_date_released", ""+ShelfSettings.itemTextLevels[2]);
		addColumnSelect(ShelfSettings.itemTextColumns[1], selectColumns, dataKeys, lookupKeys, "''", "itemtext_shelf", ""+ShelfSettings.itemTextLevels[1]);
		addColumnSelect(ShelfSettings.itemTextColumns[3], selectColumns, dataKeys, lookupKeys, "''", "itemtext_contributor", ""+ShelfSettings.itemTextLevels[3]);
		addColumnSelect(ShelfSettings.itemTextColumns[4], selectColumns, dataKeys, lookupKeys, "''", "itemtext_title", ""+ShelfSettings.itemTextLevels[4]);
		
		addColumnSelect(5, selectColumns, dataKeys, lookupKeys, "''", "image", "1");
		addColumnSelect(20, selectColumns, dataKeys, lookupKeys, "''", "color", "1");
		addColumnSelect(21, selectColumns, dataKeys, lookupKeys, "''", "loaned", "1");
		addColumnSelect(6, selectColumns, dataKeys, lookupKeys, "'0'", "rating", "1");
		addColumnSelect(8, selectColumns, dataKeys, lookupKeys, "'0'", ShelfQueries.get(8,1), "1");
		addColumnSelect(30, selectColumns, dataKeys, lookupKeys, "'0'", "price", "1");

		// These constant sort keys come ahead of the configured sort columns in sortBy.
		selectColumns.add("0 AS sequence");//SORT PURPOSES
		selectColumns.add("'' AS sortorder");//SORT PURPOSES
		
		//add enabled numeric columns
        for(int col=0;col<ShelfSettings.columnOrder.length;col++){
			info = ShelfSettings.columnInfo(ShelfSettings.columnOrder[col]); 
			if (!info.enabled)continue;//removed columns
			// Adds a select for each enabled type-3 column other than kind 8, which already has
			// its own column above.
			if (info.kind!=8 && info.type==3 && !dataKeys.contains(info.kind)){
				addColumnSelect(info.kind, selectColumns, dataKeys, lookupKeys, "'0'", ShelfQueries.get(info.kind,1), "1");
			}
		}
        
        if(where.startsWith("??")){
        	try{
	        	
        		// A search term that is empty or only % wildcards returns null and runs no query.
        		if( args!=null && args.length!=0 && args[0]!=null && args[0].replace("%","").length()!=0){
        			// The digits after "??" pick one column to search, and 0 means all searchable
        			// columns.
        			int codeColumn=Integer.parseInt(where.substring(2));

	    			//apply search terms
	    			String search = applySearchTerms(StringUtil.trimAffixes(args[0],"%"));
					// {table} is bound to the items alias "i", and {limit} is dropped.
					search = search.replace("{table}","i").replace("{limit}","");

	    			//add search columns
	    			if(codeColumn==0){
	    				// With column 0, {searchcolumns} is filled below with every searchable
	    				// column id and no column condition is added.
	    				search = search.replace("{and}","");
	    			}else{
			            search = search.replace("{searchcolumns}",""+codeColumn);
			            search = search.replace("{and}"," AND srchvID.column_id = " + codeColumn);
	    			}
		            
		            //REMOVE OTHER {cmds} 
		            where = search.replace("{searchcolumns}",ShelfSettings.searchableColumnIds());
		            where = where.replace("AND  AND","AND").replace("AND AND", "AND");
	        		
	            	// A search with no shelf uses -2 as the shelf id passed to sortColumns. args
	            	// is nulled because the terms are already in the SQL text.
	            	if(shelfId<0)shelfId=-2;
	            	args = null;//for search, pass via formatstring
	            	unionShelves = false;
	            	
	        	}else{
	        		DebugLog.logDebug("db", "GET ITEM LIST - custom search was empty");
	        		DebugLog.logDebug("db", "GET ITEM LIST - finished");
	            	return(null);
	        	}
        	}catch(Exception e){
	        	DebugLog.logError("db", "GET ITEM LIST - search error: " + e.getMessage());
        		DebugLog.logDebug("db", "GET ITEM LIST - finished");
        		return(null);
        	}

        
        }else if(where.startsWith("?F")){
        	//FILTER: ?F{column}, negative column for inactive values

        	try{

        		// A negative filter column selects items without or inactive for that column;
        		// parse failure gives 0.
        		int filterColumn=StringUtil.parseIntOr(where.substring(2), 0);
        		// Column 0 or the all-shelves sentinel applies no condition and only reads the
        		// random flag from args[2].
        		if(filterColumn==0 || filterColumn==-2147483647){
        			if( args!=null && args.length>2 && args[2]!=null && args[2].length()>0){
        	            random = StringUtil.parseIntOr(args[2], 0)>0;
    				}
            		where="";
        		}else{
        			// The absolute value is used to read column info; the sign stays in
        			// filterColumn to choose active or inactive.
        			int column = Math.abs(filterColumn);
        			
        			//prepare rest of query
		        	info = ShelfSettings.columnInfo(column);
		        	
		        	if( args!=null && args.length>2 && args[2]!=null && args[2].length()>0){
	            		random = StringUtil.parseIntOr(args[2], 0)>0;
	    			}

		        	
		        	// Type-3 columns filter numeric value 1 for a positive column and 0 for a
		        	// negative one.
		        	if(info.type == 3){
		        		//SET ACTIVE COLUMN, NOT SHELF
		        	    if(filterColumn>0){
		        			where = ShelfQueries.numericFilter.replace("{value}", "1");
		        		}else {
		        			where = ShelfQueries.numericFilter.replace("{value}", "0");
		        		}
		        	}

	        		// For kind 8 with viewedNotOwned, a second numeric filter on column 7 with
	        		// value 1 is ANDed on, with all its tokens filled right away.
	        		if (info.kind == 8 && ShelfSettings.viewedNotOwned){
	        			where = where +  " and " + ShelfQueries.numericFilter.replace("{value}", "1").replace("{table}", "i").replace("{limit}","").replace("{and}","").replace("{join}","").replace("{searchcolumns}","7");
		        	}
	        		else if (info.kind == 21){
	        			// Kind 21 treats args[1] made of digits and minus signs as a lookup id and
	        			// anything else as lookup text. With no value, it matches having or
	        			// lacking a lookup, depending on the sign.
	        			String op="";
		        		
	        			if (args!=null && args.length>1 && args[1]!=null && args[1].length()>0){
	        				if(args[1].matches("[\\-0123456789]*")){//numeric values, including negative
		        				op=ShelfQueries.lookupIdFilter;
	        				}else{
	        					op=ShelfQueries.lookupTextFilter;
		        			}
		        			where=op.replace("{value}", filterValue(args[1], false));
	        			}else{
	        				if(filterColumn>0)where=ShelfQueries.hasLookupFilter;		
	        				else where=ShelfQueries.noLookupFilter;
					    }
        			}
        			else if (info.type != 3 && args!=null && args.length>1 && args[1]!=null){
	        			String op="";
	        			
	        			// filter blanks and value match
	        			if(args[1].length()==0) {
	        				if(info.sortMode==1)where=ShelfQueries.noLookupFilter;	
	        				else if (info.sortMode==2)where=ShelfQueries.numericFilter.replace("{value}", "0");
	        				else where=ShelfQueries.textFilter.replace("{value}", "");
	        			}
	        			else{
	        				// Non-empty values use the filter matching the sortMode. Numeric mode
	        				// must parse as a number, or filterValue throws and the method returns
	        				// null.
	        				if(info.sortMode==1)op=ShelfQueries.lookupTextFilter;
		        			else if (info.sortMode==2)op=ShelfQueries.numericFilter;
		        			else op=ShelfQueries.textMatchFilter;
		        			where=op.replace("{value}", filterValue(args[1], info.sortMode==2));
	        			}
	        		}

		        	where = where.replace("{table}", "i").replace("{limit}", "").replace("{join}","");
		            where = where.replace("{searchcolumns}", "" + column);
		            
	            	// A shelf in args[0] is added through {and} on the srchvS alias. It goes in as
	            	// a parsed long, so non-numeric text throws and returns null.
	            	if(args!=null && args.length>0 && args[0]!=null && args[0].length()>0 && !args[0].startsWith("-")){
	            		where = where.replace("{and}", "AND IFNULL(srchvS.value_id,0) = " + Long.parseLong(args[0].trim()));
	            	}
	            	where = where.replace("{and}", "");
        		}
            	
            	// Filter values are written into the SQL text, so no selection arguments remain.
            	args = null;//for filter, pass via format string
            	unionShelves = false;
            	
        	}catch(Exception e){
	        	DebugLog.logError("db", "GET ITEM LIST - filter error: " + e.getMessage());
        		DebugLog.logDebug("db", "GET ITEM LIST - finished");
        		return(null);
        	}

        }
        
        
        //ADD SELECT KEYS TO HEADER (LOOKUPS,DATA COLUMNS)

		ShelfItemData data=new ShelfItemData(dataKeys,lookupKeys,selectColumns,"i.","data_","lv_","#_$");
		
		// An empty result leaves sortBy as "sequence,sortorder" alone.
		String tablesql = ShelfSettings.sortColumns(data, shelfId);
		
		String sortBy="sequence,sortorder" + (tablesql.isEmpty()?"":",") +tablesql;
		
		// {shelfalias} is bound to the shelf data alias, and the condition is wrapped in
		// parentheses before more terms are ANDed on.
		if(where!=null && where.contains("{shelfalias}")){
			where = "( " + where.replace("{shelfalias}", "data_1_0") + " )"; 
			// With args[0] equal to "0", only shelf rows at column_index 1, or items with no shelf
			// row, are kept.
			if(args!=null && args.length>0 && args[0].equalsIgnoreCase("0")){
				where+=" AND (IFNULL(data_1_0.column_index,1) = 1)";//ONLY ALL OR LEVEL 1
			}
		}
		
		String sql;
		// Starts the FROM text with the items alias; each join clause is appended to it.
		String table = "items i";
		// "10_1" gives type 10, level 1, and a key without "_" means level 1. The data key is
		// removed because lookupJoin already brings in the data alias.
		for(String key : lookupKeys){
			int type;
			int level;
			
			int idx=key.indexOf('_');
			if(idx<0){
				type = Integer.parseInt(key);
				level=1;
			}else{
				type = Integer.parseInt(key.substring(0,idx));
				level = Integer.parseInt(key.substring(idx+1));
			}
			
			sql=ShelfQueries.lookupJoin("lv_#_$", "data_#_$", "i", "" + type, "" + level);
			table = table + sql;
			
			//data join already included
			if(dataKeys.contains(key)){
				dataKeys.remove(dataKeys.indexOf(key));
			}
		}
		
		//add join for data columns not in lookup columns
		for(String key : dataKeys){
			// Only data keys not already joined with a lookup remain here, and each gets a plain
			// data join.
			int type;
			int level;
			int idx=key.indexOf('_');
			if(idx<0){
				type = Integer.parseInt(key);
				level=1;
			}else{
				type = Integer.parseInt(key.substring(0,idx));
				level = Integer.parseInt(key.substring(idx+1));
			}				
			sql=ShelfQueries.dataJoin("data_#_$", "i", "" + type, "" + level);
			table = table + sql;
		}
		
		String[] selectKeys = new String[selectColumns.size()];
		selectColumns.toArray(selectKeys);
		
		// Resizes args to the number of "?" in where. With no "?", args becomes null. Extra args
		// are cut off. Missing ones are padded with args[0], so ["4","x"] with three "?" becomes
		// ["4","x","4"].
		if(args!=null){
			//match arguments to the ? placeholders
			String str=where;
			// Counts "?" characters as the string length lost when they are removed.
			int count=str.length()-str.replace("?", "").length();
			String str2="";
			if(args.length>0)str2=args[0];
			if(count<=0){
				DebugLog.logDebug("db", "GET ITEM LIST -  no ?, so removing selectionargs");
				args=null;
			}else if(count < args.length){
				args=StringUtil.resizeArray(args, count);
				DebugLog.logDebug("db", "GET ITEM LIST -  less ?, so reducing selectionargs");
			}else if(count > args.length){
				// New entries from index args.length up to count are filled with args[0].
				String[] resized=StringUtil.resizeArray(args, count);
				for(int i=args.length;i<count;i++){
					resized[i]=str2;
				}
				DebugLog.logDebug("db", "GET ITEM LIST -  more ?, so increasing selectionargs");
				args=resized;
			}
		}

		// "AND i.flags = 0" is always added, which hides items soft-deleted by deleteItem. A
		// leading "AND" left by an empty condition is fixed later.
		String selection = QueryFormatter.removeTemplateTokens(where + " AND i.flags = 0");		
		
		//RANDOM FILTER
		if(random){
			// First runs the full query only to collect ids.
			DebugLog.logDebug("db", "GET ITEM LIST - random query");
			cursor = database.query(table,	selectKeys, selection, args, null, null, null);

			int idIndex = cursor.getColumnIndex("_id");
			ArrayList<Long> idList = new ArrayList<Long>();
			int count=cursor.getCount();
			Random rand = new Random();
			int max = ShelfSettings.searchLimit;
			// Only when the count is over searchLimit are up to searchLimit distinct ids drawn at
			// random without replacement. For example, 500 rows with a limit of 100 give 100 ids.
			// Otherwise every row is kept and sortBy stays in effect.
			if(count>max){
				HashSet<Long> seen = new HashSet<Long>();
				ArrayList<Long> allIds = new ArrayList<Long>();
				while(cursor.moveToNext()){
					Long cursorLong=cursor.getLong(idIndex);
					if(seen.add(cursorLong))allIds.add(cursorLong);
				}
				while(idList.size()<max && !allIds.isEmpty()){
					idList.add(allIds.remove(rand.nextInt(allIds.size())));
				}
			}
			
			cursor.close();
			
			// The sampled ids are ANDed on as an IN list, and the order is left unsorted.
			if(idList.size()>0){
				String idSelection = "i._id in (" + idList.toString().replace("[", "").replace("]", "") + ")";
				selection = selection.length()==0?idSelection:"( "+ selection +" )  AND " + idSelection;
				
				sortBy=null;
				
			}
			DebugLog.logDebug("db", "GET ITEM LIST - new selection: " + selection);
			// A random query never gets the shelf totals union.
			unionShelves = false;
		}
		
		//UNION ALL SHELVES
		String sql2="";
		if(unionShelves){
			//add null filler columns for extra non-key columns
			String ph = "";//extra placeholders
			// One empty filler column is added per select column past the 20 fixed ones, so 23
			// columns give ",'',''" followed by one more "''".
			for(int i=20;i<selectKeys.length;i++){
				ph += ",''";
			}
			
			// {shelf} gets the resolved shelf id, and {having} is cleared.
			sql2 = " UNION ALL " + ShelfQueries.shelfTotalsQuery().replace("{shelf}", "" + shelfId).replace("{emptyfields}",ph).replace("{having}","");
		}
		
		//MAIN QUERY
		if(selection.length()>0)selection = " WHERE " + selection;
		String query = table + " {where} ";
		// Removes a leading "AND" after WHERE, such as "WHERE  AND i.flags = 0", and drops WHERE
		// directly before ORDER.
		query = query.replace("{where}",selection.replaceAll("WHERE\\s*AND","WHERE")).trim().replaceAll("WHERE\\s*AND","WHERE").replaceAll("WHERE\\s*ORDER","ORDER");
		// A bare trailing WHERE left by an empty condition is removed.
		if(query.endsWith("WHERE"))query=query.substring(0, query.length()-5).trim();
		
		DebugLog.logDebug("db", "GET ITEM LIST - select args = " + Arrays.toString(args));
		DebugLog.logDebug("db", "GET ITEM LIST - columns     = " + Arrays.toString(selectKeys));
		DebugLog.logDebug("db", "GET ITEM LIST - from        = " + query);
		DebugLog.logDebug("db", "GET ITEM LIST - subshelves  = " + sql2);
		DebugLog.logDebug("db", "GET ITEM LIST - sort        = " + sortBy);

		// The whole FROM, WHERE and UNION text goes in as the table argument with an empty
		// selection. SQLiteDatabase.query then builds "SELECT columns FROM that text ORDER BY
		// sortBy", and args bind to the "?" inside it.
		cursor = database.query(query + sql2,	selectKeys, "", args, null, null, sortBy);

		DebugLog.logDebug("db", "GET ITEM LIST - finished");
			
		return cursor;
		}
		catch(Exception e){
			// Any exception returns null. An Error is logged and then rethrown.
			DebugLog.logError("db", "GET ITEM LIST - error: " + e.getMessage());
			DebugLog.logDebug("db", "GET ITEM LIST - finished");
			DebugLog.logDebug("db", "GET ITEM LIST - return null");
			return null;
		}
		catch(Error e){
			DebugLog.logDebug("db", "GET ITEM LIST - finished");
			throw e;
		}
		
	}
	
	//filter value for a quoted literal, numeric values must parse as a number
	private static String filterValue(String value, boolean numeric) {
		// Numeric values must parse as a double, or NumberFormatException is thrown. Single quotes
		// are doubled for a SQL literal, so "O'Neil" becomes "O''Neil". Only numeric values are
		// trimmed.
		if(numeric){
			Double.parseDouble(value.trim());
			return value.trim().replace("'", "''");
		}
		return value.replace("'", "''");
	}
	
	public Cursor queryTitles() {
		
		//*** ITEM TITLES  ***
		
		String columns[] = {"item_id","value_text"};
		// Reads only level-1 title rows. The caller must close the returned cursor.
		String selection = "column_id = 2 AND column_index = 1";
		Cursor cursor = queryItemData(selection, columns);
		return cursor;
	}

	public Cursor getItemUsed(String itemId) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		try {
			
			String id;
			// A non-numeric itemId is inserted as -1.
			id="" + StringUtil.parseLongOr(itemId, -1L);
			String sql = ShelfQueries.itemUsedQuery().trim();
			sql = sql.replace("{id}", id);
			cursor = database.rawQuery(sql, null);
			
			return cursor;			
						
		} catch(Exception e) {

   			DebugLog.logError("GET ITEM USED", "error: " + e.getMessage());

   		}
		
		DebugLog.logDebug("GET ITEM USED", "return null");
		return null; 
		
	}

	public Cursor searchItems(String searchText, String limit) {
		SQLiteDatabase database = dbHelper.getWritable();
		Cursor cursor=null;
		try {
			
			String sql;
			sql = ShelfQueries.searchItemsQuery(searchText).trim().replace("{notdefined}",ShelfSettings.notSetLabel); 
			// limit is inserted as raw text after "LIMIT ".
			sql = sql.replace("{limit}","LIMIT " + limit);
			sql = sql.replace("{searchcolumns}",ShelfSettings.searchableColumnIds());
			// {imagesenabled} becomes "1" or "0" from whether column 5 is enabled.
			sql = sql.replace("{imagesenabled}",ShelfSettings.columnInfo(5).enabled?"1":"0");

			// Image references get the content provider's images URI with a trailing "/".
			sql = sql.replace("{imagecontent}", ImageContentProvider.imagesUri + "/");
			
			// Multi-term clauses are not built here, unlike applySearchTerms, so the token is just
			// removed.
			sql = sql.replace("{search_multi}","");
			
			cursor = database.rawQuery(sql, null);
			
			return cursor;			
						
		} catch(Exception e) {
   			
   			DebugLog.logError("SEARCH", "error: " + e.getMessage());

   		}
		
		DebugLog.logDebug("SEARCH", "return null");
		return null; 
		
	}

	public long saveItem(ContentValues values) {
		
		//check type
		if(values.containsKey("DB_CUSTOM_REQUESTCODE")){
			// Request code 10117 converts the values with toItemValues, copying the existing
			// item's stored fields. The code key is removed first so it is not saved as a field.
			int typeId=values.getAsInteger("DB_CUSTOM_REQUESTCODE");
			values.remove("DB_CUSTOM_REQUESTCODE");
			if(typeId == 10117)values=toItemValues(values);
		}
		
		// Always written with id 0, so the result is a newly inserted item.
		return writeItem(0,values);
	}
	
	/**
	 * writeItem - save item to the database
	 * @param 
	 * 	itemId - 	the item id or 0 to add a new item
	 * @param 
	 * 	values - 	values keyed by ShelfQueries.get and getNumber
	 * @return item id
	 */
	public long writeItem(long itemId, ContentValues values){
		
		// The column key currently being handled, reused for the title and column-22 keys below.
		String field="";
		String sql;
		Object[] sqlArgs;
		
		SQLiteDatabase lookupDatabase = lookup.getHelper().getDatabase();
		
		//***REMOVE INTERNAL VALUES***
		if(values.containsKey("_id"))values.remove("_id");//column
		if(values.containsKey("_id"))values.remove("_id");
		
		String modified="";
		// A caller-supplied modified time is kept aside for the items row rather than saved as a
		// field.
		if(values.containsKey("modified")) {
			modified=values.getAsString("modified").trim();
			values.remove("modified");
		}
		
		//TITLE
		String title=null;
		// _title takes precedence over the column-2 key. Both are removed, and the trimmed title
		// is put back under the column-2 key.
		if(values.containsKey("_title")){
			title=values.getAsString("_title").trim();
			values.remove("_title");
		}
		
		field = ShelfQueries.get(2,1);
		if(values.containsKey(field)){
			if(title==null)title = values.getAsString(field).trim();
			values.remove(field);
		}
		if(title!=null){
			// When cleanUpper is set, the title is rewritten by TitleParser.toSortTitle before
			// saving.
			if (ShelfSettings.cleanUpper()) title=TitleParser.toSortTitle(title);
			values.put(field,title);
		}
		
		SQLiteDatabase writeDatabase = dbHelper.getDatabase();
		
		//WRITE MAIN ITEMS TABLE
		
		String date = DateUtil.dateOnlyFormat.format(new Date());

		// A positive id with no items row is inserted with that explicit id instead of updated.
		boolean newmodify=false;
		if(itemId>0){
			String idPresent = getItemString(itemId,"_id");
			newmodify = idPresent==null || idPresent.isEmpty();
		}
		
		// A new or explicit-id item gets today's date as added and the current shelf type.
		if(itemId == 0 || newmodify){
			//insert new item
			ContentValues cVals = new ContentValues();
			cVals.put("added", date);
			cVals.put("type_id", CentralSettings.shelfType);
			
			// An explicit-id insert keeps the given modified value, even when it is blank. A new
			// item uses that value or, if blank, the current time.
			if(newmodify){
				cVals.put("_id", itemId);
				cVals.put("modified", modified);
			}else{
				cVals.put("modified",
						StringUtil.isBlank(modified) ? DateUtil.dateTimeFormat.format(new Date()) : modified);
			}
			long id = writeDatabase.insert("items", null, cVals);
			// For a newly assigned id, any existing "<id>.jpg" is deleted; an explicit-id insert
			// keeps its file.
			if(!newmodify)FileHelper2.deleteImageFile(id + ".jpg");
			// New items default column 3 to today's date and the shelf field to "" when these are
			// absent.
			if(!values.containsKey(ShelfQueries.get(3,1)))values.put(ShelfQueries.get(3,1), date);
			if(!values.containsKey(ShelfQueries.get(1,1)))values.put(ShelfQueries.get(1,1),"");
			itemId=id;
			
		}else{

			//update modified time
			if(StringUtil.isBlank(modified)){
				// A blank modified time on update is replaced by the current time before the items
				// row is touched.
				modified=DateUtil.dateTimeFormat.format(new Date());
			}
			sql = ShelfQueries.updateModifiedSql;
			sqlArgs = new Object[]{modified,itemId};
			writeDatabase.execSQL(sql,sqlArgs);
		}
		
		// A shelf value of "unshelved", in any case, is stored as empty.
		if(values.containsKey(ShelfQueries.get(1,1))
				&& values.getAsString(ShelfQueries.get(1, 1)).trim().equalsIgnoreCase("unshelved")){
			values.remove(ShelfQueries.get(1, 1));
			values.put(ShelfQueries.get(1, 1), "");
		}
		
		// An empty column-22 value is removed and then defaults to the item id, so new item 57
		// stores 57.
		field = ShelfQueries.get(22,1);
		if(values.containsKey(field)){
			String value2=values.getAsString(field);
			if(value2==null || value2.length()==0)values.remove(field);
		}
		
		if(!values.containsKey(field))values.put(field,itemId);
		
				
		//***INSERT ITEM DATA ****
		
		DebugLog.logDebug("ITEM EDIT", "updating values " + itemId );
		
		// Saves each configured column. Columns absent from values keep their stored rows.
		for(int col=0;col<ShelfSettings.columnOrder.length;col++){

			saveField(writeDatabase, lookupDatabase, itemId, ShelfSettings.columnOrder[col], values);
			
		}
	
		FileHelper2.addRecentId(itemId);
		
		DebugLog.logDebug("ITEM EDIT", "cleaning values " + itemId );
		// A positive id limits cleaning to this item and skips the duplicate-lookup pass; the
		// result is ignored.
		cleanItemData(itemId,writeDatabase);
		
		return itemId;
	}

	public boolean setImageTimestamp(long itemId, long itemMod, long fileMod, boolean filemode) {
		lookup.getHelper().getDatabase();
		try{
			SQLiteDatabase writeDatabase = dbHelper.getDatabase();
			DebugLog.logDebug("sync", "set db image timestamp " + itemId + " " + filemode + " *" + itemMod + "," + fileMod + " " + DateUtil.formatMillis(fileMod));
			// filemode writes the timestamps with arguments (fileMod, itemMod, itemId). Otherwise
			// the conditional statement also binds itemMod a second time. Any exception returns
			// false.
			if(filemode){
				writeDatabase.execSQL(ShelfQueries.imageTimestampSql,new Object[]{fileMod,itemMod,itemId});
			}else{
				writeDatabase.execSQL(ShelfQueries.imageTimestampIfChangedSql,new Object[]{fileMod,itemMod,itemId,itemMod});
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}

	// The same members under the names other classes call them by.
	public boolean updateImageInfo(long itemId, long itemMod, long fileMod, boolean filemode) {
		return setImageTimestamp(itemId, itemMod, fileMod, filemode);
	}

	public String getItemField(long itemId, String column) {
		return getItemString(itemId, column);
	}

	public Cursor query(String code, String[] args) {
		// Forwards to queryDuplicateCode, so its "?T=", "==" and "=" prefixes apply to code.
		return queryDuplicateCode(code, args);
	}

}
