/*
 * Runs one background maintenance pass. It first sets up app state, ad support, settings, purchase
 * refresh, account sign-in and the cloud session. It then waits for a time refresh to finish, runs
 * a backup if one is due, and syncs central settings when either network option allows it. Cloud
 * auto-sync runs only when the cloud option allows it. Reaching the end returns true.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import ads.AdUtils;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DriveBackup;
import com.evvinia.lib.centraldata.AppHooks;
import com.evvinia.lib.centraldata.BackgroundJob;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

public class BackupTask implements BackgroundJob {
    @Override
    public boolean run(Context context) {
        ShelfAppLifecycle.initialize(context);
        AdUtils.init(context);
        ShelfSettings.initSettings(context);
        AppHooks.instance.onAppDestroy();
        DebugLog.logDebug("alarm", "backup service starting");
        // Clears the subfolder before any backup or sync work starts, so these steps use the empty
        // subfolder setting.
        ConnectionManager.setSubFolder("");
        SyncHelper.refreshIapAsync(context, false, null);
        FirebaseAccountHelper.initFirebase(context);
        DriveBackup.restoreSession(context);
        // Pauses half a second after the session restore before starting the time refresh.
        StringUtil.sleepQuietly(500);
        //wait for the time refresh to finish
        Thread timeThread = BackupManager.startTimeRefresh(true, null);
        try {
            // Blocks until the refresh thread ends so the due-time check below sees the refreshed
            // time; an interrupt just lets the pass continue.
            timeThread.join();
        } catch (InterruptedException ignored) {
        }

        DebugLog.logDebug("alarm", "check backup");
        BackupManager.runBackupIfDue(context);

        DebugLog.logDebug("alarm", "check settings");
        if (ShelfSettings.isNetworkBulkAllowed(context)
                || ShelfSettings.isNetworkCloudAllowed(context))
            SyncHelper.startCentralSettingsSync(ShelfSettings.prefs(context), context);

        // The optional cloud sync runs between this hook call and the foreground hook call below.
        AppHooks.instance.onAppBackground();
        if (ShelfSettings.isNetworkCloudAllowed(context)) {
            DebugLog.logDebug("alarm", "check cloud sync");
            SyncHelper.autoSync(context);
        }
        DebugLog.logDebug("alarm", "backup service finished");
        AppHooks.instance.onAppForeground();
        return true;
    }
}
