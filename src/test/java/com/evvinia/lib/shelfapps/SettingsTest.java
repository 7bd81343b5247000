/*
 * Drives the settings screens under Robolectric. It opens ShelfPreferences from the drawer, taps
 * preferences by key, picks entries in their dialogs and drags list rows with synthetic touch
 * events. It then checks the static ShelfSettings fields, the stored preferences and the screens
 * that open afterwards. tap, drag, openSettings and openFrom are package-visible statics, and
 * pickLanguage uses them as well. Because settings live in statics, resetSettings clears the
 * default preferences and reloads after each test. A CloudStubServer serving a temporary folder
 * supplies the language list in the language test.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.drawer.ThemeUtils;
import cloudstub.CloudStubServer;
import com.evvinia.lib.centraldata.AppActionService;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


/** The settings screens, the two order pickers they open and the share hub. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A fresh folder per test holds the files the cloud server serves.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;

	@Before public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ShelfContentProvider.class, "com.evvinia.lib.shelfapps.provider");
	}

	/** Settings live in statics for the whole sandbox: back to the defaults for the next tests. */
	@After public void resetSettings() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
		// Reloads the statics from the cleared preferences; true forces the reload.
		ShelfSettings.loadSettings(ctx, true);
	}

	static void idle(int n) throws Exception {
		// Each round idles the main looper, then sleeps 40 ms so background work can post its
		// results.
		for (int k = 0; k < n; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(40); }
	}

	/** Taps a preference and, for a list, picks an entry in its dialog, found by its title. */
	static void tap(PreferenceActivity a, String key, String title, int entry) {
		// The preference's row is found by identity in the root adapter and clicked through the
		// screen's onItemClick; a key that isn't shown clicks nothing.
		ListAdapter rows = a.getPreferenceScreen().getRootAdapter();
		for (int p = 0; p < rows.getCount(); p++)
			if (rows.getItem(p) == a.findPreference(key)) a.getPreferenceScreen().onItemClick(null, null, p, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// A negative entry skips the dialog step, as openFrom does with -1.
		if (entry >= 0) {
			ListView choices = ShelfListTest.dialog(title).getListView();
			// Clicks the visible child at that position, so the entry must be on screen.
			choices.performItemClick(choices.getChildAt(entry), entry, entry);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a row by its handle onto another row's place. */
	static void drag(AbsListView lv, int handleId, int from, int to) throws Exception {
		View handle = lv.getChildAt(from).findViewById(handleId);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// The handle's rectangle is moved into list coordinates so the touch lands on it.
		lv.offsetDescendantRectToMyCoords(handle, r);
		// The drop point is the vertical middle of the target row; down, move and up all keep the
		// handle's x.
		float y = lv.getChildAt(to).getTop() + lv.getChildAt(to).getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), y, 0));
		idle(3);
	}

	/** The settings screen as the drawer opens it from the shelf list. */
	static ActivityController<ShelfPreferences> openSettings(Activity from) throws Exception {
		((ActivityBase) from).onDrawerItemSelected(new RoboMenuItem(ResourceIds.navPreferences));
		ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		// The settings screen is started for a result with request code 10104;
		// settingsChangedTakeEffectOnShelfListAndStart later delivers that result back.
		assertEquals(10104, r.requestCode);
		ActivityController<ShelfPreferences> prefs = Robolectric.buildActivity(ShelfPreferences.class, r.intent).setup();
		idle(2);
		return prefs;
	}

	static ActivityController<ShelfPreferences> openSettings() throws Exception {
		return openSettings(Robolectric.buildActivity(ShelfList.class).setup().get());
	}

	/** A screen the settings open; the settings go to the background meanwhile. */
	static <T extends Activity> T openFrom(ActivityController<? extends PreferenceActivity> prefs, String key, Class<T> screen) throws Exception {
		tap(prefs.get(), key, null, -1);
		// The settings screen is paused before the opened screen is built from the intent the tap
		// started.
		prefs.pause();
		T a = Robolectric.buildActivity(screen, shadowOf(prefs.get()).getNextStartedActivity()).setup().get();
		idle(3);
		return a;
	}

	@Test public void settingsChangedTakeEffectOnShelfListAndStart() throws Exception {
		ContentValues v = new ContentValues();
		v.put("_title", "Books");
		// One shelf gives the list a row on which the count position can be checked.
		ctx.getContentResolver().insert(ShelfContentProvider.shelfUri, v);
		ShelfList list = Robolectric.buildActivity(ShelfList.class).setup().get();
		idle(3);
		ShelfPreferences prefs = openSettings(list).get();
		// Entry 1 of Theme gives "Dark", entry 2 of the count position puts the total at the row
		// end, and entry 1 of date format sets dateFormat to 1.
		tap(prefs, "pref_main_theme", "Theme", 1);
		tap(prefs, "pref_display_shelf_total", "Shelf count position", 2);
		tap(prefs, "pref_date_format", "Date format", 1);
		((EditTextPreference) prefs.findPreference("pref_password")).setText("secret");
		prefs.finish();
		// Delivers RESULT_OK to the list for its settings request; that result is what applies the
		// changes asserted below.
		shadowOf(list).receiveResult(new Intent(list, ShelfPreferences.class), Activity.RESULT_OK, null);
		idle(3);
		// the new theme restarts the list, whose rows show the count at the end
		assertEquals("Dark", ThemeUtils.currentThemeName);
		// The theme change finishes the list and starts a new one, which is built from the next
		// started intent.
		assertTrue(list.isFinishing());
		ShelfList again = Robolectric.buildActivity(ShelfList.class, shadowOf(list).getNextStartedActivity()).setup().get();
		idle(3);
		View row = ((AbsListView) again.findViewById(android.R.id.list)).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(ResourceIds.totalTextEnd).getVisibility());
		assertEquals(View.GONE, row.findViewById(ResourceIds.totalTextStart).getVisibility());
		assertEquals(1, com.evvinia.lib.centraldata.AppPrefs.dateFormat);
		// the next start asks for the password
		ShelfAppStart start = Robolectric.buildActivity(ShelfAppStart.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(3);
		// With a password set, the start screen opens AppPassword first.
		assertEquals(AppPassword.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test public void backupSettingsShowFolderAndSwitchAutomaticBackup() throws Exception {
		// the backup folder as picked in the folder dialog (back up / restore now: BackupTest)
		ShelfSettings.setAltBackupPath(ctx, ctx.getFilesDir() + "/backups/");
		ShelfPreferencesBackup backup = openFrom(openSettings(), "pref_backup_settings", ShelfPreferencesBackup.class);
		assertEquals(ctx.getFilesDir() + "/backups/", backup.findPreference("pref_backup_folder").getSummary());
		// with every kind of backup off the automatic backup stops; one kind on starts it again
		for (String key : new String[] {"pref_device_backup_enabled", "pref_drive_backup_enabled", "pref_cloud_sync_enabled"})
			((CheckBoxPreference) backup.findPreference(key)).setChecked(false);
		// With all three kinds of backup unchecked, device backup is off and no alarm callback is
		// set.
		assertFalse(ShelfSettings.deviceBackupEnabled);
		assertNull(AppActionService.alarmCallback);
		((CheckBoxPreference) backup.findPreference("pref_device_backup_enabled")).setChecked(true);
		// Checking one kind again installs a BackupTask as the callback.
		assertTrue(AppActionService.alarmCallback instanceof BackupTask);
	}

	@Test public void localesOrderDraggedAndKeptForLookups() throws Exception {
		LocalesSelect locales = openFrom(openSettings(), "pref_locales_list", LocalesSelect.class);
		DragNDropListView<Integer> lv = locales.localeListView;
		// by default any locale ("*") is looked up; a locale dragged above "*" and ticked comes first
		assertEquals("*", LocaleUtils.getColumn(0).text);
		String locale = LocaleUtils.getColumn(1).text;
		drag(lv, ResourceIds.drag_handle, 1, 0);
		// Dragging alone leaves the list at "*", since the moved locale isn't ticked yet.
		assertEquals("*", ShelfSettings.localesList);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		idle(2);
		// Ticking the top row puts that locale before "*", both in the static and in the stored
		// preference.
		assertEquals(locale + ",*", ShelfSettings.localesList);
		assertEquals(locale + ",*", PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_locales_list", ""));
	}

	@Test public void editFieldsOrderDraggedAndKept() throws Exception {
		EditFieldListSelect fields = openFrom(openSettings(), "pref_edit_fields_order", EditFieldListSelect.class);
		// The ids before the drag; dragging row 2 to the top must give before[2], before[0],
		// before[1] as the start of the saved order.
		String[] before = fields.adapter.getOrderedIds().split(",");
		drag(fields.listView2, ResourceIds.field_row_handle, 2, 0);
		String saved = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_edit_fields_order", "");
		assertTrue(saved, saved.startsWith(before[2] + "," + before[0] + "," + before[1] + ","));
		// opened again, the list keeps the order
		EditFieldListSelect again = Robolectric.buildActivity(EditFieldListSelect.class).setup().get();
		assertTrue(again.adapter.getOrderedIds().startsWith(before[2] + "," + before[0] + ","));
		// "New item" on the home screen lays its rows out in that order
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		// A view tagged "add" is what the home screen's action handler takes as "New item".
		View add = new View(ctx);
		add.setTag("add");
		home.action_button_clicked(add);
		ShelfItemEdit e = Robolectric.buildActivity(ShelfItemEdit.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Compares the row positions in the editor: the dragged field's row comes before the field
		// that was first.
		assertTrue(e.container.indexOfChild(e.fieldRows.get(Integer.parseInt(before[2])).rowView)
				< e.container.indexOfChild(e.fieldRows.get(Integer.parseInt(before[0])).rowView));
	}

	@Test public void shareHubOpensDeviceAndCloudScreens() throws Exception {
		ShelfList list = Robolectric.buildActivity(ShelfList.class).setup().get();
		list.onDrawerItemSelected(new RoboMenuItem(ResourceIds.navShare));
		ShelfShare hub = Robolectric.buildActivity(ShelfShare.class, shadowOf(list).getNextStartedActivity()).setup().get();
		LinearLayout rows = hub.findViewById(R.id.hubRows);
		// Each of the three hub rows starts one intent. The method extra is read with default 0,
		// so ConnectCloud shows 0 when the extra is absent.
		String[] opened = new String[3];
		for (int k = 0; k < 3; k++) {
			hub.action_button_clicked(rows.getChildAt(k));
			Intent i = shadowOf(hub).getNextStartedActivity();
			opened[k] = i.getComponent().getShortClassName() + ":" + i.getIntExtra("method", 0);
		}
		assertArrayEquals(new String[] {".ConnectDevices:1", ".ConnectDevices:2", ".ConnectCloud:0"}, opened);
	}

	/** Picks a language by name in the shown Language dialog and waits until it is applied; returns the home screen then. */
	static String pickLanguage(ShelfPreferences prefs, String name, String id) throws Exception {
		tap(prefs, "pref_language", null, -1);
		AlertDialog dialog = ShelfListTest.dialog("Language");
		ListView choices = dialog.getListView();
		List<String> shown = new ArrayList<>();
		for (int k = 0; k < choices.getCount(); k++) shown.add(choices.getItemAtPosition(k).toString());
		// English plus the two languages from the server's status list.
		assertEquals("[English, Français, Deutsch]", shown.toString());
		int entry = shown.indexOf(name);
		choices.performItemClick(choices.getChildAt(entry), entry, entry);
		// Polls up to 200 rounds (about 8 s) until the chosen id is stored, then checks that it is
		// applied.
		for (int k = 0; k < 200 && !id.equals(ShelfSettings.prefs(prefs).getString("pref_language", "")); k++) idle(1);
		assertEquals(id, LanguageStrings.language);
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		// Returns the action bar title and the first hub row's texts, joined by "|".
		return home.getSupportActionBar().getTitle() + "|" + AppStartRunner.texts(((ViewGroup) home.findViewById(R.id.hubRows)).getChildAt(0));
	}

	@Test public void languagePickedFromTheCloudServersListShowsItsFileThenEnglishAgain() throws Exception {
		File lang = tmp.newFolder("site", "lang");
		Files.write(new File(lang, "status").toPath(), ("languages[|-Y-|]FR[|-Z-|]Français[|-Z-|]2024-05-01"
				+ "[|-Y-|]DE[|-Z-|]Deutsch[|-Z-|]2024-05-01").getBytes(StandardCharsets.UTF_8));
		// Only a French strings file is served; German has none, which the last pick relies on.
		Files.write(new File(lang, "fr").toPath(), ("__name[|-Z-|][|-Z-|]Français\n[|-Y-|]__updated[|-Z-|][|-Z-|]2024-05-01\n"
				+ "[|-Y-|]home_title[|-Z-|][|-Z-|]Accueil\n[|-Y-|]home_shelves[|-Z-|][|-Z-|]Étagères\n").getBytes(StandardCharsets.UTF_8));
		CloudStubServer server = new CloudStubServer(tmp.getRoot());
		server.start(0);
		try {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_server", server.baseUrl()).commit();
			// Points the settings at the cloud server, then reloads them.
			ShelfSettings.loadSettings(ctx, true);
			// the server's list as the app's web check saves it
			SyncHelper.fetchLanguageList(ShelfSettings.prefs(ctx));
			ShelfPreferences prefs = openSettings(Robolectric.buildActivity(ShelfAppHome.class).setup().get()).get();
			// French shows the strings from the served file.
			assertEquals("Accueil|Étagères", pickLanguage(prefs, "Français", "FR"));
			assertEquals("Home|Shelves", pickLanguage(prefs, "English", "EN"));
			// a language without a file on the server: chosen, and the built-in strings are shown
			assertEquals("Home|Shelves", pickLanguage(prefs, "Deutsch", "DE"));
			// The French strings were saved as language_FR.dat, and no file was made for German.
			assertTrue(new File(FileHelper.langPath, "language_FR.dat").exists());
			assertFalse(new File(FileHelper.langPath, "language_DE.dat").exists());
		} finally {
			// The server stops even when an assertion fails.
			server.stop();
		}
	}
}
