/*
 * Gathers the app's background sync work: cloud sync, a timed share or upgrade prompt, web setting
 * and language checks, and IAP refresh. Most public entry points start a new Thread and report
 * back through a CopyProgress, a Runnable or static AppPrefs fields. runCloudSync reads local
 * database counts and timestamps into AppPrefs before loading cloud data, and showSyncPrompt later
 * reads AppPrefs.pendingCount from that step. checkWebAndUpdate is the shared core of the web
 * checks: it updates ads, two web-version preferences and the language list, then reloads links
 * and language when any of them changed.
 */
package com.evvinia.lib.shelfapps;

import ads.AdManager;
import ads.CipherUtil;
import ads.IapManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.IoUtil;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.util.Calendar;
import java.util.Random;

/**
 * Sync, web settings and IAP helper methods.
 */
public class SyncHelper {

    // 0 = not yet scheduled, -1 = prompt already handled, otherwise earliest prompt time
    private static long lastPromptTime = 0;

    /**
     * Runs runCloudSync on a new thread without waiting for it; any exception is logged and
     * dropped, and in that case progress.complete() is not reached.
     */
    public static void syncInBackground(final Context context, final ActivityHelper util, final CopyProgress progress) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    runCloudSync(context, util, progress);
                } catch (Exception e) {
                    DebugLog.logDebug("cloud", "error getting cloud info: " + e.getMessage());
                }
            }
        });
        t.start();
    }

    /**
     * Fills AppPrefs from the local ShelfDatabase. pendingCount gets the active-item count, and
     * settingsFileName and lastMessage get the latest data and image timestamps, both queried with
     * the id found at position max(listLimit, counter). Cloud counts and dates load only when
     * online; randomizeMaxCount and targ.complete() run either way.
     */
    public static void runCloudSync(Context context, ActivityHelper util, CopyProgress targ) {
        String account = FirebaseAccountHelper.getLoggedInUid();
        AppPrefs.pendingRoute = account;
        ShelfDatabase dbh = new ShelfDatabase(context);
        // Position in the active-id list, e.g. listLimit 50 and counter 120 gives 120.
        int size = Math.max(AppPrefs.listLimit, AppPrefs.counter);
        // Long.MAX_VALUE comes back here for the premium tier, too few rows or a query error, and
        // is then spliced into both timestamp queries as the {id}.
        long pos = getActiveIdAtPos(dbh, size);
        AppPrefs.pendingCount = getLastTimestamp(dbh);
        AppPrefs.settingsFileName = getLastTimestampString(dbh, pos);
        AppPrefs.lastMessage = getLastImageTimestamp(dbh, pos);
        DebugLog.logDebug("sync", "local ts D/I: " + AppPrefs.settingsFileName + "," + AppPrefs.lastMessage);

        if (NetworkUtils.isOnline(context)) {
            CentralData.loadCloudUsedCount(util);
            CentralData.loadCloudDates(util);
        }
        CentralData.randomizeMaxCount();
        if (targ != null) {
            targ.complete();
        }
    }

    /**
     * Meant to be called repeatedly. The first call only sets the earliest prompt time 240 seconds
     * ahead. Once that time has passed, each call goes on with a 1 in 40 chance. After the draw
     * passes, lastPromptTime becomes -1, so no later call gets past the first check, even if this
     * one returns early below.
     */
    public static void showSyncPrompt(final Activity a) {
        if (lastPromptTime == -1) return;
        if (a == null) return;
        Calendar cal = DateUtil.currentCalendar();
        if (lastPromptTime == 0) {
            cal.add(Calendar.SECOND, 240);
            lastPromptTime = cal.getTimeInMillis();
            return;
        }
        if (cal.getTimeInMillis() < lastPromptTime) return;
        Random r = new Random();
        // nextInt(40) is 0 with probability 1/40, so each call after the deadline has a 2.5%
        // chance to go on.
        if (r.nextInt(40) != 0) return;
        lastPromptTime = -1;
        // pendingCount is the active-item count set by runCloudSync; with none, the prompt is
        // dropped, already marked as handled.
        if (AppPrefs.pendingCount == 0) return;
        String txt = LanguageStrings.getStringById(a, StringIds.sharePromptText);
        Runnable act = new Runnable() {
            public void run() {
                Intent i = new Intent(a, ShelfShare.class);
                a.startActivityForResult(i, 10104);
            }
        };
        // Picks the prompt. Not signed in gives the share screen; signed in with counter 0 gives
        // the cloud connect screen. Otherwise the IAP screen is shown, but only if every check
        // below passes.
        String pref = "";
        if (!FirebaseAccountHelper.isSignedIn()) {
            pref = "pref_not_ask_login";
        } else {
            if (AppPrefs.counter == 0) {
                act = new Runnable() {
                    public void run() {
                        Intent i = new Intent(a, ConnectCloud.class);
                        a.startActivityForResult(i, 10264);
                    }
                };
                txt = LanguageStrings.getStringById(a, StringIds.connectCloudPromptText);
                pref = "pref_not_ask_cloud_sync";
            } else {
                // The IAP prompt needs more active items than listLimit, no license, an active IAP
                // manager, no PROMODE purchase, an active subscription and no purchase of that
                // product; any failed check returns with lastPromptTime already -1.
                if (AppPrefs.pendingCount <= AppPrefs.listLimit) return;
                if (AppPrefs.hasLicense()) return;
                if (!IapManager.isActive()) return;
                if (IapManager.isPurchased("PROMODE")) return;
                if (!IapManager.isSubscriptionActive("C####")) return;
                if (IapManager.isPurchased("C####")) return;
                txt = LanguageStrings.getStringById(a, StringIds.cloudIapPromptText);
                act = new Runnable() {
                    public void run() {
                        Intent i = new Intent(a, ShelfPreferencesIAP.class);
                        a.startActivityForResult(i, 10104);
                    }
                };
                pref = "pref_not_ask_cloud_iap";
            }
        }
        // Any exception while building or showing the dialog is caught and ignored.
        try {
            DialogInterface.OnClickListener d1 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            // Final copy so the confirm listener can capture whichever action was chosen above.
            final Runnable runAction = act;
            DialogInterface.OnClickListener d3 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    runAction.run();
                }
            };
            if (pref.length() > 0) {
                // A stored 1 means the user already pressed the don't-ask-again button, whose
                // listener d2 writes that 1 for this kind of prompt.
                if (AppPrefs.getIntPref(a, pref) == 1) return;
                final String tpref = pref;
                DialogInterface.OnClickListener d2 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppPrefs.putIntPref(a, tpref, 1);
                    }
                };
                // Listeners are passed in the same order as the confirm, don't-ask-again and
                // cancel labels.
                UiUtils.showAlertDialogWithNegative(a, LanguageStrings.getStringById(a, StringIds.syncPromptTitle), txt, 0,
                    LanguageStrings.getStringById(a, StringIds.confirmButton),
                    LanguageStrings.getStringById(a, StringIds.dontAskAgainButton),
                    LanguageStrings.getStringById(a, StringIds.cancelButton),
                    d3, d2, d1);
            } else {
                UiUtils.showAlertDialog(a, LanguageStrings.getStringById(a, StringIds.syncPromptTitle), txt, 0,
                    LanguageStrings.getStringById(a, StringIds.confirmButton),
                    LanguageStrings.getStringById(a, StringIds.cancelButton), d3, d1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs only on a connected, unmetered network. Without force, the "pref_last_web_check" date gate
     * must return non-null. Any exception yields false.
     */
    private static boolean checkWebsiteForBackup(final Activity a, boolean force) {
        boolean result = false;
        try {
            if (!NetworkUtils.isConnected(a)) return false;
            if (NetworkUtils.isMetered(a)) return false;
            SharedPreferences myPrefs = ShelfSettings.prefs(a);
            if (!force && CentralData.syncPreferenceDate(myPrefs, a, "pref_last_web_check", 4, true) == null) return false;
            result = checkWebAndUpdate(a, myPrefs);
        } catch (Exception e) {
            DebugLog.logDebug("CHECK WEBSITE", "general error: " + e.toString());
        }
        return result;
    }

    /**
     * Runs the date-gated web check (force false) on a new thread; its boolean result is
     * discarded.
     */
    public static void startWebCheck(final Activity activity) {
        Thread codeThread = new Thread(new Runnable() {
            public void run() {
                checkWebsiteForBackup(activity, false);
            }
        });
        codeThread.start();
    }

    /**
     * Fetches the translation for langId and saves it under IoUtil.langPath; returns true only if
     * a non-null text came back and saveLanguage reports success.
     */
    public static boolean isLanguageAvailable(String langId) {
        String langlist = CentralData.fetchTranslation(langId, "[|-Y-|]");
        if (langlist != null) {
            return LanguageStrings.saveLanguage(langId, langlist, IoUtil.langPath);
        }
        return false;
    }

    /**
     * Entries are split by "[|-Y-|]" and fields by "[|-Z-|]". Returns field 1 of the first entry
     * that meets four conditions: field 0 equals langid, ignoring case; field 2 sorts after
     * fallback as text, or fallback is empty; the language downloads; the entry has at least three
     * fields. For example, "0005" passes against "0004". Null, empty or EN ids return "" without
     * parsing.
     */
    public static String lookupLanguageValue(String list, String langid, String fallback) {
        if (langid == null || langid.length() <= 0 || langid.equals("EN")) return "";
        String[] values = StringUtil.splitArray(list, "[|-Y-|]");
        // Index 0 is skipped; if a matching entry's download fails, the loop goes on to later
        // entries.
        for (int i = 1; i < values.length; i++) {
            String[] pieces = StringUtil.splitArray(values[i], "[|-Z-|]");
            if (pieces.length >= 3) {
                if (pieces[0].equalsIgnoreCase(langid)) {
                    if (fallback.length() == 0 || pieces[2].compareToIgnoreCase(fallback) > 0) {
                        if (isLanguageAvailable(langid)) {
                            return pieces[1];
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Reached from IapFirstLoadCallback; it only logs and runs the caller's Runnable when one was
     * given.
     */
    static void onIapFirstLoad(Context context, Runnable targ) {
        DebugLog.logDebug("iap", "first load finished");
        if (targ != null) {
            targ.run();
        }
    }

    /**
     * Returns the int in the first column of the first row of countActiveItemsSql; 0 when there is
     * no row or the query fails.
     */
    public static int getLastTimestamp(ShelfDatabase dbh) {
        SQLiteDatabase db = dbh.getWritable();
        Cursor c1 = null;
        try {
            c1 = db.rawQuery(ColumnNames.countActiveItemsSql, null);
            if (c1.moveToFirst()) {
                return c1.getInt(0);
            }
            return 0;
        } catch (Exception t) {
            DebugLog.logDebug("sync", "failed to get last timestamp: " + t.getMessage());
            return 0;
        } finally {
            if (c1 != null) c1.close();
        }
    }

    /**
     * Returns the id at row pos of selectActiveItemIdsSql. It returns Long.MAX_VALUE for the
     * premium tier, a missing row, an id of 0 or less, or an error. Cursor.move is relative to the
     * start position -1, so pos 120 reads the 120th row and pos 0 returns false.
     */
    public static long getActiveIdAtPos(ShelfDatabase dbh, int pos) {
        if (AppPrefs.hasPremiumTier()) {
            return Long.MAX_VALUE;
        }
        SQLiteDatabase db = dbh.getWritable();
        Cursor c1 = null;
        try {
            c1 = db.rawQuery(ColumnNames.selectActiveItemIdsSql, null);
            if (c1.move(pos)) {
                long result = c1.getLong(0);
                if (result > 0) {
                    DebugLog.logDebug("cloud", "id at pos #" + pos + " = " + result);
                    return result;
                }
            }
            return Long.MAX_VALUE;
        } catch (Exception t) {
            DebugLog.logDebug("sync", "failed to get active id at pos: " + t.getMessage());
            return Long.MAX_VALUE;
        } finally {
            if (c1 != null) c1.close();
        }
    }

    /**
     * Returns the stored message only while the current time lies within the start and end dates,
     * both ends included. It returns "" when fewer than three parts are present or a date fails to
     * parse.
     */
    public static String getStoredMessage() {
        String msg = AdManager.msgText;
        if (msg.isEmpty()) return "";
        DebugLog.logDebug("msg", "stored msg:" + msg);
        // format: start date ^ end date ^ message
        String[] text = StringUtil.splitArray(msg, "^");
        if (text.length < 3) return "";
        try {
            long startTime = DateUtil.parseDate(text[0]).getTime();
            long endTime = DateUtil.parseDate(text[1]).getTime();
            long currTime = DateUtil.currentMillis();
            if (currTime < startTime) return "";
            if (currTime > endTime) return "";
            return text[2];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the query's first value, formatted by DateUtil, with pos as the {id}. When the query
     * fails, finds no row or gives 0 or less, it falls back to getFallbackImageTimestamp.
     */
    public static String getLastImageTimestamp(ShelfDatabase dbh, long pos) {
        SQLiteDatabase db = dbh.getWritable();
        Cursor c1 = null;
        try {
            // Only logged; the query still runs while a transaction is open on this connection.
            if (db.inTransaction()) {
                DebugLog.logDebug("sync", "get img ts, still in a transaction !!");
            }
            String sql = ColumnNames.latestImageModifiedQuery().trim();
            // The id is spliced into the SQL text, e.g. pos 812 becomes "812" and Long.MAX_VALUE
            // becomes 9223372036854775807.
            sql = sql.replace("{id}", pos + "");
            c1 = db.rawQuery(sql, null);
            if (c1.moveToFirst()) {
                long ts = c1.getLong(0);
                if (ts > 0) {
                    return DateUtil.formatMillis(ts);
                }
            }
        } catch (Exception t) {
            DebugLog.logDebug("sync", "failed to get last image timestamp: " + t.getMessage());
        } finally {
            if (c1 != null) c1.close();
        }
        return getFallbackImageTimestamp();
    }

    /**
     * Formats as a date the value IoUtil.largestFileLength returns for images named with digits,
     * an optional _digits part and .jpg (such as 123.jpg or 123_2.jpg); "" when that value is 0 or
     * less.
     */
    private static String getFallbackImageTimestamp() {
        String result = "";
        long ts = IoUtil.largestFileLength(IoUtil.imagesPath, "^[0-9]+([_][0-9]+)?\\.jpg");
        if (ts > 0) result = DateUtil.formatMillis(ts);
        return result;
    }

    /**
     * Returns column 0 of latestModifiedQuery, with pos spliced in as the {id}, as a string. It
     * returns "" when there is no row or an error occurs; a row holding SQL NULL gives null from
     * getString.
     */
    public static String getLastTimestampString(ShelfDatabase dbh, long pos) {
        SQLiteDatabase db = dbh.getWritable();
        String result = "";
        Cursor c1 = null;
        try {
            String sql = ColumnNames.latestModifiedQuery().trim();
            sql = sql.replace("{id}", pos + "");
            c1 = db.rawQuery(sql, null);
            if (c1.moveToFirst()) {
                result = c1.getString(0);
            }
        } catch (Exception t) {
            DebugLog.logDebug("sync", "failed to get last timestamp: " + t.getMessage());
            result = "";
        } finally {
            if (c1 != null) c1.close();
        }
        return result;
    }

    /**
     * targ reaches three places: IapManager.refresh directly, and onIapInitFinished and
     * onIapFirstLoad through the two callbacks.
     */
    public static void refreshIapAsync(final Context context, final boolean force, final Runnable targ) {
        Thread t = new Thread(new IapRefreshTask(context, targ, force));
        t.start();
    }

    /**
     * Reached from IapInitCallback. It calls consume again with the device id, then hands targ to
     * the background load of cloud receipts.
     */
    static void onIapInitFinished(Context context, Runnable targ) {
        DebugLog.logDebug("iap", "init finished, start iap receipt load");
        IapManager.consume(AppInfo.deviceId);
        CentralData.loadCloudReceiptsInBackground(context, targ, true);
    }

    /**
     * Starts checkWebAndUpdate on a new thread only when syncPreferenceDate for "pref_sync_date"
     * returns non-null. A null prefs is replaced by ShelfSettings.prefs(context) for the thread.
     * The try covers the date check and thread start, not the work on the thread.
     */
    public static void startCentralSettingsSync(SharedPreferences prefs, final Context context) {
        try {
            if (CentralData.syncPreferenceDate(prefs, context, "pref_sync_date", 12, true) != null) {
                final SharedPreferences myPrefs = prefs == null ? ShelfSettings.prefs(context) : prefs;
                Thread dataThread = new Thread(new Runnable() {
                    public void run() {
                        checkWebAndUpdate(context, myPrefs);
                    }
                });
                dataThread.start();
            }
        } catch (Exception e) {
            DebugLog.logError("SYNC CENTRAL SETTINGS", "error: " + e.getMessage());
        }
    }

    public static boolean fetchLanguageList(SharedPreferences prefs) {
        return loadLanguageListInternal(prefs);
    }

    public static void runWebCheckAsync(final Context context, final SharedPreferences prefs, final CopyProgress prog) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                doWebCheck(context, prefs, prog);
            }
        });
        t.start();
    }

    /**
     * Reports through prog when it is non-null. A true result gives status 1 and result "1"; false
     * gives status 0 and result "". An exception gives status 0, a null result and its message in
     * error. complete() runs in every case.
     */
    private static void doWebCheck(Context context, SharedPreferences prefs, CopyProgress prog) {
        String err = null;
        String status = null;
        try {
            boolean result = checkWebAndUpdate(context, prefs);
            status = result ? "1" : "";
        } catch (Exception e) {
            err = e.getMessage();
        }
        if (prog != null) {
            prog.result = status;
            prog.status = StringUtil.isBlank(status) ? 0 : 1;
            prog.error = err;
            prog.complete();
        }
    }

    /**
     * The shop prefix is AppPrefs.shelfType, or "test" when that is 0 or the full app name starts
     * with "test". For example, shelfType 3 queries "3_webview" and "3_codelookup2". Every step
     * runs whatever the earlier ones returned, and any true result reloads links and language.
     * Exceptions from updateAdsIfNewer or the reload are not caught here.
     */
    private static boolean checkWebAndUpdate(Context context, SharedPreferences prefs) {
        String shop = AppPrefs.shelfType + "";
        if (shop.equalsIgnoreCase("0") || AppInfo.appNameFull.startsWith("test")) shop = "test";
        boolean result = CentralData.updateAdsIfNewer(context, prefs);
        // A non-blank wagKey left by the ad update is passed on to ChecksumHelper.
        if (!StringUtil.isBlank(AdManager.wagKey)) ChecksumHelper.setWagKey(AdManager.wagKey);
        boolean check = checkWebVersion(prefs, shop + "_webview", "pref_item_buy_uri", "");
        if (check) result = true;
        check = checkWebVersion(prefs, shop + "_codelookup2", "pref_code_lookup_uri", ShelfSettings.codeLookupSite);
        if (check) result = true;
        if (loadLanguageListInternal(prefs)) result = true;
        if (result) {
            ShelfSettings.loadLinks(prefs);
            ShelfSettings.reloadLanguage(context);
        }
        return result;
    }

    /**
     * First asks the control URL for shopType + "_ver", with the app version padded to four digits
     * (versionCode 57 gives "0057"). If that answer, with "-" suffixes stripped, equals fallback,
     * it returns false without downloading. Otherwise, or when the answer is blank or "--", it
     * fetches shopType itself.
     */
    private static boolean checkWebVersion(SharedPreferences prefs, String shopType, String field, String fallback) {
        String key = shopType + "_ver";
        try {
            String verUrl = CentralData.buildCloudUrl(0, "{u:control}shelfsync.{u:type}?type={code}&version={version}");
            String ver = "" + AppInfo.versionCode;
            ver = StringUtil.padStart(ver, "0", 4);
            verUrl = verUrl.replace("{version}", ver);
            String verResult = BookLookup.fetchUrlFull(key, verUrl.replace("{code}", key), "", false, 0, false, "UTF-8", false, null).trim();
            DebugLog.logDebug("SYNC", "web version " + key + ":" + verResult + ":");
            if (!StringUtil.isBlank(verResult) && !verResult.equalsIgnoreCase("--")) {
                verResult = StringUtil.stripSuffixes(verResult, "-");
                if (verResult.equalsIgnoreCase(fallback)) {
                    DebugLog.logDebug("SYNC", "not downloading " + shopType + ":" + verResult + ":");
                    return false;
                }
            }
            String result = BookLookup.fetchUrlFull(shopType, verUrl.replace("{code}", shopType), "", false, 0, false, "UTF-8", false, null);
            if (result != null) {
                // HTML comments and script blocks are removed from the body before it is checked.
                result = result.replaceAll("[<]!--.*?--[>]", "").trim().replaceAll("[<]script.*?script\\s*[>]", "").trim().trim();
            }
            DebugLog.logDebug("SYNC", "web version " + key + ":: " + result);
            if (result != null && result.length() > 0) {
                String val = "";
                // Only a body of at least 10 characters starting with "--INF--" is kept; any other
                // non-empty body is stored as an empty value and still returns true.
                if (result.length() >= 10 && result.startsWith("--INF--")) {
                    val = result;
                }
                val = CipherUtil.scrambleIfPrefixed(val);
                // The preference is written only when the stored value differs, ignoring case; any
                // non-empty body returns true whether it changed or not.
                if (!prefs.getString(field, "").equalsIgnoreCase(val)) {
                    SharedPreferences.Editor e = prefs.edit();
                    e.putString(field, val);
                    e.commit();
                    if (!StringUtil.isBlank(key)) {
                        DebugLog.logDebug("SYNC", "updated " + key + ":" + verResult + ":");
                    }
                }
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError("SYNC WEB", "Error: " + e.getMessage());
        }
        // Reached on a null or empty body, or on any exception.
        return false;
    }

    /**
     * Saves the fetched list under "pref_language_list" and calls lookupLanguageValue for its
     * download of the current language. Returns true only when the current language was
     * downloaded, so the caller reloads it.
     */
    private static boolean loadLanguageListInternal(SharedPreferences prefs) {
        try {
            String langlist = CentralData.fetchTranslationStatus("[|-Y-|]");
            if (langlist == null || langlist.length() == 0) return false;
            SharedPreferences.Editor e = prefs.edit();
            e.putString("pref_language_list", langlist);
            e.commit();
            // "pref_language" defaults to EN, for which lookupLanguageValue returns "" at once, so
            // EN never reports a download.
            String langid = prefs.getString("pref_language", "EN");
            // This suffix becomes the fallback that an entry's field 2 must sort after.
            String fallback = ShelfPreferences.getLanguageSuffix(langid);
            return lookupLanguageValue(langlist, langid, fallback).length() > 0;
        } catch (Exception e) {
            DebugLog.logError("SYNC LANGS", "Error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns false without starting work when cloud sync is disabled or nobody is signed in.
     * Otherwise it runs the whole sequence on a new thread, waits with join, and returns true,
     * even when join throws.
     */
    public static boolean autoSync(final Context c) {
        if (!ShelfSettings.cloudSyncEnabled) {
            DebugLog.logWarning("cloud", "no auto-sync - disabled");
            return false;
        }
        if (!FirebaseAccountHelper.isSignedIn()) {
            DebugLog.logWarning("cloud", "no auto-sync - not logged in");
            return false;
        }
        String account = FirebaseAccountHelper.getLoggedInUid();
        AppPrefs.pendingRoute = account;
        final ActivityHelper cloudUtil = new ActivityHelper(c);
        final CloudSync syncer = new CloudSync(c);
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Starts yet another thread for IAP that is not joined, so it may still run after
                // autoSync returns.
                refreshIapAsync(c, false, null);
                SyncHelper.runCloudSync(c, cloudUtil, null);
                boolean result = syncer.checkSyncNeeded();
                DebugLog.logDebug("cloud", "auto-sync: " + result + " = " + CloudSync.statusMessage);
                if (!result) return;
                // Both counts start at 1 so the loop runs at least once; it then goes on while
                // syncNow leaves both above 0.
                syncer.processedCount = 1;
                syncer.totalCount = 1;
                // keep syncing batches for at most five minutes
                Calendar end = DateUtil.currentCalendar();
                end.add(Calendar.MINUTE, 5);
                // Stops when either count is 0 or less, when syncNow returns false, or once the
                // deadline has passed, which is checked before each batch; a running batch is not
                // cut short.
                while (syncer.processedCount > 0 && syncer.totalCount > 0 && DateUtil.currentCalendar().getTimeInMillis() <= end.getTimeInMillis()) {
                    result = syncer.syncNow();
                    if (!result) {
                        DebugLog.logWarning("cloud", "auto-sync failed: " + syncer.lastError);
                        break;
                    }
                    DebugLog.logWarning("cloud", "auto-sync complete * " + syncer.totalCount);
                }
            }
        });
        try {
            t.start();
            t.join();
            return true;
        } catch (Exception e) {
            DebugLog.logWarning("cloud", "auto-sync error: " + e.getMessage());
            return true;
        }
    }
}
