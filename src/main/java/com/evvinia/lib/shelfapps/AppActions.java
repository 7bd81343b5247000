package com.evvinia.lib.shelfapps;

import android.app.Activity;

/**
 * Entry points opened from outside the app (deep links).
 */
public class AppActions {

    public static void launchSearch(Activity activity, String query) {
        ShelfDialogs.search(activity, query);
    }
}
