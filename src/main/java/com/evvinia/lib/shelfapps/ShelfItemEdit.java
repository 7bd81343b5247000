/*
 * Builds and runs the Android edit screen for one shelf item. onCreate sets fieldIds from
 * ShelfSettings.fieldOrder, and initFields turns each field into a RowManager, kept in rowList and
 * in fieldRows by field kind, whose views are registered in viewBindings; only then does
 * initFromIntent fill in values, so rows must exist before any setField call. Values reach the
 * views through setField, setFieldValue and bindFieldValue, and come back out through
 * getFieldValue and readViewValue. collectValues flattens them into numbered columns for saving,
 * copying and for change detection against savedValues. Dialogs, lookups, image loads, saves and
 * range copies report back through CopyProgress objects whose numeric code handleResult or
 * handleActivityResult switches on, and work that finishes on other threads is re-posted with
 * runOnUiThread. The shared selectedView, selectedFieldId and selectedSubIndex record which field
 * an open picker belongs to, and the picker result handlers reset them afterward.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.ImageContentProvider;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.ColorPickerView;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.CursorIndexer;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.FlowLayout;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.IndexedCursorAdapter;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import app.cache.SafStorage;
import app.cache.StorageFile;
import app.drawer.ThemeState;
import app.drawer.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

// Main editing screen for a single shelf item.
@SuppressLint("UseSparseArrays")
public class ShelfItemEdit extends ActivityBase {
    /**
     * Parent of the generated label rows; set in onCreate. onRestart rebuilds all fields only
     * while this is still null.
     */
    protected ViewGroup container;
    /**
     * The {row, values, label, icon} views of the switch group, created by addFieldGroup together
     * with the first switch field. updateHeaderVisibility toggles element 0 and does nothing while
     * this is null.
     */
    protected View[] headerViews;
    /**
     * The FlowLayout or TableLayout inside the switch group that addSwitchRow fills. The
     * visibility of its children decides whether the whole group is shown.
     */
    protected View switchLayout;
    /**
     * Zero while the item has never been saved; saveValues inserts in that case and then stores
     * the new id. Image file names built with id 0 instead name the working copy of an image (see
     * imageFileName).
     */
    protected long itemId = 0L;
    /**
     * True while the working image files (id 0) hold a change not yet copied to the item's own
     * files. While it is set, the loaders read the working copy, and finishImageSave clears it
     * when it copies or deletes.
     */
    protected boolean imageChanged = false;
    /**
     * Set when ImageSelect returns a picked image and cleared by the next loadItemImage, which
     * then tries one direct synchronous load.
     */
    protected boolean tempImageReady = false;
    /**
     * True from showLookupProgress until dismissProgress. While it is set, the back action cancels
     * the lookup instead of closing, and onResume shows the progress dialog again.
     */
    protected boolean searching = false;
    /**
     * Counts cancel requests since the last startLookup, so only the first foreground cancel shows
     * the cancelling message.
     */
    protected int cancelCount = 0;
    /**
     * Cursor of the item's stored values from loadFromCursor; closed before each new query and in
     * onDestroy.
     */
    protected Cursor cursor = null;
    /**
     * Alias of this activity, used from anonymous classes and background threads for toasts and
     * finish.
     */
    protected ShelfItemEdit self = this;
    /**
     * Value list behind the dialog from buildItemPicker; closed when the next list is built and in
     * onDestroy. applySelectedItem and clearSelectedValue act only while it is non-null.
     */
    protected Cursor searchCursor = null;
    /**
     * View of the field a picker dialog was opened for. itemedit_select_clicked sets it from the
     * FieldBinding, and each result handler resets it to null after applying the value.
     */
    protected View selectedView = null;
    protected int imageIndex = 0;
    /**
     * Field id the open picker edits; handleResult for code 10119 applies a picker only while this
     * still equals the result id.
     */
    protected int selectedFieldId = 0;
    /**
     * Row index within the selected field, taken from FieldBinding.index.
     */
    protected int selectedSubIndex = 0;
    /**
     * Position checked in the value list dialog, or -1 after cancel. The OK button hands it to
     * applySelectedItem.
     */
    protected int pickedIndex = -1;
    /**
     * Switches per table row when useFlowLayout is false; onCreate raises it to 6 for some
     * orientations.
     */
    protected int columnsPerRow = 3;
    /**
     * Field ids as text, in display order. startLookup parses each with Integer.parseInt, so every
     * entry must be numeric.
     */
    protected String[] fieldIds = new String[0];
    /**
     * Type and level of each fieldIds entry at build time, kept parallel to fieldIds.
     * reloadFieldsIfChanged compares them with the new settings to choose between adding rows in
     * place and recreating the activity.
     */
    protected int[] fieldTypes = new int[0];
    protected int[] fieldLevels = new int[0];
    /**
     * Until the first fixed-layout field is bound, generated rows are inserted before the editFieldsStart view;
     * afterwards they are appended.
     */
    private boolean specialAdded = false;
    /**
     * Makes initFields build the rows only once per instance.
     */
    private boolean initialized = false;
    /**
     * Maps each interactive view to the field id and row index it edits; click handlers and
     * findRowHolder use it to find the field behind a view.
     */
    protected Hashtable<View, FieldBinding> viewBindings = new Hashtable<>();
    /**
     * RowManager per field, keyed by the field's kind as registered in addFieldRow, addSpecialRow
     * and addSwitchRow.
     */
    protected Hashtable<Integer, RowManager> fieldRows = new Hashtable<>();
    /**
     * All rows in creation order. collectValues and buildInstanceCursor walk this list, so it
     * decides the order of collected and retained values.
     */
    protected List<RowManager> rowList = new ArrayList<>();
    /**
     * Label appended after all rows by initFields. It shows New or the item number, and saveValues
     * updates it after a first insert.
     */
    protected TextView idLabel = null;
    /**
     * One dialog shared by lookup, save and copy progress. copyRange takes null as a cancel
     * request, and onPause sets it to null after dismissing it.
     */
    protected AlertDialog progressDialog = null;
    /**
     * Checksum returned when an image is sent for cropping or editing. It goes back to
     * ShelfDialogs.saveEditedImage when that returns, and it is retained across configuration
     * changes.
     */
    protected String imageMd5 = null;
    // Snapshot of collected values at load time, used to detect unsaved changes
    private ContentValues savedValues = null;
    /**
     * When true, switches go into a FlowLayout; when false, into a TableLayout filled row by row
     * by nextTableRow.
     */
    private boolean useFlowLayout = true;
    // True when opened with lookup data in the intent
    private boolean directLookup = false;
    // Load generation per image slot (0 and 1), so each image only discards its own older loads
    private final long[] imageLoadIds = new long[2];

    // Handles a code lookup result: offers the returned codes with their titles for the user to pick one.
    private void handleIsbnLookup(CopyProgress result) {
        // Closes the progress first, so even a stale or empty result ends the busy state.
        dismissProgress();
        // Only the newest request is accepted: cancelSearch changes BookLookup.lookupGeneration, and a
        // result for another item is logged and dropped.
        if (result.requestId == BookLookup.lookupGeneration && result.id == itemId) {
            // A missing result ends the handler silently, with no toast.
            Object data = result.result;
            if (data == null) {
                return;
            }
            MatrixCursor cursor = null;
            // Only an exact MatrixCursor is used; the class check does not accept subclasses.
            if (data.getClass() == MatrixCursor.class) {
                cursor = (MatrixCursor) result.result;
            }
            String error = result.error;
            if (error != null) {
                String message = error == null ? ShelfSettings.noConnectionMessage : error;
                UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.noNetworkConnection) + " " + message);
                if (cursor.getCount() == 0) {
                    return;
                }
            }
            // An empty result reports that nothing was found for the queried code, which is
            // result.text.
            if (cursor.getCount() == 0) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.lookupResultFor).replace("{code}", result.text));
                return;
            }
            ArrayList<CharSequence> availableFields = new ArrayList<>();
            // Column positions are resolved once, before the loop, instead of on each row.
            int[] colIndexes = {cursor.getColumnIndex("column_id"), cursor.getColumnIndex("column_index"),
                    cursor.getColumnIndex("value_text")};
            // The item's current code, compared below against each candidate after
            // BarcodeTools.toIsbn13, so the code being edited is not offered again.
            String currentCode = getFieldValue(11, 0);
            String currentKey = "";
            String currentValue = "";
            // Rows arrive as code (column 11) and title (column 2) entries, and a code followed by
            // a title forms one choice "code: title". Example: rows 11=A, 2=T, 11=B, 2=U give two
            // choices, A with T and B with U, each code passed through BarcodeTools.toIsbn13 first.
            for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
                int keyValue = cursor.getInt(colIndexes[0]);
                if (keyValue == 11) { // code
                    // A second code arriving before any title first emits the pending code with an
                    // empty title. Example: rows 11=A, 11=B, 2=T give "A: " and then "B: T", and A
                    // skips the toIsbn13 step because it is added here.
                    if (currentKey.length() > 0) {
                        availableFields.add(currentKey + ": " + currentValue);
                        currentValue = "";
                    }
                    currentKey = cursor.getString(colIndexes[2]);
                }
                if (keyValue == 2) { // title
                    // A title with no code yet is replaced by a later title. A title that precedes
                    // its code still pairs with it: rows 2=T, 11=A give one choice, A (converted)
                    // with T.
                    if (currentValue.length() > 0) {
                        currentKey = "";
                    }
                    currentValue = cursor.getString(colIndexes[2]);
                }
                if (currentKey.length() > 0 && currentValue.length() > 0) {
                    currentKey = BarcodeTools.toIsbn13(currentKey);
                    // the code already on the item is not offered again
                    if (currentKey.equalsIgnoreCase(currentCode)) {
                        currentKey = "";
                        currentValue = "";
                        continue;
                    }
                    availableFields.add(currentKey + ": " + currentValue);
                    currentKey = "";
                    currentValue = "";
                }
            }
            // Also reached when the only candidates matched the current code and were dropped.
            if (availableFields.size() == 0) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.lookupResultFor).replace("{code}", result.text));
                return;
            }
            // Code 10134 routes the picked position to applyIsbnChoice. data keeps the same list
            // so the position can be mapped back to its text.
            CopyProgress choice = new CopyProgress(0L, 10134, "", callbackHandler);
            choice.data = availableFields;
            CharSequence[] availableList = new CharSequence[availableFields.size()];
            availableFields.toArray(availableList);
            dialog = UiUtils.showSingleChoiceDialog(this, LanguageStrings.getStringById(this, Strings.chooseCodeTitle), availableList, -1, choice);
            return;
        }
        // Reached when the lookup generation changed since the request or the result belongs to
        // another item id.
        DebugLog.logError("LOOKUP ISBN RETURN", "callback id mismatch");
    }

    private void viewSubImage(int imageIdx) {
        // Action 1 is passed through to ShelfDialogs.viewImage.
        openImageFile(1, imageIdx);
    }

    // Applies the code picked from the lookup choices and starts a lookup for it.
    private void applyIsbnChoice(CopyProgress result) {
        // The progress is closed even when the choice is then ignored.
        dismissProgress();
        int choice = result.choice;
        // A negative choice means nothing was picked, for example when the dialog was cancelled.
        if (choice < 0) {
            return;
        }
        // The list of "code: title" strings built by handleIsbnLookup.
        ArrayList<?> choices = (ArrayList<?>) result.data;
        if (choice >= choices.size()) {
            return;
        }
        String code = ((CharSequence) choices.get(result.choice)).toString();
        // Only a colon after position 0 splits the text: "9781234567897: Dune" yields
        // "9781234567897", while text without a colon is used whole.
        int colon = code.indexOf(':');
        if (colon > 0) {
            code = code.substring(0, colon).trim();
        }
        setField(11, 0, code);
        String title = getFieldText(2);
        // A title that is empty or only digits and lowercase x is taken as a placeholder and
        // replaced by the code; uppercase X is not in this set.
        if (title == null || title.replaceAll("[0-9x]", "").length() == 0) {
            setField(2, 0, code);
        }
        // Lookup type 0 passes no filled fields along, and handleLookupResult later applies it
        // with copyMode 0.
        startLookup(code, null, 0);
    }

    private void openImageFile(int action, int imageIdx) {
        // Field 5 holds the first image slot and field 33 the second; an empty value means there
        // is no image to open.
        String filename = getFieldText(imageIdx == 0 ? 5 : 33);
        if (filename != null && filename.length() != 0) {
            // While imageChanged is set the working copy (id 0) is opened, otherwise the item's
            // saved file.
            ShelfDialogs.viewImage(this, 10223, imageFileName(imageChanged ? 0L : itemId, imageIdx), "temp_edit.jpg", action);
        }
    }

    private void finishOnUi() {
        // Posted to the UI thread, so it may be called from the save thread; temp files are
        // cleaned before the activity finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileHelper2.cleanTempFilesInBackground();
                ShelfItemEdit.this.self.finish();
            }
        });
    }

    private void openItemByTitleIfSet(String itemTitle) {
        // A blank title opens nothing.
        if (StringUtil.isBlank(itemTitle)) {
            return;
        }
        ShelfDialogs.gotoTitle(this, itemTitle, true);
    }

    // Puts a scanned code into the code field, asking first if a different valid code is already set.
    private void applyScannedCode(String scannedDataText) {
        String eBarcode = getFieldText(11);
        // A missing code reads as empty, so the scanned code is applied without asking.
        if (eBarcode == null) {
            eBarcode = "";
        }
        // "NULL" text and codes that fail BarcodeTools.isAlphanumeric count as no current code and are replaced
        // without asking.
        if (eBarcode.length() != 0 && !eBarcode.equalsIgnoreCase("NULL") && BarcodeTools.isAlphanumeric(eBarcode)) {
            // The same code, compared ignoring case, is left as it is and starts no lookup.
            if (eBarcode.equalsIgnoreCase(scannedDataText)) {
                return;
            }
            // Code 10118 carries the scanned text; on OK, handleResult sets the code, fixes a
            // placeholder title and asks about a lookup, as the lines below do directly.
            dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, Strings.scannedCodeTitle),
                    LanguageStrings.getStringById(this, Strings.replaceCodeMessage).replace("{result}", scannedDataText)
                            .replace("{current}", eBarcode),
                    new CopyProgress(0L, 10118, scannedDataText, callbackHandler));
            return;
        }
        setField(11, 0, scannedDataText);
        String currentTitle = getFieldText(2);
        // Uppercase X is included here, unlike the title test in applyIsbnChoice.
        if (currentTitle == null || currentTitle.replaceAll("[0-9Xx]", "").length() == 0) {
            setField(2, 0, scannedDataText);
        }
        // Asks for network consent before looking up the scanned code.
        showLookupByCode(scannedDataText);
    }

    // Opens the picked lookup site with the keywords filled into its url.
    private void showKeywordsUrl(CopyProgress result) {
        // result.choice is the position picked in the site list.
        int keywordIndex = result.choice;
        List<?> siteIds = (List<?>) result.extra;
        // choice indexes the filtered id list built in showLookupSitePicker, not webLookupLinks directly.
        if (keywordIndex >= 0 && keywordIndex < siteIds.size()) {
            String[] options = ShelfSettings.webLookupLinks.get((Integer) siteIds.get(keywordIndex)).options;
            // option is the targetField set in showLookupSitePicker (0 code, 1 title, 2
            // contributor). An option beyond the site's url list falls back to its first url: with
            // 2 urls, option 2 uses options[0].
            int choice = result.option;
            UiUtils.openUrl(this,
                    StringUtil.fillPlaceholders(options[choice >= options.length ? 0 : choice])
                            .replace("{keywords}", ChecksumHelper.urlEncodeStrict(result.text)),
                    LanguageStrings.getStringById(this, Strings.errorPrefix));
        }
    }

    // Shows a single-choice dialog listing the lookup sites that accept keyword searches.
    private void showLookupSitePicker(String onlyCode, int targetField) {
        // A null or empty keyword shows no dialog at all.
        if (onlyCode != null && onlyCode.length() != 0) {
            List<Integer> allIds = new ArrayList<>();
            // Links are reloaded if needed before any index into webLookupLinks is taken.
            ShelfSettings.reloadLinksIfNeeded();
            for (int i = 0; i < ShelfSettings.webLookupLinks.size(); i++) {
                if (ShelfSettings.webLookupLinks.get(i).supports(AppPrefs.shelfTypeIds)) {
                    allIds.add(Integer.valueOf(i));
                }
            }
            // names is parallel to allIds, so the picked position maps back to a webLookupLinks index
            // through result.extra.
            String[] names = new String[allIds.size()];
            for (int i = 0; i < allIds.size(); i++) {
                ShelfEntry site = ShelfSettings.webLookupLinks.get(allIds.get(i));
                if (site.supports(AppPrefs.shelfTypeIds)) {
                    names[i] = StringUtil.fillPlaceholders(site.name);
                }
            }
            // Code 10166 brings the pick back to handleResult, which runs showKeywordsUrl on the
            // UI thread; text carries the keyword.
            CopyProgress result = new CopyProgress(0L, 10166, onlyCode, callbackHandler);
            result.option = targetField;
            result.extra = allIds;
            dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, Strings.lookupSiteTitle), names, result);
        }
    }

    private void showItemPickerDialog() {
        // Asks for network consent; code 10236 with choice 1 then opens the image source menu.
        dialog = ShelfDialogs.confirmNetworkForAction(this, callbackHandler, 10236, true);
    }

    private RowManager findRowHolder(View v) {
        // The view must be registered in viewBindings, and its field must have a row; each failure
        // shows a toast and returns null.
        FieldBinding binding = viewBindings.get(v);
        if (binding == null) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.fieldNotFound));
            return null;
        }
        RowManager row = fieldRows.get(binding.fieldId);
        if (row == null) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.fieldNotFound) + " #" + binding.fieldId);
            return null;
        }
        return row;
    }

    // Starts a web image search by code and/or title.
    private void startImageSearch(boolean searchByCode, boolean searchByTitle, int imageIdx) {
        // Both code and title are read before the flags blank out the ones not wanted.
        String barcode = getFieldText(11);
        String title = getFieldText(2);
        String searchTitle = "";
        String titleValue = title == null ? "" : title;
        String code = (barcode == null ? "" : barcode).trim();
        String trimmedTitle = titleValue.trim();
        if (!searchByCode) {
            code = "";
        }
        if (searchByTitle) {
            searchTitle = trimmedTitle;
        }
        // With both search terms empty, ImageSelect is not started.
        if (code.length() == 0 && searchTitle.length() == 0) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.needCodeOrTitle));
            return;
        }
        try {
            Intent imageIntent = new Intent(this, ImageSelect.class);
            imageIntent.putExtra("code", code);
            imageIntent.putExtra("_title", searchTitle);
            // search_text always carries the trimmed title, even when the title is not a search
            // term.
            imageIntent.putExtra("search_text", trimmedTitle);
            // The picked image is written to the working file (id 0) of the slot, and code 10167
            // then saves it through handleActivityResult.
            imageIntent.putExtra("filename", imageFileName(0L, imageIdx));
            startActivityForResult(imageIntent, 10167);
        } catch (Exception e) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.errorPrefix) + ": " + e.getMessage());
        }
    }

    private void showImageSourceMenu(int imageIdx) {
        // The option order matters: handleResult for 10237 maps choice 0 to code only, 1 to title
        // only and 2 to both.
        String[] menuItems = {LanguageStrings.getStringById(this, Strings.byCodeOption), LanguageStrings.getStringById(this, Strings.byTitleOption),
                LanguageStrings.getStringById(this, Strings.byCodeAndTitleOption)};
        CopyProgress result = new CopyProgress(0L, 10237, "", callbackHandler);
        result.index = imageIdx;
        dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, Strings.findImageTitle), menuItems, result);
    }

    // Returns the first valid code of field 11, else the first non-empty one.
    private String firstBarcode() {
        // Math.abs(11) is just 11; field 11 must have a row, since row is used without a null
        // check.
        RowManager row = fieldRows.get(Math.abs(11));
        // Example: rows "", "abc" and a code passing BarcodeTools.isAnyBarcode return that code. When no row
        // passes, "abc" is returned, and "" when all rows are empty.
        String barcode = "";
        for (int r = 0; r < row.count; r++) {
            String value = getFieldValue(11, r);
            if (!StringUtil.isBlank(value)) {
                if (BarcodeTools.isAnyBarcode(value)) {
                    return value;
                }
                if (barcode.isEmpty()) {
                    barcode = value;
                }
            }
        }
        return barcode;
    }

    public static String imageFileName(long itemId, long imageIndex) {
        // Item id 0 names the working copy that holds unsaved image changes; imageIndex 0 and 1
        // are the two slots.
        return FileHelper2.getImageFileName(itemId, imageIndex);
    }

    // Returns the last row of the table, or a new one when the last row is full.
    private TableRow nextTableRow(String text, TableLayout layout) {
        int count;
        // The table's tag counts the switches added so far, starting from -1, so the first call
        // yields 0.
        if (layout.getTag() != null) {
            count = (Integer) layout.getTag();
        } else {
            count = -1;
        }
        count++;
        layout.setTag(Integer.valueOf(count));
        TableRow row = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TableRow) {
                row = (TableRow) child;
            }
        }
        // A new row opens when the count is a multiple of columnsPerRow or no row exists; with 3
        // columns, counts 0, 3 and 6 each start a row.
        if (count % columnsPerRow == 0 || row == null) {
            row = (TableRow) getLayoutInflater().inflate(Layouts.editSwitchTableRow, null);
            layout.addView(row);
        }
        return row;
    }

    // Numbers the filled rows of a field in order, then sorts them.
    private void renumberRows(int colId) {
        RowManager row = fieldRows.get(colId);
        if (row == null) {
            return;
        }
        int number = 0;
        for (int r = 0; r < row.count; r++) {
            // Only filled rows are numbered, from 1 upward: rows "a", "", "b" get numbers 1 and 2,
            // and the blank row keeps whatever extra value it had.
            if (!StringUtil.isBlank(getFieldValue(row.fieldId, r))) {
                number++;
                setField(row.extraId, r, "" + number);
            }
        }
        // Sorting by the new numbers then moves the filled rows to the top in that order.
        sortFieldRows(colId);
    }

    // Renumbers the volume/part values of all multi-value fields, then sorts them.
    private void renumberAllRows() {
        // Only visible fields of type 31 are renumbered.
        List<Integer> fieldList = ShelfSettings.visibleColumnsOfType(31);
        for (int i = 0; i < fieldList.size(); i++) {
            RowManager row = fieldRows.get(fieldList.get(i));
            if (row != null) {
                int volume = 0;
                int part = 0;
                for (int r = 0; r < row.count; r++) {
                    String value = getFieldValue(row.fieldId, r);
                    if (!StringUtil.isBlank(value)) {
                        // Each value is split into its text part and its number part, and the
                        // volume is read from the number part.
                        String dispText = TitleParser.extractNumberPart(value, false);
                        int newVolume = TitleParser.parseVolumeNumber(TitleParser.extractNumberPart(value, true), true);
                        // A higher volume starts a new volume and resets the part count; an equal
                        // or lower one stays in the current volume. Example: volumes 1, 1, 2 give
                        // parts 1.1, 1.2 and 2.1.
                        if (newVolume > volume) {
                            volume = newVolume;
                            part = 0;
                        }
                        part++;
                        // The value is rewritten with the computed volume and part around its text
                        // part.
                        String indexText = TitleParser.formatVolume("" + volume, "" + part, dispText);
                        setField(row.fieldId, r, indexText);
                    }
                }
            }
        }
        // After renumbering, all these fields are sorted by their new values.
        sortAllFieldRows();
    }

    // Clears all rows of a field unless it is in the list of restored fields.
    private void addDefaultField(int fieldId, List<Integer> restoredFields) {
        // Fields that received a value from the lookup are left alone.
        if (restoredFields.contains(fieldId)) {
            return;
        }
        FieldInfo field = ShelfSettings.columnInfo(fieldId);
        // Type 0 fields have no rows. Every row up to the field's level is cleared, along with the
        // matching rows of its sign field.
        if (field.type != 0) {
            for (int r = 0; r < field.level; r++) {
                setField(fieldId, r, "");
                if (field.hasSign()) {
                    setField(field.getSign(), r, "");
                }
            }
        }
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the settings screen, fields are rebuilt or the activity restarts before the
            // screen refreshes.
            case 10104:
                reloadFieldsIfChanged();
                refreshAfterSettings();
                return;
            // Result of the gallery pick or of the storage access picker; both use code 10126.
            case 10126:
                if (resultCode == RESULT_OK) {
                    DebugLog.logDebug("image", "select returned " + resultCode);
                    saveImageFrom(data.getData().toString(), imageIndex);
                }
                return;
            case 10128:
                // The full-size capture written to the temp file is preferred, and the thumbnail
                // in the extras is used only when that file is missing or too small.
                if (resultCode == RESULT_OK && !useCameraImage(FileHelper.cachePath, "temp_camera.jpg", imageIndex)) {
                    try {
                        DebugLog.logDebug("edit", "using camera thumbnail");
                        saveCameraBitmap((Bitmap) data.getExtras().get("data"), imageIndex);
                        // The temp capture is removed once the thumbnail has been saved.
                        FileHelper.deleteFileIn(FileHelper.cachePath, "temp_camera.jpg");
                    } catch (Exception e) {
                        UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.cameraImageFailed));
                    }
                }
                return;
            case 10167:
                if (resultCode == RESULT_OK) {
                    // ImageSelect returns the chosen image reference; tempImageReady makes the
                    // next load try it directly.
                    String imgFile = data.getStringExtra("image");
                    tempImageReady = true;
                    saveImageFrom(imgFile, imageIndex);
                }
                return;
            case 10223:
                DebugLog.logDebug("image", "edit returned " + resultCode);
                // saveEditedImage is given the checksum from when editing started, and only when
                // it reports a save does the slot count as changed and get the value camera.
                if (ShelfDialogs.saveEditedImage(this, data, "temp_edit.jpg", imageFileName(0L, imageIndex), imageMd5)) {
                    imageChanged = true;
                    setField(imageIndex == 0 ? 5 : 33, 0, "camera");
                }
                return;
            case 10264:
                refreshAfterSettings();
                return;
            case 10333:
                // Only result code 10206 from the search popup carries values to add.
                if (resultCode == 10206) {
                    addSearchValues(data.getStringArrayExtra("search_value"), data.getIntExtra("_id", 0));
                }
                return;
            case 10105:
            case 10125:
            case 10129:
            case 10158:
            case 10193:
            case 10194:
            case 10326:
            case 10327:
            case 10328:
                // Every scanner-related request code goes to ScannerHelper, which reports back
                // through callbackHandler.
                ScannerHelper.onScanResult(this, callbackHandler, requestCode, resultCode, data);
                return;
            default:
                return;
        }
    }

    private void saveCameraBitmap(Bitmap bitmap, int imageIdx) {
        // The thumbnail goes into the slot's working file; only a successful write marks the image
        // as changed.
        if (FileHelper2.saveBitmapToPictures(imageFileName(0L, imageIdx), bitmap)) {
            imageChanged = true;
            setField(imageIdx == 0 ? 5 : 33, 0, "camera");
        }
    }

    private void dismissProgress() {
        // Clears the busy state and the indeterminate progress before closing the dialog.
        // progressDialog keeps its reference, so later show calls reuse the same dialog.
        searching = false;
        UiUtils.setProgressIndeterminate(this, false);
        AlertDialog current = progressDialog;
        if (current != null) {
            try {
                current.dismiss();
            } catch (IllegalArgumentException e) {
                // dialog no longer attached to the window
            }
        }
    }

    // Stores a selected image: local references are copied into the slot file ("camera"), web urls are kept as the value.
    private void saveImageFrom(String imageReference, int imageIdx) {
        // Set first, so even a reference that ends up stored as text counts as an image change.
        imageChanged = true;
        int fieldId;
        if (imageIdx == 0) {
            fieldId = 5;
        } else {
            fieldId = 33;
        }
        // The test ignores case and covers https. Any non-http reference that loads and saves is
        // stored as camera; one that fails to load is stored below as the raw reference.
        if (!imageReference.toLowerCase().startsWith("http")) {
            DebugLog.logDebug("image", "saving selected image direct");
            if (FileHelper2.loadImage(imageReference, imageFileName(0L, imageIdx), true, false, getContentResolver(), 0, 0,
                    true) != null) {
                DebugLog.logDebug("image", "image saved and rotated");
                setField(fieldId, 0, "camera");
                return;
            }
        }
        setField(fieldId, 0, imageReference);
    }

    private void openUrlSafe(String url) {
        // A url that cannot be parsed or opened shows the exception message instead of throwing.
        try {
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.errorPrefix) + ": " + e.getMessage());
        }
    }

    // Uses the full-size camera capture if it exists and copies it into the image slot.
    private boolean useCameraImage(String dir, String cameraFilename, int imageIdx) {
        StorageFile cameraFile = FileHelper.openChild(dir, cameraFilename);
        // A file of 1000 bytes or less is not taken as a capture; startCamera leaves an empty file
        // there, so a camera that wrote nothing fails this test.
        if (cameraFile.exists() && cameraFile.length() > 1000L) {
            String fileOut = imageFileName(0L, imageIdx);
            DebugLog.logDebug("edit", "found camera image");
            if (FileHelper2.copyImageIfExists(dir, cameraFilename, fileOut)) {
                // The copied capture is resized in the images folder under the working file name.
                FileHelper2.resizeImageForCloud(FileHelper.imagesPath, fileOut, true);
                imageChanged = true;
                setField(imageIdx == 0 ? 5 : 33, 0, "camera");
                return true;
            }
        }
        return false;
    }

    private void startCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 1 = portrait
            cameraIntent.putExtra("android.intent.extra.screenOrientation", 1);
            // The capture goes to a fixed temp file under FileHelper.cachePath, where useCameraImage looks
            // for it.
            String fileOut = FileHelper.cachePath + "temp_camera.jpg";
            // Any older capture is removed and an empty file created, so a stale picture is never
            // taken for a new one.
            FileHelper.deleteFileUri(fileOut);
            FileHelper.createEmptyFile(fileOut, true);
            // The camera writes to a content uri for that file; code 10128 brings the result to
            // handleActivityResult.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileHelper.getFileUri(this, fileOut));
            startActivityForResult(cameraIntent, 10128);
        } catch (Exception e) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.errorPrefix) + ": " + e.getMessage());
        }
    }

    private void showCopyConfirm(String originalTitle) {
        // Input type 3 dialog; code 10117 hands the entered title to copyItemAs.
        dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, Strings.copyItemTitle),
                LanguageStrings.getStringById(this, Strings.copyItemHint), new CopyProgress(0L, 10117, originalTitle, callbackHandler));
    }

    // Moves the working image to the item's image file (or deletes it when the value is empty) and records its stats.
    private void finishImageSave(String imageReference, int imageIdx) {
        // The flag is read and cleared here, so any later call sees false until another image
        // change.
        boolean isChanged = imageChanged;
        if (isChanged) {
            imageChanged = false;
            if (imageReference != null && imageReference.length() != 0) {
                long index = imageIdx;
                // The working copy (id 0) replaces the item's file for this slot.
                FileHelper2.copyImage(imageFileName(0L, index), imageFileName(itemId, index));
            } else {
                // An empty value means the image was removed, so the item's file is deleted.
                FileHelper2.deleteImageFile(imageFileName(itemId, imageIdx));
            }
            if (FileHelper.nomediaImages) {
                UiUtils.hideFromMedia(this, FileHelper.imagesPath, imageFileName(itemId, imageIdx));
            }
        }
        // Stats are updated whether or not the image changed; isChanged is passed along.
        updateImageStats(itemId, imageIdx, isChanged);
    }

    private void showCopyCountPicker(String originalTitle) {
        View pickerView = getLayoutInflater().inflate(Layouts.copiesPicker, null);
        NumberPicker picker = (NumberPicker) pickerView.findViewById(ViewIds.pickerFirst);
        // The count can be picked from 1 to 100 and starts at 2.
        picker.setMinValue(1);
        picker.setMaxValue(100);
        picker.setValue(2);
        // Code 10325 with choice 1 makes handleResult call copyRangeFromDialog with a reference to
        // this picker view.
        dialog = UiUtils.showViewDialogWithButtons(this, LanguageStrings.getStringById(this, Strings.copiesTitle), null,
                new CopyProgress(0L, 10325, originalTitle, callbackHandler), pickerView, null, null, true, true, true,
                false);
    }

    // Lists the enabled fields of types 34, 14, 31 and 22 to sort (addMode) or renumber.
    private void showSpecialFieldPicker(boolean addMode) {
        ArrayList<CharSequence> mappedTypes = new ArrayList<>();
        ArrayList<Integer> preClip = new ArrayList<>();
        for (int i = 0; i < fieldIds.length; i++) {
            // Only enabled fields whose type is one of the four listed are offered.
            FieldInfo f = ShelfSettings.columnInfoFromText(fieldIds[i]);
            if (f.enabled) {
                int type = f.type;
                if (type == 34 || type == 14 || type == 31 || type == 22) {
                    // labels and kinds are kept parallel, so the picked position maps to a field
                    // kind through result.data.
                    mappedTypes.add(f.label);
                    preClip.add(Integer.valueOf(f.kind));
                }
            }
        }
        if (preClip.size() == 0) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.noMultiValueFields));
            return;
        }
        CopyProgress result = new CopyProgress(0L, 10337, "", callbackHandler);
        result.data = preClip;
        // handleResult for 10337 reads index 1 as sort and 0 as renumber.
        result.index = addMode ? 1 : 0;
        result.choice = -1;
        CharSequence[] choices = new CharSequence[mappedTypes.size()];
        mappedTypes.toArray(choices);
        String cancelTitle = LanguageStrings.getStringById(this, Strings.renumberValuesTitle);
        UiUtils.showSingleChoiceDialog(this, addMode ? LanguageStrings.getStringById(this, Strings.sortValuesTitle) : cancelTitle, choices, -1, result);
    }

    private void cropSubImage(int imageIdx) {
        // Action 2 is passed through to ShelfDialogs.cropImage.
        cropImageFile(2, imageIdx);
    }

    // Fills the fields from a cursor of column_id/column_index/value_text rows.
    // copyMode 1 keeps values already present, copyMode 0 clears listed fields that were not restored.
    private void restoreCursorValues(Cursor loadCursor, String failTitle, int copyMode) {
        // A null or empty cursor skips everything and only shows failTitle.
        if (loadCursor != null && loadCursor.moveToFirst()) {
            List<Integer> fltDefaults = new ArrayList<>();
            List<String> initiatedFields = new ArrayList<>();
            int[] colIndexes = {loadCursor.getColumnIndex("column_id"), loadCursor.getColumnIndex("column_index"),
                    loadCursor.getColumnIndex("value_text")};
            // First pass: the smallest positive column_index per field, so stored indexes can be
            // shifted to start at 1.
            HashMap<Integer, Integer> minIndexMap = new HashMap<>();
            if (loadCursor.moveToFirst()) {
                do {
                    int field = loadCursor.getInt(colIndexes[0]);
                    int pos = loadCursor.getInt(colIndexes[1]);
                    // Rows with index 0 or less are left out of the minimum and are not shifted:
                    // field 15 with indexes 3 and 4 becomes rows 1 and 2.
                    if (pos > 0) {
                        if (minIndexMap.containsKey(field)) {
                            if (pos < minIndexMap.get(field).intValue()) {
                                minIndexMap.put(field, pos);
                            }
                        } else {
                            minIndexMap.put(field, pos);
                        }
                    }
                } while (loadCursor.moveToNext());
            }
            // The item's current codes are gathered first, without duplicates, so lookup codes are
            // merged with them instead of replacing them.
            ArrayList<String> addedCodes = new ArrayList<>();
            FieldInfo codeField = ShelfSettings.columnInfo(11);
            for (int i = 0; i < codeField.level; i++) {
                String currentCode = getFieldValue(11, i);
                if (!addedCodes.contains(currentCode)) {
                    DebugLog.logDebug("item edit", "store code #" + i + "@" + addedCodes.size() + "=" + currentCode);
                    addedCodes.add(currentCode);
                }
            }
            loadCursor.moveToFirst();
            do {
                int field = loadCursor.getInt(colIndexes[0]);
                int pos = loadCursor.getInt(colIndexes[1]);
                if (minIndexMap.containsKey(field)) {
                    // Example: minimum 3, so stored index 4 becomes 2.
                    pos = pos - minIndexMap.get(field).intValue() + 1;
                }
                String value = loadCursor.getString(colIndexes[2]);
                String currentValue = getFieldValue(field, pos - 1);
                // A field/row pair is applied only once; later rows for the same pair are ignored.
                String indexedName = field + "_" + pos;
                pos--;
                DebugLog.logDebug("ITEM EDIT", "restore value " + field + "/" + pos + " = " + value + " (" + currentValue + ")");
                // Codes are only collected here; they are written together after the loop.
                if (field == 11) {
                    if (!addedCodes.contains(value)) {
                        DebugLog.logDebug("item edit", "add code @" + addedCodes.size() + "=" + value);
                        addedCodes.add(value);
                    }
                } else if (!initiatedFields.contains(indexedName)) {
                    initiatedFields.add(indexedName);
                    // In copyMode 1 an existing value wins and the new one is blanked. Field 4
                    // keeps its value only when it is non-empty and not greater than the new one,
                    // ignoring case: current 2001 against 2005 keeps 2001, against 1999 takes
                    // 1999. A title counts as existing only if it has more than digits and x.
                    if (copyMode == 1 && (field == 4
                            ? currentValue.length() > 0 && currentValue.compareToIgnoreCase(value) <= 0
                            : field == 2 ? currentValue.replaceAll("[0-9x]", "").trim().length() > 0
                            : currentValue.length() > 0)) {
                        value = "";
                    }
                    if (value.length() > 0) {
                        DebugLog.logDebug("ITEM EDIT",
                                "restore value " + field + "/" + pos + " = " + value + " (" + currentValue + ")");
                        fltDefaults.add(Integer.valueOf(field));
                        // A lookup image marks the slot as changed, but not in copyMode 2, which
                        // is used for retained or passed-in data.
                        if (copyMode != 2 && field == 5) {
                            imageChanged = true;
                        }
                        if (copyMode != 2 && field == 33) {
                            imageChanged = true;
                        }
                        // setField grows the row list as needed for values beyond the current
                        // rows.
                        setField(field, pos, value);
                    }
                }
            } while (loadCursor.moveToNext());
            // The cursor is closed here and must not be used by the caller afterward.
            loadCursor.close();
            // Merged codes are sorted with BarcodeTools and written to the code rows in order.
            // Rows beyond the list are cleared, and codes beyond the field's level are not
            // written.
            BarcodeTools.sortBarcodes(addedCodes);
            for (int i = 0; i < codeField.level; i++) {
                String currentCode;
                if (i < addedCodes.size()) {
                    currentCode = addedCodes.get(i);
                } else {
                    currentCode = "";
                }
                DebugLog.logDebug("ITEM EDIT", "restore code " + codeField.kind + "/" + i + " = " + currentCode);
                initiatedFields.add("11_" + (i + 1));
                fltDefaults.add(Integer.valueOf(11));
                setField(11, i, currentCode);
            }
            // Only copyMode 0, the replace-all lookup, clears the listed fields that got no value
            // from the result. fltDefaults always includes 11 from the code loop above, so it is
            // never empty here.
            if (copyMode == 0 && fltDefaults.size() > 0) {
                addDefaultField(15, fltDefaults);
                addDefaultField(16, fltDefaults);
                addDefaultField(4, fltDefaults);
                addDefaultField(10, fltDefaults);
                addDefaultField(18, fltDefaults);
                addDefaultField(19, fltDefaults);
                addDefaultField(32, fltDefaults);
                addDefaultField(14, fltDefaults);
                addDefaultField(13, fltDefaults);
                addDefaultField(24, fltDefaults);
                addDefaultField(25, fltDefaults);
                addDefaultField(17, fltDefaults);
                addDefaultField(12, fltDefaults);
            }
            return;
        }
        if (failTitle != null) {
            UiUtils.showToast(this, failTitle);
        }
    }

    private void cropImageFile(int action, int imageIdx) {
        // Editing needs a current image value in field 5 or 33.
        String filename = getFieldText(imageIdx == 0 ? 5 : 33);
        if (filename != null && filename.length() != 0) {
            // The returned checksum is kept in imageMd5 for the check when the crop returns with
            // code 10223.
            imageMd5 = ShelfDialogs.cropImage(this, 10223, imageFileName(imageChanged ? 0L : itemId, imageIdx),
                    "temp_edit.jpg", action);
        }
    }

    private void editField(int fieldId) {
        // Opens a text dialog holding the field's first value.
        showTextDialog(fieldId, getFieldText(fieldId));
    }

    private void loadImageView(ImageView imageView, int imageIdx) {
        // Loads the working copy while imageChanged is set, otherwise the saved file of the item.
        loadItemImage(imageView, imageFileName(imageChanged ? 0L : itemId, imageIdx), imageIdx);
    }

    private void showTextDialog(int fieldId, String oldValue) {
        // A null old value is shown as empty text.
        String value = oldValue == null || oldValue.length() == 0 ? "" : oldValue;
        // The field id travels as the CopyProgress id; code 10210 writes the text back, with "0"
        // becoming empty.
        CopyProgress result = new CopyProgress(fieldId, 10210, value, callbackHandler);
        String title = LanguageStrings.getStringById(this, Strings.editTextTitle);
        dialog = UiUtils.showTextInputDialog(this, 2, ShelfSettings.allNumberInputs, title, null, result);
    }

    // Shows the drawable, or a placeholder (missing or deleted image) when there is none.
    private void applyImageDrawable(ImageView imageView, Drawable drawable) {
        if (drawable == null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            Object tag = imageView.getTag();
            // A non-empty tag other than "deleted" means an image is set but not loaded yet, so
            // the loading drawable appears instead of the empty one.
            if (tag != null && tag.toString().length() != 0 && !tag.toString().equalsIgnoreCase("deleted")) {
                imageView.setImageDrawable(ImageLoader.getLoadingDrawable(this));
            } else {
                imageView.setImageDrawable(ImageLoader.getEmptyDrawable(this));
            }
        } else {
            // The setting chooses between scaling the image to fit and only shrinking it.
            if (ShelfSettings.expandImages) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            imageView.setImageDrawable(drawable);
        }
    }

    private void confirmResetImage(int imageIdx) {
        // Nothing to remove when the slot's field is empty.
        String value = getFieldText(imageIdx == 0 ? 5 : 33);
        if (value != null && value.length() != 0) {
            String title = getFieldText(2);
            // Code 10127 with choice 1 clears the slot recorded in imageIndex.
            dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, Strings.removeImageTitle) + ": " + title,
                    LanguageStrings.getStringById(this, Strings.removeImageMessage), new CopyProgress(itemId, 10127, title, callbackHandler));
        }
    }

    // Loads the item image in the background; a freshly selected temp image is shown directly.
    private void loadItemImage(ImageView imageView, String fileOut, int imageIdx) {
        int fieldId;
        if (imageIdx == 0) {
            fieldId = 5;
        } else {
            fieldId = 33;
        }
        // Disabled image fields show the empty placeholder and start no load.
        if (!ShelfSettings.columnInfo(fieldId).enabled) {
            applyImageDrawable(imageView, null);
            return;
        }
        String imageData = StringUtil.fillPlaceholders(getFieldText(fieldId));
        // Load bounds are 90 dp and twice that, 180 dp.
        int dimMin = UiUtils.dpToPx(this, 90);
        int dimMax = dimMin * 2;
        if (tempImageReady) {
            tempImageReady = false;
            DebugLog.logDebug("ITEM IMAGE", "Temp Image detected for: " + fileOut + " " + imageData);
            // The direct load is tried only for file names containing "temp.", and any failure
            // falls through to the background load.
            if (fileOut.contains("temp.")) {
                try {
                    Drawable drawable = FileHelper2.loadImage(imageData, fileOut, false, true, getContentResolver(), dimMin,
                            dimMax, false);
                    if (drawable != null) {
                        applyImageDrawable(imageView, drawable);
                        return;
                    }
                } catch (Exception e) {
                    // fall back to the normal load below
                }
            }
        }
        // The loading placeholder shows until the background load completes.
        setPlaceholderImage(imageView);
        CopyProgress result = new CopyProgress(itemId, 10130, fileOut, callbackHandler);
        // handleImageLoaded accepts the result only while the slot's load id still equals this
        // value, so a later load of the same image discards it.
        result.requestId = ++imageLoadIds[imageIdx];
        // index tells handleImageLoaded which slot and which load counter the result belongs to.
        result.index = imageIdx;
        final Message message = new Message();
        message.obj = result;
        result.onComplete = new Runnable() {
            @Override
            public void run() {
                ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
            }
        };
        DebugLog.logDebug("image", "load image, forced=" + imageChanged);
        // imageChanged forces a fresh load instead of a cached one; completion dispatches code
        // 10130 to callbackHandler.
        FileHelper2.loadImageAsync(imageData, fileOut, imageChanged, false, getContentResolver(), result, dimMin, dimMax);
    }

    private void confirmDeleteItem(String itemTitle, long deleteId) {
        // Code 10115 with choice 1 calls deleteItem.
        dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, Strings.deleteThisItemTitle) + ": " + itemTitle,
                LanguageStrings.getStringById(this, Strings.deleteThisItemMessage), new CopyProgress(deleteId, 10115, itemTitle, callbackHandler));
    }

    private void handleImageLoaded(CopyProgress result) {
        // Results for another item, for example after a copy switched items, are dropped as well.
        if (result.requestId == imageLoadIds[result.index] && result.id == itemId) {
            // Field 5 is the first slot and 33 the second.
            ImageView imageView = (ImageView) findFieldView(result.index == 0 ? 5 : 33, 0);
            // On error the placeholder and message are shown, then result.result is applied, which
            // shows the placeholder again when it is null.
            if (result.error != null) {
                applyImageDrawable(imageView, null);
                UiUtils.showToast(this, "Image Load Error: " + result.error);
            }
            applyImageDrawable(imageView, (Drawable) result.result);
            return;
        }
        DebugLog.logError("GET IMAGE RETURN", "callback id mismatch");
    }

    private void bindTextRow(RowManager row) {
        ViewGroup group;
        // Fields with a sign field get a two-value layout, whose dirty flag picks the alternate
        // form.
        if (row.settings.hasSign()) {
            group = row.settings.dirty ? (ViewGroup) getLayoutInflater().inflate(Layouts.editRowTextSignAlt, null)
                    : (ViewGroup) getLayoutInflater().inflate(Layouts.editRowTextSign, null);
        } else {
            int type = row.settings.type;
            // Types 7, 32 and 33 get the simple layout; all others get the text layout.
            group = type != 7 && type != 32 && type != 33 ? (ViewGroup) getLayoutInflater().inflate(Layouts.editRowText, null)
                    : (ViewGroup) getLayoutInflater().inflate(Layouts.editRowSimple, null);
        }
        EditText editText = (EditText) group.findViewById(ViewIds.rowEditText);
        EditText editText2 = (EditText) group.findViewById(ViewIds.rowEditText2);
        ImageView imageView = (ImageView) group.findViewById(ViewIds.rowEmojiIcon);
        // Index -1 appends the row; the views are registered in viewBindings by
        // RowManager.addViews.
        row.addViews(-1, editText, editText2, null, group, (ImageView) group.findViewById(ViewIds.rowRemoveIcon), imageView,
                viewBindings);
    }

    private void editSubImage(int imageIdx) {
        // Action 2 is passed through to ShelfDialogs.editImage.
        editImageFile(2, imageIdx);
    }

    private void setPlaceholderImage(ImageView view) {
        try {
            // Errors and out-of-memory while setting the placeholder are ignored.
            view.setImageDrawable(ImageLoader.getLoadingDrawable(this));
        } catch (OutOfMemoryError | Exception e) {
            // placeholder is optional
        }
    }

    // Binds a row whose views already exist in the layout.
    private void addSpecialRow(FieldInfo info, int viewId, int txtTitleId, int rowDisplayId) {
        // A viewId of 0 means the field has no separate row view.
        View viewExists = viewId != 0 ? findViewById(viewId) : null;
        RowManager row = new RowManager(info, info.kind, info.getSign(), viewExists, findViewById(rowDisplayId),
                viewExists, null);
        ViewGroup rowView = row.rowView;
        if (rowView != null) {
            // Disabled fields are hidden with GONE, so they take no space.
            rowView.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
        }
        View label = row.labelView;
        if (label != null) {
            ((TextView) label).setText(info.label);
        }
        // The value view from txtTitleId becomes the row's first value view.
        row.addViews(-1, findViewById(txtTitleId), null, null, null, null, null, viewBindings);
        rowList.add(row);
        fieldRows.put(info.kind, row);
        DebugLog.logDebug("INIT FIELD", "EXISTING " + info.kind + " = " + info.label);
    }

    private void editImageFile(int action, int imageIdx) {
        String filename = getFieldText(imageIdx == 0 ? 5 : 33);
        // Editing needs a current image value in the slot's field.
        if (filename != null && filename.length() != 0) {
            // The checksum is compared by ShelfDialogs.saveEditedImage when code 10223 returns.
            imageMd5 = ShelfDialogs.editImage(this, 10223, imageFileName(imageChanged ? 0L : itemId, imageIdx),
                    "temp_edit.jpg", action);
        }
    }

    // Shows the checked or unchecked icon of a switch field.
    private void updateCheckIcon(int isChecked, RowManager row) {
        View icon = row.checkIcon;
        if (icon != null) {
            int imageId;
            // The field's maxValue setting is used as the icon when unchecked, and minValue when
            // checked.
            if (isChecked == 0) {
                imageId = row.settings.maxValue;
            } else {
                imageId = row.settings.minValue;
            }
            // Without an icon id, or with ShelfSettings.tagIcons off, the icon is made INVISIBLE so it
            // still keeps its space.
            if (imageId != 0 && ShelfSettings.tagIcons) {
                ((ImageEmojiView) icon).setImageResource(imageId);
                row.checkIcon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Creates the row(s) for one field; fixed fields bind to existing layout views.
    private void addFieldRow(FieldInfo info) {
        // A missing field info adds nothing.
        if (info == null) {
            return;
        }
        int type = info.type;
        // Type 0 fields get no row, so fieldRows has no entry for them.
        if (type == 0) {
            return;
        }
        // Rows go before the editFieldsStart view until a fixed field is bound; after that, index
        // 0 makes addLabelRow append.
        int titleIndex;
        if (!specialAdded) {
            titleIndex = ViewIds.editFieldsStart;
        } else {
            titleIndex = 0;
        }
        int kind = info.kind;
        // Kinds 3, 4, 6, 20, 22, 5 and 33 bind to views that already exist in the layout instead
        // of new rows.
        if (kind == 3) {
            specialAdded = true;
            addSpecialRow(info, 0, ViewIds.editDateValue, ViewIds.editDateLabel);
            return;
        }
        if (kind == 4) {
            specialAdded = true;
            int langId = ViewIds.editDate2Value;
            addSpecialRow(info, 0, langId, ViewIds.editDate2Label);
            TextView langView = (TextView) findViewById(langId);
            // The second date view is registered with row index 1 for field kind 4, so clicking it
            // selects that index.
            viewBindings.put(langView, new FieldBinding(langView, info.kind, 1));
            return;
        }
        if (kind == 6) {
            specialAdded = true;
            addSpecialRow(info, ViewIds.editRatingRow, ViewIds.editRatingValue, ViewIds.editRatingLabel);
            return;
        }
        if (kind == 20) {
            specialAdded = true;
            addSpecialRow(info, ViewIds.editColorRow, ViewIds.editColorValue, ViewIds.editColorLabel);
            return;
        }
        if (kind == 22) {
            specialAdded = true;
            int editId = ViewIds.editSequenceValue;
            addSpecialRow(info, ViewIds.editSequenceRow, editId, ViewIds.editSequenceLabel);
            EditText editText = (EditText) findViewById(editId);
            // The sequence edit text is registered for clicks with row index 0.
            viewBindings.put(editText, new FieldBinding(editText, info.kind, 0));
            return;
        }
        if (kind == 5) {
            specialAdded = true;
            addSpecialRow(info, ViewIds.editCoverRow, ViewIds.editCoverImage, ViewIds.editCoverLabel);
            return;
        }
        if (kind == 33) {
            specialAdded = true;
            addSpecialRow(info, ViewIds.editBackRow, ViewIds.editBackImage, ViewIds.editBackLabel);
            return;
        }
        if (type == 3) {
            // The switch group is created with the first switch field, at the current insertion
            // point.
            if (headerViews == null) {
                headerViews = addFieldGroup(container, 0, titleIndex);
            }
            addSwitchRow(info, switchLayout);
            return;
        }
        View[] labelRow = addLabelRow(info.label, container, 0, titleIndex);
        // The label row array is {row, values, label, icon}; here it is passed as values, label,
        // row and icon.
        RowManager row = new RowManager(info, info.kind, info.getSign(), labelRow[1], labelRow[2], labelRow[0],
                labelRow[3]);
        rowList.add(row);
        fieldRows.put(info.kind, row);
        ViewGroup rowView = row.rowView;
        if (rowView != null) {
            rowView.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
        }
        View actionIcon = row.actionIcon;
        // The add icon follows the field's enabled state.
        if (actionIcon != null) {
            actionIcon.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
        }
        View valuesView = row.valuesView;
        if (valuesView != null) {
            // The values container is registered with index -1 and no view, which lets a lookup
            // from it reach the row.
            viewBindings.put(valuesView, new FieldBinding(null, info.kind, -1));
        }
        // Initial empty rows number info.width, none when ShelfSettings.compactViews is set, but at least
        // one for numeric fields.
        int defaultCount = info.width;
        if (ShelfSettings.compactViews) {
            defaultCount = 0;
        }
        if (info.isNumeric() && defaultCount == 0) {
            defaultCount = 1;
        }
        for (int i = 0; i < defaultCount; i++) {
            addRowView(row);
        }
        // Called after the initial rows are added.
        row.finishInit();
    }

    private void refreshFieldLookup(int lookType, int mode) {
        // Mode 0 looks up by code only, mode 1 by title only, and any other mode by both, matching
        // the order of the showSearchMenu options.
        String code = firstBarcode();
        String title = getFieldValue(2, 0);
        startLookup(mode == 1 ? "" : code, mode == 0 ? "" : title, lookType);
    }

    // Inflates a labelled row and inserts it before startIndex or after refLabelId; returns {row, values, label, icon}.
    private View[] addLabelRow(String label, ViewGroup layCurrent, int refLabelId, int startIndex) {
        ViewGroup rowGroup = (ViewGroup) getLayoutInflater().inflate(Layouts.editLabelRow, null);
        TextView labelView = (TextView) rowGroup.findViewById(ViewIds.rowLabelText);
        View valuesView = rowGroup.findViewById(ViewIds.rowValues);
        View iconView = rowGroup.findViewById(ViewIds.rowAddIcon);
        labelView.setText(label);
        int position;
        // startIndex is a view id, so the row goes before that view. Because the anchor moves down
        // each time, rows inserted before it keep their order.
        if (startIndex != 0) {
            position = indexOfChildId(layCurrent, startIndex);
        } else if (refLabelId != 0) {
            position = indexOfChildId(layCurrent, refLabelId);
            if (position >= 0) {
                position++;
            }
        } else {
            position = -1;
        }
        // An unknown anchor or no anchor appends the row at the end.
        if (position < 0) {
            layCurrent.addView(rowGroup);
        } else {
            layCurrent.addView(rowGroup, position);
        }
        return new View[]{rowGroup, valuesView, labelView, iconView};
    }

    // Starts an online lookup by code and/or title; for lookType != 0 the already filled fields are passed along.
    private void startLookup(String barcodeIn, String titleIn, int lookType) {
        String barcode;
        if (barcodeIn == null) {
            barcode = "";
        } else {
            barcode = barcodeIn;
        }
        String title;
        if (titleIn == null) {
            title = "";
        } else {
            title = titleIn;
        }
        if (barcode.length() == 0 && title.length() == 0) {
            UiUtils.showToastResource(this, Strings.needCodeOrTitle);
            return;
        }
        if (!UiUtils.isOnline(this)) {
            UiUtils.showToastResource(this, Strings.noNetworkConnection);
            return;
        }
        String query;
        if (title.length() != 0) {
            // Both terms give "code/title", for example "9781234567897/Dune"; otherwise the query
            // is whichever term is set.
            query = (barcode.length() != 0 && title.length() != 0 ? barcode + "/" : barcode) + title;
        } else {
            query = barcode;
        }
        // A new lookup allows the cancelling message to show again.
        cancelCount = 0;
        showLookupProgress(query);
        // Code 10123 sends the result to handleLookupResult; option carries lookType, which
        // becomes restoreCursorValues' copyMode.
        CopyProgress request = new CopyProgress(itemId, 10123, query, callbackHandler);
        request.option = lookType;
        final Message message = new Message();
        message.obj = request;
        request.onComplete = new Runnable() {
            @Override
            public void run() {
                ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
            }
        };
        List<Integer> activeFields = new ArrayList<>();
        // For lookType 0, the replace-all lookup, no filled fields are passed.
        if (lookType != 0) {
            for (int i = 0; i < fieldIds.length; i++) {
                int fieldId = Integer.parseInt(fieldIds[i]);
                String value = getFieldText(fieldId);
                if (value != null && value.length() > 0) {
                    // A title counts as filled only when it has characters other than digits and
                    // x.
                    if (fieldId == 2) {
                        if (value != null && value.replaceAll("[0-9x]", "").trim().length() > 0) {
                            activeFields.add(Integer.valueOf(fieldId));
                        }
                    } else {
                        activeFields.add(Integer.valueOf(fieldId));
                    }
                }
            }
        }
        FieldSpec spec = new FieldSpec(barcode, title, false, request, true, activeFields, true);
        // The lookup gets an ActivityHelper for this activity as its valueType.
        spec.valueType = new ActivityHelper(this);
        BookLookup.start(spec);
    }

    private void initFields() {
        if (initialized) {
            return;
        }
        // Later calls, such as from onRestart, return early unless a new instance starts over.
        initialized = true;
        // Bindings and rows are cleared and rebuilt from fieldIds in order.
        viewBindings.clear();
        fieldRows.clear();
        specialAdded = false;
        // These arrays are rebuilt to match fieldIds for reloadFieldsIfChanged.
        fieldTypes = new int[fieldIds.length];
        fieldLevels = new int[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            FieldInfo info = ShelfSettings.columnInfoFromText(fieldIds[i]);
            if (info != null) {
                fieldTypes[i] = info.type;
                fieldLevels[i] = info.level;
                addFieldRow(info);
            }
        }
        // Anchors 0 and 0 append the id label after every row.
        idLabel = addLabelView("", container, 0, 0, true);
        updateHeaderVisibility();
    }

    private void showLookupByCode(String code) {
        // Code 10231 with a positive answer starts a lookup for the code unless result.index is
        // negative, which only showStorageProblem sets.
        dialog = ShelfDialogs.confirmNetworkUse(this, new CopyProgress(0L, 10231, code, callbackHandler), false);
    }

    // Builds the date picker or the list of existing values for the selected field.
    private AlertDialog buildItemPicker(int sign) {
        // Closes the previous list cursor before a new one can be opened.
        if (searchCursor != null) {
            searchCursor.close();
        }
        searchCursor = null;
        // Returns null, with no dialog, for field 0 or a field whose kind is 0.
        if (sign == 0) {
            return null;
        }
        FieldInfo info = ShelfSettings.columnInfo(sign);
        int kind = info.kind;
        if (kind == 0) {
            return null;
        }
        // Date fields get a picker set to today, then to the date stored in the view's tag if that
        // parses.
        if (info.type == 1) {
            Calendar calendar = DateUtil.currentCalendar();
            DatePicker datePicker = (DatePicker) getLayoutInflater().inflate(Layouts.datePickerDialog, null);
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            try {
                Object tag = ((EditText) selectedView).getTag();
                String initDate = tag == null ? "" : tag.toString();
                calendar.setTime(DateUtil.dateOnlyFormat.parse(initDate));
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                // keep today's date
            }
            long id = sign;
            // Code 10209 makes the clear button reopen the field as a text edit through editField.
            CopyProgress editResult = new CopyProgress(id, 10209, "", callbackHandler);
            final Message editMessage = new Message();
            editMessage.obj = editResult;
            editMessage.setTarget(callbackHandler);
            // Code 10163 carries the picker, and handleResult writes the picked date in
            // DateUtil.dateOnlyFormat.
            CopyProgress dateResult = new CopyProgress(id, 10163, "", callbackHandler);
            dateResult.data = datePicker;
            Message dateMessage = new Message();
            dateMessage.obj = dateResult;
            dateMessage.setTarget(callbackHandler);
            return UiUtils.showViewDialog(this, LanguageStrings.getStringById(this, Strings.editTextTitle), null, dateResult, datePicker,
                    LanguageStrings.getStringById(this, Strings.clearValueButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            ShelfItemEdit.this.callbackHandler.dispatchMessage(editMessage);
                        }
                    });
        }
        AlertDialog listDialog;
        // Fields with sortMode 3, and sign fields whose id differs from their kind, get no list
        // and so no dialog.
        if (info.sortMode == 3 || sign != kind) {
            listDialog = null;
        } else {
            // The list holds the existing values of this field, read from the content provider.
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.valueUri, sign);
            searchCursor = getContentResolver().query(uri, null, null, null, null);
            IndexedCursorAdapter searchAdapter = new IndexedCursorAdapter(this, searchCursor, Layouts.singleChoiceRow, "_title");
            View current = selectedView;
            // The list starts on the row whose _title matches the selected view's text.
            int initValueIndex = current != null
                    ? ImageUtils.findRowPosition(searchCursor, ((TextView) current).getText().toString(), "_title") : 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(LanguageStrings.getStringById(this, Strings.chooseNamedValue).replace("{name}", info.label));
            builder.setSingleChoiceItems(searchAdapter, initValueIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int item) {
                    // Only remembers the tap; OK applies it.
                    ShelfItemEdit.this.pickedIndex = item;
                }
            });
            builder.setPositiveButton(LanguageStrings.getStringById(this, Strings.okButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                    ShelfItemEdit edit = ShelfItemEdit.this;
                    edit.applySelectedItem(edit.pickedIndex);
                }
            });
            builder.setNeutralButton(Strings.clearButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    di.dismiss();
                    ShelfItemEdit.this.clearSelectedValue();
                }
            });
            builder.setNegativeButton(LanguageStrings.getStringById(this, Strings.cancelButtonLabel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    // Cancel forgets the pick before closing.
                    ShelfItemEdit.this.pickedIndex = -1;
                    di.cancel();
                }
            });
            listDialog = builder.create();
            View selected = selectedView;
            int selectedPos = selected != null
                    ? ImageUtils.findRowPosition(searchCursor, ((TextView) selected).getText().toString(), "_title") : 0;
            // Marks the current value as checked in the built dialog.
            listDialog.getListView().setItemChecked(selectedPos, true);
        }
        if (listDialog == null) {
            return null;
        }
        listDialog.show();
        // The list is shown first, then an indexer is attached to its list view.
        CursorIndexer.scheduleIndexerAttach(this, callbackHandler, listDialog.getListView(), ThemeUtils.getContrastColor(this), null);
        return listDialog;
    }

    // Adds a label-only row and returns its label view.
    private TextView addLabelView(String text, ViewGroup layCurrent, int refLabelId, int startIndex,
            boolean isTitle) {
        View[] labelRow = addLabelRow(text, layCurrent, refLabelId, startIndex);
        // Only the label is kept visible; values and add icon are hidden.
        labelRow[1].setVisibility(View.GONE);
        labelRow[3].setVisibility(View.GONE);
        TextView label = (TextView) labelRow[2];
        if (isTitle && label != null) {
            // Title labels are aligned to the end.
            label.setGravity(Gravity.END);
        }
        DebugLog.logDebug("INIT FIELD", "LABEL " + text);
        return label;
    }

    // Asks whether to look up the item; a positive answer opens the lookup type menu.
    private void showStorageProblem() {
        CopyProgress result = new CopyProgress(0L, 10231, "", callbackHandler);
        // A negative index makes the positive answer open showLookupTypeMenu instead of a lookup.
        result.index = -1;
        dialog = ShelfDialogs.confirmNetworkUse(this, result, false);
    }

    private void showLookupProgress(String query) {
        searching = true;
        UiUtils.setProgressIndeterminate(this, true);
        // The dialog is created once and reused by later lookups and saves.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        new Message().obj = new CopyProgress(itemId, 10137, null, null);
        // Cancelling the dialog cancels the lookup and shows the cancelling message.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                try {
                    ShelfItemEdit.this.self.cancelSearch(true, false);
                } catch (Exception e) {
                    // activity may be closing
                }
            }
        });
        progressDialog.setTitle(LanguageStrings.getStringById(this, Strings.onlineLookupTitle));
        progressDialog.setMessage(LanguageStrings.getStringById(this, Strings.lookingUpCode).replace("{code}", query));
        progressDialog.show();
    }

    // Adds one value row using the layout that fits the field type.
    private void addRowView(RowManager row) {
        FieldInfo settings = row.settings;
        int type = settings.type;
        // Types 7, 32 and 33 use the simple row; type 31 a three-value row; type 34 the link row;
        // sortMode 1 or 2 the text row; anything else the edit row.
        if (type != 7 && type != 32 && type != 33) {
            if (type == 31) {
                bindMultiRow(row);
                return;
            }
            if (type == 34) {
                bindRatingRow(row);
                return;
            }
            int sortMode = settings.sortMode;
            if (sortMode != 1 && sortMode != 2) {
                bindEditRow(row);
                return;
            }
            bindTextRow(row);
            return;
        }
        bindSimpleRow(row);
    }

    private void refreshField(int lookType, int mode) {
        try {
            // A lookup that throws only shows a toast.
            refreshFieldLookup(lookType, mode);
        } catch (Exception e) {
            UiUtils.showToastResource(self, Strings.refreshFieldFailed);
        }
    }

    private void showSaveProgress(String title) {
        UiUtils.setProgressIndeterminate(this, true);
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Shares progressDialog, so a running lookup dialog is turned into the save dialog.
        progressDialog.setTitle(LanguageStrings.getStringById(this, Strings.pleaseWaitTitle));
        progressDialog.setMessage(LanguageStrings.getStringById(this, Strings.savingTitleMessage).replace("{title}", title));
        progressDialog.show();
    }

    private void bindSimpleRow(RowManager row) {
        ViewGroup group = (ViewGroup) getLayoutInflater().inflate(Layouts.editRowSimple, null);
        // The simple layout binds only its second edit text as the value view.
        row.addViews(-1, (EditText) group.findViewById(ViewIds.rowEditText2), null, null, group,
                (ImageView) group.findViewById(ViewIds.rowRemoveIcon), (ImageView) group.findViewById(ViewIds.rowEmojiIcon), viewBindings);
    }

    private void showSearchMenu(int searchType) {
        String[] options = {LanguageStrings.getStringById(this, Strings.byCodeOption), LanguageStrings.getStringById(this, Strings.byTitleOption),
                LanguageStrings.getStringById(this, Strings.byCodeAndTitleOption)};
        CopyProgress result = new CopyProgress(0L, 10212, "", callbackHandler);
        // option carries the lookup type and choice starts as none; handleResult for 10212 passes
        // both to refreshField.
        result.option = searchType;
        result.choice = -1;
        dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, Strings.searchByTitle), options, result);
    }

    private void showCopyProgress(String title) {
        UiUtils.setProgressIndeterminate(this, true);
        // Horizontal progress for the range copy, whose updates arrive as code 10208.
        ProgressDialog copyDialog = new ProgressDialog(this);
        copyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        copyDialog.setIndeterminate(false);
        copyDialog.setTitle(LanguageStrings.getStringById(this, Strings.pleaseWaitTitle));
        copyDialog.setMessage(LanguageStrings.getStringById(this, Strings.savingTitleMessage).replace("{title}", title));
        copyDialog.show();
        // Replacing progressDialog lets copyRange detect a cancel when onPause sets it back to
        // null.
        progressDialog = copyDialog;
    }

    // Adds the labelled group holding the switch fields.
    private View[] addFieldGroup(ViewGroup layCurrent, int labelRefId, int indexTag) {
        View[] labelRow = addLabelRow(LanguageStrings.getStringById(this, Strings.switchGroupLabel), layCurrent, labelRefId, indexTag);
        View child;
        if (useFlowLayout) {
            child = getLayoutInflater().inflate(Layouts.editSwitchFlow, null);
        } else {
            child = getLayoutInflater().inflate(Layouts.editSwitchTable, null);
        }
        ((ViewGroup) labelRow[1]).addView(child);
        // The switch group has no add icon.
        labelRow[3].setVisibility(View.GONE);
        // addSwitchRow and updateHeaderVisibility read the switch container from here.
        switchLayout = child;
        return labelRow;
    }

    // Starts an online lookup listing the codes known for the item's code.
    private void startCodeLookup() {
        String isbnValue = firstBarcode();
        if (StringUtil.isBlank(isbnValue)) {
            return;
        }
        // Codes for which BarcodeTools.isIsbn is true are not looked up.
        if (BarcodeTools.isIsbn(isbnValue)) {
            return;
        }
        // Without a connection only a toast is shown.
        if (!UiUtils.isOnline(this)) {
            UiUtils.showToastResource(this, Strings.noNetworkConnection);
            return;
        }
        if (isbnValue != null && isbnValue.length() != 0) {
            if (!UiUtils.isOnline(this)) {
                return;
            }
            showLookupProgress(isbnValue);
            // Code 10133 sends the result to handleIsbnLookup on the UI thread.
            CopyProgress request = new CopyProgress(itemId, 10133, isbnValue, callbackHandler);
            final Message message = new Message();
            message.obj = request;
            request.onComplete = new Runnable() {
                @Override
                public void run() {
                    ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                }
            };
            // This FieldSpec form carries only the code and the request.
            FieldSpec spec = new FieldSpec(isbnValue, true, request);
            spec.valueType = new ActivityHelper(this);
            BookLookup.start(spec);
            return;
        }
        UiUtils.showToastResource(this, Strings.needCodeOrTitle);
    }

    // Sorts the filled rows of a field by their (zero padded) sort value.
    private void sortFieldRows(int colId) {
        RowManager row = fieldRows.get(colId);
        if (row == null) {
            return;
        }
        // values and sortValues collect filled rows only, so blank rows sink to the end.
        List<String> values = new ArrayList<>();
        List<String> sortValues = new ArrayList<>();
        List<String> states = new ArrayList<>();
        for (int r = 0; r < row.count; r++) {
            String sortValue = "";
            String value = getFieldValue(row.fieldId, r);
            String sv = getFieldValue(row.extraId, r);
            if (!StringUtil.isBlank(value)) {
                if (sv != null) {
                    sortValue = sv;
                }
                values.add(value);
                sortValues.add(sortValue);
                // Sort keys are zero-padded to 8 characters, so that a text comparison ranks 2
                // ("00000002") before 10 ("00000010").
                states.add(StringUtil.padStart(sortValue, "0", 8));
            }
        }
        // sortedIndices gives, for each output position, the index of the collected row to put
        // there.
        Integer[] orderedIndexes = TitleParser.sortedIndices(states);
        for (int r = 0; r < orderedIndexes.length; r++) {
            int orderedIndex = orderedIndexes[r];
            setField(row.fieldId, r, values.get(orderedIndex));
            // The sort value moves with its value.
            String sv = orderedIndex < sortValues.size() ? sortValues.get(orderedIndex) : "";
            setField(row.extraId, r, sv);
        }
        // Rows after the filled ones are cleared in both value and sort value.
        for (int r = orderedIndexes.length; r < row.count; r++) {
            setField(row.fieldId, r, "");
            setField(row.extraId, r, "");
        }
    }

    private void bindRatingRow(RowManager row) {
        // The link layout adds an icon view, passed as the third view.
        ViewGroup group = (ViewGroup) getLayoutInflater().inflate(Layouts.editRowLink, null);
        EditText editText = (EditText) group.findViewById(ViewIds.rowEditText);
        ImageView imageView = (ImageView) group.findViewById(ViewIds.rowLinkIcon);
        row.addViews(-1, editText, (EditText) group.findViewById(ViewIds.rowSignEditText), imageView, group,
                group.findViewById(ViewIds.rowRemoveIcon), (ImageView) group.findViewById(ViewIds.rowEmojiIcon), viewBindings);
    }

    private void showLookupTypeMenu() {
        // Default options: fill empty fields, or replace all fields.
        String[] options = {LanguageStrings.getStringById(this, Strings.fillEmptyFieldsOption), LanguageStrings.getStringById(this, Strings.replaceAllFieldsOption)};
        String barcode = getFieldText(11);
        // The third option, the code lookup, appears only when AppPrefs.shelfType is 1 and BarcodeTools.isIsbn
        // is false for the code.
        String[] choices = AppPrefs.shelfType == 1 && !BarcodeTools.isIsbn(barcode)
                ? new String[]{LanguageStrings.getStringById(this, Strings.fillEmptyFieldsOption), LanguageStrings.getStringById(this, Strings.replaceAllFieldsOption),
                LanguageStrings.getStringById(this, Strings.lookupCodesOption)} : options;
        CopyProgress result = new CopyProgress(0L, 10233, "", callbackHandler);
        // Code 10233 maps choice 0 to showSearchMenu(1), choice 1 to showSearchMenu(0) and choice
        // 2 to startCodeLookup.
        dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, Strings.onlineLookupOption), choices, result);
    }

    // Sorts the filled rows of all multi-value fields by value.
    private void sortAllFieldRows() {
        List<Integer> fieldList = ShelfSettings.visibleColumnsOfType(31);
        for (int i = 0; i < fieldList.size(); i++) {
            RowManager row = fieldRows.get(fieldList.get(i));
            if (row != null) {
                List<String> values = new ArrayList<>();
                List<String> sortValues = new ArrayList<>();
                for (int r = 0; r < row.count; r++) {
                    String sortValue = "";
                    String value = getFieldValue(row.fieldId, r);
                    String sv = getFieldValue(row.extraId, r);
                    if (!StringUtil.isBlank(value)) {
                        if (sv != null) {
                            sortValue = sv;
                        }
                        values.add(value);
                        sortValues.add(sortValue);
                    }
                }
                // Unlike sortFieldRows, rows are ordered by their values, and the sort values move
                // with them.
                Integer[] orderedIndexes = TitleParser.sortedIndices(values);
                for (int r = 0; r < orderedIndexes.length; r++) {
                    int orderedIndex = orderedIndexes[r];
                    setField(row.fieldId, r, values.get(orderedIndex));
                    String sv = orderedIndex < sortValues.size() ? sortValues.get(orderedIndex) : "";
                    setField(row.extraId, r, sv);
                }
                // Rows after the filled ones are cleared.
                for (int r = orderedIndexes.length; r < row.count; r++) {
                    setField(row.fieldId, r, "");
                    setField(row.extraId, r, "");
                }
            }
        }
    }

    // Appends the values chosen in the search popup as new rows, numbered after the highest existing number.
    private void addSearchValues(String[] searchValues, int columnId) {
        // Nothing is added for no values or for column 0.
        if (searchValues == null || searchValues.length == 0 || columnId == 0) {
            return;
        }
        RowManager row = fieldRows.get(columnId);
        if (row == null) {
            return;
        }
        // New values go right after the filled rows, on the assumption that filled rows come
        // first. Example: "a" #1 and "b" #4 give filledCount 2 and maxIndex 4, so two new values
        // become rows 2 and 3 numbered 5 and 6.
        int filledCount = 0;
        int maxIndex = 0;
        for (int r = 0; r < row.count; r++) {
            String value = getFieldValue(row.fieldId, r);
            String sv = getFieldValue(row.extraId, r);
            if (!StringUtil.isBlank(value)) {
                filledCount++;
                if (!StringUtil.isBlank(sv)) {
                    // A sort value that does not parse counts as 0.
                    int num = StringUtil.parseIntOr(sv, 0);
                    if (num > maxIndex) {
                        maxIndex = num;
                    }
                }
            }
        }
        for (int i = 0; i < searchValues.length; i++) {
            // Adding stops with a toast once the row limit is reached; values added before that
            // stay.
            if (!row.canAdd()) {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.rowLimitReached));
                break;
            }
            maxIndex++;
            // A new row view is appended for each value.
            addRowView(row);
            setField(row.fieldId, filledCount, searchValues[i]);
            setField(row.extraId, filledCount, "" + maxIndex);
            filledCount++;
        }
    }

    private void showEditDialog(int fieldId, String oldValue) {
        FieldInfo info = ShelfSettings.columnInfo(fieldId);
        String value = oldValue == null ? "" : oldValue;
        CopyProgress result = new CopyProgress(fieldId, 10136, value, callbackHandler);
        String defaultTitle = LanguageStrings.getStringById(this, Strings.editValueTitle);
        // Type 31 fields get a period title for the main value and a separate title for the sign
        // value.
        String title = info.type == 31
                ? fieldId == info.kind ? LanguageStrings.getStringById(this, Strings.periodTitle) : LanguageStrings.getStringById(this, Strings.periodSignTitle)
                : defaultTitle;
        // Code 10136 handles the entered value in handleResult.
        dialog = UiUtils.showTextInputDialog(this, 2, ShelfSettings.allNumberInputs, title, null, result);
    }

    // Inserts copyRange copies of the item, optionally incrementing title and code, and copies the images.
    private void copyRange(CopyProgress copyProgress, CopyProgress progress, int copyRange, String shelf,
            boolean incrementTitle, boolean incrementCode, String[] parsedTitle, String codeField, String barcodeField,
            String codeOld) {
        try {
            DebugLog.logInfo("ITEM EDIT", "copy range *" + copyRange + " " + incrementCode + ":" + codeOld + " "
                    + incrementTitle + ":" + parsedTitle[0] + ":" + parsedTitle[1]);
            // The id stays 0 until the first insert succeeds.
            copyProgress.id = 0L;
            progress.max = copyRange;
            String code = codeOld;
            int i = 0;
            while (i < copyRange) {
                // A null progressDialog, set by onPause or when the copy ends, stops the loop by
                // throwing, and the catch reports the failure.
                if (progressDialog == null) {
                    throw new Exception("copy cancelled");
                }
                i++;
                progress.progress = i;
                // Each completion reports the new count to the progress dialog through code 10208.
                progress.complete();
                // Values are read from the views again for every copy; the added value is not
                // copied.
                ContentValues insertValues = collectValues(false);
                insertValues.remove("added");
                // Adds the code count that ShelfDialogs computes for the shelf and the
                // scanDuplicates setting.
                ShelfDialogs.appendCodeCountForColumn(this, getContentResolver(), insertValues, ShelfSettings.scanDuplicates, shelf);
                DebugLog.logInfo("ITEM EDIT",
                        "copy range - update barcode " + barcodeField + " = " + insertValues.getAsString(barcodeField));
                // parsedTitle[1] and code carry over between iterations, so each copy applies
                // TitleParser.incrementNumberPrefix to the previous copy's value, not to the original.
                if (incrementTitle) {
                    parsedTitle[1] = TitleParser.incrementNumberPrefix(parsedTitle[1]);
                    insertValues.remove("_title");
                    insertValues.put("_title", parsedTitle[0] + parsedTitle[1]);
                }
                if (incrementCode) {
                    code = TitleParser.incrementNumberPrefix(code);
                    insertValues.remove(codeField);
                    insertValues.put(codeField, code);
                }
                // Id 0 on the item uri inserts a new item.
                Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0L);
                Uri uriResult = getContentResolver().insert(uri, insertValues);
                long newItemId;
                if (uriResult != null) {
                    newItemId = ContentUris.parseId(uriResult);
                } else {
                    newItemId = 0L;
                }
                // A missing or non-positive id aborts the remaining copies.
                if (newItemId <= 0L) {
                    throw new Exception("failed to save data");
                }
                // After each insert the id holds the newest copy, so a later failure still lets
                // onLookupFailed switch to the last copy that worked.
                copyProgress.id = newItemId;
                // Both image slots are copied from the original item's files.
                FileHelper2.copyImage(imageFileName(itemId, 0L), imageFileName(newItemId, 0L));
                FileHelper2.copyImage(imageFileName(itemId, 1L), imageFileName(newItemId, 1L));
            }
            // choice 1 marks success and 0 failure; completion with code 10142 ends in
            // onLookupFailed.
            copyProgress.choice = 1;
            copyProgress.result = "";
        } catch (Exception e) {
            DebugLog.logError("Copy Range", "failed: " + e.getMessage());
            copyProgress.choice = 0;
            copyProgress.result = e.getMessage();
        }
        copyProgress.complete();
    }

    // Adds a switch field to the switch group.
    private void addSwitchRow(FieldInfo info, View layout) {
        ViewGroup group = (ViewGroup) getLayoutInflater().inflate(Layouts.editSwitchRow, null);
        CompoundButton checkField = (CompoundButton) group.findViewById(ViewIds.rowSwitch);
        View emojiView = group.findViewById(ViewIds.rowEmojiIcon);
        checkField.setText(info.label);
        // A tap goes through itemedit_select_clicked, which for type 3 updates the icon and the
        // viewed date.
        checkField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShelfItemEdit.this.itemedit_select_clicked(v);
            }
        });
        // Row index 0 because a switch holds exactly one value.
        viewBindings.put(checkField, new FieldBinding(checkField, info.kind, 0));
        if (useFlowLayout) {
            ((FlowLayout) layout).addView(group);
        } else {
            nextTableRow(info.label, (TableLayout) layout).addView(group);
        }
        RowManager row = new RowManager(info, info.kind, 0, group, checkField, group, null);
        // A switch row has one fixed value, so count is set directly instead of through
        // addRowView.
        row.count = 1;
        row.checkIcon = emojiView;
        rowList.add(row);
        fieldRows.put(info.kind, row);
        row.views.add(checkField);
        // Hidden switches also count as not visible for updateHeaderVisibility.
        row.rowView.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
        DebugLog.logDebug("INIT FIELD", "SWITCH " + info.kind + " = " + info.label);
    }

    private void showColorPicker(int posFieldId) {
        // Field 20 stores the pair as background then text color, the order bindFieldValue reads
        // for type 6.
        int[] picked = TitleParser.parseIntPair(getFieldText(20));
        CopyProgress result = new CopyProgress(posFieldId, 10175, "", callbackHandler);
        // Code 10175 writes the two picked colors back to field 20.
        dialog = UiUtils.showColorPickerDialog(this, LanguageStrings.getStringById(this, Strings.colorPickerTitle), null, result, picked[1], picked[0],
                ShelfSettings.columnColors);
    }

    // Saves on a background thread; on success completes the given callback or closes the screen.
    private void saveInBackground(ContentValues values, String itemTitle, String code, String imageFileA,
            String imageFileB, CopyProgress result) {
        String errorMessage;
        try {
            // Runs on the save thread; with a callback, completing it replaces closing the screen.
            if (saveValues(values, itemTitle, code, imageFileA, imageFileB)) {
                if (result != null) {
                    result.complete();
                } else {
                    finishOnUi();
                }
                return;
            }
            // A failure without an exception shows the plain failure text.
            errorMessage = "";
        } catch (Exception e) {
            DebugLog.logDebug("Save Error", e.toString());
            errorMessage = ": " + e.getMessage();
        }
        final String message = errorMessage;
        // Toasts and dialog calls are posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShelfItemEdit.this.dismissProgress();
                UiUtils.showToast(ShelfItemEdit.this.self,
                        LanguageStrings.getStringById(ShelfItemEdit.this.self, Strings.saveFailed) + message);
            }
        });
    }

    private void bindEditRow(RowManager row) {
        ViewGroup group = row.settings.hasSign()
                ? row.settings.dirty ? (ViewGroup) getLayoutInflater().inflate(Layouts.editRowSignAlt, null)
                : (ViewGroup) getLayoutInflater().inflate(Layouts.editRowSign, null)
                : (ViewGroup) getLayoutInflater().inflate(Layouts.editRow, null);
        EditText editText = (EditText) group.findViewById(ViewIds.rowEditText);
        EditText editText2 = (EditText) group.findViewById(ViewIds.rowEditText2);
        View valueView = group.findViewById(ViewIds.rowRemoveIcon);
        ImageView imageView = (ImageView) group.findViewById(ViewIds.rowEmojiIcon);
        // Type 13 rows become multi-line edits that grow and scroll.
        if (row.settings.type == 13) {
            editText.setSingleLine(false);
            editText.setMinLines(1);
            editText.setVerticalScrollBarEnabled(true);
            editText.setGravity(Gravity.NO_GRAVITY);
        }
        if (row.settings.type == 1) {
            // dates are picked, not typed
            editText.setClickable(true);
            editText.setFocusable(false);
            editText.setCursorVisible(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShelfItemEdit.this.itemedit_select_clicked(v);
                }
            });
        }
        // Index -1 appends the row's views and registers them.
        row.addViews(-1, editText, editText2, null, group, valueView, imageView, viewBindings);
    }

    // Shows a whole/fraction number picker for a decimal field.
    private void showNumberPicker(FieldInfo info, View view) {
        final String currentValue = ((EditText) view).getText().toString();
        // Only a dot after position 0 splits the text; ".5" parses as whole.
        int dot = currentValue.indexOf('.');
        int whole;
        int fraction;
        if (dot > 0) {
            whole = StringUtil.parseIntOr(currentValue.substring(0, dot), 0);
            dot++;
            String fractionText = currentValue.substring(dot);
            // One fraction digit is scaled to hundredths: "3.5" gives whole 3 and fraction 50,
            // while "3.05" gives 5.
            fraction = StringUtil.parseIntOr(fractionText.length() == 1 ? fractionText + "0" : fractionText, 0);
        } else {
            whole = StringUtil.parseIntOr(currentValue, 0);
            fraction = 0;
        }
        // Negative parts start the pickers at 0.
        int initWhole = whole < 0 ? 0 : whole;
        int initFraction = fraction < 0 ? 0 : fraction;
        CopyProgress result = new CopyProgress(selectedFieldId, 10119, currentValue, callbackHandler);
        View pickerLayout = getLayoutInflater().inflate(Layouts.doublePickerDialog, null);
        ((TextView) pickerLayout.findViewById(ViewIds.pickerFirstLabel)).setText(LanguageStrings.getStringById(this, Strings.wholePartLabel));
        ((TextView) pickerLayout.findViewById(ViewIds.pickerSecondLabel)).setText(LanguageStrings.getStringById(this, Strings.fractionPartLabel));
        NumberPicker wholePicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerFirst);
        wholePicker.setMinValue(0);
        // The whole part ranges from 0 to 200 and the fraction from 0 to 99.
        wholePicker.setMaxValue(200);
        wholePicker.setValue(initWhole);
        NumberPicker fractionPicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerSecond);
        fractionPicker.setMaxValue(99);
        fractionPicker.setValue(initFraction);
        // The tag keeps the original text.
        pickerLayout.setTag(currentValue);
        final int fieldId = selectedFieldId;
        dialog = UiUtils.showViewDialog(this, LanguageStrings.getStringById(this, Strings.numberPickerTitle), null, result, pickerLayout,
                LanguageStrings.getStringById(this, Strings.clearValueButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Code 10135 reopens the field as a typed edit through showEditDialog,
                        // starting from the current text.
                        Message message = new Message();
                        message.obj = new CopyProgress(fieldId, 10135, currentValue, null);
                        ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                        di.dismiss();
                    }
                });
    }

    private void saveItem(final CopyProgress copyResult) {
        try {
            // Values are read from the views here, before the thread starts. collectValues(true)
            // may also fill the default format into the view, and only the save itself runs on the
            // new thread.
            final ContentValues values = collectValues(true);
            // Title and code are trimmed; the images are passed as their current field values.
            final String itemTitle = getFieldText(2).trim();
            final String code = getFieldText(11).trim();
            final String imageFileA = getFieldText(5);
            final String imageFileB = getFieldText(33);
            showSaveProgress(itemTitle);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ShelfItemEdit.this.saveInBackground(values, itemTitle, code, imageFileA, imageFileB, copyResult);
                }
            }).start();
        } catch (Exception e) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, Strings.saveFailed) + ": " + e.getMessage());
            DebugLog.logDebug("Save Error", e.toString());
        }
    }

    private void bindMultiRow(RowManager row) {
        // Main value, middle value and third edit text, in that order.
        ViewGroup group = (ViewGroup) getLayoutInflater().inflate(Layouts.editRowTriple, null);
        row.addViews(-1, (EditText) group.findViewById(ViewIds.rowEditText), (EditText) group.findViewById(ViewIds.rowEditTextMiddle),
                (EditText) group.findViewById(ViewIds.editTextThird), group, group.findViewById(ViewIds.rowRemoveIcon),
                (ImageView) group.findViewById(ViewIds.rowEmojiIcon), viewBindings);
    }

    // Shows an hours/minutes picker for a duration value.
    private void showDurationPicker(FieldInfo info, View view, String firstLabel, String secondLabel,
            Integer maxHours) {
        final String currentValue = ((EditText) view).getText().toString();
        // A negative parse result starts at 0; for example 90 minutes starts the pickers at 1 and
        // 30.
        int minutes = TitleParser.parseDurationMinutes(currentValue);
        DebugLog.logDebug("item edit", "duration=" + minutes + ", " + currentValue);
        if (minutes < 0) {
            minutes = 0;
        }
        CopyProgress result = new CopyProgress(selectedFieldId, 10119, currentValue, callbackHandler);
        View pickerLayout = getLayoutInflater().inflate(Layouts.doublePickerDialog, null);
        ((TextView) pickerLayout.findViewById(ViewIds.pickerFirstLabel)).setText(firstLabel);
        ((TextView) pickerLayout.findViewById(ViewIds.pickerSecondLabel)).setText(secondLabel);
        NumberPicker hoursPicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerFirst);
        hoursPicker.setMinValue(0);
        // The first picker runs from 0 to maxHours, and minutes from 0 to 59.
        hoursPicker.setMaxValue(maxHours);
        hoursPicker.setValue(minutes / 60);
        NumberPicker minutesPicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerSecond);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minutes % 60);
        // The tag keeps the parsed total in minutes.
        pickerLayout.setTag(Integer.valueOf(minutes));
        final int fieldId = selectedFieldId;
        dialog = UiUtils.showViewDialog(this, LanguageStrings.getStringById(this, Strings.durationPickerTitle), null, result, pickerLayout,
                LanguageStrings.getStringById(this, Strings.clearValueButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        // Code 10135 reopens the field as a typed edit through showEditDialog.
                        Message message = new Message();
                        message.obj = new CopyProgress(fieldId, 10135, currentValue, null);
                        ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                        di.dismiss();
                    }
                });
    }

    // Cancels the running lookup; increasing the search id makes pending results mismatch.
    private void cancelSearch(boolean withWarning, boolean background) {
        dismissProgress();
        // background skips the dialog (used by back and onDestroy), and only the first cancel
        // since the last lookup shows it.
        if (!background && ++cancelCount == 1) {
            showLookupProgress("");
            progressDialog.setMessage(LanguageStrings.getStringById(this, Strings.cancellingLookup));
        }
        // Raising the generation makes handleIsbnLookup drop any result of the cancelled request.
        BookLookup.lookupGeneration += 1L;
        if (withWarning) {
            UiUtils.showToastResource(this, Strings.cancellingLookup);
        }
    }

    // Closes the screen when nothing was edited, otherwise asks whether to save.
    private void saveOrConfirm() {
        boolean unchanged = false;
        // Collected with false, so the default format is not filled in and cannot count as an
        // edit.
        ContentValues testValues = collectValues(false);
        if (imageChanged) {
            DebugLog.logDebug("Edit", "edited by image");
        } else if (savedValues != null && savedValues.size() != testValues.size()) {
            DebugLog.logDebug("Edit", "edited by size " + savedValues.size() + " != " + testValues.size());
        } else {
            unchanged = true;
            if (savedValues != null) {
                // Otherwise every saved key must exist with the same text form.
                for (Map.Entry<String, Object> entry : savedValues.valueSet()) {
                    String key = entry.getKey();
                    if (!testValues.containsKey(key)) {
                        DebugLog.logDebug("Edit", "edited by new data " + key + ": " + entry.getValue().toString());
                        unchanged = false;
                        break;
                    }
                    if (!testValues.get(key).toString().equals(entry.getValue().toString())) {
                        DebugLog.logDebug("Edit", "edited by changed data " + key + ": " + entry.getValue().toString()
                                + " != " + testValues.get(key).toString());
                        unchanged = false;
                        break;
                    }
                }
            }
        }
        if (unchanged) {
            finishOnUi();
            return;
        }
        // Code 10248 maps choice 1 to closing without saving and choice 2 to saveItem.
        CopyProgress cancelCopy = new CopyProgress(0L, 10248, "", callbackHandler);
        dialog = UiUtils.showOkCancelDialogWithNeutral(this, LanguageStrings.getStringById(this, Strings.unsavedChangesTitle), LanguageStrings.getStringById(this, Strings.unsavedChangesMessage), cancelCopy,
                LanguageStrings.getStringById(this, Strings.discardButton), LanguageStrings.getStringById(this, Strings.saveButton), 2, null);
    }

    private void showHoursPicker(FieldInfo info, View view) {
        // Hours run from 0 to 500, with minutes as the second picker.
        showDurationPicker(info, view, LanguageStrings.getStringById(this, Strings.hoursLabel), LanguageStrings.getStringById(this, Strings.minutesLabel), 500);
    }

    // After the settings screen: adds new fields in place, or restarts the activity when existing fields changed.
    private void reloadFieldsIfChanged() {
        updateKeepScreenOn();
        // Reads the settings' current field order and compares it with the one the rows were built
        // from.
        String[] newIds = ShelfSettings.fieldOrder;
        int[] types = new int[newIds.length];
        int[] levels = new int[newIds.length];
        // Fewer fields than before always restarts.
        boolean restart = newIds.length < fieldIds.length;
        int firstNew = -1;
        for (int i = 0; i < newIds.length; i++) {
            FieldInfo info = ShelfSettings.columnInfoFromText(newIds[i]);
            types[i] = info.type;
            levels[i] = info.level;
            if (i < fieldIds.length) {
                // A different field at the same position, or a changed type or level, restarts the
                // activity.
                if (!fieldIds[i].equalsIgnoreCase("" + info.kind) || info.type != fieldTypes[i]
                        || info.level != fieldLevels[i]) {
                    restart = true;
                    break;
                }
            } else if (firstNew < 0) {
                firstNew = i;
            }
        }
        if (!restart) {
            fieldIds = newIds;
            fieldTypes = types;
            fieldLevels = levels;
            // Only fields appended at the end are added in place, each as a new row.
            if (firstNew > 0) {
                for (; firstNew < newIds.length; firstNew++) {
                    addFieldRow(ShelfSettings.columnInfoFromText(newIds[firstNew]));
                }
            }
            applyFieldLabels();
            updateHeaderVisibility();
            updateKeepScreenOn();
            // Field 22's kind is re-bound with its own text, which runs it through
            // bindFieldValue's formatting again.
            int monthField = ShelfSettings.columnInfo(22).kind;
            setField(monthField, 0, getFieldText(monthField));
            return;
        }
        DebugLog.logInfo("ITEM EDIT", "Restart Instance");
        // Recreating the activity rebuilds all rows from the new settings.
        ThemeUtils.recreateActivity(this);
    }

    private String formatPickedValue(int fieldId, String value, boolean zeroAsEmpty) {
        FieldInfo info = ShelfSettings.columnInfo(fieldId);
        // With zeroAsEmpty, values made only of zeros become empty: "0" and "000" both clear the
        // field.
        if (zeroAsEmpty && StringUtil.trimAffixes(value, "0").isEmpty()) {
            value = "";
        }
        // Kind 22 values are passed through padLeadingNumber.
        return info.kind == 22 ? TitleParser.padLeadingNumber(value) : value;
    }

    private void showRatingPicker(int fieldId) {
        String value = getFieldText(fieldId);
        // An empty field starts the bar at 0.
        String rating = value == null || value.length() == 0 ? "0" : value;
        View ratingLayout = getLayoutInflater().inflate(Layouts.ratingPicker, null);
        RatingBar bar = (RatingBar) ratingLayout.findViewById(ViewIds.ratingPickerBar);
        bar.setRating(StringUtil.parseFloatOr(rating, 0.0F));
        long id = fieldId;
        // Code 10131 writes the bar's rating to the field; the clear button sends 10170, which
        // writes "0".
        CopyProgress result = new CopyProgress(id, 10131, rating, callbackHandler);
        result.data = bar;
        CopyProgress clearResult = new CopyProgress(id, 10170, "", callbackHandler);
        final Message message = new Message();
        message.obj = clearResult;
        message.setTarget(callbackHandler);
        DialogInterface.OnClickListener clearListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                try {
                    ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                } catch (Exception e) {
                    // clearing is best effort
                }
            }
        };
        dialog = UiUtils.showViewDialog(this, LanguageStrings.getStringById(this, Strings.ratingTitle), null, result, ratingLayout,
                LanguageStrings.getStringById(this, Strings.clearButton), clearListener);
    }

    // Re-reads field settings and updates labels, visibility and hints of all rows.
    private void applyFieldLabels() {
        for (int i = 0; i < rowList.size(); i++) {
            RowManager row = rowList.get(i);
            int fieldId = row.fieldId;
            // Only rows with a non-negative field id are refreshed.
            if (fieldId >= 0) {
                FieldInfo info = ShelfSettings.columnInfo(fieldId);
                // Each row gets the latest field settings from ShelfSettings.
                row.settings = info;
                View label = row.labelView;
                if (label != null) {
                    ((TextView) label).setText(info.label);
                }
                View switchView = row.labelView;
                // A switch row shows its label on the switch, and its icon is refreshed from the
                // checked state.
                if (switchView instanceof CompoundButton) {
                    ((CompoundButton) switchView).setText(info.label);
                    updateCheckIcon(((CompoundButton) row.labelView).isChecked() ? 1 : 0, row);
                }
                ViewGroup rowView = row.rowView;
                if (rowView != null) {
                    rowView.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
                }
                // Each value row uses the field label as its hint.
                for (int r = 0; r < row.count; r++) {
                    View view = row.views.get(r);
                    if (view != null && view instanceof EditText) {
                        ((EditText) view).setHint(info.label);
                    }
                }
                // Field 17 rows show 8 lines when ShelfSettings.largeDescription is set, otherwise 1.
                if (info.kind == 17) {
                    for (int r = 0; r < row.count; r++) {
                        ((TextView) row.views.get(r)).setMinLines(ShelfSettings.largeDescription ? 8 : 1);
                    }
                }
            }
        }
    }

    private void clearSelectedValue() {
        View view = selectedView;
        // Clearing acts only while a value list cursor exists.
        if (view != null && searchCursor != null) {
            try {
                ((TextView) view).setText("");
            } catch (Exception e) {
                UiUtils.showToast(this, "Update value failed: " + e.getMessage());
            }
        }
    }

    private void startSearchPopup(FieldInfo info, View invokeButton, String searchPopupPrefix) {
        RowManager row = fieldRows.get(info.kind);
        List<String> modifiedValues = new ArrayList<>();
        // The popup receives the non-blank values already on the item.
        for (int r = 0; r < row.count; r++) {
            String value = getFieldValue(row.fieldId, r);
            if (!StringUtil.isBlank(value)) {
                modifiedValues.add(value);
            }
        }
        try {
            Intent intent = new Intent(this, ShelfItemSearchPopupSelect.class);
            intent.putExtra("query", searchPopupPrefix);
            intent.putExtra("column_id", info.kind);
            intent.putExtra("modified", StringUtil.toStringArray(modifiedValues));
            // Code 10333 returns the picks to handleActivityResult, which adds them through
            // addSearchValues.
            startActivityForResult(intent, 10333);
        } catch (Exception e) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.openFailed) + ": " + e.getMessage());
        }
    }

    // Applies the item picked from the value list to the selected field.
    private void applySelectedItem(int index) {
        if (selectedView != null) {
            Cursor current = searchCursor;
            // A negative index, from no pick or a cancel, changes nothing.
            if (current != null && index >= 0) {
                try {
                    current.moveToPosition(index);
                    String name = searchCursor.getString(searchCursor.getColumnIndex("_title"));
                    if (name == null) {
                        name = "";
                    }
                    // Names equal to ShelfSettings.searchLabel or ShelfSettings.unshelvedLabel are written as empty.
                    if (name.equalsIgnoreCase(ShelfSettings.searchLabel)) {
                        name = "";
                    }
                    String text = !name.equalsIgnoreCase(ShelfSettings.unshelvedLabel) ? name : "";
                    ((TextView) selectedView).setText(text);
                } catch (Exception e) {
                    UiUtils.showToast(this, "Update value failed: " + e.getMessage());
                }
            }
        }
    }

    // Saves the current values as a new item with the given title and switches to it.
    private void copyItemAs(String newTitle) {
        if (newTitle != null && newTitle.trim().length() != 0) {
            DebugLog.logInfo("ITEM EDIT", "copy");
            ContentValues insertValues = collectValues(false);
            // The added value is left out, and the new title replaces the current one.
            insertValues.remove("added");
            insertValues.remove("_title");
            insertValues.put("_title", newTitle.trim());
            // Field 1 supplies the shelf for the code count.
            ShelfDialogs.appendCodeCountForColumn(this, getContentResolver(), insertValues, ShelfSettings.scanDuplicates, getFieldText(1));
            Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0L);
            Uri uriResult = getContentResolver().insert(uri, insertValues);
            long newItemId;
            if (uriResult != null) {
                newItemId = ContentUris.parseId(uriResult);
            } else {
                newItemId = 0L;
            }
            if (newItemId > 0L) {
                FileHelper2.copyImage(imageFileName(itemId, 0L), imageFileName(newItemId, 0L));
                FileHelper2.copyImage(imageFileName(itemId, 1L), imageFileName(newItemId, 1L));
                UiUtils.showToast(self, LanguageStrings.getStringById(this, Strings.itemCopiedPrefix) + " " + newTitle);
                // setItemId switches the screen to the copy and reloads its values.
                setItemId(newItemId);
            } else {
                UiUtils.showToast(self, LanguageStrings.getStringById(this, Strings.itemCopyFailedPrefix) + " " + newTitle);
            }
        }
    }

    private void showMinutesPicker(FieldInfo info, View view) {
        // Minutes run from 0 to 300, with seconds as the second picker.
        showDurationPicker(info, view, LanguageStrings.getStringById(this, Strings.minutesLabel), LanguageStrings.getStringById(this, Strings.secondsLabel), 300);
    }

    // Records size and modification time of an item image in the local database.
    private void updateImageStats(long imageItemId, int imageType, boolean isChanged) {
        ItemDatabase itemDb = new ItemDatabase(this);
        try {
            // Only an existing image file is recorded, with its length and modification time.
            StorageFile file = FileHelper.openChild(FileHelper.imagesPath, imageFileName(imageItemId, imageType));
            if (file.exists()) {
                itemDb.setImageTimestamp(imageItemId, file.length(), file.lastModified(), isChanged);
            }
        } catch (Exception e) {
            // stats are optional
        } finally {
            // The database is closed even when reading the file fails.
            itemDb.close();
        }
    }

    // Reads count and increment options from the copy dialog and runs the range copy in the background.
    private void copyRangeFromDialog(WeakReference<View> reference) {
        // A dialog view that is gone or was collected starts no copy.
        if (reference == null) {
            return;
        }
        View view = reference.get();
        if (view == null) {
            return;
        }
        try {
            final int copyCount = ((NumberPicker) view.findViewById(ViewIds.pickerFirst)).getValue();
            final boolean incrementTitle = ((CompoundButton) view.findViewById(ViewIds.copyIncrementTitle)).isChecked();
            final boolean incrementCode = ((CompoundButton) view.findViewById(ViewIds.copyIncrementCode)).isChecked();
            // progressDialog is cleared after the dialogs are dismissed, and showCopyProgress then
            // installs a new dialog.
            dismissDialogs();
            progressDialog = null;
            showCopyProgress(LanguageStrings.getStringById(this, Strings.copiesTitle));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits 1.5 seconds on the new thread before the copy starts.
                    StringUtil.sleepQuietly(1500L);
                    ShelfItemEdit.this.copyRangeThread(copyCount, incrementTitle, incrementCode);
                }
            }).start();
        } catch (Exception e) {
            DebugLog.logError("ITEM EDIT", "Copy Range (view) failed: " + e.getMessage());
            // A failure to read the dialog is reported as a failed copy.
            onLookupFailed(false, 0L);
        }
    }

    // Shows a two-number picker for a volume/part range value.
    private void showPeriodPicker(FieldInfo info, View view) {
        Object tag = view.getTag();
        String initTime = "";
        // The view's tag holds the number part; an absent tag reads as empty.
        final String currentRange = (tag == null ? "" : tag).toString();
        int first = TitleParser.parseVolumeNumber(currentRange, true);
        int second = TitleParser.parseVolumeNumber(currentRange, false);
        CopyProgress result = new CopyProgress(selectedFieldId, 10119, currentRange, callbackHandler);
        View pickerLayout = getLayoutInflater().inflate(Layouts.doublePickerDialog, null);
        ((TextView) pickerLayout.findViewById(ViewIds.pickerFirstLabel)).setText(LanguageStrings.getStringById(this, Strings.rangeFirstLabel));
        ((TextView) pickerLayout.findViewById(ViewIds.pickerSecondLabel)).setText(LanguageStrings.getStringById(this, Strings.rangeSecondLabel));
        NumberPicker firstPicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerFirst);
        firstPicker.setMinValue(0);
        // The first number ranges from 0 to 20 and the second from 0 to 100.
        firstPicker.setMaxValue(20);
        firstPicker.setValue(first);
        NumberPicker secondPicker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerSecond);
        secondPicker.setMaxValue(100);
        secondPicker.setValue(second);
        RowManager row = fieldRows.get(Math.abs(info.kind));
        int subIndex = selectedSubIndex;
        // The selected row's text, used as display text when the result is formatted in
        // handleResult.
        if (subIndex >= 0 && subIndex < row.views.size()) {
            View multiItem = row.views.get(selectedSubIndex);
            if (multiItem != null) {
                initTime = ((EditText) multiItem).getText().toString();
            }
        }
        pickerLayout.setTag(initTime);
        final int fieldId = selectedFieldId;
        dialog = UiUtils.showViewDialog(this, LanguageStrings.getStringById(this, Strings.rangePickerTitle), null, result, pickerLayout,
                LanguageStrings.getStringById(this, Strings.clearValueButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Message message = new Message();
                        // Code 10135 reopens the field as a typed edit through showEditDialog.
                        message.obj = new CopyProgress(fieldId, 10135, currentRange, null);
                        ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                        di.dismiss();
                    }
                });
    }

    private void updateKeepScreenOn() {
        // Applies the current keep-screen-on setting in both directions.
        if (AppPrefs.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // Collects the copy parameters and runs the range copy.
    private void copyRangeThread(int copyCount, boolean incrementTitle, boolean incrementCode) {
        try {
            // The code value comes from the sign field of column 10.
            int codeFieldId = ShelfSettings.columnInfo(10).getSign();
            final String shelf = getFieldText(1);
            // Column aliases are the keys the collected values use for the code and barcode.
            final String codeField = ColumnKeys.resultNumAlias(10, 1);
            final String barcodeField = ColumnKeys.resultColumnAlias(11, 1);
            final String[] parsedTitle = TitleParser.splitTrailingNumber(getFieldText(2));
            // The title increments only when TitleParser.splitTrailingNumber yields a non-empty second part, and the
            // code only when it is non-empty.
            boolean titleIncrement = StringUtil.isBlank(parsedTitle[1]) ? false : incrementTitle;
            final String codeOld = getFieldText(codeFieldId);
            boolean codeIncrement = StringUtil.isBlank(codeOld) ? false : incrementCode;
            final CopyProgress copyProgress = new CopyProgress(0L, 10142, "", callbackHandler);
            final CopyProgress progress = new CopyProgress(0L, 10208, "", callbackHandler);
            final boolean randomizeTitle = titleIncrement;
            final boolean randomizeCode = codeIncrement;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Passes the adjusted flags, not the dialog's raw choices.
                    ShelfItemEdit.this.copyRange(copyProgress, progress, copyCount, shelf, randomizeTitle,
                            randomizeCode, parsedTitle, codeField, barcodeField, codeOld);
                }
            };
            // run() executes the task on the calling thread, which here is the thread started by
            // copyRangeFromDialog.
            new Thread(task).run();
        } catch (Exception e) {
            DebugLog.logError("ITEM EDIT", "Copy Range failed: " + e.getMessage());
            onLookupFailed(false, 0L);
        }
    }

    private void showItemImageDialog() {
        // Code 10232 with choice 1 saves the slot's current value again through saveImageFrom.
        dialog = ShelfDialogs.confirmNetworkForAction(this, callbackHandler, 10232, false);
    }

    private void applyHelpTexts() {
        int emptyText = Strings.editEmptyText;
        // Each call sets a view's text or hint from LanguageStrings; a 0 leaves that part
        // unchanged.
        LanguageStrings.setActivityText(this, android.R.id.empty, emptyText, 0);
        LanguageStrings.setActivityText(this, ViewIds.editEmptyText, emptyText, 0);
        LanguageStrings.setActivityText(this, ViewIds.editCoverLabel, Strings.coverImageLabel, 0);
        int durationHelp = Strings.durationHelp;
        LanguageStrings.setActivityText(this, ViewIds.editDateLabel, durationHelp, 0);
        LanguageStrings.setActivityText(this, ViewIds.editDateValue, 0, durationHelp);
        LanguageStrings.setActivityText(this, ViewIds.editColorLabel, Strings.colorLabel, 0);
        int langHelp = Strings.dateHelp;
        LanguageStrings.setActivityText(this, ViewIds.editDate2Label, langHelp, 0);
        LanguageStrings.setActivityText(this, ViewIds.editDate2Value, 0, langHelp);
        LanguageStrings.setActivityText(this, ViewIds.editSequenceLabel, Strings.sequenceLabel, 0);
        LanguageStrings.setActivityText(this, ViewIds.editSequenceValue, 0, Strings.sequenceHint);
        int colorHelp = Strings.ratingHelp;
        LanguageStrings.setActivityText(this, ViewIds.editRatingLabel, colorHelp, 0);
        LanguageStrings.setActivityText(this, ViewIds.editRatingValue, 0, colorHelp);
        LanguageStrings.setActivityText(this, ViewIds.editImageHelpText, Strings.imageTapHelp, 0);
    }

    private void clearImageField(int imageIdx) {
        // Stores "deleted", which applyImageDrawable treats like an empty value.
        saveImageFrom("deleted", imageIdx);
    }

    private void launchScannerAction() {
        // Code 10105 later reaches handleResult as code 10172 with this id.
        ScannerHelper.launchScanner(this, callbackHandler, 10105);
    }

    // Hides the switch group when none of its switches is visible.
    private void updateHeaderVisibility() {
        if (headerViews == null) {
            return;
        }
        int visibleCount = 0;
        // Counts visible switches in the flow layout, or in every row of the table.
        if (useFlowLayout) {
            FlowLayout flowLayout = (FlowLayout) switchLayout;
            for (int i = 0; i < flowLayout.getChildCount(); i++) {
                if (flowLayout.getChildAt(i).getVisibility() == View.VISIBLE) {
                    visibleCount++;
                }
            }
        } else {
            TableLayout tableLayout = (TableLayout) switchLayout;
            for (int i = 0; i < tableLayout.getChildCount(); i++) {
                TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
                for (int c = 0; c < tableRow.getChildCount(); c++) {
                    if (tableRow.getChildAt(c).getVisibility() == View.VISIBLE) {
                        visibleCount++;
                    }
                }
            }
        }
        // The whole group hides when no switch is visible.
        headerViews[0].setVisibility(visibleCount == 0 ? View.GONE : View.VISIBLE);
    }

    private void deleteItem() {
        // An unsaved item has nothing to delete, so the screen just closes.
        if (itemId == 0L) {
            finishOnUi();
            return;
        }
        String title = getFieldText(2);
        Uri data = getIntent().getData();
        // Deletes through the intent's data uri; only exactly one deleted row counts as success.
        if (getContentResolver().delete(data, null, null) == 1) {
            // The id is reset, so nothing later treats the item as stored.
            itemId = 0L;
            UiUtils.showToast(self, LanguageStrings.getStringById(this, Strings.itemDeletedPrefix) + " " + title);
            finishOnUi();
        } else {
            UiUtils.showToast(self, LanguageStrings.getStringById(this, Strings.itemDeleteFailedPrefix) + " " + title);
        }
    }

    private void showSafPicker() {
        String message = LanguageStrings.getStringById(this, Strings.safPickerMessage);
        String notAgain = LanguageStrings.getStringById(this, Strings.dontAskAgainLabel);
        View view = getLayoutInflater().inflate(Layouts.safPickerDialog, null);
        // Code 10126 handles the result like a gallery pick; the preference key stores the
        // do-not-ask choice.
        SafStorage.instance.showOpenDocumentDialog(this, ShelfSettings.prefs(this), 10126, null, view, LanguageStrings.getStringById(this, Strings.chooseImageTitle), message,
                notAgain, "pref_not_ask_saf_select_image", "image/*");
    }

    private int indexOfChildId(ViewGroup group, int id) {
        // Returns the first direct child with that id, or -1.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    // Picks an image from the gallery; falls back to the storage access picker.
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // The pick intent is started only when some activity can handle it.
            if (UiUtils.canHandleIntent(this, intent)) {
                startActivityForResult(Intent.createChooser(intent, LanguageStrings.getStringById(this, Strings.chooseImageTitle)), 10126);
                return;
            }
        } catch (Exception e) {
            UiUtils.showLongToast(this, LanguageStrings.getStringById(this, Strings.errorPrefix) + ": " + e.getMessage());
        }
        // Reached when UiUtils.canHandleIntent rejects the pick intent or starting it threw.
        showSafPicker();
    }

    // Ends a range copy: shows the outcome and switches to the last created item.
    private void onLookupFailed(boolean success, long newItemId) {
        // Closes the copy progress and drops the dialog, so a running copy loop stops.
        dismissProgress();
        progressDialog = null;
        // A positive id switches the screen to the last created copy, even after a partial
        // failure.
        if (newItemId > 0L) {
            setItemId(newItemId);
        }
        if (success) {
            // The message loses its trailing colon.
            UiUtils.showToast(this, StringUtil.stripSuffixes(LanguageStrings.getStringById(this, Strings.itemCopiedPrefix).trim(), ":"));
        } else {
            UiUtils.showToast(this, StringUtil.stripSuffixes(LanguageStrings.getStringById(this, Strings.itemCopyFailedPrefix).trim(), ":"));
        }
    }

    // Copies (toClipboard) or shares the field values; mode 0 = code only, 1 = standard fields, 2 = all.
    private void showFieldsInfo(boolean toClipboard, int mode) {
        String title = getFieldText(2);
        String subject = title == null || title.length() == 0 ? getFieldText(11) : title;
        int[] fieldOrder = ShelfSettings.columnOrder;
        String text = "";
        for (int i = 0; i < fieldOrder.length; i++) {
            FieldInfo info = ShelfSettings.columnInfo(fieldOrder[i]);
            // Mode 0 keeps only field 11, mode 1 only kinds below 100, and mode 2 every enabled
            // field.
            if (info.enabled && (mode != 0 || info.kind == 11) && (mode != 1 || info.kind < 100)) {
                RowManager row = fieldRows.get(info.kind);
                if (row == null) {
                    // An enabled field without a row (type 0) is skipped.
                    continue;
                }
                for (int r = 0; r < row.count; r++) {
                    String value = getFieldValue(info.kind, r);
                    // A filled sign value is appended: "Part" with 3 gives "Part #3".
                    if (value != null && value.length() > 0 && info.hasSign()) {
                        String extra = getFieldValue(info.getSign(), r);
                        if (extra != null && extra.length() > 0) {
                            value = value + " #" + extra;
                        }
                    }
                    if (value != null && value.length() > 0) {
                        if (mode == 0) {
                            // Mode 0 keeps the last non-empty code row, without a label.
                            text = value;
                        } else {
                            // Fields with a level number their rows, for example "Author.1: X" on
                            // its own line.
                            text = text + info.label + (info.level > 0 ? "." + (r + 1) : "") + ": " + value + "\n";
                        }
                    }
                }
            }
        }
        // Nothing is copied or shared when every field is empty.
        if (text.length() == 0) {
            return;
        }
        if (toClipboard) {
            UiUtils.copyToClipboard(this, text);
        } else {
            UiUtils.shareText(this, LanguageStrings.getStringById(this, Strings.shareFieldsTitle), text, null, subject,
                    LanguageStrings.getStringById(this, Strings.errorPrefix));
        }
    }

    // Applies the data returned by an online lookup.
    private void handleLookupResult(CopyProgress result) {
        dismissProgress();
        long resultId = result.id;
        long currentId = itemId;
        // An unsaved item (id 0) accepts any result; a saved item only its own.
        if (resultId != currentId && currentId != 0L) {
            DebugLog.logError("LOOKUP DATA RETURN", "callback id mismatch");
            return;
        }
        MatrixCursor cursor = null;
        if (result.result.getClass() == MatrixCursor.class) {
            cursor = (MatrixCursor) result.result;
        }
        String error = result.error;
        if (error != null) {
            UiUtils.showLongToast(this, error == null || error.length() == 0 ? ShelfSettings.noConnectionMessage : error);
            if (cursor.getCount() == 0) {
                return;
            }
        }
        // result.option is the lookup type from startLookup, used here as copyMode.
        restoreCursorValues(cursor, LanguageStrings.getStringById(this, Strings.lookupResultFor).replace("{code}", result.text), result.option);
        String title = getFieldText(2);
        // A title that is empty or only digits, x, dots and dashes takes the query text, such as
        // "9781234567897/Dune".
        if (title == null || title.replaceAll("[0-9x.\\-]", "").length() == 0) {
            setField(2, 0, result.text);
        }
    }

    // Asks for an image url, prefilled with the current one.
    private void openWebsite(int imageIdx) {
        int fieldId;
        if (imageIdx == 0) {
            fieldId = 5;
        } else {
            fieldId = 33;
        }
        String value = getFieldText(fieldId);
        String url = !value.toLowerCase().startsWith("http") && !value.toLowerCase().startsWith("ftp") ? "http://"
                : value;
        // Code 10165 saves the entered address through saveImageFrom for the slot in result.index.
        CopyProgress result = new CopyProgress(fieldId, 10165, url, callbackHandler);
        result.index = imageIdx;
        dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, Strings.imageAddressTitle), null, result);
    }

    // Dumps all row values into a cursor for retaining across configuration changes.
    protected MatrixCursor buildInstanceCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
        for (int i = 0; i < rowList.size(); i++) {
            RowManager row = rowList.get(i);
            int indexValue = 0;
            for (int r = 0; r < row.count; r++) {
                String value = getFieldValue(row.fieldId, r);
                boolean hasValue;
                // A row counts when its value or its extra value is non-empty.
                if (value.toString().length() <= 0) {
                    int extraId = row.extraId;
                    hasValue = extraId > 0 && getFieldValue(extraId, r).length() > 0;
                } else {
                    hasValue = true;
                }
                if (hasValue) {
                    // Filled rows are renumbered from 1 without gaps: "a", "", "b" become rows 1
                    // and 2, with the extra value at the same number.
                    indexValue++;
                    cursor.addRow(new Object[]{Integer.valueOf(row.fieldId), Integer.valueOf(indexValue), value});
                    int extraId = row.extraId;
                    if (extraId != 0) {
                        Object extra = readFieldValueAt(extraId, r);
                        cursor.addRow(new Object[]{Integer.valueOf(row.extraId), Integer.valueOf(indexValue),
                                extra.toString()});
                    }
                }
            }
            // Empty rows pad the cursor up to the row count, so restoreCursorValues clears the
            // rest.
            while (indexValue < row.count) {
                indexValue++;
                cursor.addRow(new Object[]{Integer.valueOf(row.fieldId), Integer.valueOf(indexValue), ""});
                int extraId = row.extraId;
                if (extraId != 0) {
                    cursor.addRow(new Object[]{Integer.valueOf(extraId), Integer.valueOf(indexValue), ""});
                }
            }
        }
        return cursor;
    }

    @Override
    protected boolean handleIntent(Intent data) {
        // The shelf is applied unless it is empty or the unshelved label.
        String shelf = data.getStringExtra("shelf");
        if (shelf != null && shelf.length() > 0 && !shelf.equalsIgnoreCase(ShelfSettings.unshelvedLabel)) {
            // Extras are removed once applied, so handling the same intent again does nothing.
            data.removeExtra("shelf");
            setField(1, 0, shelf);
        }
        String code = data.getStringExtra("code");
        if (code != null && code.length() > 0) {
            data.removeExtra("code");
            setField(11, 0, code);
            // The code also fills the title, and a lookup follows only when ShelfSettings.isNetworkActionAllowed
            // allows it.
            setField(2, 0, code);
            if (ShelfSettings.isNetworkActionAllowed(this)) {
                startLookup(code, null, 0);
            }
        }
        // Returns false in every case.
        return false;
    }

    // Collects the row values as numbered columns (key + index); forSave fills in the default description.
    protected ContentValues collectValues(boolean forSave) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < rowList.size(); i++) {
            RowManager row = rowList.get(i);
            int cnt = 0;
            for (int r = 0; r < row.count; r++) {
                String secondData = "";
                String colData = getFieldValue(row.fieldId, r);
                int extraId = row.extraId;
                if (extraId != 0) {
                    secondData = getFieldValue(extraId, r);
                }
                // With forSave, ShelfSettings.defaultFormat is put into an empty first row of field 13, in the
                // view as well. saveOrConfirm collects with false, so this default alone never
                // counts as an edit.
                if (forSave && row.fieldId == 13 && r == 0 && colData.length() == 0 && ShelfSettings.defaultFormat.length() > 0) {
                    colData = ShelfSettings.defaultFormat;
                    setField(row.fieldId, r, colData);
                }
                // Only filled rows get keys, numbered from 1 without gaps: rows "x", "", "y" give
                // key1=x and key2=y.
                if (colData.length() > 0 || secondData.length() > 0) {
                    cnt++;
                    values.put(row.key + cnt, colData);
                    if (row.extraId != 0) {
                        values.put(row.extraKey + cnt, secondData);
                    }
                }
            }
            // Empty keys pad up to minRows and past maxIndex, so cleared rows overwrite stored
            // values. Example: minRows 1, maxIndex 2 and one filled row add key2 and key3 as
            // empty.
            while (cnt < row.minRows || cnt <= row.maxIndex) {
                cnt++;
                values.put(row.key + cnt, "");
                if (row.extraId != 0) {
                    values.put(row.extraKey + cnt, "");
                }
            }
        }
        return values;
    }

    @Override
    protected boolean handleResult(final CopyProgress result) {
        try {
            // result.id is the field id for field-editing codes; for other codes the info looked
            // up here is not used.
            final FieldInfo info = ShelfSettings.columnInfo((int) result.id);
            int kind = info.kind;
            int code = result.code;
            String emptyValue = "";
            if (code == 10165) {
                saveImageFrom("" + result.result, result.index);
                // The selection is reset after the address is saved.
                selectedView = null;
                selectedFieldId = 0;
                selectedSubIndex = 0;
                return true;
            }
            if (code == 10166) {
                // The site url opens on the UI thread; errors show a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ShelfItemEdit.this.showKeywordsUrl(result);
                        } catch (Exception e) {
                            UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                        }
                    }
                });
                return true;
            }
            if (code == 10236) {
                // Choice 1 is the positive answer to the network question.
                if (result.choice == 1) {
                    showImageSourceMenu(imageIndex);
                }
                return true;
            }
            if (code == 10237) {
                // Choices 0, 1 and 2 search images by code, by title, and by both.
                if (result.choice == 0) {
                    startImageSearch(true, false, imageIndex);
                }
                if (result.choice == 1) {
                    startImageSearch(false, true, imageIndex);
                }
                if (result.choice == 2) {
                    startImageSearch(true, true, imageIndex);
                }
                return true;
            }
            switch (code) {
                case 10115:
                    // Only the positive answer deletes.
                    if (result.choice == 1) {
                        deleteItem();
                    }
                    return true;
                case 10117:
                    // The entered text is the new title.
                    copyItemAs((String) result.result);
                    return true;
                case 10118: {
                    // The confirmed scanned code replaces the current one; a title of only digits
                    // and x or X is replaced too.
                    setField(11, 0, result.text);
                    String title = getFieldText(2);
                    if (title == null || title.replaceAll("[0-9xX]", "").length() == 0) {
                        setField(2, 0, result.text);
                    }
                    showLookupByCode(result.text);
                    return true;
                }
                case 10119:
                    // Applied only while the dialog still belongs to the selected field and view.
                    if (selectedFieldId == result.id && selectedView != null) {
                        WeakReference<View> reference = result.viewRef;
                        if (reference != null) {
                            View view = reference.get();
                            if (view != null) {
                                int type = info.type;
                                if (type == 31) {
                                    // The main value of a type 31 field is rebuilt from both
                                    // numbers and the display text kept in the picker's tag.
                                    if (selectedFieldId == kind) {
                                        String display = view.getTag().toString();
                                        NumberPicker picker = (NumberPicker) view.findViewById(ViewIds.pickerFirst);
                                        String first = picker != null ? "" + picker.getValue() : "";
                                        NumberPicker picker2 = (NumberPicker) view.findViewById(ViewIds.pickerSecond);
                                        String second = picker2 != null ? "" + picker2.getValue() : emptyValue;
                                        setField((int) result.id, selectedSubIndex, TitleParser.formatVolume(first, second, display));
                                    } else {
                                        NumberPicker picker = (NumberPicker) view.findViewById(ViewIds.pickerFirst);
                                        int minutes;
                                        if (picker != null) {
                                            // The sign value becomes total minutes: 1 and 30 give
                                            // 90, while 0 and 0 clear it.
                                            minutes = picker.getValue() * 60;
                                        } else {
                                            minutes = 0;
                                        }
                                        NumberPicker picker2 = (NumberPicker) view.findViewById(ViewIds.pickerSecond);
                                        if (picker2 != null) {
                                            minutes += picker2.getValue();
                                        }
                                        if (minutes <= 0) {
                                            setFieldValue((int) result.id, selectedSubIndex, "");
                                        } else {
                                            setFieldValue((int) result.id, selectedSubIndex, minutes);
                                        }
                                    }
                                } else if (type == 33) {
                                    NumberPicker picker = (NumberPicker) view.findViewById(ViewIds.pickerFirst);
                                    String value;
                                    if (picker != null) {
                                        value = "" + picker.getValue();
                                    } else {
                                        value = "";
                                    }
                                    NumberPicker picker2 = (NumberPicker) view.findViewById(ViewIds.pickerSecond);
                                    if (picker2 != null) {
                                        // Decimal fields become whole.fraction with two fraction
                                        // digits: 3 and 5 give "3.05". "0.00" and "0" clear the
                                        // field.
                                        value = value + "." + StringUtil.padStart("" + picker2.getValue(), "0", 2);
                                    }
                                    String number = !value.isEmpty() && !value.equalsIgnoreCase("0.00")
                                            && !value.equalsIgnoreCase("0") ? value : emptyValue;
                                    setField((int) result.id, selectedSubIndex, number);
                                } else if (type == 32) {
                                    NumberPicker picker = (NumberPicker) view.findViewById(ViewIds.pickerFirst);
                                    String value;
                                    if (picker != null) {
                                        value = "" + picker.getValue();
                                    } else {
                                        value = "";
                                    }
                                    NumberPicker picker2 = (NumberPicker) view.findViewById(ViewIds.pickerSecond);
                                    if (picker2 != null) {
                                        // Duration fields become h:mm. A zero result writes
                                        // nothing and keeps the old value.
                                        value = value + ":" + StringUtil.padStart("" + picker2.getValue(), "0", 2);
                                    }
                                    if (!value.isEmpty() && !value.equalsIgnoreCase("0:00")
                                            && !value.equalsIgnoreCase("0")) {
                                        setField((int) result.id, selectedSubIndex, value);
                                    }
                                } else {
                                    NumberPicker picker = (NumberPicker) view.findViewById(ViewIds.pickerFirst);
                                    if (picker != null) {
                                        // Other fields write the picked number as text.
                                        // formatPickedValue is told to treat zero as empty unless
                                        // ShelfSettings.keepZeros is set.
                                        String value = formatPickedValue(kind, "" + picker.getValue(), !ShelfSettings.keepZeros);
                                        ((TextView) selectedView).setText(value);
                                    }
                                }
                            }
                        }
                    }
                    // Every picker result ends by clearing the selection, applied or not.
                    selectedView = null;
                    selectedFieldId = 0;
                    selectedSubIndex = 0;
                    return true;
                case 10123:
                    // Lookup results arrive off the UI thread and are applied there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShelfItemEdit.this.handleLookupResult(result);
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10127:
                    // Removes the image of the slot recorded in imageIndex.
                    if (result.choice == 1) {
                        clearImageField(imageIndex);
                    }
                    return true;
                case 10130:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShelfItemEdit.this.handleImageLoaded(result);
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10131: {
                    // data holds the RatingBar from showRatingPicker.
                    Object data = result.data;
                    if (data != null) {
                        RatingBar bar = (RatingBar) data;
                        setField((int) result.id, 0, "" + bar.getRating());
                    }
                    return true;
                }
                case 10132:
                    // A non-negative choice starts a refresh with the stored lookup type and mode.
                    if (result.choice >= 0) {
                        final int lookType = result.option;
                        final int mode = result.index;
                        self.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ShelfItemEdit.this.refreshFieldLookup(lookType, mode);
                                } catch (Exception e) {
                                    UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                                }
                            }
                        });
                    }
                    return true;
                case 10133:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShelfItemEdit.this.handleIsbnLookup(result);
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10134:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShelfItemEdit.this.applyIsbnChoice(result);
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10135:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both branches open the typed edit dialog for the selected field
                                // with the previous text.
                                if (info.type == 31) {
                                    ShelfItemEdit edit = ShelfItemEdit.this;
                                    edit.showEditDialog(edit.selectedFieldId, result.text);
                                } else {
                                    ShelfItemEdit edit = ShelfItemEdit.this;
                                    edit.showEditDialog(edit.selectedFieldId, result.text);
                                }
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10136: {
                    String value = "" + result.result;
                    // For type 31, "0" becomes empty. The main field joins the typed value with
                    // the current text of its view, and the sign field sets its extra value.
                    if (info.type == 31) {
                        String picked = emptyValue;
                        if (!value.equalsIgnoreCase("0")) {
                            picked = value;
                        }
                        int fieldId = selectedFieldId;
                        int infoKind = info.kind;
                        if (fieldId == infoKind) {
                            String combined = TitleParser.joinEncodedPair(picked,
                                    ((EditText) fieldRows.get(infoKind).views.get(selectedSubIndex)).getText().toString());
                            setField(selectedFieldId, selectedSubIndex, combined);
                        } else {
                            setFieldValue(fieldId, selectedSubIndex, picked);
                        }
                    } else {
                        // Other fields get the typed value, with zeros kept.
                        String formatted = formatPickedValue(kind, value, false);
                        ((TextView) selectedView).setText(formatted);
                    }
                    selectedView = null;
                    selectedFieldId = 0;
                    selectedSubIndex = 0;
                    return true;
                }
                case 10137:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShelfItemEdit.this.cancelSearch(true, false);
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10142:
                    // Ends a range copy: choice 1 is success, and id is the last created item.
                    onLookupFailed(result.choice == 1, result.id);
                    return true;
                case 10149:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clears the first value of the field in result.id.
                                ShelfItemEdit.this.setField((int) result.id, 0, "");
                            } catch (Exception e) {
                                UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                            }
                        }
                    });
                    return true;
                case 10163: {
                    Object data = result.data;
                    if (data != null) {
                        try {
                            DatePicker picker = (DatePicker) data;
                            Calendar calendar = DateUtil.currentCalendar();
                            // The picked date is formatted with DateUtil.dateOnlyFormat into the
                            // field.
                            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                            String date = DateUtil.dateOnlyFormat.format(calendar.getTime());
                            setField((int) result.id, 0, date);
                        } catch (Exception e) {
                            UiUtils.showToastResource(self, Strings.refreshFieldFailed);
                        }
                    }
                    return true;
                }
                case 10170:
                    // Cleared ratings are stored as "0", not empty.
                    setField((int) result.id, 0, "0");
                    return true;
                case 10172: {
                    int status = ScannerHelper.prepareScanItem(this, result, true);
                    String scanned = result.text;
                    boolean granted = status == 1;
                    // Only results for scan request 10105 are handled: status 1 launches the
                    // scanner, anything else applies the scanned text.
                    if ((int) result.id == 10105) {
                        if (granted) {
                            launchScannerAction();
                        } else {
                            applyScannedCode(scanned);
                        }
                    }
                    return true;
                }
                case 10175: {
                    Object extra = result.extra;
                    if (extra != null) {
                        Object data = result.data;
                        if (data != null) {
                            ColorPickerView picker = (ColorPickerView) data;
                            // extra and data are the two color pickers; their colors are stored as
                            // a pair in field 20.
                            setField(20, 0, TitleParser.formatIntPair(((ColorPickerView) extra).selectedColor, picker.selectedColor));
                        }
                    }
                    return true;
                }
                case 10208: {
                    AlertDialog current = progressDialog;
                    if (current != null) {
                        ProgressDialog copyDialog = (ProgressDialog) current;
                        long max = result.max;
                        // A zero max is shown as 1.
                        copyDialog.setMax((int) (max == 0L ? 1L : max));
                        copyDialog.setProgress((int) result.progress);
                    }
                    return true;
                }
                case 10209:
                    editField((int) result.id);
                    return true;
                case 10210: {
                    String value = "" + result.result;
                    // The text dialog turns "0" into an empty value.
                    String text = !value.equalsIgnoreCase("0") ? value : emptyValue;
                    setField((int) result.id, 0, text);
                    selectedView = null;
                    selectedFieldId = 0;
                    selectedSubIndex = 0;
                    return true;
                }
                case 10212: {
                    final int mode = result.choice;
                    // A negative choice means the menu was dismissed.
                    if (mode >= 0) {
                        final int lookType = result.option;
                        self.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ShelfItemEdit.this.refreshField(lookType, mode);
                                } catch (Exception e) {
                                    UiUtils.showToastResource(ShelfItemEdit.this.self, Strings.refreshFieldFailed);
                                }
                            }
                        });
                    }
                    return true;
                }
                case 10231:
                    if (result.choice == 1) {
                        // A negative index from showStorageProblem opens the lookup type menu;
                        // otherwise the code in text is looked up.
                        if (result.index < 0) {
                            showLookupTypeMenu();
                        } else {
                            startLookup(result.text, null, 0);
                        }
                    }
                    return true;
                case 10232:
                    if (result.choice == 1) {
                        // Saves the slot's current value again through saveImageFrom.
                        saveImageFrom(getFieldText(imageIndex == 0 ? 5 : 33), imageIndex);
                    }
                    return true;
                case 10233:
                    if (result.choice == 0) {
                        showSearchMenu(1);
                    }
                    if (result.choice == 1) {
                        showSearchMenu(0);
                    }
                    if (result.choice == 2) {
                        startCodeLookup();
                    }
                    return true;
                case 10248:
                    // Choice 1 discards the edits and closes, choice 2 saves.
                    if (result.choice == 1) {
                        finishOnUi();
                    }
                    if (result.choice == 2) {
                        saveItem(null);
                    }
                    return true;
                case 10325:
                    if (result.choice == 1) {
                        // The copy dialog's view is read on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ShelfItemEdit.this.copyRangeFromDialog(result.viewRef);
                            }
                        });
                    }
                    return true;
                case 10326:
                case 10327:
                case 10328:
                    ScannerHelper.handleRequestResult(this, callbackHandler, code, result.choice);
                    return true;
                case 10337: {
                    int choice = result.choice;
                    ArrayList<?> fields = (ArrayList<?>) result.data;
                    // A choice outside the field list is ignored.
                    if (choice >= 0 && choice < fields.size()) {
                        int fieldId = (Integer) fields.get(choice);
                        FieldInfo field = ShelfSettings.columnInfo(fieldId);
                        if (result.index == 1) {
                            // Field 25 and type 31 fields are always sorted or renumbered together
                            // with all multi-value fields.
                            if (fieldId != 25 && field.type != 31) {
                                sortFieldRows(fieldId);
                            } else {
                                sortAllFieldRows();
                            }
                        } else if (fieldId != 25 && field.type != 31) {
                            renumberRows(fieldId);
                        } else {
                            renumberAllRows();
                        }
                    }
                    return true;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            UiUtils.showToastResource(self, Strings.refreshFieldFailed);
            e.printStackTrace();
        }
        // Reached for codes not handled here and after an exception.
        return false;
    }

    protected View findFieldView(int fieldId, int index) {
        RowManager row = fieldRows.get(Math.abs(fieldId));
        View view = null;
        if (row == null) {
            return null;
        }
        // An index outside the row count returns null.
        if (index >= 0 && index < row.count) {
            view = row.views.get(index);
            // A sign field id returns the row's second view at that index.
            if (fieldId == row.settings.getSign()) {
                view = row.secondViews.get(index);
            }
        }
        return view;
    }

    @Override
    public Object retainInstanceData() {
        try {
            DebugLog.logDebug("ITEM EDIT", "SAVE DATA");
            ThemeState state = new ThemeState();
            state.id = itemId;
            // The keys match those read back in initFromIntent.
            state.values.put("newImage", imageChanged);
            state.values.put("inSearch", searching);
            state.values.put("cancelSearch", cancelCount);
            state.values.put("imageSubIndex", imageIndex);
            state.values.put("imageEditMd5", imageMd5);
            // The values as a cursor and the saved baseline, read back in that order.
            state.data = new Object[]{buildInstanceCursor(), savedValues};
            return state;
        } catch (Exception e) {
            DebugLog.logError("InstanceData", e.getMessage());
            return null;
        }
    }

    // Fills the fields from lookup data passed in the intent.
    boolean applyLookupIntent(Intent intent, String cursorData) {
        // Mode 2 restores passed-in lookup values without marking images as changed.
        restoreCursorValues(ImageUtils.deserializeCursor(cursorData), null, 2);
        directLookup = true;
        String direct = intent.getStringExtra("_title");
        // The title extra is applied only when the title field is empty; code and shelf extras
        // always replace their fields.
        if (direct != null && direct.length() > 0 && StringUtil.isBlank(getFieldText(2))) {
            DebugLog.logDebug("LOOKUP", "set direct title = " + direct);
            setField(2, 0, direct);
        }
        String directCode = intent.getStringExtra("code");
        if (directCode != null && directCode.length() > 0) {
            DebugLog.logDebug("LOOKUP", "set direct code = " + directCode);
            setField(11, 0, directCode);
        }
        String directShelf = intent.getStringExtra("shelf");
        // The unshelved label is never written as a shelf.
        if (directShelf != null && directShelf.length() > 0 && !directShelf.equalsIgnoreCase(ShelfSettings.unshelvedLabel)) {
            DebugLog.logDebug("LOOKUP", "set direct shelf = " + directShelf);
            setField(1, 0, directShelf);
        }
        return true;
    }

    // Restores retained data or loads the item named by the intent; new items get the default values.
    protected void initFromIntent() {
        try {
            Intent intent = getIntent();
            long itemIndex;
            if (intent != null) {
                Uri data = intent.getData();
                // A data uri matching image uri pattern 12 gives the id; otherwise the _id extra,
                // or 0.
                itemIndex = data != null && ImageContentProvider.imageUriMatcher.match(data) == 12 ? ContentUris.parseId(data)
                        : intent.getLongExtra("_id", 0L);
            } else {
                itemIndex = 0L;
            }
            ThemeState preserved = getRetainedData();
            boolean notLoaded;
            boolean freshLoad;
            // Retained data restores the editing state as it was, without reloading from the
            // provider.
            if (preserved != null && preserved.data != null) {
                DebugLog.logDebug("item edit", "init - restore data");
                itemId = preserved.id;
                imageChanged = (Boolean) preserved.values.get("newImage");
                searching = (Boolean) preserved.values.get("inSearch");
                cancelCount = (Integer) preserved.values.get("cancelSearch");
                imageIndex = (Integer) preserved.values.get("imageSubIndex");
                imageMd5 = (String) preserved.values.get("imageEditMd5");
                Object[] data = (Object[]) preserved.data;
                savedValues = (ContentValues) data[1];
                // Restored with copyMode 2, which keeps the retained image flag.
                restoreCursorValues((MatrixCursor) data[0], null, 2);
                notLoaded = false;
                freshLoad = false;
            } else {
                DebugLog.logDebug("item edit", "init - load data");
                // Working image files left from an earlier session are deleted before a fresh
                // load.
                FileHelper2.deleteImageFile(imageFileName(0L, 0L));
                FileHelper2.deleteImageFile(imageFileName(0L, 1L));
                // notLoaded is true when setItemId found no stored values, which lets the intent
                // extras fill the fields.
                notLoaded = !setItemId(itemIndex);
                // Baseline for the unsaved-changes check.
                savedValues = collectValues(false);
                imageChanged = false;
                freshLoad = true;
            }
            if (itemId == 0L) {
                setTitle(LanguageStrings.getStringById(this, Strings.editNewItemTitle));
                // New items get the default switches from settings, then a new baseline so those
                // defaults do not count as edits.
                if (freshLoad) {
                    if (ShelfSettings.setWanted) {
                        setField(9, 0, "1");
                    }
                    if (ShelfSettings.setOwned) {
                        setField(7, 0, "1");
                    }
                    if (ShelfSettings.setViewed) {
                        setField(8, 0, "1");
                    }
                    savedValues = collectValues(false);
                    // A new item without lookup data in the intent is treated as having a changed
                    // image.
                    imageChanged = !directLookup;
                }
            }
            TextView label = idLabel;
            if (label != null) {
                StringBuilder builder;
                // A new item shows New before the label, a stored one the label with its number.
                if (itemId == 0L) {
                    builder = new StringBuilder();
                    builder.append("New ");
                    builder.append(LanguageStrings.getStringById(this, Strings.editItemLabel));
                } else {
                    builder = new StringBuilder();
                    builder.append(LanguageStrings.getStringById(this, Strings.editItemLabel));
                    builder.append(" # ");
                    builder.append(itemId);
                }
                label.setText(builder.toString());
            }
            // Shelf and code extras are applied only when nothing was loaded.
            if (notLoaded) {
                handleIntent(intent);
            }
            updateKeepScreenOn();
            applyFieldLabels();
        } catch (Exception e) {
            DebugLog.logError("ITEM EDIT", "load error: " + e.getMessage());
            UiUtils.showLongToast(this, e.toString());
            e.printStackTrace();
        }
        DebugLog.logInfo("item edit", "init - ready " + itemId);
    }

    protected boolean setItemId(long newItemId) {
        itemId = newItemId;
        Intent intent = getIntent();
        // The intent's data uri points at the item, and the result stays cancelled.
        intent.setData(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId));
        setResult(RESULT_CANCELED, intent);
        // Field 3 is stamped with today's date before values are loaded.
        setField(3, 0, DateUtil.dateOnlyFormat.format(new Date()));
        String cursorData = intent.getStringExtra("cursor");
        // A cursor extra means lookup data came with the intent; otherwise the stored item is
        // loaded.
        if (StringUtil.isBlank(cursorData)) {
            return loadFromCursor();
        }
        return applyLookupIntent(intent, cursorData);
    }

    protected Object readFieldValueAt(int fieldId, int index) {
        View view = findFieldView(fieldId, index);
        if (view == null) {
            return null;
        }
        return readViewValue(view, fieldId, index);
    }

    // Loads the item's stored values from the content provider.
    protected boolean loadFromCursor() {
        long id = itemId;
        if (id > 0L) {
            // Saved items are added to the recent list.
            FileHelper2.addRecentId(id);
        }
        DebugLog.logDebug("item edit", "init - get cursor");
        if (cursor != null) {
            cursor.close();
        }
        cursor = getContentResolver().query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null,
                null, null);
        DebugLog.logDebug("item edit", "init - bind view");
        if (cursor.moveToFirst()) {
            int[] colIndexes = {cursor.getColumnIndex("column_id"), cursor.getColumnIndex("column_index"),
                    cursor.getColumnIndex("value_numeric"), cursor.getColumnIndex("value_text"),
                    cursor.getColumnIndex("lookup_value_text")};
            do {
                int fieldId = cursor.getInt(colIndexes[0]);
                // Stored indexes start at 1, field rows at 0.
                int subIndex = cursor.getInt(colIndexes[1]) - 1;
                FieldInfo info = ShelfSettings.columnInfo(fieldId);
                int sortMode = info.sortMode;
                // sortMode 2 reads the numeric column, 1 the lookup text, and anything else the
                // plain text.
                if (sortMode == 2) {
                    setField(fieldId, subIndex, cursor.getString(colIndexes[2]));
                } else if (sortMode == 1) {
                    setField(fieldId, subIndex, cursor.getString(colIndexes[4]));
                } else {
                    setField(fieldId, subIndex, cursor.getString(colIndexes[3]));
                }
                if (info.hasSign()) {
                    String extra = "";
                    // A missing numeric value turns into the text "null", which becomes empty
                    // here.
                    String numeric = "" + cursor.getString(colIndexes[2]);
                    if (!numeric.equalsIgnoreCase("null")) {
                        extra = numeric;
                    }
                    setFieldValue(info.getSign(), subIndex, extra);
                }
            } while (cursor.moveToNext());
        }
        // Only when rows were found does the baseline reset, and the method returns true.
        if (cursor.getCount() > 0) {
            savedValues = collectValues(false);
            imageChanged = false;
            return true;
        }
        return false;
    }

    // Reads the value of a field view; date and color fields keep their raw value in the tag.
    protected Object readViewValue(View view, int fieldId, int index) {
        if (view == null) {
            return "";
        }
        FieldInfo info = ShelfSettings.columnInfo(fieldId);
        try {
            int type = info.type;
            // Color fields (type 6) and date fields (type 1) return the raw value kept in the tag.
            if (type != 6 && type != 1) {
                if (type == 32) {
                    String value = ((EditText) view).getText().toString();
                    int minutes = TitleParser.parseDurationMinutes(value);
                    // Durations are normalized to h:mm: if TitleParser yields 90 minutes, "1:30"
                    // is returned; unparsable text is returned as typed.
                    return minutes >= 0
                            ? String.format("%d:%02d", Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60))
                            : value;
                }
                if (type == 31) {
                    // The sign value of a type 31 field is returned as total minutes when it
                    // parses.
                    if (fieldId == info.getSign()) {
                        String value = ((EditText) view).getText().toString();
                        int minutes = TitleParser.parseDurationMinutes(value);
                        return minutes >= 0 ? Integer.valueOf(minutes) : value;
                    }
                    String range = ((EditText) view).getText().toString();
                    Object tag = ((EditText) view).getTag();
                    // A stored number part in the tag is joined with the visible text.
                    return tag != null && tag.toString().length() > 0 ? TitleParser.joinEncodedPair(tag.toString(), range) : range;
                }
                if (view instanceof CompoundButton) {
                    // Switches read as 1 or 0.
                    return ((CompoundButton) view).isChecked() ? 1 : 0;
                }
                if (view instanceof Button) {
                    return ((Button) view).getText().toString();
                }
                if (view instanceof EditText) {
                    return ((EditText) view).getText().toString();
                }
                if (view instanceof RatingBar) {
                    return ((RatingBar) view).getRating();
                }
                if (view instanceof ImageView) {
                    Object tag = ((ImageView) view).getTag();
                    if (tag == null) {
                        return "";
                    }
                    return tag.toString();
                }
                if (view instanceof TextView) {
                    return ((TextView) view).getText().toString();
                }
                // An unknown view type returns null, which getFieldValue turns into "".
                DebugLog.logError("READ ITEM", "Binding Error, not found: " + view.toString());
                return null;
            }
            Object tag = view.getTag();
            if (tag == null) {
                return "";
            }
            return tag.toString();
        } catch (Exception e) {
            DebugLog.logError("READ ITEM", "Binding Error: " + e.getMessage());
            return null;
        }
    }

    protected String getFieldText(int fieldId) {
        return getFieldValue(fieldId, 0);
    }

    protected String getFieldValue(int fieldId, int index) {
        Object value = readFieldValueAt(fieldId, index);
        // Missing views and failed reads give "".
        if (value == null) {
            return "";
        }
        return value.toString();
    }

    // Inserts or updates the item; the title falls back to the code when empty.
    protected boolean saveValues(ContentValues values, String itemTitle, String code, String imageFileA,
            String imageFileB) {
        DebugLog.logInfo("ITEM EDIT", "save");
        try {
            Uri data = getIntent().getData();
            // With cleaning enabled, the title is normalized before saving.
            if (ShelfSettings.usesCleaning()) {
                itemTitle = TitleParser.normalizeTitle(itemTitle);
            }
            // The title wins over the code; code is reused as the name stored as _title.
            if (itemTitle != null && itemTitle.length() != 0) {
                code = itemTitle;
            }
            if (code != null && code.length() != 0) {
                values.put("_title", code);
                if (itemId <= 0L) {
                    // New items are inserted through the intent's data uri, and the new id is
                    // parsed from the returned uri.
                    Uri uri = getContentResolver().insert(data, values);
                    if (uri != null && (itemId = ContentUris.parseId(uri)) > 0L) {
                        finishImageSave(imageFileA, 0);
                        finishImageSave(imageFileB, 1);
                        if (idLabel != null) {
                            // The id label and the intent uri are updated on the UI thread, since
                            // saving runs on another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ShelfItemEdit.this.getIntent().setData(
                                            ContentUris.withAppendedId(ShelfContentProvider.itemUri, ShelfItemEdit.this.itemId));
                                    ShelfItemEdit.this.idLabel.setText(
                                            LanguageStrings.getStringById(ShelfItemEdit.this.self, Strings.editItemLabel) + " # "
                                                    + ShelfItemEdit.this.itemId);
                                }
                            });
                        }
                        return true;
                    }
                } else {
                    // Existing items are updated; image files are finished even when no row
                    // changed.
                    int update = getContentResolver().update(data, values, null, null);
                    finishImageSave(imageFileA, 0);
                    finishImageSave(imageFileB, 1);
                    if (update > 0) {
                        return true;
                    }
                }
                return false;
            }
            // Both title and code empty: nothing is saved, and the toast is shown from this
            // thread.
            UiUtils.showToastFromThread(this, LanguageStrings.getStringById(this, Strings.nothingToSave));
            return false;
        } catch (Exception e) {
            UiUtils.showToastFromThread(this, LanguageStrings.getStringById(this, Strings.saveFailed) + ": " + e.getMessage());
            return false;
        }
    }

    // Sets the value of the extra (linked) view of a row, adding a row when needed.
    protected boolean setFieldValue(int fieldId, int index, Object value) {
        RowManager row = fieldRows.get(Math.abs(fieldId));
        if (row == null) {
            return false;
        }
        // A blank value beyond the rows is ignored. A non-blank one appends a row and goes to the
        // new last row, not to the requested index.
        if (index >= row.count) {
            if (StringUtil.isBlank(value)) {
                return false;
            }
            addRowView(row);
            index = row.count - 1;
        }
        if (index >= 0 && index < row.secondViews.size()) {
            View view = row.secondViews.get(index);
            if (view == null) {
                // A missing view reports success only for indexes above 0.
                return index > 0;
            }
            DebugLog.logDebug("SET VALUE", row.key + " NUM = " + value);
            return bindFieldValue(fieldId, index, view, value, row);
        }
        return index > 0;
    }

    public void addnewrow_clicked(View view) {
        // Add button handler: the row is found through the view's binding.
        RowManager row = findRowHolder(view);
        if (row == null) {
            return;
        }
        addRowView(row);
    }

    public void clear_rating_clicked(View view) {
        // the tag holds the field id
        int fieldId = StringUtil.parseIntOr(view.getTag().toString(), 0);
        if (fieldId > 0) {
            handleResult(new CopyProgress(fieldId, 10170, "", callbackHandler));
        }
    }

    // Shows a value in a field view, formatting it for the field type.
    protected boolean bindFieldValue(int fieldId, int index, View view, Object value, RowManager row) {
        try {
            // Beyond the rows, a non-blank value appends a row and is bound to the new last one.
            if (index >= row.count) {
                if (StringUtil.isBlank(value)) {
                    return false;
                }
                addRowView(row);
                index = row.count - 1;
            }
            if (value != null) {
                // Titles and series names are normalized before display.
                if (fieldId == 2) {
                    value = TitleParser.normalizeTitle(value.toString());
                }
                if (fieldId == 10) {
                    value = TitleParser.normalizeSeriesName(value.toString());
                }
            }
            // For dates the raw value goes into the tag, and the view shows it formatted with the
            // DateUtil.formats pattern selected by AppPrefs.dateFormat.
            if (row.settings.type == 1) {
                // The raw date goes into the tag, and the shown text is reformatted with the
                // DateUtil.formats entry chosen by AppPrefs.dateFormat.
                view.setTag(value.toString());
                value = TitleParser.reformatDate(value.toString(), DateUtil.formats[AppPrefs.dateFormat]);
            }
            if (row.settings.type == 32) {
                int minutes = TitleParser.parseDurationMinutes(value.toString());
                if (minutes >= 0) {
                    value = String.format("%d:%02d", Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60));
                }
            }
            FieldInfo settings = row.settings;
            if (settings.type == 31) {
                if (fieldId == settings.getSign()) {
                    int minutes = TitleParser.parseDurationMinutes(value.toString());
                    if (minutes >= 0) {
                        value = String.format("%d:%02d", Integer.valueOf(minutes / 60), Integer.valueOf(minutes % 60));
                    }
                } else {
                    if (value == null) {
                        value = "";
                    }
                    // A range value is split: the number part goes into the tags and into the
                    // linked view (without leading zeros), and the text part is shown. "0-0"
                    // counts as no number.
                    String mainValue = TitleParser.extractNumberPart(value.toString(), true);
                    value = TitleParser.extractNumberPart(value.toString(), false);
                    if (mainValue.equalsIgnoreCase("0-0")) {
                        mainValue = "";
                    }
                    ((EditText) view).setTag(mainValue);
                    if (index >= 0 && index < row.linkedViews.size()) {
                        View numberEdit = row.linkedViews.get(index);
                        if (numberEdit != null) {
                            ((EditText) numberEdit).setTag(mainValue);
                            ((EditText) numberEdit).setText(TitleParser.stripLeadingZeros(mainValue));
                        }
                    }
                }
            }
            FieldInfo iconSettings = row.settings;
            if (iconSettings.type == 34) {
                if (value == null) {
                    value = "";
                }
                // For link fields the value is also kept in the tag of the link icon.
                if (fieldId != iconSettings.getSign() && index >= 0 && index < row.linkedViews.size()) {
                    View iconView = row.linkedViews.get(index);
                    if (iconView != null) {
                        ((ImageView) iconView).setTag(value);
                    }
                }
            }
            if (row.settings.type == 6) {
                Object colorValue = "";
                if (value != null) {
                    colorValue = value;
                }
                if (colorValue instanceof String) {
                    view.setTag(colorValue.toString());
                    int[] imageColors = TitleParser.parseIntPair(colorValue.toString());
                    int backColor = imageColors[0];
                    // A color of 0 falls back to white background and black text.
                    view.setBackgroundColor(backColor == 0 ? Color.WHITE : backColor);
                    int foreColor = imageColors[1];
                    int textColor = foreColor == 0 ? Color.BLACK : foreColor;
                    ((TextView) view).setTextColor(textColor);
                }
                return true;
            }
            if (fieldId == 22) {
                // Field 22 is shown with its leading number padded.
                String text = TitleParser.padLeadingNumber(value.toString());
                ((EditText) view).setText(text);
                return true;
            }
            if (view instanceof CompoundButton) {
                // Any non-zero number checks the switch; non-numeric text counts as 0.
                int isCheckOn = StringUtil.parseIntOr(value.toString(), 0);
                if (value instanceof String) {
                    ((CompoundButton) view).setChecked(isCheckOn != 0);
                } else {
                    ((CompoundButton) view).setChecked(isCheckOn != 0);
                }
                updateCheckIcon(isCheckOn, row);
                return true;
            }
            if (view instanceof Button) {
                ((Button) view).setText(value.toString());
                return true;
            }
            if (view instanceof EditText) {
                ((EditText) view).setText(value.toString());
                return true;
            }
            if (view instanceof RatingBar) {
                ((RatingBar) view).setRating(StringUtil.parseFloatOr("" + value, 0.0F));
                return true;
            }
            if (view instanceof ImageView) {
                // The value goes into the tag before the load, since the loader and placeholder
                // logic read it there.
                view.setTag(value.toString());
                loadImageView((ImageView) view, fieldId == 33 ? 1 : 0);
                return true;
            }
            ((TextView) view).setText(value.toString());
            return true;
        } catch (Exception e) {
            DebugLog.logError("BIND ITEM", "Binding Error: " + e.getMessage());
            return false;
        }
    }

    // Sets the value of a field row (the extra view when fieldId is the row's extra id), adding a row when needed.
    protected boolean setField(int fieldId, int index, Object value) {
        RowManager row = fieldRows.get(Math.abs(fieldId));
        if (row != null && fieldId != 0) {
            if (index >= row.count) {
                // A blank value beyond the current rows is ignored and adds no row.
                if (StringUtil.isBlank(value)) {
                    return false;
                }
                // maxIndex remembers the highest requested index, and collectValues writes empty
                // keys up to it. The value itself goes to the newly appended last row: count 2 and
                // index 5 set maxIndex 5 and write row 2.
                if (index > row.maxIndex) {
                    row.maxIndex = index;
                }
                addRowView(row);
                index = row.count - 1;
            }
            View view = null;
            // The extra id selects the row's second views, any other id its main views.
            if (fieldId == row.extraId) {
                if (index >= 0 && index < row.secondViews.size()) {
                    view = row.secondViews.get(index);
                }
            } else if (index >= 0 && index < row.views.size()) {
                view = row.views.get(index);
            }
            // A missing view reports success only for indexes above 0.
            if (view == null) {
                return index > 0;
            }
            DebugLog.logDebug("SET VALUE", row.key + " = " + value);
            return bindFieldValue(fieldId, index, view, value, row);
        }
        return false;
    }

    @Override
    public boolean onBackAction() {
        // While a lookup runs, back cancels it without the cancelling dialog and keeps the screen
        // open.
        if (searching) {
            cancelSearch(true, true);
        } else {
            saveOrConfirm();
        }
        return true;
    }

    public void itemedit_direct_clicked(View view) {
        int id = view.getId();
        int coverId = ViewIds.editCoverImage;
        // Any of editCoverImage, editCoverButton or editCoverRow acts on the first image view, and any of
        // editBackImage, editBackButton or editBackRow on the second.
        if (id != coverId && id != ViewIds.editCoverButton && id != ViewIds.editCoverRow) {
            int backId = ViewIds.editBackImage;
            if (id != backId && id != ViewIds.editBackButton && id != ViewIds.editBackRow) {
                if (id == ViewIds.editRatingButton) {
                    showRatingPicker(6);
                    return;
                }
                if (id == ViewIds.editColorButton) {
                    showColorPicker(20);
                }
                return;
            }
            // Simulates a long press on the image, which onCreate registered for the context menu.
            UiUtils.performLongPress(findViewById(backId));
            return;
        }
        UiUtils.performLongPress(findViewById(coverId));
    }

    public void itemedit_menu_click(View view) {
        openOptionsMenu();
    }

    // Opens the picker that fits the field bound to the clicked view.
    public void itemedit_select_clicked(View view) {
        int initValue = 0;
        selectedFieldId = 0;
        selectedSubIndex = 0;
        selectedView = null;
        // Views without a binding are handled as the fixed buttons.
        if (viewBindings.containsKey(view)) {
            FieldBinding binding = viewBindings.get(view);
            selectedView = binding.view;
            int fieldId = selectedFieldId = binding.fieldId;
            selectedSubIndex = binding.index;
            FieldInfo info = ShelfSettings.columnInfo(fieldId);
            int type = info.type;
            // Type 5 values are opened as urls instead of edited.
            if (type == 5) {
                String url = ((TextView) selectedView).getText().toString();
                selectedView = null;
                selectedFieldId = 0;
                selectedSubIndex = 0;
                openUrlSafe(url);
                return;
            }
            if (type == 3) {
                RowManager row = fieldRows.get(selectedFieldId);
                CompoundButton checkField = (CompoundButton) view;
                updateCheckIcon(checkField.isChecked() ? 1 : 0, row);
                selectedView = null;
                selectedFieldId = 0;
                selectedSubIndex = 0;
                // Checking switch kind 8 stamps field 23 with today's date when ShelfSettings.updateViewedDate
                // is set, and unchecking clears field 23.
                if (info.kind == 8 && ShelfSettings.updateViewedDate) {
                    if (checkField.isChecked()) {
                        setField(23, 0, DateUtil.dateOnlyFormat.format(new Date()));
                    } else {
                        setField(23, 0, "");
                    }
                }
                return;
            }
            if (type == 31) {
                if (selectedFieldId == info.getSign()) {
                    // For type 31, the sign field opens the minutes picker and the main field the
                    // range picker.
                    showMinutesPicker(info, selectedView);
                } else {
                    showPeriodPicker(info, selectedView);
                }
                return;
            }
            if (type == 34) {
                UiUtils.hideKeyboard(this);
                String refField = getFieldValue(selectedFieldId, selectedSubIndex);
                // The rowLinkIcon view opens the item named by the value. Other views of the main field
                // open the search popup, and the sign field falls through to the number picker.
                if (view.getId() == ViewIds.rowLinkIcon) {
                    openItemByTitleIfSet(refField);
                    return;
                }
                if (selectedFieldId != info.getSign()) {
                    startSearchPopup(info, view, refField);
                    return;
                }
            }
            int valueType = info.type;
            // Types 32 and 33 use their own pickers; sign fields and sortMode 2 fields fall
            // through to the number picker below.
            if (valueType == 32) {
                showHoursPicker(info, selectedView);
                return;
            }
            if (valueType == 33) {
                showNumberPicker(info, selectedView);
                return;
            }
            // Other fields choose from a value list.
            if (selectedFieldId != info.getSign() && info.sortMode != 2) {
                dialog = buildItemPicker(selectedFieldId);
                return;
            }
            final String currentValue = ((TextView) selectedView).getText().toString();
            final int fieldIdx = selectedFieldId;
            CopyProgress result = new CopyProgress(fieldIdx, 10119, currentValue, callbackHandler);
            View pickerLayout = getLayoutInflater().inflate(Layouts.numberPickerDialog, null);
            ((TextView) pickerLayout.findViewById(ViewIds.pickerFirstLabel)).setText("");
            String title = info.label;
            int kind = info.kind;
            // Kinds below 100 take their title from ShelfSettings.columnTitle.
            if (kind < 100) {
                title = ShelfSettings.columnTitle(this, kind);
            }
            NumberPicker picker = (NumberPicker) pickerLayout.findViewById(ViewIds.pickerFirst);
            picker.setMinValue(0);
            int pickField = selectedFieldId;
            // Field 22 allows up to 9999, field 24 up to 20, and anything else up to 999.
            if (pickField == 22) {
                picker.setMaxValue(9999);
            } else if (pickField == 24) {
                picker.setMaxValue(20);
            } else {
                picker.setMaxValue(999);
            }
            // Non-numeric text starts the picker at 0.
            if (currentValue != null && currentValue.length() > 0) {
                try {
                    initValue = Integer.parseInt(currentValue);
                } catch (Exception e) {
                    // not a number, start at 0
                }
            }
            picker.setValue(initValue);
            result.data = picker;
            String fallbackTitle = LanguageStrings.getStringById(this, Strings.valuePickerTitle);
            dialog = UiUtils.showViewDialog(this, title.length() > 0 ? title : fallbackTitle, null, result, pickerLayout,
                    LanguageStrings.getStringById(this, Strings.clearValueButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            Message message = new Message();
                            // Code 10135 reopens the field as a typed edit through showEditDialog.
                            message.obj = new CopyProgress(fieldIdx, 10135, currentValue, null);
                            ShelfItemEdit.this.callbackHandler.dispatchMessage(message);
                            di.dismiss();
                        }
                    });
            return;
        }
        itemedit_direct_clicked(view);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result is handled later on the UI thread, after super has been called.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShelfItemEdit.this.handleActivityResult(requestCode, resultCode, data);
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Every image action uses imageIndex, which onCreateContextMenu set for the image that was
        // pressed.
        if (itemId == ViewIds.menuImageView) {
            viewSubImage(imageIndex);
            return true;
        }
        if (itemId == ViewIds.menuImageFind) {
            showItemPickerDialog();
            return true;
        }
        if (itemId == ViewIds.menuImageGallery) {
            pickImageFromGallery();
            return true;
        }
        if (itemId == ViewIds.menuImageFile) {
            showSafPicker();
            return true;
        }
        if (itemId == ViewIds.menuImageCamera) {
            startCamera();
            return true;
        }
        if (itemId == ViewIds.menuImageAddress) {
            openWebsite(imageIndex);
            return true;
        }
        if (itemId == ViewIds.menuImageRemove) {
            confirmResetImage(imageIndex);
            return true;
        }
        if (itemId == ViewIds.menuImageCrop) {
            cropSubImage(imageIndex);
            return true;
        }
        if (itemId == ViewIds.menuImageEdit) {
            editSubImage(imageIndex);
            return true;
        }
        if (itemId == ViewIds.menuImageLookup) {
            showItemImageDialog();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // screenName is set before super.onCreate runs.
        screenName = "screen-edit";
        super.onCreate(bundle);
        if (AppPrefs.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(Layouts.itemEdit);
        applyHelpTexts();
        getSupportActionBar().setElevation(0.0F);
        container = (ViewGroup) findViewById(ViewIds.editContainer);
        registerForContextMenu(findViewById(ViewIds.editCoverImage));
        registerForContextMenu(findViewById(ViewIds.editBackImage));
        headerViews = null;
        // Even requested orientations, such as landscape (0), get 6 switches per row; portrait (1)
        // and unspecified (-1) keep 3.
        if ((getRequestedOrientation() & 1) == 0) {
            columnsPerRow = 6;
        }
        UiUtils.hideKeyboard(this);
        // Field ids must be set before initFields, and rows must exist before initFromIntent fills
        // them.
        fieldIds = ShelfSettings.fieldOrder;
        initFields();
        initFromIntent();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        int id = view.getId();
        if (id == ViewIds.editCoverImage) {
            // The slot is recorded before the menu opens, for onContextItemSelected.
            imageIndex = 0;
            menu.setHeaderTitle(getFieldText(2));
            getMenuInflater().inflate(Menus.itemEditImage, menu);
            // Without an image, the crop, edit, lookup and view entries are hidden.
            if (StringUtil.isBlank(getFieldText(5))) {
                menu.findItem(ViewIds.menuImageCrop).setVisible(false);
                menu.findItem(ViewIds.menuImageEdit).setVisible(false);
                menu.findItem(ViewIds.menuImageLookup).setVisible(false);
                menu.findItem(ViewIds.menuImageView).setVisible(false);
            }
            ShelfDialogs.setupMenu(this, menu);
        }
        if (id == ViewIds.editBackImage) {
            imageIndex = 1;
            menu.setHeaderTitle(getFieldText(2));
            getMenuInflater().inflate(Menus.itemEditImage, menu);
            if (StringUtil.isBlank(getFieldText(33))) {
                menu.findItem(ViewIds.menuImageCrop).setVisible(false);
                menu.findItem(ViewIds.menuImageEdit).setVisible(false);
                menu.findItem(ViewIds.menuImageLookup).setVisible(false);
                menu.findItem(ViewIds.menuImageView).setVisible(false);
            }
            ShelfDialogs.setupMenu(this, menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.itemEdit, menu);
        ShelfDialogs.setupMenu(this, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // When the activity finishes, any lookup is cancelled silently, with no dialog or toast.
        if (isFinishing()) {
            cancelCount = 0;
            cancelSearch(false, true);
        }
        // Both cursors are closed before the activity is destroyed.
        if (searchCursor != null) {
            searchCursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == ViewIds.menuFindBy) {
            dialog = ShelfDialogs.chooseFindByField(this, callbackHandler);
            return true;
        }
        if (itemId == ViewIds.menuDone) {
            saveOrConfirm();
            return true;
        }
        if (itemId == ViewIds.menuSave) {
            saveItem(null);
            return true;
        }
        if (itemId == ViewIds.menuEditSettings) {
            ShelfDialogs.showPreferences(this);
            return true;
        }
        if (itemId == ViewIds.menuCopyItem) {
            showCopyConfirm(getFieldText(2));
            return true;
        }
        if (itemId == ViewIds.menuCopyCount) {
            showCopyCountPicker(getFieldText(2));
            return true;
        }
        if (itemId == ViewIds.menuDeleteItem) {
            confirmDeleteItem(getFieldText(2), this.itemId);
            return true;
        }
        if (itemId == ViewIds.menuScanCode) {
            launchScannerAction();
            return true;
        }
        if (itemId == ViewIds.menuOnlineLookup) {
            showStorageProblem();
            return true;
        }
        if (itemId == ViewIds.menuSortValues) {
            showSpecialFieldPicker(true);
            return true;
        }
        if (itemId == ViewIds.menuRenumberValues) {
            showSpecialFieldPicker(false);
            return true;
        }
        if (itemId == ViewIds.menuLookupByCode) {
            // Site lookups pass the code, the title or field 15 as keywords, with target 0, 1 or
            // 2.
            showLookupSitePicker(getFieldText(11), 0);
            return true;
        }
        if (itemId == ViewIds.menuLookupByTitle) {
            showLookupSitePicker(getFieldText(2), 1);
            return true;
        }
        if (itemId == ViewIds.menuLookupByContributor) {
            showLookupSitePicker(getFieldText(15), 2);
            return true;
        }
        if (itemId == ViewIds.menuShareCode) {
            // Share and copy use mode 0 for the code, 1 for standard fields and 2 for all fields.
            showFieldsInfo(false, 0);
            return true;
        }
        if (itemId == ViewIds.menuShareFields) {
            showFieldsInfo(false, 1);
            return true;
        }
        if (itemId == ViewIds.menuShareAllFields) {
            showFieldsInfo(false, 2);
            return true;
        }
        if (itemId == ViewIds.menuCopyCode) {
            showFieldsInfo(true, 0);
            return true;
        }
        if (itemId == ViewIds.menuCopyFields) {
            showFieldsInfo(true, 1);
            return true;
        }
        if (itemId == ViewIds.menuCopyAllFields) {
            showFieldsInfo(true, 2);
            return true;
        }
        if (itemId == ViewIds.menuConvertIsbn13) {
            String eCode = BarcodeTools.toIsbn13(getFieldText(11));
            // The code is replaced only when a conversion result comes back.
            if (eCode != null && eCode.length() > 0) {
                setField(11, 0, eCode);
            }
            return true;
        }
        if (itemId == ViewIds.menuConvertIsbn10) {
            String eCode = BarcodeTools.toIsbn10(getFieldText(11));
            if (eCode != null && eCode.length() > 0) {
                setField(11, 0, eCode);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AlertDialog current = progressDialog;
        if (current != null) {
            try {
                // Dropping the reference also makes a running range copy stop at its next step.
                current.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                // dialog no longer attached to the window
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String eBarcode = getFieldText(11);
        // ISBN-10 conversion shows only for ISBN-13 codes that are not ISSN-13; ISBN-13 conversion
        // only for ISBN-10 codes.
        menu.findItem(ViewIds.menuConvertIsbn10).setVisible(BarcodeTools.isIsbn13(eBarcode) && !BarcodeTools.isIssn13(eBarcode));
        menu.findItem(ViewIds.menuConvertIsbn13).setVisible(BarcodeTools.isIsbn10(eBarcode));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Always reports choice 1 to ScannerHelper, whatever grantResults holds.
        ScannerHelper.handleRequestResult(this, callbackHandler, requestCode, 1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the fields only when no container is set.
        if (container == null) {
            container = (ViewGroup) findViewById(ViewIds.editContainer);
            headerViews = null;
            fieldIds = ShelfSettings.fieldOrder;
            initFields();
            initFromIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (searching) {
            // A lookup still running when the screen returns shows its progress again, with the
            // current code.
            showLookupProgress(getFieldText(11));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void removerow_clicked(View view) {
        RowManager row = findRowHolder(view);
        if (row == null) {
            return;
        }
        // The row is found through the clicked view's binding, and RowManager removes the row at
        // that view's index.
        row.removeRow(row.indexOf(view), viewBindings);
    }

    // State is restored through the retained instance data instead.
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
    }
}
