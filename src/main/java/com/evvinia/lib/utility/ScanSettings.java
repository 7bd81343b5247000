package com.evvinia.lib.utility;

// remote settings of the lookup connection
public class ScanSettings {

    // The "WAG" remote setting: the web agent text used for lookups, as SyncHelper's wagKey.
    public static void setMode(String value) {
        ChecksumHelper.setWagKey(value);
    }
}
