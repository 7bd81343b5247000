/*
 * Robolectric tests for a shelf's item list and the screens it opens: filter, search, popup search
 * and custom sort, plus the actions on selected items. setUp runs ShelfListTest's setup, then
 * makes two shelves and three items with helpers imported from that class. Tests open the list by
 * tapping its shelf in the shelf list, drive menus and dialogs through the helpers, and check
 * results through the list's cursor or the stored field values.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.ShelfListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** A shelf's item list and the filter and search screens, on items made through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ItemListTest {
	/**
	 * Ids of the shelves and items made in setUp; tests compare them with intent data and stored
	 * values.
	 */
	long books, games, dune, emma, beowulf;

	@Before
	public void setUp() {
		// A throwaway ShelfListTest instance prepares the database and provider that the imported
		// helpers use.
		new ShelfListTest().setUp();
		books = shelf("Books");
		games = shelf("Games");
		// item() takes a title and a shelf, then pairs of field kind and value. Two items get
		// kinds 15, 4 and 11 or 7, and the third has only a title and a shelf.
		dune = item("Dune", "Books", 15, "Herbert", 4, "1965", 11, "9780441013593");
		emma = item("Emma", "Books", 15, "Austen", 4, "1815", 7, "1");
		beowulf = item("Beowulf", "Books");
	}

	/** A shelf's items, opened by a tap on the shelf in the shelf list. */
	static ShelfItems openShelf(String name) throws Exception {
		ShelfList s = openList();
		AbsListView lv = listView(s);
		int k = 0;
		while (!name.equals(((Cursor) lv.getAdapter().getItem(k)).getString(1))) k++;
		shadowOf(lv).performItemClick(k);
		return (ShelfItems) open(ShelfItems.class, shadowOf(s).getNextStartedActivity());
	}

	static Activity open(Class<? extends Activity> c, Intent i) throws Exception {
		// Builds the activity through create, start and resume, then runs the work it posted while
		// starting.
		Activity a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static List<String> titles(ShelfItemsActivity a) {
		List<String> out = new ArrayList<>();
		Cursor c = a.cursorAdapter.getCursor();
		// Starts from the first row, so a cursor already moved elsewhere still yields every title
		// in list order.
		for (boolean m = c.moveToFirst(); m; m = c.moveToNext()) out.add(c.getString(c.getColumnIndex("_title")));
		return out;
	}

	static void press(ShelfItemsActivity a, int position) throws Exception {
		AbsListView lv = a.activeListView;
		// Calls the long-click listener directly with the row's view and id; the tests use this to
		// start selection mode.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, lv.getAdapter().getItemId(position));
		idle();
	}

	static void tap(ShelfItemsActivity a, int position) throws Exception {
		// An ordinary item click; in selection mode it adds the row to the selection.
		shadowOf(a.activeListView).performItemClick(position);
		idle();
	}

	/** Picks the entry that reads label in the showing list dialog of that title. */
	static void pickLabel(String title, String label) throws Exception {
		ListView lv = dialog(title).getListView();
		// Matching on the label keeps tests independent of entry positions; with no matching entry
		// the test fails.
		for (int k = 0; k < lv.getCount(); k++) {
			if (label.equals(lv.getItemAtPosition(k).toString())) { pick(title, k); return; }
		}
		fail("no entry " + label);
	}

	/** The options menu as the screen builds it, and the entry of a group and id in it. */
	static MenuItem menuEntry(Activity a, int group, int id) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		// Both create and prepare run, so entries that only appear in some states are present;
		// only submenu entries are searched, matched on group and id together.
		a.onPrepareOptionsMenu(menu);
		for (int k = 0; k < menu.size(); k++) {
			SubMenu sub = menu.getItem(k).getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++) {
				MenuItem m = sub.getItem(j);
				if (m.getGroupId() == group && m.getItemId() == id) return m;
			}
		}
		fail("no menu entry " + group + "/" + id);
		return null;
	}

	@Test
	public void showsItemsInListAndGridViews() throws Exception {
		ShelfItems a = openShelf("Books");
		assertEquals("[Beowulf, Dune, Emma]", titles(a).toString());
		assertEquals("3", a.getSupportActionBar().getSubtitle().toString());
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuView));
		pick("View", 0);
		// View choice 0 gives a grid of one column.
		assertEquals(1, ((GridView) a.activeListView).getNumColumns());
		assertEquals("Beowulf", ((TextView) a.activeListView.getChildAt(0).findViewById(ResourceIds.itemTitle)).getText().toString());
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuView));
		pick("View", 2);
		assertFalse(a.inListView);
		assertTrue(((GridView) a.activeListView).getNumColumns() > 1);
		// Choice 2 switches to a grid of several columns, and the stored view index for the shelf
		// then reads 1.
		assertEquals(1, ShelfSettings.getViewIndex(books));
		assertEquals("Dune", ((TextView) a.activeListView.getChildAt(1).findViewById(ResourceIds.itemTitle)).getText().toString());
	}

	@Test
	public void sortMenuOrdersTheList() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSort));
		pickLabel("Sort by", "Contributor");
		// The item with no kind 15 value sorts first, followed by the others in order of that
		// value.
		assertEquals("[Beowulf, Emma, Dune]", titles(a).toString());
	}

	@Test
	public void defaultSortDropsOnlyALeadingArticle() throws Exception {
		item("Pizzas", "Books");
		item("Pizza tonight", "Books");
		item("The Art", "Books");
		// Only a leading article is dropped: The Art sorts under Art, while "Pizza tonight" still
		// sorts before "Pizzas".
		assertEquals("[The Art, Beowulf, Dune, Emma, Pizza tonight, Pizzas]", titles(openShelf("Books")).toString());
	}

	@Test
	public void customSortChosenInSortColumnsSelectHolds() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSort));
		pickLabel("Sort by", "Custom order");
		Intent started = shadowOf(a).getNextStartedActivity();
		SortColumnsSelect sort = (SortColumnsSelect) open(SortColumnsSelect.class, started);
		ListView rows = (ListView) sort.findViewById(android.R.id.list);
		// The starting custom sort value is checked before any row is clicked.
		assertEquals("-99", ShelfSettings.shelfSortCustom(books));
		clickRow(rows, "Date Released");
		clickRow(rows, ((ValueOption) rows.getAdapter().getItem(0)).hint);
		// the checked field is now at the top; its arrow turns the order round
		rows.getChildAt(0).findViewById(ViewIds.checkImage).performClick();
		idle();
		// Kind 4 holds the years from setUp, and the trailing minus follows the arrow's turn, so
		// the later year now comes first.
		assertEquals("4-", ShelfSettings.shelfSortCustom(books));
		// Returning OK makes the list query again in the new order; a freshly opened list shows
		// the same order, so the order was stored.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, null);
		idle();
		assertEquals("[Dune, Emma, Beowulf]", titles(a).toString());
		assertEquals("[Dune, Emma, Beowulf]", titles(openShelf("Books")).toString());
	}

	static void clickRow(ListView rows, String hint) throws Exception {
		int k = 0;
		while (!hint.equals(((ValueOption) rows.getAdapter().getItem(k)).hint)) k++;
		// Scrolls the row into view so it has a child view and clicks it by its offset from the
		// first visible row; scrolling back to 0 keeps later child lookups aligned.
		rows.setSelection(k);
		idle();
		rows.performItemClick(rows.getChildAt(k - rows.getFirstVisiblePosition()), k, k);
		rows.setSelection(0);
		idle();
	}

	@Test
	public void tapOnItemOpensItsEditor() throws Exception {
		ShelfItems a = openShelf("Books");
		tap(a, 1);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(dune, android.content.ContentUris.parseId(edit.getData()));
		// The edit uri ends with the item's id; with the provider's type added the manifest
		// matches it to the editor.
		edit.setDataAndType(edit.getData(), cr.getType(edit.getData()));
		assertEquals(ShelfItemEdit.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(edit, 0).activityInfo.name);
	}

	@Test
	public void subShelfShowsAsRowAndOpens() throws Exception {
		shelf("Books/Poems");
		item("Odes", "Books/Poems");
		ShelfItems a = openShelf("Books");
		// A sub-shelf, named with a slash, is listed as the first row ahead of the items, and
		// tapping it opens its own list.
		assertEquals("[Books/Poems, Beowulf, Dune, Emma]", titles(a).toString());
		tap(a, 0);
		ShelfItemsActivity sub = (ShelfItemsActivity) open(ShelfItems.class, shadowOf(a).getNextStartedActivity());
		assertEquals("[Odes]", titles(sub).toString());
	}

	@Test
	public void deletesSelectedItems() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 0);
		// The long press on row 0 starts selection and the tap adds row 2, so the delete covers
		// both.
		tap(a, 2);
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuDelete));
		ok("Delete items: selected");
		assertEquals("[Dune]", titles(a).toString());
		// Only one item is left in the whole provider.
		assertEquals(1, cr.query(ShelfContentProvider.itemUri, null, null, null, null).getCount());
	}

	@Test
	public void movesSelectedItemsToAnotherShelf() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 0);
		tap(a, 1);
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuMoveShelf));
		AlertDialog d = dialog("Set shelf: selected");
		ListView shelves = d.getListView();
		int k = 0;
		while (!"Games".equals(shelves.getItemAtPosition(k).toString())) k++;
		// The shelf dialog is a checkable list; the target shelf is checked before OK.
		shelves.setItemChecked(k, true);
		ok("Set shelf: selected");
		assertEquals("[Emma]", titles(a).toString());
		assertEquals("Games", value(dune, 1));
		assertEquals("Games", value(beowulf, 1));
	}

	@Test
	public void tagsSelectedItemsOnAndOff() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 0);
		tap(a, 1);
		// The group 2 entry with id 7 sets kind 7 on both selected items; the group 1 entry with
		// the same id clears it again.
		a.onOptionsItemSelected(menuEntry(a, 2, 7));
		idle();
		assertEquals("1", value(beowulf, 7));
		assertEquals("1", value(dune, 7));
		press(a, 1);
		a.onOptionsItemSelected(menuEntry(a, 1, 7));
		idle();
		// A cleared value may be stored as empty or as 0.
		assertTrue(TextUtils.isEmpty(value(dune, 7)) || "0".equals(value(dune, 7)));
	}

	@Test
	public void lendsSelectedItemAndTakesItBack() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 1);
		a.onOptionsItemSelected(menuEntry(a, 4, 21));
		// The group 4 entry with id 21 opens the collection dialog, whose neutral button asks for
		// a new name that becomes the item's kind 21 value; the group 3 entry clears it.
		dialog("Move to collection: Dune").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		answerText("Search: Dune", "Ann");
		assertEquals("Ann", value(dune, 21));
		press(a, 1);
		a.onOptionsItemSelected(menuEntry(a, 3, 21));
		idle();
		assertTrue(TextUtils.isEmpty(value(dune, 21)));
		// with nothing selected: Loans, "Lent out", "New…", a borrower, then the item's code is scanned
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuLoanOut));
		dialog("Move to collection").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		answerText("Search", "Alice");
		// With nothing selected, the name is chosen first and then the scanned code finds the
		// item; taking it back works by the same scan.
		scan(a, "9780441013593");
		assertEquals("Alice", value(dune, 21));
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuLoanIn));
		idle();
		scan(a, "9780441013593");
		assertTrue(TextUtils.isEmpty(value(dune, 21)));
	}

	@Test
	public void copiesSelectedItemUnderNewTitle() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 1);
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuRename));
		// Renaming a selected item makes a copy under the new title: the original stays, and the
		// copy keeps the other field values.
		answerText("Rename", "Dune Messiah");
		assertEquals("[Beowulf, Dune, Dune Messiah, Emma]", titles(a).toString());
		Cursor c = a.cursorAdapter.getCursor();
		c.moveToPosition(2);
		assertEquals("Herbert", value(c.getLong(c.getColumnIndex("_id")), 15));
	}

	@Test
	public void bulkUpdateWritesFieldOfEachSelectedItem() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 0);
		tap(a, 2);
		// The update handler receives the action button view tagged UPDATE.
		a.action_button_clicked(tagged("UPDATE"));
		pickLabel("Update", "Set a field");
		pickLabel("Replace values in field", "Price");
		answerText("Set Price", "9.99");
		// The update runs in the background, so the loop idles up to 50 times until the value
		// appears; the unselected item stays without a price.
		for (int k = 0; k < 50 && !"9.99".equals(value(emma, 30)); k++) idle();
		assertEquals("9.99", value(emma, 30));
		assertEquals("9.99", value(beowulf, 30));
		assertNull(value(dune, 30));
	}

	@Test
	public void bulkUpdateSetsListFieldToValuePickedFromItsList() throws Exception {
		ShelfItems a = openShelf("Books");
		press(a, 0);
		tap(a, 2);
		a.action_button_clicked(tagged("UPDATE"));
		pickLabel("Update", "Set a field");
		pickLabel("Replace values in field", "Contributor");
		// The list field offers existing values, and the one picked and confirmed is written to
		// both selected items.
		pickLabel("Choose Set Contributor", "Herbert");
		ok("Choose Set Contributor");
		for (int k = 0; k < 50 && !"Herbert".equals(value(beowulf, 15)); k++) idle();
		assertEquals("Herbert", value(beowulf, 15));
		assertEquals("Herbert", value(emma, 15));
	}

	@Test
	public void randomOrderRefreshAndShare() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuRandom));
		idle();
		// Random order sets filterRandom but keeps the same rows; a refresh then picks up the item
		// added after the list opened.
		assertTrue(a.filterRandom);
		assertEquals(3, titles(a).size());
		item("Ulysses", "Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuRefresh));
		idle();
		assertEquals(4, titles(a).size());
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuShare));
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ExportAssign.class.getName(), share.getComponent().getClassName());
		// Sharing opens the export screen with the shelf's id.
		assertEquals(books, share.getLongExtra("shelfid", 0));
	}

	@Test
	public void exportButtonOpensTheExportOrTheImportScreen() throws Exception {
		ShelfItems a = openShelf("Books");
		a.action_button_clicked(tagged("EXPORT"));
		pickLabel("Export or import?", "Export");
		Intent export = shadowOf(a).getNextStartedActivity();
		assertEquals(ExportAssign.class.getName(), export.getComponent().getClassName());
		assertEquals(books, export.getLongExtra("shelfid", 0));
		a.action_button_clicked(tagged("EXPORT"));
		pickLabel("Export or import?", "Import");
		assertEquals(ImportAssign.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void filterScreenFindsItemsByFieldValueAndSavesFavourite() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFilter));
		pickLabel("Filter", "Field value");
		pickLabel("Choose a field", "Code");
		answerText("Enter Code", "9780441013593");
		// The filter screen opens on the intent built from the three dialogs and finds the single
		// item whose code matches.
		ShelfItemFilter f = (ShelfItemFilter) open(ShelfItemFilter.class, shadowOf(a).getNextStartedActivity());
		assertEquals("[Dune]", titles(f).toString());
		f.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFavouriteAdd));
		FavoriteSpec saved = ShelfSettings.getFavourite(f, 0);
		assertEquals(2, saved.screen);
		// The favourite records screen 2, filter type 11, which is the code field's kind, and the
		// query that was entered.
		assertEquals(11, saved.filterType);
		assertEquals("9780441013593", saved.query);
	}

	@Test
	public void filterByTagFindsTaggedOrUntaggedItems() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFilter));
		pickLabel("Filter", "Owned");
		// Owned finds the item whose kind 7 value is 1; Not Owned finds the two that have no value
		// there.
		assertEquals("[Emma]", titles((ShelfItemFilter) open(ShelfItemFilter.class, shadowOf(a).getNextStartedActivity())).toString());
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuFilter));
		pickLabel("Filter", "Not Owned");
		assertEquals("[Beowulf, Dune]", titles((ShelfItemFilter) open(ShelfItemFilter.class, shadowOf(a).getNextStartedActivity())).toString());
	}

	@Test
	public void searchScreenFindsItemsAndSaysWhenNone() throws Exception {
		ShelfItems a = openShelf("Books");
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSearch));
		ShelfItemSearch s = (ShelfItemSearch) open(ShelfItemSearch.class, shadowOf(a).getNextStartedActivity());
		answerText("Search", "herbert");
		// The search ignores case; a query with no match shows the empty view with its text.
		assertEquals("[Dune]", titles(s).toString());
		ShelfItemSearch none = (ShelfItemSearch) open(ShelfItemSearch.class, new Intent(s, ShelfItemSearch.class).putExtra("query", "zzz"));
		assertEquals(0, titles(none).size());
		TextView empty = (TextView) none.findViewById(ResourceIds.emptyView);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No results", empty.getText().toString());
	}

	@Test
	public void searchPopupSelectReturnsPickedTitles() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShelfItemSearchPopupSelect.class)
				.putExtra("query", "e").putExtra("column_id", 30).putExtra("modified", new String[]{"Emma"});
		ShelfItemSearchPopupSelect p = (ShelfItemSearchPopupSelect) open(ShelfItemSearchPopupSelect.class, i);
		List<String> found = titles(p);
		tap(p, found.indexOf("Dune"));
		tap(p, found.indexOf("Emma"));
		p.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertEquals(10206, shadowOf(p).getResultCode());
		// Titles in the modified extra come back as already chosen: tapping both shown titles
		// returns only the one not in that list, under the result code this test expects.
		assertArrayEquals(new String[]{"Dune"}, shadowOf(p).getResultIntent().getStringArrayExtra("search_value"));
	}

	@Test
	public void searchesByContributorOfSelectedItem() throws Exception {
		item("Children of Dune", "Games", 15, "Herbert");
		ShelfItems a = openShelf("Books");
		press(a, 1);
		a.onOptionsItemSelected(new RoboMenuItem(ResourceIds.menuSearchContributor));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("Herbert", i.getStringExtra("query"));
		// The query is the selected item's kind 15 value, and the results include a matching item
		// from the other shelf.
		assertEquals("[Children of Dune, Dune]", titles((ShelfItemSearchPopupView) open(ShelfItemSearchPopupView.class, i)).toString());
	}

	@Test
	public void selectionSurvivesRestart() throws Exception {
		ShelfList s = openList();
		shadowOf(listView(s)).performItemClick(0);
		org.robolectric.android.controller.ActivityController<ShelfItems> c = Robolectric.buildActivity(ShelfItems.class, shadowOf(s).getNextStartedActivity()).setup();
		idle();
		press(c.get(), 2);
		// Recreating the activity keeps selection mode, the selected position and the rows.
		c.recreate();
		idle();
		ShelfItems again = c.get();
		assertTrue(again.inMultiMode);
		assertEquals("[2]", again.selectedPositions.toString());
		assertEquals("[Beowulf, Dune, Emma]", titles(again).toString());
		org.robolectric.android.controller.ActivityController<ShelfList> lc = listController();
		longPress(listView(lc.get()), 1);
		// The shelf list keeps its selected ids as a comma-wrapped string, and its rows keep their
		// counts.
		lc.recreate();
		idle();
		assertTrue(lc.get().inMultiMode);
		assertEquals("," + games + ",", lc.get().selectedIds.toString());
		assertEquals("[Books=3, Games=0]", rows(listView(lc.get())).toString());
	}
}
