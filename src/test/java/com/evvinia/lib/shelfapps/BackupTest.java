/*
 * Exercises backup and restore to a local folder and to a local Drive server, the hourly alarm
 * job, the move of old images and BackupManager's rules, all on a real Robolectric database and
 * content provider. setUp clears cached FileHelper paths, runs the settings init as on a first
 * start, creates the database and provider URIs, and points the alternate backup path at a folder
 * in the external cache dir. tearDown closes the static database connection and resets
 * preferences, sign-in, the drive client and the alarm callback for the next test. Tests add items
 * through the provider, tap preferences on the backup screen and wait for the finishing toast.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import app.bluetooth.DriveBackup;
import com.evvinia.lib.centraldata.AppActionService;
import com.evvinia.lib.utility.FileHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import drivestub.DriveStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TreeSet;

/** Backups to the backup folder and to Google Drive (a local stand-in), by hand and on the alarm, their restores, and the images move. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * A fresh folder for each test; only the Drive test uses it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	File folder;

	@Before public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// paths cached from an earlier test's data dir
		FileHelper.databasePath = FileHelper.cachePath = FileHelper.filesPath = FileHelper.internalPath = FileHelper.noBackupPath = FileHelper.storageRootPath = "";
		// A local address that no server in this test answers, so the app never reaches a real
		// cloud server.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_server", "http://127.0.0.1:9/").commit();
		ShelfSettings.setRestartNeeded(ctx, true); // a fresh start: the full init, as on the app's first run
		ShelfSettings.initSettings(ctx);
		ShelfSettings.syncWithPrefs(ctx, ShelfSettings.prefs(ctx));
		// The database must exist, and initUris must set itemUri, before addItem or titles can use
		// the provider.
		ShelfDatabase.createDatabase(ctx);
		ShelfContentProvider.initUris(ctx);
		folder = new File(ctx.getExternalCacheDir(), "backups"); // a plain folder: the app's own, no storage grant needed
		// Every backup and restore in these tests reads and writes this folder.
		ShelfSettings.setAltBackupPath(ctx, folder.getPath());
	}

	@After public void tearDown() {
		new ShelfDatabase(ctx).getDatabase().close(); // the main connection is static
		// Clearing and then reloading the preferences keeps settings such as keep-history from
		// leaking into the next test.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
		ShelfSettings.loadSettings(ctx, true);
		GoogleSignIn.setSignedInAccount(null);
		DriveBackup.drive = null;
		AppActionService.alarmCallback = null;
	}

	/**
	 * Inserts through the provider at id 0 and returns the new row id parsed from the returned
	 * URI.
	 */
	long addItem(String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		return ContentUris.parseId(ctx.getContentResolver().insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v));
	}

	/**
	 * A sorted set makes the result independent of row order and merges duplicates, e.g. "Emma;The
	 * Hound".
	 */
	String titles() {
		TreeSet<String> set = new TreeSet<>();
		Cursor c = ctx.getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
		while (c.moveToNext()) set.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return String.join(";", set);
	}

	/**
	 * Finds the preference's position in the root adapter and sends an item click there, as a user
	 * tap would; if the key is absent, nothing is clicked.
	 */
	static void click(ShelfPreferencesBackup screen, String key) {
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int p = 0; p < rows.getCount(); p++)
			if (rows.getItem(p) == screen.findPreference(key)) screen.getPreferenceScreen().onItemClick(null, null, p, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a preference of the backup screen and waits (bounded) for the toast its worker shows at the end. */
	static String tap(ShelfPreferencesBackup screen, String key) throws Exception {
		// Notes the toast count first, so the loop waits for a new toast rather than an older one.
		int toasts = ShadowToast.shownToastCount();
		click(screen, key);
		// Waits at most 600 rounds of 50 ms, about 30 s; on timeout it returns the previous toast,
		// and the caller's assertion then fails.
		for (int i = 0; i < 600 && ShadowToast.shownToastCount() == toasts; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	ShelfPreferencesBackup open() {
		return Robolectric.buildActivity(ShelfPreferencesBackup.class).setup().get();
	}

	void prefixSequence(String value) {
		ShelfSettings.prefs(ctx).edit().putString("pref_prefix_sequence", value).commit();
	}

	// ---- jobs ----

	@Test public void backUpNowThenRestoreBringsItemsSettingsAndImagesBack() throws Exception {
		long emma = addItem("Emma");
		addItem("The Hound");
		// Images are named by item id, so the restore can be checked against the same file.
		File image = new File(FileHelper.imagesPath, emma + ".jpg");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		prefixSequence("7");
		ShelfPreferencesBackup screen = open();
		// The backup writes the database, the preferences, each image and an image list into the
		// folder.
		assertEquals("Backup finished", tap(screen, "pref_backup_now"));
		for (String name : new String[] {"main.db", "main_preferences.xml", emma + ".jpg", "images_backup.txt"})
			assertTrue(name, new File(folder, name).exists());
		assertNotNull(screen.findPreference("pref_backup_now").getSummary()); // the last backup's time

		// Every change from here on comes after the backup; the restore must undo all of it,
		// dropping "Persuasion" and bringing back "Emma", "7" and the 3-byte image.
		ctx.getContentResolver().delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, emma), null, null);
		addItem("Persuasion");
		image.delete();
		prefixSequence("1");
		assertEquals("Restore complete", tap(screen, "pref_restore_now"));
		assertEquals("Emma;The Hound", titles());
		assertEquals("7", ShelfSettings.prefs(ctx).getString("pref_prefix_sequence", ""));
		assertEquals(3, image.length());
	}

	@Test public void restoreWithoutBackupSaysSoAndChangesNothing() throws Exception {
		addItem("Emma");
		prefixSequence("7");
		// With an empty folder, the restore stops with this toast before touching the database or
		// the preferences.
		assertEquals("No database backup found", tap(open(), "pref_restore_now"));
		assertEquals("Emma", titles());
		assertEquals("7", ShelfSettings.prefs(ctx).getString("pref_prefix_sequence", ""));
	}

	@Test public void alarmRunsDueBackupThroughBackupTask() throws Exception {
		addItem("Emma");
		// the app is started on an unmetered network, with its own checks
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		AppState.commonChecked = false;
		// Resets the private static flag by reflection so the home screen runs its start-of-app
		// checks again.
		java.lang.reflect.Field started = ShelfAppHome.class.getDeclaredField("commonStarted");
		started.setAccessible(true);
		started.setBoolean(null, false);
		Robolectric.buildActivity(ShelfAppHome.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Waits up to 100 rounds of 50 ms until pref_last_web_check is set, or pref_last_backup
		// when there is no web check yet.
		for (int i = 0; i < 100 && ShelfSettings.prefs(ctx).getString("pref_last_web_check", ShelfSettings.prefs(ctx).getString("pref_last_backup", "")).isEmpty(); i++) Thread.sleep(50);
		shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // offline: the job's cloud parts stay out
		ShelfSettings.updateAutoSync(ctx); // at start: the hourly alarm and its job
		AppActionService.invokeAlarmCallback(ctx); // what AppActionService does when the alarm's work arrives
		// A non-empty main.db shows the job really wrote the database.
		assertTrue(new File(folder, "main.db").length() > 0);
		assertTrue(new File(folder, "main_preferences.xml").exists());
		assertFalse(ShelfSettings.prefs(ctx).getString("pref_last_backup", "").isEmpty());
	}

	@Test public void driveBackupIsUploadedToTheStandInAndRestoredFromIt() throws Exception {
		DriveStubServer drive = new DriveStubServer(tmp.newFolder("drive"));
		drive.start(0);
		try {
			// The app's Drive calls go to this local server.
			ShelfSettings.prefs(ctx).edit().putString("pref_drive_server", drive.baseUrl()).commit();
			shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			long emma = addItem("Emma");
			prefixSequence("7");
			ShelfPreferencesBackup screen = open();
			GoogleSignIn.setSignedInAccount(new GoogleSignInAccount("reader@example.com")); // signed in to Google on the device
			// Tapping the account preference picks up the signed-in account and shows its address
			// as the summary.
			click(screen, "pref_drive_account");
			assertEquals("reader@example.com", screen.findPreference("pref_drive_account").getSummary());
			assertEquals("Backup finished", tap(screen, "pref_backup_now"));
			String names = drive.names().toString();
			// Printing the stored names makes a failure show what was actually uploaded.
			assertTrue(names, names.contains("_main_99.db") && names.contains("_main_preferences_99.xml") && names.contains("_images_backup.txt"));

			ctx.getContentResolver().delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, emma), null, null);
			addItem("Persuasion");
			prefixSequence("1");
			// Restores from Drive rather than the folder; the local edits made after the upload
			// are undone.
			assertEquals("Restore complete", tap(screen, "pref_drive_restore"));
			assertEquals("Emma", titles());
			assertEquals("7", ShelfSettings.prefs(ctx).getString("pref_prefix_sequence", ""));
		} finally {
			drive.stop();
		}
	}

	@Test public void homeMovesOldAppImagesIntoTheImagesFolder() throws Exception {
		// Files under the files path's "images" folder must move to FileHelper.imagesPath.
		File old = new File(FileHelper.getFilesPath(), "images"); // where earlier versions kept them
		old.mkdirs();
		Files.write(new File(old, "12.jpg").toPath(), new byte[] {1, 2, 3});
		AppState.commonChecked = false; // a new start of the app
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the home screen's first checks
		// The home screen starts the move screen for result; the test then builds that screen
		// itself and runs it.
		ShadowActivity.IntentForResult move = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MoveImagesProgress.class.getName(), move.intent.getComponent().getClassName());
		MoveImagesProgress progress = Robolectric.buildActivity(MoveImagesProgress.class, move.intent).setup().get();
		// Waits up to 200 rounds of 20 ms for the move screen to finish.
		for (int i = 0; i < 200 && !progress.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Hands the move screen's result code back to the home screen, as Android would on return.
		shadowOf(home).receiveResult(move.intent, shadowOf(progress).getResultCode(), null);
		assertEquals(3, new File(FileHelper.imagesPath, "12.jpg").length());
		assertFalse(old.exists());
	}

	// ---- rules ----

	@Test public void numberedCopiesAreKeptUpToTheSetCount() throws Exception {
		// loadSettings must follow, so the new keep count is used by backupAll.
		ShelfSettings.prefs(ctx).edit().putInt("pref_backup_keep_history", 2).commit();
		ShelfSettings.loadSettings(ctx, true);
		// Four backups with a keep count of 2 leave the current set plus numbered copies 1 and 2;
		// copy 3 is never made.
		for (int i = 0; i < 4; i++)
			assertTrue(BackupManager.backupAll(ctx, ShelfSettings.prefs(ctx)));
		for (String name : new String[] {"main.db", "main_1.db", "main_2.db", "main_preferences_2.xml"})
			assertTrue(name, new File(folder, name).exists());
		assertFalse(new File(folder, "main_3.db").exists());
		assertFalse(new File(folder, "main_preferences_3.xml").exists());
	}

	@Test public void backupIsDueOnlyWhenTheIntervalHasPassed() throws Exception {
		// With no last-backup time stored, the backup runs at once.
		BackupManager.runBackupIfDue(ctx); // never backed up: due
		assertTrue(new File(folder, "main.db").exists());
		BackupManager.runBackupIfDue(ctx); // just done (Drive backup on but not signed in): not due
		assertFalse(new File(folder, "main_1.db").exists());
		// An old last-backup time together with a main.db eight days old makes the weekly interval
		// count as passed, so the third call writes a numbered copy.
		ShelfSettings.prefs(ctx).edit().putString("pref_last_backup", "2020-01-01 10:00:00").commit();
		new File(folder, "main.db").setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
		BackupManager.runBackupIfDue(ctx); // a week (the default interval) later
		assertTrue(new File(folder, "main_1.db").exists());
	}
}
