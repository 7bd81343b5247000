/*
 * Shows the items of one shelf, or of all shelves, either as a cover grid or as a single-column
 * list, and runs the actions a user starts on them. LoadItemsTask queries the items provider off
 * the main thread. setViewValue then binds each cursor row, sending rows whose _id is -1 to
 * bindShelfRow and all other rows to bindItemRow. Dialogs and worker threads report back through
 * CopyProgress objects that reach callbackHandler, and handleResult dispatches them by request
 * code. In multi mode the chosen adapter positions live in selectedPositions, and
 * collectSelectedItems turns them into ids, titles, codes and prices for bulk actions. Lookups and
 * cover reloads are tagged with BookLookup.lookupGeneration, which cancelRefresh raises so that
 * late results are dropped.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import ads.AdManager;
import app.cache.StorageFile;
import app.drawer.ThemeState;
import app.drawer.ThemeUtils;
import app.init.StartupHelper;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.CursorIndexer;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.Downloader;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.ListIndexSelector;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShelfItemsActivity extends ListBaseActivity implements SimpleCursorAdapter.ViewBinder,
        AdapterView.OnItemClickListener, View.OnLongClickListener {

    /**
     * View-tag key under which setItemTags stores a row's _title. It is static and set only while
     * still 0, in onCreate from ResourceIds.itemTitle, so every instance shares the same key.
     */
    private static int titleTagKey;
    /**
     * View-tag key under which setItemTags stores the row's shelf_id for shelf rows or its _id for
     * item rows. onCreate sets it once from ResourceIds.itemShelf.
     */
    private static int idTagKey;
    /**
     * Text appended after the count in the action bar subtitle by setSubtitle. updateTitle clears
     * it in shelf mode 0 and sets it to the random label in parentheses while filterRandom is on.
     */
    protected String itemCountSuffix = "";
    /**
     * Random filter flag. queryItems sends "?R1" instead of "?R0" as its third selection argument,
     * toggleFilter flips it, and the back key turns it off before it leaves the screen.
     */
    protected boolean filterRandom = false;
    /**
     * True while rows are shown in the separate ListView instead of the grid. It is taken from
     * ShelfSettings.forceListView on a fresh start only, and updateDisplayMode flips it and
     * reloads the layout when the view mode changes.
     */
    protected boolean usingForcedList = false;
    /**
     * Whether the layout contains a ListView with id itemList. Without one, initListViews always
     * falls back to the grid and updateDisplayMode never starts the forced list.
     */
    private boolean hasListView = false;
    protected GridView gridView = null;
    /**
     * Either the grid or the ListView, whichever initListViews made visible. Clicks, selection
     * redraws and position-to-child lookups all go through this view.
     */
    protected AbsListView activeListView = null;
    protected ListIndexSelector indexSelector = null;
    protected CursorIndexer listIndexer = null;
    protected SimpleCursorAdapter cursorAdapter = null;
    /**
     * True from showProgressDialog until stopLoading. It is saved in the instance state, so a
     * recreated screen shows the progress dialog again in onResume.
     */
    protected boolean inLookupList = false;
    protected boolean inMultiMode = false;
    /**
     * While set, leaving multi mode (back key, setMultiMode) is refused.
     */
    protected boolean multiLocked = false;
    /**
     * Loads cover images into rows. onCreate and onResume attach it to callbackHandler, and
     * handleResult passes results that arrive with request 10130 to its handleLoaded.
     */
    protected ItemList imageLoader = new ItemList(2, null);
    /**
     * Item whose cover load should reload the list when the loader cannot show it; -1 for none.
     */
    protected long pendingItemId = -1L;
    /**
     * TRUE for the single-column list with detail lines, FALSE for the multi-column cover grid. It
     * is a Boolean object that is unboxed in conditions and saved in the instance state.
     */
    protected Boolean inListView = Boolean.TRUE;
    /**
     * Adapter position to the check box view last bound for it. toggleItemSelected uses it to flip
     * a visible check box without redrawing the whole list.
     */
    protected SparseArray<View> checkedViews = new SparseArray<>();
    /**
     * Adapter positions selected in multi mode, in the order they were picked. They are positions
     * in the current cursor, not item ids, so a reload that reorders rows changes what they point
     * at.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Row of ImageLoaderSizes.sizes last applied by applySortColumn; -1 until the first call.
     * switchListView stores it as the view index when the grid is chosen.
     */
    private int sortIndex = -1;
    /**
     * Grid cell width and height in pixels and the title text size, replaced by applySortColumn
     * from the chosen size row; these start values are only used before that first call.
     */
    private int columnWidth = 75;
    private int rowHeight = 95;
    private int textSize = 12;
    /**
     * True when the screen started without saved state. setupListView2 then decides once whether
     * the forced list applies and clears the flag.
     */
    private boolean needsInitialLoad = false;
    /**
     * Latest LoadItemsTask. startRefresh cancels it before starting the next one, so only the
     * newest query reaches the adapter.
     */
    private LoadItemsTask currentLoad = null;
    /**
     * Registered on every loaded cursor by registerCursor and removed by releaseCursor. Its
     * callbacks run on callbackHandler and refresh only the count subtitle and the index strip.
     */
    protected ItemsObserver itemsObserver = new ItemsObserver(callbackHandler);

    /**
     * Opens the rename input. The progress carries the item id under request 10117 with the item's
     * code in data; handleResult passes the entered text and that code to renameItemTitle.
     */
    private void showEditDialog(String name, long id, String code) {
        CopyProgress copyProgress = new CopyProgress(id, 10117, name, callbackHandler);
        copyProgress.data = code;
        dialog = UiUtils.showInputDialog(this, 3, false, LanguageStrings.getString(this, StringIds.renameTitle),
                LanguageStrings.getString(this, StringIds.renamePrompt), copyProgress);
    }

    protected void startSortColumns() {
        // The sort column screen gets the shelf name and id; its result code 10240 falls to the
        // default branch of handleActivityResult, which reloads the list.
        Intent intent = new Intent(this, SortColumnsSelect.class);
        intent.putExtra("shelf", m_currentShelfName);
        intent.putExtra("shelf_id", m_currentShelfId);
        // Raising the generation here makes any lookup still running discard its result when it
        // returns.
        BookLookup.lookupGeneration += 1L;
        startActivityForResult(intent, 10240);
    }

    private void updateDisplayState() {
        updateDisplay();
    }

    /**
     * Builds a comma-separated id string and hands it to ShelfExporter.share. In multi mode the
     * ids come from the selection, and nothing happens when nothing is selected or the only
     * selection is a shelf row. Outside multi mode the all-items view (shelf -1) shares every id
     * in the cursor, while a real shelf shares its own id and name with an empty id string.
     */
    private void shareSelectedItems() {
        List<Long> idList = new ArrayList<>();
        String messageText = LanguageStrings.getString(this, StringIds.shareTitle);
        // Stays -998 unless a single shelf is being shared.
        long shareItemId = -998L;
        if (inMultiMode) {
            if (isSingleSpecialSelected() || noneSelected()) {
                return;
            }
            idList = new ArrayList<>();
            collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            if (idList.size() == 0) {
                UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.noneSelected));
                clearSelection(true);
                return;
            }
        } else {
            long currentShelfId = m_currentShelfId;
            if (currentShelfId == -1L) {
                idList = ShelfExporter.getIds(cursorAdapter.getCursor());
            } else {
                messageText = m_currentShelfName;
                shareItemId = currentShelfId;
            }
        }
        // Example: ids 3, 7 and 12 become "3,7,12"; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (idList != null) {
            for (Long id : idList) {
                long value = id;
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append("" + value);
            }
        }
        ShelfExporter.share(this, messageText, shareItemId, sb.toString());
    }

    protected void startLookup() {
        // The engine dialog reports back as request 10231; choice 1 there runs lookupSelection.
        dialog = ShelfActions.showLookupEngineDialog(this, callbackHandler, 10231, true);
    }

    private void startLookupWithCode(String info) {
        // The text is the row's cursor position as a string. After confirmation, request 10236
        // with choice 1 passes it to refreshSingleItem, which looks up only that row.
        ShelfActions.showConfirm(this, new CopyProgress(0L, 10236, info, callbackHandler), false);
    }

    /**
     * Fetches covers again for every row, or only for the selected rows in multi mode, on a worker
     * thread. A row qualifies when it has no image URL, or when its URL starts with http and no
     * file named after its id plus .jpg is in the images folder. Rows without a URL first get one
     * from fetchCoverValue by their code, and rows still without one are skipped. Progress posts
     * carry request 10151 and the final post carries 10150, which handleResult sends to
     * handleLookupResult.
     */
    private void reloadImages() {
        final CopyProgress copyProgress = new CopyProgress(m_currentShelfId, 10150, "", callbackHandler);
        // The callback hands the progress to callbackHandler through dispatchMessage, which
        // handles the message on the thread that runs it. That is why handleResult moves the 10150
        // and 10151 cases onto the UI thread.
        final Message completedMessage = new Message();
        completedMessage.obj = copyProgress;
        copyProgress.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(completedMessage);
            }
        };
        showProgressDialog();
        Cursor listCursor = cursorAdapter.getCursor();
        // Tags this run with a fresh generation; handleLookupResult compares the two when the
        // result arrives.
        copyProgress.lookupId = BookLookup.lookupGeneration += 1L;
        copyProgress.error = null;
        // With no network the error is reported at once and no thread is started.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            copyProgress.error = LanguageStrings.getString(this, StringIds.noNetwork);
            copyProgress.post();
            return;
        }
        // Names of the cover files already on disk. Covers are saved as the item id plus ".jpg",
        // so item 42 counts as present when "42.jpg" is listed.
        String[] fileList = FileHelper.listFiles(FileHelper.imagesPath);
        List<String> imageFileList = new ArrayList<>();
        for (String s : fileList) {
            imageFileList.add(s);
        }
        int idIndex = listCursor.getColumnIndex("_id");
        int imageUrlIndex = listCursor.getColumnIndex("image");
        int titleIndex = listCursor.getColumnIndex("_title");
        int codeIndex = listCursor.getColumnIndex("code");
        final List<Long> itemIdList = new ArrayList<>();
        final List<String> imageUrlList = new ArrayList<>();
        final List<String> itemTitleList = new ArrayList<>();
        final List<String> itemCodeList = new ArrayList<>();
        // Walks the whole cursor once. In multi mode rows whose position is not selected are
        // skipped; both branches move to the next row, so the loop ends when the cursor does.
        boolean hasRow = listCursor.moveToFirst();
        while (hasRow) {
            String imageUrl = listCursor.getString(imageUrlIndex);
            String itemTitle = listCursor.getString(titleIndex);
            String itemCode = listCursor.getString(codeIndex);
            long itemId = listCursor.getLong(idIndex);
            if (inMultiMode && !selectedPositions.contains(listCursor.getPosition())) {
                hasRow = listCursor.moveToNext();
            } else {
                boolean added;
                // Example: an http URL for item 42 is added only when 42.jpg is missing; a
                // non-empty URL that does not start with http is never added; an empty URL is
                // always added so a cover can be looked up by code.
                if (imageUrl.length() > 0) {
                    boolean isWebImage = imageUrl.toLowerCase().startsWith("http");
                    added = imageFileList.contains(itemId + ".jpg") ? false : isWebImage;
                } else {
                    added = true;
                }
                if (added) {
                    itemIdList.add(Long.valueOf(itemId));
                    imageUrlList.add(imageUrl);
                    itemTitleList.add(itemTitle);
                    itemCodeList.add(itemCode);
                }
                hasRow = listCursor.moveToNext();
            }
        }
        // Everything the thread needs is captured first: an ActivityHelper for the lookup spec,
        // the resolver for downloads and notifications, and its own database helper, which is
        // closed in the finally block.
        final ActivityHelper helper = new ActivityHelper(this);
        final ContentResolver resolver = getContentResolver();
        final ItemDatabase db = new ItemDatabase(this);
        final ShelfItemsActivity self = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posts made inside the loop use 10151, which handleResult shows as the dialog
                // message. The original code is restored in the finally block so that the last
                // post delivers the result.
                int oldRequestCode = copyProgress.requestCode;
                copyProgress.requestCode = 10151;
                // One FieldSpec serves every fetchCoverValue call, which overwrites only its name
                // and title for each item.
                FieldSpec cacheSpec = new FieldSpec("", "", false, false, true, null, false, null, false);
                cacheSpec.valueType = helper;
                cacheSpec.hasNumber = true;
                try {
                    DebugLog.logDebug("RELOAD IMAGES", "start");
                    for (int i = 0; i < itemIdList.size(); i++) {
                        // cancelRefresh and every new lookup bump BookLookup.lookupGeneration. A
                        // mismatch means this run was superseded, so the worker stops. The finally
                        // block still posts, and handleLookupResult then discards the result as
                        // stale.
                        if (copyProgress.lookupId != BookLookup.lookupGeneration) {
                            return;
                        }
                        // The network is checked again for every item; losing it records the error
                        // and returns, and the finally block still reports.
                        try {
                            if (!NetworkUtils.isNetworkAvailable(self)) {
                                copyProgress.error = LanguageStrings.getString(self, StringIds.noNetwork);
                                return;
                            }
                        } catch (Exception e) {
                        }
                        Long itemId = itemIdList.get(i);
                        String imageUrl = imageUrlList.get(i);
                        String itemTitle = itemTitleList.get(i);
                        String itemCode = itemCodeList.get(i);
                        // An empty cleaned URL sends the row to fetchCoverValue, which also stores
                        // any URL it finds on the item, so the next reload skips that step.
                        String imageUri = StringUtil.cleanUrl(imageUrl);
                        copyProgress.text = itemTitle;
                        copyProgress.post();
                        if (imageUri.length() == 0) {
                            DebugLog.logDebug("FIND IMAGE", itemId + ": " + itemCode);
                            if (itemCode.length() > 0) {
                                imageUri = fetchCoverValue(itemId, itemCode, itemTitle, cacheSpec);
                            }
                            if (imageUri.length() == 0) {
                                continue;
                            }
                        }
                        String resolvedUri = ImageUtils.resolveUrl(imageUri);
                        DebugLog.logDebug("RELOAD IMAGES", itemId + ": " + resolvedUri);
                        copyProgress.text = itemTitle;
                        copyProgress.post();
                        // The cover is saved as the item id plus ".jpg". Afterwards the file is
                        // looked up in the images folder, and only when it exists are its size and
                        // modification time recorded for the item.
                        String outName = itemId + ".jpg";
                        String outPath = FileHelper.imagesPath;
                        Downloader.download(resolvedUri, outName, true, false, resolver, 0, 0, false);
                        StorageFile file = FileHelper.getFile(outPath, outName);
                        if (file.exists()) {
                            try {
                                // When FileHelper.nomediaImages is set, the new file is hidden
                                // from the media gallery before its details are stored.
                                if (FileHelper.nomediaImages) {
                                    UiUtils.hideFromMedia(self, outPath, outName);
                                }
                                db.updateImageInfo(itemId, file.length(), file.lastModified(), false);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other failure ends the loop and its message becomes the error that
                    // handleLookupResult shows.
                    copyProgress.error = e.getMessage();
                } finally {
                    DebugLog.logDebug("RELOAD IMAGES", "finish");
                    // Item observers are notified whether the loop finished, was superseded or
                    // failed, so the list can pick up whatever covers were stored.
                    ShelfContentProvider.notifyItems(resolver);
                    copyProgress.requestCode = oldRequestCode;
                    copyProgress.post();
                    db.close();
                }
            }
        }, "Async List Update").start();
    }

    /**
     * Looks up every row of the current cursor through BookLookup.lookupItems. missingOnly comes
     * from the lookup options menu: choice 0 passes true, choice 1 false. It differs from
     * runListLookup only in the sixth argument, which is false here.
     */
    private void runItemLookup(boolean missingOnly) {
        CopyProgress copyProgress = new CopyProgress(m_currentShelfId, 10150, "", callbackHandler);
        final Message completedMessage = new Message();
        completedMessage.obj = copyProgress;
        copyProgress.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(completedMessage);
            }
        };
        showProgressDialog();
        BookLookup.lookupItems(this, imageLoader, m_currentShelfId, cursorAdapter.getCursor(), missingOnly, false, copyProgress,
                false, new ActivityHelper(this));
    }

    /**
     * Puts the title of the item being processed into the open progress dialog. Nothing happens
     * when no dialog exists or the post carries no text.
     */
    protected void showLookupProgress(CopyProgress copyProgress) {
        AlertDialog currentDialog = m_progressDialog;
        if (currentDialog != null && copyProgress.text != null) {
            currentDialog.setMessage(LanguageStrings.getString(this, StringIds.lookupProgress) + " " + copyProgress.text);
        }
    }

    /**
     * Two-entry menu; request 10206 maps choice 0 to runItemLookup(true) and choice 1 to
     * runItemLookup(false).
     */
    private void showLookupOptions() {
        String[] options = {LanguageStrings.getString(this, StringIds.lookupOption1),
                LanguageStrings.getString(this, StringIds.lookupOption2)};
        CopyProgress copyProgress = new CopyProgress(0L, 10206, "", callbackHandler);
        dialog = UiUtils.showMenuDialog(this, LanguageStrings.getString(this, StringIds.lookupOptionsTitle), options,
                copyProgress);
    }

    protected void showListDialog(boolean startItemLookup) {
        // The last argument is 1 for the options-on menu entry and 0 for the off entry. Request
        // 10329 with choice 1 runs runListLookup, with missingOnly true when the progress id comes
        // back as 1.
        dialog = ShelfActions.showOptionsDialog(this, callbackHandler, 10329, true, startItemLookup ? 1 : 0);
    }

    /**
     * Builds an in-memory cursor of the selected rows with _id, code, _title and price, and runs a
     * missing-only lookup over just those rows. With nothing selected it toasts, clears the
     * selection and returns before the progress dialog opens.
     */
    protected void showPricedItemsList() {
        MatrixCursor itemsCursor = new MatrixCursor(new String[]{"_id", "code", "_title", "price"});
        ArrayList<Long> idList = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        ArrayList<String> codeList = new ArrayList<>();
        ArrayList<String> priceList = new ArrayList<>();
        collectSelectedItems(idList, titleList, codeList, priceList);
        // The four lists are parallel, so index i describes the same row in each; a row that fails
        // to add is skipped.
        for (int i = 0; i < idList.size(); i++) {
            try {
                itemsCursor.addRow(new String[]{"" + idList.get(i), codeList.get(i), titleList.get(i), priceList.get(i)});
            } catch (Exception e) {
            }
        }
        if (itemsCursor.getCount() == 0) {
            UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.noneSelected));
            clearSelection(true);
            return;
        }
        CopyProgress copyProgress = new CopyProgress(m_currentShelfId, 10150, "", callbackHandler);
        final Message completedMessage = new Message();
        completedMessage.obj = copyProgress;
        copyProgress.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(completedMessage);
            }
        };
        showProgressDialog();
        BookLookup.lookupItems(this, imageLoader, m_currentShelfId, itemsCursor, true, false, copyProgress, false,
                new ActivityHelper(this));
        itemsCursor.close();
    }

    protected void showOptionsDialog(int requestId) {
        // Request 10232 with choice 1 starts reloadImages.
        dialog = ShelfActions.showOptionsDialog(this, callbackHandler, 10232, true, requestId);
    }

    /**
     * Input dialog for updating a shelf entry. Request 10102 passes the id, the title and the
     * entered text to applyItemUpdate. In multi mode it refuses to open while nothing is selected.
     */
    private void showLookupDialog(String title, long id) {
        if (inMultiMode && noneSelected()) {
            UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.selectItemFirst));
            return;
        }
        dialog = UiUtils.showInputDialog(this, 3, false,
                LanguageStrings.getString(this, StringIds.shelfUpdateTitle) + ": " + title,
                LanguageStrings.getString(this, StringIds.shelfUpdatePrompt),
                new CopyProgress(id, 10102, title, callbackHandler));
    }

    /**
     * Fills the next icon slot of the tag strip for one field and returns the index of the next
     * free slot. Value 1 uses field.minValue as the icon and any other value field.maxValue; with
     * tag icons off there is no icon at all. Without an icon no slot is used, and in list view a
     * field of kind 8 that is off shows a text instead. Example: count 2, value 1 and a non-zero
     * minValue put that icon into child 2 and return 3.
     */
    private int bindIconSlots(ViewGroup container, int count, int value, FieldInfo field) {
        int iconId;
        if (value == 1) {
            iconId = field.minValue;
        } else {
            iconId = field.maxValue;
        }
        if (!ShelfSettings.tagIcons) {
            iconId = 0;
        }
        if (iconId == 0) {
            if (inListView && field.kind == 8 && value == 0) {
                TextView textView = (TextView) container.findViewById(ResourceIds.tagText);
                // The tagOff template gets the field label in place of {tag}, and the result is
                // trimmed.
                textView.setText(LanguageStrings.getString(this, StringIds.tagOff).replace("{tag}", field.label).trim());
                textView.setVisibility(View.VISIBLE);
            }
            return count;
        }
        ImageEmojiView imageView = (ImageEmojiView) container.getChildAt(count);
        imageView.setImageResource(iconId);
        imageView.setVisibility(View.VISIBLE);
        return count + 1;
    }

    /**
     * Choice 0 is the list; choice n is the grid with size row n-1. The preselected entry is the
     * stored view index plus one, or 0 in list view. Example: stored index 2 in grid mode
     * preselects choice 3, and request 10174 stores choice-1 back.
     */
    private void showDisplayOptions() {
        String[] views = LanguageStrings.getStringArray(this, ArrayIds.viewTypes);
        int viewIndex = ShelfSettings.getViewIndex(m_currentShelfId) + 1;
        int currSelected = inListView.booleanValue() ? 0 : viewIndex;
        CopyProgress copyProgress = new CopyProgress(0L, 10174, "", callbackHandler);
        copyProgress.extra = views;
        dialog = UiUtils.showChoiceDialog(this, LanguageStrings.getString(this, StringIds.viewTitle), views, currSelected,
                copyProgress);
    }

    /**
     * Builds the sort menu from string ids and stores that list in the progress, so request 10275
     * can map the chosen position back to an id and then to a sort order. The sortOption15 and
     * sortOption4 entries appear only when fields 15 and 4 are enabled, and sortOption98 only when
     * both are. Example: both fields off give five entries, both on give eight.
     */
    protected void showSortMenu() {
        List<Integer> actionList = new ArrayList<>();
        actionList.add(Integer.valueOf(StringIds.sortDefault));
        actionList.add(Integer.valueOf(StringIds.sortOption10));
        actionList.add(Integer.valueOf(StringIds.sortOption2));
        actionList.add(Integer.valueOf(StringIds.sortOption99));
        boolean hasBuy = ShelfSettings.getField(15).enabled;
        if (hasBuy) {
            actionList.add(Integer.valueOf(StringIds.sortOption15));
        }
        boolean hasSell = ShelfSettings.getField(4).enabled;
        if (hasSell) {
            actionList.add(Integer.valueOf(StringIds.sortOption4));
        }
        if (hasBuy && hasSell) {
            actionList.add(Integer.valueOf(StringIds.sortOption98));
        }
        actionList.add(Integer.valueOf(StringIds.sortCustom));
        String[] buttons = new String[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            buttons[i] = LanguageStrings.getString(this, actionList.get(i));
        }
        CopyProgress copyProgress = new CopyProgress(0L, 10275, "", callbackHandler);
        copyProgress.data = actionList;
        dialog = UiUtils.showMenuDialog(this, LanguageStrings.getString(this, StringIds.sortMenuTitle), buttons,
                copyProgress);
    }

    private void setupListView2() {
        // A stored view index of 0 or more means grid, so inListView becomes false before the
        // views are created.
        if (ShelfSettings.getViewIndex(m_currentShelfId) >= 0) {
            inListView = Boolean.FALSE;
        }
        // The forced list is decided only on a fresh start; a restored screen keeps its saved
        // usingForcedList.
        if (needsInitialLoad) {
            needsInitialLoad = false;
            usingForcedList = ShelfSettings.forceListView && inListView;
            DebugLog.logDebug("items", "setting initial force list " + usingForcedList);
        }
        initListViews();
        DebugLog.logDebug("item list", "init - bind listview");
        bindAdapter();
        DebugLog.logDebug("item list", "init - misc");
        activeListView.setOnItemClickListener(this);
        activeListView.setLongClickable(true);
        // A long press outside multi mode enters multi mode with that row selected; it always
        // returns true, so the press is not treated as a click as well.
        activeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (!inMultiMode) {
                    setMultiMode(true, "" + id, position);
                }
                return true;
            }
        });
    }

    /**
     * Id 0 together with flag 0 does nothing; any other pair opens the flag dialog for that id.
     */
    private void setItemFlag(long id, int flag) {
        if (id == 0L && flag == 0) {
            return;
        }
        ShelfActions.showFlagDialog(this, callbackHandler, id, flag);
    }

    /**
     * Scope 0 targets every row in the current cursor, scope 1 the selection, and any other scope
     * nothing. An empty selection only toasts. After an update of the selection, multi mode ends.
     */
    private void bulkUpdate(int action, int fieldId, String value, int scope) {
        List<Long> idList;
        if (scope == 0) {
            idList = ShelfExporter.getIds(cursorAdapter.getCursor());
            DebugLog.logDebug("BULK UPDATE", "update all *" + idList.size() + "  " + fieldId + "=" + value);
        } else if (scope == 1) {
            idList = new ArrayList<>();
            collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            if (idList.size() == 0) {
                UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.noneSelected));
                return;
            }
        } else {
            idList = null;
        }
        if (idList != null && idList.size() != 0) {
            applyBulkUpdate(action, fieldId, value, idList);
            if (scope == 1) {
                setMultiMode(false, "", 0);
            }
        }
    }

    /**
     * For a shelf row: opens the shelf named by the row's shelf_id with its _title as the title.
     */
    private void openItemAt(int position) {
        Cursor item = (Cursor) activeListView.getAdapter().getItem(position);
        openShelf(item.getString(item.getColumnIndex("_title")), item.getLong(item.getColumnIndex("shelf_id")));
    }

    /**
     * A positive itemId updates only that item. Otherwise multi mode updates the selection
     * directly, and outside multi mode the scope chooses between all rows and the selection
     * through bulkUpdate.
     */
    protected void bulkUpdateField(int action, int fieldId, String value, int scope, long itemId) {
        DebugLog.logDebug("BULK UPDATE", "update itm/sel " + itemId + "/" + scope + "  " + fieldId + "=" + value);
        if (itemId <= 0L) {
            if (inMultiMode) {
                ArrayList<Long> idList = new ArrayList<>();
                collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
                applyBulkUpdate(action, fieldId, value, idList);
            } else {
                bulkUpdate(action, fieldId, value, scope);
            }
        } else {
            List<Long> idList = new ArrayList<>();
            idList.add(Long.valueOf(itemId));
            applyBulkUpdate(action, fieldId, value, idList);
        }
    }

    /**
     * Starts a new instance of the same class, so a subclass opens its own kind of screen. Result
     * 10264 reloads the list and calls finishSelf unless a redirect is under way.
     */
    private void openShelf(String title, long id) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("_id", id);
        intent.putExtra("_title", title);
        startActivityForResult(intent, 10264);
    }

    /**
     * Folds the action number before the update: 6 becomes 2, 5 becomes 1, 7 becomes 3 and 8
     * becomes 4, while any other value passes through. Example: action 7 runs as 3. The update
     * runs in BulkUpdateTask on its own thread with a progress that carries request 10150, the
     * code handleResult routes to handleLookupResult.
     */
    protected void applyBulkUpdate(int action, int fieldId, String value, List<Long> idList) {
        String process = LanguageStrings.getString(this, StringIds.bulkUpdateProgress);
        if (action == 6) {
            action = 2;
        }
        if (action == 5) {
            action = 1;
        }
        if (action == 7) {
            action = 3;
        }
        int updateAction = action == 8 ? 4 : action;
        CopyProgress copyProgress = new CopyProgress(m_currentShelfId, 10150, "", callbackHandler);
        final Message completedMessage = new Message();
        completedMessage.obj = copyProgress;
        copyProgress.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(completedMessage);
            }
        };
        showProgressDialog();
        new Thread(new BulkUpdateTask(this, idList, fieldId, value, updateAction, process, copyProgress),
                "Async List Update").start();
    }

    private boolean noneSelected() {
        return selectedPositions.size() == 0;
    }

    /**
     * Drops pending cover loads, tells the loader the mode changed, and stores -1 for the list or
     * the current size row for the grid. updateDisplayMode returns false when it reloaded the
     * layout instead; no refresh is started here then.
     */
    protected boolean switchListView(boolean showSingleColumn, boolean fromButton) {
        cancelLoads();
        Boolean listMode = inListView = showSingleColumn;
        ImageLoader loader = imageLoader;
        loader.modeChanged = true;
        loader.listMode = listMode;
        ShelfSettings.setViewIndex(this, m_currentShelfId, inListView.booleanValue() ? -1 : sortIndex);
        if (!updateDisplayMode(fromButton)) {
            return false;
        }
        if (fromButton) {
            startRefresh(true);
        }
        return true;
    }

    /**
     * True when exactly one row is selected and that row's _id is -1.
     */
    protected boolean isSingleSpecialSelected() {
        return selectedPositions.size() == 1 && isNewItemAt(selectedPositions.get(0).intValue());
    }

    private boolean isSingleSelected() {
        return selectedPositions.size() == 1;
    }

    /**
     * Menu dispatch for two or more selected rows; onOptionsItemSelected passes -998 as
     * targetIndex, and it is handed on as the id. Groups 1, 2 and 3 come from populateSubMenu and
     * set a field on every selected row: 2 adds a tag, 1 removes it, 3 removes a loan. Group 12 is
     * the flag entry and group 4 the add-loan entry. Returns false for anything not handled here.
     */
    protected boolean handleMultiMenuAction(int actionId, int groupId, int targetIndex, String label) {
        if (actionId == ResourceIds.menuSelectAll) {
            selectAll();
            return true;
        }
        if (actionId == ResourceIds.menuLookup) {
            startLookup();
            return true;
        }
        if (actionId == ResourceIds.menuDelete) {
            confirmDelete(label, targetIndex, m_currentShelfId);
            return true;
        }
        if (actionId == ResourceIds.menuMoveShelf) {
            shelfDialog(label, m_currentShelfName, targetIndex);
            return true;
        }
        if (groupId == 12) {
            setItemFlag(targetIndex, 0);
            return true;
        }
        if (groupId == 4) {
            showContributorFor(label, targetIndex);
            return true;
        }
        if (groupId != 1 && groupId != 2 && groupId != 3) {
            if (actionId == ResourceIds.menuImages) {
                showOptionsDialog(actionId);
                return true;
            }
            if (actionId == ResourceIds.menuShare) {
                shareSelectedItems();
                return true;
            }
            return false;
        }
        setFieldValueForSelection(targetIndex, groupId, actionId, label);
        return true;
    }

    /**
     * Menu dispatch for the single selected row. Apart from select-all it returns false unless
     * exactly one row is selected. The row's columns are read once, and then the action decides
     * what to do with them.
     */
    protected boolean handleSingleMenuAction(int actionId, int groupId, String label) {
        if (actionId == ResourceIds.menuSelectAll) {
            selectAll();
            return true;
        }
        if (selectedPositions.size() != 1) {
            return false;
        }
        int position = selectedPositions.get(0).intValue();
        Cursor cursor = cursorAt(position);
        int titleColumn = cursor.getColumnIndex("_title");
        int shelfColumn = cursor.getColumnIndex("shelf");
        int shelfIdColumn = cursor.getColumnIndex("shelf_id");
        int codeColumn = cursor.getColumnIndex("code");
        int contributorColumn = cursor.getColumnIndex("contributor");
        String title = cursor.getString(titleColumn);
        long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
        // Shelf entries (info, edit, update) use the row's shelf_id, while item entries use its
        // _id.
        long itemShelfId = cursor.getLong(shelfIdColumn);
        if (actionId == ResourceIds.menuShelfInfo) {
            showItemInfo(title, itemShelfId);
            return true;
        }
        if (actionId == ResourceIds.menuShelfEdit) {
            editItemName(title, itemShelfId);
            return true;
        }
        if (actionId == ResourceIds.menuShelfUpdate) {
            showLookupDialog(title, itemShelfId);
            return true;
        }
        if (groupId == 12) {
            // Id -2 in group 12 is the item-menu entry that populateSubMenu adds first when one
            // row is selected; -1 is the flag entry.
            if (actionId == -2) {
                showItemMenu(cursor.getString(titleColumn), itemId);
            } else {
                setItemFlag(itemId, 0);
            }
            return true;
        }
        if (groupId == 4) {
            showContributorFor(cursor.getString(titleColumn), itemId);
            return true;
        }
        if (groupId != 1 && groupId != 2 && groupId != 3) {
            if (actionId != ResourceIds.menuShowImage && actionId != ResourceIds.menuShowLargeImage) {
                if (actionId == ResourceIds.menuRename) {
                    showEditDialog(cursor.getString(titleColumn), itemId, cursor.getString(codeColumn));
                    return true;
                }
                if (actionId == ResourceIds.menuOpen) {
                    ShelfActions.openItem(this, itemId);
                    return true;
                }
                if (actionId == ResourceIds.menuItemMenu) {
                    showItemMenu(cursor.getString(titleColumn), itemId);
                    return true;
                }
                if (actionId == ResourceIds.menuDelete) {
                    confirmDelete(cursor.getString(titleColumn), itemId, m_currentShelfId);
                    return true;
                }
                if (actionId == ResourceIds.menuMoveShelf) {
                    // A cursor without a shelf column offers an empty current shelf to the move
                    // dialog.
                    String itemShelf = shelfColumn >= 0 ? cursor.getString(shelfColumn) : "";
                    shelfDialog(cursor.getString(titleColumn), itemShelf, itemId);
                    return true;
                }
                if (actionId == ResourceIds.menuFieldEdit) {
                    ShelfActions.showFieldEditor(this, itemId, 17, 1, cursor.getString(titleColumn));
                    return true;
                }
                if (actionId == ResourceIds.menuSearchCode) {
                    searchBy(cursor.getString(codeColumn), 0);
                    return true;
                }
                if (actionId == ResourceIds.menuSearchTitle) {
                    searchBy(cursor.getString(titleColumn), 1);
                    return true;
                }
                if (actionId == ResourceIds.menuLookup) {
                    // The row's cursor position travels as text and comes back as request 10236 to
                    // refreshSingleItem.
                    startLookupWithCode("" + cursor.getPosition());
                    return true;
                }
                if (actionId == ResourceIds.menuSearchContributor) {
                    searchBy(cursor.getString(contributorColumn), 2);
                    return true;
                }
                if (actionId == ResourceIds.menuShare) {
                    shareSelectedItems();
                    return true;
                }
                return false;
            }
            try {
                int imageColumn = cursor.getColumnIndex("image");
                // The cover is drawn only when the row is on screen: its child index is its
                // position minus the first visible position. Example: position 14 with position 10
                // at the top is child 4; a row that is off screen is left alone.
                int childIndex = position - activeListView.getFirstVisiblePosition();
                if (childIndex >= 0 && childIndex < activeListView.getChildCount()) {
                    View row = activeListView.getChildAt(childIndex);
                    boolean largeImage = actionId == ResourceIds.menuShowLargeImage;
                    View imageView = row.findViewById(ResourceIds.itemImage);
                    View titleView = row.findViewById(ResourceIds.itemTitle);
                    String imageUrl = cursor.getString(imageColumn);
                    // A large image asks for confirmation first. Request 10238 with choice 1
                    // reaches handleImageLoaded, and weak references keep the dialog from holding
                    // on to the row's views.
                    if (largeImage) {
                        CopyProgress copyProgress = new CopyProgress(largeImage ? 1L : 0L, 10238, imageUrl,
                                callbackHandler);
                        copyProgress.viewRef = new WeakReference<>(imageView);
                        copyProgress.extra = new WeakReference<View>(titleView);
                        ShelfActions.showConfirm(this, copyProgress, false);
                    } else {
                        showCoverImage(imageView, titleView, largeImage, imageUrl);
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
        setFieldValueForSelection(itemId, groupId, actionId, cursor.getString(titleColumn));
        return true;
    }

    /**
     * Creates a sub-shelf of the current shelf: the cleaned name gets the current shelf name and a
     * slash in front. Example: "Novels" inside "Books" becomes "Books/Novels". A null name, or one
     * that is empty after cleaning, adds nothing.
     */
    private void addShelf(String name) {
        if (name == null) {
            return;
        }
        String title = TitleParser.cleanTitle(name);
        if (title.length() == 0) {
            return;
        }
        if (m_currentShelfName.length() > 0) {
            title = m_currentShelfName + "/" + title;
        }
        ContentValues values = new ContentValues();
        values.put("_title", title);
        getContentResolver().insert(ShelfContentProvider.shelvesUri, values);
        UiUtils.showToast(activity, LanguageStrings.getString(this, StringIds.shelfAdded) + " " + title);
        reloadList();
    }

    /**
     * Rebuilds the tags submenu for multi mode. With one row selected it reads that row and offers
     * only the add or remove entry that applies; with several selected both are offered. The order
     * value grows from visibleCount so entries keep the order in which they were added.
     */
    private void populateSubMenu(MenuItem item) {
        int[] iconFields = ShelfSettings.iconFieldIds;
        String addTemplate = LanguageStrings.getString(this, StringIds.tagAdd);
        String removeTemplate = LanguageStrings.getString(this, StringIds.tagRemove);
        Cursor cursor;
        if (isSingleSelected()) {
            cursor = cursorAt(selectedPositions.get(0).intValue());
        } else {
            cursor = null;
        }
        SubMenu subMenu = item.getSubMenu();
        subMenu.clear();
        int firstOrder;
        if (isSingleSelected()) {
            subMenu.add(12, -2, 0, LanguageStrings.getString(this, StringIds.itemMenuOption))
                    .setIcon(ThemeUtils.getIcon(this, AttrIds.iconMenu, DrawableIds.menuIconFallback));
            firstOrder = 1;
        } else {
            firstOrder = 0;
        }
        int visibleCount = firstOrder + 1;
        subMenu.add(12, -1, firstOrder, LanguageStrings.getString(this, StringIds.flagOption))
                .setIcon(ThemeUtils.getIcon(this, AttrIds.iconMenu, DrawableIds.menuIconFallback));
        for (int n = 0; n < iconFields.length; n++) {
            FieldInfo field = ShelfSettings.getField(iconFields[n]);
            if (field.enabled) {
                if (field.type == 3) {
                    String columnName = ShelfQueries.columnName(field.kind, 1);
                    int columnIndex;
                    boolean mustAdd;
                    boolean mustRemove;
                    // A tag column value of 0 means unset, so only Add is offered; any other value
                    // offers only Remove. Without a single row, or without the column, both
                    // entries appear.
                    if (cursor != null && (columnIndex = cursor.getColumnIndex(columnName)) >= 0) {
                        mustAdd = cursor.getInt(columnIndex) == 0;
                        mustRemove = !mustAdd;
                    } else {
                        mustAdd = true;
                        mustRemove = true;
                    }
                    if (mustAdd) {
                        subMenu.add(2, field.kind, visibleCount, addTemplate.replace("{tag}", field.label))
                                .setIcon(ThemeUtils.getIcon(this, AttrIds.iconAdd, DrawableIds.menuIconFallback));
                        visibleCount++;
                    }
                    if (mustRemove) {
                        subMenu.add(1, field.kind, visibleCount, removeTemplate.replace("{tag}", field.label))
                                .setIcon(ThemeUtils.getIcon(this, AttrIds.iconRemove, DrawableIds.menuIconFallback));
                        visibleCount++;
                    }
                }
                if (field.kind == 21) {
                    String addLoan = LanguageStrings.getString(this, StringIds.loanAddTemplate)
                            .replace("{item}", LanguageStrings.getString(this, StringIds.loanItemName));
                    String removeLoan = LanguageStrings.getString(this, StringIds.loanRemoveTemplate)
                            .replace("{item}", LanguageStrings.getString(this, StringIds.loanItemName));
                    String loanedTo = LanguageStrings.getString(this, StringIds.loanDefaultName);
                    boolean mustAdd;
                    boolean mustRemove;
                    if (cursor != null) {
                        // The loaned column holds a name; an empty one means not on loan. The
                        // remove entry shows that name in place of {name}, or the default name
                        // when the column is missing.
                        int columnIndex = cursor.getColumnIndex("loaned");
                        if (columnIndex >= 0) {
                            loanedTo = cursor.getString(columnIndex);
                        }
                        mustAdd = StringUtil.isEmpty(loanedTo);
                        mustRemove = !mustAdd;
                    } else {
                        mustAdd = true;
                        mustRemove = true;
                    }
                    if (mustAdd) {
                        subMenu.add(4, field.kind, visibleCount, addLoan)
                                .setIcon(ThemeUtils.getIcon(this, AttrIds.iconAdd, DrawableIds.menuIconFallback));
                        visibleCount++;
                    }
                    if (mustRemove) {
                        subMenu.add(3, field.kind, visibleCount, removeLoan.replace("{name}", loanedTo))
                                .setIcon(ThemeUtils.getIcon(this, AttrIds.iconRemove, DrawableIds.menuIconFallback));
                        visibleCount++;
                    }
                }
            }
        }
        item.setVisible(visibleCount > 0);
    }

    /**
     * Writes the trimmed title through an insert on the items URI that carries the item's _id, its
     * code and the custom request code 10117, after applyDefaults has filled in the default
     * fields. A null or blank name, or id 0, is ignored.
     */
    private void renameItemTitle(long id, String name, String code) {
        if (name != null && id != 0L) {
            String title = name.trim();
            if (title.length() == 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("DB_CUSTOM_REQUESTCODE", Integer.valueOf(10117));
            values.put("_title", title);
            values.put("_id", Long.valueOf(id));
            values.put("code", code);
            ShelfActions.applyDefaults(this, getContentResolver(), values, ShelfSettings.defaultFields, m_currentShelfName);
            getContentResolver().insert(ShelfContentProvider.itemsUri, values);
            UiUtils.showToast(activity, LanguageStrings.getString(this, StringIds.itemRenamed) + " " + title);
            if (inMultiMode) {
                setMultiMode(false, "", 0);
            }
        }
    }

    private void deleteItems(long id, String title) {
        // removeAll is true in shelf mode 2 and for the shelf ids -1, -2 and -2147483647; it is
        // passed to deleteItem for every row.
        boolean removeAll = m_shelfMode == 2;
        long currentShelfId = m_currentShelfId;
        if (currentShelfId == -1L) {
            removeAll = true;
        }
        if (currentShelfId == -2L) {
            removeAll = true;
        }
        if (currentShelfId == -2147483647L) {
            removeAll = true;
        }
        DebugLog.logDebug("database", "delete from single shelf " + m_currentShelfId + "/" + m_currentShelfName + "," + m_shelfMode + "="
                + removeAll);
        // In multi mode each selected row is deleted by its own id and title, and a failing row
        // does not stop the others. In either mode the list is then refreshed with a new adapter.
        if (inMultiMode) {
            ArrayList<Long> idList = new ArrayList<>();
            ArrayList<String> titleList = new ArrayList<>();
            collectSelectedItems(idList, titleList, new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < idList.size(); i++) {
                try {
                    deleteItem(idList.get(i).longValue(), titleList.get(i), m_currentShelfId, removeAll);
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "", 0);
        } else {
            deleteItem(id, title, m_currentShelfId, removeAll);
            if (inMultiMode) {
                setMultiMode(false, "", 0);
            }
        }
        startRefresh(true);
        updateEmptyState();
    }

    /**
     * In grid mode the title is hidden, so the cover takes the place of the text cell.
     */
    private void showCoverImage(View imageView, View titleView, boolean largeImage, String imageUrl) {
        if (!inListView) {
            titleView.setVisibility(View.GONE);
        }
        imageView.setVisibility(View.VISIBLE);
        imageLoader.showImage(this, (ImageView) imageView, imageUrl, largeImage, !largeImage);
    }

    /**
     * Sets a field on the selection in multi mode, then leaves multi mode and toasts the label and
     * value; outside multi mode only the given id changes.
     */
    private void updateItemFields(long id, int action, int fieldId, String value, String label) {
        if (inMultiMode) {
            ArrayList<Long> idList = new ArrayList<>();
            collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < idList.size(); i++) {
                try {
                    ShelfActions.updateField(this, idList.get(i).longValue(), action, fieldId, value, label, Boolean.TRUE);
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "", 0);
            ShelfSettings.getField(fieldId);
            UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.loanUpdated).replace("{item}", label)
                    .replace("{name}", value));
        } else {
            ShelfActions.updateField(this, id, action, fieldId, value, label, Boolean.TRUE);
        }
    }

    /**
     * Both views come back as weak references. If the row views were collected while the dialog
     * was open, nothing is drawn.
     */
    private void handleImageLoaded(CopyProgress copyProgress) {
        boolean largeImage = copyProgress.id > 0L;
        String imageUrl = copyProgress.label;
        WeakReference<View> imageRef = copyProgress.viewRef;
        if (imageRef == null) {
            return;
        }
        View imageView = imageRef.get();
        if (imageView == null) {
            return;
        }
        Object titleRef = copyProgress.extra;
        if (titleRef == null) {
            return;
        }
        View titleView = (View) ((WeakReference<?>) titleRef).get();
        if (titleView == null) {
            return;
        }
        showCoverImage(imageView, titleView, largeImage, imageUrl);
    }

    /**
     * Replaces the selection for a moment with the single position from the label, runs
     * showPricedItemsList on it, then restores the earlier selection. Example: label "5" looks up
     * row 5 only and leaves the earlier selection as it was.
     */
    private void refreshSingleItem(CopyProgress copyProgress) {
        ArrayList<Integer> savedSelection = new ArrayList<>(selectedPositions);
        selectedPositions.clear();
        int position = StringUtil.toInt(copyProgress.label, -1);
        if (position < 0) {
            return;
        }
        selectedPositions.add(Integer.valueOf(position));
        showPricedItemsList();
        selectedPositions.clear();
        selectedPositions.addAll(savedSelection);
    }

    /**
     * Group 2 writes "1", group 1 writes "0" and group 3 writes an empty string. In multi mode
     * every selected id is updated with FALSE as the last argument, followed by one summary toast;
     * a single update passes TRUE instead.
     */
    private void setFieldValueForSelection(long id, int groupId, int fieldId, String label) {
        if (inMultiMode) {
            ArrayList<Long> idList = new ArrayList<>();
            collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < idList.size(); i++) {
                try {
                    long itemId = idList.get(i).longValue();
                    if (groupId == 2) {
                        ShelfActions.updateField(this, itemId, groupId, fieldId, "1", label, Boolean.FALSE);
                    }
                    if (groupId == 1) {
                        ShelfActions.updateField(this, itemId, groupId, fieldId, "0", label, Boolean.FALSE);
                    }
                    if (groupId == 3) {
                        ShelfActions.updateField(this, itemId, groupId, fieldId, "", label, Boolean.FALSE);
                    }
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "", 0);
            FieldInfo field = ShelfSettings.getField(fieldId);
            UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.fieldUpdated).replace("{field}", field.label));
        } else {
            if (groupId == 2) {
                ShelfActions.updateField(this, id, groupId, fieldId, "1", label, Boolean.TRUE);
            }
            if (groupId == 1) {
                ShelfActions.updateField(this, id, groupId, fieldId, "0", label, Boolean.TRUE);
            }
            if (groupId == 3) {
                ShelfActions.updateField(this, id, groupId, fieldId, "", label, Boolean.TRUE);
            }
        }
    }

    /**
     * With a selection only the selected rows are looked up; otherwise the user picks between a
     * missing-only and a full lookup.
     */
    private void lookupSelection() {
        if (inMultiMode) {
            showPricedItemsList();
        } else {
            showLookupOptions();
        }
    }

    /**
     * Same as runItemLookup except that the sixth argument to lookupItems is true.
     */
    private void runListLookup(boolean missingOnly) {
        CopyProgress copyProgress = new CopyProgress(m_currentShelfId, 10150, "", callbackHandler);
        final Message completedMessage = new Message();
        completedMessage.obj = copyProgress;
        copyProgress.callback = new Runnable() {
            @Override
            public void run() {
                callbackHandler.dispatchMessage(completedMessage);
            }
        };
        showProgressDialog();
        BookLookup.lookupItems(this, imageLoader, m_currentShelfId, cursorAdapter.getCursor(), missingOnly, true, copyProgress,
                false, new ActivityHelper(this));
    }

    /**
     * The value must be an int array {action, field id, scope}. Example: {7, 21, 0} calls
     * bulkUpdate(7, 21, text, 0). Any other type, or a shorter array, shows the failure toast.
     */
    private void applyIntArrayUpdate(Object value, String text) {
        try {
            int[] params = (int[]) value;
            bulkUpdate(params[0], params[1], text, params[2]);
        } catch (Exception e) {
            UiUtils.showToastRes(this, StringIds.bulkUpdateFailed);
        }
    }

    /**
     * Without tag icons a text label stands where an icon would be, so the view wraps its content
     * instead of keeping a fixed width.
     */
    private void wrapWidth(View view) {
        if (!ShelfSettings.tagIcons) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * A single selected shelf row is updated on its own. Any other selection updates each selected
     * row, skipping rows that fail, and then leaves multi mode.
     */
    private void applyItemUpdate(long id, String title, String value) {
        if (inMultiMode) {
            if (isSingleSpecialSelected()) {
                setItemField(id, title, value);
            } else {
                ArrayList<Long> idList = new ArrayList<>();
                ArrayList<String> titleList = new ArrayList<>();
                collectSelectedItems(idList, titleList, new ArrayList<>(), new ArrayList<>());
                for (int i = 0; i < idList.size(); i++) {
                    try {
                        setItemField(idList.get(i).longValue(), titleList.get(i), value);
                    } catch (Exception e) {
                    }
                }
            }
            setMultiMode(false, "", 0);
        } else {
            setItemField(id, title, value);
        }
    }

    /**
     * Closes the progress first, then drops results whose generation no longer matches. Generation
     * 0 is always accepted. Example: a run tagged 5 that returns after cancelRefresh raised the
     * counter to 6 is dropped without a message. An accepted result shows its error or the
     * completion message, leaves multi mode and reloads the list.
     */
    protected void handleLookupResult(CopyProgress copyProgress) {
        stopLoading();
        BookLookup.finishLookup(copyProgress);
        long lookupId = copyProgress.lookupId;
        if (lookupId != BookLookup.lookupGeneration && lookupId != 0L) {
            DebugLog.logError("LOOKUP LIST RETURN", "callback id mismatch " + copyProgress.lookupId + "/"
                    + BookLookup.lookupGeneration);
            return;
        }
        if (copyProgress.error != null) {
            UiUtils.showMessage(this, LanguageStrings.getString(this, StringIds.lookupFailed) + " " + copyProgress.error);
        } else {
            UiUtils.showMessage(this, LanguageStrings.getString(this, StringIds.lookupComplete));
        }
        if (inMultiMode) {
            setMultiMode(false, "", 0);
        }
        reloadList();
    }

    /**
     * Picks the index strip style from the type of the first sort field and sizes the strip to
     * match. The sort order is a comma list of field ids in which a minus sign marks descending.
     * Example: "-15,2" reads field 15, and an empty order falls back to "2".
     */
    protected void updateIndexer() {
        if (listIndexer == null) {
            return;
        }
        if (!ShelfSettings.displayItemsIndexer) {
            View selector = indexSelector;
            if (selector != null) {
                selector.setVisibility(View.GONE);
            }
            return;
        }
        String sortList = ShelfSettings.getSortOrder(m_currentShelfId);
        String sort = sortList.length() == 0 ? "2" : sortList;
        try {
            FieldInfo field = ShelfSettings.getField(StringUtil.toInt(sort.split(",")[0].replace("-", ""), 0));
            int textOffset = UiUtils.dpToPx(this, 16);
            int fieldType = field.type;
            int indexWidth;
            // Field type 1 uses style 3 and 45dp; type 2 style 5; type 3 style 4; types 7, 32 and
            // 33 style 2 at 35dp; anything else style 0 at 30dp. Types 1 and 7, 32, 33 also pull
            // the text in to 10dp.
            if (fieldType == 1) {
                listIndexer.type = 3;
                indexWidth = UiUtils.dpToPx(this, 45);
                textOffset = UiUtils.dpToPx(this, 10);
            } else if (fieldType == 2) {
                listIndexer.type = 5;
                indexWidth = UiUtils.dpToPx(this, 30);
            } else if (fieldType == 3) {
                listIndexer.type = 4;
                indexWidth = UiUtils.dpToPx(this, 30);
            } else if (fieldType == 7 || fieldType == 32 || fieldType == 33) {
                listIndexer.type = 2;
                indexWidth = UiUtils.dpToPx(this, 35);
                textOffset = UiUtils.dpToPx(this, 10);
            } else {
                listIndexer.type = 0;
                indexWidth = UiUtils.dpToPx(this, 30);
            }
            SimpleCursorAdapter adapter = cursorAdapter;
            if (adapter != null) {
                // Sections are built from the cursor's sort_1 column. For style 3, first sections
                // of four characters set the strip to 35dp.
                listIndexer.load(adapter.getCursor(), "sort_1");
                CursorIndexer indexer = listIndexer;
                if (indexer.type == 3) {
                    String[] sections = indexer.sections;
                    if (sections.length > 0 && sections[0].length() == 4) {
                        indexWidth = UiUtils.dpToPx(this, 35);
                    }
                }
            } else {
                listIndexer.load(null, "");
            }
            // With no sections the width becomes 0 and the strip is hidden.
            if (listIndexer.sections.length == 0) {
                indexWidth = 0;
            }
            ListIndexSelector selector = indexSelector;
            if (selector != null) {
                selector.textOffset = textOffset;
                selector.update();
                if (indexWidth <= 0) {
                    indexSelector.setVisibility(View.GONE);
                } else {
                    indexSelector.setMinimumWidth(indexWidth);
                    indexSelector.setVisibility(View.VISIBLE);
                }
                indexSelector.refresh();
            }
        } catch (Exception e) {
            DebugLog.logError("index", " indexer update error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fields of type 1 are reformatted with the date format the user chose; a value that fails to
     * parse is shown as stored.
     */
    protected String formatItemValue(int fieldId, String value) {
        if (ShelfSettings.getField(fieldId).type == 1) {
            try {
                return TitleParser.formatDate(value, DateUtil.formats[AppPrefs.dateFormatIndex]);
            } catch (Exception e) {
                return value;
            }
        }
        return value;
    }

    /**
     * The given item when its id is positive, otherwise the first selected item; 0 when there is
     * neither.
     */
    private long firstItemId(long itemId) {
        List<Long> idList = findItemIds(itemId);
        if (idList.size() > 0) {
            return idList.get(0).longValue();
        }
        return 0L;
    }

    /**
     * Fills up to six icon slots, children 0 to 5 of the container, from the enabled icon fields
     * in settings order, then hides the slots left over. Type 3 fields read their integer column;
     * fields with a text value count as on when the text is non-empty, with field kind 21 read
     * from the loaned column. Example: two fields placed means children 2 to 5 are hidden.
     */
    protected void bindColumnRows(ViewGroup container, Cursor cursor) {
        int[] iconFields = ShelfSettings.iconFieldIds;
        container.findViewById(ResourceIds.tagText).setVisibility(View.GONE);
        int count = 0;
        for (int n = 0; n < iconFields.length && count < 6; n++) {
            FieldInfo field = ShelfSettings.getField(iconFields[n]);
            if (field.enabled) {
                if (field.type == 3) {
                    int columnIndex = cursor.getColumnIndex(ShelfQueries.columnName(field.kind, 1));
                    if (columnIndex >= 0) {
                        count = bindIconSlots(container, count, cursor.getInt(columnIndex), field);
                    }
                } else if (field.hasTextValue()) {
                    int columnIndex = cursor.getColumnIndex(ShelfQueries.columnName(field.kind, 1));
                    if (field.kind == 21) {
                        columnIndex = cursor.getColumnIndex("loaned");
                    }
                    if (columnIndex >= 0) {
                        int value = cursor.getString(columnIndex).length() > 0 ? 1 : 0;
                        count = bindIconSlots(container, count, value, field);
                    }
                }
            }
        }
        for (; count < 6; count++) {
            container.getChildAt(count).setVisibility(View.GONE);
        }
    }

    /**
     * Runs a lookup for the code and title and takes the first result row whose column_id is 5 as
     * the cover URL. It stores that URL in the item's column for field 5 and returns it. A missing
     * cursor, no such row or any exception gives an empty string, and the lookup cursor is closed
     * in every case.
     */
    private String fetchCoverValue(long itemId, String code, String title, FieldSpec cacheSpec) {
        cacheSpec.name = code;
        cacheSpec.title = title;
        MatrixCursor lookupCursor = null;
        try {
            lookupCursor = BookLookup.findItem(cacheSpec);
            if (lookupCursor == null) {
                return "";
            }
            int columnIdIndex = lookupCursor.getColumnIndex("column_id");
            boolean hasRow = lookupCursor.moveToFirst();
            while (hasRow) {
                if (lookupCursor.getInt(columnIdIndex) == 5) {
                    String coverUrl = lookupCursor.getString(lookupCursor.getColumnIndex("value_text"));
                    ContentValues values = new ContentValues();
                    values.put(ShelfQueries.columnName(5, 1), coverUrl);
                    Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemsUri, itemId);
                    getContentResolver().update(uri, values, null, null);
                    return coverUrl;
                }
                hasRow = lookupCursor.moveToNext();
            }
            return "";
        } catch (Exception e) {
            return "";
        } finally {
            BookLookup.closeCursor(lookupCursor);
        }
    }

    /**
     * Stores the title and an id on a row view under the two static tag keys: shelf_id when
     * useShelfId is set, otherwise _id.
     */
    private void setItemTags(View view, Cursor cursor, boolean useShelfId) {
        if (view != null && cursor != null) {
            view.setTag(titleTagKey, cursor.getString(cursor.getColumnIndex("_title")));
            if (useShelfId) {
                view.setTag(idTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("shelf_id"))));
            } else {
                view.setTag(idTagKey, Long.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
            }
        }
    }

    /**
     * CursorAdapter.getItem moves the adapter's shared cursor to the position and returns that
     * same cursor, so each helper reads its value before any other position is requested.
     */
    protected String itemCodeAt(int position) {
        Cursor item = (Cursor) cursorAdapter.getItem(position);
        return item.getString(item.getColumnIndex("code"));
    }

    protected Cursor cursorAt(int position) {
        return (Cursor) cursorAdapter.getItem(position);
    }

    // Binds the views of a shelf row (an entry whose _id is -1).
    private boolean bindShelfRow(int viewId, View view, Cursor cursor, int columnIndex) {
        // Each branch handles one view id and returns true; setViewValue returns true as well, so
        // the adapter never puts the raw column into the view.
        if (viewId == ResourceIds.gridSpacer) {
            view.setVisibility(usingForcedList ? View.GONE : View.VISIBLE);
            return true;
        }
        // Views that belong only to item rows are hidden on shelf rows.
        int imageId = ResourceIds.itemImage;
        if (viewId == imageId) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemRating) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemSeries) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemShelf) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemContributor) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemDateReleased) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemTagIcons) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.shelfCodeText) {
            view.setVisibility(ShelfSettings.compactShelves ? View.GONE : View.VISIBLE);
            return true;
        }
        if (viewId == ResourceIds.shelfCodeIcon) {
            view.setVisibility(ShelfSettings.compactShelves ? View.GONE : View.VISIBLE);
            return true;
        }
        if (viewId == ResourceIds.newItemMarker) {
            view.setVisibility(View.VISIBLE);
            return true;
        }
        long count = 0L;
        // The marker hides only when its column is 0, hideEmptyCodes is on and the code column,
        // which showItemInfo reads as the shelf's item count, is also 0.
        if (viewId == ResourceIds.shelfMarker) {
            if (cursor.getLong(columnIndex) == 0L) {
                if (ShelfSettings.hideEmptyCodes && cursor.getLong(cursor.getColumnIndex("code")) == 0L) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
            return true;
        }
        if (viewId == ResourceIds.newItemTitle) {
            // Sub-shelf titles start with the parent's path, so the parent name's length is cut
            // off. Example: inside "Books", the title "Books/Novels" shows as "/Novels"; a title
            // no longer than the parent name shows in full.
            String title = cursor.getString(columnIndex);
            String shortTitle = m_currentShelfName.length() > 0 && title.length() > m_currentShelfName.length()
                    ? title.substring(m_currentShelfName.length()) : title;
            ((TextView) view).setText(shortTitle);
            return true;
        }
        int countMode1Id = ResourceIds.shelfCountMode1;
        // Count shown for the three count views: with countOwnedOnly and field 9 enabled, the
        // value in the image column is subtracted, and a negative result leaves 0. Example: 12
        // with 3 gives 9.
        if (viewId == countMode1Id || viewId == ResourceIds.shelfCountMode0 || viewId == ResourceIds.shelfCountMode2) {
            long total = cursor.getLong(columnIndex);
            if (ShelfSettings.countOwnedOnly && ShelfSettings.getField(9).enabled) {
                int imageColumn = cursor.getColumnIndex("image");
                if (imageColumn >= 0) {
                    total -= cursor.getLong(imageColumn);
                }
                if (total >= 0L) {
                    count = total;
                }
            } else {
                count = total;
            }
        }
        // Count mode 1 view: visible unless shelves are compact, and it shows the number only when
        // countMode is 1.
        if (viewId == countMode1Id) {
            view.setVisibility(ShelfSettings.compactShelves ? View.GONE : View.VISIBLE);
            if (ShelfSettings.countMode == 1) {
                ((TextView) view).setText("" + count);
            } else {
                ((TextView) view).setText("");
            }
            return true;
        }
        // Count mode 0 view: visible only in mode 0 without compact shelves. The mode 2 view is
        // visible in mode 2, even on compact shelves.
        if (viewId == ResourceIds.shelfCountMode0) {
            view.setVisibility(ShelfSettings.countMode != 0 || ShelfSettings.compactShelves ? View.GONE : View.VISIBLE);
            ((TextView) view).setText("" + count);
            return true;
        }
        if (viewId == ResourceIds.shelfCountMode2) {
            view.setVisibility(ShelfSettings.countMode != 2 ? View.GONE : View.VISIBLE);
            ((TextView) view).setText("" + count);
            return true;
        }
        int countIcon0Id = ResourceIds.shelfCountIcon0;
        // Every id that is not a count icon is routed here. The count, label and icon triples of
        // fields 9, 8, 7 and 21 go to bindFieldSlot, and anything else falls through to the title
        // branch.
        if (viewId != countIcon0Id && viewId != ResourceIds.shelfCountIcon2 && viewId != ResourceIds.shelfCountIcon1) {
            int imageCountId = ResourceIds.shelfImageCount;
            if (viewId != imageCountId && viewId != ResourceIds.shelfImageLabel && viewId != ResourceIds.shelfImageIcon) {
                int colorCountId = ResourceIds.shelfColorCount;
                if (viewId != colorCountId && viewId != ResourceIds.shelfColorLabel && viewId != ResourceIds.shelfColorIcon) {
                    int contributorCountId = ResourceIds.shelfContributorCount;
                    if (viewId != contributorCountId && viewId != ResourceIds.shelfContributorLabel
                            && viewId != ResourceIds.shelfContributorIcon) {
                        int loanCountId = ResourceIds.shelfLoanCount;
                        if (viewId != loanCountId && viewId != ResourceIds.shelfLoanLabel
                                && viewId != ResourceIds.shelfLoanIcon) {
                            if (viewId == imageId) {
                                setItemTags(view, cursor, true);
                                ImageView imageView = (ImageView) view;
                                imageLoader.loadImage(this, imageView, "", 0L, true);
                                return true;
                            }
                            if (viewId == ResourceIds.itemTitle) {
                                setItemTags(view, cursor, true);
                                TextView titleView = (TextView) view;
                                String title = cursor.getString(columnIndex);
                                // Same parent-path trimming as the new item title above.
                                titleView.setText(m_currentShelfName.length() > 0 && title.length() > m_currentShelfName.length()
                                        ? title.substring(m_currentShelfName.length()) : title);
                                // In grid mode the title fills the cell, so it takes the current
                                // cell size, and the text size is reapplied only when the size
                                // changed.
                                if (!inListView) {
                                    ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                                    if (layoutParams.width != columnWidth || layoutParams.height != rowHeight) {
                                        layoutParams.width = columnWidth;
                                        layoutParams.height = rowHeight;
                                        titleView.setLayoutParams(layoutParams);
                                        titleView.setTextSize(textSize);
                                    }
                                    titleView.setVisibility(View.VISIBLE);
                                }
                                int defaultColor = ThemeUtils.getTextColor(this);
                                // With field 20 enabled the color column gives the background and
                                // text colors; 0 in either place keeps no background or the theme
                                // text color.
                                if (ShelfSettings.getField(20).enabled) {
                                    int[] colors = TitleParser.parseColors(cursor.getString(cursor.getColumnIndex("color")));
                                    int backgroundColor = 0;
                                    if (colors[0] != 0) {
                                        backgroundColor = colors[0];
                                    }
                                    if (!inListView) {
                                        StringUtil.setTextBackground(titleView, backgroundColor, defaultColor);
                                    } else {
                                        titleView.setBackgroundColor(backgroundColor);
                                    }
                                    int textColor = colors[1];
                                    titleView.setTextColor(textColor != 0 ? textColor : defaultColor);
                                } else {
                                    if (!inListView) {
                                        StringUtil.setTextBackground(titleView, 0, defaultColor);
                                    } else {
                                        titleView.setBackgroundColor(0);
                                    }
                                    titleView.setTextColor(defaultColor);
                                }
                                titleView.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
                            }
                            return true;
                        }
                        if (viewId == loanCountId) {
                            long value = cursor.getLong(columnIndex);
                            ((TextView) view).setText("" + value);
                        }
                        return bindFieldSlot(viewId, view, 21, true, ResourceIds.shelfLoanLabel, ResourceIds.shelfLoanIcon);
                    }
                    if (viewId == contributorCountId) {
                        long value = cursor.getLong(columnIndex);
                        ((TextView) view).setText("" + value);
                    }
                    return bindFieldSlot(viewId, view, 7, true, ResourceIds.shelfContributorLabel,
                            ResourceIds.shelfContributorIcon);
                }
                // The color triple is bound with onState false. With showRatingCount on, its count
                // shows the rating column instead of the mapped one.
                bindFieldSlot(viewId, view, 8, false, ResourceIds.shelfColorLabel, ResourceIds.shelfColorIcon);
                if (ShelfSettings.showRatingCount && viewId == colorCountId) {
                    long value = cursor.getLong(cursor.getColumnIndex("rating"));
                    ((TextView) view).setText("" + value);
                } else if (viewId == colorCountId) {
                    long value = cursor.getLong(columnIndex);
                    ((TextView) view).setText("" + value);
                }
                return true;
            }
            if (viewId == imageCountId) {
                long value = cursor.getLong(columnIndex);
                ((TextView) view).setText("" + value);
            }
            return bindFieldSlot(viewId, view, 9, true, ResourceIds.shelfImageLabel, ResourceIds.shelfImageIcon);
        }
        int countIcon1Id = ResourceIds.shelfCountIcon1;
        int countIcon2Id = ResourceIds.shelfCountIcon2;
        // Count icons: icon 1 stays invisible, so it keeps its space, while icons 0 and 2 are
        // gone; compact shelves also remove icon 1.
        view.setVisibility(viewId == countIcon1Id ? View.INVISIBLE : View.GONE);
        if (ShelfSettings.compactShelves && viewId != countIcon2Id) {
            view.setVisibility(View.GONE);
        }
        return true;
    }

    protected long itemIdAt(int position) {
        Cursor item = (Cursor) cursorAdapter.getItem(position);
        return item.getLong(item.getColumnIndex("_id"));
    }

    /**
     * Binds one view of a field's count, label and icon triple. With the field disabled, or with
     * compact shelves, the view is hidden. onState picks minValue as the icon, otherwise maxValue.
     * With tag icons off or that icon 0, the label shows text and the icon hides; otherwise the
     * icon shows and the label hides. A count view stays visible and wraps its width when tag
     * icons are off.
     */
    private boolean bindFieldSlot(int viewId, View view, int fieldId, boolean onState, int labelId, int iconId) {
        FieldInfo field = ShelfSettings.getField(fieldId);
        if (field.enabled && !ShelfSettings.compactShelves) {
            int icon = 0;
            view.setVisibility(View.VISIBLE);
            int stateIcon = onState ? field.minValue : field.maxValue;
            if (ShelfSettings.tagIcons) {
                icon = stateIcon;
            }
            if (viewId == iconId) {
                if (icon == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    ((ImageEmojiView) view).setImageResource(icon);
                }
                return true;
            }
            if (viewId == labelId) {
                if (icon == 0) {
                    String text = LanguageStrings.getString(this, onState ? StringIds.tagOn : StringIds.tagOff)
                            .replace("{tag}", field.label).trim();
                    ((TextView) view).setText(text);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            }
            wrapWidth(view);
            return true;
        }
        view.setVisibility(View.GONE);
        return true;
    }

    /**
     * True when the row at the position has _id -1; a failed read counts as false.
     */
    protected boolean isNewItemAt(int position) {
        boolean isNew = false;
        try {
            Cursor item = (Cursor) cursorAdapter.getItem(position);
            if (item.getLong(item.getColumnIndex("_id")) == -1L) {
                isNew = true;
            }
        } catch (Exception e) {
        }
        return isNew;
    }

    protected String itemTitleAt(int position) {
        Cursor item = (Cursor) cursorAdapter.getItem(position);
        return item.getString(item.getColumnIndex("_title"));
    }

    /**
     * Marks the list busy and shows one reused progress dialog. Cancelling it calls cancelRefresh,
     * which raises lookupGeneration, so running work stops and its result is dropped. inLookupList
     * lets onResume show the dialog again.
     */
    protected void showProgressDialog() {
        inLookupList = true;
        UiUtils.setBusy(this, true);
        if (m_progressDialog == null) {
            m_progressDialog = new ProgressDialog(this);
        }
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try {
                    cancelRefresh(true);
                } catch (Exception e) {
                }
            }
        });
        m_progressDialog.setTitle(LanguageStrings.getString(this, StringIds.lookupTitle));
        m_progressDialog.setMessage(LanguageStrings.getString(this, StringIds.lookupProgress));
        m_progressDialog.show();
    }

    protected String itemPriceAt(int position) {
        Cursor item = (Cursor) cursorAdapter.getItem(position);
        return item.getString(item.getColumnIndex("price"));
    }

    private void refreshDisplay() {
        updateDisplayState();
    }

    /**
     * A positive id gives a one-element list; 0 or a negative id gives the ids of the selection.
     */
    protected List<Long> findItemIds(long itemId) {
        List<Long> idList = new ArrayList<>();
        if (itemId > 0L) {
            idList.add(Long.valueOf(itemId));
        } else {
            collectSelectedItems(idList, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }
        return idList;
    }

    /**
     * Closes the progress dialog and raises the generation, so every lookup or reload started
     * before this call ends early and its result is ignored.
     */
    protected void cancelRefresh(boolean notify) {
        stopLoading();
        BookLookup.lookupGeneration += 1L;
        if (notify) {
            UiUtils.showToastRes(this, StringIds.lookupCancelled);
        }
    }

    /**
     * Fills four parallel lists, index i for the i-th selected position in selection order, after
     * clearing them. Example: selection [4, 1] lists row 4 first, then row 1.
     */
    protected void collectSelectedItems(List<Long> idList, List<String> titleList, List<String> codeList,
                                        ArrayList<String> priceList) {
        idList.clear();
        titleList.clear();
        codeList.clear();
        priceList.clear();
        for (Integer position : selectedPositions) {
            idList.add(Long.valueOf(itemIdAt(position.intValue())));
            titleList.add(itemTitleAt(position.intValue()));
            codeList.add(itemCodeAt(position.intValue()));
            priceList.add(itemPriceAt(position.intValue()));
        }
    }

    /**
     * Brings the views in line with the stored view index and the forced-list setting. It returns
     * false when it reloaded the layout to start or end the forced list, telling callers not to go
     * on with the old views. A negative stored index in grid mode switches to the list. The list,
     * when shown in the grid, is one column as wide as the grid; the grid gets the size row and
     * auto-fit columns.
     */
    protected boolean updateDisplayMode(boolean fromButton) {
        int viewIndex = ShelfSettings.getViewIndex(m_currentShelfId);
        if (viewIndex < 0 && !inListView) {
            return switchListView(true, fromButton);
        }
        if (usingForcedList && !inListView) {
            DebugLog.logDebug("items", "ending forced list");
            usingForcedList = false;
            reloadLayout();
            return false;
        }
        if (ShelfSettings.forceListView && inListView && hasListView && !usingForcedList) {
            DebugLog.logDebug("items", "starting forced list");
            usingForcedList = true;
            reloadLayout();
            return false;
        }
        if (inListView) {
            if (!usingForcedList) {
                GridView grid = gridView;
                grid.setColumnWidth(grid.getMeasuredWidth());
                gridView.setNumColumns(1);
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            }
        } else {
            applySortColumn(viewIndex);
            gridView.setVisibility(View.VISIBLE);
            gridView.setNumColumns(GridView.AUTO_FIT);
            gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
            gridView.setColumnWidth(columnWidth);
        }
        return true;
    }

    protected void refreshViews() {
        applyDisplayFlags();
        reapplyColumnWidth();
        ShelfContentProvider.refreshSettings(this);
    }

    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Settings may have changed: reapply the display, rebuild the bar, and reload unless a
            // redirect is under way or the layout was reloaded instead.
            case 10104:
                refreshViews();
                refreshButtonBar();
                if (!isRedirecting() && updateDisplayMode(false)) {
                    reloadList();
                }
                break;
            case 10105:
            case 10125:
            case 10129:
            case 10158:
            case 10193:
            case 10194:
            case 10326:
            case 10327:
            case 10328:
                // Scan and import results go to ScanController, which returns the item to resume
                // later, if any.
                m_pendingItem = ScanController.handleResult(this, callbackHandler, requestCode, resultCode, data);
                break;
            case 10219:
            // After a child shelf screen or request 10219 the list is reloaded and, unless
            // redirecting, finishSelf runs.
            case 10264:
                reloadList();
                if (!isRedirecting()) {
                    finishSelf();
                }
                break;
            case 10240:
            default:
                reloadList();
                break;
        }
    }

    /**
     * Applies the keep-screen-on preference, then refreshes the index strip once the list view
     * exists, redraws the rows and refreshes the cover loader.
     */
    private void applyDisplayFlags() {
        if (AppPrefs.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (activeListView != null) {
            updateIndexer();
        }
        refreshDisplay();
        imageLoader.refresh();
    }

    /**
     * Counterpart of showProgressDialog: clears the busy state and dismisses the dialog.
     */
    protected void stopLoading() {
        inLookupList = false;
        UiUtils.setBusy(this, false);
        dismissProgress();
    }

    /**
     * Three entries, plus a fourth in shelf mode 2 or inside a real shelf with a positive id.
     * Example: shelf mode 0 in shelf 5 gives four entries with addToShelf last; the all-items view
     * (id -1) gives three. Request 10202 maps choice 3 to onHook or addToShelf in the same cases.
     */
    private void showAddMenu() {
        int optionCount = m_shelfMode == 2 ? 4 : 3;
        String[] options = new String[m_currentShelfId <= 0L ? optionCount : 4];
        options[0] = LanguageStrings.getString(this, StringIds.addItemOption);
        options[1] = LanguageStrings.getString(this, StringIds.addByTitleOption);
        options[2] = LanguageStrings.getString(this, StringIds.addByCodeOption);
        if (m_shelfMode == 2) {
            options[3] = LanguageStrings.getString(this, StringIds.addOtherOption);
        } else if (m_currentShelfId > 0L) {
            options[3] = LanguageStrings.getString(this, StringIds.addToShelfOption);
        }
        CopyProgress copyProgress = new CopyProgress(0L, 10202, "", callbackHandler);
        dialog = UiUtils.showMenuDialog(this, LanguageStrings.getString(this, StringIds.addMenuTitle), options,
                copyProgress);
    }

    /**
     * Parallel lists of labels, group numbers and field ids; request 10205 reads the group and id
     * at the chosen index. Group 6 adds and group 5 removes a tag, 7 is the loan-clear entry and 8
     * the add-loan entry. The progress id is 1 in multi mode and is passed on as the scope.
     */
    private void showUpdateMenu(boolean multi) {
        List<String> labels = new ArrayList<>();
        List<Integer> groups = new ArrayList<>();
        List<Integer> fieldIds = new ArrayList<>();
        labels.add(LanguageStrings.getString(this, StringIds.itemMenuOption));
        Integer flagGroup = 12;
        groups.add(flagGroup);
        fieldIds.add(Integer.valueOf(-2));
        labels.add(LanguageStrings.getString(this, StringIds.flagOption));
        groups.add(flagGroup);
        fieldIds.add(Integer.valueOf(-1));
        String addTemplate = LanguageStrings.getString(this, StringIds.tagAdd);
        String removeTemplate = LanguageStrings.getString(this, StringIds.tagRemove);
        for (int n = 0; n < ShelfSettings.iconFieldIds.length; n++) {
            FieldInfo field = ShelfSettings.getField(ShelfSettings.iconFieldIds[n]);
            if (field.enabled) {
                if (field.type == 3) {
                    labels.add(addTemplate.replace("{tag}", field.label));
                    groups.add(Integer.valueOf(6));
                    fieldIds.add(Integer.valueOf(field.kind));
                    labels.add(removeTemplate.replace("{tag}", field.label));
                    groups.add(Integer.valueOf(5));
                    fieldIds.add(Integer.valueOf(field.kind));
                }
                if (field.kind == 21) {
                    labels.add(LanguageStrings.getString(this, StringIds.loanClearOption));
                    groups.add(Integer.valueOf(7));
                    fieldIds.add(Integer.valueOf(field.kind));
                    labels.add(LanguageStrings.getString(this, StringIds.loanAddTemplate)
                            .replace("{item}", LanguageStrings.getString(this, StringIds.loanItemNameAll)));
                    groups.add(Integer.valueOf(8));
                    fieldIds.add(Integer.valueOf(field.kind));
                }
            }
        }
        CopyProgress copyProgress = new CopyProgress(multi ? 1L : 0L, 10205, "", callbackHandler);
        copyProgress.extra = groups;
        copyProgress.data = fieldIds;
        String[] options = new String[labels.size()];
        labels.toArray(options);
        dialog = UiUtils.showMenuDialog(this, LanguageStrings.getString(this, StringIds.updateMenuTitle), options,
                copyProgress);
    }

    /**
     * Removes itemsObserver from a cursor that is being replaced; an observer that was never
     * registered is ignored.
     */
    protected void releaseCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.unregisterContentObserver(itemsObserver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initViewIds() {
        initViews(ResourceIds.itemGrid, ResourceIds.emptyView, ResourceIds.emptyActions);
    }

    /**
     * Without an adapter the subtitle shows 0.
     */
    protected void refreshCountLabel() {
        SimpleCursorAdapter adapter = cursorAdapter;
        if (adapter != null) {
            updateCountLabel(adapter.getCursor());
        } else {
            setSubtitle("0");
        }
    }

    protected void updateCountLabel(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        setSubtitle("" + cursor.getCount());
    }

    /**
     * Sets the subtitle as the count followed by itemCountSuffix, trimmed. Example: 12 with an
     * empty suffix shows "12". Without an action bar nothing is shown.
     */
    protected void setSubtitle(final String count) {
        // queryItems calls this on LoadItemsTask's worker thread; the subtitle is a view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setSubtitle(count);
                }
            });
            return;
        }
        try {
            if (getActionBarOrNull() == null) {
                return;
            }
            String subtitle = count + " " + itemCountSuffix;
            getActionBarOrNull().setSubtitle(subtitle.trim());
        } catch (Exception e) {
        }
    }

    protected void reapplyColumnWidth() {
        int currentIndex = ShelfSettings.getViewIndex(m_currentShelfId);
        if (currentIndex != sortIndex && !inListView) {
            applySortColumn(currentIndex);
            GridView grid = gridView;
            if (grid != null) {
                grid.setColumnWidth(columnWidth);
            }
        }
    }

    @Override
    protected boolean handleResult(final CopyProgress copyProgress) {
        // 10151 posts arrive again and again while reloadImages runs with its dialog still open;
        // every other result clears the dialog reference.
        if (copyProgress.requestCode != 10151) {
            dialog = null;
        }
        // The branches below read the text a request was made with as its label.
        if (copyProgress.label == null) copyProgress.label = copyProgress.tag;
        if (super.handleResult(copyProgress)) {
            return true;
        }
        switch (copyProgress.requestCode) {
            case 10101:
                addShelf(copyProgress.text);
                return true;
            case 10102:
                applyItemUpdate(copyProgress.id, copyProgress.label, copyProgress.text);
                return true;
            case 10124: {
                int choice = copyProgress.choice;
                // The choice indexes ShelfSettings.fieldList; a choice out of range is ignored.
                if (choice >= 0 && choice < ShelfSettings.fieldList.size()) {
                    m_selectedItem = copyProgress;
                    launchForResult(10129);
                }
                return true;
            }
            case 10130:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!imageLoader.handleLoaded(copyProgress)) {
                            if (copyProgress.id == pendingItemId) {
                                pendingItemId = -1L;
                                if (cursorAdapter != null) {
                                    reloadList();
                                }
                            }
                        }
                    }
                });
                return true;
            case 10147:
                handleFilterText(copyProgress.text);
                return true;
            case 10174: {
                int choice = copyProgress.choice;
                // choice-1 is stored, so the list (0) becomes -1. sortIndex is read before
                // switchListView so the grid keeps the new size row. The view is switched only
                // when the mode changes, and the settings are reapplied either way.
                if (choice >= 0) {
                    ShelfSettings.setViewIndex(this, m_currentShelfId, choice - 1);
                    if (inListView.booleanValue() != (copyProgress.choice == 0)) {
                        sortIndex = ShelfSettings.getViewIndex(m_currentShelfId);
                        switchListView(copyProgress.choice == 0, true);
                    }
                    refreshViews();
                }
                return true;
            }
            case 10186:
                // A startTime of 0 means a single loan update with the label in extra; otherwise
                // the int array in payload drives a bulk update.
                if (copyProgress.startTime == 0L) {
                    updateItemFields(copyProgress.id, 4, 21, copyProgress.text, copyProgress.extra.toString());
                } else {
                    applyIntArrayUpdate(copyProgress.payload, copyProgress.text);
                }
                return true;
            case 10202:
                if (copyProgress.choice == 0) {
                    addItem();
                }
                if (copyProgress.choice == 1) {
                    addByTitle();
                }
                if (copyProgress.choice == 2) {
                    addByCode();
                }
                if (copyProgress.choice == 3) {
                    if (m_shelfMode == 2) {
                        onHook();
                    } else if (m_currentShelfId > 0L) {
                        addToShelf();
                    }
                }
                return true;
            case 10236:
                if (copyProgress.choice == 1) {
                    refreshSingleItem(copyProgress);
                }
                return true;
            case 10265:
                if (copyProgress.choice == 0) {
                    shareSelectedItems();
                } else {
                    dialog = ShelfExporter.handleAssignChoice(this, callbackHandler, copyProgress, "", "");
                }
                return true;
            case 10238:
                if (copyProgress.choice == 1) {
                    handleImageLoaded(copyProgress);
                }
                return true;
            case 10329:
                if (copyProgress.choice == 1) {
                    runListLookup(copyProgress.id == 1L);
                }
                return true;
            // Lookup and bulk update results can arrive from worker threads, so they are handled
            // on the UI thread.
            case 10150:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleLookupResult(copyProgress);
                    }
                });
                return true;
            case 10151:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLookupProgress(copyProgress);
                    }
                });
                return true;
            case 10196: {
                // typeLimit 0 updates the loan with option 0, 3 passes option 3, and anything else
                // opens the loan dialog.
                long option = copyProgress.typeLimit;
                if (option == 0L) {
                    updateLoan(copyProgress.label, "", copyProgress.id, 0, copyProgress.extra);
                } else if (option == 3L) {
                    updateLoan(copyProgress.label, "", copyProgress.id, (int) option, copyProgress.extra);
                } else {
                    showLoanDialog();
                }
                return true;
            }
            case 10197: {
                // typeLimit 0 sets the loan on one item, 3 runs the bulk update held in extra, and
                // anything else stores the loan name.
                long option = copyProgress.typeLimit;
                if (option == 0L) {
                    updateItemFields(copyProgress.id, 4, 21, copyProgress.text, copyProgress.label);
                } else if (option == 3L) {
                    applyIntArrayUpdate(copyProgress.extra, copyProgress.text);
                } else {
                    applyLoanName(copyProgress.text);
                }
                return true;
            }
            case 10205: {
                // Example: picking an entry of group 5 for field kind 7 in multi mode calls
                // bulkUpdate(5, 7, "0", 1). Group 12 with -2 opens the item menu, and group 12
                // with -1 goes to setItemFlag.
                int choice = copyProgress.choice;
                if (choice >= 0) {
                    int group = (Integer) ((List<?>) copyProgress.extra).get(choice);
                    int fieldId = (Integer) ((List<?>) copyProgress.data).get(copyProgress.choice);
                    if (group == 12) {
                        if (fieldId == -2) {
                            handleSingleMenuAction(fieldId, group, null);
                        } else {
                            setItemFlag(fieldId, (int) copyProgress.id);
                        }
                    } else if (group != 5 && group != 6) {
                        if (group == 7) {
                            bulkUpdate(group, fieldId, "", (int) copyProgress.id);
                        } else if (group == 8) {
                            setFieldForUnloaned(group, fieldId, (int) copyProgress.id);
                        }
                    } else {
                        bulkUpdate(group, fieldId, group == 6 ? "1" : "0", (int) copyProgress.id);
                    }
                }
                return true;
            }
            case 10206:
                if (copyProgress.choice == 0) {
                    runItemLookup(true);
                }
                if (copyProgress.choice == 1) {
                    runItemLookup(false);
                }
                return true;
            case 10231:
                if (copyProgress.choice == 1) {
                    lookupSelection();
                }
                return true;
            case 10232:
                if (copyProgress.choice == 1) {
                    reloadImages();
                }
                return true;
            case 10114:
                if (renameShelfEntry(copyProgress.id, copyProgress.label, copyProgress.text) && inMultiMode) {
                    setMultiMode(false, "", 0);
                }
                return true;
            case 10115:
                if (copyProgress.choice == 1) {
                    deleteItems(copyProgress.id, copyProgress.label);
                }
                return true;
            case 10116:
                updateItem(copyProgress.id, copyProgress.label, copyProgress.text);
                return true;
            case 10117:
                renameItemTitle(copyProgress.id, copyProgress.text, copyProgress.data.toString());
                return true;
            case 10273:
                // Field edit: the chosen field's current value on the first target item becomes
                // the default text. Fields with sortMode 1 get the value picker, and all others a
                // text input; both report back as 10274.
                if (copyProgress.choice >= 0) {
                    List<?> fieldIds = (List<?>) copyProgress.list;
                    CharSequence[] fieldLabels = (CharSequence[]) copyProgress.extra;
                    String prompt = LanguageStrings.getString(this, StringIds.fieldEditTitle)
                            .replace("{field}", fieldLabels[copyProgress.choice]);
                    int fieldId = (Integer) fieldIds.get(copyProgress.choice);
                    long firstId = firstItemId(copyProgress.itemId);
                    FieldInfo field = ShelfSettings.getField(fieldId);
                    String value = ShelfActions.getFieldValue(this, firstId, fieldId, 1);
                    long fieldNumber = fieldId;
                    CopyProgress edit = new CopyProgress(fieldNumber, 10274, value, callbackHandler);
                    edit.itemId = copyProgress.itemId;
                    edit.scope = copyProgress.level;
                    edit.number = fieldNumber;
                    edit.prompt = prompt;
                    if (field.sortMode == 1) {
                        dialog = ShelfActions.showValuePicker(this, prompt, fieldId, value, true, edit, callbackHandler);
                    } else {
                        dialog = UiUtils.showInputDialog(this, 3, false, prompt,
                                LanguageStrings.getString(this, StringIds.fieldEditPrompt), edit);
                    }
                }
                return true;
            case 10274:
                // -100 comes back from the value picker to switch to free text. The same progress
                // object is reused with its retryCount and text reset, so the stored item, scope and
                // field number carry over.
                if (copyProgress.retryCount == -100) {
                    copyProgress.retryCount = 0;
                    copyProgress.text = null;
                    dialog = UiUtils.showInputDialog(this, 3, false, copyProgress.prompt,
                            LanguageStrings.getString(this, StringIds.fieldEditPrompt), copyProgress);
                } else {
                    // Only non-empty text with a non-negative retryCount is written, as action 12
                    // on the stored field, scope and item.
                    String text = copyProgress.text;
                    if (text != null && text.length() > 0 && copyProgress.retryCount >= 0) {
                        bulkUpdateField(12, (int) copyProgress.number, copyProgress.text, copyProgress.scope,
                                copyProgress.itemId);
                    }
                }
                return true;
            case 10275: {
                int choice = copyProgress.choice;
                // Each sort entry stores a fixed sort order string and reloads. Example:
                // sortOption99 stores "-99". The custom entry opens the sort column screen
                // instead.
                if (choice >= 0) {
                    int sortOption = (Integer) ((List<?>) copyProgress.data).get(choice);
                    if (sortOption == StringIds.sortDefault) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, ShelfSettings.defaultSortOrder);
                        reloadList();
                    } else if (sortOption == StringIds.sortOption10) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "10");
                        reloadList();
                    } else if (sortOption == StringIds.sortOption2) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "2");
                        reloadList();
                    } else if (sortOption == StringIds.sortOption99) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "-99");
                        reloadList();
                    } else if (sortOption == StringIds.sortOption98) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "-98");
                        reloadList();
                    } else if (sortOption == StringIds.sortOption15) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "15");
                        reloadList();
                    } else if (sortOption == StringIds.sortOption4) {
                        ShelfSettings.setSortOrder(this, m_currentShelfId, "4");
                        reloadList();
                    } else if (sortOption == StringIds.sortCustom) {
                        startSortColumns();
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Fills the empty-list texts of both empty views and the add hint.
     */
    protected void showPickerHeaders() {
        int emptyText = StringIds.emptyList;
        LanguageStrings.setViewText(this, android.R.id.empty, emptyText, 0);
        LanguageStrings.setViewText(this, ResourceIds.emptyView, emptyText, 0);
        LanguageStrings.setViewText(this, ResourceIds.emptyAddText, 0, StringIds.emptyHint);
    }

    /**
     * Packs state into a ThemeState that restoreState reads back in a recreated screen. The
     * selection is saved as a comma list, for example [2, 5] as "2,5". Any failure returns null,
     * and the next screen then starts fresh.
     */
    @Override
    public Object saveInstanceState() {
        try {
            DebugLog.logDebug("ITEMS", "SAVE DATA");
            ThemeState data = new ThemeState();
            data.objects = new Object[]{m_selectedItem, m_pendingItem};
            data.values.put("inLookupList", inLookupList);
            data.values.put("shelfID", m_currentShelfId);
            data.values.put("shelfName", m_currentShelfName);
            data.values.put("code", m_currentCode);
            data.values.put("inListView", inListView);
            data.values.put("usingForcedList", usingForcedList);
            data.values.put("currentScanningLoanedTo", m_pendingCode);
            data.values.put("inMultiMode", inMultiMode);
            data.values.put("lockMultiMode", multiLocked);
            data.values.put("filterRandom", filterRandom);
            data.values.put("multiSelectList", StringUtil.join(selectedPositions, ","));
            return data;
        } catch (Exception e) {
            DebugLog.logError("InstanceData", e.getMessage());
            return null;
        }
    }

    /**
     * An empty shelf name becomes the default shelf name before it is shown. The suffix is reset
     * only in shelf mode 0, so in other modes it keeps its earlier value.
     */
    protected void updateTitle() {
        String title = m_currentShelfName;
        if (title == null || title.length() == 0) {
            m_currentShelfName = ShelfSettings.defaultShelfName;
        }
        setTitle(m_currentShelfName);
        if (m_shelfMode == 0) {
            itemCountSuffix = "";
            if (filterRandom) {
                itemCountSuffix = "(" + LanguageStrings.getString(this, StringIds.randomLabel) + ")";
            }
        }
    }

    /**
     * A new adapter is made on every call, with this activity as the view binder; the index strip
     * is refreshed for it.
     */
    protected void bindAdapter() {
        (cursorAdapter = createAdapter()).setViewBinder(this);
        activeListView.setAdapter(cursorAdapter);
        updateIndexer();
    }

    @Override
    protected void deleteShelves(long id, String title, boolean removeItems, ArrayList<Long> subShelves) {
        if (subShelves != null && subShelves.size() > 0) {
            ShelfDatabase shelfDb = new ShelfDatabase(this);
            for (int i = 0; i < subShelves.size(); i++) {
                try {
                    long subShelfId = subShelves.get(i).longValue();
                    String subShelfName = shelfDb.getShelfName(subShelfId);
                    DebugLog.logDebug("database", "delete sub shelf " + subShelfId + " = " + subShelfName);
                    deleteShelf(subShelfId, subShelfName, removeItems);
                } catch (Exception e) {
                }
            }
        }
        if (inMultiMode) {
            if (isSingleSpecialSelected()) {
                deleteShelf(id, itemTitleAt(selectedPositions.get(0).intValue()), removeItems);
            } else {
                ArrayList<Long> idList = new ArrayList<>();
                ArrayList<String> titleList = new ArrayList<>();
                collectSelectedItems(idList, titleList, new ArrayList<>(), new ArrayList<>());
                for (int i = 0; i < idList.size(); i++) {
                    try {
                        deleteShelf(idList.get(i).longValue(), titleList.get(i), removeItems);
                    } catch (Exception e) {
                    }
                }
            }
            setMultiMode(false, "", 0);
        } else {
            deleteShelf(id, title, removeItems);
        }
        reloadList();
    }

    /**
     * Defaults the intent data to the items URI. With saved state it restores that state and
     * leaves the intent alone; otherwise handleIntent runs and shouldAutoLoad is called when the
     * intent was not consumed. An exception is shown as a message, so the screen still opens.
     */
    protected void loadInitialState() {
        try {
            Intent intent = getIntent();
            if (intent.getData() == null) {
                intent.setData(ShelfContentProvider.itemsUri);
            }
            Boolean autoLoad = Boolean.TRUE;
            DebugLog.logDebug("item list", "init - get config");
            ThemeState data = getSavedBundle();
            if (data != null) {
                autoLoad = Boolean.FALSE;
                needsInitialLoad = false;
                DebugLog.logDebug("items", "LOAD CONFIG");
                restoreState(data);
            } else {
                needsInitialLoad = true;
            }
            DebugLog.logDebug("item list", "init - handle action");
            if (autoLoad) {
                autoLoad = !handleIntent(intent);
            }
            if (autoLoad) {
                shouldAutoLoad(autoLoad);
            }
        } catch (Exception e) {
            DebugLog.logError("INIT ITEMS error", e.getMessage());
            e.printStackTrace();
            UiUtils.showMessage(this, e.getMessage());
        }
        DebugLog.logWarning("item list", "init - ready");
    }

    @Override
    protected void updateItem(long id, String title, String value) {
        if (inMultiMode) {
            ArrayList<Long> idList = new ArrayList<>();
            ArrayList<String> titleList = new ArrayList<>();
            collectSelectedItems(idList, titleList, new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < idList.size(); i++) {
                try {
                    updateItemEntry(idList.get(i).longValue(), titleList.get(i), value, false);
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "", 0);
            UiUtils.showToast(activity, LanguageStrings.getString(this, StringIds.itemsUpdated) + " "
                    + LanguageStrings.getString(this, StringIds.selectedItems));
        } else if (updateItemEntry(id, title, value, false)) {
            UiUtils.showToast(activity, LanguageStrings.getString(this, StringIds.itemsUpdated) + " " + title);
            reloadList();
        }
        updateEmptyState();
    }

    protected void initLayout() {
        // The extras set the shelf and title before the layout is inflated.
        readIntentExtras();
        setContentView(LayoutIds.activityItems);
        showPickerHeaders();
    }

    /**
     * Rebuilds the bar from scratch on every call; the string tags match the names
     * action_button_clicked compares. Multi mode shows actions for the selection. Normal mode
     * leaves out scan and loan entries in shelf mode 2, filter in modes 1 and 2, and search in
     * mode 2. The loan entries need field 21 enabled. The bar is hidden when showButtonBar is off.
     */
    protected void refreshButtonBar() {
        LinearLayout barContainer = (LinearLayout) findViewById(ResourceIds.buttonBarContainer);
        LinearLayout buttonBar;
        if (barContainer != null) {
            buttonBar = (LinearLayout) barContainer.findViewById(ResourceIds.buttonBar);
            if (ShelfSettings.showButtonBar && buttonBar != null) {
                barContainer.setVisibility(View.VISIBLE);
            } else {
                barContainer.setVisibility(View.GONE);
            }
        } else {
            buttonBar = null;
        }
        if (buttonBar == null) {
            return;
        }
        buttonBar.removeAllViews();
        int spacerText = StringIds.actionNone;
        addListRow(buttonBar, "NONE", spacerText, DrawableIds.barStart, true);
        if (inMultiMode) {
            addListRow(buttonBar, "NOMULTI", StringIds.actionNoMulti, DrawableIds.iconClose, true);
            addListRow(buttonBar, "DELETE", StringIds.actionDelete, DrawableIds.iconDelete, true);
            addListRow(buttonBar, "SHELF", StringIds.actionShelf, DrawableIds.iconShelf, true);
            addListRow(buttonBar, "UPDATE", StringIds.actionUpdate, DrawableIds.iconUpdate, true);
            addListRow(buttonBar, "LOOKUP", StringIds.actionLookup, DrawableIds.iconLookup, true);
            addListRow(buttonBar, "EXPORT", StringIds.actionExport, DrawableIds.iconExport, true);
        } else {
            addListRow(buttonBar, "MULTI", StringIds.actionMulti, DrawableIds.iconMulti, true);
            addListRow(buttonBar, "ADD", StringIds.actionAdd, DrawableIds.iconAdd, true);
            int type = m_shelfMode;
            if (type != 2) {
                addListRow(buttonBar, "SCAN", type == 2 ? StringIds.actionScanOther : StringIds.actionScan,
                        DrawableIds.iconScan, true);
                if (ShelfSettings.getField(21).enabled) {
                    addListRow(buttonBar, "LIBIN", StringIds.actionLoanIn, DrawableIds.iconLoanIn, true);
                    addListRow(buttonBar, "LIBOUT", StringIds.actionLoanOut, DrawableIds.iconLoanOut, true);
                }
            }
            addListRow(buttonBar, "SORT", StringIds.actionSort, DrawableIds.iconSort, true);
            int currentType = m_shelfMode;
            if (currentType != 2 && currentType != 1) {
                addListRow(buttonBar, "FILTER", StringIds.actionFilter, DrawableIds.iconFilter, true);
            }
            addListRow(buttonBar, "UPDATE", StringIds.actionUpdate, DrawableIds.iconUpdate, true);
            addListRow(buttonBar, "LOOKUP", StringIds.actionLookup, DrawableIds.iconLookup, true);
            addListRow(buttonBar, "EXPORT", StringIds.actionExport, DrawableIds.iconExport, true);
            if (m_shelfMode != 2) {
                addListRow(buttonBar, "SEARCH", StringIds.actionSearch, DrawableIds.iconSearch, true);
            }
        }
        addListRow(buttonBar, "NONE", spacerText, DrawableIds.barEnd, true);
    }

    protected Boolean shouldAutoLoad(Boolean autoLoad) {
        return Boolean.TRUE;
    }

    @Override
    protected String getShelfTitle() {
        return m_currentShelfName;
    }

    @Override
    protected String idToLabel(long id) {
        return "" + id;
    }

    /**
     * Button bar handler that compares the view's tag, ignoring case; an unknown tag does nothing.
     * DELETE and SHELF pass id 0 with the selected-items label.
     */
    public void action_button_clicked(View v) {
        String tag = v.getTag().toString().toLowerCase();
        String selectedLabel = LanguageStrings.getString(this, StringIds.selectedItems);
        if (tag.equalsIgnoreCase("MULTI")) {
            setMultiMode(true, "", -1);
        } else if (tag.equalsIgnoreCase("NOMULTI")) {
            setMultiMode(false, "", -1);
        } else if (tag.equalsIgnoreCase("ADD")) {
            showAddMenu();
        } else if (tag.equalsIgnoreCase("SCAN")) {
            m_sourceType = 0;
            startScan();
        } else if (tag.equalsIgnoreCase("SORT")) {
            showSortMenu();
        } else if (tag.equalsIgnoreCase("FILTER")) {
            showFilterDialog(false);
        } else if (tag.equalsIgnoreCase("LIBIN")) {
            openLibraryIn();
        } else if (tag.equalsIgnoreCase("LIBOUT")) {
            openLibraryOut();
        } else if (tag.equalsIgnoreCase("SEARCH")) {
            ShelfActions.openSearch(this, "");
        } else if (tag.equalsIgnoreCase("LOOKUP")) {
            startLookup();
        } else if (tag.equalsIgnoreCase("UPDATE")) {
            showUpdateMenu(inMultiMode);
        } else if (tag.equalsIgnoreCase("EXPORT")) {
            dialog = ShelfExporter.showExportDialog(this, m_currentShelfId, callbackHandler);
        } else if (tag.equalsIgnoreCase("DELETE")) {
            confirmDelete(selectedLabel, 0L, m_currentShelfId);
        } else if (tag.equalsIgnoreCase("SHELF")) {
            shelfDialog(selectedLabel, m_currentShelfName, 0L);
        } else if (tag.equalsIgnoreCase("SETTINGS")) {
            ShelfActions.openSettings(this);
        }
    }

    public void add_item_clicked(View view) {
        addItem();
    }

    /**
     * With no rows the empty view and its actions are shown instead of the list.
     */
    @Override
    protected void updateEmptyState() {
        int count = cursorAdapter.getCount();
        setViewsVisible(ResourceIds.itemGrid, ResourceIds.emptyView, ResourceIds.emptyActions, count > 0);
    }

    protected void reloadList() {
        startRefresh(false);
    }

    /**
     * Drops pending cover loads and cancels the previous load without interrupting it. A cancelled
     * AsyncTask hands its cursor to onCancelled, which closes it, so only the newest query reaches
     * the adapter. rebindAdapter also replaces the adapter when the cursor arrives.
     */
    protected void startRefresh(boolean rebindAdapter) {
        cancelLoads();
        if (currentLoad != null) {
            currentLoad.cancel(false);
        }
        currentLoad = new LoadItemsTask();
        currentLoad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{rebindAdapter});
    }

    /**
     * Pass invalidate to redraw the rows at once; callers that redraw anyway pass false.
     */
    protected void clearSelection(boolean invalidate) {
        selectedPositions.clear();
        if (invalidate) {
            activeListView.invalidateViews();
        }
    }

    /**
     * Watches the new cursor for changes and shows its row count.
     */
    protected void registerCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.registerContentObserver(itemsObserver);
        } catch (Exception e) {
        }
        updateCountLabel(cursor);
    }

    @Override
    protected boolean handleBack() {
        if (inMultiMode && !multiLocked) {
            setMultiMode(false, "", 0);
            return true;
        }
        if (filterRandom) {
            toggleFilter();
            return true;
        }
        return super.handleBack();
    }

    /**
     * The list layout binds many views, and several of them share a column, because setViewValue
     * decides what each view shows. Both arrays have 34 entries, and the i-th column feeds the
     * i-th view id, so an insertion must go into the same place in both. The grid binds only
     * title, image and check box. Both start without a cursor, which changeCursor supplies.
     */
    protected SimpleCursorAdapter createAdapter() {
        if (inListView) {
            return new SimpleCursorAdapter(this, LayoutIds.itemRowList, null,
                    new String[]{"_title", "rating", "itemtext_series", "itemtext_shelf", "itemtext_contributor",
                            "itemtext_date_released", "image", "_id", "_id", "_id", "_title", "code", "code", "code", "code",
                            "code", "code", "code", "code", "contributor", "contributor", "contributor", "image", "image",
                            "image", "color", "color", "color", "loaned", "loaned", "loaned", "_id", "_id", "_id"},
                    new int[]{ResourceIds.itemTitle, ResourceIds.itemRating, ResourceIds.itemSeries,
                            ResourceIds.itemShelf, ResourceIds.itemContributor, ResourceIds.itemDateReleased,
                            ResourceIds.itemImage, ResourceIds.itemTagIcons, ResourceIds.itemCheck,
                            ResourceIds.newItemMarker, ResourceIds.newItemTitle, ResourceIds.shelfCodeText,
                            ResourceIds.shelfCodeIcon, ResourceIds.shelfCountMode1, ResourceIds.shelfCountIcon1,
                            ResourceIds.shelfCountMode0, ResourceIds.shelfCountIcon0, ResourceIds.shelfCountMode2,
                            ResourceIds.shelfCountIcon2, ResourceIds.shelfContributorCount,
                            ResourceIds.shelfContributorLabel, ResourceIds.shelfContributorIcon,
                            ResourceIds.shelfImageCount, ResourceIds.shelfImageLabel, ResourceIds.shelfImageIcon,
                            ResourceIds.shelfColorCount, ResourceIds.shelfColorLabel, ResourceIds.shelfColorIcon,
                            ResourceIds.shelfLoanCount, ResourceIds.shelfLoanLabel, ResourceIds.shelfLoanIcon,
                            ResourceIds.shelfMarker, ResourceIds.gridSpacer, ResourceIds.sectionHeader});
        }
        return new SimpleCursorAdapter(this, LayoutIds.itemRowGrid, null, new String[]{"_title", "image", "_id"},
                new int[]{ResourceIds.itemTitle, ResourceIds.itemImage, ResourceIds.itemCheck});
    }

    /**
     * A negative index (the list) uses row 0. Each size row is {width dp, height dp, text size};
     * width and height become pixels and also the loader's minimum size. Example: a row {100, 150,
     * 12} gives 100dp by 150dp cells with text size 12.
     */
    protected void applySortColumn(int index) {
        if (index < 0) {
            index = 0;
        }
        sortIndex = index;
        int[][] sizes = ImageLoaderSizes.sizes;
        columnWidth = UiUtils.dpToPx(this, sizes[index][0]);
        int height = rowHeight = UiUtils.dpToPx(this, sizes[sortIndex][1]);
        ImageLoader loader = imageLoader;
        loader.minWidth = columnWidth;
        loader.minHeight = height;
        textSize = sizes[sortIndex][2];
    }

    /**
     * Reads back what saveInstanceState stored. The selection string is split on commas, and empty
     * or negative entries are skipped, so "2,,5" gives [2, 5]. The loader is told the mode again.
     */
    protected void restoreState(ThemeState data) {
        Object[] saved = (Object[]) data.objects;
        m_selectedItem = (CopyProgress) saved[0];
        m_pendingItem = (CopyProgress) saved[1];
        inLookupList = (Boolean) data.values.get("inLookupList");
        inListView = (Boolean) data.values.get("inListView");
        usingForcedList = (Boolean) data.values.get("usingForcedList");
        m_currentCode = (String) data.values.get("code");
        m_currentShelfId = (Long) data.values.get("shelfID");
        m_currentShelfName = (String) data.values.get("shelfName");
        m_pendingCode = data.values.get("currentScanningLoanedTo").toString();
        inMultiMode = (Boolean) data.values.get("inMultiMode");
        multiLocked = (Boolean) data.values.get("lockMultiMode");
        filterRandom = (Boolean) data.values.get("filterRandom");
        selectedPositions.clear();
        String[] split = data.values.get("multiSelectList").toString().split(",");
        for (String s : split) {
            if (!StringUtil.isEmpty(s)) {
                int position = StringUtil.toInt(s, -1);
                if (position >= 0) {
                    selectedPositions.add(Integer.valueOf(position));
                }
            }
        }
        ImageLoader loader = imageLoader;
        loader.modeChanged = true;
        loader.listMode = inListView;
        updateTitle();
    }

    /**
     * Shelf -1 queries every item with no selection. Any other shelf passes an empty selection
     * with three arguments: its id, an empty string, and "?R0" or "?R1" for the random filter. A
     * failure shows a toast and returns null, which onPostExecute passes to changeCursor.
     */
    protected Cursor queryItems() {
        String randomFlag = "0";
        try {
            setSubtitle("0");
            String[] args = {"" + m_currentShelfId, "", "?R" + (filterRandom ? "1" : randomFlag)};
            if (m_currentShelfId == -1L) {
                return getContentResolver().query(ShelfContentProvider.itemsUri, null, null, null, null);
            }
            return getContentResolver().query(ShelfContentProvider.itemsUri, null, "", args, null);
        } catch (Exception e) {
            DebugLog.logError("REFRESH LIST", "failed to get list: " + e.getMessage());
            UiUtils.showToastRes(activity, StringIds.loadFailed);
            return null;
        }
    }

    /**
     * While multi mode is locked nothing changes, but the rows, menu and bar are still refreshed.
     * Entering with non-empty text also selects the position. Example: a long press at position 3
     * gives the selection [3].
     */
    protected void setMultiMode(boolean on, String text, int position) {
        if (!multiLocked) {
            inMultiMode = on;
            clearSelection(false);
            if (on && !StringUtil.isEmpty(text)) {
                selectedPositions.add(Integer.valueOf(position));
            }
        }
        activeListView.invalidateViews();
        invalidateOptionsMenu();
        refreshButtonBar();
    }

    /**
     * Flips the random filter, reloads with a new adapter and updates the subtitle suffix.
     */
    protected void toggleFilter() {
        filterRandom ^= true;
        startRefresh(true);
        updateTitle();
    }

    /**
     * Binds one view of an item row. The detail lines each show the field chosen at one slot of
     * displayFieldIds (0 series, 1 shelf, 2 date, 3 contributor, 4 title) when that field is
     * enabled. The series, shelf and contributor views return false in grid mode.
     */
    protected boolean bindItemRow(int viewId, View view, Cursor cursor, int columnIndex) {
        if (viewId == ResourceIds.gridSpacer) {
            view.setVisibility(!usingForcedList ? View.VISIBLE : View.GONE);
            return true;
        }
        if (viewId == ResourceIds.newItemMarker) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.shelfCountMode2) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.shelfCountIcon2) {
            view.setVisibility(View.GONE);
            return true;
        }
        if (viewId == ResourceIds.itemRating) {
            // A value that can't be read as a number leaves the rating bar as it was.
            try {
                ((RatingBar) view).setRating(cursor.getFloat(columnIndex));
            } catch (Exception e) {
            }
            if (ShelfSettings.getField(6).enabled) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == ResourceIds.itemContributor) {
            if (!inListView) {
                return false;
            }
            int fieldId = ShelfSettings.displayFieldIds[3];
            if (ShelfSettings.getField(fieldId).enabled) {
                ((TextView) view).setText(formatItemValue(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == ResourceIds.itemShelf) {
            if (!inListView) {
                return false;
            }
            int fieldId = ShelfSettings.displayFieldIds[1];
            if (ShelfSettings.getField(fieldId).enabled) {
                ((TextView) view).setText(formatItemValue(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == ResourceIds.itemSeries) {
            if (!inListView) {
                return false;
            }
            int fieldId = ShelfSettings.displayFieldIds[0];
            if (ShelfSettings.getField(fieldId).enabled) {
                ((TextView) view).setText(formatItemValue(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == ResourceIds.itemDateReleased && inListView) {
            int fieldId = ShelfSettings.displayFieldIds[2];
            if (ShelfSettings.getField(fieldId).enabled) {
                ((TextView) view).setText(formatItemValue(fieldId, cursor.getString(columnIndex)));
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return true;
        }
        if (viewId == ResourceIds.itemTagIcons) {
            view.setVisibility(View.VISIBLE);
            bindColumnRows((ViewGroup) view, cursor);
            return true;
        }
        if (viewId == ResourceIds.itemImage) {
            setItemTags(view, cursor, false);
            ImageView itemImage = (ImageView) view;
            String imageUrl = cursor.getString(columnIndex);
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            // A cover shows only with a non-empty URL other than "deleted", field 5 enabled and
            // images on; grid cells get the current cell size.
            if (imageUrl != null && imageUrl.length() != 0 && !imageUrl.equalsIgnoreCase("deleted")
                    && ShelfSettings.getField(5).enabled && ShelfSettings.showImages) {
                view.setVisibility(View.VISIBLE);
                if (!inListView) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp.width != columnWidth || lp.height != rowHeight) {
                        lp.width = columnWidth;
                        lp.height = rowHeight;
                        view.setLayoutParams(lp);
                    }
                }
            } else {
                view.setVisibility(View.GONE);
            }
            // The loader is called even when the cover view is hidden.
            imageLoader.loadImage(this, itemImage, imageUrl, id, true);
            return true;
        }
        if (viewId == ResourceIds.itemTitle) {
            setItemTags(view, cursor, false);
            TextView itemText = (TextView) view;
            // The list shows _title, replaced by the itemtext_title column when the title slot's
            // field is enabled and that text is not empty.
            if (inListView) {
                itemText.setText(cursor.getString(columnIndex));
                int fieldId = ShelfSettings.displayFieldIds[4];
                if (ShelfSettings.getField(fieldId).enabled) {
                    String titleText = cursor.getString(cursor.getColumnIndex("itemtext_title"));
                    if (!StringUtil.isEmpty(titleText)) {
                        itemText.setText(formatItemValue(fieldId, titleText));
                    }
                }
            } else {
                // In grid mode the text cell stands in for a missing cover, so it is visible only
                // when no cover is shown.
                boolean showImage = ShelfSettings.showImages && ShelfSettings.getField(5).enabled;
                String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
                if (imageUrl == null || imageUrl.length() == 0 || imageUrl.equalsIgnoreCase("deleted")) {
                    showImage = false;
                }
                ViewGroup.LayoutParams lp = itemText.getLayoutParams();
                if (lp.width != columnWidth || lp.height != rowHeight) {
                    lp.width = columnWidth;
                    lp.height = rowHeight;
                    itemText.setLayoutParams(lp);
                    itemText.setTextSize(textSize);
                }
                String series = cursor.getString(cursor.getColumnIndex("series"));
                if (series == null) {
                    series = "";
                }
                // Grid titles get the series number appended, taken from the first # on. Example:
                // series "Saga #3" adds " #3"; no #, or a # at index 0, adds nothing.
                int hashIndex = series.indexOf("#");
                String seriesNumber = hashIndex <= 0 ? "" : " " + series.substring(hashIndex);
                itemText.setText(cursor.getString(columnIndex) + seriesNumber);
                itemText.setVisibility(!showImage ? View.VISIBLE : View.GONE);
            }
            int defaultColor = ThemeUtils.getTextColor(this);
            // Same coloring as shelf titles: with field 20 enabled the color column gives the
            // background and text colors, and 0 in either place falls back to no background or the
            // theme text color.
            if (ShelfSettings.getField(20).enabled) {
                int[] colors = TitleParser.parseColors(cursor.getString(cursor.getColumnIndex("color")));
                int backgroundColor = 0;
                if (colors[0] != 0) {
                    backgroundColor = colors[0];
                }
                if (!inListView) {
                    StringUtil.setTextBackground(itemText, backgroundColor, defaultColor);
                } else {
                    itemText.setBackgroundColor(backgroundColor);
                }
                int textColor = colors[1];
                itemText.setTextColor(textColor != 0 ? textColor : defaultColor);
            } else {
                if (!inListView) {
                    StringUtil.setTextBackground(itemText, 0, defaultColor);
                } else {
                    itemText.setBackgroundColor(0);
                }
                itemText.setTextColor(defaultColor);
            }
            // The row's _id as text is kept as the title view's tag.
            itemText.setTag("" + cursor.getInt(cursor.getColumnIndex("_id")));
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (inMultiMode && !multiLocked) {
            setMultiMode(false, "", 0);
        } else if (filterRandom) {
            toggleFilter();
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        startRefresh(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StartupHelper.init(this);
        imageLoader.attach(2, callbackHandler);
        imageLoader.prefetchEnabled = true;
        sessionSink.callback = new ActivityHelper(this);
        if (titleTagKey == 0) {
            titleTagKey = ResourceIds.itemTitle;
        }
        if (idTagKey == 0) {
            idTagKey = ResourceIds.itemShelf;
        }
        super.onCreate(savedInstanceState);
        imageLoader.pause();
        setResult(RESULT_OK);
        imageLoader.minWidth = UiUtils.dpToPx(this, 85);
        ImageLoader loader = imageLoader;
        // Covers default to twice as tall as wide: 85dp wide means a minimum of 170dp.
        loader.minHeight = loader.minWidth * 2;
        DebugLog.logDebug("items", "START");
        initLayout();
        loadInitialState();
        refreshButtonBar();
        setupListView2();
        ImageLoader modeLoader = imageLoader;
        modeLoader.modeChanged = true;
        modeLoader.listMode = inListView;
        updateDisplayMode(false);
        startRefresh(true);
        m_pendingItem = ScanController.resume(this, callbackHandler, m_pendingItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inMultiMode) {
            if (noneSelected()) {
                inflater.inflate(MenuIds.itemsNoneSelected, menu);
            } else if (isSingleSpecialSelected()) {
                inflater.inflate(MenuIds.itemsSpecialSelected, menu);
            } else if (isSingleSelected()) {
                inflater.inflate(MenuIds.itemsSingleSelected, menu);
            } else {
                inflater.inflate(MenuIds.itemsMultiSelected, menu);
            }
        } else {
            inflater.inflate(MenuIds.items, menu);
        }
        ShelfActions.prepareMenu(this, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Running lookups are cancelled without a toast only when the screen is really going away,
        // not on a configuration change.
        if (isFinishing()) {
            cancelRefresh(false);
        }
        AdManager.release();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (inMultiMode) {
            toggleItemSelected(position);
            return;
        }
        if (id == -1L) {
            openItemAt(position);
        } else {
            ShelfActions.openItem(this, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int groupId = item.getGroupId();
        if (inMultiMode) {
            if (noneSelected()) {
                if (itemId != ResourceIds.menuSelectAll) {
                    UiUtils.showToast(this, LanguageStrings.getString(this, StringIds.noneSelected));
                    return false;
                }
                return handleSingleMenuAction(itemId, groupId, LanguageStrings.getText(this, StringIds.selectedItems));
            }
            if (isSingleSelected()) {
                return handleSingleMenuAction(itemId, groupId, itemTitleAt(selectedPositions.get(0).intValue()));
            }
            return handleMultiMenuAction(itemId, groupId, -998, LanguageStrings.getString(this, StringIds.selectedItems));
        }
        if (itemId == ResourceIds.menuView) {
            showDisplayOptions();
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup0) {
            // The bulk lookup entries differ only in the engine number passed first and in the
            // missing-only flag.
            ShelfSettings.startBulkLookup(this, 0, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup4) {
            ShelfSettings.startBulkLookup(this, 4, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup5) {
            ShelfSettings.startBulkLookup(this, 5, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup1) {
            ShelfSettings.startBulkLookup(this, 1, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup2) {
            ShelfSettings.startBulkLookup(this, 2, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup3) {
            ShelfSettings.startBulkLookup(this, 3, 2, m_currentShelfId, m_currentShelfName, 0, false, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup1Missing) {
            ShelfSettings.startBulkLookup(this, 1, 2, m_currentShelfId, m_currentShelfName, 0, true, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup2Missing) {
            ShelfSettings.startBulkLookup(this, 2, 2, m_currentShelfId, m_currentShelfName, 0, true, "");
            return true;
        }
        if (itemId == ResourceIds.menuBulkLookup3Missing) {
            ShelfSettings.startBulkLookup(this, 3, 2, m_currentShelfId, m_currentShelfName, 0, true, "");
            return true;
        }
        if (itemId == ResourceIds.menuReport) {
            dialog = ShelfActions.showReportDialog(this, callbackHandler);
            return true;
        }
        if (itemId == ResourceIds.menuSettings) {
            ShelfActions.openSettings(this);
            return true;
        }
        if (itemId == ResourceIds.menuSearch) {
            ShelfActions.openSearch(this, "");
            return true;
        }
        if (itemId == ResourceIds.menuAdd) {
            showAddMenu();
            return true;
        }
        if (itemId == ResourceIds.menuUpdate) {
            showUpdateMenu(false);
            return true;
        }
        if (itemId == ResourceIds.menuFilter) {
            showFilterDialog(false);
            return true;
        }
        if (itemId == ResourceIds.menuLoanIn) {
            openLibraryIn();
            return true;
        }
        if (itemId == ResourceIds.menuLoanOut) {
            openLibraryOut();
            return true;
        }
        if (itemId == ResourceIds.menuSort) {
            showSortMenu();
        } else {
            if (itemId == ResourceIds.menuScanList) {
                launchForResult(10105);
                return true;
            }
            if (itemId == ResourceIds.menuScan) {
                m_sourceType = 0;
                startScan();
                return true;
            }
            if (itemId == ResourceIds.menuScanContinuous) {
                m_sourceType = 0;
                startScanMulti();
                return true;
            }
            if (itemId == ResourceIds.menuScanManual) {
                launchForResult(10158);
                return true;
            }
            if (itemId == ResourceIds.menuImportList) {
                launchFor(10124);
                return true;
            }
            if (itemId == ResourceIds.menuImportItems) {
                launchSimple(10159);
                return true;
            }
            if (itemId == ResourceIds.menuImportFields) {
                launchFor(10160);
                return true;
            }
            if (itemId == ResourceIds.menuShare) {
                shareSelectedItems();
                return true;
            }
            if (itemId == ResourceIds.menuLookupAll) {
                startLookup();
                return true;
            }
            if (itemId == ResourceIds.menuImages) {
                showOptionsDialog(itemId);
                return true;
            }
            if (itemId == ResourceIds.menuOptionsOn) {
                showListDialog(true);
                return true;
            }
            if (itemId == ResourceIds.menuOptionsOff) {
                showListDialog(false);
                return true;
            }
            if (itemId == ResourceIds.menuRandom) {
                toggleFilter();
                return true;
            }
            if (itemId == ResourceIds.menuRefresh) {
                startRefresh(true);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        imageLoader.pause();
        pauseTasks();
        dismissProgress();
        if (cursorAdapter != null) {
            releaseResources();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        MenuItem sortItem = menu.findItem(ResourceIds.menuSort);
        if (sortItem != null) {
            sortItem.setTitle(LanguageStrings.getString(this, StringIds.sortMenuTitle));
        }
        boolean imagesShown = ShelfSettings.getField(5).enabled && ShelfSettings.showImages;
        MenuItem imagesItem = menu.findItem(ResourceIds.menuImages);
        if (imagesItem != null) {
            imagesItem.setVisible(imagesShown);
        }
        boolean loansEnabled = ShelfSettings.getField(21).enabled;
        MenuItem loansItem = menu.findItem(ResourceIds.menuLoans);
        if (loansItem != null) {
            loansItem.setVisible(loansEnabled);
        }
        boolean lookup4Enabled = ShelfSettings.bulkLookup4Enabled;
        MenuItem lookup4Item = menu.findItem(ResourceIds.menuBulkLookup4);
        if (lookup4Item != null) {
            lookup4Item.setVisible(lookup4Enabled);
        }
        boolean lookup5Enabled = ShelfSettings.bulkLookup5Enabled;
        MenuItem lookup5Item = menu.findItem(ResourceIds.menuBulkLookup5);
        if (lookup5Item != null) {
            lookup5Item.setVisible(lookup5Enabled);
        }
        boolean lookup2Enabled = ShelfSettings.bulkLookup2Enabled;
        MenuItem lookup2Item = menu.findItem(ResourceIds.menuBulkLookup2);
        if (lookup2Item != null) {
            lookup2Item.setVisible(lookup2Enabled);
        }
        MenuItem lookup2MissingItem = menu.findItem(ResourceIds.menuBulkLookup2Missing);
        if (lookup2MissingItem != null) {
            lookup2MissingItem.setVisible(lookup2Enabled);
        }
        boolean lookup3Enabled = ShelfSettings.bulkLookup3Enabled;
        MenuItem lookup3Item = menu.findItem(ResourceIds.menuBulkLookup3);
        if (lookup3Item != null) {
            lookup3Item.setVisible(lookup3Enabled);
        }
        MenuItem lookup3MissingItem = menu.findItem(ResourceIds.menuBulkLookup3Missing);
        if (lookup3MissingItem != null) {
            lookup3MissingItem.setVisible(lookup3Enabled);
        }
        if (ShelfSettings.getField(5).enabled && ShelfSettings.showImages) {
            MenuItem showImageItem = menu.findItem(ResourceIds.menuShowImage);
            if (showImageItem != null) {
                showImageItem.setVisible(true);
            }
            MenuItem showLargeImageItem = menu.findItem(ResourceIds.menuShowLargeImage);
            if (showLargeImageItem != null) {
                showLargeImageItem.setVisible(true);
            }
        } else {
            MenuItem showImageItem = menu.findItem(ResourceIds.menuShowImage);
            if (showImageItem != null) {
                showImageItem.setVisible(false);
            }
            MenuItem showLargeImageItem = menu.findItem(ResourceIds.menuShowLargeImage);
            if (showLargeImageItem != null) {
                showLargeImageItem.setVisible(false);
            }
        }
        FieldInfo editField = ShelfSettings.getField(17);
        MenuItem fieldEditItem = menu.findItem(ResourceIds.menuFieldEdit);
        if (fieldEditItem != null) {
            fieldEditItem.setVisible(editField.enabled);
            fieldEditItem.setTitle(LanguageStrings.getString(this, StringIds.fieldEditMenu).replace("{field}",
                    editField.label));
        }
        if (inMultiMode) {
            MenuItem tagsItem = menu.findItem(ResourceIds.menuTags);
            if (tagsItem != null) {
                populateSubMenu(tagsItem);
            }
        }
        boolean field30Enabled = ShelfSettings.getField(30).enabled;
        MenuItem field30Item = menu.findItem(ResourceIds.menuField30);
        if (field30Item != null) {
            field30Item.setVisible(field30Enabled);
        }
        return result;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        imageLoader.attach(2, callbackHandler);
        sessionSink.callback = new ActivityHelper(this);
        super.onResume();
        applySortColumn(ShelfSettings.getViewIndex(m_currentShelfId));
        applyDisplayFlags();
        if (inLookupList) {
            showProgressDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void scan_item_clicked(View view) {
        startScan();
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        if (view != null && cursor != null) {
            boolean isShelfRow;
            try {
                // A row whose _id can't be read is bound as an item row.
                isShelfRow = cursor.getLong(cursor.getColumnIndex("_id")) == -1L;
            } catch (Exception e) {
                isShelfRow = false;
            }
            try {
                int viewId = view.getId();
                if (viewId == ResourceIds.sectionHeader) {
                    int offset = getSectionOffsetFor(cursor.getString(cursor.getColumnIndex("_title")));
                    if (offset > 0) {
                        view.setVisibility(View.VISIBLE);
                    } else if (offset == 0) {
                        view.setVisibility(View.GONE);
                    } else if (offset < 0) {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else if (viewId == ResourceIds.itemCheck) {
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    int position = cursor.getPosition();
                    checkedViews.put(position, view);
                    if (inMultiMode) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    view.setTag(Long.valueOf(id));
                    ((CompoundButton) view).setChecked(selectedPositions.contains(position));
                } else if (isShelfRow) {
                    bindShelfRow(viewId, view, cursor, columnIndex);
                } else {
                    bindItemRow(viewId, view, cursor, columnIndex);
                }
            } catch (Exception e) {
                DebugLog.logError("Item UPDATE", "Error in SetViewValue: " + e.getMessage());
            }
        }
        return true;
    }

    protected void readIntentExtras() {
        // Extras are read only while no shelf is set (id -1 or 0); the title is updated in every
        // case.
        Intent intent = getIntent();
        long currentShelfId = m_currentShelfId;
        if (currentShelfId == -1L || currentShelfId == 0L) {
            m_currentShelfId = intent.getLongExtra("_id", -1L);
            m_currentShelfName = intent.getStringExtra("_title");
        }
        updateTitle();
    }

    public void view_clicked(View view) {
        showDisplayOptions();
    }

    /**
     * Chooses the ListView when the forced list is on and the layout has one, otherwise the grid,
     * and hides the other. Without a ListView the forced list is switched off. When an index
     * selector is present it gets a new indexer tied to the active view.
     */
    protected void initListViews() {
        gridView = (GridView) findViewById(ResourceIds.itemGrid);
        AbsListView listView = (ListView) findViewById(ResourceIds.itemList);
        boolean found = listView != null;
        hasListView = found;
        if (usingForcedList && found) {
            activeListView = listView;
            gridView.setVisibility(View.GONE);
        } else {
            activeListView = gridView;
            if (found) {
                listView.setVisibility(View.GONE);
            }
            usingForcedList = false;
        }
        activeListView.setVisibility(View.VISIBLE);
        activeListView.setEmptyView(findViewById(ResourceIds.emptyView));
        if ((indexSelector = (ListIndexSelector) findViewById(ResourceIds.indexSelector)) != null) {
            CursorIndexer indexer = listIndexer = new CursorIndexer(this, null, null);
            indexSelector.attach(activeListView, indexer);
            indexSelector.backgroundColor = 0xFFFFFF;
            indexSelector.textColor = ThemeUtils.getTextColor(this);
            indexSelector.textOffset = UiUtils.dpToPx(this, 16);
            indexSelector.hideMode = 8;
            indexSelector.autoHide = true;
            indexSelector.update();
        }
        activeListView.setFastScrollEnabled(false);
        activeListView.setNestedScrollingEnabled(false);
        activeListView.setVerticalScrollBarEnabled(true);
        activeListView.setScrollbarFadingEnabled(false);
        activeListView.setVerticalFadingEdgeEnabled(false);
        activeListView.setFastScrollEnabled(false);
    }

    /**
     * Works as a toggle. If every selectable row is already selected the selection ends empty;
     * otherwise all selectable rows are selected. Shelf rows can be selected only when the list
     * has a single row. Example: 3 rows all selected are cleared, while 2 of 3 selected become all
     * 3.
     */
    public void selectAll() {
        boolean allSelected = selectedPositions.size() > 0;
        List<Integer> selectable = new ArrayList<>();
        for (int i = 0; i < cursorAdapter.getCount(); i++) {
            Cursor item = (Cursor) cursorAdapter.getItem(i);
            boolean isNew = item.getLong(item.getColumnIndex("_id")) == -1L;
            if (!isNew || cursorAdapter.getCount() == 1) {
                selectable.add(Integer.valueOf(i));
                if (!selectedPositions.contains(i)) {
                    allSelected = false;
                }
            }
        }
        clearSelection(false);
        if (!allSelected) {
            selectedPositions.addAll(selectable);
        }
        activeListView.invalidateViews();
        invalidateOptionsMenu();
    }

    /**
     * Flips one position. A shelf row can't share the selection, so selecting one, or selecting
     * anything while one is selected alone, clears the rest first. A known check box is flipped
     * directly; otherwise, at position 0 or after a clear, the whole list redraws. The menu is
     * refreshed when the selection moves to or from one row.
     */
    public void toggleItemSelected(Integer position) {
        try {
            View checkView = checkedViews.get(position.intValue());
            boolean isNew = isNewItemAt(position);
            boolean menuChanged = isSingleSelected();
            boolean wasSelected = selectedPositions.contains(position);
            boolean invalidate = checkView == null || position.intValue() == 0;
            if (wasSelected) {
                selectedPositions.remove(position);
                if (checkView != null) {
                    ((CompoundButton) checkView).setChecked(false);
                }
            } else {
                if (isSingleSpecialSelected() || isNew) {
                    clearSelection(false);
                    menuChanged = true;
                    invalidate = true;
                }
                selectedPositions.add(position);
                if (checkView != null) {
                    ((CompoundButton) checkView).setChecked(true);
                }
            }
            if (menuChanged || isSingleSelected()) {
                invalidateOptionsMenu();
            }
            if (invalidate) {
                activeListView.invalidateViews();
            }
        } catch (Exception e) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Detaches the observer from the adapter's cursor, if any.
     */
    protected void releaseResources() {
        SimpleCursorAdapter adapter = cursorAdapter;
        if (adapter != null) {
            releaseCursor(adapter.getCursor());
        }
    }

    protected void onHook() {
    }

    /**
     * Searches the items by a row's code (type 0), title (1) or contributor (2).
     */
    protected void searchBy(String value, int type) {
        // type indexes this array: 0 gives 11, 1 gives 2 and 2 gives 15.
        int[] columns = {11, 2, 15};
        ShelfDialogs.showSearchPopupView(this, value, columns[type]);
    }

    /**
     * The item menu is the options menu of the single selected row.
     */
    protected void showItemMenu(String title, long itemId) {
        openOptionsMenu();
    }

    /**
     * Shows the title of a shelf row with the number of items it holds.
     */
    protected void showItemInfo(String title, long shelfId) {
        // Scans the cursor for the row with _id -1 whose shelf_id matches and reads its code
        // column as the count; not finding it shows 0.
        Cursor cursor = cursorAdapter.getCursor();
        long count = 0L;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getLong(cursor.getColumnIndex("_id")) == -1L
                        && cursor.getLong(cursor.getColumnIndex("shelf_id")) == shelfId) {
                    count = cursor.getLong(cursor.getColumnIndex("code"));
                    break;
                }
            } while (cursor.moveToNext());
        }
        UiUtils.showMessage(this, title + ": " + count);
    }

    /**
     * Drops the cover requests still queued for rows that are about to be rebound.
     */
    protected void cancelLoads() {
        imageLoader.clearCaches();
    }

    protected void pauseTasks() {
        cancelLoads();
    }

    /**
     * Ends a return from a child screen: the interstitial set up by showInterstitial.
     */
    protected void finishSelf() {
        showInterstitialOnReturn();
    }

    /**
     * Redraws the rows, so changed display settings show at once.
     */
    protected void updateDisplay() {
        if (activeListView != null) {
            activeListView.invalidateViews();
        }
    }

    /**
     * Shows the count subtitle again with the current itemCountSuffix.
     */
    protected void applyTitle() {
        refreshCountLabel();
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    protected int getSectionOffsetFor(String title) {
        // Returns 0 here, so setViewValue hides every section header.
        return 0;
    }

    /**
     * Runs on callbackHandler. A change refreshes only the count subtitle and the index strip; the
     * rows themselves are reloaded elsewhere.
     */
    class ItemsObserver extends ContentObserver {
        public ItemsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try {
                if (activity != null) {
                    refreshCountLabel();
                    updateIndexer();
                }
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadItemsTask extends AsyncTask<Boolean, Void, Cursor> {
        private boolean rebindAdapter = false;

        @Override
        protected Cursor doInBackground(Boolean... params) {
            try {
                // Looper.prepare throws when the thread already has a looper, and the catch
                // absorbs that.
                Looper.prepare();
            } catch (Exception e) {
            }
            if (params.length > 0) {
                rebindAdapter = params[0];
            }
            try {
                // An adapter is created if none exists yet, so its current cursor can be read.
                if (cursorAdapter == null) {
                    cursorAdapter = createAdapter();
                }
                final Cursor oldCursor = cursorAdapter.getCursor();
                // The old cursor's observer is removed on the UI thread; the cursor itself stays
                // open until changeCursor replaces it.
                if (oldCursor != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            releaseCursor(oldCursor);
                        }
                    });
                }
                return queryItems();
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to load list: " + e.getMessage());
                UiUtils.showToastRes(activity, StringIds.loadFailed);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            try {
                if (rebindAdapter) {
                    bindAdapter();
                }
                imageLoader.reset();
                cursorAdapter.changeCursor(cursor);
                registerCursor(cursor);
                cursorAdapter.notifyDataSetChanged();
                updateIndexer();
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to update list: " + e.getMessage());
                UiUtils.showToastRes(activity, StringIds.loadFailed);
            }
            try {
                updateEmptyState();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                setSubtitle("0");
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to clear list: " + e.getMessage());
            }
        }
    }
}
