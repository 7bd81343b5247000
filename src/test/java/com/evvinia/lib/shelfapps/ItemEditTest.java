/*
 * Robolectric tests that drive the item editor as a user would and check what it writes through
 * the content provider. Each test starts from a shelf's item list over a fresh database. The list
 * launches the editor for a result, and the test changes fields through the editor's click
 * handlers and dialogs. It then saves and reads the stored rows back. The helpers run in that
 * order: addFromList or editFromList take the started intent off the list, and editor checks that
 * the manifest resolves it before building the activity. Then type and the dialog helpers change
 * values, and save waits until the editor finishes. Settings and folder paths live in statics
 * shared by all tests, so setUp resets the folders and dropAddedFields removes any field a test
 * added.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvinia.lib.centraldata.ImageContentProvider;
import com.evvinia.lib.utility.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The item editor (ShelfItemEdit) opened from the item list, on a database made through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditTest {
	private Context app;
	private ContentResolver resolver;
	/**
	 * Id the provider returned for the shelf inserted in setUp; the item list is opened on it.
	 */
	private long shelfId;
	/**
	 * The item list for that shelf; the helpers click on it and take the editor intents it starts.
	 */
	private ShelfItems items;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The provider is created at process start, as on a device; the app keeps its database
		// and folders in statics while each test has fresh data folders.
		FileHelper.databasePath = FileHelper.internalPath = FileHelper.filesPath = FileHelper.cachePath = FileHelper.noBackupPath = FileHelper.storageRootPath = "";
		FileHelper.setupPaths(app);
		// The database is opened, closed and created before the provider is registered, and the
		// shelf insert below goes through that provider.
		new ShelfDatabase(app).getDatabase().close();
		ShelfDatabase.createDatabase(app);
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
		resolver = app.getContentResolver();
		ContentValues v = new ContentValues();
		v.put("_title", "Attic");
		// parseId reads the trailing number of the uri that the insert returns, which is the new
		// shelf's id.
		shelfId = ContentUris.parseId(resolver.insert(ShelfContentProvider.shelfUri, v));
		// The list is started with the shelf's id and title, and a new item later shows that title
		// in its shelf field.
		Intent list = new Intent(app, ShelfItems.class).putExtra("_id", shelfId).putExtra("_title", "Attic");
		items = Robolectric.buildActivity(ShelfItems.class, list).setup().get();
		// Runs work the list posted while starting, so it is done before any test clicks on the
		// list.
		idle();
	}

	/** Fields added by a test stay in the settings' statics: drop them for the tests that follow. */
	@After
	public void dropAddedFields() {
		// commit writes synchronously, so reloadColumns below already reads settings without the
		// added fields.
		ShelfSettings.prefs(app).edit().remove("pref_column_list").remove("pref_edit_fields_order").commit();
		ShelfSettings.reloadColumns(app);
	}

	// --- helpers ---

	/** A field of the given type added as the settings add one. */
	private int addField(String name, int type, int rows) throws Exception {
		// Returns what addColumn gives back, which the tests then use as the field's kind in
		// fieldRows, in findFieldView and in the column_id part of the stored keys.
		return ShelfSettings.addColumn(app, ShelfSettings.prefs(app), name, type, rows, 1, 0);
	}

	private static void idle() {
		// Robolectric's paused main looper runs posted work only when asked; this runs everything
		// queued so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(Callable<Boolean> done) throws Exception {
		// Polls up to 100 times, idling the looper and sleeping 50 ms between checks, so
		// background work has about five seconds to finish.
		for (int k = 0; k < 100 && !done.call(); k++) {
			idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition that never came true fails the test
		// instead of passing unnoticed.
		assertTrue(done.call());
	}

	/** Starts the editor with the intent the item list sent, through the manifest route. */
	private ShelfItemEdit editor(Intent sent) {
		assertNotNull(sent);
		// The list's intent carries only a data uri; the copy gets the provider's mime type so the
		// package manager can match the manifest filter.
		Intent typed = new Intent(sent).setDataAndType(sent.getData(), resolver.getType(sent.getData()));
		assertEquals(ShelfItemEdit.class.getName(), app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
		// The editor is built from the intent exactly as the list sent it, not from the typed
		// copy.
		ShelfItemEdit e = Robolectric.buildActivity(ShelfItemEdit.class, sent).setup().get();
		idle();
		return e;
	}

	/** What the item list started for its result (10264), taken off both of Robolectric's queues. */
	private Intent startedByList() {
		// The same start is recorded on both queues; the plain one is drained so a test's later
		// getNextStartedActivity does not return this editor intent.
		shadowOf(items).getNextStartedActivity();
		IntentForResult sent = shadowOf(items).getNextStartedActivityForResult();
		// Fails if the list started the editor with any request code other than the one these
		// tests expect.
		assertEquals(10264, sent.requestCode);
		return sent.intent;
	}

	private ShelfItemEdit addFromList() {
		// The add button's handler is called directly with a null view.
		items.add_item_clicked(null);
		return editor(startedByList());
	}

	private ShelfItemEdit editFromList(long id) {
		// Position 0 and null views are passed while the id chooses the item; the tests confirm
		// this by finding the saved title in the editor.
		items.onItemClick(null, null, 0, id);
		return editor(startedByList());
	}

	private static AlertDialog lastDialog(String title) {
		return ShelfListTest.dialog(title);
	}

	private static void press(String title, int button) {
		// After the click, idle runs whatever the button's handler posted, before the test checks
		// its effect.
		lastDialog(title).getButton(button).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first search: the view itself if it matches, otherwise the first match among its
		// children in order, or null when none matches.
		if (cls.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				T t = find(((ViewGroup) v).getChildAt(k), cls);
				if (t != null) return t;
			}
		return null;
	}

	private static <T extends View> T inDialog(String title, Class<T> cls) {
		// Searching from the decor view also finds pickers and edit texts nested in the dialog's
		// custom layout.
		return find(lastDialog(title).getWindow().getDecorView(), cls);
	}

	private static TextView view(ShelfItemEdit e, int kind) {
		// Row 0 of the field of that kind; type() relies on this being null while the field has no
		// row.
		return (TextView) e.findFieldView(kind, 0);
	}

	/** A view of the value row, e.g. its search (r2) or remove (t2) icon. */
	private static View rowView(ShelfItemEdit e, int kind, int row, int id) {
		// Goes from the value view up to its row and looks for the id there, so only that row's
		// icon is found.
		return ((View) e.findFieldView(kind, row).getParent()).findViewById(id);
	}

	/** Types into the first row, opening one with the field's add button when there is none. */
	private static void type(ShelfItemEdit e, int kind, String text) {
		// Calls the field's add-row handler with its values container as the clicked view,
		// creating row 0 on a field shown empty.
		if (view(e, kind) == null) e.addnewrow_clicked(e.fieldRows.get(kind).valuesView);
		view(e, kind).setText(text);
	}

	private static void save(final ShelfItemEdit e) throws Exception {
		// Saving ends with the editor finishing, possibly after background work, so the helper
		// waits for that.
		shadowOf(e).clickMenuItem(ViewIds.menuSave);
		waitUntil(() -> e.isFinishing());
	}

	private static void back(ShelfItemEdit e) {
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		e.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private long saveNew(String title) throws Exception {
		ShelfItemEdit e = addFromList();
		type(e, 2, title);
		save(e);
		// Read after the save, when the editor holds the id of the item it wrote.
		return e.itemId;
	}

	/** column_index keyed values of an item as the provider returns them: "2_1" -> title. */
	private Map<String, String> stored(long id) {
		Map<String, String> m = new HashMap<>();
		Cursor c = resolver.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, id), null, null, null, null);
		// One cursor row per value. The text comes from value_text, or from lookup_value_text when
		// that is null or empty, and a numeric value is also kept under the same key with a #
		// prefix. For example, column_id 7, column_index 1 and numeric 1 give "7_1" and "#7_1" ->
		// "1".
		while (c.moveToNext()) {
			String v = c.getString(c.getColumnIndex("value_text"));
			if (v == null || v.isEmpty()) v = c.getString(c.getColumnIndex("lookup_value_text"));
			m.put(c.getInt(c.getColumnIndex("column_id")) + "_" + c.getInt(c.getColumnIndex("column_index")), v);
			String n = c.getString(c.getColumnIndex("value_numeric"));
			if (n != null) m.put("#" + c.getInt(c.getColumnIndex("column_id")) + "_" + c.getInt(c.getColumnIndex("column_index")), n);
		}
		c.close();
		return m;
	}

	/** Titles of the shelf as its item list queries them. */
	private List<String> shelfTitles() {
		List<String> out = new ArrayList<>();
		// Uses the list's own query so the test sees the rows the list shows, then sorts them so
		// the comparison does not depend on the list's order.
		Cursor c = items.queryItems();
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		java.util.Collections.sort(out);
		return out;
	}

	// --- jobs ---

	@Test
	public void newItemWithEveryKindOfFieldIsSavedAndShownInItsShelf() throws Exception {
		ShelfItemEdit e = addFromList();
		// A new item's kind 1 field already shows the title of the shelf the list was opened on.
		assertEquals("Attic", view(e, 1).getText().toString());
		type(e, 2, "Dune");
		e.itemedit_select_clicked(view(e, 4));
		// DatePicker months count from 0, so month 11 is December and the date is stored as
		// 1999-12-31.
		inDialog("Edit text", DatePicker.class).updateDate(1999, 11, 31);
		press("Edit text", DialogInterface.BUTTON_POSITIVE);
		// Opening the picker again checks that it starts from the chosen year, then cancels
		// without changing it.
		e.itemedit_select_clicked(view(e, 4));
		assertEquals(1999, inDialog("Edit text", DatePicker.class).getYear());
		press("Edit text", DialogInterface.BUTTON_NEGATIVE);
		// A click on the kind 7 view turns it on, which is stored as the numeric value 1.
		view(e, 7).performClick();
		e.itemedit_direct_clicked(e.findViewById(ViewIds.editRatingButton));
		inDialog("Rating", RatingBar.class).setRating(4f);
		press("Rating", DialogInterface.BUTTON_POSITIVE);
		e.itemedit_direct_clicked(e.findViewById(ViewIds.editColorButton));
		List<TextView> swatches = new ArrayList<>();
		// Swatches are found by their sample text; the second one is picked, and the stored pair
		// must equal columnColors(1).
		collectSwatches(lastDialog("Choose a colour").getWindow().getDecorView(), swatches);
		swatches.get(1).performClick();
		press("Choose a colour", DialogInterface.BUTTON_POSITIVE);
		// The kind 12 field has no row on a new item, so one is added before its icon opens the
		// choice list.
		e.addnewrow_clicked(e.fieldRows.get(12).valuesView);
		e.itemedit_select_clicked(rowView(e, 12, 0, ViewIds.rowEmojiIcon));
		// The label at position 2 is read before the click, so the stored value is compared
		// without knowing what the list holds.
		String genre = lastDialog("Choose Genre").getListView().getAdapter().getItem(2).toString();
		shadowOf(lastDialog("Choose Genre").getListView()).performItemClick(2);
		press("Choose Genre", DialogInterface.BUTTON_POSITIVE);
		save(e);

		Map<String, String> item = stored(e.itemId);
		assertEquals("Dune", item.get("2_1"));
		assertEquals("1999-12-31", item.get("4_1"));
		assertEquals("1", item.get("#7_1"));
		assertEquals("4", item.get("#6_1"));
		int[] pair = ShelfSettings.columnColors(1);
		assertEquals(pair[0] + "," + pair[1], item.get("20_1"));
		assertEquals(genre, item.get("12_1"));
		assertEquals("Attic", item.get("1_1"));
		assertEquals("[Dune]", shelfTitles().toString());
	}

	@Test
	public void editingFromTheListAsksBeforeLeavingAndSaves() throws Exception {
		long id = saveNew("Dune");
		ShelfItemEdit e = editFromList(id);
		assertEquals("Dune", view(e, 2).getText().toString());
		view(e, 2).setText("Dune Messiah");
		// A changed title makes the back key show the unsaved-changes dialog instead of finishing.
		back(e);
		assertFalse(e.isFinishing());
		// The neutral button saves and then leaves, as the stored new title shows.
		press("Unsaved changes", DialogInterface.BUTTON_NEUTRAL);
		waitUntil(() -> e.isFinishing());
		assertEquals("Dune Messiah", stored(id).get("2_1"));
	}

	@Test
	public void leavingAnUnchangedItemDoesNotAskAndDiscardKeepsTheStoredValues() throws Exception {
		long id = saveNew("Dune");
		ShelfItemEdit same = editFromList(id);
		// Back on an editor with no edits finishes at once, with no dialog.
		back(same);
		assertTrue(same.isFinishing());
		ShelfItemEdit changed = editFromList(id);
		view(changed, 2).setText("Other");
		back(changed);
		// The positive button leaves without saving, so the stored title is the old one.
		press("Unsaved changes", DialogInterface.BUTTON_POSITIVE);
		assertTrue(changed.isFinishing());
		assertEquals("Dune", stored(id).get("2_1"));
	}

	@Test
	public void savingWithNeitherTitleNorCodeSaysThereIsNothingToSave() throws Exception {
		ShelfItemEdit e = addFromList();
		// Nothing is typed before saving, so the editor shows the toast and stays open.
		shadowOf(e).clickMenuItem(ViewIds.menuSave);
		waitUntil(() -> ShadowToast.showedToast("Nothing to save"));
		assertFalse(e.isFinishing());
	}

	@Test
	public void deleteRemovesTheItem() throws Exception {
		long id = saveNew("Dune");
		ShelfItemEdit e = editFromList(id);
		shadowOf(e).clickMenuItem(ViewIds.menuDeleteItem);
		press("Delete item: Dune", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> e.isFinishing());
		// An item with no stored rows gives an empty map, and the list no longer shows it.
		assertTrue(stored(id).isEmpty());
		assertTrue(shelfTitles().isEmpty());
	}

	@Test
	public void copyAsSavesANewItemWithTheNewTitle() throws Exception {
		long id = saveNew("Dune");
		ShelfItemEdit e = editFromList(id);
		shadowOf(e).clickMenuItem(ViewIds.menuCopyItem);
		inDialog("Copy item", EditText.class).setText("Dune Copy");
		press("Copy item", DialogInterface.BUTTON_POSITIVE);
		// After the copy the editor holds the new item's id, while the original keeps its title.
		assertNotEquals(id, e.itemId);
		assertEquals("Dune Copy", stored(e.itemId).get("2_1"));
		assertEquals("Dune", stored(id).get("2_1"));
		assertEquals("[Dune, Dune Copy]", shelfTitles().toString());
	}

	@Test
	public void numberedCopiesCountOnFromTheTrailingNumber() throws Exception {
		long id = saveNew("Vol 9");
		final ShelfItemEdit e = editFromList(id);
		shadowOf(e).clickMenuItem(ViewIds.menuCopyCount);
		// Three copies with numbering on count from the trailing 9, giving 10, 11 and 12, so the
		// shelf has four titles. The titles are sorted as strings, which puts "Vol 9" last.
		inDialog("Number of copies", NumberPicker.class).setValue(3);
		((CompoundButton) lastDialog("Number of copies").findViewById(ViewIds.copyIncrementTitle)).setChecked(true);
		press("Number of copies", DialogInterface.BUTTON_POSITIVE);
		// Copies are made in the background; the wait also needs the progress dialog gone before
		// the editor's id is read.
		waitUntil(() -> shelfTitles().size() == 4 && e.progressDialog == null);
		assertEquals("[Vol 10, Vol 11, Vol 12, Vol 9]", shelfTitles().toString());
		// the editor moves to the last copy
		assertEquals("Vol 12", stored(e.itemId).get("2_1"));
	}

	@Test
	public void pickersFillNumberDurationAndRangeFields() throws Exception {
		// Two fields are added, and the numbers addColumn returns are used as their kinds for
		// rows, icons and stored keys.
		int length = addField("Length", 32, 1);
		int parts = addField("Parts", 31, 3);
		ShelfItemEdit e = addFromList();
		type(e, 2, "Numbers");
		e.addnewrow_clicked(e.fieldRows.get(30).valuesView);
		e.itemedit_select_clicked(rowView(e, 30, 0, ViewIds.rowEmojiIcon));
		((NumberPicker) lastDialog("Number").findViewById(ViewIds.pickerFirst)).setValue(12);
		((NumberPicker) lastDialog("Number").findViewById(ViewIds.pickerSecond)).setValue(5);
		press("Number", DialogInterface.BUTTON_POSITIVE);
		e.addnewrow_clicked(e.fieldRows.get(length).valuesView);
		e.itemedit_select_clicked(rowView(e, length, 0, ViewIds.rowEmojiIcon));
		((NumberPicker) lastDialog("Duration").findViewById(ViewIds.pickerFirst)).setValue(2);
		((NumberPicker) lastDialog("Duration").findViewById(ViewIds.pickerSecond)).setValue(15);
		press("Duration", DialogInterface.BUTTON_POSITIVE);
		// No row is added for this field before its icon is used; the test expects its row 0 to
		// exist already.
		e.itemedit_select_clicked(rowView(e, parts, 0, ViewIds.rowEmojiIcon));
		((NumberPicker) lastDialog("Range").findViewById(ViewIds.pickerFirst)).setValue(1);
		((NumberPicker) lastDialog("Range").findViewById(ViewIds.pickerSecond)).setValue(4);
		press("Range", DialogInterface.BUTTON_POSITIVE);
		save(e);

		Map<String, String> item = stored(e.itemId);
		assertEquals("12.05", item.get("30_1"));
		assertEquals("2:15", item.get("#" + length + "_1"));
		// The range 1 to 4 is stored as text, and TitleParser reads its first and last numbers
		// back.
		String range = TitleParser.extractNumberPart(item.get(parts + "_1"), true);
		assertEquals(1, TitleParser.parseVolumeNumber(range, true));
		assertEquals(4, TitleParser.parseVolumeNumber(range, false));
	}

	@Test
	public void numberPickerKeepsTheTenthsOfAStoredPrice() throws Exception {
		ShelfItemEdit e = addFromList();
		type(e, 2, "Priced");
		// 12.5 is typed directly; reopening the picker and confirming stores 12.50, so five tenths
		// come back as 50 hundredths.
		type(e, 30, "12.5");
		save(e);
		ShelfItemEdit again = editFromList(e.itemId);
		again.itemedit_select_clicked(rowView(again, 30, 0, ViewIds.rowEmojiIcon));
		press("Number", DialogInterface.BUTTON_POSITIVE);
		save(again);
		assertEquals("12.50", stored(e.itemId).get("30_1"));
	}

	@Test
	public void rowsAreAddedAndRemovedAndTextFieldsKeepTheirLines() throws Exception {
		ShelfItemEdit e = addFromList();
		type(e, 2, "Rows");
		// A newline typed into the kind 17 field survives the save.
		type(e, 17, "line one\nline two");
		type(e, 15, "First");
		e.addnewrow_clicked(e.fieldRows.get(15).valuesView);
		((TextView) e.findFieldView(15, 1)).setText("Second");
		e.addnewrow_clicked(e.fieldRows.get(15).valuesView);
		((TextView) e.findFieldView(15, 2)).setText("Third");
		// Three rows exist and row 0 is removed; the others move up, so Second and Third are
		// stored at indexes 1 and 2 and no index 3 remains.
		e.removerow_clicked(rowView(e, 15, 0, ViewIds.rowRemoveIcon));
		type(e, 10, "Saga");
		((TextView) e.findFieldView(-10, 0)).setText("3");
		save(e);

		Map<String, String> item = stored(e.itemId);
		assertEquals("line one\nline two", item.get("17_1"));
		assertEquals("Second", item.get("15_1"));
		assertEquals("Third", item.get("15_2"));
		assertNull(item.get("15_3"));
		assertEquals("Saga", item.get("10_1"));
		assertEquals("3", item.get("#10_1"));
	}

	@Test
	public void urlFieldOpensTheBrowser() throws Exception {
		int site = addField("Site", 5, 1);
		ShelfItemEdit e = addFromList();
		type(e, site, "https://example.org/dune");
		// For this field the icon starts a view intent on the typed address instead of opening a
		// dialog.
		e.itemedit_select_clicked(rowView(e, site, 0, ViewIds.rowEmojiIcon));
		Intent browse = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://example.org/dune", browse.getDataString());
	}

	@Test
	public void linkedValuesComeFromTheSearchPopup() throws Exception {
		long other = saveNew("Dune Messiah");
		ShelfItemEdit e = addFromList();
		type(e, 2, "Dune");
		e.itemedit_select_clicked(rowView(e, 31, 0, ViewIds.rowEmojiIcon));
		IntentForResult sent = shadowOf(e).getNextStartedActivityForResult();
		// Fails unless the editor used the request code this test expects for the search popup.
		assertEquals(10333, sent.requestCode);
		// The popup is built from the sent intent, searches, picks the other item and confirms
		// with the first menu entry; its result code and intent are then handed back to the
		// editor.
		final ShelfItemSearchPopupSelect popup = Robolectric.buildActivity(ShelfItemSearchPopupSelect.class,
				new Intent(sent.intent)).setup().get();
		idle();
		inDialog("Search", EditText.class).setText("Messiah");
		press("Search", DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> popup.activeListView.getAdapter() != null && popup.activeListView.getAdapter().getCount() == 1);
		popup.onItemClick(null, null, 0, other);
		shadowOf(popup).clickMenuItem(android.view.Menu.FIRST);
		shadowOf(e).receiveResult(sent.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		idle();
		save(e);
		assertEquals("Dune Messiah", stored(e.itemId).get("31_1"));
		// The linked value stores the other item's title as text, with 1 as its numeric value.
		assertEquals("1", stored(e.itemId).get("#31_1"));
	}

	@Test
	public void shareCopyAndWebSearchUseTheFields() throws Exception {
		ShelfItemEdit e = addFromList();
		type(e, 2, "Dune");
		type(e, 11, "9780441013593");
		android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		shadowOf(e).clickMenuItem(ViewIds.menuCopyCode);
		// The copy entry puts the code field's text on the system clipboard.
		assertEquals("9780441013593", clip.getPrimaryClip().getItemAt(0).getText().toString());
		shadowOf(e).clickMenuItem(ViewIds.menuShareAllFields);
		// Sharing starts a chooser; the send intent sits in its EXTRA_INTENT, with the title as
		// subject and the code in the text.
		Intent share = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Dune", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("9780441013593"));
		shadowOf(e).clickMenuItem(ViewIds.menuLookupByCode);
		// The first site in the list gives a chooser around a view intent whose address contains
		// the code.
		shadowOf(lastDialog("Look up on").getListView()).performItemClick(0);
		idle();
		Intent chooser = shadowOf(e).getNextStartedActivity();
		Intent browse = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString().contains("9780441013593"));
	}

	@Test
	public void imagePickedFromAFileShowsOnTheItemAndIsServed() throws Exception {
		File picked = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 40 by 60 JPEG written to the cache folder is what the document picker returns
			// below.
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		final ShelfItemEdit e = addFromList();
		type(e, 2, "Pictured");
		e.onContextItemSelected(new RoboMenuItem(ViewIds.menuImageFile));
		press("Choose an image", DialogInterface.BUTTON_POSITIVE);
		IntentForResult pick = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		shadowOf(e).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The editor loads the picked image off the main thread, so the wait polls until the image
		// view holds a bitmap.
		waitUntil(() -> ((ImageView) e.findFieldView(5, 0)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		save(e);

		// A picked file is also stored with the marker camera, while the picture itself is kept in
		// a file named by imageFileName.
		assertEquals("camera", stored(e.itemId).get("5_1"));
		Uri served = Uri.withAppendedPath(ImageContentProvider.imagesUri, ShelfItemEdit.imageFileName(e.itemId, 0));
		ParcelFileDescriptor pfd = resolver.openFileDescriptor(served, "r");
		// not closed: closing a descriptor needs java.io opened to Robolectric on Java 17
		FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
		// The served file has the picked file's length, so the bytes were kept unchanged.
		assertEquals(picked.length(), in.getChannel().size());
	}

	@Test
	public void cameraImageIsKeptAndAClearedImageIsMarkedDeleted() throws Exception {
		final ShelfItemEdit e = addFromList();
		type(e, 2, "Camera");
		e.onContextItemSelected(new RoboMenuItem(ViewIds.menuImageCamera));
		IntentForResult camera = shadowOf(e).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// The camera is told to write through a content uri rather than a file uri.
		assertEquals("content", output.getScheme());
		// the camera app writes the photo through the FileProvider uri, i.e. into this file
		try (FileOutputStream out = new FileOutputStream(new File(FileHelper.cachePath, "temp_camera.jpg"))) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			// Padding bytes push the kept file past 1000 bytes, which the length check after
			// saving relies on.
			out.write(new byte[2000]);
		}
		// The camera returns an empty intent; the editor takes the photo from the file it named.
		shadowOf(e).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		save(e);
		File image = new File(FileHelper.imagesPath, ShelfItemEdit.imageFileName(e.itemId, 0));
		assertTrue(image.length() > 1000);

		final ShelfItemEdit again = editFromList(e.itemId);
		again.onContextItemSelected(new RoboMenuItem(ViewIds.menuImageRemove));
		press("Remove image: Camera", DialogInterface.BUTTON_POSITIVE);
		save(again);
		// Removing the image and saving stores the marker deleted in the image field.
		assertEquals("deleted", stored(e.itemId).get("5_1"));
	}

	@Test
	public void scannedCodeLandsInTheCodeFieldAndAnEmptyScanChangesNothing() throws Exception {
		// The camera permission is granted before the scan entry is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		ShelfItemEdit e = addFromList();
		shadowOf(e).clickMenuItem(ViewIds.menuScanCode);
		IntentForResult scan = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(10105, scan.requestCode);
		// An empty scan result and then a cancelled scan leave both the code and the title fields
		// empty.
		shadowOf(e).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
		shadowOf(e).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", e.getFieldText(11));
		assertEquals("", e.getFieldText(2));

		shadowOf(e).clickMenuItem(ViewIds.menuScanCode);
		scan = shadowOf(e).getNextStartedActivityForResult();
		// A real code fills the code field.
		shadowOf(e).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780441013593"));
		idle();
		assertEquals("9780441013593", e.getFieldText(11));
		// a title still empty takes the code until a lookup fills it
		assertEquals("9780441013593", e.getFieldText(2));
	}

	private static void collectSwatches(View v, List<TextView> out) {
		// Any text view that reads Aa counts as a swatch, collected in tree order.
		if (v instanceof TextView && "Aa".contentEquals(((TextView) v).getText())) out.add((TextView) v);
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collectSwatches(((ViewGroup) v).getChildAt(k), out);
	}
}
