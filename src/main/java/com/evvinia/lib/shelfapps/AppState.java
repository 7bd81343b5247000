/*
 * Base activity for the shelf home screens that runs staged startup work and routes results from
 * the dialogs and activities it starts. scheduleChecks posts a first check (storage move or
 * backup-access prompt), then a second check (new-version or info dialog), two seconds apart. It
 * moves to the next stage only when a stage shows nothing. The static flags record which stages
 * have started, so later calls go on to the next stage. postStartupTasks staggers purchase,
 * receipt, ad and sync-prompt work, and refreshState keeps refreshAds idle until it has run.
 * handleResult and onActivityResult share request codes with the dialogs and activities started
 * here, such as 10316 for the backup prompt and 10230 for the cloud restore.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.TempFileHelper;
import com.evvinia.lib.utility.UiUtils;

import ads.AdManager;
import ads.IapManager;
import app.bluetooth.DriveBackup;
import app.cache.SafHelper;

abstract class AppState extends ListBaseActivity {
    /**
     * Set both when the first stage is posted and when it runs; runFirstCheck clears it again when
     * a storage move starts, so the next scheduleChecks repeats the first stage.
     */
    public static boolean commonChecked;
    protected static boolean dataChecked;
    private static boolean allChecksDone;
    /**
     * -1 until postStartupTasks runs, 0 once it has, and 1 after refreshAds has resumed the ad
     * providers the first time.
     */
    private int refreshState = -1;

    /**
     * Returns true only when a dialog was shown, and needs scoped-only storage plus device backups
     * enabled with a nonzero interval. The dialog's answer returns as a CopyProgress with request
     * code 10316, which handleResult turns into opening the backup preferences.
     */
    private boolean showBackupPrompt(final Activity self, Handler handler) {
        if (!FileHelper.isScopedOnly()) return false;
        if ((ShelfSettings.backupInterval == 0) || !ShelfSettings.deviceBackupEnabled) return false;
        CopyProgress cp = new CopyProgress(0L, 10316, "", handler);
        // With backup access lost, the prompt has no don't-ask-again button and ignores the stored
        // opt-out.
        if (ShelfSettings.lostBackupAccess) {
            UiUtils.showOkCancelDialogWithNeutral(self, LanguageStrings.getStringById(self, StringIds.backupAccessTitle), LanguageStrings.getStringById(self, StringIds.backupAccessMessage) + "\n\n" + LanguageStrings.getStringById(self, StringIds.backupAccessDetail), cp, LanguageStrings.getStringById(this, StringIds.settingsButton), null, 0, null);
        } else {
            // Otherwise prompt only when a backup override path is set, the backup path fails a
            // quick write check, and the opt-out pref is not 1.
            if (StringUtil.isBlank(FileHelper.backupOverride)) return false;
            if (FileHelper.quickWriteCheck(FileHelper.getBackupPath())) return false;
            int show = AppPrefs.getIntPref(self, "pref_not_ask_home_backups");
            if (show == 1) return false;
            // Runs from the don't-ask-again button, storing 1 so the check above skips this prompt
            // from then on.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    AppPrefs.putIntPref(activity, "pref_not_ask_home_backups", 1);
                }
            };
            UiUtils.showOkCancelDialogWithNeutral(self, LanguageStrings.getStringById(self, StringIds.backupAccessTitle), LanguageStrings.getStringById(self, StringIds.backupAccessMessage) + "\n\n" + LanguageStrings.getStringById(self, StringIds.backupAccessDetail), cp, LanguageStrings.getStringById(this, StringIds.settingsButton), LanguageStrings.getStringById(this, StringIds.dontAskAgainButton), 0, r);
        }
        return true;
    }

    /**
     * A true result means a storage move or dialog has taken over, so scheduleChecks stops
     * chaining; an exception counts as nothing shown and lets the chain reach the second stage.
     */
    private boolean runFirstCheck(Activity self, Handler handler) {
        try {
            commonChecked = true;
            if (StorageMover.startMoveIfNeeded(self, handler)) {
                // Cleared so the first stage runs again on a later scheduleChecks, once the move
                // is done.
                commonChecked = false;
                return true;
            }
            if (showBackupPrompt(this, handler)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The new-version dialog is tried first; only if it is not needed or returns null is the info
     * dialog tried. Either one is kept in the dialog field.
     */
    private boolean runSecondCheck(Activity self, Handler handler) {
        try {
            dataChecked = true;
            if (ShelfSettings.newVersionAvailable(self)) {
                dialog = ShelfDialogs.showNewVersionDialog(self, handler, true);
                if (dialog != null) return true;
            }
            dialog = ShelfSettings.infoDialog(self);
            if (dialog != null) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Does nothing unless a Firebase account is signed in; refreshes receipts and purchases, then
     * opens ConnectCloud with the AutoRestoreLatest extra. Its result code 10230 clears dialog in
     * onActivityResult.
     */
    private void startAutoRestore() {
        if (!FirebaseAccountHelper.isSignedIn()) return;
        IapManager.consume(AppInfo.deviceId);
        CentralData.loadCloudReceiptsInBackground(this, null, false);
        SyncHelper.refreshIapAsync(this, false, null);
        Intent ni = new Intent(activity, ConnectCloud.class);
        ni.putExtra("AutoRestoreLatest", "1");
        startActivityForResult(ni, 10230);
    }

    /**
     * Each step is logged before it runs, so the last logged step shows where an exception stopped
     * the sequence; any exception skips every remaining step.
     */
    public static void initialiseCommon(Activity self) {
        try {
            DebugLog.logDebug("start", "initialise common 2 - alarms");
            AlarmBroadcastReceiver.registerAlarmReceiver(self);
            DebugLog.logDebug("start", "initialise common 2 - notifications");
            UiUtils.ensureNotificationChannel(self);
            DebugLog.logDebug("start", "initialise common 2 - key");
            AppPrefs.checkRegistration(self);
            DebugLog.logDebug("start", "initialise common 2 - gdpr");
            ShelfSettings.loadGdpr(ShelfSettings.prefs(self));
            DebugLog.logDebug("start", "initialise common 2 - user");
            FirebaseAccountHelper.initFirebase(self);
            DebugLog.logDebug("start", "initialise common 2 - cloud");
            SyncHelper.syncInBackground(self, new ActivityHelper(self), null);
            DebugLog.logDebug("start", "initialise common 2 - ads");
            CentralData.updateAdvertState(self);
            DebugLog.logDebug("start", "initialise common 2 - drive");
            // The backup time refresh starts only when a Drive session could be restored.
            if (DriveBackup.restoreSession(self)) {
                DebugLog.logDebug("start", "initialise common 2 - drive time");
                BackupManager.startTimeRefresh(false, null);
            }
            DebugLog.logDebug("start", "initialise common 2 - iap");
            SyncHelper.refreshIapAsync(self, true, null);
            DebugLog.logDebug("start", "initialise common 2 - web updates");
            SyncHelper.startWebCheck(self);
            DebugLog.logDebug("start", "initialise common 2 - temp files");
            TempFileHelper.cleanTempFilesInBackground();
            DebugLog.logDebug("start", "initialise common 2 - no media");
            initialiseUtilities(self);
            DebugLog.logDebug("start", "initialise common 2 finished");
        } catch (Exception e) {
            DebugLog.logDebug("start", "initialise common 2 error " + e.getMessage());
        }

    }


    /**
     * Runs last in initialiseCommon, so an exception in any earlier step leaves these paths and
     * no-media files unset.
     */
    private static void initialiseUtilities(Activity self) {
        FileHelper.setupPaths(self);
        FileHelper.writeNoMediaFiles();
    }

    /**
     * Dispatches on cp.requestCode. Codes not handled here go to super.handleResult, and so does
     * any code whose handling threw, after the error toast.
     */
    @Override
    protected boolean handleResult(final CopyProgress cp) {
        try {
            if (cp.requestCode == 10183) {
                DebugLog.logWarning("RESTORE", "Restore called back to shelfApp");
                // Only the toast is posted with runOnUiThread; the table notification and
                // refreshContent run on the calling thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or empty message means the restore succeeded; any text is
                            // shown after the failure prefix.
                            if ((cp.message == null) || (cp.message.length() == 0))
                                UiUtils.showToastResource(activity, StringIds.restoreComplete);
                            else
                                UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.restoreFailedPrefix) + ": " + cp.message);
                        } catch (Exception e) {
                        }
                    }
                });

                try {
                    ShelfContentProvider.notifyTablesFor(this);
                } catch (Exception e) {
                }
                refreshContent();
                return true;
            }
            if (cp.requestCode == 10316) {
                // The backup prompt's dialog is cleared whatever the answer; resultCode 1 opens
                // the backup preferences.
                dialog = null;
                if (cp.resultCode == 1) {
                    startActivityForResult(new Intent(this, ShelfPreferencesBackup.class), 10219);
                }
                return true;
            }
            if (cp.requestCode == 10332) {
                if (cp.resultCode == 1) {
                    UiUtils.openAppSettings(this, 10332);
                }
                return true;
            }
            // 10309 is the code postStartupTasks builds its refresh task with, so finished receipt
            // loads land here.
            if ((cp.requestCode == 10308)
                    || (cp.requestCode == 10309)) {
                DebugLog.logDebug("home", "receipts updated, refresh ads " + refreshState);
                refreshContent();
                refreshAds();
                return true;
            }
        } catch (Exception e) {
            UiUtils.showToastResource(activity, StringIds.unexpectedError);
        }
        return super.handleResult(cp);
    }

    protected abstract void refreshContent();

    /**
     * Each call advances at most one stage. The first call posts stage one after 2000 ms, and if
     * that shows nothing it calls back here, posting stage two 2000 ms later. If stage two also
     * shows nothing, the third call sets allChecksDone and later calls only handle the conversion
     * and clean flags. Returns early while ActivityBase.sharedHandler is null.
     */
    protected void scheduleChecks() {
        if (ActivityBase.sharedHandler == null) return;
        if (ShelfSettings.runUtf8) {
            // The flag is cleared before the conversion starts so a later call does not start it
            // again; the same holds for the clean below.
            ShelfSettings.setRunUtf8(false, null, this);
            DataUpgrader.startConversion(this);
        }
        if (ShelfSettings.runClean) {
            ShelfSettings.setRunClean(false, null, this);
            ItemDatabase.cleanInBackground(this);
        }

        final Handler handler = callbackHandler;
        final Activity self = this;
        if (!commonChecked) {
            // Set when posting, not when running, so a second call inside the 2000 ms delay does
            // not post the same stage twice.
            commonChecked = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!runFirstCheck(self, handler)) scheduleChecks();
                }
            }, 2000);
        } else if (!dataChecked) {
            dataChecked = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!runSecondCheck(self, handler)) scheduleChecks();
                }
            }, 2000);
        } else if (!allChecksDone) {
            allChecksDone = true;
        }
    }

    /**
     * Posts the IAP refresh and the receipt restore at 500 ms, refreshAds at 1500 ms and the sync
     * prompt at 3000 ms. refreshTask carries code 10309, so each finished receipt load makes
     * handleResult refresh content and ads.
     */
    protected void postStartupTasks() {
        final Runnable refreshTask = StringUtil.makeTaskRunnable(callbackHandler, 10309);
        final Activity self = this;
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncHelper.refreshIapAsync((ActivityBase) self, true, refreshTask);
            }
        }, 500);
        // Moves refreshState from -1 to 0 so the 1500 ms refreshAds does the first-time resume; a
        // later call leaves 1 in place.
        if (refreshState < 0) refreshState = 0;
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAds();
            }
        }, 1500);
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IapManager.restoreSavedReceipts((ActivityBase) self, null, null);
                IapManager.consume(AppInfo.deviceId);
                CentralData.loadCloudReceiptsInBackground((ActivityBase) self, refreshTask, true);
            }
        }, 500);
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyncHelper.showSyncPrompt((ActivityBase) self);
            }
        }, 3000);
    }

    /**
     * With refreshState -1 this does nothing, with 0 it opens purchases, resumes the ad providers
     * and sets 1, and with 1 it only opens purchases again.
     */
    protected void refreshAds() {
        if (refreshState == 0) {
            refreshState = 1;
            openPurchase();
            AdManager.resumeProviders(this);
        } else if (refreshState > 0) {
            openPurchase();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // StorageMover gets the first chance; when it consumes the result, super.onActivityResult
        // is not called. Every other code, handled here or not, still reaches super.
        if (StorageMover.onActivityResult(requestCode, resultCode, intent, this, callbackHandler)) {
            return;
        }
        if (requestCode == 10230) {
            dialog = null;
        } else if (requestCode == 10282) {
            // SafHelper gets slot 0, 1 or 2 for request codes 10282, 10312 and 10316, and a false
            // result shows the folder-access toast.
            if (!SafHelper.instance.onActivityResult(this, resultCode, intent, 0)) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.folderAccessFailed));
            }
        } else if (requestCode == 10312) {
            if (!SafHelper.instance.onActivityResult(this, resultCode, intent, 1)) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.folderAccessFailed));
            }
        } else if (requestCode == 10316) {
            if (!SafHelper.instance.onActivityResult(this, resultCode, intent, 2)) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.folderAccessFailed));
            }
        } else if (requestCode == 10300) {
            startAutoRestore();
        } else if (requestCode == 10332) {
            // On return from app settings, the toast shows only if notifications are now enabled;
            // the auto restore starts either way.
            if (UiUtils.isNotificationsEnabled(this))
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.notificationsEnabled));
            startAutoRestore();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
