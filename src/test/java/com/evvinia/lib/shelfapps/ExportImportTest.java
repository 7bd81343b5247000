/*
 * Robolectric tests that drive the shelf app's export wizard (ExportAssign) and import screen
 * (ImportAssign) through their real dialogs, then check the written files, the clipboard, the
 * share intent and the items read back from the content provider. setUp seeds one shelf "Books"
 * with three items, the first titled with quotes and a comma. Job tests export and then re-import
 * into a shelf "Imported" and compare item by item with assertItems. Rule tests call LineParser,
 * FileParser and ImportTasks.readImportFile directly. Helpers must be called in order
 * (startExport, pick "Export", finishExport; openImport, startImport), with idle between steps.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
	ShelfList list;
	/**
	 * Set by startExport so finishExport can poll its exporting flag; null until a test starts an
	 * export.
	 */
	ExportAssign wizard;
	ContentResolver cr;

	@Before
	public void setUp() throws Exception {
		// each test has a fresh data folder, but the app keeps its database and folder paths in statics
		new ShelfDatabase(RuntimeEnvironment.getApplication()).getDatabase().close();
		FileHelper.internalPath = FileHelper.cachePath = FileHelper.filesPath = FileHelper.noBackupPath = "";
		FileHelper.storageRootPath = FileHelper.sdRootPath = FileHelper.databasePath = "";
		ShelfDatabase.createDatabase(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(ShelfContentProvider.class);
		list = Robolectric.buildActivity(ShelfList.class).setup().get();
		cr = list.getContentResolver();
		// The shelf row is keyed by _title, while each item names its shelf by text in column
		// (1,1), which fields() reads back as "1_1".
		cr.insert(ShelfContentProvider.shelfUri, values("_title", "Books"));
		// Three items with title (2,1), code (11,1) and two contributor occurrences (15,1) and
		// (15,2); item 1's title holds double quotes and a comma to exercise quoting.
		for (int i = 1; i <= 3; i++) {
			ContentValues v = new ContentValues();
			v.put(ColumnNames.columnName(1, 1), "Books");
			v.put(ColumnNames.columnName(2, 1), i == 1 ? "Say \"hi\", Joe" : "Title " + i);
			v.put(ColumnNames.columnName(11, 1), "code" + i);
			v.put(ColumnNames.columnName(15, 1), "Ann " + i);
			v.put(ColumnNames.columnName(15, 2), "Bob " + i);
			cr.insert(ShelfContentProvider.itemUri, v);
		}
		idle();
	}

	// ---- jobs

	@Test
	public void quotedCsvRoundTripWithImages() throws Exception {
		File pics = new File(FileHelper.cachePath, "pics");
		pics.mkdirs();
		Files.write(new File(pics, "1.jpg").toPath(), "image one".getBytes(StandardCharsets.UTF_8));
		// Picks 3 in "Export", 2 in "Export to" and 0 in "Row numbering"; the asserted name shows
		// this gives a quoted CSV file.
		File f = export(3, 2, 0);
		assertEquals("shelf_export.csv", f.getName());
		String[] lines = read(f).split("\n");
		// One header line plus three items; split drops the empty string after the final newline.
		assertEquals(4, lines.length);
		// Each field occurrence gets its own column, and Series.1.# is the number column that goes
		// with Series.1.
		assertTrue(lines[0].startsWith("\"Code\",\"Title\",\"Series.1\",\"Series.1.#\""));
		assertTrue(lines[0].contains("\"Contributor.1\",\"Contributor.2\""));
		assertTrue(lines[0].endsWith("\"_id_\""));
		// In quoted CSV the double quotes inside a value come out as single quotes, so the first
		// title reads back as "Say 'hi', Joe".
		assertTrue(lines[1].startsWith("\"code1\",\"Say 'hi', Joe\","));
		ImportAssign ia = openImport(f.getName());
		ia.findViewById(R.id.import_assign_images_button).performClick();
		// The images button starts a folder picker for result; answering RESULT_OK with the pics
		// folder lets the import find 1.jpg.
		Intent tree = shadowOf(ia).getNextStartedActivityForResult().intent;
		shadowOf(ia).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pics)));
		startImport(ia, "Imported", 2);
		assertEquals("3 items imported", ShadowToast.getTextOfLatestToast());
		assertItems("Imported", "Say 'hi', Joe");
		// itemIds is sorted, so position 3 is the first imported item; its image is copied under
		// its new id.
		assertEquals("image one", read(new File(FileHelper.imagesPath, itemIds().get(3) + ".jpg")));
	}

	@Test
	public void tabRoundTrip() throws Exception {
		File f = export(3, 2, 1);
		assertEquals("shelf_export.txt", f.getName());
		// Tab-separated output writes the title with its double quotes unchanged, unlike quoted
		// CSV.
		assertTrue(read(f).contains("\ncode1\tSay \"hi\", Joe\t"));
		importFile(f.getName(), "Imported", 2);
		assertItems("Imported", "Say \"hi\", Joe");
	}

	@Test
	public void xmlRoundTrip() throws Exception {
		File f = export(4, 2, 2);
		assertEquals("shelf_export.xml", f.getName());
		String xml = read(f);
		// XML writes each field's name followed on the next line by its id, 15 for the
		// contributor, and escapes quotes as &quot;.
		assertTrue(xml.contains("<name>Contributor</name>\n<id>15</id>"));
		assertTrue(xml.contains("<value>Say &quot;hi&quot;, Joe</value>"));
		importFile(f.getName(), "Imported", 2);
		assertItems("Imported", "Say \"hi\", Joe");
	}

	@Test
	public void plainCsvRoundTrip() throws Exception {
		File f = export(0, 2, 0);
		// Codes-only CSV is unquoted, one code per line under a "Code" header.
		assertEquals("Code\ncode1\ncode2\ncode3\n", read(f));
		importFile(f.getName(), "Imported", 2);
		List<Long> ids = itemIds();
		// Three seeded plus three imported items; position 5 is the last import, carrying code3
		// and shelf "Imported".
		assertEquals(6, ids.size());
		assertEquals("code3", fields(ids.get(5)).get("11_1"));
		assertEquals("Imported", fields(ids.get(5)).get("1_1"));
	}

	@Test
	public void customColumnsExport() throws Exception {
		ExportAssign ea = startExport();
		// Position 5 opens ExportColumnsSelect for result; the test builds that screen from the
		// started intent.
		pick("Export", 5);
		Intent in = shadowOf(ea).getNextStartedActivityForResult().intent;
		ExportColumnsSelect select = Robolectric.buildActivity(ExportColumnsSelect.class, in).setup().get();
		ExportColumnsSelect.FieldsAdapter adapter = select.adapter;
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			String label = adapter.getItem(i).hint;
			if (label.equals("Title") || label.equals("Contributor"))
				adapter.getView(i, null, select.listView2).findViewById(ResourceIds.checkBox).performClick();
		}
		idle();
		// Checking Title and Contributor stores their field numbers, 2 and 15, comma-joined in the
		// settings.
		assertEquals("2,15", ShelfSettings.customExportFields);
		// Returning RESULT_OK tells the wizard to continue with the custom columns just saved.
		shadowOf(ea).receiveResult(in, Activity.RESULT_OK, null);
		idle();
		finishExport(1, 2, 0);
		// Only the chosen columns are written, and Contributor expands to one column per
		// occurrence.
		assertTrue(read(new File(FileHelper.exportsPath, "shelf_export.csv"))
				.startsWith("\"Title\",\"Contributor.1\",\"Contributor.2\"\n\"Say 'hi', Joe\",\"Ann 1\",\"Bob 1\"\n"));
	}

	@Test
	public void clipboardExport() throws Exception {
		startExport();
		pick("Export", 3);
		// "Export to" 1 sends the output to the clipboard and "Row numbering" 1 makes it tab
		// separated, as the asserted text shows.
		finishExport(1, 1, 1);
		ClipboardManager clip = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
		String text = clip.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(text.startsWith("Code\tTitle\t"));
		assertTrue(text.contains("code3\tTitle 3\t"));
	}

	@Test
	public void emailExport() throws Exception {
		ExportAssign ea = startExport();
		pick("Export", 3);
		finishExport(1, 0, 0);
		// "Export to" 0 starts a chooser wrapping ACTION_SEND, whose stream Uri points at the file
		// also left in the exports folder.
		Intent chooser = shadowOf(ea).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(file.toString().endsWith("/shelf_export.csv"));
		assertTrue(read(new File(FileHelper.exportsPath, "shelf_export.csv")).contains("\"Title 2\""));
	}

	@Test
	public void cancelledFolderPickerEndsTheExport() throws Exception {
		ExportAssign ea = startExport();
		pick("Export", 3);
		// Layout 0 leads to an "Export folder" dialog whose positive button launches
		// ACTION_OPEN_DOCUMENT_TREE.
		pick("Layout of the export", 0);
		latest("Export folder").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent tree = shadowOf(ea).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
		// Cancelling the folder picker must close every wizard dialog and clear exportPending
		// rather than reopening a step.
		shadowOf(ea).receiveResult(tree, Activity.RESULT_CANCELED, null);
		idle();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			assertFalse("reopened: " + shadowOf((AlertDialog) d).getTitle(), d.isShowing());
		assertFalse(ea.exportPending);
	}

	@Test
	public void fileWithoutRowsImportsNothing() throws Exception {
		// Header only: the import shows a message, keeps start disabled and adds no items.
		write("empty.csv", "\"Title\",\"Code\"\n");
		ImportAssign ia = openImport("empty.csv");
		assertEquals("The file holds no items to import.", shadowOf(latest("The file holds no items to import.")).getMessage().toString());
		assertFalse(ia.findViewById(R.id.import_assign_start_button).isEnabled());
		assertItems("Imported");
	}

	@Test
	public void importCreatesMissingFields() throws Exception {
		// "Mood" matches no existing field, so the import must add one; the asserted kind is above
		// 100.
		write("moods.txt", "Title\tMood\nDune\tcalm\n");
		importFile("moods.txt", "Imported", 2);
		FieldInfo mood = null;
		// Scans the column order for the new label; the value lands under that kind with
		// occurrence 1.
		for (int id : ShelfSettings.columnOrder)
			if ("Mood".equals(ShelfSettings.columnInfo(id).label))
				mood = ShelfSettings.columnInfo(id);
		assertTrue(mood.kind > 100);
		assertEquals("calm", fields(itemIds().get(3)).get(mood.kind + "_1"));
	}

	// ---- rules

	@Test
	public void csvFieldsSplitAtSeparatorsOutsideQuotes() {
		// Quoted fields keep commas, a doubled quote becomes one quote, a quote not at field start
		// stays literal ("5\" disk"), and a trailing separator yields an empty last field; with
		// tab as separator, commas and quotes are plain text.
		assertArrayEquals(new String[]{"a, b", "say \"hi\"", "5\" disk", ""}, LineParser.splitFields("\"a, b\",\"say \"\"hi\"\"\",5\" disk,", ','));
		assertArrayEquals(new String[]{"a", "b \"c\", d"}, LineParser.splitFields("a\tb \"c\", d", '\t'));
	}

	@Test
	public void headersNameFieldsOccurrencesAndNumbers() {
		ImportJob job = new ImportJob();
		FileParser parser = new FileParser();
		parser.job = job;
		parser.csvMode = true;
		// A null return means success. Five header columns give four fields, because Author.1 and
		// Author.2 form one field whose index reaches 2; Series.2.# is numeric and, as source
		// column 3, points to the Series field as its base. The quoted value "A\nB" spans a
		// newline yet stays one value, so the cursor holds one row.
		assertNull(parser.parse(new InputSource(new StringReader("Title,Author.1,Author.2,Series.2.#,_id_\n\"A\nB\",x,y,3,7\n"))));
		assertEquals(4, job.fields.size());
		assertEquals("Author", job.fields.get(1).name);
		assertEquals(2, job.fields.get(1).index);
		assertTrue(job.fields.get(2).numeric);
		assertTrue(job.sourceFields.get(3).numeric);
		assertSame(job.fields.get(2), job.sourceFields.get(3).base);
		assertTrue(job.needsRefresh);
		assertEquals(1, job.cursor.getCount());
		job.cursor.moveToFirst();
		assertEquals("A\nB", job.cursor.getString(0));
		assertEquals("7", job.cursor.getString(4));
	}

	@Test
	public void fileTypeIsDetectedFromNameAndFirstLine() throws Exception {
		// Each row holds a file name, its content and the expected job.fileType; the last starts
		// with a byte order mark.
		String[][] files = {{"a.txt", "Title\tCode\n", "2"}, {"b.txt", "\"Title\",Code\n", "1"}, {"c.csv", "Title\n", "1"},
				{"d.txt", "Title: Dune # 2\n", "5"}, {"e.txt", "* Dune\n", "6"}, {"f.txt", "Dune\n", "4"},
				{"g.txt", "\uFEFF<xml><fields></fields><items></items></xml>\n", "3"}};
		for (String[] f : files) {
			write(f[0], f[1]);
			ImportJob job = new ImportJob();
			job.appContext = list;
			CopyProgress progress = new CopyProgress(0, 0, "", null);
			// The progress carries the current import generation, as the import screen's progress
			// would.
			progress.generation = ImportTasks.importGeneration;
			ImportTasks.readImportFile(FileHelper.exportsPath + f[0], job, progress, list);
			assertEquals(f[0], Integer.parseInt(f[2]), job.fileType);
			assertNull(f[0], job.error);
		}
	}

	// ---- helpers: the app's own screens, driven through their dialogs

	/** Export menu of the shelf list, export choice: the wizard ExportAssign opens on its first dialog. */
	ExportAssign startExport() throws Exception {
		// The export menu first asks "Export or import?"; position 0 starts ExportAssign, built
		// here from the started intent.
		shadowOf(list).clickMenuItem(ResourceIds.menuExport);
		pick("Export or import?", 0);
		Intent in = shadowOf(list).getNextStartedActivity();
		wizard = Robolectric.buildActivity(ExportAssign.class, in).setup().get();
		idle();
		return wizard;
	}

	/** The wizard's remaining dialogs: target, scope, file type, shelf Books, confirm; waits for the export. */
	void finishExport(int targetPick, int scopePick, int fileTypePick) throws Exception {
		// Reset so a later toast check sees only this export's toast.
		ShadowToast.reset();
		pick("Layout of the export", targetPick);
		pick("Export to", scopePick);
		pick("Row numbering", fileTypePick);
		// The shelf dialog must list Books first; it is checked, then confirmed.
		AlertDialog d = latest("Choose the shelves");
		assertEquals("Books", shadowOf(d).getItems()[0].toString());
		shadowOf(d).clickOnItem(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		latest("Confirm").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Polls up to 50 idle rounds, each sleeping at least 100 ms, until the wizard's exporting
		// flag clears.
		for (int k = 0; k < 50 && wizard.exporting; k++)
			idle();
	}

	/**
	 * A whole export to a file in the exports folder, "share" target with scope "file". Dialog positions:
	 * fields 0 codes, 1 titles, 2 code and title, 3 fixed columns, 4 settings order, 5 custom columns;
	 * scope 0 e-mail, 1 clipboard, 2 file; file type 0 quoted CSV, 1 tab separated, 2 XML.
	 */
	File export(int fieldsPick, int scopePick, int fileTypePick) throws Exception {
		startExport();
		pick("Export", fieldsPick);
		finishExport(1, scopePick, fileTypePick);
		File[] files = new File(FileHelper.exportsPath).listFiles();
		// Each test starts with a fresh folder, so exactly one file means this export wrote it.
		assertEquals(1, files.length);
		return files[0];
	}

	/** The titles, codes and contributors of the items on shelf, in id order. */
	void assertItems(String shelf, String... firstTitle) {
		// Counts items on the given shelf in id order: the n-th must carry "Title n" (the first,
		// the given title), "code n" and contributors "Ann n" and "Bob n"; with no title given the
		// shelf must be empty, otherwise hold exactly three.
		int n = 0;
		for (long id : itemIds()) {
			java.util.Map<String, String> v = fields(id);
			if (!shelf.equals(v.get("1_1")))
				continue;
			n++;
			assertEquals(n == 1 ? firstTitle[0] : "Title " + n, v.get("2_1"));
			assertEquals("code" + n, v.get("11_1"));
			assertEquals("Ann " + n, v.get("15_1"));
			assertEquals("Bob " + n, v.get("15_2"));
		}
		assertEquals(firstTitle.length == 0 ? 0 : 3, n);
	}

	List<Long> itemIds() {
		Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
		List<Long> ids = ShelfExporter.readIds(c);
		c.close();
		// Sorted so tests can index by position: 0 to 2 are the seeded items and later positions
		// the imported ones.
		Collections.sort(ids);
		return ids;
	}

	/** An item's values by "field_occurrence", lookup fields by their text. */
	Map<String, String> fields(long id) {
		Map<String, String> v = new HashMap<String, String>();
		Cursor d = cr.query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, id), null, null, null, null);
		// Each cursor row is one value of the item; a lookup field's text wins, otherwise
		// value_text is used, keyed as "column_index", for example "15_2".
		while (d.moveToNext()) {
			String text = d.getString(d.getColumnIndex("lookup_value_text"));
			if (text == null || text.isEmpty())
				text = d.getString(d.getColumnIndex("value_text"));
			v.put(d.getInt(d.getColumnIndex("column_id")) + "_" + d.getInt(d.getColumnIndex("column_index")), text);
		}
		d.close();
		return v;
	}

	/** Import entry of the shelf list, then ImportAssign's file choice: the file is read. */
	ImportAssign openImport(String name) throws Exception {
		shadowOf(list).clickMenuItem(ResourceIds.menuExport);
		pick("Export or import?", 1);
		Intent in = shadowOf(list).getNextStartedActivity();
		ImportAssign ia = Robolectric.buildActivity(ImportAssign.class, in).setup().get();
		idle();
		ShadowAlertDialog files = shadowOf(latest("Choose file"));
		int i = 0;
		// The name must appear in the "Choose file" list; the loop stops at the first match.
		while (!files.getItems()[i].toString().equals(name))
			i++;
		files.clickOnItem(i);
		// Reading runs until job.cursor is set, so polls up to 20 idle rounds for it, then idles
		// once more for the screen to update.
		for (int k = 0; k < 20 && ia.job.cursor == null; k++)
			idle();
		idle();
		return ia;
	}

	/** A whole import: file, shelf name, duplicate handling, start; waits for the result toast. */
	void importFile(String name, String shelf, int dupPick) throws Exception {
		startImport(openImport(name), shelf, dupPick);
	}

	/** ImportAssign's options: shelf name and duplicate handling, then start; waits for the result toast. */
	void startImport(ImportAssign ia, String shelf, int dupPick) throws Exception {
		// Cleared so the loop below waits for this import's own result toast rather than an
		// earlier one.
		ShadowToast.reset();
		ia.findViewById(R.id.import_assign_shelf_button).performClick();
		((EditText) shadowOf(latest("Shelf")).getView()).setText(shelf);
		latest("Shelf").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ia.findViewById(R.id.import_assign_duplicates_button).performClick();
		pick("Duplicates", dupPick);
		ia.findViewById(R.id.import_assign_start_button).performClick();
		// Polls up to 50 idle rounds until the result toast appears.
		for (int k = 0; k < 50 && ShadowToast.getTextOfLatestToast() == null; k++)
			idle();
	}

	static void write(String name, String text) throws Exception {
		// Creates the exports folder first, since a fresh test may not have it yet.
		new File(FileHelper.exportsPath).mkdirs();
		Files.write(new File(FileHelper.exportsPath, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static AlertDialog latest(String title) {
		return ShelfListTest.dialog(title);
	}

	static void pick(String title, int position) throws Exception {
		shadowOf(latest(title)).clickOnItem(position);
		idle();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static ContentValues values(String k, String v) {
		ContentValues cv = new ContentValues();
		cv.put(k, v);
		return cv;
	}

	/**
	 * Five rounds of main-looper idle with a 20 ms sleep between, so work on other threads has
	 * time to post back to the main looper.
	 */
	static void idle() throws Exception {
		for (int k = 0; k < 5; k++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
