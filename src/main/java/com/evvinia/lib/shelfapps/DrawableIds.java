package com.evvinia.lib.shelfapps;

/**
 * Drawable resource ids: icons and their fallbacks for unset theme attributes.
 */
public final class DrawableIds {
    public static final int barEnd = R.drawable.bar_end;
    public static final int barStart = R.drawable.bar_start;
    public static final int bookEmptyDark = R.drawable.book_empty_dark;
    public static final int bookLoadingDark = R.drawable.book_loading_dark;
    public static final int checkedAttr = R.drawable.icon_checked;
    public static final int dialogIconDefault = R.drawable.dialog_icon_default;
    public static final int existsAttr = R.drawable.icon_exists;
    public static final int iconAdd = R.drawable.icon_add;
    public static final int iconClose = R.drawable.icon_close;
    public static final int iconDelete = R.drawable.icon_delete;
    public static final int iconExport = R.drawable.icon_export;
    public static final int iconFilter = R.drawable.icon_filter;
    public static final int iconLibraryIn = R.drawable.icon_library_in;
    public static final int iconLibraryOut = R.drawable.icon_library_out;
    public static final int iconLoanIn = R.drawable.icon_loan_in;
    public static final int iconLoanOut = R.drawable.icon_loan_out;
    public static final int iconLookup = R.drawable.icon_lookup;
    public static final int iconMulti = R.drawable.icon_multi;
    public static final int iconScan = R.drawable.icon_scan;
    public static final int iconSearch = R.drawable.icon_search;
    public static final int iconShelf = R.drawable.icon_shelf;
    public static final int iconSingle = R.drawable.icon_single;
    public static final int iconSort = R.drawable.icon_sort;
    public static final int iconUpdate = R.drawable.icon_update;
    public static final int menuIconFallback = R.drawable.menu_icon_fallback;
    public static final int missingAttr = R.drawable.icon_missing;
    public static final int selectedIcon = R.drawable.icon_selected;
    public static final int unselectedIcon = R.drawable.icon_unselected;
}
