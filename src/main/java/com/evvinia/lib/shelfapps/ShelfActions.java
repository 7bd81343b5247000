/*
 * Subclass of ShelfDialogs that adds static methods under other names. Each method passes all of
 * its arguments unchanged to a single ShelfDialogs method and returns that method's result, if
 * there is one. Because the callee often has a different name, read the target method, not the
 * wrapper's name.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.view.Menu;

import com.evvinia.lib.utility.CopyProgress;

/**
 * ShelfDialogs under the names the item list uses.
 */
public class ShelfActions extends ShelfDialogs {

    /**
     * Forwards to confirmNetworkForAction. showOptionsDialog below differs only in its extra int
     * value argument.
     */
    public static AlertDialog showLookupEngineDialog(Activity activity, Handler handler, int action_id, boolean choose_columns) {
        return confirmNetworkForAction(activity, handler, action_id, choose_columns);
    }

    public static AlertDialog showConfirm(Activity activity, CopyProgress progress, boolean ask_confirmation) {
        return confirmNetworkUse(activity, progress, ask_confirmation);
    }

    public static AlertDialog showOptionsDialog(Activity activity, Handler handler, int action_id, boolean choose_columns, int value) {
        return confirmNetworkForActionValue(activity, handler, action_id, choose_columns, value);
    }

    /**
     * Calls chooseReplaceColumn, passing itemid and level through unchanged.
     */
    public static AlertDialog showFlagDialog(Context context, Handler handler, long itemid, int level) {
        return chooseReplaceColumn(context, handler, itemid, level);
    }

    public static void openItem(Activity activity, long id) {
        editItem(activity, id);
    }

    public static void showFieldEditor(Context context, long id, int column_id, int column_pos, String title) {
        showItemValue(context, id, column_id, column_pos, title);
    }

    /**
     * showconfirm is a boxed Boolean and is passed on as it is, null included.
     */
    public static void updateField(Context context, long id, int selector, int column_id, String new_value, String name, Boolean showconfirm) {
        setItemValue(context, id, selector, column_id, new_value, name, showconfirm);
    }

    public static String getFieldValue(Context context, long id, int field_id, int field_index) {
        return readItemValue(context, id, field_id, field_index);
    }

    /**
     * Calls appendCodeCountForCode; new_values is the same object, so any values put into it there
     * are visible to the caller afterwards.
     */
    public static void applyDefaults(Context context, ContentResolver contentResolver, ContentValues new_values, int select_flag, String item_info) {
        appendCodeCountForCode(context, contentResolver, new_values, select_flag, item_info);
    }

    public static AlertDialog showValuePicker(Activity activity, String column_text, int set_type, String current, boolean allow_filter, CopyProgress progress, Handler handler) {
        return showDropdown(activity, column_text, set_type, current, allow_filter, progress, handler);
    }

    public static void openSettings(Activity activity) {
        showPreferences(activity);
    }

    public static void prepareMenu(Context context, Menu menu) {
        setupMenu(context, menu);
    }

    /**
     * Calls chooseFindByField.
     */
    public static AlertDialog showReportDialog(Context context, Handler handler) {
        return chooseFindByField(context, handler);
    }
}
