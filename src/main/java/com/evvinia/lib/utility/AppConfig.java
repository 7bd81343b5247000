package com.evvinia.lib.utility;

/** App identity for deep links; appName is the link scheme and site name the manifest declares ("shelves"). */
public class AppConfig {
    public static String appName = "shelves";
}
