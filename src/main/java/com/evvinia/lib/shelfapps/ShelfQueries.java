/*
 * Builds SQL text for a SQLite store of items (items), the per-item column values (items_data) and
 * shared lookup values (lookup_values), as string constants and small builder methods. Nothing
 * here runs SQL. Methods return single queries, fragments, or arrays of statements that depend on
 * running in array order, and many contain {name} placeholders that must be replaced before
 * execution; the fields using ? expect bound arguments. Join and select helpers expand alias
 * templates in which # becomes the column id and $ the index. The static search, summary and alias
 * fields are built from those helpers and from each other during class initialization, so field
 * declaration order matters.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.StringUtil;

/**
 * Holds only static members; an instance carries no state, so calls never need one.
 */
public class ShelfQueries {
    public ShelfQueries() {
    }

    // Templates are declared first because the static query fields below are built from them
    private static String ifNullTemplate = "IFNULL({alias}.{field},{null_value})";
    /**
     * Same expression with an output column name; {displayname} is filled from the displayName
     * argument or a result_<column>_ default.
     */
    private static String aliasedIfNullTemplate = ifNullTemplate + " AS {displayname}";

    /**
     * Appended to a data join to restrict it to one column_index; {alias} and {index} are filled
     * in the same pass as the join template.
     */
    private static String indexClauseTemplate = "   AND {alias}.column_index = {index} ";
    /**
     * Used for index "0": joins the row at column_index 1, or any row that points at a lookup
     * value (value_id > 0), whatever its index.
     */
    private static String firstIndexOrValueClause = "   AND ({alias}.column_index = 1   OR {alias}.value_id > 0 ) ";

    /**
     * Keyed on item and column_id, and LEFT, so items with no row for the column are kept with
     * NULLs in the alias's fields.
     */
    private static String leftJoinDataTemplate = " LEFT JOIN items_data {alias}   ON {alias}.item_id = {items_alias}._id   AND {alias}.column_id = {column_id} ";
    /**
     * Follows the data row's value_id to its lookup row; {data_alias} must name a join emitted
     * earlier in the same query.
     */
    private static String leftJoinLookupTemplate = " LEFT JOIN lookup_values {alias}   ON {alias}._id = {data_alias}.value_id ";

    /**
     * Returns one LEFT JOIN of items_data under the expanded alias, for example
     * ("lv_title","v","2","1") gives a join on lv_title.item_id = v._id, lv_title.column_id = 2
     * and lv_title.column_index = 1. With "d_#_$", "7" and "1" the alias becomes d_7_1.
     */
    public static String leftJoinDataClause(String aliasTemplate, String itemAlias, String columnId, String indexClause) {
        String clause = leftJoinDataTemplate;
        // An empty index appends no index condition, so every row of the column joins and an item
        // with several rows for it comes back once per row.
        if (indexClause != null && !indexClause.isEmpty()) {
            // "0" is not a real index here; it selects the index-1-or-has-lookup condition instead
            // of column_index = 0.
            if (indexClause.equalsIgnoreCase("0")) {
                clause = clause + firstIndexOrValueClause;
            } else {
                clause = clause + indexClauseTemplate;
            }
        }

        // {alias} is replaced first and the remaining placeholders afterwards, so the result
        // contains no {alias}, {items_alias}, {column_id} or {index} left for callers.
        return clause.replace("{alias}", aliasTemplate.replace("#", columnId + "").replace("$", indexClause + "")).replace("{items_alias}", itemAlias).replace("{column_id}", columnId).replace("{index}", indexClause);
    }

    /**
     * Emits the items_data join under dataAlias followed by a lookup_values join under
     * aliasTemplate whose _id matches that data row's value_id. For example
     * ("lv_shelf","data_shelf","v","1","1") yields data_shelf and lv_shelf, and
     * lv_shelf.value_text is then the lookup text.
     */
    public static String leftJoinShelfClause(String aliasTemplate, String dataAlias, String itemAlias, String columnId, String indexClause) {
        // dataAlias gets the same # and $ expansion in both joins, so the {data_alias} reference
        // always names the data join built just before it.
        return leftJoinDataClause(dataAlias, itemAlias, columnId, indexClause) + leftJoinLookupTemplate.replace("{alias}", aliasTemplate.replace("#", columnId + "").replace("$", indexClause + "")).replace("{data_alias}", dataAlias.replace("#", columnId + "").replace("$", indexClause + "")).replace("{items_alias}", itemAlias).replace("{column_id}", columnId).replace("{index}", indexClause);
    }

    /**
     * Builds IFNULL(alias.field,nullValue), with " AS name" unless hideAlias is set. For example
     * ("lv_title","''","2","value_text","_title",false,"1") gives IFNULL(lv_title.value_text,'')
     * AS _title. A null displayName becomes result_2_ for column "2", and # in a given displayName
     * is replaced by the column id.
     */
    public static String selectColumnExpression(String lookupAlias, String nullValue, String columnId, String columnName, String displayName, boolean hideAlias, String indexClause) {
        // Hiding the alias lets callers such as suggestQuery append their own AS name or
        // concatenate the expression.
        String expression = hideAlias ? ifNullTemplate : aliasedIfNullTemplate;
        return expression.replace("{alias}", lookupAlias.replace("#", columnId + "").replace("$", indexClause + "")).replace("{null_value}", nullValue).replace("{column_id}", columnId).replace("{field}", columnName).replace("{displayname}", displayName == null ? "result_#_".replace("#", columnId + "") : displayName.replace("#", columnId + ""));
    }

    /**
     * Always includes the AS clause; the summary query uses this for its named output columns.
     */
    public static String aliasedColumnExpression(String lookupAlias, String nullValue, String columnId, String columnName, String displayName, String indexClause) {
        return selectColumnExpression(lookupAlias, nullValue, columnId, columnName, displayName, false, indexClause);
    }

    /**
     * Key for a text result column, for example (12,3) gives result_12_3.
     */
    public static String resultColumnAlias(int columnId, int columnIndex) {
        return resultAlias(columnId, columnIndex + "");
    }

    /**
     * Math.abs makes -12 and 12 give the same key; Integer.MIN_VALUE stays negative under abs and
     * so keeps its minus sign. The index text is appended verbatim after the trailing underscore.
     */
    public static String resultAlias(int columnId, String indexClause) {
        return "result_#_".replace("#", Math.abs(columnId) + "") + indexClause;
    }

    /**
     * Key for a numeric result column, for example (7,1) gives result_num_7_1.
     */
    public static String resultNumAlias(int columnId, int columnIndex) {
        return resultNumericAlias(columnId, columnIndex + "");
    }

    /**
     * Same sign handling as resultAlias, with result_num_ as prefix so text and numeric keys of
     * one column never collide.
     */
    public static String resultNumericAlias(int columnId, String indexClause) {
        return "result_num_#_".replace("#", Math.abs(columnId) + "") + indexClause;
    }

    /**
     * Turns lookup-backed values of column {id} back into plain text and then drops that column's
     * lookup rows.
     */
    public static String[] inlineLookupValuesStatements() {
        // The first statement must run before the second, because it finds items through value_id
        // != 0 and the second sets those to 0. After the second, no row of the column references a
        // lookup, so the NOT IN list is empty and every lookup row of column {id} is deleted.
        return new String[]{" UPDATE items SET modified = '{modified}' WHERE _id IN (   SELECT DISTINCT i.item_id   FROM items_data i   WHERE i.column_id = {id}   AND i.value_id != 0 )", "UPDATE items_data SET value_id = 0, value_text =  ( SELECT value_text FROM lookup_values lk WHERE lk.column_id = {id} AND lk._id = items_data.value_id ) WHERE column_id = {id} AND value_id != 0", " DELETE FROM lookup_values WHERE column_id = {id}  AND _id NOT IN (   SELECT DISTINCT i.value_id   FROM items_data i   WHERE i.value_id != 0   AND i.column_id = {id}  )"};
    }

    /**
     * Moves column 18's text into lookup_values: one lookup row per distinct text, then each data
     * row gets the matching id, then its text is blanked.
     */
    public static String[] migrateColumn18Statements() {
        // The value_id update matches on value_text, so it must come before the statement that
        // clears value_text. Empty texts are not skipped and get a lookup row like any other text.
        return new String[]{"INSERT INTO lookup_values(column_id,value_text) SELECT DISTINCT 18 ,value_text FROM items_data WHERE column_id = 18", "UPDATE items_data SET value_id =  ( SELECT _id FROM lookup_values lk WHERE lk.column_id = 18 AND lk.value_text = items_data.value_text ) WHERE column_id = 18", "UPDATE items_data SET value_text = ''  WHERE column_id = 18"};
    }

    /**
     * Generic form of the text-to-lookup move for column {id}, marking touched items with
     * {modified} first.
     */
    public static String[] migrateColumnToLookupStatements() {
        // NOT EXISTS keeps texts already present in lookup_values from being inserted again, and
        // NOCASE on lookup_values.value_text makes that check case-insensitive. The last statement
        // blanks text only where value_id != 0, so rows whose lookup match failed keep their text.
        return new String[]{" UPDATE items SET modified = '{modified}' WHERE _id IN (   SELECT DISTINCT i.item_id   FROM items_data i   WHERE i.column_id = {id}   AND i.value_text != '' )", "INSERT INTO lookup_values(column_id,value_text) SELECT DISTINCT {id},value_text FROM items_data WHERE column_id = {id} AND value_text != '' AND NOT EXISTS ( \tSELECT 1 FROM lookup_values lk  \tWHERE lk.column_id = {id} \tAND lk.value_text = items_data.value_text )", "UPDATE items_data SET value_id =  ( SELECT _id FROM lookup_values lk WHERE lk.column_id = {id} AND lk.value_text = items_data.value_text ) WHERE column_id = {id} AND value_text != ''", "UPDATE items_data SET value_text = ''  WHERE column_id = {id} AND value_text != '' AND value_id != 0"};
    }

    /**
     * Recreates items_data with the listed schema by copying into new_items_data and swapping
     * names. SELECT * requires the old table to have exactly these seven columns in this order.
     */
    public static String[] rebuildItemsDataStatements() {
        // After the fourth statement old_items_data still exists, and either
        // dropOldItemsDataStatements or restoreItemsDataStatements must run next.
        return new String[]{"CREATE TABLE new_items_data (_id INTEGER PRIMARY KEY ,item_id INTEGER DEFAULT 0 ,column_id INTEGER DEFAULT 0 ,column_index INTEGER DEFAULT 1 ,value_id INTEGER DEFAULT 0 ,value_numeric INTEGER DEFAULT '' ,value_text TEXT COLLATE NOCASE DEFAULT '');", "INSERT INTO new_items_data SELECT * FROM items_data;", "ALTER TABLE items_data RENAME TO old_items_data;", "ALTER TABLE new_items_data RENAME TO items_data;"};
    }

    /**
     * Finishes a rebuild once the copy is in place.
     */
    public static String[] dropOldItemsDataStatements() {
        return new String[]{"DROP TABLE old_items_data;"};
    }

    /**
     * Renaming old_items_data to items_data only succeeds while the name items_data is free, that
     * is, after the third rebuild statement and before the fourth; it then drops the copy.
     */
    public static String[] restoreItemsDataStatements() {
        return new String[]{"ALTER TABLE old_items_data RENAME TO items_data;", "DROP TABLE new_items_data;"};
    }

    /**
     * Copies all three tables into freshly created ones and swaps names, leaving old_* tables
     * behind for dropOldTablesStatements or restoreTablesStatements.
     */
    public static String[] createTempTablesStatements() {
        // new_items has only _id, added and type_id, so the SELECT * copy works only when items
        // has exactly those three columns. The copies run before any rename so a failure leaves
        // the originals under their own names.
        return new String[]{"CREATE TABLE new_items (_id INTEGER PRIMARY KEY ,added TEXT COLLATE NOCASE DEFAULT '' ,type_id INTEGER DEFAULT 0);", "CREATE TABLE new_items_data (_id INTEGER PRIMARY KEY ,item_id INTEGER DEFAULT 0 ,column_id INTEGER DEFAULT 0 ,column_index INTEGER DEFAULT 1 ,value_id INTEGER DEFAULT 0 ,value_numeric INTEGER DEFAULT '' ,value_text TEXT COLLATE NOCASE DEFAULT '');", "CREATE TABLE new_lookup_values (_id INTEGER PRIMARY KEY ,column_id INTEGER DEFAULT 0 ,value_text TEXT COLLATE NOCASE DEFAULT '');", "INSERT INTO new_items SELECT * FROM items;", "INSERT INTO new_items_data SELECT * FROM items_data;", "INSERT INTO new_lookup_values SELECT * FROM lookup_values;", "ALTER TABLE items RENAME TO old_items;", "ALTER TABLE new_items RENAME TO items;", "ALTER TABLE items_data RENAME TO old_items_data;", "ALTER TABLE new_items_data RENAME TO items_data;", "ALTER TABLE lookup_values RENAME TO old_lookup_values;", "ALTER TABLE new_lookup_values RENAME TO lookup_values;"};
    }

    /**
     * Drops the renamed originals after a successful swap.
     */
    public static String[] dropOldTablesStatements() {
        return new String[]{"DROP TABLE old_lookup_values;", "DROP TABLE old_items_data;", "DROP TABLE old_items;"};
    }

    /**
     * Each ALTER succeeds only if the target name is unused at that point, so this matches a swap
     * that stopped before the corresponding new table took the name.
     */
    public static String[] restoreTablesStatements() {
        return new String[]{"ALTER TABLE old_items RENAME TO items;", "ALTER TABLE old_items_data RENAME TO items_data;", "ALTER TABLE old_lookup_values RENAME TO lookup_values;", "DROP TABLE new_lookup_values;", "DROP TABLE new_items_data;", "DROP TABLE new_items;"};
    }

    /**
     * IF NOT EXISTS lets these run repeatedly without error.
     */
    public static String[] createSearchIndexesStatements() {
        return new String[]{"CREATE INDEX IF NOT EXISTS idx_items_data_search ON items_data(column_id,value_text,value_numeric,value_id,_id);", "CREATE INDEX IF NOT EXISTS idx_items_data_edit ON items_data(column_id,value_id,_id);"};
    }

    /**
     * IF EXISTS makes dropping idempotent.
     */
    public static String[] dropSearchIndexesStatements() {
        return new String[]{"DROP INDEX IF EXISTS idx_items_data_search;", "DROP INDEX IF EXISTS idx_items_data_edit;"};
    }

    /**
     * FROM fragment that starts with " from" and picks every items_data row sharing item, column
     * and index with another row, except the one with the lowest _id. For example rows 5, 9 and 12
     * on one triple give mn 5, so 9 and 12 are selected. Callers prefix the select list.
     */
    public static String duplicateDataJoin() {
        return " from items_data i inner join ( SELECT d.item_id,d.column_id,d.column_index ,min(d._id) as mn ,max(d._id) as mx ,count(d._id) as cnt FROM items_data d group by d.item_id,d.column_id,d.column_index having count(d._id)>1 ) du on i.item_id = du.item_id and i.column_id = du.column_id and i.column_index = du.column_index and i._id != du.mn ";
    }

    /**
     * Index set for item, data and lookup access paths; IF NOT EXISTS makes repeat runs harmless.
     */
    public static String[] createIndexesStatements() {
        return new String[]{"CREATE INDEX IF NOT EXISTS idx_items_main ON items(_id);", "CREATE INDEX IF NOT EXISTS idx_items_data_column ON items_data(column_id,column_index,value_id,value_numeric,value_text);", "CREATE INDEX IF NOT EXISTS idx_items_data_text ON items_data(item_id,column_id,column_index,value_text);", "CREATE INDEX IF NOT EXISTS idx_items_data_id ON items_data(item_id,column_id,column_index,value_id,value_numeric);", "CREATE INDEX IF NOT EXISTS idx_lookup_main ON lookup_values(column_id,value_text,_id);", "CREATE INDEX IF NOT EXISTS idx_lookup_inv ON lookup_values(column_id,_id,value_text);"};
    }

    /**
     * Drops the same six indexes as createIndexesStatements, each only if present.
     */
    public static String[] dropIndexesStatements() {
        return new String[]{"DROP INDEX IF EXISTS idx_items_main;", "DROP INDEX IF EXISTS idx_items_data_column;", "DROP INDEX IF EXISTS idx_items_data_id;", "DROP INDEX IF EXISTS idx_items_data_text;", "DROP INDEX IF EXISTS idx_lookup_main;", "DROP INDEX IF EXISTS idx_lookup_inv;"};
    }

    /**
     * Single index on item, column, index and value_id for per-item value lookups.
     */
    public static String[] createValueIndexStatement() {
        return new String[]{"CREATE INDEX IF NOT EXISTS idx_items_data_value ON items_data(item_id,column_id,column_index,value_id);"};
    }

    public static String[] dropValueIndexStatement() {
        return new String[]{"DROP INDEX IF EXISTS idx_items_data_value;"};
    }

    /**
     * For columns listed in {tags} (a comma-separated id list), replaces empty value_numeric with
     * '0'.
     */
    public static String[] fillEmptyNumericStatements(){

        // Items are marked modified first because that statement finds them by the value_numeric =
        // '' that the next statement removes; only items with flags = 0 are marked, while all
        // matching data rows are updated.
        return new String[] {"UPDATE items SET modified = '{modified}' WHERE _id IN (   SELECT DISTINCT i.item_id      FROM items_data i       WHERE i.value_numeric = ''       AND i.column_id in ({tags})  ) AND flags = 0;",
                "UPDATE items_data SET value_numeric = '0'  WHERE value_numeric = ''  AND column_id in ({tags}) ;"
        };
    }

    /**
     * Inverse of fillEmptyNumericStatements for every column not in {tags}: '0' becomes empty,
     * after marking active items as modified.
     */
    public static String[] clearZeroNumericStatements(){
        return new String[] {"UPDATE items SET modified = '{modified}' WHERE _id IN (   SELECT DISTINCT i.item_id      FROM items_data i       WHERE i.value_numeric = '0'       AND i.column_id not in ({tags})  ) AND flags = 0;",
                "UPDATE items_data SET value_numeric = ''  WHERE value_numeric = '0'  AND column_id not in ({tags}) ;"
        };
    }

    /**
     * For each lookup row with an earlier row of equal column and text, returns its id and the
     * lowest such id as first_id. For ids 3, 8 and 10 with one text the rows are (8,3) and (10,3);
     * row 3 itself is not returned. Text equality uses the NOCASE collation of value_text.
     */
    public static String findDuplicateLookupsQuery(){
        return " select i.column_id ,i._id ,min(d._id) as first_id from lookup_values i inner join lookup_values d on d.column_id = i.column_id and d.value_text = i.value_text where d._id < i._id group by  i._id ,i.column_id";
    }

    /**
     * Gives each active item that has a column 2 row but no column 22 row a column 22 row whose
     * value_numeric is the item's own _id.
     */
    public static String[] seedItemIdNumericStatements(){

        // The second statement rewrites column 22 rows whose value_numeric is NULL (or compares
        // equal to '-1') with the item id, covering rows the insert did not create.
        return new String[] {" INSERT INTO items_data (item_id,column_id,column_index,value_numeric) SELECT DISTINCT _id,22,1,_id FROM items i WHERE i.flags = 0 AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i._id   AND d.column_id = 22 ) AND EXISTS (   SELECT 1 FROM items_data d2   WHERE d2.item_id= i._id   AND d2.column_id = 2 )",
                "UPDATE items_data SET value_numeric = item_id WHERE column_id = 22 AND IFNULL(value_numeric,'-1') = '-1'"
        };
    }

    /**
     * Ten cleanup statements run in order; {wheremain} and {wheredata} must be empty or start with
     * AND, and {unshelved1}/{unshelved2} sit outside quotes so they must be SQL literals.
     */
    public static String[] shelfAssignmentStatements(){
        // 1-2 give shelfless active items a column 1 row with value_id 0, marking them first since
        // the insert hides them. 3-5 remove shelf rows pointing at the unshelved texts, then those
        // lookups once unreferenced. 6-7 remove rows whose value_id has no lookup of the same
        // column. 8 removes rows with no numeric, text or lookup value outside columns 1, 2, 3, 7,
        // 8 and 9. 9-10 remove duplicate rows, keeping the lowest _id. Marks always precede
        // deletes because they select the rows being deleted.
        return new String[] {" UPDATE items SET modified = '{modified}' WHERE _id IN ( SELECT DISTINCT i._id FROM items i WHERE i.flags = 0 AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i._id   AND d.column_id = 1 ) {wheremain})",
                " INSERT INTO items_data (item_id,column_id,column_index) SELECT DISTINCT i._id,1,1 FROM items i WHERE i.flags = 0 AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i._id   AND d.column_id = 1 ) {wheremain}",
                " UPDATE items SET modified = '{modified}' WHERE flags = 0 AND _id IN (  SELECT DISTINCT d.item_id  FROM items_data d  WHERE d.column_id = 1  AND d.value_id IN (    SELECT DISTINCT lk._id    FROM lookup_values lk    WHERE lk.column_id = 1    AND (       lk.value_text = {unshelved1} COLLATE NOCASE       OR lk.value_text = {unshelved2} COLLATE NOCASE    )   )) {wheremain}",
                " DELETE FROM items_data WHERE _id in (  SELECT DISTINCT d._id  FROM items_data d  WHERE d.column_id = 1  AND d.value_id IN (    SELECT DISTINCT lk._id    FROM lookup_values lk    WHERE lk.column_id = 1    AND (       lk.value_text = {unshelved1} COLLATE NOCASE       OR lk.value_text = {unshelved2} COLLATE NOCASE    )   )) {wheredata}",
                " DELETE FROM lookup_values    WHERE _id IN (    SELECT DISTINCT lk._id    FROM lookup_values lk    WHERE lk.column_id = 1    AND (       lk.value_text = {unshelved1} COLLATE NOCASE       OR lk.value_text = {unshelved2} COLLATE NOCASE    )   AND NOT EXISTS (       SELECT 1  FROM items_data d  WHERE d.column_id = 1  AND d.value_id= lk._id  ))",
                " UPDATE items SET modified = '{modified}' WHERE flags = 0 AND _id IN (  SELECT DISTINCT d.item_id  FROM items_data d  LEFT JOIN lookup_values lk  ON lk._id = d.value_id  AND lk.column_id = d.column_id  WHERE d.value_id != 0  AND lk._id IS NULL) {wheremain}",
                " DELETE FROM items_data WHERE _id in (  SELECT d._id  FROM items_data d  LEFT JOIN lookup_values lk  ON lk._id = d.value_id  AND lk.column_id = d.column_id  WHERE d.value_id != 0  AND lk._id IS NULL) {wheredata}",
                " DELETE FROM items_data   WHERE (IFNULL(value_numeric,'') = '' )   AND value_text = ''   AND value_id = 0   AND column_id != 2   AND column_id != 1   AND column_id != 3   AND column_id != 9   AND column_id != 7   AND column_id != 8 {wheredata}",
                " UPDATE items SET modified = '{modified}' WHERE _id IN ( SELECT DISTINCT i.item_id" + duplicateDataJoin() + " ) {wheremain}",
                " DELETE FROM items_data WHERE _id in (  SELECT i._id" + duplicateDataJoin() + ") {wheredata}"
        };
    }

    /**
     * Deletes lookup rows outside column 1 that no items_data row of any column references through
     * a nonzero value_id; column 1 lookups are kept even when unused.
     */
    public static String[] deleteUnusedLookupStatements(){
        return new String[] {" DELETE FROM lookup_values WHERE column_id != 1 AND _id NOT IN (   SELECT DISTINCT i.value_id   FROM items_data i   WHERE i.value_id != 0 )"};
    }

    /**
     * Ensures items have a column 2 row: first from their column 11 index 1 text, then the literal
     * 'No Title' for active items still without one.
     */
    public static String[] copyTitleStatements(){
        // The order matters: the fallback insert only sees items the first insert left without a
        // column 2 row. The first insert has no flags filter, so flagged items with column 11 data
        // also get a row.
        return new String[] {" INSERT INTO items_data (item_id,column_id,column_index,value_text) SELECT DISTINCT i.item_id,2,1, i.value_text FROM items_data i WHERE i.column_id = 11 AND i.column_index = 1 AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i.item_id   AND d.column_id = 2 )",
                " INSERT INTO items_data (item_id,column_id,column_index,value_text) SELECT DISTINCT _id,2,1,'No Title' FROM items i WHERE i.flags = 0 AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i._id   AND d.column_id = 2 )"
        };
    }

    /**
     * VACUUM cannot run inside a transaction in SQLite, so this is kept as its own one-statement
     * array.
     */
    public static String[] vacuumStatements(){
        return new String[] {"VACUUM;"};
    }

    /**
     * Deletes the column 2 rows of every item that also has a non-empty column 11 text at index 1;
     * items without such a value keep theirs.
     */
    public static String[] trimTitleStatements(){
        return new String[] {" DELETE FROM items_data WHERE column_id = 2 AND EXISTS (\t" +
                "\tSELECT 1 "+
                "\tFROM items_data c "+
                "\tWHERE c.item_id = items_data.item_id " +
                "\tAND c.column_id = 11 "+
                "\tAND c.column_index = 1 "+
                "\tAND c.value_text != '' "+
                ")"
        };
    }

    /**
     * Returns a multi-statement script wrapped in BEGIN TRANSACTION/COMMIT, one statement per line
     * with no semicolons; {shelfid} and {modified} must be replaced. Every item on shelf {shelfid}
     * is marked modified, and those on no other shelf are then flagged and have all their data
     * deleted. Flagging precedes deletion because both find items through their column 1 rows,
     * which the delete removes.
     */
    public static String moveItemsToShelfScript(){
        return " BEGIN TRANSACTION"+
                "\n"+
                " UPDATE items SET modified = '{modified}' "+
                " WHERE _id in ( "+
                "  SELECT DISTINCT item_id "+
                "  FROM items_data data "+
                "  WHERE data.column_id = 1 "+
                "  AND data.value_id = {shelfid} "+
                " ) " +
                             "\n"+
                " UPDATE items SET flags = 1 , modified = '{modified}' "+
                " WHERE _id in ( "+
                "  SELECT DISTINCT item_id "+
                "  FROM items_data data "+
                "  WHERE data.column_id = 1 "+
                "  AND data.value_id = {shelfid}"+
                notInOtherShelfClause("data","{shelfid}","item_id")+
                "  ) " +
                             "\n"+
                " DELETE FROM items_data WHERE item_id in ( "+
                "  SELECT DISTINCT data.item_id "+
                "  FROM items_data data "+
                "  WHERE data.column_id = 1 "+
                "  AND data.value_id = {shelfid}"+
                notInOtherShelfClause("data","{shelfid}","item_id")+
                "  ) " +
                             "\n"+
                " COMMIT"+
                             "\n";
    }

    // Removes the data of items without a shelf, then marks them modified and flagged
    public static String removeUnshelvedItemsScript(){
        // Every item without a shelf at index 1 is marked modified, but data deletion and flagging
        // apply only to those with no nonzero shelf at any other index. The delete runs first;
        // items it cleared then have no column 1 rows at all, so the final NOT EXISTS holds for
        // them and they are flagged.
        return " BEGIN TRANSACTION"+
                "\n"+
                " DELETE FROM items_data WHERE item_id in ( "+
                "  SELECT DISTINCT srchvFI._id "+
                "  FROM items srchvFI "+
                "  LEFT JOIN items_data srchvS "+
                "  ON srchvS.item_id = srchvFI._id "+
                "  AND srchvS.column_id = 1 "+
                "  AND srchvS.column_index = 1 "+
                "  WHERE IFNULL(srchvS.value_id,0) = 0"+
                notInOtherShelfClause("srchvFI","0","_id")+
                "  ) " +
                             "\n"+
                " UPDATE items SET modified = '{modified}' "+
                " WHERE _id in ( "+
                "  SELECT DISTINCT srchvFI._id "+
                "  FROM items srchvFI "+
                "  LEFT JOIN items_data srchvS "+
                "  ON srchvS.item_id = srchvFI._id "+
                "  AND srchvS.column_id = 1 "+
                "  AND srchvS.column_index = 1 "+
                "  WHERE IFNULL(srchvS.value_id,0) = 0 "+
                " ) " +
                             "\n"+
                " UPDATE items SET flags = 1 , modified = '{modified}' "+
                " WHERE _id in ( "+
                "  SELECT DISTINCT srchvFI._id "+
                "  FROM items srchvFI "+
                "  LEFT JOIN items_data srchvS "+
                "  ON srchvS.item_id = srchvFI._id "+
                "  AND srchvS.column_id = 1 "+
                "  AND srchvS.column_index = 1 "+
                "  WHERE IFNULL(srchvS.value_id,0) = 0"+
                notInOtherShelfClause("srchvFI","0","_id")+
                "  ) " +
                             "\n"+
                " COMMIT"+
                             "\n";
    }

    /**
     * Returns an AND NOT EXISTS condition that is true when the item has no column 1 row whose
     * value_id is nonzero, non-empty and different from shelfIdVariable. For example
     * ("data","{shelfid}","item_id") correlates on data.item_id, and passing "0" as the shelf
     * means the item is on no shelf at all.
     */
    private static String notInOtherShelfClause(String dataAlias, String shelfIdVariable, String itemIdField){
        // shelf_check_2 is a fixed alias, so the outer query must not use that name itself.
        return " AND NOT EXISTS ( "+
                "  SELECT DISTINCT shelf_check_2.item_id "+
                "  FROM items_data shelf_check_2 "+
                "  WHERE shelf_check_2.column_id = 1 "+
                "  AND shelf_check_2.item_id = "+dataAlias+"."+itemIdField +
                "   AND shelf_check_2.value_id != '0' "+
                "  AND shelf_check_2.value_id != '' "+
                "  AND shelf_check_2.value_id != "+shelfIdVariable+
                "  )";
    }

    /**
     * Cuts column {id} down to indexes up to {index}, marking affected items modified before their
     * rows are deleted.
     */
    public static String[] trimColumnIndexStatements(){
        return new String[] {" UPDATE items SET modified = '{modified}' WHERE _id IN ( SELECT DISTINCT item_id FROM items_data WHERE column_id = {id} AND column_index > {index})",
                " DELETE FROM items_data WHERE column_id = {id} AND column_index > {index}"
        };
    }

    /**
     * Adds the image columns to an older items table; SQLite's ADD COLUMN fails if a column
     * already exists, so each statement must run only once per database.
     */
    public static String[] addImageColumnsStatements(){
        return new String[] {"ALTER TABLE items ADD COLUMN img_modified INTEGER DEFAULT 0;",
                "ALTER TABLE items ADD COLUMN img_size INTEGER DEFAULT 0;"
        };
    }

    /**
     * Removes rows with non-positive ids; the data rows go first so none are left pointing at a
     * deleted item.
     */
    public static String[] deleteInvalidItemsStatements(){
        return new String[] {"DELETE FROM items_data WHERE item_id <= 0;",
                "DELETE FROM items WHERE _id <= 0;"
        };
    }

    /**
     * Flags every active item that has no column 2 row and stamps it with {modified}.
     */
    public static String[] flagItemsWithoutTitleStatements(){
        return new String[] {"UPDATE items SET flags = 1 , modified = '{modified}' WHERE flags = 0 AND _id IN (   SELECT i._id FROM items i   WHERE NOT EXISTS (      SELECT 1 FROM items_data d      WHERE d.item_id= i._id      AND d.column_id = 2    ) );"
        };
    }

    /**
     * Turns NULL flags into 0, which the many flags = 0 filters here require to include an item.
     */
    public static String[] initFlagsStatements(){
        return new String[] {"UPDATE items  SET flags = 0 WHERE flags IS NULL;"
        };
    }

    /**
     * Empty array for a step that runs no SQL.
     */
    public static String[] noStatements(){
        return new String[] {};
    }

    /**
     * For item {id}, sets the column 5 index 1 text to 'deleted' unless it is empty or already
     * 'deleted', so an empty value stays empty.
     */
    public static String[] markCameraImageDeletedStatements(){
        return new String[] {"UPDATE items_data SET value_text = 'deleted'  WHERE item_id = {id}   " +
                "AND column_id = 5   " +
                "AND column_index = 1   " +
                "AND  value_text != ''    " +
                "AND value_text != 'deleted' "
        };
    }

    /**
     * First inserts a 'camera' row for item {id} if it has no column 5 index 1 row, then sets such
     * a row to 'camera' only when its text is empty or 'deleted'. Other existing values are left
     * as they are, and the update has nothing to change for a row the insert just made.
     */
    public static String[] setCameraImageStatements(){
        return new String[] {" INSERT INTO items_data (item_id,column_id,column_index,value_text) SELECT DISTINCT i._id,5,1, 'camera' FROM items i WHERE i._id = {id} AND NOT EXISTS (   SELECT 1 FROM items_data d   WHERE d.item_id= i._id   AND d.column_id = 5   AND d.column_index = 1 )",
                "UPDATE items_data SET value_text = 'camera'  WHERE item_id = {id}   " +
                        "AND column_id = 5   " +
                        "AND column_index = 1   " +
                        "AND ( value_text = ''    " +
                        "OR value_text = 'deleted'   " +
                        " ) "
        };
    }

    /**
     * value_text uses NOCASE, so every equality and DISTINCT on lookup text here ignores ASCII
     * case; there is no uniqueness constraint on it.
     */
    public static String[] createLookupTableStatements() {
        return new String[]{"CREATE TABLE IF NOT EXISTS lookup_values (_id INTEGER PRIMARY KEY ,column_id INTEGER DEFAULT 0 ,value_text TEXT COLLATE NOCASE DEFAULT '');"};
    }

    /**
     * Drops all three tables, each only if present.
     */
    public static String[] dropTablesStatements() {
        return new String[]{"DROP TABLE IF EXISTS items;", "DROP TABLE IF EXISTS items_data;", "DROP TABLE IF EXISTS lookup_values;"};
    }

    /**
     * Current items schema, including modified, flags and image columns that the ALTER helpers add
     * to older tables.
     */
    public static String[] createItemsTableStatements() {
        return new String[]{"CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY ,added TEXT COLLATE NOCASE DEFAULT '' ,type_id INTEGER DEFAULT 0 ,modified TEXT COLLATE NOCASE DEFAULT '' ,flags INTEGER DEFAULT 0 ,img_modified INTEGER DEFAULT 0 ,img_size INTEGER DEFAULT 0 ,img_zip INTEGER DEFAULT 0);"};
    }

    /**
     * For tables created before modified existed; fails if the column is already there.
     */
    public static String[] addModifiedColumnStatements(){
        return new String[]{"ALTER TABLE items ADD COLUMN modified TEXT COLLATE NOCASE DEFAULT '';"};
    }

    /**
     * New rows get flags 0; initFlagsStatements handles rows where the value is NULL.
     */
    public static String[] addFlagsColumnStatements(){
        return new String[]{"ALTER TABLE items ADD COLUMN flags INTEGER DEFAULT 0;"};
    }

    /**
     * Drops and creates by name, so create and drop must use the same index name.
     */
    public static String[] createModifiedIndexStatements() {
        return new String[]{"CREATE INDEX IF NOT EXISTS idx_items_modified ON items(_id,modified);"};
    }

    public static String[] dropModifiedIndexStatements() {
        return new String[]{"DROP INDEX IF EXISTS idx_items_modified;"};
    }

    /**
     * Two indexes on flags, one with _id for ordered scans of active items.
     */
    public static String[] createFlagsIndexesStatements() {
        return new String[]{"CREATE INDEX IF NOT EXISTS idx_items_id_flags ON items(flags,_id);", "CREATE INDEX IF NOT EXISTS idx_items_flags ON items(flags);"};
    }

    public static String[] dropFlagsIndexesStatements() {
        return new String[]{"DROP INDEX IF EXISTS idx_items_id_flags;", "DROP INDEX IF EXISTS idx_items_flags;"};
    }

    /**
     * value_numeric is declared INTEGER with a default of '', so new rows start with an empty
     * value that the numeric cleanup statements test for.
     */
    public static String[] createItemsDataTableStatements() {
        return new String[]{"CREATE TABLE IF NOT EXISTS items_data (_id INTEGER PRIMARY KEY ,item_id INTEGER DEFAULT 0 ,column_id INTEGER DEFAULT 0 ,column_index INTEGER DEFAULT 1 ,value_id INTEGER DEFAULT 0 ,value_numeric INTEGER DEFAULT '' ,value_text TEXT COLLATE NOCASE DEFAULT '');"};
    }

    /**
     * Lists rows of column {id}, with {where} empty or starting with AND. Per item, rows with a
     * nonzero value_id come first, then rows with value_id 0, then rows whose value_id is '', each
     * group ordered by column_index.
     */
    public static String columnValuesQuery() {
        return " SELECT _id , item_id , column_index , value_id FROM items_data WHERE column_id = {id} {where}  ORDER BY item_id , (CASE WHEN value_id  = ''  THEN 3  WHEN value_id != '0' THEN 1  ELSE 2 END) , column_index";
    }

    /**
     * Returns one row per lookup value of column {id} with the count of data rows using it, zero
     * included through the LEFT JOIN. After those comes one row with _id 0 and title {unknown}
     * counting rows with value_id 0. sort_seq puts real values before that row, and {unknown} must
     * be an SQL literal.
     */
    public static String columnValueCountsQuery() {
        return " SELECT 0 AS sort_seq, v._id AS _id ,v.value_text AS _title ,COUNT(i._id) AS count_all FROM lookup_values v LEFT JOIN items_data i ON v._id = i.value_id   AND i.column_id= {id} WHERE v.column_id = {id}  GROUP BY v._id, v.value_text UNION ALL SELECT 1 AS sort_seq, 0 AS _id ,{unknown} AS _title ,COUNT(i._id) AS count_all FROM items_data i  WHERE i.value_id = 0 AND i.column_id= {id} ORDER BY sort_seq,_title ";
    }

    /**
     * Lookup values of column {id} as _id/_title, sorted case-insensitively by the NOCASE text.
     */
    public static String lookupValuesQuery() {
        return " SELECT v._id AS _id ,v.value_text AS _title FROM lookup_values v WHERE v.column_id = {id}  ORDER BY v.value_text";
    }

    /**
     * JOIN fragment for a query aliasing items_data as v; keeps items that have a row whose lookup
     * text equals {id}, plus whatever {join} adds.
     */
    public static String lookupJoinClause() {
        return " INNER JOIN items_data i ON i.item_id = v.item_id INNER JOIN lookup_values lk ON lk._id = i.value_id   AND lk.value_text = {id} {join} ";
    }

    /**
     * All data rows of item {id}, each with the lookup text it points to, or '' when value_id has
     * no lookup; {where} must be empty or start with AND.
     */
    public static String itemDataQuery() {
        return " SELECT  v.column_id AS column_id ,v.column_index AS column_index ,v.value_numeric AS value_numeric ,v.value_text AS value_text ,IFNULL(lv.value_text,'') AS lookup_value_text ,v._id AS _id ,v.value_id AS value_id FROM items_data v LEFT JOIN lookup_values lv   ON lv._id = v.value_id WHERE v.item_id= {id} {where} ORDER BY column_id ,column_index";
    }

    /**
     * Item-level state for one item; returns no row if {id} does not exist.
     */
    public static String itemStateQuery() {
        return " SELECT  v._id AS _id ,v.flags AS flags ,v.modified AS modified ,v.img_modified AS img_modified ,v.img_size AS img_size FROM items v WHERE v._id= {id}";
    }

    /**
     * MAX over no rows yields NULL, so a column with no data returns one row with a NULL
     * column_index.
     */
    public static String maxColumnIndexQuery() {
        return " SELECT MAX( v.column_index ) AS column_index FROM items_data v WHERE v.column_id= {id}";
    }

    /**
     * Each search field fills only {clause}; {table}, {searchcolumns}, {join}, {and}, {limit} and
     * mostly {value} remain for the caller. Here {value} sits inside '%...%' so it is matched as a
     * substring.
     */
    public static String searchTextLikeQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_text,'') LIKE '%{value}%'");
    public static String searchTextEqualsQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_text,'') = '{value}'");
    /**
     * Compares numerically, so {value} must be a bare number; a missing row counts as 0.
     */
    public static String searchNumericEqualsQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_numeric,0) = {value}");
    public static String searchValueIdEqualsQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_id,0) = {value}");
    /**
     * Because srchvF is a LEFT JOIN, an item with no row for the column gets NULL, counts as 0 and
     * is excluded here.
     */
    public static String searchHasValueIdQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_id,0) != 0");
    /**
     * Includes items that have no row at all for the searched column, not only rows with value_id
     * 0.
     */
    public static String searchNoValueIdQuery = ""+searchBaseQuery().replace("{clause}", "IFNULL(srchvF.value_id,0) = 0");

    /**
     * References src and v, the aliases of shelfCountsQuery and shelfSummaryQuery, which take it
     * through {having}; a group is kept if it has items or is a real shelf.
     */
    public static String havingSearchCountClause = " HAVING ( COUNT(src._id) > 0 OR IFNULL(v._id,0) != 0 ) ";

    /**
     * Builds an IN condition on {table}._id over items with a row in the {searchcolumns} list
     * whose text, lookup text or numeric value matches value. {search_multi} can add more OR terms
     * inside the same parentheses, and {and} and {limit} follow.
     */
    public static String searchItemsWhereClause(String value){

        String query = " {table}._id in (   "+
                "SELECT DISTINCT    "+
                "srchvID.item_id   "+
                "FROM items_data srchvID   "+
                "LEFT JOIN lookup_values srchlvID "+
                "    ON srchlvID._id = srchvID.value_id   "+
                "WHERE    "+
                "srchvID.column_id IN (    "+
                "{searchcolumns}   "+
                ") AND (" +
                searchValueClause(value) +
                "   " +
                "\t{search_multi}" +
                "   )" +
                "   {and} {limit} " +
                ")";

        // {table}, {searchcolumns}, {search_multi}, {and} and {limit} are still unfilled in the
        // returned text.
        return query;
    }

    /**
     * The numeric test turns value_numeric into text with '' || before comparing, so value "42"
     * matches a stored 42 and never matches an empty value.
     */
    public static String searchValueClause(String value){
        return textLikeClause(value) +
                "   OR (('' || IFNULL(srchvID.value_numeric,'')) = " + StringUtil.sqlQuote(value) + ")";
    }

    /**
     * Declared before searchLookupTextLikeQuery because that initializer reads this field; a later
     * declaration would leave it null at that point.
     */
    public static String searchLookupJoin = "   LEFT JOIN lookup_values srchvL   ON srchvL._id = srchvF.value_id";

    /**
     * Fills {join} as well, so the LIKE runs against the lookup text of the searched column rather
     * than the data row's own text.
     */
    public static String searchLookupTextLikeQuery = ""+searchBaseQuery().replace("{join}", searchLookupJoin).replace("{clause}", "IFNULL(srchvL.value_text,'') LIKE '%{value}%'");

    /**
     * Builds the suggestion query for a search text. suggest_text_1 is the title text or
     * '{notdefined}'. suggest_text_2 is the shelf lookup text or 'unshelved', plus " - " and the
     * series text when both exist, plus " # " and the series number when set. For example shelf
     * Attic, series Saga and number 3 give "Attic - Saga # 3", and an empty series with number 3
     * gives "Attic # 3".
     */
    public static String suggestQuery(String text){
        // The icon is '{imagecontent}' followed by the item id only when an image row joined and
        // {imagesenabled} is not 0. {searchcolumns}, {search_multi} and {limit} are still left for
        // the caller.
        return " SELECT DISTINCT  "+
                "v._id AS _id ,"+
                selectColumnExpression("lv_title","'{notdefined}'","2","value_text",null,true,"1")+" AS suggest_text_1, "+
                selectColumnExpression("lv_shelf","'unshelved'","1","value_text",null,true,"1")+" "+
                "|| (CASE WHEN data_series._id IS NULL THEN ''  WHEN data_series._id = 0 THEN ''  WHEN IFNULL(lv_series.value_text,'') = '' THEN ''  ELSE ' - ' END ) || "+
                selectColumnExpression("lv_series","''","10","value_text",null,true,"1")+" "+
                "|| (CASE WHEN IFNULL(data_series.value_numeric,'')='' THEN '' ELSE ' # ' || data_series.value_numeric END) "+
                "AS suggest_text_2 "+
                ",v._id AS suggest_intent_data "+
                ",(CASE WHEN lv_image._id IS NULL THEN NULL  WHEN {imagesenabled} = 0 THEN NULL  ELSE '{imagecontent}' || v._id END ) AS suggest_icon_1 "+
                "FROM items v" +
                leftJoinDataClause("lv_title","v","2","1")+
                leftJoinShelfClause("lv_shelf","data_shelf","v","1","1")+
                leftJoinShelfClause("lv_series","data_series","v","10","1")+
                leftJoinDataClause("lv_image","v","5","1")+
                " WHERE "+searchItemsWhereClause(text).replace("{table}","v").replace("{and}","")+
                " ORDER BY suggest_text_1 ,suggest_text_2";
    }

    /**
     * Base of the single-column searches: active items left-joined to their {searchcolumns} row as
     * srchvF and their column 1 index 1 row as srchvS, so {clause}, {join} and {and} can test
     * either. Despite its name, {searchcolumns} is compared with =, so it must be one column id.
     */
    private static String searchBaseQuery(){
        return " {table}._id in (   "+
                "SELECT DISTINCT    "+
                "srchvFI._id   "+
                "FROM items srchvFI   "+
                "LEFT JOIN items_data srchvF   "+
                "ON srchvF.item_id = srchvFI._id   "+
                "AND srchvF.column_id = {searchcolumns}   "+
                "LEFT JOIN items_data srchvS   "+
                "ON srchvS.item_id = srchvFI._id   "+
                "AND srchvS.column_id = 1   "+
                "AND srchvS.column_index = 1   "+
                "{join}   "+
                "WHERE {clause}   "+
                "AND srchvFI.flags = 0   "+
                "{and} {limit} "+
        ")";
    }

    /**
     * Plain INSERTs without existence checks, so running a seed twice adds each value twice.
     */
    public static String[] seedBookLookupStatements(){
        return new String[] {"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Paperback');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Hardback');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'eBook');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Celebrity/Biography');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Humour');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fiction');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Non-Fiction');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Reference');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fantasy');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Dark Fantasy');"};
    }

    /**
     * Adds two values to column 13.
     */
    public static String[] seedMediaLookupStatements(){
        return new String[] {"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'CD');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Game');"};
    }

    /**
     * Same unchecked inserts as the book seed, for columns 16, 13 and 12.
     */
    public static String[] seedComicLookupStatements(){
        return new String[] {"INSERT INTO lookup_values(column_id,value_text) VALUES (16,'DC');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Marvel');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Idw');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Image');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (16,'Dark Horse');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Comic');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Paperback');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Superhero');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Fantasy');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Humour');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Crime');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'War');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Western');"};
    }

    /**
     * Same unchecked inserts, for columns 13 and 12.
     */
    public static String[] seedGameLookupStatements(){
        return new String[] {"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Console');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'PC');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'RPG');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Puzzle');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Shooter');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Simulation');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sport');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');"};
    }

    /**
     * Same unchecked inserts, for columns 13, 14 and 12; the column 14 values are text even where
     * they look numeric.
     */
    public static String[] seedVideoLookupStatements(){
        return new String[] {"INSERT INTO lookup_values(column_id,value_text) VALUES (13,'DVD');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Blu-Ray');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (13,'Video');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'U');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'PG');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'12');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'12A');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'15');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'18');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'G');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'PG-13');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'R');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (14,'NC-17');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Action/Adventure');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Adult');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Animated');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Childrens');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Classic');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Comedy');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Crime/Mystery');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Documentary');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Drama');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Family');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Horror');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Music/Musicial');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Romance');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'RomCom');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sci-Fi/Fantasy');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Sport');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'Thriller');",
                "INSERT INTO lookup_values(column_id,value_text) VALUES (12,'TV');"};
    }

    /**
     * Matches the value as a substring of either the data text or its lookup text; the aliases
     * srchvID and srchlvID tie it to searchItemsWhereClause's subquery.
     */
    public static String textLikeClause(String value){
        // The percent signs are added before StringUtil.sqlQuote runs, so they end up inside the
        // quoted literal.
        String likeFilterValue = StringUtil.sqlQuote("%" + value + "%");
        return "   srchvID.value_text LIKE " + likeFilterValue +
                "   OR srchlvID.value_text LIKE " + likeFilterValue;
    }

    /**
     * Updates one data row's text and marks its item modified only if the item is active; {data}
     * is unquoted here, so it must be an SQL literal.
     */
    public static String[] updateItemAndDataTextStatements(){
        return new String[] {"UPDATE items SET modified = '{modified}' WHERE _id = {itemid}  AND flags = 0;",
                "UPDATE items_data SET value_text = {data}  WHERE _id = {rowid} ;"
        };
    }

    /**
     * Selection strings with ? for bound arguments; several pairs, such as idWhereClause and
     * rowIdWhereClause, hold the same text.
     */
    public static String idWhereClause = "_id = ?";
     public static String itemIdWhereClause = "item_id = ?";
     public static String rowIdWhereClause = "_id = ?";
     public static String valueTextLikeClause = "value_text LIKE ?";
     public static String columnIdWhereClause = "column_id = ?";
     public static String columnIdOnlyWhereClause = "column_id = ?";
     /**
      * NOCASE on the comparison makes the text match ignore ASCII case.
      */
     public static String columnValueTextWhereClause = "column_id = ? AND value_text = ? COLLATE NOCASE";

    public static String dropOldItemsDataTableSql = "DROP TABLE old_items_data;";


    /**
     * Each probe selects one column from items, so it raises a no-such-column error when that
     * column is absent and returns no row when the table is empty.
     */
    public static String countItemsSql = "SELECT COUNT(_id) FROM items;";
    public static String queryModifiedSql = "SELECT modified FROM items LIMIT 1;";
    public static String queryImgModifiedSql = "SELECT img_modified FROM items LIMIT 1;";
    public static String queryFlagsSql = "SELECT flags FROM items LIMIT 1;";

    /**
     * Active item ids in ascending order.
     */
    public static String selectActiveItemIdsSql = " SELECT _id FROM items WHERE flags=0 ORDER BY _id";

    /**
     * Binds modified then _id, and also resets flags to 0, which makes a flagged item active
     * again.
     */
    public static String markItemModifiedSql = " UPDATE items SET modified = ? ,flags=0 WHERE _id = ?";

    /**
     * Deletes every row of the bound item except column 2 rows and the column 11 row at index 1; a
     * column 11 row at index 2 is deleted.
     */
    public static String deleteItemDataSql = " DELETE FROM items_data WHERE item_id = ? AND column_id != 2 AND (      column_id != 11   OR column_index != 1 )";

    public static String updateItemModifiedSql = " UPDATE items SET modified = ? WHERE _id = ?";

    /**
     * Binds modified, column_id, value_id and a flag. A nonzero flag makes the index test pass for
     * every row; 0 limits it to column_index 1.
     */
    public static String updateModifiedByColumnValueSql = " UPDATE items SET modified = ? WHERE _id IN (   SELECT DISTINCT i.item_id   FROM items_data i   WHERE i.column_id = ?   AND i.value_id = ?   AND (column_index = 1 OR ? != 0) )";

    /**
     * Binds modified and column_id, and marks every item with any row in that column.
     */
    public static String updateModifiedByColumnSql = " UPDATE items SET modified = ? WHERE _id IN (   SELECT DISTINCT i.item_id   FROM items_data i   WHERE i.column_id = ? )";

    public static String updateImageInfoSql = " UPDATE items SET img_modified = ? , img_size = ? WHERE _id = ?";

    /**
     * The fourth argument is compared with the stored img_size, so the update happens only when
     * the size differs from it.
     */
    public static String updateChangedImageInfoSql = " UPDATE items SET img_modified = ? , img_size = ? WHERE _id = ? AND img_size != ?";

    /**
     * Binds the new column_index, then the row _id.
     */
    public static String updateDataColumnIndexSql = " UPDATE items_data SET column_index = ? WHERE _id = ?";

    public static String deleteDataRowSql = " DELETE FROM items_data WHERE _id = ?";

    /**
     * COUNT(0) counts rows, so this returns the number of active items and 0 on an empty table.
     */
    public static String countActiveItemsSql = " SELECT COUNT(0) FROM items WHERE flags=0";

    /**
     * Creates android_metadata with a locale column if missing; the string ends with a newline.
     */
    public static String createAndroidMetadataSql = "CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT);\n";

    /**
     * Same renames and drop as in the rebuild and restore arrays, as single statements.
     */
    public static String renameOldItemsDataSql = "ALTER TABLE old_items_data RENAME TO items_data;";
    public static String renameNewItemsDataSql = "ALTER TABLE new_items_data RENAME TO items_data;";
    public static String dropNewItemsDataTableSql = "DROP TABLE new_items_data;";

    /**
     * Counts active items per top-level shelf, with columns 7, 9, 8 and 21 feeding the owned,
     * wanted, not-viewed and loaned sums. An item counts for a shelf when its column 1 value is
     * that shelf or its lookup text starts with the shelf text plus '/'. Items with no shelf land
     * on the 'unshelved' pseudo row with id 0, and an item on several shelves counts for each.
     */
    public static String shelfCountsQuery(){

        // For example an item on "Home/Attic" matches both "Home/Attic" and "Home", and the NOT
        // LIKE '%/%' filter keeps only "Home". The UNION half adds zero rows for top-level shelves
        // with no items on them or below them, and 'unshelved' is included there only when
        // {hideunshelved} is replaced by 1. sortorder puts real shelves before the pseudo row.
        return " SELECT  IFNULL(v._id,0)  AS _id" +
                " ,IFNULL(v.value_text,'unshelved') AS shelf" +
                " ,COUNT(src._id) AS count_all" +
                " ,SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN 1 ELSE 0 END) AS count_owned" +
                " ,SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 THEN 1 ELSE 0 END) AS count_wanted" +
                " ,SUM(CASE WHEN IFNULL(src._id,0) = 0 THEN 0 WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 0 ELSE 1 END) AS count_not_viewed" +
                " ,SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 THEN 0 ELSE 1 END) AS count_loaned" +
                " ,SUM(CASE WHEN IFNULL(src._id,0) = 0 THEN 0 WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 0 ELSE  (CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN 1 ELSE 0 END) END) AS count_owned_not_viewed" +
                " , v.sortorder AS sortorder" +
                " FROM items src LEFT JOIN items_data i ON src._id = i.item_id   AND i.column_id = 1    AND i.value_id != 0" +
                " LEFT JOIN lookup_values lkAct   ON lkAct.column_id = 1   AND IFNULL(i.value_id,0) = lkAct._id" +
                " LEFT JOIN (   SELECT _id   , value_text   , 0 AS sortorder    FROM lookup_values lk   WHERE lk.column_id = 1   UNION ALL    SELECT 0 AS _id   , 'unshelved' AS value_text   , 1 AS sortorder) v" +
                "   ON IFNULL(i.value_id,0) = v._id      OR IFNULL(lkAct.value_text,'') LIKE v.value_text || '/%' "+
                leftJoinDataClause("lv_owned","src","7","1")+
                leftJoinDataClause("lv_wanted","src","9","1")+
                leftJoinDataClause("lv_viewed","src","8","1")+
                leftJoinDataClause("lv_loaned","src","21","1")+
                " WHERE v.value_text NOT LIKE '%/%' AND src.flags = 0 GROUP BY v._id, v.value_text {having}" +
                " UNION ALL SELECT  IFNULL(lk2._id,0)  AS _id" +
                " ,IFNULL(lk2.value_text,'unshelved') AS shelf" +
                " ,0 AS count_all ,0 AS count_owned ,0 AS count_wanted ,0 AS count_not_viewed ,0 AS count_loaned ,0 AS count_owned_not_viewed ,0 AS sortorder" +
                "    FROM ( SELECT             lkE._id            ,lkE.value_text           FROM lookup_values lkE   \t      WHERE lke.column_id = 1           AND lkE.value_text NOT LIKE '%/%'           UNION ALL           SELECT 0, 'unshelved'           WHERE 1 = {hideunshelved}   ) lk2" +
                "   WHERE  NOT EXISTS ( \t\tSELECT 1 FROM items_data i2         INNER JOIN lookup_values lkAct2         ON lkAct2.column_id = 1         AND i2.value_id = lkAct2._id   \t\tWHERE i2.column_id = 1   \t\tAND (            lkAct2.value_text like lk2.value_text || '/%'            OR            lkAct2._id = lk2._id         )   )" +
                "  \t\tAND NOT EXISTS ( \t\tSELECT 1 FROM items_data i2 WHERE i2.value_id = lk2._id   \t\tAND i2.column_id = 1         )" +
                " ORDER BY sortorder ,shelf ";
    }

    /**
     * Totals over active items with the same column joins; {where} is followed by AND, so it must
     * be a WHERE clause with at least one condition. IFNULL around each SUM gives 0 instead of
     * NULL when no item matches.
     */
    public static String itemCountsQuery(){
        return " SELECT " +
                "COUNT(src._id) AS count_all " +
                ",IFNULL(SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN 1 ELSE 0 END),0) AS count_owned " +
                ",IFNULL(SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 THEN 1 ELSE 0 END),0) AS count_wanted " +
                ",IFNULL(SUM(CASE WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 1 ELSE 0 END),0) AS count_viewed " +
                ",IFNULL(SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 THEN 0 ELSE 1 END),0) AS count_loaned " +
                ",IFNULL(SUM(CASE " +
                "WHEN IFNULL(src._id,0) = 0 THEN 0 " +
                " WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN (CASE WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 1 ELSE 0 END) " +
                " ELSE 0 " +
                "END),0) AS count_owned_viewed " +
                "FROM items src" +
                leftJoinDataClause("lv_owned","src","7","1")+
                leftJoinDataClause("lv_wanted","src","9","1")+
                leftJoinDataClause("lv_viewed","src","8","1")+
                leftJoinDataClause("lv_loaned","src","21","1")+
                " {join} {where} AND src.flags = 0 ";
    }

    /**
     * Static list of every item, flagged ones included, with code, image and title taken from data
     * text, and series and shelf taken from lookup text, all at index 1. An item with several rows
     * for one of these columns appears once per combination.
     */
    public static String itemSummaryQuery = " SELECT " +
                " v._id AS _id " +
                ",v.modified AS modified " +
                ","+aliasedColumnExpression("lv_code","''","11","value_text","code","1")+" " +
                ","+aliasedColumnExpression("lv_image","''","5","value_text","image","1")+" " +
                ","+aliasedColumnExpression("lv_title","''","2","value_text","_title","1")+" " +
                ","+aliasedColumnExpression("lv_series","''","10","value_text","series","1")+" "+
                ","+aliasedColumnExpression("lv_shelf","''","1","value_text","shelf","1")+
                " ,v.flags AS flags " +
                ",v.img_modified AS img_modified " +
                ",v.img_size AS img_size " +
                "FROM items v" +
                leftJoinDataClause("lv_code","v","11","1")+
                leftJoinDataClause("lv_title","v","2","1")+
                leftJoinDataClause("lv_image","v","5","1")+
                leftJoinShelfClause("lv_shelf","data_shelf","v","1","1")+
                leftJoinShelfClause("lv_series","data_series","v","10","1")+
                " ORDER BY v._id";

    /**
     * Id and image state of every item, in id order.
     */
    public static String itemImageInfoQuery = " SELECT " +
                " v._id AS _id " +
                ",v.img_modified AS img_modified " +
                ",v.img_size AS img_size " +
                "FROM items v"+
                " ORDER BY v._id";

    /**
     * Counts distinct active items whose column {column} text matches {text} with LIKE, and gives
     * the lowest such item id as code. {text} must be a quoted literal, and {and} must be empty or
     * start with AND.
     */
    public static String columnTextMatchCountQuery(){
        return " SELECT COUNT(DISTINCT v.item_id) as count_all , MIN(v.item_id) as code FROM items_data v INNER JOIN items iex ON iex._id = v.item_id {join} WHERE iex.flags = 0 AND v.column_id = {column} AND v.value_text like {text} {and}  ";
    }

    /**
     * Among items with _id up to {id}, returns the largest img_modified, or no row if none exist.
     */
    public static String latestImageModifiedQuery(){
        return " SELECT  v.img_modified AS img_modified FROM items v WHERE _id <= {id} ORDER BY v.img_modified DESC LIMIT 1";
    }

    /**
     * modified is TEXT, so the maximum is by NOCASE text order rather than numeric order.
     */
    public static String latestModifiedQuery(){
        return " SELECT  v.modified AS modified FROM items v WHERE _id <= {id} ORDER BY v.modified DESC LIMIT 1";
    }

    /**
     * Same counting as shelfCountsQuery, but for the direct children of shelf {shelf}, laid out in
     * item-list columns. code holds the total, contributor owned, image wanted, color not viewed,
     * loaned the loan count and rating owned-and-not-viewed. Items on deeper shelves count toward
     * the child above them, for example "Home/Attic/Box" toward "Home/Attic". The UNION half adds
     * zero-count children with no items at or below them. Both halves give 21 columns before
     * {emptyfields}, so anything put there must add the same columns to both.
     */
    public static String shelfSummaryQuery(){
        return " SELECT  -1  AS _id" +
                " ,IFNULL(v._id,0)  AS shelf_id" +
                " ,IFNULL(v.value_text,'unshelved') AS shelf" +
                " ,IFNULL(v.value_text,'unshelved') AS _title" +
                " ,COUNT(src._id) AS code" +
                " ,'' AS series" +
                " ,SUM(CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN 1 ELSE 0 END) AS contributor" +
                " ,'','','','',''" +
                " ,SUM(CASE WHEN IFNULL(lv_wanted.value_numeric,0) = 1 THEN 1 ELSE 0 END) AS image" +
                " ,SUM(CASE WHEN IFNULL(src._id,0) = 0 THEN 0 WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 0 ELSE 1 END) AS color" +
                " ,SUM(CASE WHEN IFNULL(lv_loaned.value_id,0) = 0 THEN 0 ELSE 1 END) AS loaned" +
                " ,SUM(CASE WHEN IFNULL(src._id,0) = 0 THEN 0 WHEN IFNULL(lv_viewed.value_numeric,0) = 1 THEN 0 ELSE  (CASE WHEN IFNULL(lv_owned.value_numeric,0) = 1 THEN 1 ELSE 0 END) END) AS rating" +
                " ,''  ,''  , v.sequence AS sequence" +
                " ,IFNULL(v.value_text,'unshelved') AS sortorder {emptyfields}" +
                " FROM items src LEFT JOIN items_data i ON src._id = i.item_id   AND i.column_id = 1    AND i.value_id != 0" +
                " LEFT JOIN lookup_values lkAct   ON lkAct.column_id = 1   AND IFNULL(i.value_id,0) = lkAct._id" +
                " LEFT JOIN (   SELECT _id   , value_text   , -2 AS sequence    FROM lookup_values lk   WHERE lk.column_id = 1   UNION ALL    SELECT 0 AS _id   , {shelf} AS value_text   , -1 AS sequence ) v" +
                "   ON IFNULL(i.value_id,0) = v._id      OR IFNULL(lkAct.value_text,'') LIKE v.value_text || '/%' "+
                leftJoinDataClause("lv_owned","src","7","1")+
                leftJoinDataClause("lv_wanted","src","9","1")+
                leftJoinDataClause("lv_viewed","src","8","1")+
                leftJoinDataClause("lv_loaned","src","21","1")+
                " WHERE (v._id IN (" +
                childShelfIdsQuery() +
                ")) AND src.flags = 0 GROUP BY v._id, v.value_text {having}" +
                " UNION ALL SELECT  -1  AS _id" +
                " ,IFNULL(lk2._id,0)  AS shelf_id" +
                " ,IFNULL(lk2.value_text,'unshelved') AS shelf" +
                " ,IFNULL(lk2.value_text,'unshelved') AS _title" +
                " ,0 AS code ,'' AS series ,0 AS contributor ,'','','','',''" +
                " ,0 AS image ,0 AS color ,0 AS loaned ,0 AS rating ,''  ,''  ,-2 AS sequence" +
                " ,IFNULL(lk2.value_text,'unshelved') AS sortorder {emptyfields}" +
                "    FROM lookup_values lk2   WHERE lk2.column_id = 1   AND (lk2._id IN (" +
                childShelfIdsQuery() +
                "))" +
                "   AND NOT EXISTS ( \t\tSELECT 1 FROM items_data i2         INNER JOIN lookup_values lkAct2         ON lkAct2.column_id = 1         AND i2.value_id = lkAct2._id   \t\tWHERE i2.column_id = 1   \t\tAND (            lkAct2.value_text like lk2.value_text || '/%'            OR            lkAct2._id = lk2._id         )   ) ";
    }

    // Direct child shelves of the shelf given by {shelf}
    public static String childShelfIdsQuery(){
        // If {shelf} is no lookup id, the subquery yields NULL, the LIKE tests yield NULL and no
        // rows come back. For "Home" the first LIKE admits "Home/Attic" and "Home/Attic/Box", and
        // the NOT LIKE then drops the latter.
        return "SELECT lks._id " +
                " FROM lookup_values lks" +
                " WHERE lks.column_id = 1" +
                " AND lks.value_text LIKE " +
                " (   SELECT lkc.value_text    FROM lookup_values lkc   WHERE lkc._id = {shelf} ) || '/%'" +
                " AND lks.value_text NOT LIKE " +
                " (   SELECT lkc.value_text    FROM lookup_values lkc   WHERE lkc._id = {shelf} ) || '/%/%' ";
    }

    /**
     * Items whose column 11 text matches {text} with LIKE, titled by their column 2 text or {code}
     * when missing, ordered by their column 21 value_id. SQLite sorts NULLs first in ascending
     * order, so items without a column 21 row lead. Extra column 2 or 21 rows repeat the item.
     */
    public static String itemTitleLookupQuery() {
        return " SELECT " +
                "v.item_id as _id" +
                ",IFNULL(t.value_text,{code}) as _title " +
                "FROM items_data v " +
                "LEFT JOIN items_data t " +
                "ON t.column_id = 2 " +
                "AND t.item_id = v.item_id " +
                "LEFT JOIN items_data out " +
                "ON out.column_id = 21 " +
                "AND out.item_id = v.item_id " +
                "WHERE v.column_id = 11 " +
                "AND v.value_text like {text} ORDER BY out.value_id";
    }

    /**
     * Requires the outer query to join lv_shelf; a missing row counts as value id 0, which matches
     * items without a shelf.
     */
    public static String filterValueIdClause() {
        return " IFNULL(lv_shelf.value_id,0) = ? {where} ";
    }

    /**
     * Requires an lv_filter join; a missing row compares as '', and {where} must be empty or start
     * with AND.
     */
    public static String filterTextLikeClause() {
        return " IFNULL(lv_filter.value_text,'') LIKE '%?%' {where} ";
    }

    /**
     * Returns the same text as filterTextLikeClause.
     */
    public static String filterTextContainsClause() {
        return " IFNULL(lv_filter.value_text,'') LIKE '%?%' {where} ";
    }

    /**
     * filterTextEqualityClause differs only by a space before the quote.
     */
    public static String filterTextEqualsClause() {
        return " IFNULL(lv_filter.value_text,'') ='?' {where} ";
    }

    public static String filterTextEqualityClause() {
        return " IFNULL(lv_filter.value_text,'') = '?' {where} ";
    }

    /**
     * A missing lv_filter row compares as 0.
     */
    public static String filterNumericEqualsClause() {
        return " IFNULL(lv_filter.value_numeric,0) = ? {where} ";
    }

    /**
     * Stamps only items whose modified is still empty, leaving existing timestamps as they are.
     */
    public static String touchEmptyModifiedStatement() {
        return " UPDATE items SET modified = '{modified}' WHERE modified = ''";
    }

    /**
     * No WHERE clause, so every item, flagged or not, gets {modified}.
     */
    public static String touchAllModifiedStatement() {
        return " UPDATE items SET modified = '{modified}'";
    }

    // The same queries and keys under the names other classes call them by.
    public static String get(int columnId, int columnIndex) {
        // get, columnKey and columnName all return resultColumnAlias, for example (3,1) gives
        // result_3_1.
        return resultColumnAlias(columnId, columnIndex);
    }

    public static String columnKey(int columnId, int columnIndex) {
        return resultColumnAlias(columnId, columnIndex);
    }

    public static String columnName(int columnId, int columnIndex) {
        return resultColumnAlias(columnId, columnIndex);
    }

    /**
     * Takes the index as text, so it can append forms that the int overloads cannot express.
     */
    public static String columnKeyFor(int columnId, String indexClause) {
        return resultAlias(columnId, indexClause);
    }

    /**
     * The three numeric names below return the result_num_ key, for example (3,1) gives
     * result_num_3_1.
     */
    public static String getNumber(int columnId, int columnIndex) {
        return resultNumAlias(columnId, columnIndex);
    }

    public static String numericColumnKey(int columnId, int columnIndex) {
        return resultNumAlias(columnId, columnIndex);
    }

    public static String numericColumnName(int columnId, int columnIndex) {
        return resultNumAlias(columnId, columnIndex);
    }

    /**
     * Always includes the AS clause.
     */
    public static String columnSelect(String lookupAlias, String nullValue, String columnId, String columnName, String displayName, String indexClause) {
        return aliasedColumnExpression(lookupAlias, nullValue, columnId, columnName, displayName, indexClause);
    }

    public static String columnSelectExpression(String lookupAlias, String nullValue, String columnId, String columnName, String displayName, boolean hideAlias, String indexClause) {
        return selectColumnExpression(lookupAlias, nullValue, columnId, columnName, displayName, hideAlias, indexClause);
    }

    /**
     * dataJoin and lookupJoin pass their arguments through unchanged.
     */
    public static String dataJoin(String aliasTemplate, String itemAlias, String columnId, String indexClause) {
        return leftJoinDataClause(aliasTemplate, itemAlias, columnId, indexClause);
    }

    public static String lookupJoin(String aliasTemplate, String dataAlias, String itemAlias, String columnId, String indexClause) {
        return leftJoinShelfClause(aliasTemplate, dataAlias, itemAlias, columnId, indexClause);
    }

    /**
     * The query names below return the same text as the method each one calls.
     */
    public static String itemDetailsQuery() {
        return itemDataQuery();
    }

    public static String itemKeyDetailsQuery() {
        return itemStateQuery();
    }

    public static String itemUsedQuery() {
        return maxColumnIndexQuery();
    }

    public static String codeLookupQuery() {
        return itemTitleLookupQuery();
    }

    public static String duplicateCodeQuery() {
        return columnTextMatchCountQuery();
    }

    public static String duplicateJoinQuery() {
        return lookupJoinClause();
    }

    /**
     * Returns the full suggestion query for text.
     */
    public static String searchItemsQuery(String text) {
        return suggestQuery(text);
    }

    public static String searchQuery(String value) {
        return searchItemsWhereClause(value);
    }

    public static String searchTermClause(String value) {
        return searchValueClause(value);
    }

    public static String shelfTotalsQuery() {
        return shelfSummaryQuery();
    }

    /**
     * Returns the same script as removeUnshelvedItemsScript.
     */
    public static String clearShelfScript() {
        return removeUnshelvedItemsScript();
    }

    /**
     * Returns the same LIKE '%?%' text as filterTextContainsClause.
     */
    public static String filterTextNotEqualsClause() {
        return filterTextContainsClause();
    }

    /**
     * These fields copy the already built strings during initialization, so they must stay below
     * the fields they read; assigning the source field later does not change them.
     */
    public static String numericFilter = searchNumericEqualsQuery;
    public static String lookupIdFilter = searchValueIdEqualsQuery;
    public static String lookupTextFilter = searchLookupTextLikeQuery;
    public static String hasLookupFilter = searchHasValueIdQuery;
    public static String noLookupFilter = searchNoValueIdQuery;
    public static String textFilter = searchTextEqualsQuery;
    public static String textMatchFilter = searchTextLikeQuery;

    /**
     * Same SQL strings under other names; each copy is made once, when the class initializes.
     */
    public static String updateModifiedSql = updateItemModifiedSql;
    public static String clearItemsSql = deleteItemDataSql;
    public static String imageTimestampSql = updateImageInfoSql;
    public static String imageTimestampIfChangedSql = updateChangedImageInfoSql;
}
