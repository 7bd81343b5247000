package com.evvinia.lib.utility;

// integer resources read by AppInfo: the release log level and the build variant flag
final class ConfigIds {
    static final int firstId = R.integer.utility_log_level;
    static final int secondId = R.integer.utility_variant;
}
