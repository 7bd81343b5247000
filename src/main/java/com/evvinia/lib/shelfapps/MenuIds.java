/*
 * Names the menu resources of the shelf screens as static int constants, each copied from its
 * R.menu field. The class is final and has only these fields. Some names are camelCase and some
 * keep the resource name as it is.
 */
package com.evvinia.lib.shelfapps;

/**
 * Menu resource ids of the shelf screens.
 */
public final class MenuIds {
    public static final int connectCloud = R.menu.connect_cloud;
    public static final int connectDevicesMenu = R.menu.connect_devices_menu;
    public static final int context_listview_module = R.menu.context_listview_module;
    public static final int editValuesOptions = R.menu.edit_values_options;
    /**
     * export_assign and shelfList also exist in LayoutIds, but these hold R.menu ids, not layout
     * ids.
     */
    public static final int export_assign = R.menu.export_assign;
    public static final int image_select_menu = R.menu.image_select_menu;
    public static final int items = R.menu.items;
    /**
     * The four items* menus come apart only by resource; which one is inflated is decided by the
     * caller.
     */
    public static final int itemsMultiSelected = R.menu.items_multi_selected;
    public static final int itemsNoneSelected = R.menu.items_none_selected;
    public static final int itemsSingleSelected = R.menu.items_single_selected;
    public static final int itemsSpecialSelected = R.menu.items_special_selected;
    public static final int options_listsearch = R.menu.options_listsearch;
    public static final int shelfList = R.menu.shelf_list;
    public static final int shelfListMulti = R.menu.shelf_list_multi;
    public static final int shelfListMultiEmpty = R.menu.shelf_list_multi_empty;
    public static final int shelfListMultiSingle = R.menu.shelf_list_multi_single;
    public static final int valueContext = R.menu.value_context;
}
