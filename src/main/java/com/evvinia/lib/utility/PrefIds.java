package com.evvinia.lib.utility;

// the app's preferences xml, whose defaults AppInfo.getPrefs applies
final class PrefIds {
    static final int id = R.xml.preferences;
}
