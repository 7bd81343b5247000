/*
 * Keeps a replaceable static AppHooks instance whose lifecycle methods do nothing. Assigning a
 * subclass to instance lets it react to the alarm starting and to activity and app lifecycle
 * calls. isTestBookshelf relaxes strict mode, then reports whether the app runs in debug mode
 * under one particular full app name.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;

import app.init.StartupHelper;

import com.evvinia.lib.utility.AppInfo;

public class AppHooks {

    public static AppHooks instance = new AppHooks();

    public void onAlarmStarted(Context context) {}
    public void onActivityCreate(Activity activity) {}
    public void onActivityResume(Activity activity) {}
    public void onActivityPause(Activity activity) {}
    public void onAppForeground() {}
    public void onAppBackground() {}
    public void onAppDestroy() {}

    public static boolean isTestBookshelf()
    {
        // Strict mode is relaxed on every call, whatever the result turns out to be.
        StartupHelper.relaxStrictMode();
        if (!(AppInfo.debugMode && AppInfo.appNameFull.equalsIgnoreCase("testbookshelf")))
        {
            return false;
        }
        return true;
    }
}
