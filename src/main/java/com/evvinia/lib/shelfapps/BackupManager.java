/*
 * Backs up and restores the app's settings XML, its SQLite database and its numbered JPEG images,
 * either to a device backup folder (location 0) or through a local drive cache folder that is
 * uploaded to or downloaded from a remote drive (location 99). backupAll and runBackupIfDue drive
 * the backup path, calling backupPrefs, backupDatabase and backupImages in turn. The restore
 * methods mirror these: settings are parsed from XML into SharedPreferences, and the database is
 * copied row by row through a temporary database in the cache folder. All instances share the
 * cancel flag, the drive transfer status and three cached drive modified times filled by
 * startTimeRefresh. Each instance carries the Handler used to post progress and completion
 * messages.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.app.lib.core.AppConfig;
import app.bluetooth.DriveBackup;
import app.cache.SafStorage;
import app.cache.StorageFile;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

/**
 * Lint's hard-coded path warning is suppressed because backupPrefs builds literal "/data/data/"
 * and "/dbdata/databases/" fallback paths.
 */
@SuppressLint("SdCardPath")
public class BackupManager {
    /**
     * Handed to every CopyProgress this instance creates; it may stay null, and copyDatabase then
     * falls back to ShelfPreferences.activeHandler and then ActivityBase.sharedHandler for its
     * completion message.
     */
    public Handler h = null;
    /**
     * Context used for preferences, localized strings, toasts and the package name that
     * backupPrefs puts into its fallback paths.
     */
    protected Context cc;
    /**
     * Base name of the shared preferences file without extension; backupPrefs appends ".xml" to it
     * when it looks for the source file.
     */
    protected String fn; //preference setting file name

    /**
     * Checked once per file in the drive image loop and in cleanDriveFiles, where a true value
     * aborts with a cancellation exception; nothing in this class sets or resets it.
     */
    public static boolean bCancelled = false;

    /**
     * One status object shared by every upload and download; its message is read right after a
     * failed transfer so the failure can be logged.
     */
    private static CopyProgress driveStatus = new CopyProgress(0L, 0, "", null);

    /**
     * Cached modified time of the drive settings file, where 0 means not fetched yet;
     * startTimeRefresh fills this and the two fields below.
     */
    static long prefsBackupTime = 0;
    /**
     * Used by runBackupIfDue as the drive fallback when no last-backup preference is recorded.
     */
    static long databaseBackupTime = 0;
    static long imagesBackupTime = 0;

    //fn should be "settings file"
    public BackupManager(Context c, String file) {
        cc = c;
        fn = file;
    }

    //runs all enabled backups, returns false if any of them fails
    public static boolean backupAll(Context c, SharedPreferences prefs) throws Exception {
        // Collects failures of the individual steps, while result below is what the method finally
        // returns.
        boolean bResult = true;
        // The settings file name resolved here is what backupPrefs later copies, as fn plus
        // ".xml".
        String fn = AppPrefs.getSettingsFile(c, prefs, true);
        BackupManager b = new BackupManager(c, fn);
        // Stays false only when the drive image step returns false; backupImages either returns
        // true or throws, so in practice a failed drive step surfaces as an exception from this
        // method.
        boolean result = false;
        // Device backup runs only when it is enabled and storage permission is granted; otherwise
        // bResult stays true and only the drive branch can change the outcome.
        if (ShelfSettings.deviceBackupEnabled && StoragePermission.isGranted()) {
            //backup to internal/sdcard first
            boolean prefsDone = b.backupPrefs(0, 0);
            // backupDatabase is written first in the expression, so the database is backed up even
            // when the settings step reports failure.
            bResult = b.backupDatabase(0, 0, 0) && prefsDone;
            // Images are only backed up at folder level, and backupImages would itself return true
            // without doing anything when no backup folder exists.
            if (FileHelper.hasBackupFolder() && !b.backupImages(0, 0))
                bResult = false;
        }
        // The drive pass runs after the device pass and uses location 99, so files go to the drive
        // cache folder and are uploaded from there.
        if (ShelfSettings.driveBackupEnabled && DriveBackup.isLoggedIn()) {
            //backup to drive
            if (!b.backupPrefs(0, 99))
                bResult = false;
            if (!b.backupDatabase(0, 0, 99))
                bResult = false;
            if (b.backupImages(0, 99))
                result = bResult;
        } else {
            result = bResult;
        }
        // Clears the drive cache and restarts the drive time lookup on a new thread without
        // waiting for it; an exception thrown above skips this step.
        refreshBackupInfo();
        return result;
    }

    public static String dbFileName(int location) {
        // Location 0 gives "main.db" and 99 gives "main_99.db"; any other number n gives
        // "main_n.db".
        return "main" + (location == 0 ? "" : "_" + location) + ".db";
    }

    public static String prefsFileName(int location) {
        // Location 0 gives "main_preferences.xml" and 99 gives "main_preferences_99.xml", the name
        // cleanDriveFiles treats as the file to delete last.
        return "main_preferences" + (location == 0 ? "" : "_" + location) + ".xml";
    }

    //starts an asynchronous thread to refresh drive backup times
    //returns the thread, call join() to synchronize
    public static Thread startTimeRefresh(final boolean reset, final CopyProgress status) {
        // The lookups are remote calls, so they run off the caller's thread and the three static
        // fields are updated when each call returns.
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Without reset only zero values are fetched, so a time that the drive
                        // still reports as 0 is looked up again on the next call.
                        if (reset || prefsBackupTime == 0) //only check if never checked
                            prefsBackupTime = DriveBackup.getModifiedTime(prefsFileName(99));
                        if (reset || databaseBackupTime == 0)
                            databaseBackupTime = DriveBackup.getModifiedTime(dbFileName(99));
                        if (reset || imagesBackupTime == 0)
                            imagesBackupTime = DriveBackup.getModifiedTime(BackupManager.getImageMarkerName());
                        // The status is notified once, after all three lookups have finished.
                        if (status != null)
                            status.notifyProgress();
                    }
                });
        t.start();
        // The thread is already running when returned, and callers that need the times must join
        // it first.
        return t;
    }

    //writes the drive image marker and uploads it
    private String uploadTempFile()
    {
        // The marker's modified time is refreshed locally and then the file is uploaded;
        // restoreImages calls this after copying images from the drive, and the file id it returns
        // is ignored there.
        String tempFile = FileHelper.getDriveImageMarkerPath();
        FileHelper.touchFile(tempFile, true);

        //upload
        return uploadToDrive(tempFile);
    }

    private String uploadToDrive(String file)
    {
        // Reuses the shared driveStatus, so concurrent transfers on different instances would
        // write to the same status object.
        String fileId = DriveBackup.uploadFile(file, driveStatus, cc);
        if (StringUtil.isBlank(fileId)) {
            DebugLog.log("drive", "drive upload error: " + driveStatus.message);
            // Normalizes a blank id to null, and every caller treats a blank or null result as a
            // failed upload.
            fileId = null; //just in case
        }
        return fileId;
    }

    //parser for backup XML files, without doctype declarations where the parser supports it
    private static DocumentBuilderFactory newXmlFactory() {
        // Both restore methods parse backup XML with this factory.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Asks the parser to reject any DOCTYPE declaration; parsers that do not know this
            // feature throw, and that exception is ignored so parsing still works.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ex) { }
        // Entity references are left unexpanded, which also covers parsers where the feature above
        // could not be set.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    //copy db file
    //must be called from background thread since db is copied synchronously
    public boolean restoreDatabase(int loc, boolean touchModDate, int copyToMessage, int afterMessage) throws Exception
    {
        // Location 0 restores "main.db" from the device backup path, and 99 downloads "main_99.db"
        // into the drive cache before restoring it.
        String fullname = FileHelper.getBackupPath();
        if(loc==99)
            fullname = FileHelper.getDriveCachePath();
        String filename = dbFileName(loc);
        //restore from drive
        if(loc==99 && !downloadFromDrive(fullname, filename, DriveBackup.getFileId(filename))) {
            //no drive backup file exists
            UiUtils.showToastResource(cc, StringIds.msgNoDriveBackup);
            return false;
        }
        // Covers a device backup that was never made and a drive download that reported success
        // without leaving a file.
        if (!FileHelper.exists(fullname+filename)) {
            DebugLog.log("RESTORE", "unable to find backup db " + filename);
            return false;
        }

        //restore to db
        boolean done = copyDatabase(fullname+filename, "RESTORE", false, copyToMessage, afterMessage, touchModDate);
        // The downloaded drive copy is removed whether or not the restore succeeded, so the drive
        // cache does not keep a second database.
        if(loc==99)
            FileHelper.deleteChild(fullname, filename);
        return done;
    }

    //restores settings and/or database from the given folder
    public boolean restoreFromFolder(String folder, String dbFile, String prefsFile, boolean touchModDate) throws Exception
    {
        // A null or empty folder fails at once, before any settings or database file is touched.
        if (folder == null || folder.length() == 0)
            return false;
        String separator = FileHelper.pathSeparator;
        // Appends the separator so that folder plus file name concatenations below form a valid
        // path.
        if (!folder.endsWith(separator))
            folder = folder + separator;
        // Settings are restored first, and a failure there returns before the database is touched;
        // an empty settings name skips that step.
        if (prefsFile != null && prefsFile.length() > 0 && !restoreSettings(folder, prefsFile))
            return false;
        // An empty database name leaves only the settings restore, so the method returns true once
        // settings succeed; otherwise the fixed message ids are passed to copyDatabase as the
        // progress and completion messages.
        return dbFile == null || dbFile.length() <= 0
                || copyDatabase(folder + dbFile, "RESTORE", false, 10188, 10183, touchModDate);
    }

    //restores settings from the device or drive backup
    public boolean restoreSettingsFile(int location) throws Exception
    {
        // Same file naming as restoreDatabase, but the drive id is looked up by name inside
        // downloadFromDrive.
        String fullname = FileHelper.getBackupPath();
        String filename = prefsFileName(location);
        //restore from drive
        if (location == 99) {
            fullname = FileHelper.getDriveCachePath();
            if(!downloadFromDrive(fullname, filename, null)) {
                //no drive backup file exists
                UiUtils.showToastResource(cc, StringIds.msgNoDriveBackup);
                return false;
            }
        }
        // Shows a toast instead of failing silently, because this method is called directly from
        // the settings restore flow.
        if (!FileHelper.childExists(fullname, filename)) {
            UiUtils.showToastResource(cc, StringIds.msgNoSettingsBackup);
            return false;
        }

        boolean bResult = restoreSettings(fullname, filename);
        // Deletes the downloaded drive copy after the restore, whatever the result.
        if (location == 99)
            FileHelper.deleteChild(fullname, filename);
        return bResult;
    }

    //Reads XML key/value pairs from "file" and repopulates all settings with a matching key.
    //set to exclude:pref_alt_backup_path, pref_alt_sdcard_folder, pref_alt_sdcard_path,
    private boolean restoreSettings(String pathFrom, String fileFrom) throws Exception
    {
        // Ends up as the highest pref_column_type_ index above 100 whose value is nonzero; for
        // example type_105=3 and type_107=0 give 105 in either order, and with no such keys it
        // stays 100.
        int currentColumnType;
        SharedPreferences.Editor editor = null;
        InputStream fIn = null;
        try
        {
            SharedPreferences prefs = ShelfSettings.prefs(cc);
            fIn = FileHelper.openChild(pathFrom, fileFrom).openInputStream();
            // The whole document is parsed before prepareRestore or the editor is touched, so a
            // malformed file fails with nothing written.
            Element root = newXmlFactory().newDocumentBuilder().parse(fIn).getDocumentElement();

            ShelfSettings.prepareRestore(cc);
            editor = prefs.edit();
            Node child = root.getFirstChild();
            currentColumnType = 100;
            while (child != null)
            {
                // Whitespace text and comment nodes between the elements are skipped, so only
                // elements become settings.
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    //key/value data in elements with tag = data type, attribute name = key
                    Element e = (Element) child;
                    // Lower-casing the tag gives the type names putSetting expects: string,
                    // boolean, int or long.
                    String type = e.getNodeName().toLowerCase();
                    String name = e.getAttribute("name");
                    // getAttribute returns an empty string when the name attribute is missing, so
                    // nameless elements are never written.
                    boolean bContinue = name.length() > 0;

                    //exclude non-settings prefs
                    if (name.equalsIgnoreCase("pref_alt_backup_path"))
                        bContinue = false;
                    // Each exact-name check below keeps the current device's value for a key tied
                    // to this install, such as storage paths, consent state or message flags; the
                    // comparison ignores case.
                    if (name.equalsIgnoreCase("pref_alt_sdcard_path"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_alt_sdcard_folder"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_fast_restore"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_main_theme"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_images_location"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_first_info_version"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_settings_file"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_instance_id"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_scan_override"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_gdpr_consent_given"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_gdpr_consent_date"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_clean_install"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_move_version"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_info_msg_displayed"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_new_version_msg_displayed"))
                        bContinue = false;
                    if (name.equalsIgnoreCase("pref_enable_saf"))
                        bContinue = false;
                    // These prefix checks are case-sensitive, unlike the exact-name checks above.
                    if (name.startsWith("pref_saf_tree_uri_"))
                        bContinue = false;
                    if(name.startsWith("pref_not_ask_"))
                        bContinue = false;
                    if(name.startsWith("pref_lost_backup_access"))
                        bContinue = false;
                    //track the highest column in use
                    if (name.startsWith("pref_column_type_"))
                    {
                        // A non-numeric suffix or value is ignored here, and the key itself is
                        // still restored by putSetting.
                        try {
                            int n = Integer.parseInt(name.substring("pref_column_type_".length()));
                            if(n>currentColumnType)
                            {
                                // Column types are read from the value attribute as an int element
                                // stores them; an empty or non-numeric value is caught and the
                                // index is not counted.
                                int v = Integer.parseInt(e.getAttribute("value"));
                                if(v!=0)
                                    currentColumnType = n;
                            }
                        } catch (Exception ex) { }
                    }
                    // Excluded keys reach putSetting with bContinue false, so they are not written
                    // and the current value is kept.
                    putSetting(editor, false, type, name, bContinue, e);
                }
                child = child.getNextSibling();
            }
        }
        catch (Exception ex)
        {
            // Returns before the follow-up reloads below, so after a failure the settings are not
            // reloaded and no restart is flagged.
            DebugLog.log("RESTORE", "failed to restore settings:" + ex.getMessage());
            return false;
        }
        finally
        {
            // The commit runs on failure as well, so values put before an exception stay in the
            // preferences.
            if (editor != null)
            {
                DebugLog.log("RESTORE", "commit settings");
                // commit is synchronous, so loadSettings below reads the restored values.
                editor.commit();
            }
            if (fIn != null)
                fIn.close();
        }
        // Only reached on success: it records the last column, flags a restart, then reloads
        // settings, app config, the content provider and the synced settings in that order.
        ShelfSettings.setLastColumn(cc, currentColumnType);
        ShelfSettings.setSettingsChanged(cc, true);
        ShelfSettings.setRestartNeeded(cc, true);
        ShelfSettings.loadSettings(cc);
        AppConfig.reload(cc, null, null);
        ShelfContentProvider.refresh(cc);
        CentralData.syncSettings(cc, null, false);
        return true;
    }

    //adds custom fields from the backup settings that are not defined yet, returns false on failure
    public boolean restoreCustomFields(String pathFrom, String fileFrom) throws Exception
    {
        SharedPreferences.Editor editor = null;
        InputStream fIn = null;
        try
        {
            SharedPreferences prefs = ShelfSettings.prefs(cc);

            // The backup's settings file is opened directly; nothing in this method downloads from
            // the drive first.
            fIn = FileHelper.openChild(pathFrom, fileFrom).openInputStream();
            Element root = newXmlFactory().newDocumentBuilder().parse(fIn).getDocumentElement();

            editor = prefs.edit();
            Node child = root.getFirstChild();
            // Indices already named on this device, whose keys from the backup are skipped so
            // local column settings are kept.
            List<Integer> custom = new ArrayList<Integer>();
            // Indices that this restore is adding; each later key with the same index is also
            // written.
            List<Integer> newOnes = new ArrayList<Integer>();
            // Wrapping the list in commas lets each new index be appended as "n,"; for example
            // "1,2,3" becomes ",1,2,3,", gets 105 appended, and is trimmed back to "1,2,3,105"
            // before saving.
            String columns = "," + prefs.getString("pref_column_list",
                    ShelfData.columnOrder) + ",";

            while (child != null)
            {
                if (child.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element e = (Element) child;
                    String type = e.getNodeName().toLowerCase();
                    String name = e.getAttribute("name");

                    // Non-column keys give 0, and only indices above 100 are handled here.
                    int value = parseColumnIndex(name);
                    //only custom columns are handled, existing ones keep their current settings
                    if(value>100 && !custom.contains(value))
                    {
                        boolean bAdd;
                        // The first key seen for an index decides whether it is new; since the
                        // check reads the committed preferences and not the editor, values put in
                        // this loop do not change it.
                        if(newOnes.contains(value))
                        {
                            //already added to new ones list
                            bAdd = true;
                        }
                        else if(!StringUtil.isBlank(prefs.getString("pref_column_name_" + value, "")))
                        {
                            //already present
                            custom.add(value);
                            bAdd = false;
                        }
                        else
                        {
                            newOnes.add(value);
                            columns += value + ",";
                            DebugLog.log("RESTORE", "adding custom field " + value + " " + prefs.getString("pref_column_name_" + value, ""));
                            bAdd = true;
                        }
                        putSetting(editor, false, type, name, bAdd, e);
                    }
                }
                child = child.getNextSibling();
            }

            // When nothing new was found, the column list is left untouched and columns are not
            // reloaded.
            if(newOnes.size()>0) {
                DebugLog.log("RESTORE", "saving new custom fields " + columns);

                editor.putString("pref_column_list", StringUtil.trimAffixes(columns, ","));
                // Committed before reloadColumns so the reload reads the new list and names.
                editor.commit();

                //reset active columns
                ShelfSettings.reloadColumns(cc);
            }
        }
        catch (Exception ex)
        {
            DebugLog.log("RESTORE", "failed to restore custom fields:" + ex.getMessage());
            return false;
        }
        finally
        {
            // Also runs after a failure, so settings put before the exception are persisted
            // asynchronously.
            if (editor != null)
                editor.apply();
            if (fIn != null)
                fIn.close();
        }
        return true;
    }

    private int parseColumnIndex(String name)
    {
        // Every prefix ends in "_", and the text after it is read up to the next underscore; for
        // example "pref_column_flags_12_3" gives 12 and "pref_column_name_105" gives 105.
        String[] COLUMN_PREFIXES = {"pref_column_type_", "pref_column_name_", "pref_column_visible_",
                "pref_column_flags_", "pref_column_count_", "pref_column_version_",
                "pref_column_icon_", "pref_column_mincount_", "pref_column_switch_",
                "pref_column_searchable_"};
        for(int n=0;n<COLUMN_PREFIXES.length;n++) {
            if(name.startsWith(COLUMN_PREFIXES[n])) {
                String index = name.substring(COLUMN_PREFIXES[n].length());
                if (index.contains("_")) {
                    index = index.substring(0, index.indexOf('_'));
                }
                try {
                    // A non-numeric suffix falls through to the remaining prefixes and finally
                    // returns 0, which callers treat as "not a column key".
                    return Integer.parseInt(index);
                }
                catch (Exception ex) { }
            }
        }
        return 0;
    }

    private void putSetting(SharedPreferences.Editor editor, boolean bLog, String type, String key, boolean bContinue, Element e)
    {
        // When bContinue is false nothing is written, so the key keeps whatever value it already
        // has on this device.
        if(bContinue)
        {
            String attr  = null;
            String value = null;
            if (type.equals("string"))
            {
                // String values are stored as element text, while the other types below use the
                // value attribute.
                value = e.getTextContent();
                editor.putString(key, value);
                if (bLog)
                    DebugLog.log("RESTORE", "set " + key + " = " + value);
            }
            else if (type.equals("boolean"))
            {
                attr = e.getAttribute("value");
                // Any value other than "true" in any letter case is stored as false, including a
                // missing attribute.
                editor.putBoolean(key, attr.equalsIgnoreCase("true"));
                if (bLog)
                    DebugLog.log("RESTORE", "set " + key + " = " + attr);
            }
            else if (type.equals("int"))
            {
                attr = e.getAttribute("value");
                try
                {
                    // An unparseable number is skipped silently, leaving the existing value; types
                    // other than the four handled here, such as float, are never written.
                    editor.putInt(key, Integer.parseInt(attr));
                    if (bLog)
                        DebugLog.log("RESTORE", "set " + key + " = " + attr);
                }
                catch (Exception ex) { }
            }
            else if (type.equals("long"))
            {
                attr = e.getAttribute("value");
                try
                {
                    editor.putLong(key, Long.parseLong(attr));
                    if (bLog)
                        DebugLog.log("RESTORE", "set " + key + " = " + attr);
                }
                catch (Exception ex) { }
            }
        }
        else
        {
            if (bLog)
                DebugLog.log("RESTORE", "not updating " + key);
        }
    }

    private static void saveLastBackupTime(Context c) {
        //save last backup time
        Calendar cal = DateUtil.currentCalendar();
        // Stored as formatted text because runBackupIfDue reads "pref_last_backup" back as a date
        // string through CentralData.
        String timeString = DateUtil.dateTimeFormat.format(cal.getTime());
        SharedPreferences prefs = ShelfSettings.prefs(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_last_backup", timeString);
        // commit makes the time persistent before the alarm handler returns.
        editor.commit();
    }

    //runs the enabled backups if the backup interval has passed, called from the alarm
    public static void runBackupIfDue(Context c) {
        // The interval is counted in days, and 0 disables scheduled backups.
        if(ShelfSettings.backupInterval == 0) //not backup
            return;
        if (!ShelfSettings.deviceBackupEnabled && !ShelfSettings.driveBackupEnabled)
            return;

        boolean success = false;

        SharedPreferences prefs = ShelfSettings.prefs(c);

        //check saved backup time, perform if gap > interval * 24 hours
        String lastBackup = CentralData.syncPreferenceDate(prefs, c, "pref_last_backup",
            ShelfSettings.backupInterval * 24 - 1, false);
        if(StringUtil.isBlank(lastBackup)) {
            if(ShelfSettings.deviceBackupEnabled) {
                //check manually for files (on first run, the last_backup item may not exist)
                lastBackup = BackupManager.getDatabaseBackupTime(c);
                DebugLog.log("alarm", "check device backup time " + lastBackup);
                if(!StringUtil.isBlank(lastBackup))
                    lastBackup = CentralData.compareSyncDate(lastBackup,
                            ShelfSettings.backupInterval * 24 - 1);
            }
            if(StringUtil.isBlank(lastBackup)) {
                if(ShelfSettings.driveBackupEnabled) {
                    // Uses the cached drive time, which is only set once startTimeRefresh has run;
                    // the device time, when present, takes precedence.
                    lastBackup = DateUtil.formatMillis(databaseBackupTime);
                    DebugLog.log("alarm", "check drive backup time " + lastBackup);
                    if(!StringUtil.isBlank(lastBackup))
                        lastBackup = CentralData.compareSyncDate(lastBackup,
                                ShelfSettings.backupInterval * 24 - 1);
                }
            }
        }

        // A blank result after every fallback means no backup is due, so nothing runs and no
        // notification is shown.
        if((StringUtil.isBlank(lastBackup))) {
            DebugLog.log("alarm", "not backing up device/drive");
            return;
        }

        String message;
        try {
            // Exceptions are caught so the alarm handler still finishes, and their message is
            // appended to the failure notification.
            success = backupAll(c, prefs);
            message = "";
        }
        catch (Exception e)
        {
            message = ": " + e.getMessage();
        }
        DebugLog.log("alarm", "backed up " + success);

        // The notification is optional, and success or failure is always logged above.
        if(ShelfSettings.backupNotification) {
            String statusText = LanguageStrings.getStringById(c, StringIds.msgBackupComplete);
            if (!success)
                statusText = LanguageStrings.getStringById(c, StringIds.msgBackupFailed) + message;
            UiUtils.showNotification(c, LanguageStrings.getStringById(c, StringIds.titleBackup),
                    statusText);
        }
    }

    //clears cached times, forces fresh refetch
    public static void refreshBackupInfo() {
        // Deleting cached drive files makes later drive reads download fresh copies.
        FileHelper.clearFolder(FileHelper.getDriveCachePath(), false);
        // reset=true refetches all three drive times even if they were fetched before; the thread
        // is not joined.
        startTimeRefresh(true, null);
    }

    //return datetime backup was created
    //returns null if no backup available
    public static String getPrefsBackupTime(Context c) {
        // Reads only the device location 0 file and never the drive copy.
        long value = getPrefsBackupTimeMillis(c);
        // A missing file and a file with modified time 0 are both reported as no backup.
        if (value == 0) //not available
            return null;
        return DateUtil.dateTimeFormat.format(new Date(value));
    }

    public static long getPrefsBackupTimeMillis(Context c) {
        String fullname = FileHelper.getBackupPath();
        String filename = prefsFileName(0);
        StorageFile s = FileHelper.openChild(fullname, filename);
        // Returns 0 as the "no backup" marker, which the String variant turns into null.
        if(!s.exists())
            return 0;
        return s.lastModified();
    }

    //return datetime backup was created
    //returns null if no backup available
    public static String getDatabaseBackupTime(Context c) {
        long value = getDatabaseBackupTimeMillis(c);
        if (value == 0) //not available
            return null;
        return DateUtil.dateTimeFormat.format(new Date(value));
    }

    public static long getDatabaseBackupTimeMillis(Context c) {
        String fullname = FileHelper.getBackupPath();
        String filename = dbFileName(0);
        // Device location 0 database file only, the same file runBackupIfDue falls back to.
        StorageFile s = FileHelper.openChild(fullname, filename);
        if(!s.exists())
            return 0;
        return s.lastModified();
    }

    //returns null if no backup available
    public static String getLatestBackupTime(Context c) {
        long value = getLatestBackupTimeMillis(c);
        if(value == 0) //not available
            return null;
        return DateUtil.dateTimeFormat.format(new Date(value));
    }

    public static long getLatestBackupTimeMillis(Context c) {
        // The path comes from FileHelper.getLatestBackupPath, and a missing file again gives 0.
        StorageFile latest = FileHelper.openFile(FileHelper.getLatestBackupPath());
        if(!latest.exists())
            return 0;
        return latest.lastModified();
    }

    public static String getImageMarkerName() {
        // Written at the end of backupImages and uploaded for drive backups, so its drive modified
        // time is what imagesBackupTime caches.
        return "images_backup.txt";
    }

    public static String getBackupLocationName(Context c, int location)
    {
        String backupLocation;
        // Only 99 and 999 are named specially, and any other location, including 0, is labeled as
        // device.
        switch (location) {
            case 99:
                backupLocation = LanguageStrings.getStringById(c, StringIds.labelDrive);
                break;
            case 999:
                backupLocation = LanguageStrings.getStringById(c, StringIds.labelDrive) + "," +
                        LanguageStrings.getStringById(c, StringIds.labelDevice);
                break;
            default:
                backupLocation = LanguageStrings.getStringById(c, StringIds.labelDevice);
                break;
        }
        return backupLocation;
    }

    //keeps numbered copies of an existing backup file
    private void progressSetup(String pathTo, String fileTo, int copyToMessage) {
        // Progress is reported only when a message id is given, and otherwise rotateBackups gets a
        // null status.
        final CopyProgress status = copyToMessage != 0 ? new CopyProgress(0L, copyToMessage,
            LanguageStrings.getStringById(cc, StringIds.msgCopying), h) : null;

        // Despite its name this keeps numbered history copies of the existing file, passing 9 as
        // the count and the backupKeepHistory setting as the switch.
        FileHelper.rotateBackups(pathTo, fileTo, 9,
                ShelfSettings.backupKeepHistory, status, false);
    }

    //copy db file
    //must be called from background thread since db is copied synchronously
    public boolean backupDatabase(int copyToMessage, int afterMessage, int location) throws Exception
    {
        String fromPath = FileHelper.getBackupPath();
        String fromFile = dbFileName(0);
        // Drive backups write "main_99.db" into the drive cache, and that file is then uploaded.
        if (location == 99) {
            fromPath = FileHelper.getDriveCachePath();
            fromFile = dbFileName(99);
        }
        // History rotation is only done for device backups, and only when a previous main file
        // exists.
        if(location != 99) {
            //setup (move up keeps) if main file exists
            if (FileHelper.childExists(fromPath, fromFile)) {
                progressSetup(fromPath, fromFile, copyToMessage);
            }
        }
        // The previous file is removed so that copyDatabase's final copy writes a fresh file at
        // this path.
        FileHelper.deleteChild(fromPath, fromFile);
        String targetPath = fromPath + fromFile;

        // backup=true copies the live database into a temporary database and then copies that file
        // to this path.
        boolean bResult = copyDatabase(targetPath, "BACKUP", true, copyToMessage, afterMessage, false);
        if (bResult) {
            if (location == 99) {
                // A failed upload throws rather than returning false, which lets backupAll's
                // caller see the reason.
                String fileId = uploadToDrive(targetPath);
                if(StringUtil.isBlank(fileId))
                    throw new Exception("error copying backup db to drive " + fromFile);
            }

            // Recorded after any successful copy, device or drive, and read back by
            // runBackupIfDue.
            saveLastBackupTime(cc);
        }
        return bResult;
    }

    //performs long-running database copy with progress updates
    //backup copies the live database to path, otherwise path is restored into the live database
    private boolean copyDatabase(String path, String tag, boolean backup, int msgId, int afterMessage, boolean touchModDate) {
        // This status reports the row copy progress; the after message is posted separately at the
        // end.
        final CopyProgress status = new CopyProgress(0L, msgId, "", h);
        // With a completion message the status shows a progress bar whose updates are reposted to
        // the preferences screen's handler.
        if(afterMessage > 0) {
            status.progressStyle = 1;
            status.current = 0L;
            status.total = 0L; //not a real value but lets it show
            status.setHandler(h);
            status.onUpdate = new Runnable() {
                @Override
                public void run() {
                    status.postTo(ShelfPreferences.activeHandler);
                }
            };
        }

        // Passed to copyRows as the number of rows copied per yield, so fast restore uses larger
        // batches.
        int pullsPerYield = ShelfSettings.fastRestore ? 1000 : 10;
        // Exactly one side is a file path and the other is null, and null stands for the live
        // database, which the log prints as "(this)".
        String src = backup ? null : path;
        String dest = backup ? path : null;
        String tempFile = FileHelper.cachePath + "temp.db";

        boolean bSaf = SafStorage.instance.enabled;

        //clean temp
        FileHelper.deleteFile(tempFile);
        FileHelper.deleteFile(tempFile + "-journal");

        // A restore reads from a temp copy of the backup when the copy succeeds, and otherwise
        // from the backup file itself.
        if(src != null && FileHelper.copyFile(src, tempFile, false)) {
            DebugLog.log(tag, "restoring via obb temp db " + tempFile);
            src = tempFile;
        }

        //backup is written to the temp file and copied afterwards
        String destOrig = null;
        // A backup is written into the temp file first and copied to destOrig only after every
        // table has been copied.
        if(dest != null) {
            DebugLog.log(tag, "backup via obb temp db");
            destOrig = dest;
            dest = tempFile;
        }

        DataUpgrader dbFrom = null;
        DataUpgrader dbTo = null;
        Cursor cursor = null;
        ShelfDatabaseManager dbsmFrom = null;
        boolean ret;
        String message;
        try {
            DebugLog.info(tag, "From " + (src == null ? "(this)" : src) + " to " + (dest != null ? dest : "(this)"));
            DebugLog.info(tag, "Recreate dest db");
            DatabaseUpgrader.upgradeResult.error = null;
            // Creates the destination schema first; for a backup the helper is cleared before
            // create, and the manager is closed before the copy connections open.
            dbsmFrom = new ShelfDatabaseManager(cc, dest);
            if(backup)
                dbsmFrom.getHelper().clear();
            dbsmFrom.create();
            dbsmFrom.close();
            dbsmFrom = null;

            DebugLog.info(tag, "Open source DB");
            dbFrom = new DataUpgrader(cc, src, true);
            DebugLog.info(tag, "Open dest db");
            dbTo = new DataUpgrader(cc, dest);

            DebugLog.info(tag, "Connect to db's");
            SQLiteDatabase sourceDb = dbFrom.getHelper().openReadable(); //open source
            SQLiteDatabase db2 = dbTo.getHelper().openWritable();
            // The backup destination is cleared again through the writable helper, so the temp
            // database holds only the rows copied below.
            if(backup)
                dbTo.getHelper().clear();

            if(!backup) {
                // Vacuum statements run on the live database before a restore, and a failure there
                // is ignored so the restore continues.
                try { //if these fail, continue so entire restore does not fail
                    ShelfDatabase.runStatements(db2, ShelfQueries.vacuumStatements());
                }
                catch (Exception ex) { }
            }

            long itemCount = dbFrom.countRows("items", sourceDb);
            long dataCount = dbFrom.countRows("items_data", sourceDb);
            long lookupCount = dbFrom.countRows("lookup_values", sourceDb);
            // The total adds 1 to the row counts and the log prints it without that extra 1; for
            // example 100 items, 300 data rows and 20 lookup rows give a total of 421 and a log of
            // 420.
            long sourceTotal = itemCount + 1L + dataCount + lookupCount;
            status.current = 0L;
            status.total = sourceTotal;
            DebugLog.info(tag, "total xfer *" + (sourceTotal-1));

            DebugLog.info(tag, "Get Items *" + itemCount);
            cursor = dbFrom.queryAll("items", sourceDb);
            DebugLog.info(tag, "Write Items");
            // Tables are copied in a fixed order: items, items_data and then lookup_values, all
            // sharing one status.
            dbTo.copyRows("items", cursor, db2, status, pullsPerYield);
            DebugLog.info(tag, "Finished Items");
            cursor.close();

            DebugLog.info(tag, "Get Data *" + dataCount);
            cursor = dbFrom.queryAll("items_data", sourceDb);
            DebugLog.info(tag, "Write Data");
            dbTo.copyRows("items_data", cursor, db2, status, pullsPerYield);
            DebugLog.info(tag, "Finished Data");
            cursor.close();

            DebugLog.info(tag, "Get Lookup *" + lookupCount);
            cursor = dbFrom.queryAll("lookup_values", sourceDb);
            DebugLog.info(tag, "Clear Lookup");
            // Only lookup_values is cleared before copying, so on a restore the items and
            // items_data rows are merged through copyRows into what the live database holds.
            dbTo.clearTable("lookup_values", db2);
            DebugLog.info(tag, "Write Lookup");
            dbTo.copyRows("lookup_values", cursor, db2, status, pullsPerYield);
            DebugLog.info(tag, "Finished Lookup");
            cursor.close();
            // Nulling the cursor stops the finally block from closing it a second time.
            cursor = null;

            if(touchModDate && !backup) {
                DebugLog.info(tag, "reset modified dates");
                String statement = ShelfQueries.touchAllModifiedStatement();
                // The "{modified}" placeholder is replaced with the current time, so every
                // restored row gets the restore time as its modified date.
                statement = statement.replace("{modified}", DateUtil.dateTimeFormat.format(new Date()));
                ShelfDatabase.runScript(db2, statement);
            }

            if (!backup) {
                DebugLog.info(tag, "check sequences");
                // Restores only: updateData runs on the restored database and then the conversion
                // is started.
                DataUpgrader.updateData(db2);
                DataUpgrader.startConversion(cc);
                DebugLog.info(tag, "Finished sequences");
            }

            if (destOrig != null) {
                DebugLog.info(tag, "Copy db to final location");
                // The temp database is closed before the file copy so the copied file is complete.
                dbTo.close(); dbTo = null; //close prior to copy

                boolean done = FileHelper.copyFile(tempFile, destOrig, false);
                // Turns a failed final copy into an exception, so ret becomes false and the
                // message reaches the completion notice.
                if (!done)
                    throw new Exception("failed to copy db to final location");
            }
            message = "";
            ret = true;
        }
        catch (Exception ex) {
            // Kept so the completion message below can carry the error text; on success it is an
            // empty string.
            message = ex.getMessage();
            DebugLog.log(tag, "failed to backup db " + ex.getMessage());
            ex.printStackTrace();
            ret = false;
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
            if(dbFrom!=null) {
                dbFrom.close(); dbFrom=null;
            }
            if(dbTo!=null) {
                dbTo.close(); dbTo=null;
            }
            if(dbsmFrom!=null) {
                dbsmFrom.close();
                dbsmFrom=null;
            }
            if(dbTo!=null) {
                dbTo.close();
            }
            if(dbFrom!=null) {
                dbFrom.close();
            }
            // The temp database and journal are deleted on success and on failure alike.
            if(FileHelper.exists(tempFile))
                FileHelper.deleteFile(tempFile);
            if(FileHelper.exists(tempFile+ "-journal"))
                FileHelper.deleteFile(tempFile+ "-journal");
        }

        try {
            // Settings are reloaded after every copy, and errors from the reload do not change the
            // result.
            ShelfSettings.reload(null, cc, true, false);
        } catch (Exception ex) { }

        if(afterMessage > 0) {
            try {
                Handler H = h;
                // Falls back through the preferences handler and then the shared activity handler,
                // so the completion message still goes somewhere when h is null.
                if(H == null)
                    H = ShelfPreferences.activeHandler;
                if(H == null)
                    H = ActivityBase.sharedHandler;
                // The completion status carries an empty message on success or the exception text
                // on failure.
                CopyProgress status2 = new CopyProgress(0L, afterMessage, message, H);
                status2.notifyProgress();
            } catch (Exception e) {
            }
        }
        return ret;
    }

    //backup images, skipping already copied ones
    public boolean backupImages(int msgId, int location) throws Exception {
        String fromPath = FileHelper.getBackupPath();
        boolean drive;

        // For the drive, the cache folder only holds the marker file, and images are uploaded
        // straight from the image folder.
        if (location == 99) {
            fromPath = FileHelper.getDriveCachePath();
            drive = true;
        }
        else {
            // Without a backup folder there is nothing to back up, and this counts as success.
            if(!FileHelper.hasBackupFolder()) //folder level backups not setup
                return true;
            drive = false;
        }

        final CopyProgress status = new CopyProgress(0L, msgId,
                LanguageStrings.getStringById(cc, StringIds.msgCopying), h);
        if(msgId != 0) {
            status.total = 0L; //not a real value but lets it show
            status.setHandler(h);
            status.onUpdate = new Runnable() {
                @Override
                public void run() {
                    status.postTo(ShelfPreferences.activeHandler);
                }
            };
        }

        // Matches names made of digits with an optional underscore and digit suffix, such as
        // "123.jpg" or "123_2.jpg", but not "abc.jpg".
        List<RemoteFileEntry> copyList = FileHelper.openFolder(FileHelper.imagesPath)
                .listFiles(false, "^[0-9]+([_][0-9]+)?\\.jpg");
        status.current = 0L;
        status.total = copyList.size();
        status.progressStyle = 1;
        if (msgId != 0) {
            status.notifyProgress();
        }

        List<RemoteFileEntry> exist = FileHelper.openFolder(FileHelper.getBackupPath())
                .listFiles(false, "^[0-9]+([_][0-9]+)?\\.jpg");
        // For the drive the device listing is replaced by the remote listing, so skip decisions
        // compare against what is already uploaded.
        if(location == 99) {
            exist = DriveBackup.listFiles("^[0-9]+([_][0-9]+)?\\.jpg");
        }
        DebugLog.log("backups", "backup images * " + copyList.size() + " vs " + exist.size() + " " + FileHelper.imagesPath);
        int checked = 0, c = 0;
        for (int n = 0; n < copyList.size(); n++) {
            if (msgId != 0) {
                status.notifyProgress();
            }

            // For the drive, each image checks connectivity and the cancel flag and throws to stop
            // the whole backup.
            if(drive && cc != null) {
                if(!NetworkUtils.isConnected(cc)) {
                    throw new Exception(LanguageStrings.getStringById(cc, StringIds.msgNoNetwork));
                }
                if(bCancelled)
                    throw new Exception(LanguageStrings.getStringById(cc, StringIds.msgCancelled));
            }

            RemoteFileEntry src = copyList.get(n);
            RemoteFileEntry dst;
            boolean needCopy;

            //match name
            if (!src.name.matches("^[0-9]+([_][0-9]+)?\\.jpg")) {
                DebugLog.log("backups", "skip file, not image " + src.name);
                dst = null;
                needCopy = false;
            } else {
                //match existing
                dst = StringUtil.findByName(exist, src.name);
                if (dst==null) {
                    DebugLog.log("backups", "copy file, not in backups list " + src.name);
                    needCopy = true;
                } else if (dst.size == src.size) {
                    DebugLog.log("backups", "skip file, already in backups list " + src.name +  " " + src.size + "/" + dst.size);
                    needCopy = false;
                } else {
                    DebugLog.log("backups", "copy file, size mismatch " + src.name +  " " + src.size + "/" + dst.size);
                    needCopy = true;
                }
            }

            StorageFile ss = FileHelper.openImage(src.name);
            StorageFile dd = FileHelper.openChild(fromPath, src.name);
            // For device backups the actual file in the backup folder is also checked, so a
            // same-size file there is skipped even if the listing said otherwise.
            if(location != 99 && dd.exists() && dd.length() == ss.length()) {
                DebugLog.log("backups", "skip file, already in backups folder " + src.name +  " " + dd.length() + "/" + ss.length());
                needCopy = false;
            }

            //copy
            if(needCopy) {
                // Any failed upload or copy throws, ending the backup with the remaining images
                // not processed.
                if(location == 99) {
                    if(StringUtil.isBlank(uploadToDrive(ss.getPath())))
                        throw new Exception("error copying backup image to drive " + src);
                }
                else if(!FileHelper.copyStorageFile(ss, dd, true)) {
                    throw new Exception("error copying backup image " + src);
                }
                c++;
            }

            //remove from list
            if(dst != null) {
                // Removing the matched entry makes later searches look only at entries not yet
                // paired.
                exist.remove(dst);
            }
            checked++;
        }

        // The local marker is touched whenever at least one image was examined, even if none
        // needed copying.
        if(checked>0) {
            FileHelper.touchFile(FileHelper.getImageMarkerPath(), true);
        }

        DebugLog.log("backups", "copied backup images *" + c + "/" + checked);

        //copy marker at end
        String markerName = getImageMarkerName();
        // The marker is created in the backup or drive cache folder after all images; for the
        // drive it is uploaded, and a failed upload throws.
        FileHelper.createFile(fromPath, markerName, true);
        if(location == 99 && StringUtil.isBlank(uploadToDrive(fromPath + markerName))) {
            throw new Exception("error copying image marker to drive");
        }
        // Every failure above is thrown, so this method only ever returns true.
        return true;
    }

    public boolean restoreImages(int msgId, int location) throws Exception {
        String fromPath = FileHelper.getBackupPath();
        // For the drive, images are downloaded one at a time into the cache folder before they are
        // copied.
        if (location == 99) {
            fromPath = FileHelper.getDriveCachePath();
        }
        else if(!FileHelper.hasBackupFolder()) //folder level backups not setup
            return true;

        final CopyProgress status = new CopyProgress(0L, msgId,
                LanguageStrings.getStringById(cc, StringIds.msgCopying), h);
        if(msgId != 0) {
            status.total = 0L; //not a real value but lets it show
            status.setHandler(h);
            status.onUpdate = new Runnable() {
                @Override
                public void run() {
                    status.postTo(ShelfPreferences.activeHandler);
                }
            };
        }

        //lists all files on target
        StorageFile root = FileHelper.openFolder(fromPath);
        // The drive listing replaces the folder listing, and its entries carry the file ids used
        // for the downloads.
        List<RemoteFileEntry> copyList = root.listFiles(false, "^[0-9]+([_][0-9]+)?\\.jpg");
        if(location == 99) {
            copyList = DriveBackup.listFiles("^[0-9]+([_][0-9]+)?\\.jpg");
        }
        status.current = 0L;
        status.total = copyList.size();
        status.progressStyle = 1;

        List<RemoteFileEntry> exist = FileHelper.openFolder(FileHelper.imagesPath)
                .listFiles(false, "^[0-9]+([_][0-9]+)?\\.jpg");
        DebugLog.log("restore", "restore images * " + copyList.size() + " vs " + exist.size() + " " + fromPath);

        int c = 0;
        for (int n = 0; n < copyList.size(); n++) {
            if (c % 1 == 0) {
                status.notifyProgress();
            }
            RemoteFileEntry src = copyList.get(n);

            //match name
            if (src.name.matches("^[0-9]+([_][0-9]+)?\\.jpg")) {
                //match existing
                RemoteFileEntry dst = StringUtil.findByName(exist, src.name);
                if (dst != null && (dst.size == src.size && !dst.equals(src))) {
                    continue;
                }

                StorageFile dd = FileHelper.openImage(src.name);
                // Each image is downloaded by its listed id before the size comparison, and a
                // failed download throws.
                if (location == 99 && !downloadFromDrive(fromPath, src.name, src.fileId)) {
                    throw new Exception("error copying restore image from drive " + src);
                }
                StorageFile ss = FileHelper.openChild(fromPath, src.name);
                // Copies only when the local image is missing or differs in size; for the drive
                // the downloaded copy is deleted right after the copy attempt, before a failure is
                // reported.
                if (!dd.exists() || ss.length() != dd.length()) {
                    boolean copied = FileHelper.copyStorageFile(ss, dd, true);
                    if (location == 99) {
                        FileHelper.deleteChild(fromPath, src.name);
                    }
                    if (!copied) {
                        throw new Exception("error copying restore image " + src);
                    }
                    c++;
                }
            }
        }

        //update marker at end
        if(c>0) {
            // The marker changes only when at least one image was restored; the drive marker is
            // re-uploaded and the local one is touched.
            if(location == 99)
                uploadTempFile();
            else
                FileHelper.touchFile(FileHelper.getImageMarkerPath(), true);
        }

        DebugLog.log("backups", "copied restore images *" + c);
        DebugLog.log("backups", "check image timestamps");
        // Image timestamps are checked after every restore, even when nothing was copied.
        new ImageScanner(cc).checkTimestamps();
        DebugLog.log("backups", "restore images finished");
        return true;
    }

    public String getDatabaseBackupPath(int loc) {
        // Always looks in the device backup path, and loc only selects the file name.
        StorageFile sf = FileHelper.openChild(FileHelper.getBackupPath(), BackupManager.dbFileName(loc));
        if(!sf.exists()) //not available
            return null;
        return sf.getPath();
    }

    public String getPrefsBackupPath(int loc) {
        // Same rule as the database path: the device backup folder with the location's settings
        // file name.
        StorageFile sf = FileHelper.openChild(FileHelper.getBackupPath(), BackupManager.prefsFileName(loc));
        if(!sf.exists()) //not available
            return null;
        return sf.getPath();
    }

    public boolean hasBackup(int location) {
        String fullname = FileHelper.getBackupPath();
        String filename = dbFileName(location);
        //check drive
        if (location == 99) {
            fullname = FileHelper.getDriveCachePath();
            // For the drive the full database file is downloaded just to test that it exists, and
            // the copy stays in the drive cache.
            if(!downloadFromDrive(fullname, filename, null)) {
                //no drive backup file exists
                UiUtils.showToastResource(cc, StringIds.msgNoDriveBackup);
                return false;
            }
        }
        if (!FileHelper.childExists(fullname, filename)) {
            UiUtils.showToastResource(cc, StringIds.msgNoDatabaseBackup);
            return false;
        }

        return true;
    }

    //deletes the drive backup files, the main preferences file last
    public boolean cleanDriveFiles(int msgId) {
        try {
            DebugLog.log("drive", "start clean other files");
            RemoteFileEntry f99 = null;
            // The listing is passed a null filter and true, and the loop treats every returned
            // entry as a file to delete.
            List<RemoteFileEntry> files = DriveBackup.listFilesFiltered(null, true);
            final CopyProgress status = new CopyProgress(0L, msgId,
                    LanguageStrings.getStringById(cc, StringIds.msgCopying), h);
            status.setHandler(h);
            status.onUpdate = new Runnable() {
                @Override
                public void run() {
                    status.postTo(ShelfPreferences.activeHandler);
                }
            };
            status.current = 0L;
            status.total = files.size();
            status.progressStyle = 1;
            DebugLog.log("drive", "clean other files * " + files.size());

            boolean failed = false;
            int c = 0;
            for (int n = 0; n < files.size(); n++) {
                if (msgId != 0) {
                    status.notifyProgress();
                }
                if(bCancelled)
                    throw new Exception(LanguageStrings.getStringById(cc, StringIds.msgCancelled));

                RemoteFileEntry f = files.get(n);
                // The drive settings file is held back and deleted last, and only after every
                // other file was deleted.
                if(f.name.equalsIgnoreCase("main_preferences_99.xml"))
                {
                    f99 = f;
                }
                else {
                    if (DriveBackup.cleanOtherFile(f))
                        c++;
                    else
                        failed = true;
                }
            }
            if(failed) {
                // Any single failure aborts before the settings file is deleted, and the method
                // returns false.
                throw new Exception("at least one drive clean up failure occured");
            }
            if(f99 != null) {
                if (!DriveBackup.cleanOtherFile(f99))
                    throw new Exception("main file drive clean up failure occured");
                c++;
            }
            DebugLog.log("drive", "cleaned other files * " + c + " " + failed);

            // Cancellation, a failed deletion or a listing error all end in the catch below and
            // return false.
            return true;
        } catch (Exception ex) {
            DebugLog.log("drive", "failed to clean other files:" + ex.getMessage());
            return false;
        }
    }

    //downloads a drive file into the given folder, looks up its id by name if none is given
    public boolean downloadFromDrive(String fullFilePath, String filename, String getId) {
        // Without an id the file is looked up by name.
        if(StringUtil.isBlank(getId))
            getId = DriveBackup.getFileId(filename);
        if (StringUtil.isBlank(getId)) {
            // When the drive has no such file, a stale local copy is removed so later existence
            // checks do not find old data.
            FileHelper.deleteChild(fullFilePath, filename);
            return false;
        }
        String fileId = DriveBackup.downloadFile(FileHelper.combine(fullFilePath, filename), getId, driveStatus);
        // A blank id from the download call means failure, and the shared status message is
        // logged.
        if (StringUtil.isBlank(fileId)) {
            DebugLog.log("drive", "drive download error: " + driveStatus.message);
            return false;
        }
        return true;
    }

    public void checkBackupFolder() {
        String path = FileHelper.getBackupPath();
        try {
            // Creates and then validates the backup folder, and any error is ignored.
            FileHelper.createFolder(path);
            FileHelper.validateFolder(path);
        } catch (Exception ex) { }
    }

    //backup settings file
    public boolean backupPrefs(int copyToMessage, int location) throws Exception {
        String fromPath = FileHelper.getBackupPath();
        String fromFile = prefsFileName(0);
        // Drive backups stage "main_preferences_99.xml" in the drive cache; device backups first
        // rotate the existing file into history copies.
        if(location == 99) {
            fromPath = FileHelper.getDriveCachePath();
            fromFile = prefsFileName(99);
        }
        else {
            progressSetup(fromPath, fromFile, copyToMessage);
        }

        boolean bResult = false;
        // The old target is removed first, so the copied file comes only from the current
        // settings.
        FileHelper.deleteChild(fromPath, fromFile);
        final String appId = cc.getPackageName();

        String sourceFile = fn+".xml";
        // The first source is the shared_prefs folder next to the database folder, so it follows
        // the app's real data directory.
        String sourceDir = FileHelper.toFolderPath(FileHelper.databasePath) + "../shared_prefs/";
        //try with prefs passed in as "last used" settings file name
        boolean bResult2 = false;
        if(FileHelper.childExists(sourceDir, sourceFile))
            bResult = FileHelper.copyChild(sourceDir, fromPath, sourceFile, fromFile, false);
        if (bResult)
            DebugLog.log("backups", "copied prefs from " + sourceDir);

        // Fallback: the app's shared_prefs under the conventional /data/data path.
        sourceDir = "/data/data/" + appId + "/shared_prefs/";
        if(!bResult && FileHelper.childExists(sourceDir, sourceFile)) {
            bResult2 = FileHelper.copyChild(sourceDir, fromPath, sourceFile, fromFile, false);
            if (bResult2)
                DebugLog.log("backups", "copied prefs from " + sourceDir);
        }

        // Last fallback: the shared_prefs folder under /dbdata/databases, tried only when both
        // earlier sources failed.
        sourceDir = "/dbdata/databases/" + appId + "/shared_prefs/";
        if(!bResult && !bResult2 && FileHelper.childExists(sourceDir, sourceFile)) {
            bResult = FileHelper.copyChild(sourceDir, fromPath, sourceFile, fromFile, false);
            if (bResult)
                DebugLog.log("backups", "copied prefs from " + sourceDir);
        }
        if(location == 99) {
            // A drive backup with no copied settings file throws before any upload is attempted.
            if(!bResult && !bResult2) {
                throw new Exception("unable to copy main pref file, please retry");
            }
            String fileId = uploadToDrive(FileHelper.combine(fromPath, fromFile));
            if(StringUtil.isBlank(fileId))
            {
                throw new Exception("error copying backup settings to drive " + fromFile);
            }
        } else {
            if(!bResult && !bResult2) {
                // A failed device copy sets the lost-access flag before throwing; the next
                // successful device backup clears it.
                ShelfSettings.setLostBackupAccess(cc, true);

                //show error about needing to re-select folder
                throw new Exception("unable to copy main pref file, please re-select the backup folder");
            }
            else if(ShelfSettings.lostBackupAccess) {
                ShelfSettings.setLostBackupAccess(cc, false);
            }
        }
        // Every failure above is thrown, so a returned value is always true.
        return true;
    }
}
