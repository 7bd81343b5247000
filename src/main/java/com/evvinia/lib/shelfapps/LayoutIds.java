/*
 * Names the layout resources of the shelf screens as static int constants, each copied from the
 * matching R.layout field. Code can then refer to LayoutIds.x instead of the generated R class.
 * The class is final and has no members besides these fields. Most names are camelCase forms of
 * the resource names. Some keep the resource name as it is, underscores included.
 */
package com.evvinia.lib.shelfapps;

/**
 * Layout resource ids of the shelf screens.
 */
public final class LayoutIds {
    /**
     * Each value is the resource id itself, so it can be passed straight to an inflater or
     * setContentView.
     */
    public static final int actionEndedLayout = R.layout.action_ended_layout;
    public static final int activityItems = R.layout.activity_items;
    public static final int appPassword = R.layout.app_password;
    public static final int connectActions = R.layout.connect_actions;
    public static final int connectCloud = R.layout.connect_cloud;
    public static final int connectDevicesLayout = R.layout.connect_devices_layout;
    public static final int connectDone = R.layout.connect_done;
    public static final int connectedLayout = R.layout.connected_layout;
    public static final int connectProgress = R.layout.connect_progress;
    public static final int consentForm = R.layout.consent_form;
    public static final int deviceListLayout = R.layout.device_list_layout;
    /**
     * The snake_case names here and below, from dialog_do_not_ask to sort_columns_row, keep the
     * resource file's name. The other fields are renamed, so a search by resource name has to
     * allow for both forms.
     */
    public static final int dialog_do_not_ask = R.layout.dialog_do_not_ask;
    public static final int edit_field_list_row = R.layout.edit_field_list_row;
    public static final int edit_field_list_select = R.layout.edit_field_list_select;
    public static final int editValues = R.layout.edit_values;
    /**
     * export_assign has a namesake in MenuIds. That one holds R.menu.export_assign, a different
     * resource type with a different id.
     */
    public static final int export_assign = R.layout.export_assign;
    public static final int image_select = R.layout.image_select;
    public static final int image_select_item = R.layout.image_select_item;
    public static final int imageChoiceLayout = R.layout.image_choice_layout;
    public static final int itemRowGrid = R.layout.item_row_grid;
    public static final int itemRowList = R.layout.item_row_list;
    /**
     * Also declared in Layouts with the same R.layout.single_choice_row, so both constants hold
     * the same id.
     */
    public static final int singleChoiceRow = R.layout.single_choice_row;
    public static final int listLookup = R.layout.list_lookup;
    public static final int locales_item = R.layout.locales_item;
    public static final int locales_select = R.layout.locales_select;
    public static final int lookupRow = R.layout.lookup_row;
    public static final int moveImagesProgress = R.layout.move_images_progress;
    public static final int navRow = R.layout.nav_row;
    public static final int shelf_list_item = R.layout.shelf_list_item;
    /**
     * shelfList is a layout here, while MenuIds.shelfList is a menu. The two fields share a name
     * but hold ids of different resource types.
     */
    public static final int shelfList = R.layout.shelf_list;
    public static final int shelfRow = R.layout.shelf_row;
    public static final int shelfRowLayout = R.layout.shelf_row_layout;
    public static final int sort_columns_row = R.layout.sort_columns_row;
    public static final int stageLayout = R.layout.stage_layout;
    public static final int textListRow = R.layout.text_list_row;
    public static final int valueListItem = R.layout.value_list_item;
}
