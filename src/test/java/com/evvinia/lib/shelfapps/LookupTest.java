/*
 * Runs the shelf app's online lookups end to end under Robolectric against a LookupStubServer that
 * serves the files under stubs/lookupstub. setUp builds a fresh database and registers the content
 * provider. It then starts the server and writes its overlay into pref_code_lookup_uri before
 * reloading the lookup links, so the lookups in each test go to that server. tearDown stops the
 * server and restores the static settings. Job tests drive activities through menus and dialogs,
 * then poll the editor or the provider with waitUntil, because lookups finish on other threads.
 * Rule tests feed page text straight into GenericPageParser and compare its cursor as
 * "column_index=value" strings.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import lookupstub.LookupStubServer;

/** Online lookups against the local stand-in site (stubs/lookupstub), pointed at by the setting pref_code_lookup_uri. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {
	/**
	 * A code that is typed into the code field (kind 11), stored as an item's title and code, and
	 * built into the expected cover URLs.
	 */
	private static final String HOBBIT = "9780261102217";
	private Application app;
	private ContentResolver cr;
	private LookupStubServer site;

	static {
		// The host's part: as on Android, URLConnection.getContent() gives the response stream, also for
		// images (the JVM's desktop content handlers would turn them into AWT image sources).
		try {
			// The JVM accepts a content handler factory only once and throws an Error on a second
			// call, so the catch keeps a repeated static initializer from failing. Returning null
			// for non-image types leaves them to the default handlers.
			java.net.URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new java.net.ContentHandler() {
				@Override
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					// The raw stream lets the caller read the image bytes itself.
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.POST_NOTIFICATIONS);
		com.evvinia.lib.utility.FileHelper.databasePath = ""; // paths are static: this test's folders
		com.evvinia.lib.utility.FileHelper.setupPaths(app);
		ShelfDatabase.createDatabase(app);
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		cr = app.getContentResolver();
		site = new LookupStubServer(new File("stubs/lookupstub"));
		// The server is started before site.overlay() is read, because the links built from the
		// overlay carry the server's base URL (see the search URL expected in
		// sourceTableComesFromTheSettingTheWebCheckDownloads).
		site.start(0);
		// the setting as the control server's download stores it, read when the settings load
		ShelfSettings.initSettings(app);
		ShelfSettings.prefs(app).edit().putString("pref_code_lookup_uri", site.overlay()).commit();
		// The commit must come first. loadLinks then rebuilds ShelfSettings.lookupLinks from the
		// stored overlay; without it, the links loaded by initSettings would stay in use.
		ShelfSettings.loadLinks(ShelfSettings.prefs(app));
	}

	@After
	public void tearDown() {
		site.stop();
		// the source table and the WebView switch are static: back to the built-in ones
		ShelfSettings.clearWebLinks(app);
		SearchTemplates.enabled = true;
		// Closes the database handle used during the test before the next setUp creates the
		// database again.
		new ShelfDatabase(app).getDatabase().close();
	}

	// ---- helpers ----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the condition up to 150 times, sleeping 40 ms each round (about 6 s in all). Each
	 * round idles the main looper so that callbacks posted from background threads run. Running
	 * out of rounds does not fail the test; the assertions that follow do.
	 */
	private static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int k = 0; k < 150 && !done.call(); k++) {
			idle();
			Thread.sleep(40);
		}
		// A last idle runs callbacks posted after the condition turned true.
		idle();
	}

	private static AlertDialog dialog(String title) {
		// Dialogs are found by title through ShelfListTest's helper, so the titles used here must
		// match the shown dialogs exactly.
		return ShelfListTest.dialog(title);
	}

	private static void pick(String title, int position) {
		// Chooses the list entry at that position; the idle runs the click handler before the next
		// step.
		shadowOf(dialog(title)).clickOnItem(position);
		idle();
	}

	private ShelfItemEdit newItemEditor() {
		// Opens the editor with item id 0. Saving it adds a new row, as
		// lookupByCodeFillsTitleContributorAndCover shows with exactly one title after the save.
		Intent i = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0));
		ShelfItemEdit e = Robolectric.buildActivity(ShelfItemEdit.class, i).setup().get();
		idle();
		return e;
	}

	private static TextView field(ShelfItemEdit e, int kind) {
		// Value slot 0 is the first value of that field kind; the result is null while the kind
		// has no value row yet.
		return (TextView) e.findFieldView(kind, 0);
	}

	private static void type(ShelfItemEdit e, int kind, String text) {
		// If the field has no value view yet, the add-row handler is called on that field's values
		// view to create one before the text is set.
		if (field(e, kind) == null) e.addnewrow_clicked(e.fieldRows.get(kind).valuesView);
		field(e, kind).setText(text);
	}

	/** The editor's online lookup: menu, "keep current values", then by code (0), title (1) or both (2). */
	private static void lookUp(ShelfItemEdit e, int by) throws Exception {
		e.onOptionsItemSelected(new RoboMenuItem(R.id.menuOnlineLookup));
		idle();
		pick("Online lookup", 0);
		pick("Search by", by);
		// Waits for the editor's searching flag to clear, giving up after about 6 s.
		waitUntil(() -> !e.searching);
	}

	private long item(String title, String code) {
		ContentValues v = new ContentValues();
		// Field kind 2 holds the title and kind 11 the code, with value index 1; the tests read
		// the same fields back through value().
		v.put(ShelfQueries.resultColumnAlias(2, 1), title);
		v.put(ShelfQueries.resultColumnAlias(11, 1), code);
		// Inserting at id 0 creates an item; its new id is the last segment of the returned URI.
		return ContentUris.parseId(cr.insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
	}

	private String value(long id, int field) {
		return ShelfDialogs.readItemValue(app, id, field, 1);
	}

	/**
	 * Scans every item. If several items share the title the last one read wins, and 0 comes back
	 * when none matches.
	 */
	private long idOf(String title) {
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		long id = 0;
		while (c.moveToNext()) if (title.equals(value(c.getLong(c.getColumnIndex("_id")), 2))) id = c.getLong(c.getColumnIndex("_id"));
		c.close();
		return id;
	}

	private List<String> titles() {
		List<String> out = new ArrayList<>();
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		while (c.moveToNext()) out.add(value(c.getLong(c.getColumnIndex("_id")), 2));
		c.close();
		// Sorted so that the assertions don't depend on the provider's row order.
		Collections.sort(out);
		return out;
	}

	private static String text(ShelfItemEdit e, int kind) {
		// Gives "" when the field has no view, so tests can assert empty on fields that were never
		// filled.
		return field(e, kind) == null ? "" : field(e, kind).getText().toString();
	}

	private static ShelfList openList() {
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		idle();
		home.onDrawerItemSelected(new RoboMenuItem(ResourceIds.navList));
		// The list is built from the intent the home screen started for the drawer's list entry.
		ShelfList list = Robolectric.buildActivity(ShelfList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle();
		return list;
	}

	@SuppressWarnings("unchecked")
	private static <T extends android.view.View> T find(android.view.View v, Class<T> cls) {
		// A depth-first search returning the first view of the class, including v itself, or null
		// when there is none.
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) { T t = find(g.getChildAt(k), cls); if (t != null) return t; }
		}
		return null;
	}

	/** A cursor of the rows a source's rules read from a page. */
	private static MatrixCursor parse(String id, String page, int maxDepth) {
		// The parser uses the loaded lookup link with this id, so the id must be present in the
		// current overlay.
		GenericPageParser gp = new GenericPageParser(new FieldSpec(), ShelfSettings.findLink(ShelfSettings.lookupLinks, id));
		// The column order matches what rows() reads: two ints, then the text.
		gp.cursor = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
		gp.foundColumns = new ArrayList<>();
		gp.usedColumns = new ArrayList<>();
		gp.maxDepth = maxDepth;
		gp.baseUri = "http://shop.example/fictiondb/";
		// The tests expect parse to return null for these pages.
		assertNull(gp.parse(page));
		return gp.cursor;
	}

	private static List<String> rows(Cursor c) {
		List<String> out = new ArrayList<>();
		// Each row becomes "column_index=value"; for example, column 12, index 2, value "Humour"
		// gives "12_2=Humour".
		for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) out.add(c.getInt(0) + "_" + c.getInt(1) + "=" + c.getString(2));
		return out;
	}

	// ---- jobs ----

	@Test
	public void sourceTableComesFromTheSettingTheWebCheckDownloads() throws Exception {
		// the control server (cloud stand-in) hands out the setting as the code lookup overlay
		File control = new File(app.getCacheDir(), "control");
		// The control server serves this folder, so the setting must sit under site/shelfsync.
		new File(control, "site/shelfsync").mkdirs();
		java.nio.file.Files.write(new File(control, "site/shelfsync/1_codelookup2").toPath(), site.overlay().getBytes("UTF-8"));
		cloudstub.CloudStubServer server = new cloudstub.CloudStubServer(control);
		server.start(0);
		// An empty pref_code_lookup_uri means the built-in source table is loaded first; it is
		// asserted to hold more than three sources.
		ShelfSettings.prefs(app).edit().putString("pref_code_lookup_uri", "").putString("pref_cloud_server", server.baseUrl()).commit();
		ShelfSettings.syncWithPrefs(app, ShelfSettings.prefs(app));
		assertTrue(ShelfSettings.lookupLinks.size() > 3);
		// The web check downloads the overlay; the wait ends once the table shrinks to the three
		// sources it defines.
		SyncHelper.runWebCheckAsync(app, ShelfSettings.prefs(app), new com.evvinia.lib.utility.CopyProgress(0, 0, "", null));
		waitUntil(() -> ShelfSettings.lookupLinks.size() == 3);
		server.stop();
		ShelfSettings.prefs(app).edit().remove("pref_cloud_server").commit();
		// Syncing again without the cloud server shows that the downloaded setting stays stored in
		// the preferences.
		ShelfSettings.syncWithPrefs(app, ShelfSettings.prefs(app));
		List<String> ids = new ArrayList<>();
		for (ShelfEntry se : ShelfSettings.lookupLinks) ids.add(se.rawId);
		// The ids come in order; the first is the book source checked next.
		assertEquals(Arrays.asList("32", "69", "88_any"), ids);
		ShelfEntry book = ShelfSettings.lookupLinks.get(0);
		assertEquals(site.baseUrl() + "/fictiondb/search?styp=5&srchtxt={codeA}", book.options[0]);
		assertTrue(book.containsText("#TITLE#") && book.containsText("#COL=15#") && book.generic);
		// The downloaded setting switched SearchTemplates off; tearDown sets it back.
		assertFalse(SearchTemplates.enabled);
	}

	@Test
	public void webSearchOpensInTheBrowser() throws Exception {
		ShelfItemEdit e = newItemEditor();
		type(e, 2, "the hobbit");
		e.onOptionsItemSelected(new RoboMenuItem(R.id.menuLookupByTitle));
		idle();
		pick("Look up on", 0);
		// The title lookup's first "Look up on" entry ends in a chooser that wraps a VIEW intent
		// for the search page.
		Intent chooser = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString(), view.getDataString().contains("hobbit"));
	}

	@Test
	public void lookupByCodeFillsTitleContributorAndCover() throws Exception {
		ShelfItemEdit e = newItemEditor();
		type(e, 11, HOBBIT);
		lookUp(e, 0);
		assertEquals("Hobbit", text(e, 2));
		assertEquals("J. R. R. Tolkien", text(e, 15));
		e.onOptionsItemSelected(new RoboMenuItem(R.id.menuSave));
		// The save is checked by polling the provider rather than right after the click.
		waitUntil(() -> titles().contains("Hobbit"));
		assertEquals(Arrays.asList("Hobbit"), titles());
		long id = idOf("Hobbit");
		assertEquals("J. R. R. Tolkien", value(id, 15));
		// Field 5 holds the cover URL, which points under the server's /covers/ path.
		assertEquals(site.baseUrl() + "/covers/" + HOBBIT + ".jpg", value(id, 5));
	}

	@Test
	public void lookupByTitleFindsTheSameBook() throws Exception {
		ShelfItemEdit e = newItemEditor();
		type(e, 2, "the hobbit");
		type(e, 15, "Tolkien");
		// Search type 1 looks up by title, and the empty code field gets the found code.
		lookUp(e, 1);
		// "keep current values": the typed contributor stays, the empty code is filled
		assertEquals("Tolkien", text(e, 15));
		assertEquals(HOBBIT, text(e, 11));
		assertEquals("the hobbit", text(e, 2));
	}

	@Test
	public void unknownCodeEndsInNothingFound() throws Exception {
		ShelfItemEdit e = newItemEditor();
		type(e, 11, "9780000000002");
		lookUp(e, 0);
		assertEquals("", text(e, 15));
		// The toast is the lookupResultFor string with {code} replaced by the unknown code.
		assertEquals(app.getString(R.string.lookupResultFor).replace("{code}", "9780000000002"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lookupAllFillsTheItemsStillNamedByTheirCode() throws Exception {
		// The first two items are titled with their own codes and get filled. The third has its
		// own title and keeps it, with no contributor added (field 15 stays null).
		long hobbit = item(HOBBIT, HOBBIT);
		long dune = item("9780441013593", "9780441013593");
		long kept = item("My Pride", "9780141439518");
		ShelfItemsActivity s = Robolectric.buildActivity(ShelfItems.class,
				new Intent(app, ShelfItems.class).putExtra("_id", -1L).putExtra("_title", "")).setup().get();
		idle();
		s.onOptionsItemSelected(new RoboMenuItem(R.id.menuLookupAll));
		idle();
		pick("Online lookup", 0);
		// Waits for both titles, since the items are filled one after another in the background.
		waitUntil(() -> "Dune".equals(value(dune, 2)) && "Hobbit".equals(value(hobbit, 2)));
		assertEquals("Frank Herbert", value(dune, 15));
		assertEquals("J. R. R. Tolkien", value(hobbit, 15));
		assertEquals("My Pride", value(kept, 2));
		assertNull(value(kept, 15));
	}

	@Test
	public void scannedCodeIsLookedUpAndSavedInTheBackground() throws Exception {
		ShelfList s = openList();
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		// Entry 2 of the "Add item" dialog opens the add-by-code dialog.
		pick("Add item", 2);
		// the code dialog (typed or scanned code) queues the new item for its lookup
		EditText code = (EditText) find(dialog("Add by code").getWindow().getDecorView(), EditText.class);
		code.setText("9780441013593");
		dialog("Add by code").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> titles().contains("Dune"));
		assertEquals(Arrays.asList("Dune"), titles());
		long dune = idOf("Dune");
		assertEquals("Frank Herbert", value(dune, 15));
		// and its cover is downloaded
		File cover = new File(com.evvinia.lib.utility.FileHelper.imagesPath, dune + ".jpg");
		waitUntil(cover::exists);
		assertTrue(cover.getPath(), cover.length() > 0);
	}

	@Test
	public void coverSearchListsTheSitesImages() throws Exception {
		ShelfItemEdit e = newItemEditor();
		type(e, 11, HOBBIT);
		e.onContextItemSelected(new RoboMenuItem(R.id.menuImageFind));
		idle();
		pick("Find an image online", 0);
		Intent i = shadowOf(e).getNextStartedActivity();
		assertEquals(ImageSelect.class.getName(), i.getComponent().getClassName());
		ImageSelect select = Robolectric.buildActivity(ImageSelect.class, i).setup().get();
		// Waits for both a URL and lookupFinished, so the list is complete before its order is
		// checked.
		waitUntil(() -> select.imageUris.size() > 0 && select.lookupFinished);
		// the book site's cover first, then the image search's
		assertEquals(Arrays.asList(site.baseUrl() + "/covers/" + HOBBIT + ".jpg", site.baseUrl() + "/covers/" + HOBBIT + "-large.jpg"), select.imageUris);
	}

	@Test
	public void findAndAddSavesTheCheckedResults() throws Exception {
		ShelfList list = openList();
		list.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		// Entry 3 of "Add item" starts the ShelfListLookup screen.
		pick("Add item", 3);
		ShelfListLookup s = Robolectric.buildActivity(ShelfListLookup.class, shadowOf(list).getNextStartedActivity()).setup().get();
		idle();
		((EditText) s.findViewById(ResourceIds.txtSearchText)).setText("tolkien");
		s.search_clicked(null);
		AbsListView results = (AbsListView) s.findViewById(android.R.id.list);
		waitUntil(() -> results.getAdapter().getCount() > 0);
		// The server returns two results for "tolkien"; both are checked and saved below.
		assertEquals(2, results.getAdapter().getCount());
		// The first result row shows a status icon.
		assertNotNull(((ImageView) results.getChildAt(0).findViewById(ResourceIds.lookupStatusIcon)).getDrawable());
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSelectAll));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSaveList));
		dialog("Add items").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> titles().size() == 2);
		assertEquals(Arrays.asList("Fellowship of the Ring", "Hobbit"), titles());
		assertEquals("J. R. R. Tolkien", value(idOf("Hobbit"), 15));
		assertEquals(HOBBIT, value(idOf("Hobbit"), 11));
		// No "Lookup error" toast appeared during the search or the save.
		assertFalse(ShadowToast.showedToast("Lookup error"));
	}

	// ---- rules ----

	@Test
	public void bookPageRulesReadTheLdJsonFields() {
		// Expected rows from this page: the parenthesised suffix is dropped from the title, the
		// relative image path is resolved against the shop host, the comma-separated authors
		// become 15_1 and 15_2, and the two genre links become 12_1 and 12_2.
		String page = "<html><head><script type=\"application/ld+json\">{\"@type\":\"Book\",\"name\":\"Good Omens (Reissue)\","
				+ "\"author\":\"Terry Pratchett, Neil Gaiman\",\"datepublished\":\"2006-11-28\",\"image\":\"/covers/7.jpg\","
				+ "\"isbn\":\"9780060853983\"}</script></head><body><h4>Genre </h4><a href=\"/g/1\">Fantasy</a>,"
				+ " <a href=\"/g/2\">Humour</a><div></div></body></html>";
		assertEquals(Arrays.asList("2_1=Good Omens", "5_1=http://shop.example/covers/7.jpg", "12_1=Fantasy", "12_2=Humour",
				"15_1=Terry Pratchett", "15_2=Neil Gaiman", "4_1=2006-11-28", "11_1=9780060853983"), rows(parse("32", page, 0)));
	}

	@Test
	public void listRulesKeepEachResultsFieldsTogether() {
		// Two results. The second has an empty author attribute, so no 15_2 row may appear, and a
		// relative link "b/2.htm" is resolved against the base to ".../fictiondb/b/2.htm".
		String page = "<html><h1>Search results</h1>\n"
				+ "<!-- ITEM --><img data-original=\"/c/1.jpg\" data-original-title=\"Ann Author\" data-content=\"First<br />05-2001\">"
				+ "<a href=\"/fictiondb/b/1.htm?isbn=111\">First</a>\n"
				+ "<!-- ITEM --><img data-original=\"/c/2.jpg\" data-original-title=\"\" data-content=\"Second<br />11-1999\">"
				+ "<a href=\"b/2.htm?isbn=222\">Second</a>\n</html>";
		// maxDepth 50, where the book page test passes 0. Dates such as "05-2001" come out as
		// "2001-05", and each field-28 row pairs "32", the book source's id in the first test,
		// with that result's page URL.
		List<String> rows = rows(parse("69", page, 50));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("15_1=Ann Author", "2_1=First", "2_2=Second", "4_1=2001-05",
				"4_2=1999-11", "28_1=32[|-V-|]http://shop.example/fictiondb/b/1.htm?isbn=111",
				"28_2=32[|-V-|]http://shop.example/fictiondb/b/2.htm?isbn=222", "11_2=222", "5_2=http://shop.example/c/2.jpg")));
		assertFalse(rows.toString(), rows.toString().contains("15_2"));
	}

	@Test
	public void titleRuleSplitsSeriesTitleAndNumber() throws Exception {
		// a source the setting adds, its rules record ending in empty fields: only a title rule, with #S:T I# ("Series #: Title")
		String source = "99[|-Y-|]http://shop.example/{code}[|-Y-|]#TYPE=1##GENERIC#[|-Y-|]"
				+ "[|-A-|]2||--||0||--||\"name\":\"(.*?)\"||--||0||--||#S:T I#[|-A-|][|-A-|][|-A-|][|-A-|]";
		// The source record is appended to the overlay after an ADD marker for id 99, and
		// loadLinks makes it findable by parse("99").
		ShelfSettings.prefs(app).edit().putString("pref_code_lookup_uri", site.overlay() + "[|-U-|]ADD[|-V-|]99[|-V-|]" + source).commit();
		ShelfSettings.loadLinks(ShelfSettings.prefs(app));
		// "Dune 2: Messiah" gives the number 2 as -10_1, the series as 10_1 and the rest as the
		// title; "Catch 22" has no separator and stays a whole title.
		assertEquals(Arrays.asList("-10_1=2", "10_1=Dune", "2_1=Messiah"), rows(parse("99", "{\"name\":\"Dune 2: Messiah\"}", 0)));
		assertEquals(Arrays.asList("2_1=Catch 22"), rows(parse("99", "{\"name\":\"Catch 22\"}", 0)));
	}

	@Test
	public void titleParserSplitsSeriesNamesAndNumbers() {
		// Split at "~": the part before it comes first, the series part second.
		assertArrayEquals(new String[]{"Messiah", "Dune #2"}, TitleParser.splitOnSeparator("Messiah ~ Dune #2", "~", false, false, false));
		assertArrayEquals(new String[]{"Alien", "Special Edition"}, TitleParser.splitOnSeparator("Alien: Special Edition", ":", true, true, false));
		assertArrayEquals(new String[]{"The Movie", "Doctor Who"}, TitleParser.splitOnSeparator("The Movie: Doctor Who", ":", true, true, false));
		// "Dune #2" splits into series name and number for the column-10 info.
		assertArrayEquals(new String[]{"Dune", "2"}, TitleParser.parseSeriesSuffix(ShelfSettings.columnInfo(10), "Dune #2", false, true, null));
		// the ignored word "book" only as a word of its own
		assertArrayEquals(new String[]{"Sherlock Holmes Casebook", ""}, TitleParser.parseSeriesSuffix(ShelfSettings.columnInfo(10), "Sherlock Holmes Casebook book", false, true, null));
		// Splits at the last "#": "Saga #2" gives "Saga" and "2".
		assertArrayEquals(new String[]{"Saga", "2"}, TitleParser.splitAtLast("Saga #2", "#"));
		// A comma form is turned to given names first; with true, "Mary Ann Lee" goes the other
		// way to "Lee, Mary Ann".
		assertEquals("J. R. R. Tolkien", TitleParser.swapNameOrder("Tolkien, J. R. R.", false));
		assertEquals("Lee, Mary Ann", TitleParser.swapNameOrder("Mary Ann Lee", true));
		// "1:30" is 1·60 + 30 = 90 minutes.
		assertEquals(90, TitleParser.parseDurationMinutes("1:30"));
		assertEquals("12", TitleParser.trailingDigitsPart("Intro 12", true));
		// Spelled-out and lower-case ratings map to their short certificate codes.
		assertEquals("PG-13", TitleParser.toCertificate("Parental Guidance 13"));
		assertEquals("TV-MA", TitleParser.toCertificate("tv-ma (mature)"));
	}
}
