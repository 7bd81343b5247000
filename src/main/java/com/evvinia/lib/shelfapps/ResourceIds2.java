package com.evvinia.lib.shelfapps;

/**
 * Exposes these R ids as plain static constants under these names.
 */
public final class ResourceIds2 {
    public static final int autoTimeZone = R.id.auto_time_zone;

    public static final int autoCompleteTextView01 = R.id.AutoCompleteTextView01;

    public static final int checkBox01 = R.id.CheckBox01;

    public static final int button02 = R.id.Button02;

    public static final int iconFourthId = R.integer.iconFourthId;
}
