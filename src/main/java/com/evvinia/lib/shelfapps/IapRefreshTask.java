/*
 * Runs on a worker thread started by SyncHelper.refreshIapAsync. It logs whether the IAP manager
 * is initialising or refreshing, calls consume with the device id, and starts the store with two
 * callbacks that lead back into SyncHelper. It calls refresh only when start2 returns true.
 */
package com.evvinia.lib.shelfapps;

import ads.IapManager;
import android.content.Context;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;

/**
 * Background task that starts the IAP store and refreshes
 * the in-app purchase data.
 */
final class IapRefreshTask implements Runnable {
    final Context context;
    final Runnable callback;
    final boolean forceRefresh;

    IapRefreshTask(Context context, Runnable callback, boolean forceRefresh) {
        this.context = context;
        this.callback = callback;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void run() {
        DebugLog.logDebug("iap", "get latest iap - " + (IapManager.isInitialised() ? "refresh" : "init"));
        IapManager.consume(AppInfo.deviceId);
        boolean started = IapManager.start2(this.context, false, new IapInitCallback(this), new IapFirstLoadCallback(this));
        if (started) {
            IapManager.refresh(this.context, this.callback, this.forceRefresh);
        }
    }
}
