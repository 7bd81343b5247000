/*
 * Wraps a ShelfDatabase helper for shelf-level work. Deleting a shelf runs a script with its
 * {shelfid} and {modified} tokens filled in, then updates the LookupStore. Other methods count
 * rows, drop and recreate every table, and build count queries. queryShelves fills ShelfQueries
 * templates by plain string replacement of tokens such as {join}, {where} and "?". It then strips
 * any tokens left over with removeTemplateTokens. After close the helper is null, so no other
 * method may be called.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;

public class ShelfDatabaseManager {

    private ShelfDatabase dbHelper = null;

    /**
     * Example: "SELECT x FROM t {join} {where} AND a=1" becomes "SELECT x FROM t  WHERE a=1". A
     * bare "{where}" is simply removed. A leading AND is stripped only at the very start of the
     * whole string.
     */
    public static String removeTemplateTokens(String sql) {
        return sql
            .replace("{join}", "")
            .replaceAll("\\{where\\}\\s*AND", "WHERE")
            .replace("{where}", "")
            .replaceAll("^\\s*AND\\s*", " ")
            ;
    }

    private static String quotedTextValue(String value) {
        // Doubles single quotes for use inside an SQL string literal, e.g. O'Brien becomes
        // O''Brien.
        return value.replace("'", "''");
    }

    private static String numericValue(String value) {
        // Returns the trimmed text only if BigDecimal accepts it, e.g. " 12.5 " gives "12.5" and
        // "abc" gives "0".
        String trimmed = value.trim();
        try {
            new java.math.BigDecimal(trimmed);
            return trimmed;
        } catch(NumberFormatException ex) {
            return "0";
        }
    }

    public ShelfDatabaseManager(Context context) {
        dbHelper = new ShelfDatabase(context);
    }
    public ShelfDatabaseManager(Context context, String filename) {
        if(filename == null)
            dbHelper = new ShelfDatabase(context);
        else
            dbHelper = new ShelfDatabase(context, filename);
    }

    public void close() {
        if(dbHelper!=null) {
            dbHelper.closeNonMain();
            dbHelper = null;
        }
    }

    public long deleteShelf(long id, LookupStore items, boolean clean) {
        // An id of 0 clears items without removing a shelf and runs the clear script. Any other id
        // runs the script that moves its items, then calls assignValue on the store.
        boolean itemsOnly = id == 0;

        if(clean) {
            SQLiteDatabase db = dbHelper.getDatabase();
            String script = ShelfQueries.moveItemsToShelfScript();
            if(itemsOnly)
                script = ShelfQueries.clearShelfScript();
            String dt = DateUtil.dateTimeFormat.format(new Date());
            script = script.replace("{shelfid}", id+"").replace("{modified}", dt);

            DebugLog.logDebug("database", "removing shelf "+id+" "+clean);
            boolean success = ShelfDatabase.runScript(db, script.trim());
            // A failed script is rolled back and reported as 0, and the LookupStore is left
            // untouched.
            if(success == false) {
                db.execSQL("ROLLBACK");
                return 0;
            }
        }
        // Without clean, no SQL runs and only the store updates. The itemsOnly case returns 1.
        long val = 1;
        if(!itemsOnly)
            val = items.assignValue(1, id, -1);
        items.cleanColumns(1, 0);

        return val;
    }
    public long addShelf(String name, LookupStore items) {
        return items.createValue(1, name);
    }
    public long updateShelf(long id, String name, LookupStore items, boolean active) {
        return items.setValueByPath(1, id, name, active);
    }

    public long getShelfCount() {

        SQLiteDatabase db = dbHelper.getWritable();
        // Returns -1 when the cursor is null or any exception occurs, and 0 when the query returns
        // no rows.
        long total = -1;
        try {
            Cursor cursor = db.rawQuery(ShelfQueries.countItemsSql, null);
            if(cursor==null)
                return -1;
            if(cursor.moveToFirst()) {
                total = cursor.getLong(0);
            } else {
                total = 0;
            }
            cursor.close();
        } catch(Exception ex) {

        }
        return total;
    }


    public void recreateDatabase() {
        SQLiteDatabase db = dbHelper.getDatabase();

        // Each phase has its own try, so a failed drop still logs and goes on to rebuild the
        // schema through upgrade steps 0 to 26.
        try {
            db.disableWriteAheadLogging();
        } catch(Exception ex) {

        }
        try {
            String[] script = ShelfQueries.dropTablesStatements();
            ShelfDatabase.runStatements(db, script);
            script = ShelfQueries.vacuumStatements();
            ShelfDatabase.runStatements(db, script);
            DebugLog.logDebug("database", "database dropped");
        } catch(Exception ex) {
            DebugLog.logDebug("database", "database drop failed: "+ex.getMessage());
        }
        try {
            DatabaseUpgrader.upgradeRange(db, 0, 26);
            DebugLog.logDebug("database", "database created");
        } catch(Exception ex) {
            DebugLog.logDebug("database", "database create failed: "+ex.getMessage());
        }
    }
    public void clearShelfData() {
        SQLiteDatabase db = dbHelper.getDatabase();

        String[] script = ShelfQueries.vacuumStatements();
        ShelfDatabase.runStatements(db, script);
    }

    public Cursor queryShelves(final String simpleFilter, final String[] shelfids) {
        SQLiteDatabase db = dbHelper.getWritable();

        String simpleNames = simpleFilter==null?"":simpleFilter;

        //shelves plus quick search settings
        if(simpleNames.equalsIgnoreCase("?:T")) {//simple setting - get all shelf counts
            String sql = ShelfQueries.itemCountsQuery().trim();
            sql = removeTemplateTokens(sql);
            return db.rawQuery(sql, null);
        }
        if(simpleNames.startsWith("?:F")) {//simple setting - favourite slot counts
            String itemsClause = "where ";
            String sql = ShelfQueries.itemCountsQuery().trim();

            // Example: "?:F2" reads slot 2. A non-numeric suffix makes Integer.parseInt throw out
            // of this method.
            int favouriteId = Integer.parseInt(simpleNames.substring(3));
            ConfigIds search = ShelfSettings.favouriteSlot(favouriteId);

            if(search.type==3) {
                sql = sql.replace("{where}", itemsClause + ItemDatabase.applySearchTerms(search.value.trim()))
                    .replace("{table}", "src").replace("{join}", "")
                    .replace("{and}", "")
                    .replace("{limit}", "")
                    .replace("{searchcolumns}", ShelfSettings.searchableColumnIds());
            } else {
                //Add shelf
                if(search.shelfId>=0 && search.columnId!=-2147483647) {
                    // Each join re-appends " {join}" so a later step can still insert its own
                    // join. The "?" replacement fills every "?" present in the query at that
                    // moment.
                    String conn = ShelfQueries.leftJoinDataClause("lv_shelf", "src", "1", "0") + " {join}";
                    String cond = itemsClause + ShelfQueries.filterValueIdClause();
                    sql = sql.replace("{join}", conn)
                        .replace("{where}", cond)
                        .replace("?", search.shelfId + "");
                    // Any column condition built after this starts with "and " rather than "where
                    // ".
                    itemsClause = "and ";
                }
                //Add column
                if(search.type==2 && search.columnId!=0 && search.columnId!=-2147483647) {
                    FieldInfo column = ShelfSettings.columnInfo(search.columnId);

                    if(column.type == 3) {
                        String conn = ShelfQueries.leftJoinDataClause("lv_filter", "src", column.kind+"", "1") + " {join}";
                        String cond = itemsClause + ShelfQueries.filterNumericEqualsClause();
                        // For type 3 columns, a negative column id filters on 0 and a positive one
                        // on 1.
                        String value = search.columnId<0?"0":"1";
                        sql = sql.replace("{join}", conn)
                            .replace("{where}", cond)
                            .replace("?", value);
                    } else {
                        if (column.sortMode == 2) {
                            String conn = ShelfQueries.leftJoinDataClause("lv_filter", "src", column.kind + "", "1") + " {join}";
                            String cond = itemsClause + ShelfQueries.filterNumericEqualsClause();
                            String value = search.value.length() == 0 ? "0" : numericValue(search.value);
                            sql = sql.replace("{join}", conn)
                                .replace("{where}", cond)
                                .replace("?", value);

                        } else if (column.sortMode == 1) {
                            if (search.value.length() == 0) {
                                // An empty value on kind 21 adds no filter at all.
                                if(column.kind!=21) {
                                    String conn = ShelfQueries.leftJoinShelfClause("lv_filter", "d_filter", "src", column.kind + "", "") + " {join}";
                                    String cond = itemsClause + ShelfQueries.filterTextEqualsClause();
                                    String value = "";
                                    sql = sql.replace("{join}", conn)
                                        .replace("{where}", cond)
                                        .replace("?", value);
                                }
                            } else {
                                String conn = ShelfQueries.leftJoinShelfClause("lv_filter", "d_filter", "src", column.kind + "", "") + " {join}";
                                String cond = itemsClause + ShelfQueries.filterTextLikeClause();
                                String value = quotedTextValue(search.value + "");
                                sql = sql.replace("{join}", conn)
                                    .replace("{where}", cond)
                                    .replace("?", value);
                            }
                        } else {//Data

                            if (search.value.length() == 0) {
                                String conn = ShelfQueries.leftJoinDataClause("lv_filter", "src", column.kind + "", "") + " {join}";
                                String cond = itemsClause + ShelfQueries.filterTextEqualityClause();
                                String value = "";
                                sql = sql.replace("{join}", conn)
                                    .replace("{where}", cond)
                                    .replace("?", value);
                            } else {
                                String conn = ShelfQueries.leftJoinDataClause("lv_filter", "src", column.kind + "", "") + " {join}";
                                String cond = itemsClause + ShelfQueries.filterTextNotEqualsClause();
                                String value = quotedTextValue(search.value + "");
                                sql = sql.replace("{join}", conn)
                                    .replace("{where}", cond)
                                    .replace("?", value);
                            }
                        }
                    }
                }
            }
            // Any {where} still unused is dropped, then removeTemplateTokens removes the other
            // leftovers.
            sql = sql.replace("{where}", "");

            sql = removeTemplateTokens(sql);
            DebugLog.logDebug("db", "quick list query:"+sql);
            return db.rawQuery(sql, null);
        } else {//get shelf counts

            String sql = ShelfQueries.shelfCountsQuery().trim()
                    .replace("{having}", ShelfSettings.hideUnshelved?ShelfQueries.havingSearchCountClause.trim() : "")
                    .replace("{hideunshelved}", ShelfSettings.hideUnshelved?"0" : "1")
                        ;
            DebugLog.logDebug("db", "build shelf query "+ShelfSettings.hideUnshelved+"..."+sql);


            return db.rawQuery(sql, null);
        }
    }

    public ShelfDatabase getHelper() {
        return dbHelper;
    }

    public void create() {
        // Drops all tables before rebuilding them, so existing data is lost.
        recreateDatabase();
    }
}
