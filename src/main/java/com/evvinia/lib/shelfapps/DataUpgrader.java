/*
 * Repairs and maintains the shelf database: it opens a ShelfDatabase helper (upgrading it unless
 * told not to), rewrites stored text through EncodingFixer, applies the numbered data-update
 * scripts, normalises zero numeric values, rebuilds indexes, and copies, counts or clears whole
 * tables. SQL comes as templates from ColumnNames, with placeholders such as {modified}, {tags} or
 * {itemid} filled by StringUtil.replaceInArray before ShelfDatabase runs them. Several tasks run
 * on a new background thread against dbHelper.getDatabase(), so the helper must stay open until
 * they finish. Failures are logged through DebugLog and reported as boolean results rather than
 * thrown.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.EncodingFixer;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.StringUtil;

import java.util.Date;
import java.util.List;

public class DataUpgrader {
    /**
     * Set by every constructor and cleared only by close(); every instance method that reaches the
     * database goes through it.
     */
    private ShelfDatabase dbHelper = null;

    public DataUpgrader(Context context) {
        dbHelper = new ShelfDatabase(context);
        // This constructor always upgrades, unlike the three-argument form, which can skip it.
        dbHelper.upgradeAll();
    }

    public DataUpgrader(Context context, String databaseLocation) {
        this(context, databaseLocation, false);
    }

    public DataUpgrader(Context context, String databaseLocation,
                        boolean skipUpgrade) {
        // A null location falls back to the helper's default database.
        if (databaseLocation == null) {

            dbHelper = new ShelfDatabase(context);
        } else {
            dbHelper = new ShelfDatabase(context, databaseLocation);
        }

        if (!skipUpgrade) {

            dbHelper.upgradeAll();
        }
    }

    /**
     * Reads one long from the first row of a raw query; the default is returned when the column is
     * absent, no row comes back or the query throws, so callers cannot tell an error from a real
     * value equal to the default.
     */
    private long queryLong(String queryCommand, String columnName,
                           SQLiteDatabase db, int defaultValue) {
        long value = defaultValue;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryCommand, null);
            int columnIndex = cursor.getColumnIndex(columnName);

            if ((columnIndex >= 0) && (cursor.moveToFirst())) {
                value = cursor.getLong(columnIndex);
            }

        } catch (Exception e) {
            DebugLog.logError("database", "count error: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    private boolean updateModifiedDate() {
        Exception exception = null;
        // One timestamp formatted up front, so every row touched by the script gets the same
        // modified value.
        String currentDate = DateUtil.dateTimeFormat.format(new Date());
        try {

            String updateQuery = ColumnNames.noModifiedDateSql()
                    .replace("{modified}", currentDate);

            boolean ok = ShelfDatabase.runScript(dbHelper.getDatabase(), updateQuery);

            // A false result from runScript is turned into an exception so both failure paths
            // share the single log and return below.
            if (!ok) {
                exception = new Exception("Update (no modified date) failed");
            }
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            DebugLog.logDebug("database",
                    "no modified date error: " + exception.getMessage());
        }

        return (exception == null);
    }

    /**
     * Both conversions run one after the other on the same thread, so lookup values are converted
     * only after item data is done; the caller returns at once.
     */
    private void runConversions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                convertItemData(dbHelper.getDatabase(), 0L);
                convertLookupValues(dbHelper.getDatabase());
            }
        }).start();
    }

    /**
     * Builds a helper with the default database, which upgrades it first, then starts the
     * conversions; a null context does nothing.
     */
    public static void startConversion(Context context) {
        if (context == null)
            return;

        new DataUpgrader(context).runConversions();
    }

    /**
     * Fixes the encoding of item text values, either for all items when itemId is 0 or for one
     * item, skipping every column whose id lands in the exclusion list built below.
     */
    private static void convertItemData(SQLiteDatabase db, long itemId) {
        Cursor cursor = null;
        int count = 0;
        int convertCount = 0;
        /* get list for special convert fields */

        FieldInfo info;
        String shortList = "";
        // A column is excluded if hidden by default, sorted, of one of the listed types, or of
        // kind 11; e.g. if only kinds 3 and 11 qualify, the list grows to ",3,11" and becomes
        // "3,11" after the leading comma is removed.
        for (int i = 0; i < ShelfSettings.columnOrder.length; i++) {

            info = ShelfSettings
                    .columnInfo(ShelfSettings.columnOrder[i]);

            if (!info.isVisibleByDefault()) {
                shortList += "," + info.kind;
            } else if (info.sortMode != 0) {
                shortList += "," + info.kind;
            } else if ((info.type == 6)
                    || (info.type == 4)
                    || (info.type == 1)
                    || (info.type == 34)
                    || (info.type == 5)
                    || (info.type == 2))
                shortList += "," + info.kind;
            else if (info.kind == 11)
                shortList += "," + info.kind;
        }

        shortList = StringUtil.removeLeading(shortList, ","); // remove first comma

        if (StringUtil.isBlank(shortList)) {
            // With no qualifying columns, a fixed exclusion list is used so the NOT IN clause is
            // never empty.
            shortList = "11,23,4,20,3,5";
        }

        try {
            cursor = db.query("items_data",
                    new String[]{"value_text", "item_id", "_id"},
                    "value_text!='' AND column_id not in (" + shortList
                            + ")"
                            + (itemId == 0L ? "" : " AND item_id = " + itemId),
                    null, null, null, null);

            if (cursor == null) {
                DebugLog.logDebug("database", "no convert values returned");
                return;
            }

            // update loop
            List<String[]> rows = ImageUtils.cursorToList(cursor);
            cursor.close();

            if (rows == null)
                throw new Exception("error getting UTF8 cursor data");

            String dateText = DateUtil.dateTimeFormat.format(new Date());
            // Cleared so the finally block does not close the cursor a second time.
            cursor = null;

            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);
                String sourceText = row[0];
                String resultText = EncodingFixer.fixWords(sourceText);
                EncodingFixer.isAllowedText(resultText);
                count++;

                // Only rows whose text actually changed are written back; count and convertCount
                // feed the closing log line.
                if ((!resultText.equals(sourceText))) {
                    convertCount++;
                    // Empty ids become "-1", which sorts before "0" as a string, so the test below
                    // skips rows without usable ids.
                    String itemIdText = StringUtil.defaultIfEmpty(
                            row[1], "-1");
                    String rowIdText = StringUtil.defaultIfEmpty(row[2],
                            "-1");
                    if ((itemIdText.compareTo("0") > 0)
                            && (rowIdText.compareTo("0") > 0)) {

                        String[] statements = ColumnNames.updateItemTextStatements();

                        StringUtil.replaceInArray(statements, "{modified}",
                                dateText);
                        StringUtil.replaceInArray(statements, "{itemid}",
                                itemIdText);
                        StringUtil.replaceInArray(statements, "{rowid}",
                                rowIdText);
                        StringUtil.replaceInArray(statements, "{data}",
                                StringUtil.sqlQuote(resultText));

                        boolean ok = ShelfDatabase.runStatements(db, statements);
                        DebugLog.logDebug("convert", itemIdText + "/"
                                + rowIdText + " " + ok + " " + resultText);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug("database", "convert error:" + e.getMessage());
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("database", "convert finished" + " * "
                + convertCount + "/" + count);
    }

    /**
     * Applies the data-update steps in a fixed order: scripts 13, 5, 16 and 18, then the unforced
     * zero-number pass, then item-data cleanup; a failed step is only logged and later steps still
     * run.
     */
    public static void updateData(SQLiteDatabase db) {
        String dateText = DateUtil.dateTimeFormat.format(new Date());

        String[] runScript = ColumnNames.updateDataStep13();
        boolean ok = ShelfDatabase.runStatements(db, runScript);
        if (!ok)
            DebugLog.logDebug("database", "update data - #13 failed");

        runScript = ColumnNames.updateDataStep5();
        ok = ShelfDatabase.runStatements(db, runScript);
        if (!ok)
            DebugLog.logDebug("database", "update data - #5 failed");

        runScript = ColumnNames.updateDataStep16();
        ok = ShelfDatabase.runStatements(db, runScript);
        if (!ok)
            DebugLog.logDebug("database", "update data - #16 failed");

        runScript = ColumnNames.updateDataStep18();
        // Only step 18 carries a {modified} placeholder to fill.
        StringUtil.replaceInArray(runScript, "{modified}", dateText);
        ok = ShelfDatabase.runStatements(db, runScript);
        if (!ok)
            DebugLog.logDebug("database", "update data - #18 failed");

        ok = updateZeroNums(db, false);
        if (!ok)
            DebugLog.logDebug("database", "update data - zero nums failed");

        ok = ItemDatabase.cleanItemData(0L, db);
        if (!ok)
            DebugLog.logDebug("database", "update data - clean data items");
    }

    /**
     * Same encoding repair as convertItemData, but over every lookup value with no column filter.
     */
    private static void convertLookupValues(SQLiteDatabase db) {
        Cursor cursor = null;
        int count = 0;
        int convertCount = 0;
        try {
            cursor = db.query("lookup_values", new String[]{"value_text",
                    "_id", "column_id"}, null, null, null, null, null);
            if (cursor == null) {
                DebugLog.logDebug("database", "no convert values returned");
                return;
            }

            List<String[]> rows = ImageUtils.cursorToList(cursor);
            cursor.close();
            cursor = null;

            if (rows == null)
                throw new Exception("error getting UTF8 cursor data");

            String dateText = DateUtil.dateTimeFormat.format(new Date());

            for (int i = 0; i < rows.size(); i++) {
                String[] row = rows.get(i);

                String sourceText = row[0];
                String resultText = EncodingFixer.fixWords(sourceText);
                EncodingFixer.isAllowedText(resultText);
                count++;

                if ((!resultText.equals(sourceText))) {

                    convertCount++;
                    // An id or column id that fails to parse becomes -1, so the statements below
                    // then target no existing row.
                    long id = StringUtil.parseLongOr(row[1], -1L);
                    int columnId = StringUtil.parseIntOr(row[2], -1);
                    // The modified-date statement runs before the text update; the id is bound
                    // twice because the ColumnNames statement takes it in two places.
                    db.execSQL(ColumnNames.UPDATE_LOOKUP_MODIFIED,
                            new Object[]{dateText, columnId, id,
                                    id});
                    ContentValues values = new ContentValues();
                    values.put("value_text", resultText);
                    db.update("lookup_values", values,
                            ColumnNames.LOOKUP_ID_WHERE, new String[]{""+ id});
                    DebugLog.logDebug("convert", id + "/" + columnId + " " + resultText);


                }

            }
        } catch (Exception e) {
            DebugLog.logDebug("database", "convert error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        DebugLog.logDebug("database", "convert finished" + " * "
                + convertCount + "/" + count);
    }

    /**
     * Normalises numeric zero values in items_data, leaving out column 22 and the type-three
     * columns; returns false if any statement failed or columns are not loaded yet.
     */
    private static boolean updateZeroNums(SQLiteDatabase db, boolean ignoreZeroes) {
        boolean ok = true;
        int count = ShelfSettings.columnOrder.length;
        // An empty column order means settings are not loaded, so the type-three id list used in
        // the NOT IN filter would be incomplete.
        if (count == 0) {
            DebugLog.logDebug("database", "not updating zero num fields - columns not ready");
            return (false);
        }
        String collectionNameTags = "22," + ShelfSettings.typeThreeColumnIds();

        {
            String dateText = DateUtil.dateTimeFormat.format(new Date());

            Exception exception = null;

            try {
                long zeroValueCount = DatabaseUtils.queryNumEntries(db,
                        "items_data", "value_numeric = '0' AND column_id not in (" + collectionNameTags + ")");
                long nonZeroValueCount = DatabaseUtils
                        .queryNumEntries(db,
                                "items_data",
                                "value_numeric = ''  AND column_id not in ("+collectionNameTags+")");

                DebugLog.logDebug("database", "updating zero num fields" + " * "
                        + zeroValueCount + " vs " + nonZeroValueCount + (ignoreZeroes ? " forced" : "") + " " + collectionNameTags);
                // The zero-number statements run only when '0' values outnumber empty ones, e.g.
                // 120 zeros against 40 empty values, unless ignoreZeroes forces them.
                if ((zeroValueCount > nonZeroValueCount) || (ignoreZeroes)) {

                    String[] statements = ColumnNames.zeroNumsStatements();

                    StringUtil.replaceInArray(statements, "{modified}", dateText);
                    StringUtil.replaceInArray(statements, "{tags}", collectionNameTags);

                    ok = ShelfDatabase.runStatements(db, statements);
                    if (!ok) {
                        exception = new Exception("Update (zero nums) failed");
                    }
                }
            } catch (Exception e) {
                exception = e;
            }

            // The zero-tags statements run on every call, whether or not the zero-number pass ran
            // or failed.
            try {
                String[] statements = ColumnNames.zeroTagsStatements();

                StringUtil.replaceInArray(statements, "{modified}", dateText);
                StringUtil.replaceInArray(statements, "{tags}", collectionNameTags);

                ok = ShelfDatabase.runStatements(db, statements);
                if (!ok) {
                    // A failure here replaces any earlier exception, so the log shows only the
                    // last error, but the return value still reports failure either way.
                    exception = new Exception("Update (zero tags) failed");
                }
            } catch (Exception e) {
                exception = e;
            }

            if (exception != null) {
                DebugLog.logDebug("database", "update zero num error: " + exception.getMessage());
            }

            return (exception == null);
        }
    }

    /**
     * Inserts every row of sourceCursor into tableName, copying each column as a string under its
     * own name; transactionChunkSize must be non-zero because it is used as a modulus.
     */
    public void copyCursorToTable(String tableName, Cursor sourceCursor,
                                  SQLiteDatabase newDatabase, CopyProgress progressListener,
                                  int transactionChunkSize) {
        long totalCount = 0;
        newDatabase.beginTransaction();
        ContentValues values = new ContentValues();
        // The listener is told to expect steps of 10, matching the advance() made every 10 rows
        // below.
        if (progressListener != null) progressListener.increment = 10;
        try {

            if (sourceCursor.moveToFirst()) {
                String[] colNames = sourceCursor.getColumnNames();

                while (true) {
                    values.clear();
                    for (int i = 0; i < colNames.length; i++) {
                        values.put(colNames[i], sourceCursor.getString(i));
                    }

                    newDatabase.insert(tableName, null, values);

                    if (!sourceCursor.moveToNext())
                        break;

                    // totalCount is raised only after another row is found, so with a chunk size
                    // of 500 the commit happens once 500 rows are inserted and more remain.
                    totalCount++;
                    if ((progressListener != null) && (totalCount % 10 == 0))
                        progressListener.advance();
                    // commit in chunks to keep transactions short
                    if ((totalCount % transactionChunkSize == 0)
                            && (newDatabase.inTransaction())) {

                        newDatabase.setTransactionSuccessful();
                        newDatabase.endTransaction();
                        newDatabase.beginTransaction();
                    }

                }
            }

            // Marks the last partial chunk as successful; on an exception this line is skipped, so
            // the finally block rolls back only the open chunk while earlier commits stay.
            if (newDatabase.inTransaction())
                newDatabase.setTransactionSuccessful();

        } finally {

            if (newDatabase.inTransaction())
                newDatabase.endTransaction();

        }

    }

    /**
     * Closes the helper's non-main databases and drops the reference, so a later call that needs
     * dbHelper needs a new instance.
     */
    public void close() {
        if (dbHelper != null) {

            dbHelper.closeNonMain();
            dbHelper = null;
        }
    }

    /**
     * COUNT(_id) counts rows with a non-null _id; 0 is returned when the query fails.
     */
    public long countRows(String tableName, SQLiteDatabase db) {
        String query = "SELECT COUNT(_id) AS count_all FROM "
                + tableName;
        return (queryLong(query, "count_all", db, 0));
    }

    public void deleteTableData(String tableName, SQLiteDatabase db) {
        try {

            // A null where clause deletes every row; errors are logged rather than thrown.
            db.delete(tableName, null, null);

        } catch (Exception exception) {
            DebugLog.logError("DELETE TABLE DATA",
                    "error: " + exception.getMessage());
        }
        DebugLog.logDebug("DELETE TABLE DATA", "return null");

    }

    public void updateModifiedDateInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateModifiedDate();
            }
        }).start();
    }

    public ShelfDatabase getDbHelper() {
        return dbHelper;
    }

    /**
     * Returns all columns and rows of the table, or null if the query throws; the caller owns the
     * cursor and must close it.
     */
    public Cursor getTableData(String tableName, SQLiteDatabase db) {
        try {

            return db
                    .query(tableName, null, null, null, null, null, null);
        } catch (Exception exception) {
            DebugLog.logError("GET TABLE DATA",
                    "error: " + exception.getMessage());
        }
        DebugLog.logDebug("GET TABLE DATA", "return null");
        return null;
    }

    /**
     * Drops five indexes, recreates them in the same order, then cleans item data; each failure is
     * logged and the remaining steps still run.
     */
    public void resetIndexes() {
        SQLiteDatabase db = dbHelper.getDatabase();

        boolean ok = ShelfDatabase.runStatements(db, ColumnNames.dropIndex4());

        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed drop #4");

        ok = ShelfDatabase.runStatements(db, ColumnNames.dropIndex9());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed drop #9");

        ok = ShelfDatabase.runStatements(db, ColumnNames.dropIndex12());

        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed drop #12");

        ok = ShelfDatabase.runStatements(db, ColumnNames.dropIndex15());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed drop #15");

        ok = ShelfDatabase.runStatements(db, ColumnNames.dropIndex25());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed drop #25");

        ok = ShelfDatabase.runStatements(db, ColumnNames.createIndex4());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed create #4");

        ok = ShelfDatabase.runStatements(db, ColumnNames.createIndex9());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed create #9");

        ok = ShelfDatabase.runStatements(db, ColumnNames.createIndex12());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed create #12");

        ok = ShelfDatabase.runStatements(db, ColumnNames.createIndex15());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed create #15");

        ok = ShelfDatabase.runStatements(db, ColumnNames.createIndex25());
        if (!ok)
            DebugLog.logDebug("database", "reset indexes - failed create #25");

        ok = ItemDatabase.cleanItemData(0L, db);
        if (!ok)
            DebugLog.logDebug("database", "clean data items - failed (indexes)");
        DebugLog.logDebug("database", "reset indexes - finished");

    }

    /**
     * Passing true runs the zero-number statements even when zeros do not outnumber empty values.
     */
    public void updateZeroNumsInBackground(final boolean ignoreZeroes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateZeroNums(dbHelper.getDatabase(), ignoreZeroes);
            }
        }).start();
    }

    // The same members under the names the backup copy calls them by.
    public ShelfDatabase getHelper() {
        return getDbHelper();
    }

    public Cursor queryAll(String tableName, SQLiteDatabase db) {
        return getTableData(tableName, db);
    }

    public void copyRows(String tableName, Cursor sourceCursor, SQLiteDatabase newDatabase,
                         CopyProgress progressListener, int transactionChunkSize) {
        copyCursorToTable(tableName, sourceCursor, newDatabase, progressListener, transactionChunkSize);
    }

    public void clearTable(String tableName, SQLiteDatabase db) {
        deleteTableData(tableName, db);
    }
}
