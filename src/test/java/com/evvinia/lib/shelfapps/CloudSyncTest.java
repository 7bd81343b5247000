/*
 * Robolectric tests that drive the cloud screen against a local server that keeps each user's data
 * under a temporary folder. Items are inserted through the content provider, and the screen is
 * opened the way a user reaches it, from the Share hub. A sync button is then pressed and
 * confirmed, and the test waits for the result layout before it checks the server's files, the
 * local database, toasts or text views. setUp gives each test its own server, preferences that
 * point at it, freshly set static paths and database, and a signed-in "user1". tearDown undoes the
 * static changes a test may leave behind.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cloudstub.CloudStubServer;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.FileHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
	/**
	 * The folder is new for each test: the server keeps its per-user folders under it, and the web
	 * check writes its "site" folder beside them.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CloudStubServer server;
	Context ctx;

	@Before public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = new CloudStubServer(tmp.getRoot());
		// Port 0 lets the system choose a free port, so baseUrl is only known after start; that is
		// why the preference is written on the next line.
		server.start(0);
		// commit writes synchronously, so the URL is stored before the settings below are built
		// from the preferences.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_server", server.baseUrl()).commit();
		ShelfSettings.initSettings(ctx);
		ShelfSettings.syncWithPrefs(ctx, ShelfSettings.prefs(ctx));
		// the app's folders are static: this test's own
		FileHelper.databasePath = FileHelper.internalPath = FileHelper.filesPath = FileHelper.cachePath = FileHelper.noBackupPath = FileHelper.storageRootPath = "";
		FileHelper.setupPaths(ctx);
		new ShelfDatabase(ctx).getDatabase().close(); // the main database handle is static: drop the previous test's file
		ShelfDatabase.createDatabase(ctx);
		ShelfContentProvider.initUris(ctx);
		// The signed-in id decides which server folder receives the data; items() reads the same
		// "user1" folder.
		FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("user1", "u@example.com", "U"));
	}

	@After public void tearDown() {
		server.stop();
		FirebaseAuth.getInstance().signOut();
		// stoppedServerEndsInTheErrorMessage lowers this static timeout to 1 second; without the
		// reset, later tests would run with it.
		com.evvinia.lib.utility.ChecksumHelper.readTimeoutSec = 30;
	}

	void addItem(String title) {
		ContentValues v = new ContentValues();
		v.put("_title", title);
		ctx.getContentResolver().insert(ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0), v);
	}

	/**
	 * Reads the summary query straight from the database and keeps only rows whose flags are 0, so
	 * items marked deleted are left out. The TreeSet sorts the titles, so two items give
	 * "Dracula;The Hound", and an empty database gives "".
	 */
	String titles() {
		java.util.TreeSet<String> set = new java.util.TreeSet<>();
		Cursor c = new ShelfDatabase(ctx).getDatabase().rawQuery(ShelfQueries.itemSummaryQuery, null);
		while (c.moveToNext()) if (c.getInt(c.getColumnIndex("flags")) == 0) set.add(c.getString(c.getColumnIndex("_title")));
		c.close();
		return String.join(";", set);
	}

	/**
	 * Each synced item is one file in this folder, named like 1.properties, so list().length
	 * counts the items on the server.
	 */
	File items() { return new File(server.userFolder("user1"), "items"); }

	/**
	 * Runs the tasks queued on the main looper, then sleeps briefly so that background work can
	 * post its results before the next round.
	 */
	void idle() throws Exception { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }

	/** the cloud screen as the user opens it: Share, then its Cloud row */
	ConnectCloud open() throws Exception {
		ShelfShare share = Robolectric.buildActivity(ShelfShare.class).setup().get();
		share.findViewById(R.id.hubRows).findViewWithTag("cloud").performClick();
		// getNextStartedActivity hands over the intent the Cloud row started, so the screen gets
		// the same extras as in the app.
		ConnectCloud a = Robolectric.buildActivity(ConnectCloud.class, shadowOf(share).getNextStartedActivity()).setup().get();
		for (int k = 0; k < 10; k++) idle();
		return a;
	}

	/** presses a button of the screen, answers its confirmation (the button's info text) and waits for the result layout */
	void press(ConnectCloud a, int button, int info) throws Exception {
		a.findViewById(button).performClick();
		idle();
		ShelfListTest.dialog(ctx.getString(info)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 2000 rounds for extraActionButton, which only the result layout has.
		// stoppedServerEndsInTheErrorMessage still reads errorText after this wait, so the loop
		// ends on a failure as well as on success.
		for (int k = 0; k < 2000 && a.findViewById(R.id.extraActionButton) == null; k++) idle();
		for (int k = 0; k < 10; k++) idle();
	}

	void clearAppData() {
		new ShelfDatabase(ctx).getDatabase().close();
		ctx.deleteDatabase(ShelfDatabase.DATABASE_NAME);
		// clear() also drops the server URL that setUp stored, so it is written back; otherwise
		// the next sync would have no server.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().putString("pref_cloud_server", server.baseUrl()).commit();
		ShelfSettings.syncWithPrefs(ctx, ShelfSettings.prefs(ctx));
		// Builds a new, empty database in place of the deleted file, which is why titles() gives
		// "" right after.
		ShelfDatabase.createDatabase(ctx);
	}

	String text(ConnectCloud a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	@Test public void syncToCloudStoresTheItems() throws Exception {
		addItem("The Hound");
		addItem("Dracula");
		ConnectCloud a = open();
		press(a, R.id.syncToCloudButton, R.string.syncToCloudInfo);
		assertEquals(2, items().list().length);
		a.findViewById(R.id.extraActionButton).performClick();
		for (int k = 0; k < 20; k++) idle();
		// The counter is compared only after the extra action button has been pressed and the
		// looper has been run for twenty more rounds.
		assertEquals(2, AppPrefs.counter);
		// The expected text is built from ShelfSettings.lastCloudSync, so the screen must show the
		// time this sync stored.
		assertEquals("Last sync @ " + ShelfSettings.lastCloudSync, text(a, R.id.lastSyncText));
		assertEquals(android.view.View.GONE, a.findViewById(R.id.cloudStatusText).getVisibility());
	}

	@Test public void syncFromCloudRestoresClearedData() throws Exception {
		addItem("The Hound");
		addItem("Dracula");
		press(open(), R.id.syncToCloudButton, R.string.syncToCloudInfo);
		clearAppData(); // a second device of the same user
		assertEquals("", titles());
		press(open(), R.id.syncFromCloudButton, R.string.syncFromCloudInfo);
		assertEquals("Dracula;The Hound", titles());
	}

	@Test public void serverChangeComesDown() throws Exception {
		addItem("The Hound");
		ConnectCloud a = open();
		press(a, R.id.syncCloudButton, R.string.syncCloudInfo);
		// The first item in a fresh database has id 1, so its file on the server is 1.properties.
		File f = new File(items(), "1.properties");
		Properties it = new Properties();
		it.load(new java.io.FileInputStream(f));
		it.setProperty("value", it.getProperty("value").replace("The Hound", "The Sign of Four"));
		// A modified time far ahead of the local copy makes the server's version the newer one, so
		// the two-way sync brings its title down.
		it.setProperty("modified", "2099-01-01 00:00:00");
		it.store(new java.io.FileOutputStream(f), null);
		a.findViewById(R.id.extraActionButton).performClick();
		idle();
		press(a, R.id.syncCloudButton, R.string.syncCloudInfo);
		assertEquals("The Sign of Four", titles());
	}

	@Test public void deleteCloudDataEmptiesTheStore() throws Exception {
		addItem("The Hound");
		ConnectCloud a = open();
		press(a, R.id.syncToCloudButton, R.string.syncToCloudInfo);
		a.findViewById(R.id.extraActionButton).performClick();
		idle();
		a.findViewById(R.id.deleteCloudButton).performClick();
		idle();
		ShelfListTest.dialog(ctx.getString(R.string.deleteCloudInfo)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = ctx.getString(R.string.cloudWarning);
		// Polls up to 200 rounds for the cloudWarning toast. The assert that follows compares it
		// with English text, so it depends on the English string.
		for (int k = 0; k < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); k++) idle();
		assertEquals("Your cloud data was deleted.", ShadowToast.getTextOfLatestToast());
		assertFalse(items().exists());
		// A delete removes both of the user's folders, items and images, and not only their
		// contents.
		assertFalse(new File(server.userFolder("user1"), "images").exists());
	}

	@Test public void stoppedServerEndsInTheErrorMessage() throws Exception {
		addItem("The Hound");
		ConnectCloud a = open();
		server.stop();
		// With the server stopped, each call fails; one second keeps that failure short.
		com.evvinia.lib.utility.ChecksumHelper.readTimeoutSec = 1;
		press(a, R.id.syncToCloudButton, R.string.syncToCloudInfo);
		assertEquals("Cloud call failed", text(a, R.id.errorText));
	}

	@Test public void aSecondSyncLeavesTheRunningSyncItsClaim() throws Exception {
		addItem("The Hound");
		ConnectCloud a = open(), b = open();
		// syncRunning is a static of CloudSync, so both screens share it; reflection reads it
		// without a getter.
		java.lang.reflect.Field running = CloudSync.class.getDeclaredField("syncRunning");
		running.setAccessible(true);
		synchronized (server) { // the stand-in answers no call meanwhile: a's sync stays running
			a.findViewById(R.id.syncToCloudButton).performClick();
			idle();
			ShelfListTest.dialog(ctx.getString(R.string.syncToCloudInfo)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits until a's sync has set the flag, so b's press is sure to start while a's sync
			// is still running.
			for (int k = 0; k < 100 && !(boolean) running.get(null); k++) idle();
			press(b, R.id.syncToCloudButton, R.string.syncToCloudInfo);
			assertEquals("Cloud call failed", text(b, R.id.errorText));
			// b's failure must not clear the flag that a set.
			assertTrue("a's sync lost its claim", (boolean) running.get(null));
		}
		// Once the monitor is released, a's sync completes, and its one item reaches the server.
		for (int k = 0; k < 2000 && a.findViewById(R.id.extraActionButton) == null; k++) idle();
		assertEquals(1, items().list().length);
	}

	@Test public void itemLimitHoldsWhenTheLicenceKeyIsRefused() throws Exception {
		// 501 items, one more than the limit asserted below.
		for (int i = 0; i < 501; i++) addItem("Book " + i);
		// setAdvancedKey answers false for this key, so the item limit stays in force.
		assertFalse(com.evvinia.lib.centraldata.CentralData.setAdvancedKey(ctx, ShelfSettings.prefs(ctx), "KEY-1234", false));
		press(open(), R.id.syncToCloudButton, R.string.syncToCloudInfo);
		assertEquals(500, AppPrefs.listLimit);
		// Only 500 of the 501 items reach the server.
		assertEquals(500, items().list().length);
	}

	@Test public void backgroundTaskSyncsToTheCloud() throws Exception {
		addItem("The Hound");
		// The task runs on the test thread with no screen open, so the upload happens without the
		// cloud screen.
		new BackupTask().run(ctx);
		assertEquals(1, items().list().length);
	}

	@Test public void webCheckFetchesLinksAndLanguageFromTheServer() throws Exception {
		// The site folder sits under the same root the server was given, next to the users'
		// folders.
		File site = new File(tmp.getRoot(), "site");
		new File(site, "shelfsync").mkdirs();
		new File(site, "lang").mkdirs();
		// The file names come from AppPrefs.shelfType, so they match this app's shelf type.
		String shop = AppPrefs.shelfType + "_webview";
		Files.write(new File(site, "shelfsync/" + shop + "_ver").toPath(), "2".getBytes());
		Files.write(new File(site, "shelfsync/" + shop).toPath(), "--INF--https://shop.example/{code}".getBytes());
		Files.write(new File(site, "lang/status").toPath(), "LANGS[|-Y-|]DE[|-Z-|]Deutsch[|-Z-|]2030".getBytes());
		Files.write(new File(site, "lang/de").toPath(), "DE[|-Y-|]__updated[|-Z-|]2030".getBytes());
		android.content.SharedPreferences prefs = ShelfSettings.prefs(ctx);
		// DE is selected, so the sync fetches the DE language file as well as the language list.
		prefs.edit().putString("pref_language", "DE").commit();
		SyncHelper.startCentralSettingsSync(prefs, ctx);
		File lang = new File(com.evvinia.lib.utility.IoUtil.langPath, "language_DE.dat");
		for (int k = 0; k < 100 && !lang.exists(); k++) idle();
		// The stored link goes through unscrambleIfPrefixed before the comparison, because the
		// preference may hold it scrambled.
		assertEquals("--INF--https://shop.example/{code}", ads.CipherUtil.unscrambleIfPrefixed(prefs.getString("pref_item_buy_uri", "")));
		assertEquals("LANGS[|-Y-|]DE[|-Z-|]Deutsch[|-Z-|]2030", prefs.getString("pref_language_list", ""));
		assertEquals("DE[|-Y-|]__updated[|-Z-|]2030", new String(Files.readAllBytes(lang.toPath())));
	}

	@Test public void restoreSettingsBringsBackASettingChangedSinceTheUpload() throws Exception {
		File folder = new File(ctx.getFilesDir(), "backups");
		ShelfSettings.setAltBackupPath(ctx, folder.getPath()); // picked first, as the app's "Backup access" prompt asks
		android.content.SharedPreferences prefs = ShelfSettings.prefs(ctx);
		prefs.edit().putBoolean("pref_keep_screen_on", true).commit();
		addItem("The Hound");
		// The settings file is written while keep-screen-on is true, and that is the value the
		// upload carries.
		assertTrue(new BackupManager(ctx, AppPrefs.getSettingsFile(ctx, prefs, true)).backupPrefs(0, 0)); // the settings file the upload sends
		press(open(), R.id.syncToCloudButton, R.string.syncToCloudInfo);
		assertTrue(new File(server.userFolder("user1"), "images/-999999.properties").exists());
		// The setting changes only after the upload, so only a restore from the cloud copy can
		// bring true back.
		prefs.edit().putBoolean("pref_keep_screen_on", false).commit();
		new File(folder, BackupManager.prefsFileName(0)).delete(); // only the cloud copy is left
		ConnectCloud a = open();
		shadowOf(a).clickMenuItem(R.id.menuRestoreSettings);
		idle();
		ShelfListTest.dialog(ctx.getString(R.string.restoreSettingsTitle)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = ctx.getString(R.string.restoreSettingsDone);
		for (int k = 0; k < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); k++) idle();
		assertEquals(done, ShadowToast.getTextOfLatestToast());
		// The restore brought back the uploaded value, true.
		assertTrue(prefs.getBoolean("pref_keep_screen_on", false));
	}
}
