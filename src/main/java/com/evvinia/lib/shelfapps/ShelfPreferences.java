/*
 * Builds the settings screen from an XML resource that subclasses swap through
 * preferencesResource. It fills the theme, date-format and language lists at run time and opens
 * each sub-screen entry as its own activity with request code 10104. While the screen is resumed,
 * it listens to the shared preferences and publishes its main-thread handler in activeHandler;
 * onPause undoes both. Language lookups and licence-key checks run on plain threads and hand their
 * outcome back through runOnUiThread. Most static helpers set a ShelfSettings or FileHelper field
 * and commit the same value to the preferences, so code outside this screen keeps memory and
 * storage in step.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.centraldata.MediaFileUpdater;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;

import app.drawer.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen over the app's shared preferences. Every change is loaded back into
 * ShelfSettings at once, so the calling screen sees it when it gets its 10104 result.
 */
public class ShelfPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Handler of the settings screen in front, or null. Backups and restores started from it report
     * their progress here.
     */
    public static Handler activeHandler = null;

    /**
     * Bound to the main looper, so onProgress can show toasts from whatever thread posts the
     * message.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages carrying anything other than a CopyProgress are dropped without effect.
            if (!(msg.obj instanceof CopyProgress))
                return;
            CopyProgress progress = (CopyProgress) msg.obj;
            onProgress(progress);
        }
    };

    /**
     * ShelfPreferencesBackup and ShelfPreferencesIAP override this to load their own XML through
     * the same onCreate, where lookups of keys their XML lacks simply find nothing.
     */
    protected int preferencesResource() {
        return R.xml.preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before any preference is bound, because bindIntList and bindLanguageList read
        // ShelfSettings.prefs further down.
        ShelfSettings.initSettings(this);
        super.onCreate(savedInstanceState);
        // The result is OK from the start, so the caller's 10104 result arrives as OK however the
        // screen is left.
        setResult(RESULT_OK);
        addPreferencesFromResource(preferencesResource());
        ListPreference theme = (ListPreference) findPreference("pref_main_theme");
        if (theme != null) {
            // Names serve as both entries and values, so the stored preference is the theme name
            // itself.
            theme.setEntries(ThemeUtils.themeNames);
            theme.setEntryValues(ThemeUtils.themeNames);
        }
        ListPreference dateFormat = (ListPreference) findPreference("pref_date_format");
        if (dateFormat != null) {
            dateFormat.setEntries(DateUtil.formats);
            // Entry values are the indexes as strings: with three formats they are "0", "1" and
            // "2", which bindIntList parses back into the int kept under pref_date_format.
            String[] indexes = new String[DateUtil.formats.length];
            for (int i = 0; i < indexes.length; i++)
                indexes[i] = "" + i;
            dateFormat.setEntryValues(indexes);
        }
        bindLanguageList();
        // Runs after the index values above are set, so its setValue picks one of them.
        bindIntList("pref_date_format");
        bindIntList("pref_display_shelf_total");
        openOnClick("pref_locales_list", LocalesSelect.class);
        openOnClick("pref_edit_fields_order", EditFieldListSelect.class);
        openOnClick("pref_backup_settings", ShelfPreferencesBackup.class);
        openOnClick("pref_purchases", ShelfPreferencesIAP.class);
        // The consent dialog is given this screen's handler; any CopyProgress posted to it is
        // toasted by onProgress.
        Preference consent = findPreference("pref_gdpr_consent");
        if (consent != null) {
            consent.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ConsentHelper.showConsentDialog(ShelfPreferences.this, handler, true, true);
                    return true;
                }
            });
        }
    }

    /**
     * A key missing from the loaded XML is skipped, so subclasses with other XML can run the same
     * onCreate.
     */
    private void openOnClick(String key, final Class<?> screen) {
        Preference preference = findPreference(key);
        if (preference == null)
            return;
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Every sub-screen is started with 10104; ShelfPreferencesBackup's
                // onActivityResult returns early for this code.
                startActivityForResult(new Intent(ShelfPreferences.this, screen), 10104);
                return true;
            }
        });
    }

    /**
     * A list whose choice is kept as an int preference: the entry values are the numbers.
     */
    private void bindIntList(final String key) {
        ListPreference list = (ListPreference) findPreference(key);
        if (list == null)
            return;
        // The stored int is shown as its string, so a key never written shows entry "0".
        list.setValue("" + ShelfSettings.prefs(this).getInt(key, 0));
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Parses the picked entry value back into an int: picking the second date format
                // stores 1. While this screen is registered, the commit also triggers
                // onSharedPreferenceChanged.
                ShelfSettings.prefs(ShelfPreferences.this).edit().putInt(key, Integer.parseInt(value.toString())).commit();
                return true;
            }
        });
    }

    /**
     * EN plus the languages of the server's list, read as SyncHelper.lookupLanguageValue reads it
     * (records after the first; fields id, name, update stamp).
     */
    private void bindLanguageList() {
        ListPreference list = (ListPreference) findPreference("pref_language");
        if (list == null)
            return;
        final String languages = ShelfSettings.prefs(this).getString("pref_language_list", "");
        List<String> names = new ArrayList<String>();
        List<String> ids = new ArrayList<String>();
        // EN comes first and does not depend on the stored list, so it is offered even when that
        // list is empty.
        names.add(LanguageStrings.getStringById(this, R.string.languageEnglish));
        ids.add("EN");
        String[] values = StringUtil.splitArray(languages, "[|-Y-|]");
        // Starts at 1, so the first record is never offered as a language.
        for (int i = 1; i < values.length; i++) {
            String[] pieces = StringUtil.splitArray(values[i], "[|-Z-|]");
            // A record split into FR, French and a stamp adds id FR with name French; shorter
            // records are skipped. Ids and names grow together, so entries and values stay
            // index-aligned.
            if (pieces.length >= 3) {
                ids.add(pieces[0]);
                names.add(pieces[1]);
            }
        }
        list.setEntries(names.toArray(new String[0]));
        list.setEntryValues(ids.toArray(new String[0]));
        // The selection shows the language currently loaded in LanguageStrings rather than reading
        // the stored preference.
        list.setValue(LanguageStrings.language);
        list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                // Passes the list text captured at bind time, so the lookup reads the same records
                // the entries came from.
                pickLanguage(languages, value.toString());
                return true;
            }
        });
    }

    /**
     * Downloads the language's file when the server's is newer than the one on the device, then
     * applies the language; without a file the built-in strings are shown.
     */
    private void pickLanguage(final String languages, final String languageId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread and is given the stamp of the copy already on the
                // device, so the lookup can compare it with the server's.
                SyncHelper.lookupLanguageValue(languages, languageId, getLanguageSuffix(languageId));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Queued only after the lookup has returned, so setLanguage runs once any
                        // new file is in place.
                        ShelfSettings.setLanguage(ShelfPreferences.this, languageId);
                    }
                });
            }
        }).start();
    }

    /**
     * An entered licence key counts only once the server accepts it (CentralData.setAdvancedKey
     * stores its hash then); the answer is shown when the check ends.
     */
    private void checkKey(final String key) {
        // The preferences are fetched on the main thread and handed to the worker.
        final SharedPreferences prefs = ShelfSettings.prefs(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean accepted = CentralData.setAdvancedKey(ShelfPreferences.this, prefs, key, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is posted back to the UI thread once the check has returned.
                        Toast.makeText(ShelfPreferences.this, LanguageStrings.getStringById(ShelfPreferences.this,
                                accepted ? MediaFileUpdater.keySet : MediaFileUpdater.incorrectKey), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /**
     * A message text is shown when a job reports one; counts alone are not shown.
     */
    protected void onProgress(CopyProgress progress) {
        // A non-empty message wins; text is the fallback, and if both are null or empty nothing is
        // shown.
        String text = progress.message;
        if (text == null || text.length() == 0)
            text = progress.text;
        if (text != null && text.length() > 0)
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set and registered only while resumed; onPause reverses both steps.
        activeHandler = handler;
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Cleared only if it still holds this screen's handler, so a handler set meanwhile by
        // another settings screen is left in place.
        if (activeHandler == handler)
            activeHandler = null;
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Every change reloads all settings; the key-specific steps below follow.
        ShelfSettings.loadSettings(this, true);
        if ("pref_language".equals(key))
            ShelfSettings.reloadLanguage(this);
        // Only a non-empty key is checked, so clearing the field starts no server check.
        if ("pref_advanced_key".equals(key) && prefs.getString(key, "").length() > 0)
            checkKey(prefs.getString(key, ""));
        // FileHelper writes its no-media files again after this setting changes.
        if ("pref_show_images_in_gallery".equals(key))
            FileHelper.writeNoMediaFiles();
        // Runs after every change, whatever the key.
        ShelfSettings.updateAutoSync(this);
    }

    public static void saveLocalesList(Context context, String locales) {
        // Memory and storage are updated together, so the list is current without a reload.
        ShelfSettings.localesList = locales;
        ShelfSettings.prefs(context).edit().putString("pref_locales_list", locales).commit();
    }

    /**
     * choice is the picked entry of the total-field dialog; progress.list holds the field id of
     * each entry (-1 off, 0 the item count).
     */
    public static void saveDisplayTotalField(Context context, int choice, CopyProgress progress) {
        // Maps the dialog position to a field id: with list [-1, 0, 5], choice 2 stores 5. A null
        // list or out-of-range choice leaves the setting untouched.
        List<Integer> fields = (List<Integer>) progress.list;
        if (fields == null || choice < 0 || choice >= fields.size())
            return;
        ShelfSettings.displayTotalField = fields.get(choice);
        ShelfSettings.prefs(context).edit().putInt("pref_display_total_field", ShelfSettings.displayTotalField).commit();
    }

    /**
     * Stores where the app keeps its files (FileHelper.storageMode: 0 internal, 1 storage, 4
     * scoped; 2, 3 and 5 while moving to 0, 1 and 4) and sets the paths again.
     */
    public static void applyStorageMode(Context context, int mode) {
        // The field is set before setupPaths runs, so the paths are rebuilt from the new mode.
        FileHelper.storageMode = mode;
        ShelfSettings.prefs(context).edit().putInt("pref_images_location", mode).commit();
        FileHelper.setupPaths(context);
    }

    public static void setLayoutMode(Context context, int mode) {
        // Forwards to applyStorageMode unchanged, so it takes the same storage mode values.
        applyStorageMode(context, mode);
    }

    /**
     * After a finished move its target becomes the storage in use.
     */
    public static void saveImagesLocation(Context context) {
        int mode = FileHelper.storageMode;
        // Maps a moving mode to its target: 3 becomes 1. Modes 0, 1 and 4 are stored unchanged.
        if (mode == 2) mode = 0;
        else if (mode == 3) mode = 1;
        else if (mode == 5) mode = 4;
        applyStorageMode(context, mode);
    }

    public static void setShowImagesInGallery(Context context, boolean show) {
        // The field and the stored flag change together before the no-media files are written.
        FileHelper.nomediaImages = show;
        ShelfSettings.prefs(context).edit().putBoolean("pref_show_images_in_gallery", show).commit();
        FileHelper.writeNoMediaFiles();
    }

    public static void setGdprConsent(Context context, boolean personalized, String date) {
        SharedPreferences prefs = ShelfSettings.prefs(context);
        // Both values go in one commit; loadGdpr then reads them back into ShelfSettings.
        prefs.edit().putBoolean("pref_gdpr_consent_given", personalized).putString("pref_gdpr_consent_date", date).commit();
        ShelfSettings.loadGdpr(prefs);
    }

    public static void saveLastCloudSync(Context context) {
        // Stores the formatted current time, kept apart from the server stamp that
        // saveLastCloudSyncTime stores.
        ShelfSettings.lastCloudSync = DateUtil.formatMillis(System.currentTimeMillis());
        ShelfSettings.prefs(context).edit().putString("pref_last_cloud_sync", ShelfSettings.lastCloudSync).commit();
    }

    public static void saveLastCloudSyncTime(Context context, String syncStamp) {
        // The server stamp is stored exactly as given.
        ShelfSettings.lastCloudSyncTs = syncStamp;
        ShelfSettings.prefs(context).edit().putString("pref_last_cloud_sync_ts", syncStamp).commit();
    }

    /**
     * The update stamp of the translation kept on the device, "" when there is none.
     */
    public static String getLanguageSuffix(String languageId) {
        // Uses the same record and field delimiters that bindLanguageList splits on.
        return LanguageStrings.getUpdatedTag(languageId, "[|-Y-|]", "[|-Z-|]", FileHelper.langPath);
    }
}
