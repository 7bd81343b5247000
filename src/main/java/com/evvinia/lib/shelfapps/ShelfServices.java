package com.evvinia.lib.shelfapps;

import android.content.Context;

import com.evvinia.lib.utility.DebugLog;

import ads.AdManager;

/**
 * Background services started once per process by the start screen. It runs on a worker thread
 * that has a Looper, so the services may create their handlers there.
 */
public class ShelfServices {

    public static void initServices(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            DebugLog.logDebug("start", "services - ads");
            AdManager.ensureInit(appContext);
            DebugLog.logDebug("start", "services - devices");
            ConnectManager.init(appContext);
        } catch (Exception e) {
            DebugLog.logDebug("start", "services error " + e.getMessage());
        }
    }
}
