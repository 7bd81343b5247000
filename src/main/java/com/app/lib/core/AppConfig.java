package com.app.lib.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvinia.lib.centraldata.AppPrefs;

/**
 * Reloads the shared app settings (AppPrefs) after the stored preferences were replaced, as after a
 * restore. Without prefs, the named settings file is read, or the default preferences.
 */
public class AppConfig {
	public static void reload(Context context, SharedPreferences prefs, String settingsFile) {
		if (prefs == null)
			prefs = settingsFile == null || settingsFile.length() == 0 ? PreferenceManager.getDefaultSharedPreferences(context)
					: context.getSharedPreferences(settingsFile, Context.MODE_PRIVATE);
		AppPrefs.initPrefs(context);
		AppPrefs.loadPrefs(prefs);
	}
}
