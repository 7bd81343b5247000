/*
 * Keeps per-column lookup values in the lookup_values table, together with the items_data rows
 * that point at them through value_id. It renames, merges, creates and deletes values while
 * keeping item references and modified stamps in step. Column 1 holds slash-separated paths: its
 * text goes through TitleParser.normalizePath, missing parent paths are created, and renaming a
 * path moves its descendants along. Instance methods share one ShelfDatabase helper. The static
 * methods open a store, make one call and close it. close() releases the helper, so it must be the
 * last call on an instance.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class LookupStore {
	/**
	 * Set by either constructor and cleared by close(); every query goes through it.
	 */
	private ShelfDatabase helper = null;

	public LookupStore(Context context) {
		helper = new ShelfDatabase(context);
	}

	public LookupStore(Context context, ShelfDatabase nonMainHelper) {
		this.helper = nonMainHelper;
	}

	/**
	 * Points every items_data row of the column from oldValueId to newValueId and refreshes the
	 * modified stamps of the affected items. When allowDelete is set, it then removes the old
	 * lookup row, returning the total number of rows updated and deleted.
	 */
	private static int updateValueReferences(SQLiteDatabase db, int columnId, long oldValueId, long newValueId, boolean allowDelete) {
		// Same id: nothing moves, and the old row must not be deleted, so it returns 0.
		if (oldValueId == newValueId)
			return 0;
		int total = 0;
		String oldText = queryValueText(db, oldValueId);
		// Checked before any update, so it sees the references as they were before the move.
		boolean hasSubs = hasChildValues(db, columnId, oldText);
		ContentValues values = new ContentValues();
		// Value id 0 means "not set" and has no lookup row whose items need a new stamp.
		if (oldValueId != 0) {
			String now = DateUtil.dateTimeFormat.format(new Date());
			db.execSQL(ShelfQueries.updateModifiedByColumnValueSql, new Object[]{now, Integer.valueOf(columnId), Long.valueOf(oldValueId), Long.valueOf(oldValueId)});
		}
		// When oldValueId is 0 the trailing term "0 != 0" is false, so only first-position rows
		// (column_index 1) are moved; for any other id every position matches.
		String where = "value_id = " + oldValueId + " AND column_id = " + columnId + " AND (column_index = 1 OR " + oldValueId + " != 0)";
		values.clear();
		values.put("value_id", newValueId);
		total += db.update("items_data", values, where, null);
		// The old value is kept while an item still uses one of its child paths. Otherwise, for
		// column 1, every value whose text starts with oldText plus "/" is deleted along with it.
		if (allowDelete && !hasSubs) {
			if (columnId == 1)
				total += db.delete("lookup_values", ShelfQueries.valueTextLikeClause, new String[]{oldText + "/%"});
			total += db.delete("lookup_values", ShelfQueries.rowIdWhereClause, new String[]{"" + oldValueId});
		}
		return total;
	}

	/**
	 * Renames each descendant of valueId's current path so it sits under the new text. Example:
	 * old text "Fiction" and normalized new text "Books/Fiction" turn "fiction/SF" into
	 * "Books/Fiction/SF". This works only for column 1.
	 */
	private void relinkSubValues(int columnId, long valueId, String text, boolean allowDelete) {
		if (columnId != 1) {
			return;
		}
		String cleaned = text;
		if (columnId == 1) {
			cleaned = TitleParser.normalizePath(text);
		}
		String oldText = valueTextById(valueId);
		// No row for valueId (empty text) means there are no descendants to move.
		if (oldText.length() == 0)
			return;
		// Lowercasing makes the prefix test case-insensitive. The trailing slash keeps "Fictional"
		// from matching "Fiction".
		oldText = oldText.toLowerCase() + "/";
		Cursor record = queryColumn(columnId);
		try {
			int textIndex = record.getColumnIndex("_title");
			int idIndex = record.getColumnIndex("_id");
			while (record.moveToNext()) {
				String value = record.getString(textIndex);
				if (value.toLowerCase().startsWith(oldText)) {
					String newText = cleaned + "/" + value.substring(oldText.length());
					// Going through setValueText merges a child into an existing value when the
					// new path is already present.
					setValueText(columnId, record.getLong(idIndex), newText, allowDelete);
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (record != null)
				record.close();
		}
	}

	/**
	 * Returns newValueId, or -1 for a rejected id or a database error. Id 0 may only be replaced
	 * in column 1, and a negative new id becomes 0, which unlinks items. Example: (3, 7, -5) sets
	 * items of value 7 to 0 and deletes value 7, since only column 1 has child values.
	 */
	public static long replaceValue(int columnId, long existingValueId, long newValueId, SQLiteDatabase db) {
		if (existingValueId < 0)
			return -1;
		if (existingValueId == 0 && columnId != 1)
			return -1;
		if (newValueId < 0)
			newValueId = 0;
		try {
			updateValueReferences(db, columnId, existingValueId, newValueId, true);
			return newValueId;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Creates every missing ancestor of a column 1 path but not the path itself. Example: "A/B/C"
	 * checks "A", then "A/B", inserting whichever returns 0 (not found).
	 */
	private void ensureParentValues(int columnId, String text) {
		if (columnId != 1) {
			return;
		}
		String path = text;
		if (columnId == 1) {
			path = TitleParser.normalizePath(text);
		}
		String[] parts = path.split("[\\/]");
		if (parts.length > 1) {
			String current = "";
			for (int i = 0; i < parts.length - 1; i++) {
				current = current + parts[i];
				long id = resolvePathValueId(current, columnId, false);
				if (id == 0) {
					insertValue(columnId, current);
				}
				current = current + "/";
			}
		}
	}

	/**
	 * The id argument is a value id; it is unlinked from all items and deleted through a one-shot
	 * store.
	 */
	public static void deleteItem(Context context, long id, int columnIndex) {
		LookupStore store = new LookupStore(context);
		store.removeValue(columnIndex, id);
		store.close();
	}

	/**
	 * Builds missing parent paths for column 1 values through a one-shot store.
	 */
	public static void cleanAllColumns(Context context) {
		LookupStore store = new LookupStore(context);
		store.createSubValues(1);
		store.close();
	}

	/**
	 * Looks up, or creates when allowDelete is true, the value id for valueText through a one-shot
	 * store; 0 means not found.
	 */
	public static long findValueId(Context context, String valueText, int columnId, boolean allowDelete) {
		LookupStore store = new LookupStore(context);
		long result = -1;
		result = store.resolvePathValueId(valueText, columnId, allowDelete);
		store.close();
		return result;
	}

	public static String getValueText(Context context, long valueId) {
		LookupStore store = new LookupStore(context);
		String result = store.valueTextById(valueId);
		store.close();
		return result;
	}

	private long findValueIdInColumn(SQLiteDatabase db, int columnId, String valueText) {
		return queryValueId(
				db,
				ShelfQueries.columnValueTextWhereClause.trim(),
				new String[]{"" + columnId, valueText});
	}

	/**
	 * Returns -1 when no cursor comes back, 0 when no row matches, otherwise the first matching
	 * id. Callers treat 0 as "not found".
	 */
	private static long queryValueId(SQLiteDatabase db, String where, String[] args) {
		long id = -1;
		Cursor curValueId = db.query("lookup_values", new String[]{"_id"}, where, args, null, null, null);
		if (curValueId == null)
			return id;
		if (curValueId.moveToFirst())
			id = curValueId.getLong(0);
		else
			id = 0;
		curValueId.close();
		return id;
	}

	/**
	 * Returns null when no cursor comes back and "" when the id has no row.
	 */
	private static String queryValueText(SQLiteDatabase db, long valueId) {
		String name = null;
		Cursor curValueId = db.query("lookup_values", new String[]{"value_text"}, "_id= ?", new String[]{"" + valueId}, null, null, null);
		if (curValueId == null)
			return name;
		if (curValueId.moveToFirst())
			name = curValueId.getString(0);
		else
			name = "";
		curValueId.close();
		return name;
	}

	/**
	 * True when some column 1 value below the path is referenced by at least one items_data row. A
	 * null cursor yields -1, which also counts as true.
	 */
	private static boolean hasChildValues(SQLiteDatabase db, int columnId, String valueText) {
		if (columnId != 1) {
			return false;
		}

		String path = valueText;
		if (columnId == 1) {
			path = TitleParser.normalizePath(valueText);
		}
		return (queryValueId(
				db,
				"column_id = " + columnId
						+ " AND value_text LIKE ?"
						+ "	AND EXISTS ("
						+ "   SELECT 1 FROM items_data i2"
						+ "   WHERE i2.value_id = lookup_values._id"
						+ " )",
				new String[]{path + "/%"}) != 0);
	}

	/**
	 * Fills the {modified} and {id} placeholders of the statement list and runs it, returning 1 on
	 * success and 0 otherwise.
	 */
	public int touchItem(int id) {
		String now = DateUtil.dateTimeFormat.format(new Date());
		String[] sql = ShelfQueries.inlineLookupValuesStatements();
		StringUtil.replaceInArray(sql, "{modified}", now);
		StringUtil.replaceInArray(sql, "{id}", "" + id);
		SQLiteDatabase db = helper.getDatabase();
		if (ShelfDatabase.runStatements(db, sql)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Stamps the item as modified first, then sets value_id on the single data row matching data
	 * id, column and item. It returns the count of updated rows (0 when nothing matches).
	 */
	public int updateItemValue(long itemId, int columnId, long dataId, long valueId) {
		SQLiteDatabase db = helper.getDatabase();
		String now = DateUtil.dateTimeFormat.format(new Date());
		db.execSQL(ShelfQueries.updateItemModifiedSql, new Object[]{now, Long.valueOf(itemId)});
		ContentValues values = new ContentValues();

		values.put("value_id", valueId);
		return db
				.update(
						"items_data",
						values,
						"_id" + " = " + dataId
								+ " AND " + "column_id" + " = " + columnId
								+ " AND " + "item_id" + " = " + itemId
						, null);
	}

	public long assignValue(int columnId, long oldValueId, long newValueId) {
		SQLiteDatabase db = this.helper.getDatabase();
		return replaceValue(columnId, oldValueId, newValueId, db);
	}

	/**
	 * The order matters: relinkSubValues reads the old path from valueId, so it has to run before
	 * setValueText overwrites that text. Parents are created before the value itself is renamed.
	 */
	public long setValueByPath(int columnId, long valueId, String valueText, boolean allowDelete) {
		relinkSubValues(columnId, valueId, valueText, allowDelete);
		ensureParentValues(columnId, valueText);
		return setValueText(columnId, valueId, valueText, allowDelete);
	}

	/**
	 * Returns -1 for a negative id, or for id 0 outside column 1. If the normalized text already
	 * belongs to another value, items are moved onto that value and the old row is deleted.
	 * Without allowDelete, it then returns that id. Otherwise it rewrites the text and returns the
	 * updated row count.
	 */
	public long setValueText(int columnId, long valueId, String valueText, boolean allowDelete) {
		if (valueId < 0)
			return -1;
		if (valueId == 0 && columnId != 1)
			return -1;
		SQLiteDatabase db = this.helper.getDatabase();
		String cleanValue = valueText;
		if (columnId == 1) {
			cleanValue = TitleParser.normalizePath(valueText);
		}
		// Creation is allowed only for id 0. Example: setting column 1 id 0 to "A/B" creates "A",
		// then "A/B", then moves first-position rows holding 0 onto the new id.
		long existingId = resolveValueId(db, cleanValue, columnId, valueId <= 0);
		if (existingId > 0) {
			if (existingId != valueId) {
				updateValueReferences(db, columnId, valueId, existingId, true);
				valueId = existingId;
			}
			if (!allowDelete)
				return existingId;
		}
		if (cleanValue == null || cleanValue.length() == 0) {

			if (columnId == 1) {
				// Empty path text: references go to existingId, which resolveValueId leaves at 0,
				// so items are unlinked and the row is deleted.
				updateValueReferences(db, columnId, valueId, existingId, true);
			}
		} else {

			// update old references with new date modified
			if (valueId != 0) {
				String now = DateUtil.dateTimeFormat.format(new Date());
				db.execSQL(ShelfQueries.updateModifiedByColumnValueSql,
						new Object[]{now, Integer.valueOf(columnId), Long.valueOf(valueId), Long.valueOf(valueId)});
			}

			ContentValues values = new ContentValues();
			values.put("value_text", cleanValue);
			return db.update("lookup_values", values, ShelfQueries.rowIdWhereClause, new String[]{"" + valueId});
		}
		return 0;
	}

	/**
	 * Runs the unused-lookup cleanup statements; 1 on success, 0 otherwise.
	 */
	public int verify() {
		SQLiteDatabase db = this.helper.getDatabase();
		if (ShelfDatabase.runStatements(db, ShelfQueries.deleteUnusedLookupStatements())) {
			return 1;
		}
		return 0;
	}

	/**
	 * Renumbers column_index for each item from 1 without gaps and drops rows whose value is empty
	 * or 0; for column 1, such a row is kept only in the first position. Example: indexes 1 (value
	 * 5), 2 (value 0), 3 (value 8) become 1 and 2. An itemId of 0 covers all items.
	 */
	public void cleanColumns(int columnId, long itemId) {
		FieldInfo info = ShelfSettings.columnInfo(columnId);
		if (info.sortMode != 1) {
			DebugLog.logDebug("database", "field " + info.label + " is not a lookup, skipping index clean");
			return;
		}
		SQLiteDatabase db = this.helper.getDatabase();
		Cursor cursor = null;
		try {
			String query = ShelfQueries.columnValuesQuery().trim();
			long oldItem = 0;
			if (itemId != 0) {
				// The first replace consumes the {where} placeholder when an item is given; the
				// second clears it otherwise.
				query = query.replace("{where}", "and item_id = " + Long.toString(itemId));
			}
			query = query.replace("{where}", "");
			query = query.replace("{id}", Integer.toString(columnId));
			cursor = db.rawQuery(query, null);
			int itemIndex = cursor.getColumnIndex("item_id");
			int dataIndex = cursor.getColumnIndex("column_index");
			int idIndex = cursor.getColumnIndex("_id");
			int valueIndex = cursor.getColumnIndex("value_id");
			String now = DateUtil.dateTimeFormat.format(new Date());
			int index = 1;
			boolean found = false;
			while (cursor.moveToNext()) {
				long item = cursor.getLong(itemIndex);
				// The index restarts at each new item id, so rows of one item have to arrive
				// together.
				if (item != oldItem) {
					oldItem = item;
					index = 1;
					found = false;
				}
				int column_index = cursor.getInt(dataIndex);
				String value_id = cursor.getString(valueIndex);
				long data_id = cursor.getLong(idIndex);
				boolean remove = ((value_id.isEmpty()) || (value_id.equalsIgnoreCase("0")));
				remove = (remove && ((index > 1) || (columnId != 1)));
				String sql = "";
				String[] args = null;
				if (remove) {
					DebugLog.logDebug("database", "remove lookup field " + item + " @ " + index + "," + data_id);
					sql = ShelfQueries.deleteDataRowSql;
					args = new String[]{Long.toString(data_id)};
					// Cancels the index++ below, so the next kept row takes over the removed slot.
					index--;
				} else if (column_index != index) {
					DebugLog.logDebug("database", "update lookup field idx = " + item + " @ " + index + "," + data_id);
					sql = ShelfQueries.updateDataColumnIndexSql;
					args = new String[]{Integer.toString(index), Long.toString(data_id)};
				}
				if (args != null) {
					if (!sql.isEmpty()) {
						db.execSQL(sql, args);
						// Each changed item gets its modified stamp only once.
						if (!found) {
							db.execSQL(ShelfQueries.updateItemModifiedSql, new String[]{now, Long.toString(item)});
							found = true;
						}
					}
				}
				index++;
			}
		} catch (Exception ex) {
			DebugLog.logDebug("database", "clean columns failed: " + ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Takes exactly two strings, an id and an index, that fill the trim statements; any other
	 * count returns 0.
	 */
	public int updateIndex(String[] args) {
		if (args == null || args.length != 2)
			return 0;
		String now = DateUtil.dateTimeFormat.format(new Date());
		SQLiteDatabase db = this.helper.getDatabase();
		String[] sql = ShelfQueries.trimColumnIndexStatements();
		StringUtil.replaceInArray(sql, "{modified}", now);
		StringUtil.replaceInArray(sql, "{id}", args[0]);
		StringUtil.replaceInArray(sql, "{index}", args[1]);
		if (ShelfDatabase.runStatements(db, sql)) {
			return 1;
		}
		return 0;
	}

	/**
	 * Safe to call twice: the second call finds the helper already null.
	 */
	public void close() {
		if (this.helper != null) {
			this.helper.closeNonMain();
			this.helper = null;
		}
	}

	/**
	 * Stamps every item in the column as modified (skipped for column 0) and deletes its lookup
	 * values. Column 2 keeps its data rows, which the trim and copy title statements rebuild, and
	 * counts as one extra row. Other columns lose their items_data rows.
	 */
	public int deleteColumn(int columnId) {
		SQLiteDatabase db = this.helper.getDatabase();
		int numRows = 0;
		if (columnId != 0) {
			String now = DateUtil.dateTimeFormat.format(new Date());
			db.execSQL(ShelfQueries.updateModifiedByColumnSql,
					new Object[]{now, Integer.valueOf(columnId)});
		}
		numRows += db.delete("lookup_values",
				ShelfQueries.columnIdWhereClause,
				new String[]{"" + columnId});
		if (columnId == 2) {
			ShelfDatabase.runStatements(db, ShelfQueries.trimTitleStatements());
			ShelfDatabase.runStatements(db, ShelfQueries.copyTitleStatements());
			numRows++;
		} else {
			numRows += db.delete("items_data",
					ShelfQueries.columnIdOnlyWhereClause,
					new String[]{"" + columnId});
		}
		return numRows;
	}

	/**
	 * Unlinks the value from all items by moving them to 0, deletes it, then compacts column
	 * indexes across all items.
	 */
	public long removeValue(int columnId, long valueId) {
		long result = assignValue(columnId, valueId, 0);
		cleanColumns(columnId, 0);
		return result;
	}

	/**
	 * Any exception ends the scan quietly; the finally block still closes the cursor.
	 */
	public void createSubValues(int columnId) {
		Cursor record = queryColumn(columnId);
		try {
			int textIndex = record.getColumnIndex("_title");
			while (record.moveToNext()) {
				String value = record.getString(textIndex);
				if (value.contains("/")) {
					DebugLog.logDebug("UPDATE", "create sub values for " + value);
					ensureParentValues(columnId, value);
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (record != null)
				record.close();
		}
	}

	/**
	 * Trims the text and normalizes it for column 1. Column 0 or empty text returns 0. Otherwise
	 * an exact match is looked up, and if missing and allowed, it is created together with its
	 * parents.
	 */
	public long resolveValueId(SQLiteDatabase db, String valueText, int columnId, boolean allowCreate) {
		String cleaned = valueText.trim();
		if (columnId == 1) {
			cleaned = TitleParser.normalizePath(cleaned);
		}
		if ((columnId == 0) || (cleaned.length() == 0)) {
			return 0;
		}
		long valueId = queryValueId(
				db,
				"column_id = ?"
						+ " AND value_text = ? ",
				new String[]{"" + columnId, cleaned});
		if ((valueId == 0) && (allowCreate)) {
			return createValue(columnId, cleaned);
		}
		return valueId;
	}

	public long resolvePathValueId(String valueText, int columnId, boolean allowCreate) {

		SQLiteDatabase db = this.getHelper().getDatabase();
		return resolveValueId(db, valueText, columnId, allowCreate);
	}

	public String valueTextById(long valueId) {

		SQLiteDatabase db = this.getHelper().getWritable();
		return queryValueText(db, valueId);
	}

	public ShelfDatabase getHelper() {
		return helper;
	}

	/**
	 * Returns the ids of column 1 values whose text starts with valueText plus "/", compared
	 * case-sensitively and without normalization. Rows are read from last to first, so the list is
	 * in reverse query order. Blank input gives an empty list.
	 */
	public ArrayList<Long> getSubValueIds(String valueText) {
		ArrayList<Long> dataIds = new ArrayList<>();
		if (StringUtil.isBlank(valueText))
			return dataIds;
		String parentText = valueText.endsWith("/" )?valueText:(valueText+"/");
		Cursor record = queryColumn(1);
		try {
			int valueIndex = record.getColumnIndex("_title");
			int idIndex = record.getColumnIndex("_id");

			boolean next = record.moveToLast();
			while (next) {
				String value = record.getString(valueIndex);
				if (value.startsWith(parentText)) {
					dataIds.add(record.getLong(idIndex));
				}
				next = record.moveToPrevious();
			}
		} catch (Exception ignored) {
		} finally {
			if (record != null)
				record.close();
		}
		return dataIds;
	}
	////////////////////////////
	// query convenience
	////////////////////////////

	public Cursor queryItems(int columnId) {
		// Fills the column id and the quoted not-set label into the count query. The caller owns
		// and must close the returned cursor.
		String query = ShelfQueries.columnValueCountsQuery().trim();
		query = query.replace("{id}", columnId+"");
		query = query.replace("{unknown}",StringUtil.sqlQuote(ShelfSettings.notSetLabel));
		SQLiteDatabase db = this.helper.getWritable();
		return db.rawQuery(query, null);
	}

	public Cursor queryColumn(int columnId) {
		// Rows expose _id and _title, as read by the path scans above. The caller closes the
		// cursor.
		String query = ShelfQueries.lookupValuesQuery().trim();
		query = query.replace("{id}", columnId+"");
		SQLiteDatabase db = this.helper.getWritable();
		return db.rawQuery(query, null);
	}

	/////////
	// CRUD
	/////////

	// shouldn't allow duplicates
	public long createValue(int columnId, String valueText) {
		// Parents are created first; insertValue then returns the existing id instead of a
		// duplicate.
		ensureParentValues(columnId,valueText);
		return insertValue(columnId, valueText);
	}

	public long insertValue(int columnId, String valueText) {
		String cleaned = valueText;
		SQLiteDatabase db = this.helper.getDatabase();
		if (columnId == 1) {
			cleaned = TitleParser.normalizePath(valueText);
		}
		// An id above 0 means the text exists. With -1 (no cursor) or 0, a new row is inserted,
		// and insert gives its row id or -1 on failure.
		long result = findValueIdInColumn(db, columnId, cleaned);
		if (result > 0)
			return result;

		ContentValues values = new ContentValues();
		values.put("column_id", Integer.valueOf(columnId));
		values.put("value_text", cleaned);
		return db.insert("lookup_values", null, values);
	}

	public int markColumnModified(int columnId) {
		String now = DateUtil.dateTimeFormat.format(new Date());
		// Fills {modified} and {id} in the statement list and runs it, returning 1 on success and
		// 0 otherwise.
		String[] sql = ShelfQueries.migrateColumnToLookupStatements();
		StringUtil.replaceInArray(sql, "{modified}", now);
		StringUtil.replaceInArray(sql, "{id}", ""+columnId);
		SQLiteDatabase db = helper.getDatabase();
		if (ShelfDatabase.runStatements(db, sql)) {
			return 1;
		}
		return 0;
	}

	// The same members under the names other classes call them by.
	public String getValue(long valueId) {
		return valueTextById(valueId);
	}

	public String getShelfTitle(long valueId) {
		return valueTextById(valueId);
	}

	public static String getLookupText(Context context, long valueId) {
		return getValueText(context, valueId);
	}
}
