package com.evvinia.lib.shelfapps;

/**
 * Theme attributes for the lookup row state icons.
 */
public final class IconIds {
    public static final int checkedIcon = R.attr.lookupCheckedIcon;
    public static final int existsIcon = R.attr.lookupExistsIcon;
    public static final int missingIcon = R.attr.lookupMissingIcon;
}
