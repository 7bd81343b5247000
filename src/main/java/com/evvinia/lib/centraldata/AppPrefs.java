/*
 * Keeps app-wide settings in static fields and moves them to and from SharedPreferences. loadPrefs
 * reads the advanced key, its stored hash, the instance id, the display options and the server
 * override. initPrefs fills the title and the default shelf type from resources. The licence
 * checks combine IapManager purchase status with a comparison of CentralData.hashKey(advancedKey)
 * against prefVersion, so loadPrefs must run first for the key check to be meaningful. Writes use
 * commit, which writes synchronously on the calling thread.
 */
package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.SharedPreferences;

import ads.AdManager;
import ads.CipherUtil;
import ads.IapManager;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;
import java.util.UUID;

public class AppPrefs {

    public static String pendingRoute = "";

    public static String baseUrl = "";

    public static int counter = 0;

    public static int flagCount = 0;
    public static int pendingCount = 0;
    public static int listLimit = 500;

    public static String appTitle = "shelfhelp"; //Initialized from a string resource in initPrefs

    public static String shelfIdPref = "";
    public static String settingsPref = "";
    public static String settingsFileName = "";
    public static String lastMessage = "";
    public static String instanceId = "";
    public static String advancedKey = "";
    public static String prefVersion = ""; //Stores the hash of the advanced key

    public static String logNowTag = "3-LOG-NOW-1";
    public static String logSqlTag = "3-LOG-SQL-5";
    public static String logAllTag = "3-LOG-ALL-7";
    public static String logBootTag = "3-LOG-BOOT-9";

    public static boolean keepScreenOn = false;
    public static int dateFormat = 0;

    public static int shelfType = 0;
    /**
     * Rebuilt by setShelfType. The first entry is always shelfType, followed by at most one
     * related type.
     */
    public static ArrayList<Integer> shelfTypeIds = new ArrayList<>();

    //Another name for dateFormat, kept equal where that is set
    public static int dateFormatIndex = 0;

    /**
     * Passes when the status-3 purchase is active or the key is registered. The registration check
     * here gets a null context, so it never writes preferences.
     */
    public static boolean hasLicense()
    {
        return hasPremiumTier() || checkRegistrationSilently();
    }

    /**
     * Returns true only when advancedKey is non-blank and its hash equals prefVersion. When a
     * context is given and prefVersion is blank or differs from the hash,
     * CentralData.setAdvancedKey runs first and may refresh prefVersion. Any exception from that
     * step is ignored. Without a context, the method only compares.
     */
    public static boolean checkRegistration(Context context)
    {
        boolean regSuccess = false;
        if(!StringUtil.isBlank(advancedKey))
        {
            String hashedKey = CentralData.hashKey(advancedKey);
            //Save Hash
            if(context != null && (StringUtil.isBlank(prefVersion) || !prefVersion.equals(hashedKey)))
                try
                {
                    SharedPreferences sharedPreferences = AppInfo.getPrefs(context);
                    CentralData.setAdvancedKey(context,sharedPreferences,advancedKey,false);
                }
                catch (Exception ex) {}

            // The comparison runs after the save attempt, so a prefVersion updated by that save is
            // what gets tested.
            if(prefVersion != null && prefVersion.equals(hashedKey))
            {
                regSuccess = true;
            }
        }
        return regSuccess;
    }

    public static boolean checkRegInfo(Context context)
    {
        return checkRegistration(context);
    }

    public static String loadPrefIds(Context context)
    {
        SharedPreferences prefs = AppInfo.getPrefs(context);
        // Reads the stored value and unscrambles it. It is then written back through
        // putEncodedPref, which commits only when the encoded form differs from what is stored.
        // The returned value is the unscrambled one.
        String ai = prefs.getString("pref_ai", "");
        ai = CipherUtil.unscrambleIfPrefixed(ai);
        putEncodedPref(prefs, "pref_ai", ai);
        AdManager.log("Pref Ids=" + ai);
        return ai;
    }

    public static String getOrCreateInstanceId(SharedPreferences sharedPreferences)
    {
        // Creates a random UUID only when no id is loaded, then commits it. Because loadPrefs
        // reads the stored id first, the id stays the same across runs once it is saved.
        if(instanceId == null || instanceId.length()==0)
        {
            instanceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_instance_id", instanceId);
            editor.commit();
        }
        return instanceId;
    }

    public static String getSettingsFile(Context context, SharedPreferences sharedPreferences, boolean defaultFile)
    {
        String fileName = sharedPreferences.getString("pref_settings_file", "");

        //Fall back to the default preferences file name if requested
        if(fileName.length()==0 && defaultFile) fileName = AppInfo.packageName + "_preferences";

        return fileName;
    }

    public static int getIntPref(Context context, String prefName)
    {
        // A missing key reads as 0.
        return AppInfo.getPrefs(context).getInt(prefName, 0);
    }

    public static String[] getPrefVersionMsg()
    {
        String verMsg = AdManager.newText;

        DebugLog.logDebug("Version","Pref ver msg =" + verMsg);
        return StringUtil.splitArray(verMsg,"^");
    }

    /**
     * Only stages values on the editor, so the caller must commit or apply it. The key and its
     * hash are cleared together, which keeps checkRegistration from matching a stale hash.
     */
    public static void resetAdvancedPrefs(SharedPreferences.Editor editor)
    {
        editor.putString("pref_advanced_key", "");
        editor.putString("pref_v", "");
        editor.putBoolean("pref_keep_screen_on", false);
        editor.putInt("pref_date_format", 0);
    }

    public static void putDefaults(SharedPreferences.Editor editor)
    {
        resetAdvancedPrefs(editor);
    }

    public static boolean checkRegistrationSilently()
    {
        return checkRegistration(null);
    }

    public static boolean hasPremiumTier() //Convenience to control unlimited
    {
        return IapManager.getStatus(3)>0;
    }

    public static boolean isEntitled() //Convenience to control licensed
    {
        // Adds the status-1 purchase to hasLicense. Any status above 0 counts as active.
        return hasLicense() || (IapManager.getStatus(1)>0);
    }

    //Clear Ask Prefs
    public static void resetAskPrefs(Context context) {
        // Each putIntPref commits separately, so this performs one synchronous write per key. Most
        // keys are cleared to 0, but the last three are set to non-zero values.
        putIntPref(context, "pref_not_ask_saf_backups", 0);
        putIntPref(context, "pref_not_ask_saf_export", 0);
        putIntPref(context, "pref_not_ask_saf_import", 0);
        putIntPref(context, "pref_not_ask_saf_import_images", 0);
        putIntPref(context, "pref_not_ask_saf_select_image", 0);

        putIntPref(context, "pref_not_ask_saf_internal", 0);

        putIntPref(context, "", 0);
        putIntPref(context, "pref_not_ask_adverts_iap", 0);

        putIntPref(context, "pref_new_version_msg_displayed", 1);

        //startup_msg
        putIntPref(context, "pref_info_msg_displayed", 2);

        //Internal backup message
        putIntPref(context, "pref_not_ask_home_backups",2);
    }

    public static void saveAiPref(Context context, SharedPreferences sharedPreferences, String ai)
    {
        // A null value leaves the preference untouched. The commit happens only when the scrambled
        // value differs from the stored one, ignoring case.
        if(ai==null) return;
        String scrambled = CipherUtil.scrambleIfPrefixed(ai);
        if(!sharedPreferences.getString("pref_ai", "").equalsIgnoreCase(scrambled))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pref_ai", scrambled);
            editor.commit();
        }
    }

    /**
     * Once set to true, it stays true: initPrefs ORs into it and nothing here resets it.
     */
    private static boolean initialized = false;

    //shared initialization for other (non-list) activities
    public static void initPrefs(Context context)
    {
        // Becomes true the first time the integer resource reads 1.
        initialized = initialized || 1 == context.getResources().getInteger(IntegerIds.primaryResId);

        context.getApplicationContext();
        appTitle = LanguageStrings.getStringById(context, LanguageStringIds.appTitleResId);

        //Only set the shelf type if not already set
        if (shelfType == 0) setShelfType(context.getResources().getInteger(IntegerIds.secondaryResId));

        //Various constants and strings
        BarcodeScanner.loadDialogStrings(context);
    }

    /**
     * Example: shelf 3 gives [3, 5], shelf 2 gives [2, 1], and shelf 0 gives only [0]. Each value
     * matches at most one branch, so the list never holds more than two entries.
     */
    public static void setShelfType(int shelf)
    {
        shelfType = shelf;
        shelfTypeIds.clear();
        shelfTypeIds.add(shelfType);

        //Related shelf types shown together
        if (shelf == 3) shelfTypeIds.add(5);
        if (shelf == 2) shelfTypeIds.add(1);
        if (shelf == 4) shelfTypeIds.add(1);
        if (shelf == 5) shelfTypeIds.add(2);
        if (shelf == 1) shelfTypeIds.add(4);

        DebugLog.logWarning("Init", "updating shelf type: " + shelfType + ", " + shelfTypeIds);
    }

    /**
     * Captured at class initialisation, before loadPrefs overwrites element 0 of both arrays. This
     * lets a later blank override restore the built-in hosts.
     */
    private static final String[] builtInUrls = {ServerUrls.connectUrls[0], ServerUrls.wwwUrls[0]};

    public static void loadPrefs(SharedPreferences sharedPreferences)
    {
        advancedKey = sharedPreferences.getString("pref_advanced_key", "");
        prefVersion = sharedPreferences.getString("pref_v", "");

        instanceId = sharedPreferences.getString("pref_instance_id", "");
        getOrCreateInstanceId(sharedPreferences);

        keepScreenOn = sharedPreferences.getBoolean("pref_keep_screen_on", false);
        dateFormat = sharedPreferences.getInt("pref_date_format", 0);
        dateFormatIndex = dateFormat;

        //Base address of the app's server (connect and www hosts), e.g. a local stand-in; blank uses the built-in ones
        String server = sharedPreferences.getString("pref_cloud_server", "");
        // A non-blank pref_cloud_server replaces both hosts with the same value.
        ServerUrls.connectUrls[0] = StringUtil.isBlank(server) ? builtInUrls[0] : server;
        ServerUrls.wwwUrls[0] = StringUtil.isBlank(server) ? builtInUrls[1] : server;
    }

    public static void putEncodedPref(SharedPreferences sharedPreferences, String key, String value)
    {
        // Nothing happens for a null preferences object, a null or empty key, or a null value.
        // Nothing is written when both the stored value and the new value are empty.
        if(sharedPreferences!=null && key!=null && value!=null && !key.isEmpty())
        {
            String current = sharedPreferences.getString(key, "");
            if(!current.isEmpty() || !value.isEmpty())
            {
                // The value goes through unscrambleIfPrefixed and then scrambleIfPrefixed. It is
                // committed only if the result differs from what is stored, which avoids a
                // needless synchronous write.
                String scrambled = CipherUtil.unscrambleIfPrefixed(value);
                scrambled = CipherUtil.scrambleIfPrefixed(scrambled);
                if(!scrambled.equals(current))
                {
                    SharedPreferences.Editor ec = sharedPreferences.edit();
                    ec.putString(key,scrambled);
                    ec.commit();
                }
            }
        }
    }

    public static void saveSettingsFile(Context context, SharedPreferences sharedPreferences, String fileName)
    {
        // A null or empty name is ignored. A name equal to the stored one, ignoring case, skips
        // the write.
        if(fileName==null || fileName.length()==0) return;

        if(fileName.equalsIgnoreCase(getSettingsFile(context, sharedPreferences,false))) return;

        SharedPreferences.Editor ec = sharedPreferences.edit();
        ec.putString("pref_settings_file",fileName);
        ec.commit();
    }

    public static void setInt(Context context, String prefName, int prefValue)
    {
        putIntPref(context, prefName, prefValue);
    }

    public static void putIntPref(Context context, String prefName, int prefValue)
    {
        // Every call commits at once on the calling thread.
        SharedPreferences sharedPreferences = AppInfo.getPrefs(context);
        SharedPreferences.Editor ec = sharedPreferences.edit();
        ec.putInt(prefName, prefValue);
        ec.commit();
    }

}
