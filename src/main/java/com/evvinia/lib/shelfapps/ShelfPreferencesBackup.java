package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.os.Bundle;
import android.widget.Toast;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;

import app.cache.SafHelper;

/**
 * Backup settings: which backups run, the folder they are kept in (a storage access grant,
 * request 10316) and a backup on demand.
 */
public class ShelfPreferencesBackup extends ShelfPreferences {

    @Override
    protected int preferencesResource() {
        return R.xml.preferences_backup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preference folder = findPreference("pref_backup_folder");
        if (folder != null) {
            folder.setSummary(FileHelper.getBackupPath());
            folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SafHelper.instance.showOpenTreeDialog(ShelfPreferencesBackup.this, ShelfSettings.prefs(ShelfPreferencesBackup.this), 10316, 2,
                            FileHelper.getBackupPath(), null, LanguageStrings.getStringById(ShelfPreferencesBackup.this, R.string.backup_folder),
                            LanguageStrings.getStringById(ShelfPreferencesBackup.this, R.string.backup_folder_message), null, null);
                    return true;
                }
            });
        }
        Preference now = findPreference("pref_backup_now");
        if (now != null) {
            now.setSummary(BackupManager.getLatestBackupTime(this));
            now.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startBackup();
                    return true;
                }
            });
        }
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
                    done = BackupManager.backupAll(ShelfPreferencesBackup.this, prefs);
                } catch (Exception e) {
                    done = false;
                }
                final int message = done ? R.string.backup_done : R.string.backup_failed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShelfPreferencesBackup.this, LanguageStrings.getStringById(ShelfPreferencesBackup.this, message), Toast.LENGTH_SHORT).show();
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
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != 10316)
            return;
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
