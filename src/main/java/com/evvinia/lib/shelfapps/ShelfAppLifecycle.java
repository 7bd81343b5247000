/*
 * Sets up the app's hook object during startup. initialize always relaxes strict mode. It goes
 * further only when AppInfo.updateDebugFlag returns true and the package matches one fixed test
 * package name. In that case it assigns a single ShelfAppLifecycle to instance, turns logging on
 * and raises the log level to 99. onActivityResume sets a static flag on its first call and
 * returns early on every later call.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.evvinia.lib.centraldata.AppHooks;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;
import app.init.StartupHelper;

public class ShelfAppLifecycle extends AppHooks {

    private static boolean registered = false;

    public static void initialize(Context context) {
        StartupHelper.relaxStrictMode();
        if(!AppInfo.updateDebugFlag(context))
            return;
        String pkg = StartupHelper.getAppPackage(context);
        if(!pkg.equals("com.example.testbookshelf"))
            return;
        // The static flag means repeated initialize calls create at most one hook object per
        // process.
        if(!registered) {
            registered = true;
            instance = new ShelfAppLifecycle();
        }

        DebugLog.startLogging = true;
        DebugLog.maxLevel = 99;
    }


    @Override
    public void onAlarmStarted(Context context) {
        if(!isTestBookshelf()) {

        }
    }

    @Override
    public void onActivityCreate(Activity activity) {
        if(!isTestBookshelf()) {
        }
    }

    private static boolean resumeLogged = false;
    @Override
    public void onActivityResume(Activity activity) {
        if (resumeLogged)
            return;
        resumeLogged = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityPause(Activity activity) {
        if(!isTestBookshelf()) {
        }
    }
}
