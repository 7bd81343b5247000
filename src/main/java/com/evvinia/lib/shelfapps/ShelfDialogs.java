/*
 * Static helpers for an Android collection app's screens and its item data. Choice dialogs build
 * their option lists from settings or content-provider cursors and report the user's pick by
 * filling a CopyProgress built with the caller's Handler and calling its send(). Launchers start
 * the app's activities with fixed request codes. Field helpers read and write item values through
 * ShelfContentProvider and count stored codes or titles. lookupAndSave runs a lookup and merges
 * the result rows into an item through saveScannedItem. launchImageEditor and saveEditedImage form
 * a round trip: the first copies an image into the app folder and returns its md5, the second
 * compares that md5 to decide whether the edit is saved back.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.CursorIndexer;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.IndexedCursorAdapter;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import ads.AdManager;
import app.bluetooth.ConnectionManager;
import app.drawer.ThemeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The class holds only static methods and no state. The lint suppression covers the
 * HashMap<Integer, Integer> that saveScannedItem uses to track positions.
 */
@SuppressLint("UseSparseArrays")
public class ShelfDialogs {

    /**
     * Same as confirmNetworkUseWithRetry with ask_retry set to true; the result comes back through
     * progress_search, not through the return value.
     */
    public static AlertDialog confirmNetworkUse(final Activity activity, final CopyProgress progress_search, final boolean ask_confirmation)
    {
        return confirmNetworkUseWithRetry(activity,progress_search,ask_confirmation,true);
    }

    /**
     * When the relevant setting allows network use, no dialog appears: progress_search is sent at
     * once with choice 1 and null is returned. Otherwise a confirmation dialog is returned.
     * ask_confirmation picks which setting is checked (background allowance versus action
     * allowance) and which reason text is shown.
     */
    public static AlertDialog confirmNetworkUseWithRetry(final Activity activity, final CopyProgress progress_search, final boolean ask_confirmation, final boolean ask_retry)
    {
        //if not allowed
        if ((ask_confirmation)?(!ShelfSettings.isNetworkBackgroundAllowed(activity)):(!ShelfSettings.isNetworkActionAllowed(activity))) {
            // def is the setting value for this kind of use and doubles as an index into the
            // reasons array below, so every setting value must have an entry there.
            int def = (ask_confirmation)?ShelfSettings.networkBulkSearch:ShelfSettings.networkActionSearch;
            String msg = LanguageStrings.getString(activity, StringIds.networkUseTitle);
            String msgx = LanguageStrings.getString(activity, (ask_confirmation)?StringIds.networkBulkReason:StringIds.networkActionReason) + "\r\n";
            // Roaming overrides the configured reason. Setting def to 3 also keeps def away from
            // 0, so the detailed text is still chosen below when the settings link is shown.
            if (ShelfSettings.networkNotRoaming && NetworkUtils.isRoaming(activity)) {
                msgx += LanguageStrings.getString(activity, StringIds.networkRoamingReason);
                def = 3;
            }
            else
                msgx += LanguageStrings.getStringArray(activity, FontCertificates.networkReasons)[def];
            // The current connection label comes from getNetworkState, so the message ends with a
            // line such as the label followed by the Wi-Fi string.
            msgx += "\r\n\r\n" + LanguageStrings.getString(activity, StringIds.networkCurrentLabel) + " " + getNetworkState(activity);
            String msgall = msgx;
            String msg3 = null;

            // Stays null, along with msg3, when the settings link is hidden, so the dialog gets no
            // settings button or action.
            Runnable setdefault = null;

            if (!UiUtils.isSettingsLinkHidden(activity))
            {
                // With the settings link shown and def 0, the message becomes just the single
                // StringIds.networkNone string instead of the detailed reason. Without the link, the
                // detailed text is always used and no settings button is offered.
                msgall = (def == 0)?LanguageStrings.getString(activity,StringIds.networkNone):msgx;

                msg3 = LanguageStrings.getString(activity,StringIds.networkSettingsButton);
                // Run when the settings button is pressed; it opens the network settings with
                // argument 0 and does not send the progress itself.
                setdefault = new Runnable()
                {
                    public void run()
                    {
                        //show network prefs
                        UiUtils.openNetworkSettings(activity,0);

                    }};
            }

            // The returned dialog reports through progress_search; this method does not wait for
            // the user.
            return UiUtils.showConfirmDialog(activity, msg, msgall, progress_search, LanguageStrings.getString(activity, StringIds.continueButton), msg3, -1, setdefault);
        }
        else {
            // With no dialog, the receiver of the progress sees choice 1. The null return tells
            // the caller that nothing is on screen.
            progress_search.choice = 1;
            progress_search.send();
            return null;
        }
    }





    //default copy of image provider
    public static String cropImage(Activity target, int request_code, String image, String title, int uri_type) {

        // Crop mode. If no app handles the crop action, launchImageEditor retries once in edit
        // mode with the same arguments.
        return launchImageEditor(target,request_code,image, title, 'C',uri_type);
    }

    //crop/edit
    public static String editImage(Activity target, int request_code, String image, String title, int uri_type) {

        // Edit mode uses ACTION_EDIT and still attaches the crop extras.
        return launchImageEditor(target,request_code,image, title, 'E',uri_type);
    }

    /**
     * Copies images-folder file folder_image into the app folder under the name title, removes
     * leftovers, and starts a chooser for the image. Mode 'C' sends the crop action, 'E'
     * ACTION_EDIT and 'V' ACTION_VIEW without crop extras. Returns the hex md5 of the copy, taken
     * before any editor runs. saveEditedImage compares the same kind of checksum against its
     * if_md5 argument to spot an unchanged edit. Returns null when the source is missing, the copy
     * fails or an error occurs.
     */
    private static String launchImageEditor(Activity target, int request_code, String folder_image, String title, char crop, int uri_type) {
        // file selected so copy over
        try {
            String source_folder = FileHelper.getFolderPath(FileHelper.FOLDER_IMAGES);
            String app_folder = FileHelper.getFolderPath(FileHelper.FOLDER_APP);
            String source_file = folder_image;
            String edit_file = title;

            // Nothing is copied or launched when the source is absent; the toast is the only
            // feedback and the caller gets null.
            if (!FileHelper.exists(source_folder+source_file)) {
                UiUtils.showErrorToast(target,StringIds.imageFileMissing);
                return null;
            }

            //check if file exists
            String tmpedit_file = app_folder + edit_file;
            String edit_file_ext = FileHelper.getExtension(tmpedit_file);
            // Builds the sibling "_rw" path by cutting the extension off and putting it back after
            // the suffix. With an extension of ".jpg", ".../cover.jpg" becomes ".../cover_rw.jpg".
            String tmpedit_file_rw = tmpedit_file.substring(0,tmpedit_file.length()-edit_file_ext.length()) + "_rw"+edit_file_ext;
            // Old copies are removed first. saveEditedImage copies any existing _rw file over the
            // edit file, so a leftover from an earlier session would replace the new edit.
            if (FileHelper.exists(tmpedit_file))
                FileHelper.delete(tmpedit_file);
            if (FileHelper.exists(tmpedit_file_rw))
                FileHelper.delete(tmpedit_file_rw);


            //copy file to private folder for edit
            if (!FileHelper.copyFile(source_folder, app_folder, source_file, edit_file, true))
            {
                UiUtils.showErrorToast(target,StringIds.imageSaveFailed);
                return null;
            }

            //get origin image md5 checksum
            String origin_file_checksum = FileHelper.toHex(FileHelper.md5(app_folder+edit_file));

            // Plain file URI used only for uri_type 3, which is also forced below API 23.
            Uri fileuri = Uri.parse("file://" + app_folder+edit_file);


            FileHelper.getContentUri(target, app_folder + edit_file);
            if (!StringUtil.isApiAtLeast(23))
                uri_type = 3;
            //temp options 2=fileprovider file(+rw), 3=file, others=fileprovider
            switch (uri_type)
            {
                // Type 2 hands the editor a separate _rw copy if the copy succeeds, otherwise the
                // edit file itself. saveEditedImage later copies the _rw file back over the edit
                // file.
                case 2:
                    boolean check = FileHelper.copyPath(tmpedit_file, tmpedit_file_rw, false);
                    fileuri = FileHelper.getContentUri(target, (check)?tmpedit_file_rw:tmpedit_file);
                    break;
                case 3:
                    break;
                default:
                    fileuri = FileHelper.getContentUri(target, app_folder + edit_file);
                    break;
            }


            // ACTION_VIEW remains only for modes other than 'C' and 'E', which here means 'V'.
            Intent cropintent = new Intent(Intent.ACTION_VIEW, null);
            String chooser_text = LanguageStrings.getString(target, StringIds.menuLabel441);
            if (crop == 'C') {
                cropintent = new Intent("com.android.camera.action.CROP");
                chooser_text = LanguageStrings.getString(target, StringIds.cropImageWith);
            }
            if (crop == 'E')
            {
                cropintent = new Intent(Intent.ACTION_EDIT, null);
                chooser_text = LanguageStrings.getString(target, StringIds.editImageWith);
            }

            cropintent.setDataAndType(fileuri, "image/*");

           // View mode gets none of the crop extras; the other modes ask for output to be written
           // back to the same URI as JPEG.
           if (crop != 'V') cropintent.putExtra("crop", "true");
           if (crop != 'V') cropintent.putExtra("output", fileuri);
            if (crop != 'V') cropintent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());
           if (crop != 'V') cropintent
                    .putExtra("noFaceDetection", true); // no face detection

            // Both read and write grants are needed because the editor must read the image and
            // write its result to the same URI.
            cropintent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The chooser result arrives in the target's onActivityResult with request_code.
            target.startActivityForResult(Intent.createChooser(cropintent,
                    chooser_text), request_code);

            return origin_file_checksum;
        } catch (ActivityNotFoundException anfe) {
            // Only crop falls back, and the retry uses 'E', which never falls back again, so at
            // most one retry happens. For 'E' and 'V' a missing handler ends in null with no
            // message.
            if (crop == 'C')
                return launchImageEditor(target,request_code, folder_image, title, 'E',uri_type);
        } catch (Exception ex) {
            // Any other failure is shown as a toast with the exception message, and null is
            // returned.
            UiUtils.showToast(target,
                    LanguageStrings.getString(target, StringIds.errorPrefix) + ": " + ex.getMessage());
        }
        return null;
    }


    /**
     * Offers the sets listed under SETS_URI id 21 as single choices. OK sends a progress with code
     * 10197 and text set to the checked title, or "" when none is checked. The new-collection
     * button sends code 10196 with no text. Both carry id, current_title, type_limit and extra;
     * cancel sends nothing.
     */
    public static AlertDialog showMoveToCollection(final Activity activity, final String current_title, final long id, final int type_limit, final Object extra, Handler handler) {
        // The set list is read through a cursor the positive button still uses after the dialog
        // opens, so it is only closed once the dialog is dismissed.
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.SETS_URI, 21L);

        final Cursor cursor = activity.getContentResolver().query(uri, null,
                null, null, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        String set = LanguageStrings.getString(activity, StringIds.moveToCollectionTitle);
        // The current title is appended only when it is non-empty; otherwise the plain heading is
        // used.
        if (current_title!=null && current_title.length()>0) {
            alert.setTitle(set + ": " + current_title);
        }
        else
        {alert.setTitle(set);}

        final IndexedCursorAdapter adapter = new IndexedCursorAdapter(
                activity, cursor, LayoutIds.singleChoiceRow, "_title");

        // No row starts checked, and the item listener is empty; the choice is read from the list
        // view when OK is pressed.
        alert.setSingleChoiceItems(adapter, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alert.setNegativeButton(LanguageStrings.getString(activity, StringIds.cancelButtonLabel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        /* User clicked Cancel */
                        dialog.cancel();
                    }
                });
        final String title = current_title;
        alert.setNeutralButton(LanguageStrings.getString(activity, StringIds.newCollectionButton),
                new DialogInterface.OnClickListener() {
                    // The dialog is cancelled before sending, so the receiver can open its own
                    // screen without this dialog on top.
                    public void onClick(DialogInterface dialog, int button) {
                        dialog.cancel();
                        final CopyProgress progress_copy = new CopyProgress(id,10196, title,  handler);
                        progress_copy.typeLimit = type_limit;
                        progress_copy.extra = extra;
                        progress_copy.send();
                    }
                });



        alert.setPositiveButton(LanguageStrings.getString(activity, StringIds.okButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        ListView list = ((AlertDialog) dialog).getListView();
                        // getCheckedItemPosition gives -1 when nothing is checked, which leaves
                        // new_collection as "".
                        int pos = list.getCheckedItemPosition();
                        String new_collection = "";
                        if (pos >= 0) {
                            // The list position maps straight to a cursor row because the adapter
                            // is built on this same cursor.
                            if (cursor.moveToPosition(pos)) {
                                int i = cursor
                                        .getColumnIndex("_title");
                                new_collection = cursor.getString(i);
                            }
                        }
                        // The cursor is read before dismiss() because dismissal runs the listener
                        // that closes the cursor.
                        dialog.dismiss();
                        final CopyProgress progress_copy = new CopyProgress(id,10197, title,  handler);
                        progress_copy.text = new_collection;
                        progress_copy.typeLimit = type_limit;
                        progress_copy.extra = extra;
                        progress_copy.send();
                    }
                });

        AlertDialog dialog = alert.create();
        // Closing the cursor here rather than earlier keeps it readable by the adapter and the OK
        // handler while the dialog is open.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (cursor != null) cursor.close();
            }
        });
        dialog.getListView().setItemChecked(-1, true);
        dialog.getListView().setFastScrollEnabled(true);

        dialog.show();
        // The indexer is attached after show() and works on the dialog's list view, using the
        // theme's contrast color.
        CursorIndexer.attach(activity, handler,
                dialog.getListView(), ThemeUtils.getContrastColor(activity), null);

        return dialog;
    }

    /**
     * Starts the password screen with request code 10179; if starting fails, the error is shown as
     * an alert.
     */
    public static void showPassword(Activity activity) {
        try {
            Intent secure = new Intent(activity, AppPassword.class);
            activity.startActivityForResult(secure, 10179);
        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.errorPrefix) + ": " + ex.getMessage());
        }
    }

    /**
     * Offers Off, Count, and each enabled column of type 3 whose kind is below 100. The values
     * list holds -1 for Off, 0 for Count and the column kind for each column, in the same order as
     * the labels, so the receiver maps the chosen index to a value. For eligible kinds 5 and 8 the
     * values are [-1, 0, 5, 8]; a setting of 8 preselects index 3.
     */
    public static AlertDialog chooseTotalColumn(Context context, Handler handler) {
        // choose total column
        // define options
        List<String> items = new ArrayList<String>();
        items.add(LanguageStrings.getString(context, StringIds.totalOffOption));
        items.add(LanguageStrings.getString(context, StringIds.totalCountOption));

        // extract columns
        int def = 0; // default
        List<Integer> items_value = new ArrayList<Integer>();
        items_value.add(-1); // off
        items_value.add(0); // count
        int pref = ShelfSettings.displayTotalField;
        // A setting of 0 preselects Count. A setting with no matching column leaves Off
        // preselected.
        if (pref == 0)
            def = 1;
        for (int column_id : ShelfSettings.columnOrder) {
            FieldInfo column= ShelfSettings.columnInfo(column_id);
            if (column.enabled && column.type == 3) {
                if (column.kind<100) {
                    // Kind 8 columns use the tag-count wording; other kinds use the tag-total
                    // wording. Both put the column label in place of {tag}.
                    if (column.kind == 8)
                        items.add(LanguageStrings.getString(context, StringIds.tagCountOption).replace("{tag}",
                                column.label));
                    else
                        items.add(LanguageStrings.getString(context, StringIds.tagTotalOption).replace("{tag}",
                                column.label));
                    items_value.add(column.kind);
                    // The preselected index is taken after adding the label, so size() - 1 is that
                    // label's position.
                    if (column.kind == pref) def = items.size() - 1;
                }
            }
        }

        CharSequence[] items_array = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
            items_array[i] = items.get(i);

        // Request code 10191 carries both the label array and the matching value list for the
        // receiver.
        CopyProgress progress = new CopyProgress(0,10191, "",  handler);
        progress.extra = items_array;
        progress.list = items_value;
        return UiUtils.showSingleChoiceDialog(context,
                LanguageStrings.getString(context, StringIds.totalColumnTitle), items_array, def,
                progress);

    }


    /**
     * Lists enabled columns, in the configured order, that pass a filter, and reports the picked
     * column kind under select_mode. Types 0, 2, 3, 4 and 6 are never offered. show_all admits
     * every other type. Without it, types 21 and 22 always pass; 7, 11, 14, 32 and 33 pass only
     * when favorites is false; 12 and 13 only when favorites and allow_unit are both false. Kind 1
     * is dropped unless show_available is set.
     */
    private static AlertDialog chooseColumn(Context context, int title_code, int select_mode, Handler handler, boolean show_available, boolean show_all, boolean allow_unit, boolean favorites, long itemid, int level){
        // choose other column
        // define options
        List<String> items = new ArrayList<String>();
        List<Integer> items_value = new ArrayList<Integer>();

        for (int column_id : ShelfSettings.columnOrder) {
            FieldInfo column= ShelfSettings.columnInfo(column_id);
            if (column.enabled) {
                // Example: chooseReplaceColumn passes show_all false, allow_unit true and
                // favorites false, so types 21, 22, 7, 11, 14, 32 and 33 appear but 12 and 13 do
                // not.
                if (column.type != 0
                        && column.type != 6
                        && column.type != 4
                        && column.type != 2
                        && column.type != 3
                        && (show_all
                        || column.type == 21 || column.type == 22
                        || (column.type == 11 || column.type == 14 ? !favorites
                        : (column.type == 7 || column.type == 33 || column.type == 32 ? !favorites
                        : ((column.type == 12 || column.type == 13) && !favorites && !allow_unit))))
                        && !(column.kind == 1 && !show_available)) {
                    // Labels and kinds are added together so index i of the array and of the list
                    // refer to the same column.
                    items.add(column.label);
                    items_value.add(column.kind);
                }
            }
        }


        CharSequence[] items_array = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
            items_array[i] = items.get(i);

        // itemid and level are passed through untouched so the receiver knows which item and level
        // the pick is for. The dialog starts with nothing selected.
        CopyProgress progress = new CopyProgress(0,select_mode, "",  handler);
        progress.extra = items_array;
        progress.list = items_value;
        progress.itemId = itemid;
        progress.level = level;

        return UiUtils.showSingleChoiceDialog(context,
                LanguageStrings.getString(context, title_code), items_array, -1,
                progress);

    }




    public static AlertDialog chooseValueColumn(Context context, Handler handler, boolean show_available,boolean show_all, int level){
        // Picks a column for entering a value: request code 10213, no unit columns excluded and no
        // item id.
        return chooseColumn(context,StringIds.chooseFieldTitle, 10213, handler, show_available, show_all, false, false, 0, level);
    }

    public static AlertDialog chooseFindColumn(Context context, Handler handler){
        // Find mode shows every column except the five excluded types, including kind 1, under
        // request code 10304.
        return chooseColumn(context,StringIds.findInFieldTitle, 10304, handler,true,true,true,true,0,0);
    }




    /**
     * Shows the values of set set_type as single choices, preselecting the first row equal to
     * current, ignoring case. progress.retryCount tracks the checked row. OK sends text taken from
     * the adapter's section keys at that position; an invalid position is sent as -100. The clear
     * button, shown only with allow_filter, sends -100. Cancel sets -999 and sends nothing. The
     * cursor is closed when the dialog is dismissed.
     */
    public static AlertDialog showDropdown(Activity activity, String column_text,
                                int set_type, String current, boolean allow_filter, final CopyProgress progress,Handler handler) {

        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.SETS_URI, set_type);

        final Cursor cursor = activity.getContentResolver().query(uri, null,
                null, null, null);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(LanguageStrings.getString(activity, StringIds.chooseNamedValue).replace("{name}", column_text));

        // Every tap stores the row position in retryCount; the value is turned into text only when
        // OK is pressed.
        DialogInterface.OnClickListener selectclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progress.retryCount = which;
            }
        };

        final IndexedCursorAdapter adapter = new IndexedCursorAdapter(
                activity, cursor, LayoutIds.singleChoiceRow, "_title");
        // The section keys are also stored on the progress, so the receiver has the same list that
        // the chosen position indexes into.
        final List<String> section_indexes = adapter.getSectionKeys();
        progress.list = section_indexes;

        // checked item?
        int item = -1;
        // With an empty current value nothing is preselected. Example: current "blue" and rows
        // "Red", "Blue" give item 1.
        if (!StringUtil.isEmpty(current)) {

            int item_index = cursor.getColumnIndex("_title");
            if (item_index >= 0) {
                int pos = 0;
                if (cursor.moveToFirst()) {
                    do {
                        String current_value = cursor.getString(item_index);
                        if (current.equalsIgnoreCase(current_value)) {
                            item = pos;
                            break;
                        }
                        pos++;
                    } while (cursor.moveToNext());
                }
            }
        }
        alert.setSingleChoiceItems(adapter, item, selectclick);

        DialogInterface.OnClickListener dropdownclick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                // Position p is sent as section_indexes.get(p). A position of -1, or one past the
                // key list, becomes -100 with no text.
                if (progress.retryCount>=0 && section_indexes!=null && progress.retryCount<section_indexes.size())
                    progress.text = section_indexes.get(progress.retryCount); //save selection
                else
                    progress.retryCount=-100; //flag error
                dialog.dismiss();
                progress.send();
            }
        };

        alert.setPositiveButton(LanguageStrings.getString(activity,StringIds.okButton), dropdownclick);


        if (allow_filter) {
            alert.setNeutralButton(LanguageStrings.getString(activity, StringIds.clearValueButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                        // Clearing uses the same -100 code as an invalid selection, so the
                        // receiver cannot tell them apart by retryCount alone.
                        progress.retryCount = -100;
                        progress.send();
                    }
                });
        }

        alert.setNegativeButton (LanguageStrings.getString(activity,StringIds.cancelButtonLabel),new DialogInterface.OnClickListener()
            { public void onClick(DialogInterface dialog, int whichButton)
            {
                /* User clicked Cancel */
                progress.retryCount = -999;
                dialog.cancel();
            }
            });
        // Set after the listeners are built but before showing, so OK pressed without tapping
        // sends the preselected row. With no match it stays -1, and OK turns it into -100.
        progress.retryCount = item;

        AlertDialog dialog = alert.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (cursor != null) cursor.close();
            }
        });
        dialog.show();
        CursorIndexer.attach(activity, handler,
                dialog.getListView(), ThemeUtils.getContrastColor(activity), null);

        return dialog;
    }

    public static AlertDialog chooseReplaceColumn(Context context, Handler handler, long itemid, int level){
        return chooseColumn(context,StringIds.replaceInFieldTitle, 10273, handler, false, false, true, false, itemid, level);
    }


    public static String viewImage(Activity target, int request_code, String folder_image, String title, int uri_type) {

        // View mode still copies the image into the app folder and returns its checksum, but sends
        // ACTION_VIEW without crop extras.
        return launchImageEditor(target,request_code,folder_image, title, 'V',uri_type);
    }

    public static void editItem(Activity activity, long id) {
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.ITEMS_URI, id);
        // The lookup generation is bumped before each edit launch; the edit screen is started with
        // ACTION_EDIT on the item's URI and request code 10264.
        BookLookup.lookupGeneration++; //increment generation


        activity.startActivityForResult(new Intent(Intent.ACTION_EDIT, uri),
                10264);
    }


    /**
     * Finds the first item matching selection through SEARCH_URI id 1, takes its _id and _title,
     * and passes them to setItemValue. If nothing matches, id stays 0, so no update is made but a
     * confirmation toast can still appear with an empty name.
     */
    public static void setItemValueBySelection(Context context, String selection, int selector,
                         int column_id, String new_value, Boolean showconfirm) {
        long id = 0;
        String name = "";
        Uri uri = ContentUris.withAppendedId(ShelfContentProvider.SEARCH_URI, 1);
        if (column_id == 21 && selector == 3)
            uri = ContentUris.withAppendedId(ShelfContentProvider.SEARCH_URI, 1);

        final Cursor contextCursor = context.getContentResolver().query(uri,
                null, selection, null, null);
        if (contextCursor != null) {
            if (contextCursor.moveToFirst()) {
                id = contextCursor
                        .getLong(contextCursor.getColumnIndex("_id"));
                name = contextCursor
                        .getString(contextCursor.getColumnIndex("_title"));
            }
            contextCursor.close();
        }
        setItemValue(context,id,selector,column_id,new_value, name,showconfirm);

        }
    /**
     * Writes new_value to slot 1 of column_id for item id, but only when id is positive. With the
     * viewed-date setting on, changing column 8 also updates column 23: a value of "0" or ""
     * clears it, and any other value stamps today's date in DateUtil.DATE_FORMAT.
     */
    public static void setItemValue(Context context, long id, int selector,
                         int column_id, String new_value, String name, Boolean showconfirm) {

        if (id > 0) {
            ContentValues values = new ContentValues();

            values.put(ShelfQueries.columnKey(column_id, 1), new_value);
            if (column_id == 8 && ShelfSettings.updateViewedDate)
                if (new_value.equals("0") || new_value.equals("")) {
                    //assume clear and clear also value
                    values.put(ShelfQueries.columnKey(23, 1), "");
                } else {
                    SimpleDateFormat sdf = DateUtil.DATE_FORMAT;
                    String time_stamp = sdf.format(new Date());
                    values.put(ShelfQueries.columnKey(23, 1), time_stamp);
                }

            Uri lookup = ContentUris.withAppendedId(ShelfContentProvider.ITEMS_URI, id);
            // The update targets the single item URI, so no selection is needed.
            context.getContentResolver().update(lookup, values, null, null);

        }

        // The toast depends on selector: 3 reports the item updated, 4 the item set to new_value,
        // and anything else the field label updated. It is shown even when id was not positive and
        // nothing was written.
        if (showconfirm) {
            FieldInfo column= ShelfSettings.columnInfo(column_id);

            if (selector == 3)
                UiUtils.showToast(context, LanguageStrings.getString(context,StringIds.itemUpdatedMessage).replace("{item}",name));
            else if (selector == 4)
                UiUtils.showToast(context, LanguageStrings.getString(context,StringIds.itemSetToMessage).replace("{item}",name).replace("{name}", new_value));

            else
                UiUtils.showToast(context, LanguageStrings.getString(context,StringIds.fieldValueUpdated).replace("{field}", column.label));
        }
    }



    /**
     * Returns true at once for an empty permission or below API 23. Otherwise it returns the
     * current grant state and, when not granted, starts the system request. A false result means
     * the answer arrives later in onRequestPermissionsResult with requestCode.
     */
    public static boolean requestPermission(Activity activity, int requestCode, String requestPerm) {


        //check first
        if (StringUtil.isEmpty(requestPerm))
            return true;
        if (!StringUtil.isApiAtLeast(23))
            return true;

        boolean granted = ContextCompat.checkSelfPermission(activity, requestPerm) == PackageManager.PERMISSION_GRANTED;
        if (!granted) ActivityCompat.requestPermissions(activity, new String[]{requestPerm}, requestCode);

        return granted;
    }




    /**
     * Merges lookup result rows (column_id, column_index, value_text) into one ContentValues and
     * saves it: insert under base_uri when id is 0 or negative, update through base_uri when id is
     * positive. Code column 11 rows are pooled with the item's stored codes, sorted and rewritten
     * slot by slot. Other columns keep the first value per key unless listed in dont_update_list.
     * Returns true only when something was written. The first image checksum found is queued on
     * loader after saving.
     */
    public static boolean saveScannedItem(Context context, ImageLoader loader, Cursor scan_cursor, Uri base_uri, String one_value, ArrayList<Integer> dont_update_list, long id) {
        ContentValues values = new ContentValues();

        String scan_item_image_checksum = "";

        if (scan_cursor==null)
            return false;

        // Example: id -5 gives -1, id 0 gives 0, id 42 gives 1; modes of 0 and below insert, and
        // mode 1 updates.
        int save_mode = (id<0)?-1:((id==0)?0:1);

        //check if deleted
        if (save_mode>0) {
            // Only updates check the stored flags. An empty flags value or "1" aborts with false
            // before any value is built.
            String flags = new ItemDatabase(context).getItemField(id, "flags");
            if (StringUtil.isEmpty(flags) || flags.equalsIgnoreCase("1")) {
                DebugLog.log("Add/Update Item", "not saving " + id + " - deleted item");
                return false;
            }
        }


        // Column positions are read once and reused by both passes over the cursor.
        int[] scan_columns = new int[]{
                scan_cursor.getColumnIndex("column_id"),
                scan_cursor.getColumnIndex("column_index"),
                scan_cursor.getColumnIndex("value_text")};

        // First pass records, per column, the lowest index seen, so the second pass can renumber
        // each column's values from 1.
        HashMap<Integer, Integer> check_pos = new HashMap<Integer, Integer>();
        // check indexes
        if (scan_cursor.moveToFirst()) {
            do {
                int scan_column_id = scan_cursor.getInt(scan_columns[0]);
                int scan_column_pos = scan_cursor.getInt(scan_columns[1]);
                // Indexes of 0 or below count as 1, so 0 and 1 land in the same slot.
                if (scan_column_pos <= 0)
                    scan_column_pos = 1;

                if (scan_column_pos > 0) {
                    if (check_pos.containsKey(scan_column_id)) {
                        // get minimum
                        if (scan_column_pos < check_pos.get(scan_column_id))
                            check_pos.put(scan_column_id, scan_column_pos);
                    } else
                        check_pos.put(scan_column_id, scan_column_pos);
                }
            } while (scan_cursor.moveToNext());
        }

        // code column
        FieldInfo column = ShelfSettings.columnInfo(11);

        List<String> uidList = new ArrayList<String>();
        // Stored codes come first, in slot order, with blanks and duplicates dropped. column.level
        // sets how many code slots exist.
        for (int i=1; i<=column.level; i++) {
            String uid_item = readItemValue(context, id,11,i);
            if (!StringUtil.isEmpty(uid_item) && !uidList.contains(uid_item)) {
                DebugLog.log("LOOKUP","store code #"+i+"@"+uidList.size()+"="+uid_item);
                uidList.add(uid_item);
            }
        }

        if (scan_cursor.moveToFirst()) {
            do {
                int scan_column_id = scan_cursor.getInt(scan_columns[0]);
                int scan_column_pos = scan_cursor.getInt(scan_columns[1]);
                String scan_item_value = scan_cursor.getString(scan_columns[2]);

                // shift beginning to 1
                if (scan_column_pos <= 0)
                    scan_column_pos = 1;

                int item_pos = scan_column_pos;
                if (check_pos.containsKey(scan_column_id)) {
                    // Renumbering example: column 7 arriving at indexes 3 and 4 has a minimum of
                    // 3, so it is written to slots 1 and 2.
                    item_pos = item_pos - check_pos.get(scan_column_id) + 1;
                }

                // Code rows never go straight into values; new non-empty codes join uidList and
                // are placed by the slot loop below.
                if (scan_column_id == 11) {
                    // uidList
                    if (!uidList.contains(scan_item_value) && !StringUtil.isEmpty(scan_item_value)) {
                        DebugLog.log("LOOKUP","add code @"+uidList.size()+"="+scan_item_value);
                        uidList.add(scan_item_value);
                    }
                }
                else if (dont_update_list == null
                        || !dont_update_list.contains(scan_column_id)) {

                    FieldInfo scan_column= ShelfSettings.columnInfo(scan_column_id);

                    // The numeric key is used only when the column id equals its sign value and
                    // the column is numeric; otherwise the text key for the slot is used.
                    String value_column = (scan_column_id == scan_column.getSign() && scan_column.isNumeric()) ? ShelfQueries.numericColumnKey(
                            scan_column_id, item_pos) : ShelfQueries.columnKey(
                            scan_column_id, item_pos);
                    // For column 4 with a non-empty one_value, a value is kept only if it sorts
                    // before one_value ignoring case and is not shorter. With one_value "Beta",
                    // "Alpha" is kept, "Gamma" is dropped as not before it, and "Al" is dropped as
                    // shorter. An empty one_value filters nothing.
                    if (scan_column_id == 4
                            && one_value != null) {

                        if (one_value.length()>0 && scan_item_value.compareToIgnoreCase(one_value)>=0)
                            value_column = null;

                        if (one_value.length()>0 && scan_item_value.length()<one_value.length())
                            value_column = null;

                    }
                    // Only the first non-empty checksum from a type 4 column is kept; later image
                    // values still save but are not queued.
                    if (scan_column.type == 4
                            && scan_item_image_checksum.length() == 0) {
                        String new_image_checksum = ChecksumHelper.checksum(scan_item_value);
                        if (new_image_checksum != null && new_image_checksum.length() > 0) {
                            scan_item_image_checksum = new_image_checksum;
                        }
                    }
                    // Earlier rows win: a key already in values is not overwritten, which matters
                    // when renumbering maps two rows to the same slot.
                    if (value_column != null && !values.containsKey(value_column))
                        values.put(value_column, scan_item_value);
                }
            } while (scan_cursor.moveToNext());
            scan_cursor.close();
        }


        // Sorting happens before slots are filled, so the slot order comes from sortCodes, not
        // from arrival order.
        BarcodeTools.sortCodes(uidList);

        int codeMod=0;
        for (int i=1; i<=column.level; i++) {
            // Slots beyond the number of codes get "", which clears them; codes beyond
            // column.level are not stored.
            String barcode = (i<=uidList.size())?uidList.get(i-1):"";
            String original_barcode = readItemValue(context, id,11,i);
            // Slots equal to the stored value, ignoring case, are left out. A null stored value
            // never matches, so that slot is written.
            if (!barcode.equalsIgnoreCase(original_barcode)) {
                DebugLog.log("LOOKUP",("update code #"+i+" = "+barcode+" ("+original_barcode+")"));
                String codename = ShelfQueries.columnKey(11, i);
                // A code slot is skipped when columnKey gives null or the key was already set by
                // an earlier row.
                if (codename!=null && !values.containsKey(codename)) {
                    values.put(codename, barcode);
                    codeMod++;
                }

            }
            else {
                DebugLog.log("LOOKUP",("keep code #"+i+"= "+barcode+" ("+original_barcode+")"));
            }
        }
        DebugLog.log("LOOKUP","set codes * "+codeMod+" / "+uidList.size());


        ContentResolver otherResolver = context.getContentResolver();
        // save refresh?
        if (values.size() > 0) {
            Uri posted_uri = null;
            if (save_mode<=0) {
                // New item: the provider's returned URI supplies the id that the image queue
                // needs.
                posted_uri = otherResolver.insert(base_uri, values);
                try {
                    id = ContentUris.parseId(posted_uri);
                } catch (Exception ex) {
                    DebugLog.log("Add New Item", "failed to get new id");
                    scan_item_image_checksum = "";
                }
            } 
            else
                otherResolver.update(base_uri, values, null, null);

            DebugLog.log("Add/Update Item", "saved " +id);




            // download image to this after updating item
            try {
                // Queued only after the save so the id is final; a failure here is logged and the
                // method still returns true.
                if (scan_item_image_checksum.length() > 0
                        && loader != null) {
                    loader.queueImage(otherResolver, null, scan_item_image_checksum,
                            true, false, id);
                }
            } catch (Exception ex) {
                DebugLog.log("Add/Update Item", "queue image failed: " + ex.toString());
            }

            return true;
        }
        return false;
    }


    public static void showFilter(Activity activity, int type_id, long item_id, String info) {
        // Opens the filter screen with no search text or value, using the default request code.
        launchFilter(activity, type_id,item_id, info, null, null,0);
    }

    /**
     * Sends type_id as a string extra, and the text and value only when non-null. Request code is
     * 10264 when select_mode is 0, otherwise select_mode itself. A launch failure shows an alert.
     */
    public static void launchFilter(Activity activity, int type_id, long item_id, String info, String value_var, String value, int select_mode) {
        try {
            DebugLog.log("LAUNCH", "filter " + item_id + "/"+ info+ "/"+ type_id+ "/"+ value_var+ "/"+ value);
            final Intent i = new Intent(activity, ShelfItemFilter.class);
            i.putExtra("search_type", "" + type_id);
            if (value_var != null)
                i.putExtra("search_text", "" + value_var);
            if (value != null)
                i.putExtra("search_value", "" + value);

            i.putExtra("_id", item_id);
            i.putExtra("_title", info);
            activity.startActivityForResult(i, (select_mode==0)?10264:select_mode);
        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.openFailed) + ": " + ex.getMessage());
        }
    }

    public static void openPage(Activity activity, String page, int page_code){
        CentralData.openPage(activity, page,page_code);

    }

    /**
     * Seven fixed find-by options; the picked index reaches the receiver under code 10271 with the
     * labels in extra.
     */
    public static AlertDialog chooseFindByField(Context context, Handler handler){
        CharSequence[] items = new CharSequence[7];

        items[0] = LanguageStrings.getString(context, StringIds.findByOption1);
        items[1] = LanguageStrings.getString(context, StringIds.findByOption2);
        items[2] = LanguageStrings.getString(context, StringIds.findByOption3);
        items[3] = LanguageStrings.getString(context, StringIds.findByOption4);
        items[4] = LanguageStrings.getString(context, StringIds.findByOption5);
        items[5] = LanguageStrings.getString(context, StringIds.findByOption6);
        items[6] = LanguageStrings.getString(context, StringIds.findByOption7);

        CopyProgress progress = new CopyProgress(0,10271, "",  handler);
        progress.extra = items;
        return UiUtils.showListDialog(context,
                LanguageStrings.getString(context, StringIds.findByTitle), items, progress);
    }


    public static void showPreferences(Activity activity) {
        try {
            Intent myIntent = new Intent(activity, ShelfPreferences.class);
            // Opens the preferences screen with request code 10104; a launch failure shows an
            // alert.
            activity.startActivityForResult(myIntent, 10104);
        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.settingsOpenFailed) + ": " + ex.getMessage());
        }
    }


    public static void search(Activity activity, String query) {
        // Plain search with no extra and no request code.
        launchSearch(activity,query,null,null,0);
    }

    /**
     * Restarts the app at the search screen. The current activity's result is set to cancelled and
     * its whole task affinity is finished, then the search activity starts with CLEAR_TOP and no
     * transition animation. The extra is added only when extra_name is non-null.
     */
    public static void launchSearch(Activity activity, String query, String extra_text, String extra_name, int  result_request) {
        try {
            Intent intent = new Intent(activity, ShelfItemSearch.class);
            if (query!=null){
                intent.putExtra("query",query);
            }
            if (extra_name!=null)
                intent.putExtra(extra_name,extra_text);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.overridePendingTransition(0, 0);

            activity.setResult(Activity.RESULT_CANCELED);
            activity.finishAffinity();

            activity.startActivity(intent);

        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.openFailed) + ": " + ex.getMessage());
        }

    }



    /**
     * Shows one stored field value in a message dialog, or a "no value" text naming the field when
     * the value is null or empty (readItemValue also gives null for a disabled column).
     */
    public static void showItemValue(final Context context,long id, int column_id, int column_pos,String title)
    {
        String item = readItemValue(context,id,column_id,column_pos);

        if (item==null || item.length()==0) {
            FieldInfo fieldinfo= ShelfSettings.columnInfo(column_id);

            item = LanguageStrings.getString(context, StringIds.noFieldValue).replace("{field}",fieldinfo.label);
        }

        // The value is trimmed and followed by a newline and a space, the same padding showMessage
        // applies.
        UiUtils.showMessageDialog(context, title, item.trim()+"\n ", 0,LanguageStrings.getString(context,StringIds.okButton),null,null,null);
    }


    public static void showSearchPopup(Activity activity, String query) {
        try {
            Intent intent = new Intent(activity, ShelfItemSearchPopup.class);
            intent.putExtra("query",query);
            activity.startActivity(intent);
        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.openFailed) + ": " + ex.getMessage());
        }
    }


    /**
     * phase travels in the "_id" extra as an int.
     */
    public static void showSearchPopupView(Activity activity, String query, int phase) {
        try {
            Intent intent;

            intent = new Intent(activity, ShelfItemSearchPopupView.class);
            intent.putExtra("query",query);
            intent.putExtra("_id",phase);

            activity.startActivity(intent);

        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.openFailed) + ": " + ex.getMessage());
        }

    }






    /**
     * An item is visible when its first row has flags 0, or any flags when select_deleted is set.
     * An item with no rows is never visible.
     */
    public static boolean isItemVisible(Context context, long id, boolean select_deleted) {
        //check how to show this item
        boolean show_item;
        Uri item_uri = ContentUris.withAppendedId(ShelfContentProvider.ITEMS_URI, id);
        final Cursor item_cursor = context.getContentResolver().query(item_uri, null,
                null, new String[]{"key"}, null);
        if ((show_item=item_cursor.moveToFirst())) {
            int flags = item_cursor
                    .getInt(item_cursor.getColumnIndex("flags"));
            show_item = flags == 0 || select_deleted;
        }
        item_cursor.close();
        return show_item;
    }






    /**
     * Version details come first; the new-version text is appended when an update is reported or
     * in debug mode. The dialog cannot be cancelled by tapping outside.
     */
    public static AlertDialog showAbout(Activity activity) {
        AppPrefs.getPrefVersionMsg();
        String msg = getVersionText(activity);
        if(ShelfSettings.newVersionAvailable(activity) || AppInfo.debugMode) msg += "\n\n" + getNewVersionText(activity);
        return showMessage(activity, LanguageStrings.getString(activity, StringIds.aboutTitle), msg + "\n ", null, null, null, null, false);
    }


    public static void showSyncMediaFiles(Activity activity, String limit_mediafiles_search) {
        try {
            final Intent i = new Intent(activity, SyncMediaFiles.class);
            i.putExtra("search_text", limit_mediafiles_search);

            // The sync screen returns under the same request code 10264 that item editing uses.
            activity.startActivityForResult(i, 10264);
        } catch (Exception ex) {
            UiUtils.showAlert(activity,
                    LanguageStrings.getString(activity, StringIds.errorPrefix) + ": " + ex.getMessage());
        }
    }


    /**
     * msg is passed through resolveText twice, so any placeholder the first pass yields is
     * resolved as well, then trimmed and padded with a newline and a space. The OK label is passed
     * as the dialog's other button text.
     */
    public static AlertDialog showMessage(Activity activity, String title, String msg, String extra_msg, String positive_msg, DialogInterface.OnClickListener positive_click, DialogInterface.OnClickListener negative_click, boolean cancelable) {
        msg = LanguageStrings.resolveText(activity, LanguageStrings.resolveText(activity, msg)).trim();

        return UiUtils.showDialog(activity, title, msg + "\n ", 0, extra_msg, positive_msg, LanguageStrings.getString(activity, StringIds.okButton), positive_click, negative_click, null, cancelable);
    }


    public static void appendCodeCountForColumn(Context context, ContentResolver contentResolver, ContentValues values, int type, String item_info) {
        // Targets the key for code column 11, slot "1", rather than the plain "code" key used by
        // appendCodeCountForCode.
        appendCodeCount(context,contentResolver, values, ShelfQueries.columnKeyFor(11, "1"),  type, item_info);

    }

    public static AlertDialog showHelpMessage(Activity activity) {
        String msg = LanguageStrings.getString(activity,StringIds.helpMessage);
        // Unlike the about box, the help message can be cancelled.
        return showMessage(activity, LanguageStrings.getString(activity, StringIds.helpTitle), msg, null, null, null, null,true);
    }


    /**
     * If new_values holds a non-empty code under key code, the code is formatted and counted among
     * stored items with countCode. When others already hold it, the stored value becomes the
     * formatted code plus "." and the count; for example, a code already on 2 items is saved as
     * its formatted form followed by ".2". A missing or empty code leaves new_values unchanged.
     */
    public static void appendCodeCount(Context context, ContentResolver contentResolver, ContentValues new_values, String code, int select_flag, String item_info) {
        Object code_value = new_values.get(code);
        String barcode = (code_value == null) ? null : code_value.toString();

        if (barcode!=null && barcode.length()>0) {
            String barcode_formatted = BarcodeScanner.format(barcode,false);
            String barcode_dashes = barcode_formatted;
            int existing_count = countCode(context, contentResolver,
                    barcode_formatted,false, select_flag, item_info);
            if (existing_count > 0) {
                // update
                new_values.remove(code);
                new_values.put(code, barcode_dashes+"." + existing_count);
            }
        }
    }

    /**
     * Shows the new-version text in a dialog that cannot be cancelled. With showmsg_later_menu, a
     * "don't show again" button is added; pressing it stores Integer.MAX_VALUE under
     * pref_new_version_msg_displayed and closes the dialog.
     */
    public static AlertDialog showNewVersion(final Activity activity, final Handler handler, final boolean showmsg_later_menu) {
        int result_prog = 10098;

        String msg = getNewVersionText(activity);

        final CopyProgress progress = new CopyProgress(0,result_prog, "",  handler);

        DialogInterface.OnClickListener extra_msg_option_click = null;
        String extra_msg_options = null;


        if (showmsg_later_menu) {
            extra_msg_option_click = new DialogInterface.OnClickListener () {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppPrefs.setInt(activity, "pref_new_version_msg_displayed", Integer.MAX_VALUE);
                    dialog.dismiss();


                }
            };
            extra_msg_options = LanguageStrings.getString(activity, StringIds.dontShowAgainButton);
        }
        progress.retryCount = 1;
        AlertDialog dlg = showMessage(activity, LanguageStrings.getString(activity, StringIds.newVersionTitle), msg, null, extra_msg_options, null, extra_msg_option_click,false);
        return dlg;
    }

    /**
     * Looks up search and saves the result into item id by way of saveScannedItem, using
     * scan_cursor_uri both to read the item's current rows and as the save target. With
     * load_existing, each column's slot-1 value is read once: non-empty values become search
     * criteria (find_on_scan) and, with some exceptions, are protected from overwrite
     * (dont_update_list). Errors while reading the item are rethrown. Errors in the lookup or save
     * return false.
     */
    public static boolean lookupAndSave(Context context, ImageLoader loader, String search, String type, Uri scan_cursor_uri, boolean load_existing, boolean search_all, CopyProgress show_progress, boolean exact_search, long id, boolean alert_finish, ActivityHelper handler)
    throws Exception
    {
        ArrayList<Integer> dont_update_list = new ArrayList<Integer>();
        ArrayList<Integer> dont_update_singlevalued = new ArrayList<Integer>();
        ArrayList<Integer> find_on_scan = new ArrayList<Integer>();
        ContentResolver otherResolver = context.getContentResolver();

        String new_barcode = "";
        if (load_existing) {

            Cursor scan_cursor = null;
            // check for item to load
            try {
                scan_cursor = otherResolver.query(scan_cursor_uri, null,
                        null, null, null);
                int scan_column_id = scan_cursor
                        .getColumnIndex("column_id");
                int scan_column_pos = scan_cursor
                        .getColumnIndex("column_index");
                int scan_column_number = scan_cursor
                        .getColumnIndex("value_numeric");
                int scan_column_text = scan_cursor
                        .getColumnIndex("value_text");
                int scan_column_lookup = scan_cursor
                        .getColumnIndex("lookup_value_text");
                // check indexes
                if (scan_cursor.moveToFirst()) {
                    do {
                        int lu_column_id = scan_cursor
                                .getInt(scan_column_id);
                        int lu_column_pos = scan_cursor
                                .getInt(scan_column_pos);
                        // Only slot 1 is considered, and only its first row per column; the
                        // singlevalued list doubles as the set of columns already seen.
                        if (lu_column_pos != 1
                                || dont_update_singlevalued
                                .contains(lu_column_id))
                            continue;
                        dont_update_singlevalued.add(lu_column_id);

                        FieldInfo column= ShelfSettings.columnInfo(lu_column_id);

                        String lu_value_text = scan_cursor
                                .getString(scan_column_text);
                        String lu_value_number = scan_cursor
                                .getString(scan_column_number);
                        String lu_value_lookup = scan_cursor
                                .getString(scan_column_lookup);

                        // A column counts as filled when any of its lookup, text or numeric values
                        // is non-empty.
                        boolean not_empty = (lu_value_lookup != null && lu_value_lookup
                                .length() > 0)
                                || (lu_value_text != null && lu_value_text
                                .length() > 0)
                                || (lu_value_number != null && lu_value_number
                                .length() > 0);

                        boolean save = not_empty;

                        // add as search criteria
                        if (not_empty) {
                            // register as not to update and look it up if not
                            // number
                            if (column.isNumeric()) {
                                // allow too to add if fit
                                if ((lu_value_lookup != null && lu_value_lookup
                                        .length() > 0)
                                        || (lu_value_text != null && lu_value_text
                                        .length() > 0)) {
                                    find_on_scan.add(lu_column_id);
                                }
                            } else {
                                // skip barcode
                                if (lu_column_id != 11) {
                                    if (lu_column_id == 2
                                            && lu_value_text != null) {
                                        // Column 2 becomes a criterion only if something is left
                                        // after removing digits, x, X and dots. "12.5" leaves
                                        // nothing; "Vol 2" leaves "Vol".
                                        String stripped_barcode = lu_value_text
                                                .replaceAll(
                                                        "[0-9xX.]",
                                                        "").trim();
                                        if (stripped_barcode.length() > 0) {
                                            find_on_scan.add(lu_column_id);
                                        }
                                    } else
                                        find_on_scan.add(lu_column_id);
                                }
                            }

                            // extra mods for column 4 and barcode
                            if (lu_column_id == 4) {
                                save = false;
                                new_barcode = lu_value_text;
                            }
                            
                            // Column 2 stays writable when its text is a barcode, or holds only
                            // digits, x, dots and dashes. "12-3" is still a criterion, since the
                            // dash survives the first strip, but it is not protected, since the
                            // dash is removed here.
                            if (lu_column_id==2 && lu_value_text!=null) {
                                if (BarcodeTools.isBarcode(lu_value_text))
                                    save = false;
                                String check = lu_value_text.replaceAll("[0-9xX.\\-]", ""); //look also for dash
                                if (check.trim().length()==0) save = false;
                            }


                            // A format equal to the default is not protected, so a lookup may
                            // replace it.
                            if (lu_column_id == 13 && lu_value_lookup!=null && lu_value_lookup.equalsIgnoreCase(ShelfSettings.defaultFormat)) {
                                save = false;
                            }


                        }

                        // Empty columns are never protected, so lookup values can fill them.
                        if (save)
                            dont_update_list.add(lu_column_id);

                    } while (scan_cursor.moveToNext());
                }
            } catch (Exception ex) {
                DebugLog.logError("DEBUG", ex.toString());
                // Logged and rethrown; the finally block still closes the cursor.
                throw ex;
            } finally {
                if (scan_cursor != null && !scan_cursor.isClosed())
                    scan_cursor.close();
            }
        }

        String search_field;
        // The type is used as the search field only when always-title search is on; otherwise ""
        // is passed.
        if (type!=null && ShelfSettings.alwaysTitleSearch)
            search_field = type;
        else
            search_field = "";

        MatrixCursor scan_cursor = null;
        try {
            FieldSpec book_attribute_uc = new FieldSpec(search, search_field, false, show_progress, exact_search, find_on_scan, alert_finish);
            book_attribute_uc.valueType = handler;
            book_attribute_uc.searchable = search_all;
            scan_cursor = BookLookup.lookup(book_attribute_uc);


            DebugLog.log("Add/Update Item", "saving " +id);
            // When load_existing is off, new_barcode is "", so saveScannedItem applies no column 4
            // filtering.
            return saveScannedItem(context, loader, scan_cursor, scan_cursor_uri, new_barcode, dont_update_list, id);

        } catch (Exception ex) {
            // force failure
            return false;
        } finally {
            // The lookup cursor is handed back to BookLookup on every path.
            BookLookup.closeCursor(scan_cursor);
        }

    }

    public static void gotoTitle(Activity activity, String title, boolean as_text) {
        //check if item exists with title and goto it
        ContentResolver contentResolver = activity
                .getContentResolver();
        // sole_id true gives an id only when exactly one item has the title. Zero matches or
        // several matches both fall through to the search popup with the cleaned title.
        long result = findTitleIdFlagged(contentResolver, title, as_text, 1, "", false, true);
        if (result <= 0) {
            showSearchPopup(activity, TitleParser.cleanTitle(title, false, true ,true, false, true));
        } else
            editItem(activity, result);
    }


    /**
     * Shows the menu items as text-only actions when the text-only menu setting is on.
     */

    private static void applyTextOnlyMenu(Context context, Menu menu, boolean icontext) {
        // Does nothing unless the text-only menu setting is on. Listed items get a short condensed
        // title and may show as actions when there is room. Others show with text only. Every item
        // loses its icon. Submenus are handled the same way.
        if (!ShelfSettings.menuTextOnly)
            return;

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String text = "";
            int menu_item = item.getItemId();

            String titleid = "";
            if (menu_item == ResourceIds.menuOption307)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel1143);
            else if (menu_item == ResourceIds.menuOption274)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel492);
            else if (menu_item == ResourceIds.menuOption313)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel614);
            else if (menu_item == ResourceIds.menuOption321)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel615);
            else if (menu_item == ResourceIds.menuOption272)
                titleid = LanguageStrings.getString(context, StringIds.findInFieldTitle);
            else if (menu_item == ResourceIds.menuOption228)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel539);
            else if (menu_item == ResourceIds.menuOption312)
                titleid = LanguageStrings.getString(context, StringIds.lookupShortLabel);
            else if (menu_item == ResourceIds.menuOption306)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel76);
            else if (menu_item == ResourceIds.menuOption328)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel624);
            else if (menu_item == ResourceIds.menuSave)
                titleid = LanguageStrings.getString(context, StringIds.saveMenuLabel);
            else if (menu_item == ResourceIds.menuDone)
                titleid = LanguageStrings.getString(context, StringIds.doneMenuLabel);
            else if (menu_item == ResourceIds.menuOnlineLookup)
                titleid = LanguageStrings.getString(context, StringIds.lookupShortLabel);
            else if (menu_item == ResourceIds.menuDeleteItem)
                titleid = LanguageStrings.getString(context, StringIds.deleteShortLabel);
            else if (menu_item == ResourceIds.menuScanCode)
                titleid = LanguageStrings.getString(context, StringIds.scanShortLabel);
            else if (menu_item == ResourceIds.menuOption266)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel619);
            else if (menu_item == ResourceIds.menuOption265)
                titleid = LanguageStrings.getString(context, StringIds.saveMenuLabel);
            else if (menu_item == ResourceIds.menuOption257)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel80);
            else if (menu_item == ResourceIds.menuOption268)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel32);
            else if (menu_item == ResourceIds.menuOption269)
                titleid = LanguageStrings.getString(context, StringIds.deleteShortLabel);
            else if (menu_item == ResourceIds.menuOption337)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel32);
            else if (menu_item == ResourceIds.menuOption290)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel81);
            else if (menu_item == ResourceIds.menuSave)
                titleid = LanguageStrings.getString(context, StringIds.saveMenuLabel);
            else if (menu_item == ResourceIds.menuDone)
                titleid = LanguageStrings.getString(context, StringIds.doneMenuLabel);
            else
                titleid = "";


            // titleid is "" for ids not listed, so those items keep their titles and only lose
            // their icon.
            if (titleid.length()>0)
                text = titleid;
            if (text.length() > 0) {
                item.setTitleCondensed(text);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // The icon is removed whether or not a short title was found.
            item.setIcon(null);
            if (item.hasSubMenu()) {
                // Submenus get the same treatment; the last argument is not read in this method.
                applyTextOnlyMenu(context, item.getSubMenu(), false);
            }
        }
    }


    /**
     * Forces the optional menu icons to show.
     */
    @SuppressLint("RestrictedApi")
    public static void showMenuIcons(Context context, Object menu) {
        try {
            // Only the AppCompat MenuBuilder has this switch, which is a restricted API. Other
            // menu types are ignored, and any exception is dropped.
            if (menu instanceof MenuBuilder) {
                MenuBuilder mb = ((MenuBuilder) menu);
                mb.setOptionalIconsVisible(true);
            }
        } catch (Exception ex) {
            //swallow
        }
    }

    public static void setupMenu(Context context, Menu menu){
        // Text-only mode runs first and sets condensed titles and strips icons. applyMenuTitles
        // then sets full titles and turns on optional icons for the top-level menu.
        applyTextOnlyMenu(context, menu, true);
        applyMenuTitles(context, menu, true);
    }


    public static int countCode(Context context, ContentResolver contentResolver, String barcode,
                        boolean as_text, int type, String item_info) {
        // No local database is given, so the count always comes through the content resolver.
        return countCodeWithDb(context, contentResolver, barcode, as_text, type, item_info, null);

    }

    //store menu text
    private static void applyMenuTitles(Context context, Menu menu, boolean load_icon) {

        // Items whose id is not listed keep the title they already have.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            String titleid = "";
            int menu_item = item.getItemId();


            if (menu_item == ResourceIds.menuOption307)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel552);
            else if (menu_item == ResourceIds.menuFindBy)
                titleid = LanguageStrings.getString(context, StringIds.findByTitle);
            else if (menu_item == ResourceIds.menuSave)
                titleid = LanguageStrings.getString(context, StringIds.saveMenuLabel);
            else if (menu_item == ResourceIds.menuDone)
                titleid = LanguageStrings.getString(context, StringIds.doneMenuLabel);
            else if (menu_item == ResourceIds.menuOption313)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel601);
            else if (menu_item == ResourceIds.menuOption321)
                titleid = LanguageStrings.getString(context, StringIds.scanCodeLabel);
            else if (menu_item == ResourceIds.menuOption274)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel492);
            else if (menu_item == ResourceIds.menuOption272)
                titleid = LanguageStrings.getString(context, StringIds.findInFieldTitle);
            else if (menu_item == ResourceIds.menuOption325)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel618);
            else if (menu_item == ResourceIds.menuOption324)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel616);
            else if (menu_item == ResourceIds.menuOption323)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel613);
            else if (menu_item == ResourceIds.menuOption330)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel638);
            else if (menu_item == ResourceIds.menuOption329)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel637);
            else if (menu_item == ResourceIds.menuOption308)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel583);
            else if (menu_item == ResourceIds.menuOption309)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel584);
            else if (menu_item == ResourceIds.menuOption310)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel585);
            else if (menu_item == ResourceIds.menuOption227)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel521);
            else if (menu_item == ResourceIds.menuOption314)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption306)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel533);
            else if (menu_item == ResourceIds.menuOption344)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel644);
            else if (menu_item == ResourceIds.menuOption233)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel556);
            else if (menu_item == ResourceIds.menuOption231)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel557);
            else if (menu_item == ResourceIds.menuOption232)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel558);
            else if (menu_item == ResourceIds.menuOption238)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel566);
            else if (menu_item == ResourceIds.menuOption234)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel560);
            else if (menu_item == ResourceIds.menuOption236)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel563);
            else if (menu_item == ResourceIds.menuOption239)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel567);
            else if (menu_item == ResourceIds.menuOption235)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel561);
            else if (menu_item == ResourceIds.menuOption237)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel564);
            else if (menu_item == ResourceIds.menuOption312)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel594);
            else if (menu_item == ResourceIds.menuOption316)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel607);
            else if (menu_item == ResourceIds.menuOption275)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel505);
            else if (menu_item == ResourceIds.menuCopyItem)
                titleid = LanguageStrings.getString(context, StringIds.copyItemLabel);
            else if (menu_item == ResourceIds.menuScanCode)
                titleid = LanguageStrings.getString(context, StringIds.scanCodeLabel);
            else if (menu_item == ResourceIds.menuOnlineLookup)
                titleid = LanguageStrings.getString(context, StringIds.onlineLookupOption);
            else if (menu_item == ResourceIds.menuOption336)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel648);
            else if (menu_item == ResourceIds.menuSave)
                titleid = LanguageStrings.getString(context, StringIds.saveMenuLabel);
            else if (menu_item == ResourceIds.menuDone)
                titleid = LanguageStrings.getString(context, StringIds.doneMenuLabel);
            else if (menu_item == ResourceIds.menuLookupByCode)
                titleid = LanguageStrings.getString(context, StringIds.lookupByCode);
            else if (menu_item == ResourceIds.menuLookupByTitle)
                titleid = LanguageStrings.getString(context, StringIds.lookupByTitle);
            else if (menu_item == ResourceIds.menuLookupByContributor)
                titleid = LanguageStrings.getString(context, StringIds.lookupByContributor);
            else if (menu_item == ResourceIds.menuDeleteItem)
                titleid = LanguageStrings.getString(context, StringIds.deleteMenuLabel);
            else if (menu_item == ResourceIds.menuOption327)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel620);
            else if (menu_item == ResourceIds.menuShareCode)
                titleid = LanguageStrings.getString(context, StringIds.shareCodeLabel);
            else if (menu_item == ResourceIds.menuShareFields)
                titleid = LanguageStrings.getString(context, StringIds.shareFieldsLabel);
            else if (menu_item == ResourceIds.menuShareAllFields)
                titleid = LanguageStrings.getString(context, StringIds.shareAllFieldsLabel);
            else if (menu_item == ResourceIds.menuOption276)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel506);
            else if (menu_item == ResourceIds.menuCopyCode)
                titleid = LanguageStrings.getString(context, StringIds.copyCodeLabel);
            else if (menu_item == ResourceIds.menuCopyFields)
                titleid = LanguageStrings.getString(context, StringIds.copyFieldsLabel);
            else if (menu_item == ResourceIds.menuCopyAllFields)
                titleid = LanguageStrings.getString(context, StringIds.copyAllFieldsLabel);
            else if (menu_item == ResourceIds.menuOption289)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel586);
            else if (menu_item == ResourceIds.menuRenumberValues)
                titleid = LanguageStrings.getString(context, StringIds.renumberValuesTitle);
            else if (menu_item == ResourceIds.menuSortValues)
                titleid = LanguageStrings.getString(context, StringIds.sortValuesTitle);
            else if (menu_item == ResourceIds.menuConvertIsbn13)
                titleid = LanguageStrings.getString(context, StringIds.convertIsbn13Label);
            else if (menu_item == ResourceIds.menuConvertIsbn10)
                titleid = LanguageStrings.getString(context, StringIds.convertIsbn10Label);
            else if (menu_item == ResourceIds.menuEditSettings)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption265)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel495);
            else if (menu_item == ResourceIds.menuOption219)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel510);
            else if (menu_item == ResourceIds.menuOption261)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption220)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel511);
            else if (menu_item == ResourceIds.menuOption221)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption270)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel547);
            else if (menu_item == ResourceIds.menuOption267)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel546);
            else if (menu_item == ResourceIds.menuOption230)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel545);
            else if (menu_item == ResourceIds.menuOption271)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel606);
            else if (menu_item == ResourceIds.menuOption226)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel543);
            else if (menu_item == ResourceIds.menuOption273)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption251)
                titleid = LanguageStrings.getString(context, StringIds.settingsMenuLabel);
            else if (menu_item == ResourceIds.menuOption342)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel610);
            else if (menu_item == ResourceIds.menuOption341)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel600);
            else if (menu_item == ResourceIds.menuOption340)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel518);
            else if (menu_item == ResourceIds.menuOption319)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel609);
            else if (menu_item == ResourceIds.menuOption281)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel515);
            else if (menu_item == ResourceIds.menuOption279)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel517);
            else if (menu_item == ResourceIds.menuOption280)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel516);
            else if (menu_item == ResourceIds.menuOption282)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel520);
            else if (menu_item == ResourceIds.menuOption318)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel608);
            else if (menu_item == ResourceIds.menuOption331)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel642);
            else if (menu_item == ResourceIds.menuOption320)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel611);
            else if (menu_item == ResourceIds.menuOption278)
                titleid = LanguageStrings.getString(context, StringIds.deleteMenuLabel);
            else if (menu_item == ResourceIds.menuOption333)
                titleid = LanguageStrings.getString(context, StringIds.lookupByCode);
            else if (menu_item == ResourceIds.menuOption335)
                titleid = LanguageStrings.getString(context, StringIds.lookupByTitle);
            else if (menu_item == ResourceIds.menuOption334)
                titleid = LanguageStrings.getString(context, StringIds.lookupByContributor);
            else if (menu_item == ResourceIds.menuOption332)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel646);
            else if (menu_item == ResourceIds.menuOption315)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel576);
            else if (menu_item == ResourceIds.menuOption317)
                titleid = LanguageStrings.getString(context, StringIds.imageLookupLabel);
            else if (menu_item == ResourceIds.menuOption268)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel604);
            else if (menu_item == ResourceIds.menuOption269)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel605);
            else if (menu_item == ResourceIds.menuOption256)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel645);
            else if (menu_item == ResourceIds.menuOption258)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel647);
            else if (menu_item == ResourceIds.menuOption260)
                titleid = LanguageStrings.getString(context, StringIds.lookupByTitle);
            else if (menu_item == ResourceIds.menuOption259)
                titleid = LanguageStrings.getString(context, StringIds.lookupByCode);
            else if (menu_item == ResourceIds.menuOption263)
                titleid = LanguageStrings.getString(context, StringIds.imageLookupLabel);
            else if (menu_item == ResourceIds.menuOption311)
                titleid = LanguageStrings.getString(context, StringIds.onlineLookupOption);
            else if (menu_item == ResourceIds.menuOption277)
                titleid = LanguageStrings.getString(context, StringIds.copyItemLabel);
            else if (menu_item == ResourceIds.menuOption245)
                titleid = LanguageStrings.getString(context, StringIds.menuLabel574);
            else if (menu_item == ResourceIds.menuImageView)
                titleid = LanguageStrings.getString(context, StringIds.viewImageLabel);
            else if (menu_item == ResourceIds.menuImageLookup)
                titleid = LanguageStrings.getString(context, StringIds.imageLookupLabel);
            else if (menu_item == ResourceIds.menuImageFind)
                titleid = LanguageStrings.getString(context, StringIds.findImageTitle);
            else if (menu_item == ResourceIds.menuImageCamera)
                titleid = LanguageStrings.getString(context, StringIds.takePhotoLabel);
            else if (menu_item == ResourceIds.menuImageAddress)
                titleid = LanguageStrings.getString(context, StringIds.imageAddressLabel);
            else if (menu_item == ResourceIds.menuImageRemove)
                titleid = LanguageStrings.getString(context, StringIds.removeImageLabel);
            else if (menu_item == ResourceIds.menuImageCrop)
                titleid = LanguageStrings.getString(context, StringIds.cropImageLabel);
            else if (menu_item == ResourceIds.menuImageEdit)
                titleid = LanguageStrings.getString(context, StringIds.editImageLabel);
            else if (menu_item == ResourceIds.menuImageLookup)
                titleid = LanguageStrings.getString(context, StringIds.imageLookupLabel);
            else
                titleid = "";


            if (titleid.length() > 0)
                item.setTitle(titleid);


            if (item.hasSubMenu()) {
                // Submenus are retitled with load_icon false, so optional icons are switched on
                // only once, for the top-level menu.
                applyMenuTitles(context, item.getSubMenu(), false);
            }
        }
        if (load_icon)
            showMenuIcons(context, menu);

    }


    public static int countCodeWithDb(Context context, ContentResolver contentResolver, String barcode_formatted,
                        boolean as_text, int column_id, String category,
                        ItemDatabase fast_lookup_db) {
        // With return_id and sole_item both false, findCode returns the match count; it is
        // narrowed to int.
        return (int)findCode(context, contentResolver, barcode_formatted,
                as_text, column_id, category, false,false,fast_lookup_db);
    }


    public static void appendCodeCountForCode(Context context, ContentResolver contentResolver, ContentValues new_values, int select_flag, String item_info) {
        // Uses the plain "code" key rather than the column-11 slot key.
        appendCodeCount(context,contentResolver, new_values, "code", select_flag, item_info);

    }

    /**
     * Counts items holding a code, or gives an id. The search code is the text as given when
     * as_text is set or it is not a barcode; otherwise it is formatted and converted with
     * BarcodeScanner. Empty codes and "0" return 0. Row 0 of the result holds the count in column
     * 0 and an id in column 1. sole_item returns the id only when the count is 1; return_id
     * returns it when the count is above 0; otherwise the count. With 3 matches these give 0, the
     * id, and 3.
     */
    public static long findCode(Context context, ContentResolver contentResolver, String barcode_formatted,
                           boolean as_text, int column_id, String category,
                           boolean return_id, boolean sole_item, ItemDatabase fast_lookup_db) {
        long result = 0;
        String select_barcode = (as_text || !BarcodeTools.isBarcode(barcode_formatted)) ? barcode_formatted
                : BarcodeScanner.toSearchCode(BarcodeScanner.format(
                barcode_formatted, true));

        if (select_barcode != null && select_barcode.length() != 0 && !select_barcode.equalsIgnoreCase("0")) {
            // Text searches are marked with a leading "=" in the selection.
            if (as_text)
                select_barcode = "="+ select_barcode;
            Cursor cursor = null;

            // The resolver is fetched from context only when neither a resolver nor a local
            // database was supplied.
            if (contentResolver==null && fast_lookup_db==null && context!=null)
                contentResolver = context.getContentResolver();

            try {
                // The local database is tried first; any error there is ignored and the provider
                // is used instead.
                if (fast_lookup_db != null) {
                    // faster locally
                    cursor = fast_lookup_db
                            .query(select_barcode, new String[]{column_id + "",
                                    category});

                }
            } catch (Exception ex) {

            }


            // The provider search receives the code as the selection and the column id and
            // category as arguments.
            if (cursor==null) {
                Uri main_uri = ShelfContentProvider.SEARCH_URI;
                cursor = contentResolver.query(main_uri, null,
                        select_barcode, new String[]{column_id + "",
                                category}, null);
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int count = cursor.getInt(0);
                    if (return_id || sole_item) {
                        if (sole_item)
                        {
                            if (count==1)
                                result = cursor.getLong(1);
                        }
                        else
                        {
                            if (return_id && count>0)
                                result = cursor.getLong(1);
                        }
                    }
                    else
                        result = count;
                }

                // The cursor is closed whether or not it had a row; with no row the result stays
                // 0.
                cursor.close();
            }

        }
        return result;
    }

    //this passes to query
    public static long countTitle(ContentResolver contentResolver, String barcode_formatted,
                           boolean as_text, int column_id, String category) {
        // Count mode: the result is the number of items matching the title, not an id.
        return findTitleIdFlagged(contentResolver, barcode_formatted, as_text, column_id, category, false, false);
    }

    /**
     * Same result modes as findCode, but matched on title. Titles that are null, blank or made
     * only of "%" return 0 without a query. The title is cleaned with TitleParser first, then sent
     * as a "?T=" selection with the column id and category.
     */
    public static long findTitleIdFlagged(ContentResolver contentResolver, String barcode_formatted,
                           boolean as_text, int column_id, String category, boolean return_id, boolean sole_id) {
        long result = 0;


        //apply some filtering to deal with random titles
        if (barcode_formatted==null || barcode_formatted.trim().replace("%","").length()==0)
            return result;

        String select_barcode = TitleParser.cleanTitle(barcode_formatted, false, true, true, false, true);
        if (as_text)
            select_barcode = "="+select_barcode;
        if (as_text)
            select_barcode = "="+select_barcode;

        //now call it t query item search
        Uri main_uri = ShelfContentProvider.SEARCH_URI;
        String query_text = "?T="+select_barcode;
        Cursor cursor = contentResolver.query(main_uri, null,
        query_text, new String[] { column_id + "", category }, null);
        if (cursor != null) {
        if (cursor.moveToFirst()) {
        int count = cursor.getInt(0);
            DebugLog.log("test","title search returned * "+count);
        if (return_id || sole_id) {
        if (sole_id)
        {
        if (count==1)
        result = cursor.getLong(1);
        }
        else
        {
        if (return_id && count>0)
        result = cursor.getLong(1);
        }
        }
        else
        result = count;
        }
        cursor.close();
        }


        return result;
    }



    /**
     * Checks in order: not connected, Wi-Fi, mobile, Ethernet, then other; the first match decides
     * the label.
     */
    public static String getNetworkState(Context context) {
        if (!NetworkUtils.isConnected(context))
            return LanguageStrings.getString(context, StringIds.networkNone);
        else if (NetworkUtils.isWifi(context))
            return LanguageStrings.getString(context, StringIds.networkWifi);
        else if (NetworkUtils.isMobile(context))
            return LanguageStrings.getString(context, StringIds.networkMobile);
        else if (NetworkUtils.isEthernet(context))
            return LanguageStrings.getString(context, StringIds.networkEthernet);
        else
            return LanguageStrings.getString(context, StringIds.networkOther);

    }
    /**
     * Fills the template's placeholders with the app name, version name and code, lookup site, ads
     * version, build date, and " D" in debug mode.
     */
    private static String getVersionText(Context context) {
        String msg = LanguageStrings.getString(context,StringIds.versionTemplate);
        msg = msg.replace("{app}", LanguageStrings.getString(context, StringIds.appTitle));

        msg = msg.replace("{version}", AppInfo.versionName);
        msg = msg.replace("{versionseq}", "" + AppInfo.versionCode);
        msg = msg.replace("{versionuri}", "" + ShelfSettings.codeLookupSite);
        msg = msg.replace("{versionads}", "" + AdManager.appVersion);

        msg = msg.replace("{created}", AppInfo.getBuildDate(context));
        msg = msg.replace("{debug}", (AppInfo.debugMode)?" D":"");

        return msg;
    }






    /**
     * Returns the stored value of one field slot of an item, or null when the column is disabled
     * or no row matches. The item's rows are scanned for the one with matching column id and
     * index. The column's sort mode chooses the source: 2 reads value_numeric, 1 reads
     * lookup_value_text with a LookupStore fallback when empty, and anything else reads
     * value_text.
     */
    public static String readItemValue(Context context, long id, int field_id, int field_index)
    {
        FieldInfo column= ShelfSettings.columnInfo(field_id);

        if (!column.enabled) return null;
        String item = null;

        Uri uri_item = ContentUris.withAppendedId(
                ShelfContentProvider.ITEMS_URI, id);
        Cursor cursor_item = context.getContentResolver().query(uri_item,
                null, null, null, null);
        int i_column_id = cursor_item
                .getColumnIndex("column_id");
        int i_column_index = cursor_item
                .getColumnIndex("column_index");
        if (cursor_item.moveToFirst()) {
            do {
                int v_column_id = cursor_item.getInt(i_column_id);
                int v_column_index = cursor_item.getInt(i_column_index);

                if (v_column_id == field_id
                        && v_column_index == field_index) {
                    // match
                    int sortmode = column.sortMode;

                    if (sortmode == 2) {
                        item = cursor_item
                                .getString(cursor_item.getColumnIndex("value_numeric"));

                    } else if (sortmode == 1) {
                        item = cursor_item.getString(cursor_item.getColumnIndex("lookup_value_text"));
                        if (StringUtil.isEmpty(item)) {
                            // lookup item as not saved yet
                            item = LookupStore.getLookupText(context,
                                    cursor_item.getLong(cursor_item.getColumnIndex("lookup_value_text")));
                        }
                    } else {
                        item = cursor_item
                                .getString(cursor_item.getColumnIndex("value_text"));
                    }
                    // The first matching row wins; the loop stops there.
                    break;
                }
            } while (cursor_item.moveToNext());
        }
        cursor_item.close();

        return item;
    }




    public static String getNewVersionText(Context context) {
        final String[] current = AppPrefs.getPrefVersionMsg();
        // Stored version details are appended only when at least three parts exist: ": part1 /
        // part0", a blank line, then part2.
        String msg = LanguageStrings.getString(context, StringIds.newVersionMessage);

        //append with more details if available on media
        if (current != null && current.length >= 3) {
            msg = msg + ": " + current[1] + " / " + current[0] + "\n\n" + current[2];
        }
        msg = msg.trim();
        return msg;
    }

    /**
     * page is used only by case 4; only cases 0 and 1 return a dialog.
     */
    public static AlertDialog  showInfoAction(Activity activity, Handler handler, CopyProgress progress, String page) {
        new CopyProgress(0,10222, "",  handler);

        // progress.retryCount chooses the action: 0 about, 1 help, 2 to 6 pages or support. Any other
        // value does nothing and returns null.
        switch (progress.retryCount) {
            case 0:
                return showAbout(activity);
            case 1:
                return showHelpMessage(activity);
            case 2:
                CentralData.showPage(activity, "action-info");
                return null;
            case 3:
                CentralData.showPage(activity, "privacypolicy");
                return null;
            case 4:
                CentralData.showPage(activity, page);
                return null;
            case 5:
                CentralData.showSupport(activity);
                return null;
            case 6:
                CentralData.showPage(activity, "menu");
                return null;
        }
        return null;
    }


    /**
     * Saves an editor's result back to the images folder. save_file is the edit copy's name in the
     * app folder and show_file the destination name in the images folder. A _rw copy, if present,
     * is first copied over the edit file. When if_md5 is non-empty and matches the edit file, the
     * image is unchanged: the copy is deleted and false is returned. Returns true only when the
     * final save succeeds.
     */
    public static boolean saveEditedImage(Context context, Intent data, String save_file, String show_file, String if_md5) {

        //prepare output name
        String final_image_loc = show_file;

        boolean ok = false;
        String output_folder = null;
        String edit_file_rw = null;
        try {
            String input_folder = FileHelper.getFolderPath(FileHelper.FOLDER_IMAGES);
            output_folder = FileHelper.getFolderPath(FileHelper.FOLDER_APP);
            String edit_file = save_file;

            // copy to application target
            String tmpedit_file = output_folder + edit_file;
            String edit_file_ext = FileHelper.getExtension(tmpedit_file);
            edit_file_rw = tmpedit_file.substring(0,tmpedit_file.length()-edit_file_ext.length()) + "_rw"+edit_file_ext;

            // The _rw file exists only when launchImageEditor offered it (uri type 2); copying it
            // back makes the edit file hold the editor's output.
            if (FileHelper.exists(edit_file_rw)) {
                if (FileHelper.copyPath(edit_file_rw, tmpedit_file, true)) {
                    DebugLog.log("image","file copy (rw) success");
                }
                else
                {
                    DebugLog.log("image","file copy (rw) failed");
                    UiUtils.showErrorToast(context, StringIds.imageFileMissing);
                    return false;
                }
            }

            DebugLog.log("image","check edited file: "+tmpedit_file);

            // Nothing to save when the edit copy is gone; the user sees the missing-file toast.
            if (!FileHelper.exists(output_folder+edit_file)) {
                DebugLog.log("image","edit file not found");
                UiUtils.showErrorToast(context, StringIds.imageFileMissing);
                return false;
            }

            DebugLog.log("image","edited file exists");

            //deal with md5 if passed
            if (if_md5!=null && if_md5.length()>0)
            {
                DebugLog.log("image","check md5");



                String origin_file_md5 = FileHelper.toHex( FileHelper.md5(output_folder+edit_file));
                // A match means the editor returned without changing the image, so the copy is
                // removed and the caller is told nothing was saved.
                if (if_md5.equals(origin_file_md5))
                {
                    DebugLog.log("image","md5 matched");

                    FileHelper.delete(output_folder + edit_file);
                    return false;

                }
            }

            DebugLog.log("image","new image edited > "+final_image_loc);


            // The save goes from the app folder to the images folder under final_image_loc; a
            // failure shows a toast and leaves ok false.
            if (FileHelper.saveFile(output_folder, input_folder, edit_file,final_image_loc)) {
                ok = true;
            } else
            {
                UiUtils.showErrorToast(context, StringIds.imageSaveFailed);
            }
        }
        catch (Exception ex)
        {
            DebugLog.log("image","error: "+ex.getMessage());
            ex.printStackTrace();

            //remove edited files
            if (output_folder != null)
                FileHelper.deleteFile(output_folder, save_file);
            if (edit_file_rw != null)
                FileHelper.delete(edit_file_rw);
            UiUtils.showErrorToast(context, StringIds.imageSaveFailed);

        }
        return ok;
    }
    public static boolean hasBluetooth(Context context_parent) {
        // Needs both the Bluetooth permission and a ready local connection.
        boolean ok = hasPermission(context_parent, Manifest.permission.BLUETOOTH);
        ok = ok && ConnectionManager.isLocalNetworkReady();
        return ok;
    }

    public static boolean hasCamera(Context context_parent) {
        return hasPermission(context_parent, Manifest.permission.CAMERA);
    }

    public static boolean hasInternet(Context context_parent) {
        boolean ok = hasPermission(context_parent, Manifest.permission.INTERNET);
        return ok;
    }

    /**
     * Empty permission names and API levels below 23 count as granted; otherwise the runtime grant
     * state decides.
     */
    public static boolean hasPermission(Context context_parent, String permission) {
        //check android version
        if (StringUtil.isEmpty(permission))
            return true;
        if (!StringUtil.isApiAtLeast(23))
            return true;

        return ContextCompat.checkSelfPermission(context_parent, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStorage(Context context_parent) {
        return hasPermission(context_parent, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static AlertDialog confirmNetworkForAction(Activity activity, Handler handler, int action_id, boolean choose_columns){
        return confirmNetworkForActionValue(activity, handler, action_id, choose_columns,0);
    }

    /**
     * value becomes the progress's first constructor argument. choose_columns sets level -1 and
     * also acts as ask_confirmation, so the background allowance is checked instead of the action
     * allowance.
     */
    public static AlertDialog confirmNetworkForActionValue(Activity activity, Handler handler, int action_id, boolean choose_columns,int value){
        CopyProgress progress = new CopyProgress(value,action_id, "",  handler);
        progress.level = (choose_columns)?-1:0;

        return confirmNetworkUse(activity, progress, choose_columns);
    }






    // Other names the callers use for the helpers above.
    public static void openAppPassword(Activity activity) { showPassword(activity); }
    /**
     * Returns the current grant state; false means a request has been started.
     */
    public static boolean ensurePermission(Activity activity, int requestCode, String requestPerm) { return requestPermission(activity, requestCode, requestPerm); }
    public static AlertDialog handleMenuAction(Activity activity, Handler handler, CopyProgress progress, String page) { return showInfoAction(activity, handler, progress, page); }
    public static void openHelpPage(Activity activity, Object page, int page_code) { openPage(activity, (String) page, page_code); }
    public static AlertDialog showSearchTypePicker(Context context, Handler handler) { return chooseFindByField(context, handler); }
    public static void openPreferences(Activity activity) { showPreferences(activity); }
    public static AlertDialog showNewVersionDialog(Activity activity, Handler handler, boolean showmsg_later_menu) { return showNewVersion(activity, handler, showmsg_later_menu); }
    /**
     * Same result as isItemVisible: rows flagged non-zero count as enabled only with
     * select_deleted.
     */
    public static boolean isItemEnabled(Context context, long id, boolean select_deleted) { return isItemVisible(context, id, select_deleted); }
    public static void openItemFilter(Activity activity, int type_id, long item_id, String info) { showFilter(activity, type_id, item_id, info); }
    public static void openItemFilterWithArgs(Activity activity, int type_id, long item_id, String info, String value_var, String value, int select_mode) { launchFilter(activity, type_id, item_id, info, value_var, value, select_mode); }
    public static void openSearch(Activity activity, String query) { search(activity, query); }
    public static void openSearchWithExtra(Activity activity, String query, String extra_text, String extra_name, int result_request) { launchSearch(activity, query, extra_text, extra_name, result_request); }
    public static void openSearchPopup(Activity activity, String query) { showSearchPopup(activity, query); }
    public static void openSearchPopupView(Activity activity, String query, int phase) { showSearchPopupView(activity, query, phase); }
    public static void openSyncMedia(Activity activity, String limit_mediafiles_search) { showSyncMediaFiles(activity, limit_mediafiles_search); }
    public static AlertDialog showAddFieldPicker(Context context, Handler handler, boolean show_available, boolean show_all, int level) { return chooseValueColumn(context, handler, show_available, show_all, level); }
    /**
     * Opens the move-to-collection dialog.
     */
    public static AlertDialog showItemPicker(Activity activity, String current_title, long id, int type_limit, Object extra, Handler handler) { return showMoveToCollection(activity, current_title, id, type_limit, extra, handler); }
    public static AlertDialog showLookupChoice(Activity activity, String column_text, int set_type, String current, boolean allow_filter, CopyProgress progress, Handler handler) { return showDropdown(activity, column_text, set_type, current, allow_filter, progress, handler); }
    /**
     * Looks up the item by selection first, then writes slot 1 of the column.
     */
    public static void updateItemField(Context context, String selection, int selector, int column_id, String new_value, Boolean showconfirm) { setItemValueBySelection(context, selection, selector, column_id, new_value, showconfirm); }
    public static void saveItemField(Context context, long id, int selector, int column_id, String new_value, String name, Boolean showconfirm) { setItemValue(context, id, selector, column_id, new_value, name, showconfirm); }
    public static boolean saveItemValues(Context context, ImageLoader loader, Cursor scan_cursor, Uri base_uri, String one_value, ArrayList<Integer> dont_update_list, long id) { return saveScannedItem(context, loader, scan_cursor, base_uri, one_value, dont_update_list, id); }
    /**
     * Can throw only while reading the existing item; lookup and save errors come back as false.
     */
    public static boolean saveCursorItem(Context context, ImageLoader loader, String search, String type, Uri scan_cursor_uri, boolean load_existing, boolean search_all, CopyProgress show_progress, boolean exact_search, long id, boolean alert_finish, ActivityHelper handler) throws Exception { return lookupAndSave(context, loader, search, type, scan_cursor_uri, load_existing, search_all, show_progress, exact_search, id, alert_finish, handler); }
    /**
     * Returns an id or a count, depending on return_id and sole_item, as findCode does.
     */
    public static long findItemId(Context context, ContentResolver contentResolver, String barcode_formatted, boolean as_text, int column_id, String category, boolean return_id, boolean sole_item, ItemDatabase fast_lookup_db) { return findCode(context, contentResolver, barcode_formatted, as_text, column_id, category, return_id, sole_item, fast_lookup_db); }
    /**
     * Returns countCode's count of items holding the code; no file is written.
     */
    public static int saveImageFile(Context context, ContentResolver contentResolver, String barcode, boolean as_text, int type, String item_info) { return countCode(context, contentResolver, barcode, as_text, type, item_info); }
    /**
     * Returns the match count from countTitle, which passes return_id false.
     */
    public static long findTitleId(ContentResolver contentResolver, String barcode_formatted, boolean as_text, int column_id, String category) { return countTitle(contentResolver, barcode_formatted, as_text, column_id, category); }
    public static boolean hasCameraPermission(Context context_parent) { return hasCamera(context_parent); }
    public static boolean hasStoragePermission(Context context_parent) { return hasStorage(context_parent); }
    public static void setupMenuLabels(Context context, Menu menu) { setupMenu(context, menu); }
    /**
     * Opens the network confirmation for an action with value 0; no dialog is returned when
     * network use is already allowed.
     */
    public static AlertDialog showItemDialog(Activity activity, Handler handler, int action_id, boolean choose_columns) { return confirmNetworkForAction(activity, handler, action_id, choose_columns); }
}
