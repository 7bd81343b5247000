/*
 * Reuses the ShelfPreferences setup with its own XML and then wires the backup entries: the folder
 * picker, a backup on demand, two restore entries and the Drive account. Backups and restores run
 * on plain threads and return through runOnUiThread to show a toast and refresh summaries. A
 * restore stops listening for preference changes until it ends. onActivityResult handles the
 * sign-in and folder-grant codes and returns early for any other code, including the 10104 results
 * of sub-screens.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.os.Bundle;
import android.widget.Toast;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;

import app.bluetooth.DriveBackup;
import app.cache.SafHelper;

/**
 * Backup settings: which backups run, the folder they are kept in (a storage access grant,
 * request 10316), a backup on demand, restores from the folder or from Google Drive and the Drive
 * account (sign-in, request 14021).
 */
public class ShelfPreferencesBackup extends ShelfPreferences {

    /**
     * Swaps in the backup XML, so the base onCreate binds only the keys this XML contains.
     */
    @Override
    protected int preferencesResource() {
        return R.xml.preferences_backup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate loads the XML first, so the lookups below can find their entries.
        super.onCreate(savedInstanceState);
        Preference folder = findPreference("pref_backup_folder");
        if (folder != null) {
            // The summary shows the backup path in use, and it is refreshed after a folder is
            // granted.
            folder.setSummary(FileHelper.getBackupPath());
            folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 10316 and mode 2 match the values onActivityResult checks and
                    // passes back to SafHelper.
                    SafHelper.instance.showOpenTreeDialog(ShelfPreferencesBackup.this, ShelfSettings.prefs(ShelfPreferencesBackup.this), 10316, 2,
                            FileHelper.getBackupPath(), null, LanguageStrings.getStringById(ShelfPreferencesBackup.this, R.string.backup_folder),
                            LanguageStrings.getStringById(ShelfPreferencesBackup.this, R.string.backup_folder_message), null, null);
                    return true;
                }
            });
        }
        Preference now = findPreference("pref_backup_now");
        if (now != null) {
            // Shows the latest backup time; startBackup refreshes it when a run ends.
            now.setSummary(BackupManager.getLatestBackupTime(this));
            now.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startBackup();
                    return true;
                }
            });
        }
        // Location 0 restores from the backup folder and 99 from Drive.
        onClick("pref_restore_now", 0);
        onClick("pref_drive_restore", 99);
        Preference drive = findPreference("pref_drive_account");
        if (drive != null) {
            drive.setSummary(DriveBackup.getAccountEmail());
            drive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The summary changes right away only when signIn returns true; a 14021 result
                    // also refreshes it.
                    if (DriveBackup.signIn(ShelfPreferencesBackup.this, false, true, false))
                        preference.setSummary(DriveBackup.getAccountEmail());
                    return true;
                }
            });
        }
    }

    /**
     * Binds a restore entry to one location; a missing key is skipped.
     */
    private void onClick(String key, final int location) {
        Preference restore = findPreference(key);
        if (restore != null) {
            restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startRestore(location);
                    return true;
                }
            });
        }
    }

    /**
     * Restores the settings, the database and the images from the backup folder (location 0) or
     * from Drive (99) on a worker thread; without a database backup nothing is changed.
     */
    private void startRestore(final int location) {
        final BackupManager b = new BackupManager(this, AppPrefs.getSettingsFile(this, ShelfSettings.prefs(this), true));
        // The restore reloads the settings itself; reloading on each restored key meanwhile would
        // read the database while it is being replaced.
        final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int message;
                try {
                    // The steps short-circuit in order: settings, then database, then images. If
                    // the database step returns false, images are not restored and restoreFailed
                    // is shown.
                    if (!b.hasBackup(location))
                        message = location == 99 ? StringIds.msgNoDriveBackup : StringIds.msgNoDatabaseBackup;
                    else if (b.restoreSettingsFile(location) && b.restoreDatabase(location, false, 0, 0) && b.restoreImages(0, location))
                        message = StringIds.restoreComplete;
                    else
                        message = StringIds.restoreFailed;
                } catch (Exception e) {
                    // A thrown exception is reported as a failure, and the listener is still
                    // registered again below.
                    message = StringIds.restoreFailed;
                }
                final int text = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Listening resumes only after the restore has finished, and auto-sync is
                        // then updated from the restored settings.
                        prefs.registerOnSharedPreferenceChangeListener(ShelfPreferencesBackup.this);
                        ShelfSettings.updateAutoSync(ShelfPreferencesBackup.this);
                        Toast.makeText(ShelfPreferencesBackup.this, LanguageStrings.getStringById(ShelfPreferencesBackup.this, text), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs every enabled backup on a worker thread and reports the outcome.
     */
    private void startBackup() {
        final SharedPreferences prefs = ShelfSettings.prefs(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done;
                try {
                    // An exception counts as a failed backup rather than ending the thread.
                    done = BackupManager.backupAll(ShelfPreferencesBackup.this, prefs);
                } catch (Exception e) {
                    done = false;
                }
                final int message = done ? R.string.backup_done : R.string.backup_failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShelfPreferencesBackup.this, LanguageStrings.getStringById(ShelfPreferencesBackup.this, message), Toast.LENGTH_SHORT).show();
                        // The entry is looked up again on the UI thread to show the new latest
                        // backup time.
                        Preference now = findPreference("pref_backup_now");
                        if (now != null)
                            now.setSummary(BackupManager.getLatestBackupTime(ShelfPreferencesBackup.this));
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base handling runs first for every code.
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 14021) {
            // Code 14021 is carried in a CopyProgress whose onComplete refreshes the account
            // summary.
            final CopyProgress signedIn = new CopyProgress(0L, 14021, "", null);
            signedIn.onComplete = new Runnable() {
                @Override
                public void run() {
                    Preference drive = findPreference("pref_drive_account");
                    if (drive != null)
                        drive.setSummary(DriveBackup.getAccountEmail());
                }
            };
            DriveBackup.onSignInResult(this, resultCode, intent, signedIn);
            // Returns so a sign-in result never reaches the folder-grant branch.
            return;
        }
        if (requestCode != 10316)
            return;
        // On a granted folder, the path is saved from the returned URI, the lost-access flag is
        // cleared and the summary is refreshed; otherwise a failure toast is shown.
        if (SafHelper.instance.onActivityResult(this, resultCode, intent, 2)) {
            ShelfSettings.setAltBackupPath(this, FileHelper.uriToPath(intent.getData()));
            ShelfSettings.setLostBackupAccess(this, false);
            Preference folder = findPreference("pref_backup_folder");
            if (folder != null)
                folder.setSummary(FileHelper.getBackupPath());
        } else {
            Toast.makeText(this, LanguageStrings.getStringById(this, R.string.backup_folder_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
