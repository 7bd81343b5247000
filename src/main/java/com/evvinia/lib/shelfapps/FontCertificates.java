package com.evvinia.lib.shelfapps;

/**
 * String array resource ids.
 */
public final class FontCertificates {
    public static final int networkReasons = R.array.networkReasons;
}
