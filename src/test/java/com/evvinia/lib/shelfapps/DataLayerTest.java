/*
 * Robolectric tests of the data layer as the screens reach it, through ShelfContentProvider and a
 * ContentResolver, with some checks made directly on the SQLite file. Item fields go in as
 * ContentValues keyed by ShelfQueries aliases built from a column id and an index. Queries on
 * itemUri choose their mode through the selection string, such as "??0" for a search, "?F15" for a
 * filter on column 15, or "?:F1" for a favourite, with the arguments in selectionArgs. The upgrade
 * tests build old schemas by hand in a second file, old.db. Static settings changed by a test are
 * set back by that test.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The data layer as the screens use it: ShelfContentProvider through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private Context ctx;
	private ContentResolver cr;

	@Before
	public void setUp() {
		// Robolectric provides a new application, with its own data folder, for each test.
		ctx = RuntimeEnvironment.getApplication();
		// what ShelfAppStart.initMain does at start
		ShelfSettings.initSettings(ctx);
		AppInfo.initContext(ctx);
		ShelfDatabase.createDatabase(ctx);
		// initUris sets the static URIs that every helper below builds its requests on.
		ShelfContentProvider.initUris(ctx);
		cr = ctx.getContentResolver();
	}

	@After
	public void tearDown() {
		// the main connection is static: close it so the next test opens its own fresh file
		db().close();
	}

	// ---- jobs ----

	@Test
	public void databaseIsCreatedFromNothingAtVersion26() {
		// Opened by path and read-only, apart from the app's connection, so the checks see what is
		// in the file itself.
		SQLiteDatabase file = SQLiteDatabase.openDatabase(ctx.getDatabasePath("main.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(26, file.getVersion());
		// Twelve indexes; dataFixesRepairOldRows expects the same count after resetIndexes.
		assertEquals(12, DatabaseUtils.longForQuery(file, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'index'", null));
		file.close();
		// the formats seeded for the book shelf type
		assertTrue(column(cr.query(valueUri(13), null, null, null, null), "_title").containsAll(Arrays.asList("Paperback", "Hardback", "eBook")));
	}

	@Test
	public void dataFixesRepairOldRows() {
		SQLiteDatabase db = db();
		// Item 1 has NULL flags; item 2 has flags 0 but will have no title row.
		db.execSQL("INSERT INTO items (_id, flags) VALUES (1, NULL), (2, 0)");
		// Two lookup values with the same text in column 15; 101 is the duplicate.
		db.execSQL("INSERT INTO lookup_values (_id, column_id, value_text) VALUES (100, 15, 'Dup'), (101, 15, 'Dup')");
		// Item 1 gets two title rows, a value that points at the duplicate 101, and a column 16
		// value that points at id 999, which is not in lookup_values.
		db.execSQL("INSERT INTO items_data (item_id, column_id, value_id, value_text) VALUES (1, 2, 0, 'Title'), (1, 2, 0, 'Title again'),"
				+ " (1, 15, 101, ''), (1, 16, 999, ''), (2, 15, 100, '')");
		// One index is dropped so that resetIndexes has to restore it; the count of 12 below
		// proves it did.
		db.execSQL("DROP INDEX idx_items_flags");
		DataUpgrader.updateData(db);
		new DataUpgrader(ctx).resetIndexes();
		assertEquals("0", DatabaseUtils.stringForQuery(db, "SELECT flags FROM items WHERE _id = 1", null));
		// A live item without a title row is flagged 1, as upgradeFromVersion10 also shows for
		// item 2.
		assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT flags FROM items WHERE _id = 2", null)); // no title
		assertEquals("Title", DatabaseUtils.stringForQuery(db, "SELECT group_concat(value_text) FROM items_data WHERE item_id = 1 AND column_id = 2", null));
		// The row that pointed at 101 now points at 100, and the row that pointed at 999 is gone,
		// so only "100" remains across columns 15 and 16.
		assertEquals("100", DatabaseUtils.stringForQuery(db, "SELECT group_concat(value_id) FROM items_data WHERE item_id = 1 AND column_id IN (15, 16)", null));
		// updateData also gives item 1 a column 22 row whose value_numeric is 1.
		assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT value_numeric FROM items_data WHERE item_id = 1 AND column_id = 22", null));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "lookup_values", "_id = 101"));
		assertEquals(12, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'index'", null));
	}

	@Test
	public void shelvesAreAddedListedRenamedAndDeleted() {
		long fiction = addShelf("Fiction");
		// The slash makes Crime a child of Fiction; 344 shows the child's path following the
		// parent's rename.
		long crime = addShelf("Fiction/Crime");
		long old = addShelf("Old");
		saveItem("The Hound", "Fiction/Crime", "111", "Doyle");
		saveItem("Gone Girl", "Old", "222", "Flynn");
		// The item on Fiction/Crime counts toward Fiction, and the child shelf has no entry of its
		// own in this list.
		assertEquals("{Fiction=1, Old=1}", shelfCounts().toString());
		assertEquals(1, cr.update(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, fiction), title("Novels"), null, null));
		assertEquals(Arrays.asList("Novels", "Novels/Crime", "Old"), column(cr.query(valuesUri(1), null, null, null, null), "_title"));
		// "keep" moves the items off the shelf, "delete" removes them
		assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, crime), null, new String[]{"keep"}));
		assertEquals(1, cr.delete(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, old), null, new String[]{"delete"}));
		// The kept item is now unshelved, and the deleted shelf's item is gone, so Novels counts
		// 0.
		assertEquals("{Novels=0, unshelved=1}", shelfCounts().toString());
		assertEquals(Arrays.asList("The Hound"), column(cr.query(ShelfContentProvider.itemUri, null, null, null, null), "_title"));
	}

	@Test
	public void itemListsByShelfSearchFilterRandomAndFavourite() {
		long fiction = addShelf("Fiction");
		saveItem("The Hound", "Fiction/Crime", "111", "Doyle");
		saveItem("Emma", "Fiction", "222", "Austen");
		// Shelves are lookup values of column 1, found here by their full path.
		long crime = LookupStore.findValueId(ctx, "Fiction/Crime", 1, false);
		// the shelf's own items follow a row for each child shelf
		assertEquals(Arrays.asList("Fiction/Crime", "Emma"), titles(shelfItems(fiction, "?R0")));
		assertEquals(Arrays.asList("The Hound"), titles(shelfItems(crime, "?R1")));
		// "??0" searches with the term in selectionArgs; only The Hound matches "Hound".
		assertEquals(Arrays.asList("The Hound"), titles(cr.query(ShelfContentProvider.itemUri, null, "??0", new String[]{"Hound"}, null)));
		// "?F15" filters column 15; the middle argument is the value matched, here "Austen".
		assertEquals(Arrays.asList("Emma"), titles(cr.query(ShelfContentProvider.itemUri, null, "?F15", new String[]{"-1", "Austen", "0"}, null)));
		ShelfSettings.saveFavourite(ctx, 1, 3, -1L, "", 0, false, "Emma");
		// The favourite saved above is read back through "?:F1" and lists only Emma.
		assertEquals(Arrays.asList("Emma"), titles(cr.query(ShelfContentProvider.itemUri, null, "?:F1", null, null)));
	}

	@Test
	public void randomPickEndsWhenItemsAreOnTwoShelves() throws Exception {
		for (String name : new String[]{"One", "Two"}) {
			ContentValues v = title(name);
			// Index 1 and index 2 of column 1 put each item on two shelves, A and B.
			v.put(ShelfQueries.resultColumnAlias(1, 1), "A");
			v.put(ShelfQueries.resultColumnAlias(1, 2), "B");
			cr.insert(ShelfContentProvider.itemUri, v);
		}
		int limit = ShelfSettings.searchLimit;
		ShelfSettings.searchLimit = 3; // two items, but a row for each of their shelves
		// on a thread of its own, so that a pick that never ends fails the test
		FutureTask<List<String>> pick = new FutureTask<>(() -> titles(shelfItems(-1, "?R1")));
		Thread t = new Thread(pick);
		t.setDaemon(true);
		t.start();
		try {
			// A twenty-second bound: a pick that never ends fails here instead of hanging the run.
			assertTrue(pick.get(20, TimeUnit.SECONDS).containsAll(Arrays.asList("One", "Two")));
		} finally {
			ShelfSettings.searchLimit = limit;
		}
	}

	@Test
	public void savedItemHasEveryFieldInItsDetails() {
		ContentValues v = title("The Hound");
		v.put(ShelfQueries.resultColumnAlias(1, 1), "Crime");
		// Column 6 is a plain text field, read back from value_text by details().
		v.put(ShelfQueries.resultColumnAlias(6, 1), "4");
		v.put(ShelfQueries.resultColumnAlias(15, 1), "Doyle");
		v.put(ShelfQueries.resultColumnAlias(15, 2), "Paget");
		v.put(ShelfQueries.resultColumnAlias(10, 1), "Holmes");
		// resultNumAlias stores 5 as the numeric part of column 10, next to the text "Holmes".
		v.put(ShelfQueries.resultNumAlias(10, 1), "5");
		// Id 0 in the URI asks for a new item; parseId reads the new id from the URI returned.
		long id = ContentUris.parseId(cr.insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
		Map<String, String> d = details(id);
		assertEquals("Crime", d.get("1_1"));
		assertEquals("The Hound", d.get("2_1"));
		assertEquals("4", d.get("6_1"));
		assertEquals("Doyle", d.get("15_1"));
		assertEquals("Paget", d.get("15_2"));
		// The list's series column joins column 10's text and number as "Holmes # 5".
		assertEquals(Arrays.asList("Holmes # 5"), column(cr.query(ShelfContentProvider.itemUri, null, null, null, null), "series"));
		// The "key" argument asks for the item's key row; a live item has flags 0.
		Cursor key = cr.query(item(id), null, null, new String[]{"key"}, null);
		assertTrue(key.moveToFirst());
		assertEquals(0, key.getInt(key.getColumnIndex("flags")));
		key.close();
	}

	@Test
	public void updateChangesTheGivenFieldsOnly() {
		long id = saveItem("The Hound", "Crime", "111", "Doyle");
		ContentValues v = title("Hound of the Baskervilles");
		v.put(ShelfQueries.resultColumnAlias(15, 1), "Conan Doyle");
		// Only the title and column 15 are sent; the assertions show the code (11) and the shelf
		// (1) kept.
		assertEquals(1, cr.update(item(id), v, null, null));
		Map<String, String> d = details(id);
		assertEquals("Hound of the Baskervilles", d.get("2_1"));
		assertEquals("Conan Doyle", d.get("15_1"));
		assertEquals("111", d.get("11_1"));
		assertEquals("Crime", d.get("1_1"));
	}

	@Test
	public void deleteFlagsTheItemAndDropsItsDataAndImage() throws Exception {
		long id = saveItem("The Hound", "Crime", "111", "Doyle");
		File image = writeImage(id);
		// The setting is static; false lets the delete remove the image file, and the next line
		// sets it back.
		ShelfSettings.alwaysKeepImages = false;
		assertEquals(1, cr.delete(item(id), null, null));
		ShelfSettings.alwaysKeepImages = true;
		assertTrue(titles(cr.query(ShelfContentProvider.itemUri, null, null, null, null)).isEmpty());
		assertTrue(details(id).isEmpty());
		// The item row is kept and marked with flags 1, while its data rows are removed.
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "items", "_id = " + id + " AND flags = 1"));
		assertFalse(image.exists());
	}

	@Test
	public void lookupValuesAreListedAddedRenamedMergedAndDeleted() {
		long id = saveItem("The Hound", "Crime", "111", "Doyle");
		// Doyle is used by one item; "Not Set" is listed with a count of 0.
		assertEquals("{Doyle=1, Not Set=0}", valueCounts(15).toString());
		Uri added = cr.insert(valueUri(15), title("Austen"));
		long doyle = LookupStore.findValueId(ctx, "Doyle", 15, false);
		// Items point at the value's id, so renaming the value changes what the item shows.
		assertEquals(1, cr.update(ContentUris.withAppendedId(valueUri(15), doyle), title("A. C. Doyle"), null, null));
		assertEquals("A. C. Doyle", details(id).get("15_1"));
		// renaming onto an existing value merges the two
		assertEquals(1, cr.update(added, title("A. C. Doyle"), null, null));
		// After the merge, one A. C. Doyle row remains, still used by the one item.
		assertEquals("{A. C. Doyle=1, Not Set=0}", valueCounts(15).toString());
		long merged = LookupStore.findValueId(ctx, "A. C. Doyle", 15, false);
		assertEquals(1, cr.delete(ContentUris.withAppendedId(valueUri(15), merged), null, null));
		assertEquals("{Not Set=0}", valueCounts(15).toString());
		// Deleting the value clears the item's column 15 field.
		assertNull(details(id).get("15_1"));
	}

	@Test
	public void deletingTheTitleFieldPutsTheCodeInItsPlace() {
		saveItem("The Hound", "Crime", "111", "Doyle");
		saveItem("Emma", "Crime", "", "Austen");
		saveItem("Persuasion", "Crime", "", "Austen"); // item 3: the id of item 1's code row too
		cr.delete(valueUri(2), null, null);
		// Rows are ordered by item and then row id: item 1's title row now holds its code, 111,
		// while Emma and Persuasion, whose codes are empty, keep their titles.
		assertEquals("111|Emma|Persuasion", DatabaseUtils.stringForQuery(db(), "SELECT group_concat(value_text, '|')"
				+ " FROM (SELECT value_text FROM items_data WHERE column_id = 2 ORDER BY item_id, _id)", null));
	}

	@Test
	public void codesFindItemsAndCountDuplicates() {
		long id = saveItem("The Hound", "Crime", "9780140437867", "Doyle");
		saveItem("Emma", "", "9780141439587", "Austen");
		// With an id in the URI, the selection is a partial code; it matches only The Hound.
		Cursor c = cr.query(ContentUris.withAppendedId(ShelfContentProvider.codesUri, 1), null, "0140437", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(id, c.getLong(0));
		assertEquals(1, c.getCount());
		c.close();
		// "==" asks for an exact code; firstRow gives the match count and the id, "1/<id>".
		assertEquals("1/" + id, firstRow(cr.query(ShelfContentProvider.codesUri, null, "==9780140437867", null, null)));
		assertEquals("1/" + id, firstRow(cr.query(ShelfContentProvider.codesUri, null, "?T=The Hound", new String[]{"2", ""}, null)));
		// A partial code under "==" matches nothing, so the count is 0 and the id column is null.
		assertEquals("0/null", firstRow(cr.query(ShelfContentProvider.codesUri, null, "==97801", null, null)));
	}

	@Test
	public void searchSuggestionsNameTheItem() {
		long id = saveItem("The Hound", "Crime", "111", "Doyle");
		saveItem("Emma", "Crime", "222", "Austen");
		// The path after search_suggest_query is the query text; the limit travels as a URI
		// parameter.
		Cursor c = cr.query(Uri.parse("content://" + ShelfContentProvider.authority + "/search_suggest_query/Hound?limit=5"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("The Hound", c.getString(c.getColumnIndex("suggest_text_1")));
		// The suggestion carries the item id, as text, as its intent data.
		assertEquals("" + id, c.getString(c.getColumnIndex("suggest_intent_data")));
		c.close();
	}

	@Test
	public void imageFileIsServed() throws Exception {
		// No item 5 exists; the provider serves the file by its name alone.
		writeImage(5);
		ParcelFileDescriptor pfd = cr.openFileDescriptor(Uri.parse(ShelfContentProvider.imagesUri + "/5"), "r");
		FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
		in.getChannel().position(0); // Robolectric opens append-mode files at their end
		byte[] b = new byte[8];
		// The three bytes written by writeImage, the third of which is 7.
		assertEquals(3, in.read(b));
		assertEquals(7, b[2]);
		in.close();
	}

	@Test
	public void cleanUpInBackgroundMergesDuplicateValues() throws Exception {
		long id = saveItem("The Hound", "Crime", "111", "Doyle");
		SQLiteDatabase db = db();
		// A second Doyle in column 15, and the item moved onto it, leaves two values with the same
		// text.
		db.execSQL("INSERT INTO lookup_values (column_id, value_text) VALUES (15, 'Doyle')");
		db.execSQL("UPDATE items_data SET value_id = last_insert_rowid() WHERE item_id = " + id + " AND column_id = 15");
		ItemDatabase.cleanInBackground(ctx);
		// The cleanup runs on another thread, so the test polls for up to five seconds until one
		// value is left.
		for (int i = 0; i < 50 && DatabaseUtils.queryNumEntries(db, "lookup_values", "column_id = 15") > 1; i++)
			Thread.sleep(100);
		assertEquals("{Doyle=1, Not Set=0}", valueCounts(15).toString());
	}

	// ---- rules the jobs rest on ----

	@Test
	public void itemListSortsByALookupColumn() {
		long shelf = addShelf("Fiction");
		saveItem("Adventure book", "Fiction", "1", "A");
		ContentValues v = title("Childrens book");
		v.put(ShelfQueries.resultColumnAlias(1, 1), "Fiction");
		v.put(ShelfQueries.resultColumnAlias(12, 1), "Childrens");
		cr.insert(ShelfContentProvider.itemUri, v);
		// Column 12 descending puts "Childrens" first; the Adventure book has no column 12 value.
		ShelfSettings.setSortForShelf(ctx, shelf, "12-"); // genre, descending
		assertEquals(Arrays.asList("Childrens book", "Adventure book"), titles(shelfItems(shelf, "?R0")));
	}

	@Test
	public void searchSplitsTermsAndFilterFindsBlanks() {
		saveItem("The Hound", "Crime", "111", "Doyle");
		saveItem("Emma", "Crime", "222", "");
		saveItem("Persuasion", "Crime", "333", "Austen");
		// The term is split at ';', so an item matching either "Hound" or "Emma" is listed.
		assertEquals(Arrays.asList("Emma", "The Hound"), titles(cr.query(ShelfContentProvider.itemUri, null, "??0", new String[]{"Hound;Emma"}, null)));
		// An empty filter value finds items with an empty column 15, here only Emma.
		assertEquals(Arrays.asList("Emma"), titles(cr.query(ShelfContentProvider.itemUri, null, "?F15", new String[]{"-1", "", "0"}, null)));
	}

	@Test
	public void upgradeFromVersion10AddsColumnsAndKeepsData() {
		// The two-argument constructor opens a separate file, old.db, so the main connection is
		// untouched; closeNonMain closes it at the end.
		ShelfDatabase old = new ShelfDatabase(ctx, ctx.getDatabasePath("old.db").getPath());
		SQLiteDatabase db = oldSchema(old, 10);
		old.upgradeAll();
		assertEquals(26, db.getVersion());
		assertEquals(10, DatabaseUpgrader.upgradeResult.fromVersion);
		// Item 1 has a title row and gets 0; item 2 has none and gets 1.
		assertEquals("0,1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(flags) FROM items ORDER BY _id", null));
		assertEquals("Kept", DatabaseUtils.stringForQuery(db, "SELECT value_text FROM items_data WHERE column_id = 2", null));
		// The added image columns start at 0 for both items.
		assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT SUM(img_modified + img_size) FROM items", null));
		old.closeNonMain();
	}

	@Test
	public void failedUpgradeStepStopsAtTheLastGoodVersion() {
		ShelfDatabase old = new ShelfDatabase(ctx, ctx.getDatabasePath("old.db").getPath());
		SQLiteDatabase db = oldSchema(old, 11); // step 11 (the modified column) is marked done but missing
		old.upgradeAll();
		// The error is kept in a static result; it is reset to null below so later tests start
		// without it.
		assertNotNull(DatabaseUpgrader.upgradeResult.error);
		assertEquals(11, DatabaseUpgrader.upgradeResult.version);
		assertEquals(11, db.getVersion());
		DatabaseUpgrader.upgradeResult.error = null;
		old.closeNonMain();
	}

	@Test
	public void renamingAShelfOntoAnotherMergesThemWithTheirSubShelves() {
		long crime = addShelf("Crime");
		saveItem("The Hound", "Crime/UK", "1", "Doyle");
		saveItem("Gone Girl", "Mystery", "2", "Flynn");
		// Crime is renamed onto the existing Mystery, which merges the two shelves; Crime/UK moves
		// with them as Mystery/UK.
		assertEquals(1, cr.update(ContentUris.withAppendedId(ShelfContentProvider.shelfUri, crime), title("Mystery"), null, null));
		assertEquals(Arrays.asList("Mystery", "Mystery/UK"), column(cr.query(valuesUri(1), null, null, null, null), "_title"));
		assertEquals("{Mystery=2}", shelfCounts().toString());
	}

	// ---- helpers ----

	private SQLiteDatabase db() {
		// Returns the main connection, which is static, so tearDown closes the same one.
		return new ShelfDatabase(ctx).getDatabase();
	}

	/**
	 * Creates tables with an older column set, two items and one title row, then sets the file's
	 * version so that upgradeAll starts from it.
	 */
	private static SQLiteDatabase oldSchema(ShelfDatabase helper, int version) {
		SQLiteDatabase db = helper.getDatabase();
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, added TEXT DEFAULT '', type_id INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE items_data (_id INTEGER PRIMARY KEY, item_id INTEGER DEFAULT 0, column_id INTEGER DEFAULT 0, column_index INTEGER DEFAULT 1,"
				+ " value_id INTEGER DEFAULT 0, value_numeric INTEGER DEFAULT '', value_text TEXT COLLATE NOCASE DEFAULT '')");
		db.execSQL("CREATE TABLE lookup_values (_id INTEGER PRIMARY KEY, column_id INTEGER DEFAULT 0, value_text TEXT COLLATE NOCASE DEFAULT '')");
		db.execSQL("INSERT INTO items (_id) VALUES (1), (2)");
		db.execSQL("INSERT INTO items_data (item_id, column_id, value_text) VALUES (1, 2, 'Kept')");
		db.setVersion(version);
		return db;
	}

	private static ContentValues title(String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		return v;
	}

	private long addShelf(String name) {
		return ContentUris.parseId(cr.insert(ShelfContentProvider.shelfUri, title(name)));
	}

	/**
	 * Fills index 1 of column 1 (the shelf), column 11 (the code) and column 15 (the contributor);
	 * an empty shelf or code is stored as given.
	 */
	private long saveItem(String name, String shelf, String code, String contributor) {
		ContentValues v = title(name);
		v.put(ShelfQueries.resultColumnAlias(1, 1), shelf);
		v.put(ShelfQueries.resultColumnAlias(11, 1), code);
		v.put(ShelfQueries.resultColumnAlias(15, 1), contributor);
		return ContentUris.parseId(cr.insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
	}

	private static Uri item(long id) {
		return ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
	}

	private static Uri valueUri(int column) {
		return ContentUris.withAppendedId(ShelfContentProvider.valueUri, column);
	}

	private static Uri valuesUri(int column) {
		return ContentUris.withAppendedId(ShelfContentProvider.valuesUri, column);
	}

	private File writeImage(long id) throws Exception {
		File f = new File(FileHelper.imagesPath, id + ".jpg");
		// The images folder may not exist yet in a fresh data folder.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[]{5, 6, 7});
		out.close();
		return f;
	}

	private Cursor shelfItems(long shelfId, String random) {
		// Empty selection with three arguments: the shelf id, an empty string and the mode string;
		// randomPickEndsWhenItemsAreOnTwoShelves passes -1 as the id.
		return cr.query(ShelfContentProvider.itemUri, null, "", new String[]{"" + shelfId, "", random}, null);
	}

	/**
	 * Reads one column from every row in the cursor's order, then closes the cursor.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		while (c.moveToNext())
			values.add(c.getString(c.getColumnIndex(name)));
		c.close();
		return values;
	}

	private static List<String> titles(Cursor c) {
		return column(c, "_title");
	}

	private static String firstRow(Cursor c) {
		c.moveToFirst();
		// Joins the first two columns with "/"; a null value prints as "null", as in "0/null".
		String row = c.getString(0) + "/" + c.getString(1);
		c.close();
		return row;
	}

	private Map<String, Integer> shelfCounts() {
		return counts(cr.query(ShelfContentProvider.shelfUri, null, null, null, null), "shelf");
	}

	private Map<String, Integer> valueCounts(int column) {
		return counts(cr.query(valueUri(column), null, null, null, null), "_title");
	}

	private static Map<String, Integer> counts(Cursor c, String name) {
		// LinkedHashMap keeps the provider's row order, so toString shows it, for example
		// "{Fiction=1, Old=1}".
		Map<String, Integer> counts = new LinkedHashMap<>();
		while (c.moveToNext())
			counts.put(c.getString(c.getColumnIndex(name)), c.getInt(c.getColumnIndex("count_all")));
		c.close();
		return counts;
	}

	/** Values keyed "column_id_column_index", read from the column ShelfItemEdit reads for the field. */
	private Map<String, String> details(long id) {
		Map<String, String> d = new HashMap<>();
		Cursor c = cr.query(item(id), null, null, null, null);
		while (c.moveToNext()) {
			int column = c.getInt(c.getColumnIndex("column_id"));
			// sortMode chooses the column the value is read from: 1 for lookup_value_text, 2 for
			// value_numeric, any other mode for value_text.
			int mode = ShelfSettings.columnInfo(column).sortMode;
			String value = c.getString(c.getColumnIndex(mode == 1 ? "lookup_value_text" : mode == 2 ? "value_numeric" : "value_text"));
			// The key joins the column and the index, so Paget, at index 2 of column 15, is
			// "15_2".
			d.put(column + "_" + c.getInt(c.getColumnIndex("column_index")), value);
		}
		c.close();
		return d;
	}
}
