package com.evvinia.lib.shelfapps;

/**
 * Theme attributes that name the icons and images of the current theme.
 */
public final class AttrIds {
    public static final int dialogIcon = R.attr.dialogIcon;
    public static final int emptyImage = R.attr.emptyImage;
    public static final int iconAdd = R.attr.iconAdd;
    public static final int iconMenu = R.attr.iconMenu;
    public static final int iconRemove = R.attr.iconRemove;
    public static final int loadingImage = R.attr.loadingImage;
}
