/*
 * Drives the shelf list screen under Robolectric. Each test seeds shelves and items by inserting
 * rows through the content provider's resolver, then opens the list the way the home drawer does.
 * It then acts on the list through menu items, dialogs, long presses and faked activity results,
 * and checks the adapter rows, the action-bar subtitle or the provider's data. setUp rebuilds the
 * database and settings before every test and stores the resolver in the static cr, which the
 * seeding helpers read, so they work only after it has run. Dialog helpers find the showing
 * AlertDialog by its text, and helpers whose steps can post work end by idling the main looper.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The shelf list screen, opened from the drawer, on shelves and items made through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ShelfListTest {
	/**
	 * Resolver of the current test's application, replaced in each setUp; static so the static
	 * seeding helpers can reach it without an instance.
	 */
	static ContentResolver cr;

	@Before
	public void setUp() {
		// Each test starts as a fresh process: the app keeps its database and settings in statics.
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		// A database handle is opened and closed before createDatabase runs, and the static shelf
		// states are emptied next, so no state from an earlier test carries into this one.
		new ShelfDatabase(ctx).getDatabase().close();
		ShelfDatabase.createDatabase(ctx);
		ShelfSettings.shelfStates.clear();
		// The provider is created at process start, as on a device.
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		// Settings are loaded only once the provider is registered, and the resolver taken last is
		// what every insert and query helper below goes through.
		ShelfSettings.loadSettings(ctx);
		cr = ctx.getContentResolver();
	}

	/**
	 * Drains the main looper eight times with a 40 ms sleep after each, 320 ms in all, so tasks
	 * posted by tasks that just ran, or arriving during a sleep, also run before a test checks
	 * anything.
	 */
	static void idle() throws Exception {
		for (int k = 0; k < 8; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40); }
	}

	/**
	 * Inserts a shelf with only its _title column and returns the row id parsed from the URI the
	 * provider answers with.
	 */
	static long shelf(String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		return ContentUris.parseId(cr.insert(ShelfContentProvider.shelfUri, v));
	}

	/** An item as the editor saves it: field values keyed result_<field>_<row>. */
	static long item(String title, String shelf, Object... fields) {
		// Title goes under field 2 and shelf under field 1, both for row 1; fields alternates
		// field number and value, so item("Dune", "Books", 7, "1") also puts "1" under field 7. An
		// odd-length fields throws on the missing value, a non-Integer number fails the cast, and
		// values are stored as their toString.
		ContentValues v = new ContentValues();
		v.put(ShelfQueries.resultColumnAlias(2, 1), title);
		v.put(ShelfQueries.resultColumnAlias(1, 1), shelf);
		for (int i = 0; i < fields.length; i += 2) v.put(ShelfQueries.resultColumnAlias((Integer) fields[i], 1), fields[i + 1].toString());
		// Inserts at the item URI with id 0 appended, the URI the add-item path opens the editor
		// on, and returns the id the provider assigns.
		return ContentUris.parseId(cr.insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
	}

	/** The shelf list as the drawer's list entry opens it. */
	static ShelfList openList() throws Exception {
		return listController().get();
	}

	/**
	 * Sets up the home screen, lets its startup work settle, selects the drawer's list entry and
	 * takes the intent home started, so the list is built from the extras home sends; the
	 * controller is returned for callers that need the lifecycle.
	 */
	static org.robolectric.android.controller.ActivityController<ShelfList> listController() throws Exception {
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		idle();
		home.onDrawerItemSelected(new RoboMenuItem(ResourceIds.navList));
		Intent i = shadowOf(home).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<ShelfList> c = Robolectric.buildActivity(ShelfList.class, i).setup();
		idle();
		return c;
	}

	static AbsListView listView(ShelfList s) {
		return (AbsListView) s.findViewById(android.R.id.list);
	}

	/**
	 * Renders each adapter row as shelf=count_all read from the row's cursor by column name, e.g.
	 * [Books=2, Games=1]; the adapter must hand out Cursor items or the cast fails.
	 */
	static List<String> rows(AbsListView lv) {
		List<String> out = new ArrayList<>();
		for (int k = 0; k < lv.getAdapter().getCount(); k++) {
			Cursor c = (Cursor) lv.getAdapter().getItem(k);
			out.add(c.getString(c.getColumnIndex("shelf")) + "=" + c.getInt(c.getColumnIndex("count_all")));
		}
		return out;
	}

	/**
	 * Null when no subtitle is set, which keeps that case apart from an empty text.
	 */
	static String subtitle(ShelfList s) {
		CharSequence t = s.getSupportActionBar().getSubtitle();
		return t == null ? null : t.toString();
	}

	/** The showing dialog titled text, else the newest showing one whose title or message holds it: the one the user answers. */
	static AlertDialog dialog(String text) {
		// Walks from newest to oldest, skipping non-alert and hidden dialogs: an exact title match
		// returns at once, otherwise the newest one whose title or message contains the text is
		// kept. A missing title or message reads as "null" through String.valueOf, and the test
		// fails when nothing matches.
		List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		AlertDialog found = null;
		for (int k = shown.size() - 1; k >= 0; k--) {
			if (!(shown.get(k) instanceof AlertDialog) || !shown.get(k).isShowing()) continue;
			org.robolectric.shadows.ShadowAlertDialog d = shadowOf((AlertDialog) shown.get(k));
			if (text.equals(String.valueOf(d.getTitle()))) return (AlertDialog) shown.get(k);
			if (found == null && (String.valueOf(d.getTitle()).contains(text) || String.valueOf(d.getMessage()).contains(text))) found = (AlertDialog) shown.get(k);
		}
		assertNotNull("no dialog showing that reads " + text, found);
		return found;
	}

	/** Types into the showing input dialog of that title and presses OK. */
	static void answerText(String title, String text) throws Exception {
		// Only the first EditText found depth-first in the dialog's window is filled, so a dialog
		// with several fields gets its first one typed into.
		AlertDialog d = dialog(title);
		((EditText) findEdit(d.getWindow().getDecorView())).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search that returns the first EditText in the tree, or null when there is none.
	 */
	static View findEdit(View v) {
		if (v instanceof EditText) return v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) { View f = findEdit(g.getChildAt(k)); if (f != null) return f; }
		}
		return null;
	}

	/**
	 * Clicks the entry at that index of the matching dialog's list, so reordering the dialog's
	 * entries changes which action a test runs.
	 */
	static void pick(String title, int position) throws Exception {
		shadowOf(dialog(title)).clickOnItem(position);
		idle();
	}

	static void ok(String title) throws Exception {
		dialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Calls the long-click listener directly with the child at that position; getChildAt counts
	 * visible children, which match adapter positions only while the list is not scrolled.
	 */
	static void longPress(AbsListView lv, int position) throws Exception {
		View row = lv.getChildAt(position);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, lv.getAdapter().getItemId(position));
		idle();
	}

	@Test
	public void listsShelvesWithCountsAndTotalFollowsChanges() throws Exception {
		shelf("Books");
		shelf("Games");
		item("Dune", "Books");
		item("Emma", "Books");
		item("Go", "Games");
		ShelfList s = openList();
		AbsListView lv = listView(s);
		assertEquals("[Books=2, Games=1]", rows(lv).toString());
		// The first row's total view shows Books' 2 items, while the subtitle sums every shelf: 2
		// + 1 = 3.
		assertEquals("2", ((TextView) lv.getChildAt(0).findViewById(ResourceIds.totalTextStart)).getText().toString());
		assertEquals("3", subtitle(s));
		// an item added on a shelf's screen: the list reloads on return
		shadowOf(lv).performItemClick(1);
		// The started intent is taken before Ivanhoe is inserted and its result is fed back after,
		// so only the reload on result can show Games going from 1 to 2 and the total from 3 to 4.
		Intent opened = shadowOf(s).getNextStartedActivity();
		item("Ivanhoe", "Games");
		shadowOf(s).receiveResult(opened, android.app.Activity.RESULT_OK, null);
		idle();
		assertEquals("[Books=2, Games=2]", rows(lv).toString());
		assertEquals("4", subtitle(s));
	}

	@Test
	public void addsShelfThroughAddMenu() throws Exception {
		ShelfList s = openList();
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		// Entry 0 of the add dialog asks for a shelf name; typed "comics" must show as Comics with
		// 0 items.
		pick("Add item", 0);
		answerText("New shelf", "comics");
		idle();
		assertTrue(rows(listView(s)).toString(), rows(listView(s)).contains("Comics=0"));
	}

	@Test
	public void renamesLongPressedShelf() throws Exception {
		shelf("Books");
		item("Dune", "Books");
		ShelfList s = openList();
		// The long press selects row 0, so the shelf menu entry acts on Books and its dialog title
		// carries that name.
		longPress(listView(s), 0);
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuShelf));
		answerText("Shelf: Books", "Novels");
		assertEquals("[Novels=1]", rows(listView(s)).toString());
	}

	@Test
	public void deletesSelectedShelvesKeepingItems() throws Exception {
		shelf("Books");
		shelf("Games");
		shelf("Music");
		item("Dune", "Books");
		ShelfList s = openList();
		AbsListView lv = listView(s);
		// The long press selects Books and the tap on row 2 adds Music, leaving Games out. The
		// DELETE tag reaches the handler as a button click, and entry 1 of the delete choice keeps
		// the items. Dune therefore shows as unshelved=1 beside Games=0.
		longPress(lv, 0);
		shadowOf(lv).performItemClick(2);
		s.action_button_clicked(tagged("DELETE"));
		pick("Delete", 1);
		ok("Delete this shelf?");
		// the kept item shows as unshelved
		assertEquals("[Games=0, unshelved=1]", rows(lv).toString());
	}

	@Test
	public void tapOnShelfOpensItsItems() throws Exception {
		// The intent must carry the shelf's row id as _id and its title as _title.
		long id = shelf("Books");
		ShelfList s = openList();
		shadowOf(listView(s)).performItemClick(0);
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ShelfItems.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getLongExtra("_id", 0));
		assertEquals("Books", i.getStringExtra("_title"));
	}

	@Test
	public void favouriteSavedHereOpensAgain() throws Exception {
		ShelfList s = openList();
		// Saving a favourite here must make a freshly built home's first favourite row, tagged
		// favourite0, open the list again.
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFavourite));
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		idle();
		home.action_button_clicked(home.findViewById(R.id.hubRows).findViewWithTag("favourite0"));
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(ShelfList.class.getName(), i.getComponent().getClassName());
	}

	/**
	 * Names the next started activity by short class name, or by action and data when the intent
	 * has no component; null when nothing was started, and each call consumes the intent it
	 * returns.
	 */
	static String started(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		// Choices are checked by position: Add item 1 opens the editor on item id 0 and 3 the
		// lookup; Export 0 and 1 open export and import. The search-type picker's entry 0 leaves a
		// different dialog reading About.
		ShelfList s = openList();
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSettings));
		assertEquals(".ShelfPreferences", started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		pick("Add item", 1);
		assertEquals(Intent.ACTION_EDIT + " " + ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		pick("Add item", 3);
		assertEquals(".ShelfListLookup", started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuExport));
		pick("Export or import?", 0);
		assertEquals(".ExportAssign", started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuExport));
		pick("Export or import?", 1);
		assertEquals(".ImportAssign", started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFilter));
		pick("All filters", 0);
		assertEquals(".ShelfItemFilter", started(s));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSearchType));
		AlertDialog picker = dialog("Information");
		pick("Information", 0);
		assertNotSame(picker, dialog("About"));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSearch));
		assertEquals(".ShelfItemSearch", started(s));
	}

	@Test
	public void selectAllThenDeleteShelvesWithTheirItems() throws Exception {
		shelf("Books");
		shelf("Games");
		item("Dune", "Books");
		item("Go", "Games");
		ShelfList s = openList();
		// MULTI turns on multi-select before select-all; unlike the shelf delete, this path
		// removes the items as well, so both the list and the provider's item table end empty.
		s.action_button_clicked(tagged("MULTI"));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSelectAll));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuDeleteItems));
		ok("The items will be deleted for good.");
		assertEquals("[]", rows(listView(s)).toString());
		assertEquals(0, cr.query(ShelfContentProvider.itemUri, null, null, null, null).getCount());
	}

	/**
	 * A bare view carrying only a tag, for click handlers that choose their action by the clicked
	 * view's tag.
	 */
	static View tagged(String tag) {
		View v = new View(RuntimeEnvironment.getApplication());
		v.setTag(tag);
		return v;
	}

	/** The item's value of a field, as the app reads it back. */
	static String value(long id, int field) {
		// Always reads row 1 of the field, the row item() writes to.
		return ShelfDialogs.readItemValue(RuntimeEnvironment.getApplication(), id, field, 1);
	}

	/** Answers the scanner the screen started with a code. */
	static void scan(android.app.Activity a, String code) throws Exception {
		// Answers the last started intent with RESULT_OK and the code in a SCAN_RESULT extra; the
		// test fails if nothing was started.
		Intent scanner = shadowOf(a).getNextStartedActivity();
		assertNotNull("no scanner started", scanner);
		shadowOf(a).receiveResult(scanner, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		idle();
	}

	@Test
	public void lendsOutAndTakesBackByScan() throws Exception {
		// Camera permission is granted first so the scan starts at once. The neutral button of the
		// move dialog leads to the name search, and scanning Dune's stored code sets field 21 to
		// the typed name. Library in with the same code then empties that field.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		shelf("Books");
		long dune = item("Dune", "Books", 11, "9780441013593");
		ShelfList s = openList();
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuLibraryOut));
		dialog("Move to collection").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		answerText("Search", "Ann");
		scan(s, "9780441013593");
		assertEquals("Ann", value(dune, 21));
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuLibraryIn));
		idle();
		scan(s, "9780441013593");
		assertTrue(android.text.TextUtils.isEmpty(value(dune, 21)));
	}

	@Test
	public void addsItemsByScanAndByTypedCode() throws Exception {
		// With no network, none of the three codes is looked up. The list's scan, the typed code
		// and home's scan tag each add one item, and field 11 of every item read in query order
		// gives the three codes.
		offline();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		ShelfList s = openList();
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuScanBarcode));
		scan(s, "9780140449136");
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuAdd));
		pick("Add item", 2);
		answerText("Add by code", "9780441013593");
		// "Scan to add" on the home screen
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		home.action_button_clicked(tagged("scan"));
		scan(home, "9780441172719");
		List<String> codes = new ArrayList<>();
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		while (c.moveToNext()) codes.add(value(c.getLong(c.getColumnIndex("_id")), 11));
		c.close();
		assertEquals("[9780140449136, 9780441013593, 9780441172719]", codes.toString());
	}

	/** No network: added codes are not looked up online. */
	static void offline() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes connectivity checks report no network.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void exportsSelectedShelf() throws Exception {
		long id = shelf("Books");
		shelf("Games");
		ShelfList s = openList();
		// With a shelf selected, export starts ExportAssign directly with that shelf's title and
		// id, without the export-or-import choice seen in menuEntriesOpenTheirScreens.
		longPress(listView(s), 0);
		s.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuExport));
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(ExportAssign.class.getName(), i.getComponent().getClassName());
		assertEquals("Books", i.getStringExtra("shelf"));
		assertEquals(id, i.getLongExtra("shelfid", 0));
	}

	@Test
	public void headerTotalCountsTheChosenFieldAndLeavesWantedOutOfTheAllTotal() throws Exception {
		shelf("Books");
		// Dune has field 7 set and Emma and Go field 9. Leaving wanted out gives an all-items
		// total of 1, so the two field-9 items count as wanted. Choosing field 9 then counts those
		// two, giving 2 Wanted, and field 7 gives 1 Owned.
		item("Dune", "Books", 7, "1");
		item("Emma", "Books", 9, "1");
		item("Go", "Books", 9, "1");
		setting("pref_exclude_wanted_total", true);
		assertEquals("1", subtitle(openList()));
		// a chosen field counts its own items: wanted ones are left out of the all-items total only
		setting("pref_display_total_field", 9);
		assertEquals("2 Wanted", subtitle(openList()));
		setting("pref_display_total_field", 7);
		assertEquals("1 Owned", subtitle(openList()));
	}

	/** A setting as the settings screen stores it, then loaded as the app does on return. */
	static void setting(String key, Object value) {
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor e = ShelfSettings.prefs(ctx).edit();
		// A value that is not a Boolean is cast to Integer, so a String throws ClassCastException;
		// commit writes before loadSettings rereads the settings.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putInt(key, (Integer) value);
		e.commit();
		ShelfSettings.loadSettings(ctx);
	}
}
