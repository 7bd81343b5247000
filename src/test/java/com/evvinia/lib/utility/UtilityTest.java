/*
 * Robolectric tests for several areas: FileHelper's folder layout under each storage mode,
 * BarcodeTools' check digits and lookup-code expansion, a settings backup through BackupManager,
 * the device-transfer marker, and the ShelfEditValues list layout. FileHelper keeps its paths and
 * options in static fields that outlive a single test. Tests that change storageMode,
 * backupOverride or databasePath therefore rely on restorePaths, which runs after each test and
 * rebuilds the default mode 4 paths.
 */
package com.evvinia.lib.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evvinia.lib.shelfapps.BackupManager;
import com.evvinia.lib.shelfapps.ShelfContentProvider;
import com.evvinia.lib.shelfapps.ShelfEditValues;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @After
    public void restorePaths() {
        FileHelper.storageMode = 4;
        FileHelper.backupOverride = "";
        FileHelper.setupPaths(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storageModeChoosesFolders() {
        Context context = RuntimeEnvironment.getApplication();
        AppInfo.init(context);
        FileHelper.storageMode = 4;
        FileHelper.setupPaths(context);
        assertEquals(FileHelper.filesPath + "sync/", FileHelper.syncPath);
        assertEquals(FileHelper.noBackupPath + "covers/", FileHelper.imagesPath);
        // AppInfo.init above has to run first, because the shared folder name is
        // AppInfo.appNameFull, lower-cased, under the storage root.
        String shared = FileHelper.storageRootPath + AppInfo.appNameFull.toLowerCase() + "/";
        FileHelper.storageMode = 1;
        FileHelper.setupPaths(context);
        assertEquals(shared + "sync/", FileHelper.syncPath);
        assertEquals(shared + "images/", FileHelper.imagesPath);
        FileHelper.storageMode = 0;
        FileHelper.setupPaths(context);
        // In mode 0 images go straight into internalPath, and the write and read-back check that
        // this folder is usable.
        assertEquals(FileHelper.internalPath, FileHelper.imagesPath);
        assertTrue(FileHelper.writeTextFile(FileHelper.imagesPath + "note.txt", "shelf"));
        assertEquals("shelf", FileHelper.readText(FileHelper.imagesPath + "note.txt"));
    }

    @Test
    public void checkDigitsAndLookupCodes() {
        // The expected values follow the ISBN-10 rule with hyphens ignored. Weights 10 down to 2
        // give a sum of 130, 130 mod 11 is 9, and 11 minus 9 is 2. The second case sums to 154,
        // which leaves remainder 0, so its digit is 0.
        assertEquals("2", BarcodeTools.isbn10CheckDigit("0-306-40615"));
        assertEquals("0", BarcodeTools.isbn10CheckDigit("306406107"));
        // EAN-13 weights alternate 1 and 3. The first code sums to 93, so its digit is 10 minus 3,
        // which is 7. The second sums to 90, a multiple of ten, so its digit is 0.
        assertEquals("7", BarcodeTools.ean13CheckDigit("978030640615"));
        assertEquals("0", BarcodeTools.ean13CheckDigit("978306406104"));
        // The input holds two codes separated by a space. The first, with its hyphens removed,
        // fills {code1}, and the second fills {code2}.
        assertEquals("q=9780306406157&s=51999", BarcodeTools.expandCodes("q={code1}&s={code2}", "978-0-306-40615-7 51999"));
    }

    @Test
    public void settingsBackupLeavesLiveSettingsFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileHelper.databasePath = ""; // cached by an earlier test; the settings file lives in this one's data dir
        FileHelper.setupPaths(context);
        context.getSharedPreferences("shelf_settings", 0).edit().putString("k", "v").commit();
        // Backups go to a folder under filesPath, and restorePaths clears this override
        // afterwards.
        FileHelper.backupOverride = FileHelper.filesPath + "backups/";
        assertTrue(new BackupManager(context, "shelf_settings").backupPrefs(0, 0));
        assertTrue(new File(FileHelper.getBackupPath(), BackupManager.prefsFileName(0)).exists());
        assertTrue(new File(context.getDataDir(), "shared_prefs/shelf_settings.xml").exists());
    }

    @Test
    public void deviceXferMarkerIsWrittenWhereItIsLookedFor() {
        FileHelper.setupPaths(RuntimeEnvironment.getApplication());
        assertTrue(FileHelper.createDeviceXferMarker());
        assertTrue(FileHelper.fileExists(FileHelper.getDeviceXferPath()));
    }

    @Test
    public void editValuesListKeepsItsHeightBesideTheIndexBar() {
        ShelfContentProvider.initUris(RuntimeEnvironment.getApplication()); // as the start screen does
        ShelfEditValues screen = Robolectric.buildActivity(ShelfEditValues.class,
                new Intent().putExtra("column_id", 13)).setup().get(); // the formats, seeded with the database
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the index bar is attached after 150 ms
        ListView list = screen.findViewById(android.R.id.list);
        // The list is expected to sit inside a FrameLayout beside the index bar and still to have
        // a measured height there.
        assertTrue(list.getParent() instanceof FrameLayout);
        assertTrue("list height " + list.getHeight(), list.getHeight() > 0);
    }
}
