package com.evvinia.lib.utility;

/** App identity for deep links; appName is the full app name AppInfo reads at start. */
public class AppConfig {
    public static String appName = AppInfo.appNameFull;
}
