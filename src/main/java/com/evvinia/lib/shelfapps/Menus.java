package com.evvinia.lib.shelfapps;

/**
 * Menu resource ids of the item editor.
 */
public final class Menus {
    public static final int itemEditImage = R.menu.item_edit_image;
    public static final int itemEdit = R.menu.item_edit;
}
