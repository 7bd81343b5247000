/*
 * Shared base for the shelf list screens. It opens list, text-input, OK/cancel and single-choice
 * dialogs, each carrying a CopyProgress payload with a request code, and handleResult later
 * receives that payload and dispatches on the code to scan loops, keyword searches, filters or
 * shelf removal. Steps pass state to each other through fields such as m_selectedItem,
 * m_pendingCode and the current shelf id and name, so the step that sets a field must run before
 * the result that reads it. Item and shelf edits go through the content resolver against provider
 * URIs, and toasts report the outcome. Many protected methods are aliases or empty hooks that
 * forward down chains, so a subclass overrides the last name in a chain to change its behaviour.
 */
package com.evvinia.lib.shelfapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.CursorIndexer;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.IndexedCursorAdapter;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import app.drawer.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

// Base activity for shared shelf list UI helper flows.
abstract class ListBaseActivity extends ActivityBase {

    /**
     * Static, so every instance of every subclass shares it. Each ScanController add call in this
     * class is given this queue together with scanRequest.
     */
    protected static UpdateQueue sessionSink = new UpdateQueue();
    /**
     * Static and shared like sessionSink, and passed alongside it to every ScanController add call
     * here.
     */
    protected static UpdateCallback scanRequest = new UpdateCallback(1, null);
    // The same loader under the name the shelf list uses.
    protected static UpdateCallback sessionTracker = scanRequest;

    /**
     * Starts at -1 until a subclass sets it. addItemToShelf drops the shelf name when the mode is
     * 2.
     */
    protected int m_shelfMode = -1;
    /**
     * While false, confirmDeleteShelf refuses shelf id 0 with a toast instead of opening the
     * dialog.
     */
    protected boolean m_allowZeroId = false;
    protected boolean m_loaded = false;
    /**
     * Passed unchanged to every addMultiScanItem call in this class.
     */
    protected int m_sourceType = 0;
    /**
     * Set by requestCodeScan just before it launches the scanner with 10194. The 10194 result
     * writes this code into each scanned item and rescans with it, and an empty value makes that
     * branch do nothing.
     */
    protected String m_pendingCode = "";
    /**
     * Holds the chosen lookup-link payload between dialog steps. It is set on 10160 and 10124,
     * read on 10161 and on the 10129 scan result, and cleared by showKeywordsSearch.
     */
    protected CopyProgress m_selectedItem = null;
    /**
     * Cleared whenever a 10172 scan result arrives.
     */
    protected CopyProgress m_pendingItem = null;
    /**
     * -1 means no shelf. addItemToShelf treats any value at or below 0 as no shelf, and the filter
     * branches pass -1 through.
     */
    protected long m_currentShelfId = -1;
    /**
     * Shelf name given to newly queued scan items, to the editor and list intents, and to the
     * filters. Empty by default.
     */
    protected String m_currentShelfName = "";
    /**
     * When non-empty, openNewItemEditor prefills both the code and the title with it.
     */
    protected String m_currentCode = "";
    /**
     * Updated by addItemToShelf only when the add returns a positive id, so a failed add leaves
     * the previous value.
     */
    protected long m_lastInsertedId = -1;
    /**
     * Closed and cleared by dismissAlert.
     */
    protected AlertDialog m_alertDialog = null;
    /**
     * Non-null only while a modal loading dialog is up. showLoading creates it only when
     * m_showProgress is true.
     */
    protected ProgressDialog m_progressDialog = null;
    /**
     * In showLoading, chooses between a modal ProgressDialog and toggling the in-layout progress
     * and content views.
     */
    protected boolean m_showProgress = false;

    /**
     * Lists the web lookup links that match any configured shelf type and opens them in a list
     * dialog. The request code comes from the caller. The payload's extra keeps the filtered
     * positions, so the chosen row maps back into webLookupLinks: with links 0 to 3 where only 1
     * and 3 match, row 1 means link 3.
     */
    protected void showShelfChooser(int p_requestCode) {
        List<Integer> v_filtered = new ArrayList<Integer>();
        // The links are refreshed before filtering, so the positions saved in extra index the same
        // list that the result handler later reads.
        ShelfSettings.refreshLinks();
        for (int i = 0; i < ShelfSettings.webLookupLinks.size(); ++i) {
            ShelfEntry v_entry = ShelfSettings.webLookupLinks.get(i);
            if (v_entry.hasAnyType(AppPrefs.shelfTypeIds))
                v_filtered.add(i);
        }
        // Labels are built in v_filtered order, so dialog row i matches v_filtered.get(i).
        String[] v_options = new String[v_filtered.size()];
        for (int i = 0; i < v_filtered.size(); ++i) {
            ShelfEntry v_entry = ShelfSettings.webLookupLinks.get(v_filtered.get(i));
            if (v_entry.hasAnyType(AppPrefs.shelfTypeIds))
                v_options[i] = StringUtil.fillPlaceholders(v_entry.rawId);
        }
        CopyProgress v_payload = new CopyProgress(0, p_requestCode, "", callbackHandler);
        v_payload.extra = v_filtered;
        m_dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, StringIds.chooseShelfTitle), v_options, v_payload);
    }

    /**
     * Opens the same chooser as showShelfChooser, but for a known tag, and returns at once when
     * the tag is null or empty. The payload uses code 10166 and carries the tag and the priority,
     * so handleResult runs showKeywordsSearch with the chosen link and this tag.
     */
    protected void showShelfChooserForItem(String p_tag, int p_priority) {
        if (p_tag == null || p_tag.length() == 0)
            return;
        List<Integer> v_filtered = new ArrayList<Integer>();
        ShelfSettings.refreshLinks();
        for (int i = 0; i < ShelfSettings.webLookupLinks.size(); ++i) {
            ShelfEntry v_entry = ShelfSettings.webLookupLinks.get(i);
            if (v_entry.hasAnyType(AppPrefs.shelfTypeIds))
                v_filtered.add(i);
        }
        String[] v_options = new String[v_filtered.size()];
        for (int i = 0; i < v_filtered.size(); ++i) {
            ShelfEntry v_entry = ShelfSettings.webLookupLinks.get(v_filtered.get(i));
            if (v_entry.hasAnyType(AppPrefs.shelfTypeIds))
                v_options[i] = StringUtil.fillPlaceholders(v_entry.rawId);
        }
        CopyProgress v_payload = new CopyProgress(0, 10166, p_tag, callbackHandler);
        v_payload.flags = p_priority;
        v_payload.extra = v_filtered;
        m_dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, StringIds.chooseShelfTitle), v_options, v_payload);
    }

    /**
     * Puts the screen into its loading state. Any earlier progress dialog is closed first so that
     * two are never stacked. With m_showProgress set, a modal indeterminate dialog shows the
     * loading text. Otherwise the progress view is shown and the content view hidden. Either way,
     * the status view gets the loading message if its id resolves to a TextView.
     */
    protected void showLoading(int p_contentId, int p_statusId, int p_progressId) {
        if (m_progressDialog != null)
            dismissProgress();
        // Also turns on the indeterminate progress indicator through UiUtils; hideLoading turns it
        // off.
        UiUtils.setProgressIndeterminate(this, true);
        if (m_showProgress)
            m_progressDialog = new ProgressDialog(this);
        View v_status = findViewById(p_statusId);
        if (v_status != null && v_status instanceof TextView)
            ((TextView) v_status).setText(LanguageStrings.getStringById(this, StringIds.loadingMessage));
        if (m_progressDialog != null) {
            m_progressDialog.setIndeterminate(true);
            m_progressDialog.setMessage(LanguageStrings.getStringById(this, StringIds.loadingMessage));
            m_progressDialog.show();
        } else {
            // Each view is looked up in its own try block with failures dropped, so a layout
            // lacking one id still updates the other view.
            try {
                View v_progress = findViewById(p_progressId);
                if (v_progress != null)
                    v_progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            try {
                View v_content = findViewById(p_contentId);
                if (v_content != null)
                    v_content.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reaches the empty setupListView3 through initViewIds, so it does nothing unless a subclass
     * overrides a name in that chain. addItemToShelf calls it after every add.
     */
    protected void refreshShelfData() { initViewIds(); }

    /**
     * Reaches the empty setupEmptyState through updateEmptyState.
     */
    protected void onRefreshData() { updateEmptyState(); }

    /**
     * Posts onRefreshData to the UI thread so that callers on other threads can trigger a refresh.
     * Exceptions thrown by the refresh are dropped.
     */
    protected void refreshUiLater() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onRefreshData();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Dispatches a finished dialog or scan by its request code. The base class is asked first. A
     * code handled here returns true, and an unknown code returns false. An exception in any
     * branch shows the generic error toast and also returns false.
     */
    @Override
    protected boolean handleResult(CopyProgress p_progress) {
        if (super.handleResult(p_progress))
            return true;
        try {
            int v_code = p_progress.code;
            // 10172 is a completed scan. prepareScanItem returning 1 is treated as not found. The
            // requesting code, read from timestamp, picks what is done with the scanned code.
            if (v_code == 10172) {
                m_pendingItem = null;
                int v_result = ScanController.prepareScanItem(this, p_progress, true);
                String v_code_value = p_progress.tag;
                boolean v_notFound = (v_result == 1);
                DebugLog.logDebug("SCAN-RESULT", v_code_value + " " + v_notFound);
                int v_next = (int) p_progress.timestamp;
                // 10125 queues each found code on the current shelf, and 10339 matches it through
                // handleScannedCode. In both cases the scanner is relaunched with the same code
                // whether or not the item was found, so scanning continues.
                if (v_next == 10125) {
                    if (!v_notFound)
                        ScanController.addMultiScanItem(sessionSink, activity, scanRequest, m_sourceType, v_code_value, m_currentShelfName);
                    requestBrowse();
                } else if (v_next == 10339) {
                    if (!v_notFound)
                        handleScannedCode(v_code_value);
                    requestRefresh();
                } else if (v_next == 10129) {
                    if (v_notFound) {
                        sendRequest(10129);
                    } else if (m_selectedItem != null && v_code_value != null && v_code_value.length() > 0) {
                        m_selectedItem.tag = v_code_value;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showKeywordsSearch(m_selectedItem);
                            }
                        });
                    }
                } else if (v_next == 10158) {
                    if (v_notFound)
                        sendRequest(10158);
                    else
                        ShelfDialogs.openSearchWithExtra(this, v_code_value, v_code_value, "code", 0);
                } else if (v_next == 10105) {
                    if (v_notFound)
                        sendRequest(10105);
                    else
                        addByCode(v_code_value);
                } else if (v_next == 10193) {
                    if (v_notFound) {
                        sendRequest(10193);
                    } else if (v_code_value != null && v_code_value.length() > 0) {
                        ShelfDialogs.updateItemField(this, v_code_value, 3, 21, "", true);
                        requestScan();
                    }
                } else if (v_next == 10194) {
                    if (v_notFound) {
                        sendRequest(10194);
                    } else if (m_pendingCode.length() > 0 && v_code_value != null && v_code_value.length() > 0) {
                        ShelfDialogs.updateItemField(this, v_code_value, 4, 21, m_pendingCode, true);
                        requestCodeScan(m_pendingCode);
                    }
                }
                // A scan result counts as handled even when its requesting code matches none of
                // the branches above.
                return true;
            } else if (v_code == 10159) {
                // The typed text is copied to the clipboard, and a search opens only when the text
                // is non-empty after trimming.
                String v_text = p_progress.text.trim();
                UiUtils.copyToClipboard(activity, v_text);
                if (v_text != null && v_text.length() > 0)
                    ShelfDialogs.openSearch(activity, v_text);
                return true;
            } else if (v_code == 10160) {
                // retryCount carries the chosen row. A row within range of webLookupLinks keeps
                // the payload and asks for keywords in an input dialog that returns 10161.
                int v_index = p_progress.retryCount;
                if (v_index >= 0 && v_index < ShelfSettings.webLookupLinks.size()) {
                    m_selectedItem = p_progress;
                    showInputDialog(10161);
                }
                return true;
            } else if (v_code == 10161) {
                // Second step after 10160: the typed keywords, trimmed, become the tag of the
                // stored choice, are copied to the clipboard, and open the keyword search.
                m_selectedItem.tag = p_progress.text.trim();
                UiUtils.copyToClipboard(activity, m_selectedItem.tag);
                showKeywordsSearch(m_selectedItem);
                return true;
            } else if (v_code == 10124) {
                // Like 10160, except the keywords come from a scan: the choice is stored, and the
                // scanner is launched with 10129, whose result is handled in the scan branch
                // above.
                int v_index = p_progress.retryCount;
                if (v_index >= 0 && v_index < ShelfSettings.webLookupLinks.size()) {
                    m_selectedItem = p_progress;
                    sendRequest(10129);
                }
                return true;
            } else if (v_code == 10203) {
                // Result of showFilterMenu. payload and extra are parallel lists, so the chosen
                // row yields both a filter type and a field. Types 2 and 1 come from the ascending
                // and descending rows, and type 1 negates the field: a descending row with field
                // kind 5 opens the filter with -5. Type 4 filters by its field, type 9 passes a
                // fixed constant, and types 10 and 11 open the add-field picker.
                DebugLog.logDebug("LAUNCH", "filter selected " + p_progress.retryCount);
                int v_index = p_progress.retryCount;
                if (v_index >= 0) {
                    // These casts are unchecked. They hold only because showFilterMenu stores
                    // Integer lists in payload and extra.
                    List<Integer> v_types = (List<Integer>) p_progress.payload;
                    int v_type = v_types.get(v_index);
                    List<Integer> v_fields = (List<Integer>) p_progress.extra;
                    int v_field = v_fields.get(p_progress.retryCount);
                    String v_text = currentFilterText();
                    long v_shelf = (m_currentShelfId >= 0) ? m_currentShelfId : -1;
                    if (v_type == 1 || v_type == 2) {
                        int v_priority = (v_type == 2) ? v_field : -v_field;
                        ShelfDialogs.openItemFilter(this, v_priority, v_shelf, v_text);
                    } else if (v_type == 4) {
                        ShelfDialogs.openItemFilter(this, v_field, v_shelf, v_text);
                    } else if (v_type == 9) {
                        ShelfDialogs.openItemFilter(this, -2147483647, v_shelf, v_text);
                    } else if (v_type == 10) {
                        // The picker's flag is true only when no shelf is selected, that is when
                        // v_shelf is -1.
                        m_dialog = ShelfDialogs.showAddFieldPicker(this, callbackHandler, v_shelf == -1, false, 0);
                    } else if (v_type == 11) {
                        m_dialog = ShelfDialogs.showAddFieldPicker(this, callbackHandler, v_shelf == -1, true, 1);
                    }
                }
                return true;
            } else if (v_code == 10213) {
                // A negative retryCount means no row was chosen, so the result is ignored but
                // still counts as handled.
                if (p_progress.retryCount >= 0) {
                    // list maps choice positions to column indexes, and extra holds the
                    // displayed labels in the same order.
                    List<Integer> v_indexes = (List<Integer>) p_progress.list;
                    CharSequence[] v_choices = (CharSequence[]) p_progress.extra;
                    CharSequence v_choice = v_choices[p_progress.retryCount];
                    // The chosen label replaces {field} in the prompt format, and the message is
                    // saved in label for later steps.
                    String v_pattern = LanguageStrings.getStringById(this, StringIds.fieldPromptFormat);
                    String v_message = v_pattern.replace("{field}", v_choice);
                    int v_index = v_indexes.get(p_progress.retryCount);
                    p_progress.label = v_message;
                    // level picks the action: 0 asks for a value to filter by, 1 opens the
                    // filter with the negated column index.
                    int v_action = p_progress.level;
                    if (v_action == 0) {
                        FieldInfo v_info = ShelfSettings.columnInfo(v_index);
                        CopyProgress v_payload = new CopyProgress(v_index, 10214, "", callbackHandler);
                        // Columns of type 21 or 22 get a lookup choice dialog instead of free
                        // text. The column index goes both into the new payload's first
                        // constructor argument and into startTime, and retryCount is preset to
                        // -999.
                        if (v_info.type == 21 || v_info.type == 22) {
                            v_payload.startTime = v_index;
                            v_payload.label = v_message;
                            v_payload.retryCount = -999;
                            m_dialog = ShelfDialogs.showLookupChoice(this, v_message, v_index, "", true, v_payload, callbackHandler);
                        } else {
                            m_dialog = UiUtils.showTextInputDialog(this, 3, false, v_message, LanguageStrings.getStringById(this, StringIds.valuePrompt), v_payload);
                        }
                    } else if (v_action == 1) {
                        ShelfDialogs.openItemFilterWithArgs(this, -v_index, m_currentShelfId, m_currentShelfName, null, "", 0);
                    }
                }
                return true;
            } else if (v_code == 10214) {
                // A retryCount of -100 asks to fall back to typed input: the counter is reset, and
                // a text dialog opens with the same payload and the stored prompt. Otherwise a
                // non-empty value opens the filter on the column held in timestamp.
                if (p_progress.retryCount == -100) {
                    p_progress.retryCount = 0;
                    m_dialog = UiUtils.showTextInputDialog(this, 3, false, p_progress.label, LanguageStrings.getStringById(this, StringIds.valuePrompt), p_progress);
                } else {
                    String v_value = p_progress.text;
                    if (v_value != null && v_value.length() > 0)
                        ShelfDialogs.openItemFilterWithArgs(this, (int) p_progress.timestamp, m_currentShelfId, m_currentShelfName, null, p_progress.text, 0);
                }
                return true;
            } else if (v_code == 10326 || v_code == 10327 || v_code == 10328) {
                // These three codes go straight to ScanController.handleRequestResult together
                // with the chosen row.
                ScanController.handleRequestResult(this, callbackHandler, v_code, p_progress.retryCount);
                return true;
            } else if (v_code == 10330) {
                // Result of the three-way prompt from promptShelfRemoval. A startTime of 1 marks a
                // permanent removal. Only row 1 passes the shelf id list on, and any other
                // non-negative row passes null.
                int v_index = p_progress.retryCount;
                if (v_index >= 0) {
                    boolean v_permanent = (1 == p_progress.startTime);
                    ArrayList<Long> v_ids = (v_index == 1) ? (ArrayList<Long>) p_progress.payload : null;
                    onShelfRemovalChosen(p_progress.timestamp, p_progress.tag, v_permanent, v_ids);
                }
                return true;
            } else if (v_code == 10103) {
                // The confirm dialog reports 1 for OK. 10103 starts a normal removal and 10148 a
                // permanent one.
                if (p_progress.retryCount == 1)
                    promptShelfRemoval(p_progress.timestamp, p_progress.tag, false);
                return true;
            } else if (v_code == 10148) {
                if (p_progress.retryCount == 1)
                    promptShelfRemoval(p_progress.timestamp, p_progress.tag, true);
                return true;
            } else if (v_code == 10164) {
                // Relaunches the 10125 scan loop on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        requestBrowse();
                    }
                });
                return true;
            } else if (v_code == 10166) {
                // Opens the keyword search for a chooser from showShelfChooserForItem on the UI
                // thread. The Runnable catches its own failure and shows the generic toast,
                // because the outer catch does not cover code that runs later.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            showKeywordsSearch(p_progress);
                        } catch (Exception e) {
                            UiUtils.showToastResource(activity, StringIds.errorGeneric);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            UiUtils.showToastResource(activity, StringIds.errorGeneric);
        }
        return false;
    }

    /**
     * The field is cleared only after dismiss succeeds. If dismiss throws, the reference stays and
     * the next call tries again.
     */
    protected void dismissAlert() {
        if (m_alertDialog != null) {
            try {
                m_alertDialog.dismiss();
                m_alertDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same pattern as dismissAlert: the reference is cleared only after a successful dismiss.
     */
    protected void dismissProgress() {
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Adds an item by code to the current shelf, or to no shelf when the shelf id is not positive
     * or m_shelfMode is 2. The view hooks refresh after the add whatever id comes back. Any
     * exception shows a toast naming the code, and a failure of that toast itself is dropped.
     */
    protected void addItemToShelf(String p_code) {
        try {
            String v_shelfTag = m_currentShelfName;
            // An id of 0 or -1 both count as no shelf. For example, shelf id 7 with mode 2 still
            // adds the item without a shelf tag.
            if (m_currentShelfId == -1 || m_currentShelfId <= 0 || m_shelfMode == 2)
                v_shelfTag = "";
            long v_id = ScanController.addManualItem(sessionSink, this, scanRequest, p_code, v_shelfTag);
            refreshShelfData();
            if (v_id > 0)
                m_lastInsertedId = v_id;
        } catch (Exception e) {
            try {
                UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.addErrorPrefix) + " " + p_code);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Looks the code up using the duplicate setting. An id of 0 means no match, so a new scan item
     * is queued. Otherwise the existing item is passed to updateItemCode with the current shelf
     * name as the new value, and force skips the comparison with the old value.
     */
    private void handleScannedCode(String p_code) {
        long v_id = ShelfDialogs.findItemId(this, getContentResolver(), p_code, false, ShelfSettings.scanDuplicates, null, true, false, null);
        if (v_id == 0) {
            ScanController.addMultiScanItem(sessionSink, activity, scanRequest, m_sourceType, p_code, m_currentShelfName);
        } else {
            updateItemCode(v_id, "", m_currentShelfName, true);
        }
    }

    /**
     * Looks up the item's shelf ids. When there are any, it asks with a yes/no/neutral dialog
     * whose answer comes back as 10330. When there are none, it goes straight to
     * onShelfRemovalChosen with null ids. retryCount starts at -1, so 10330 ignores the result
     * unless a row is set.
     */
    protected void promptShelfRemoval(long p_id, String p_title, boolean p_permanent) {
        // By default shelfNameFor returns the id as decimal text, so parseShelfIds sees a single
        // id. A subclass override can return a comma-separated list.
        String v_shelvesRaw = shelfNameFor(p_id);
        ArrayList<Long> v_ids = parseShelfIds(v_shelvesRaw);
        if (v_ids != null && v_ids.size() > 0) {
            CopyProgress v_payload = new CopyProgress(p_id, 10330, p_title, callbackHandler);
            v_payload.startTime = p_permanent ? 1 : 0;
            v_payload.retryCount = -1;
            v_payload.text = "";
            v_payload.payload = v_ids;
            UiUtils.showYesNoDialogWithNeutral(this,
                    LanguageStrings.getStringById(this, StringIds.shelfTitle),
                    LanguageStrings.getStringById(this, StringIds.removeShelfMessage),
                    v_payload,
                    LanguageStrings.getStringById(this, StringIds.cancelLabel),
                    -1,
                    null);
        } else {
            onShelfRemovalChosen(p_id, p_title, p_permanent, null);
        }
    }

    // When the item sits on more than one shelf, only its link to the given shelf
    // (or, when removing regardless, to its first shelf) is removed.
    protected boolean isInMultipleShelves(long p_id, long p_shelfId, boolean p_removeAll) {
        // With no shelf and removeAll unset, there is no link to pick, so the caller goes on to
        // delete the whole item.
        if (p_shelfId <= 0 && !p_removeAll)
            return false;
        ItemDatabase v_database = new ItemDatabase(this);
        Cursor v_cursor = null;
        long v_matchId = 0;
        long v_firstId = 0;
        int v_count = 0;
        try {
            // Reads the item's rows for column 1, where value_id is compared with the shelf id and
            // _id is the row to update. Every row is counted. The row matching p_shelfId is
            // remembered, and the last match wins. With removeAll set, the first row is also kept
            // as a fallback.
            v_cursor = v_database.getItemDetailsForColumn(p_id, 1);
            int v_valueIndex = v_cursor.getColumnIndex("value_id");
            int v_rowIndex = v_cursor.getColumnIndex("_id");
            boolean v_more = v_cursor.moveToFirst();
            while (v_more) {
                v_count++;
                long v_valueId = v_cursor.getLong(v_valueIndex);
                long v_rowId = v_cursor.getLong(v_rowIndex);
                if (v_valueId == p_shelfId) {
                    v_matchId = v_rowId;
                }
                if (p_removeAll && v_firstId == 0) {
                    v_firstId = v_rowId;
                }
                v_more = v_cursor.moveToNext();
            }
        } catch (Exception e) {
            DebugLog.logDebug("database", "error checking multi shelf: " + e.getMessage());
            v_matchId = 0;
            v_firstId = 0;
            v_count = 0;
        } finally {
            if (v_cursor != null)
                v_cursor.close();
        }
        // A matching row is preferred, and the first row is used only when removeAll is set and
        // nothing matched. For example, with rows for shelves 4 and 9, p_shelfId 5 and removeAll
        // set, nothing matches, so the first row is the target.
        long v_targetId = (v_matchId != 0 || !p_removeAll) ? v_matchId : v_firstId;
        // With a single row, or no target, nothing is updated and false is returned, so the caller
        // deletes the item itself.
        if (v_count > 1 && v_targetId != 0) {
            ItemIds v_ids = new ItemIds(this);
            int v_removed = v_ids.updateItemValue(p_id, 1, v_targetId, 0);
            DebugLog.logDebug("database", "remove item from current shelf only * " + v_removed);
            v_ids.cleanColumns(1, p_id);
            return true;
        }
        return false;
    }

    /**
     * When the item sits on several shelves, removes only one shelf link; otherwise deletes the
     * item through the provider. A null title or id 0 is ignored. In the partial case, the item
     * URI and the current shelf URI are both notified so that their observers reload. Otherwise,
     * the toast reports success or failure from the delete count.
     */
    protected void removeItem(long p_id, String p_title, long p_shelfId, boolean p_removeAll) {
        if (p_title == null || p_id == 0)
            return;
        if ((p_shelfId > 0 || p_removeAll) && isInMultipleShelves(p_id, p_shelfId, p_removeAll)) {
            UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.itemRemovedMessage) + " " + p_title);
            Uri v_item = ContentUris.withAppendedId(ShelfContentProvider.ITEM_URI, p_id);
            getContentResolver().notifyChange(v_item, null);
            Uri v_shelf = ContentUris.withAppendedId(ShelfContentProvider.SHELF_URI, m_currentShelfId);
            getContentResolver().notifyChange(v_shelf, null);
            return;
        }
        Uri v_item = ContentUris.withAppendedId(ShelfContentProvider.ITEM_URI, p_id);
        int v_removed = getContentResolver().delete(v_item, null, null);
        if (v_removed > 0)
            UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.itemRemovedMessage) + " " + p_title);
        else
            UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.itemNotRemovedMessage) + " " + p_title);
    }

    /**
     * Deletes a shelf through the provider, passing "delete" or "keep" as the selection argument.
     * Id 0 is accepted only when items are deleted too. When items go and images are not always
     * kept, their ids are read before the delete. Afterwards, each item's id.jpg image is removed
     * unless isItemEnabled returns true for it.
     */
    protected void deleteShelf(long p_id, String p_title, boolean p_deleteItems) {
        if (p_title == null)
            return;
        if (p_id == 0 && !p_deleteItems)
            return;
        List<Long> v_items = new ArrayList<Long>();
        if (p_deleteItems && !ShelfSettings.alwaysKeepImages) {
            Cursor v_cursor = ShelfExporter.queryShelfItems(this, p_id);
            v_items = ShelfExporter.readIds(v_cursor);
            v_cursor.close();
        }

        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.SHELF_URI, p_id);
        String[] v_nameArgs = new String[1];
        if (p_deleteItems)
            v_nameArgs[0] = "delete";
        else
            v_nameArgs[0] = "keep";
        // The toast and image cleanup follow the delete count; with 0 rows removed, no image files
        // are touched.
        int v_removed = getContentResolver().delete(v_uri, null, v_nameArgs);
        if (v_removed > 0) {
            UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.shelfDeletedMessage) + " " + p_title);
            if (p_deleteItems) {
                boolean v_hasLocal = false;
                for (Long v_item : v_items) {
                    v_hasLocal = ShelfDialogs.isItemEnabled(this, v_item, true);
                    if (!v_hasLocal) {
                        FileHelper2.deleteImageFile(v_item + ".jpg");
                    }
                }
            }
        } else {
            UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.shelfDeleteFailedMessage) + " " + p_title);
        }
    }

    /**
     * Tries saveImageFile for the code on the current shelf. A positive id opens the search popup
     * with the code converted by BarcodeScanner.toIsbn. Otherwise the code is queued as a
     * multi-scan item.
     */
    protected void addByCode(String p_code) {
        long v_id = ShelfDialogs.saveImageFile(this, getContentResolver(), p_code, false, ShelfSettings.scanDuplicates, m_currentShelfName);
        if (v_id > 0)
            ShelfDialogs.openSearchPopup(this, BarcodeScanner.toIsbn(p_code));
        else
            ScanController.addMultiScanItem(sessionSink, activity, scanRequest, m_sourceType, p_code, m_currentShelfName);
    }

    /**
     * Passes the new value through normalizePath and clearSpecialShelf, then writes it to the
     * column named by resultColumnAlias(1, 1). Without force, an unchanged value, compared after
     * clearSpecialShelf on the old value too, returns false and skips the write. A null new value
     * also returns false. Without force, p_oldCode must be non-null.
     */
    protected boolean updateItemCode(long p_id, String p_oldCode, String p_newCode, boolean p_force) {
        if (p_newCode == null)
            return false;
        p_newCode = TitleParser.normalizePath(p_newCode);
        p_newCode = TitleParser.clearSpecialShelf(p_newCode);
        if (p_force == false) {
            String v_oldCode = TitleParser.clearSpecialShelf(p_oldCode);
            if (v_oldCode.equals(p_newCode))
                return false;
        }
        ContentValues v_values = new ContentValues();
        v_values.put(ShelfQueries.resultColumnAlias(1, 1), p_newCode);
        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.ITEM_URI, p_id);
        getContentResolver().update(v_uri, v_values, null, null);
        return true;
    }

    /**
     * Trims the new title and returns false for a null, blank or unchanged title. Otherwise it
     * writes _title and shows a toast with the old title. p_oldTitle must be non-null.
     */
    protected boolean renameItem(long p_id, String p_oldTitle, String p_newTitle) {
        if (p_newTitle == null)
            return false;
        p_newTitle = p_newTitle.trim();
        if (p_newTitle.length() == 0)
            return false;
        if (p_oldTitle.equals(p_newTitle))
            return false;
        ContentValues v_values = new ContentValues();
        v_values.put("_title", p_newTitle);
        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.ITEM_URI, p_id);
        getContentResolver().update(v_uri, v_values, null, null);
        UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.itemRenamedMessage) + " " + p_oldTitle);
        return true;
    }

    /**
     * Passes both titles through clearSpecialShelf before comparing, after normalizePath on the
     * new one, so a difference that those calls remove writes nothing. The toast names the old
     * title after clearing. p_oldTitle must be non-null.
     */
    protected void renameShelf(long p_id, String p_oldTitle, String p_newTitle) {
        if (p_newTitle == null)
            return;
        p_newTitle = TitleParser.normalizePath(p_newTitle);
        p_newTitle = TitleParser.clearSpecialShelf(p_newTitle);
        p_oldTitle = TitleParser.clearSpecialShelf(p_oldTitle);
        if (p_oldTitle.equals(p_newTitle))
            return;
        ContentValues v_values = new ContentValues();
        v_values.put("_title", p_newTitle);
        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.SHELF_URI, p_id);
        getContentResolver().update(v_uri, v_values, null, null);
        UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.shelfRenamedMessage) + " " + p_oldTitle);
    }

    /**
     * Forwards to the empty deleteShelves hook, so nothing happens unless a subclass overrides one
     * of the two.
     */
    protected void onShelfRemovalChosen(long p_id, String p_title, boolean p_permanent, ArrayList<Long> p_shelfIds) { deleteShelves(p_id, p_title, p_permanent, p_shelfIds); }

    /**
     * Reaches the empty onShelfDeleted hook through updateItem.
     */
    protected void onShelfRenamed(long p_id, String p_oldTitle, String p_newTitle) { updateItem(p_id, p_oldTitle, p_newTitle); }

    /**
     * Reaches idToLabel through getSelectionKey, which by default returns the id as decimal text:
     * 42 gives "42".
     */
    protected String shelfNameFor(long p_id) { return getSelectionKey(p_id); }

    /**
     * Splits on commas and skips entries that are blank, fail to parse or equal 0. For each id
     * with a non-blank value key, it adds all of that key's sub value ids. For example, "3,,x,0"
     * tries only 3. The order follows the input, duplicates are kept, and p_raw must be non-null.
     */
    protected ArrayList<Long> parseShelfIds(String p_raw) {
        ArrayList<Long> v_ids = new ArrayList<Long>();
        String[] v_split = p_raw.split("[,]");
        ItemIds v_itemIds = new ItemIds(this);
        for (String v_item : v_split) {
            if (StringUtil.isBlank(v_item))
                continue;
            try {
                long v_id = Long.parseLong(v_item);
                if (v_id != 0) {
                    String v_key = v_itemIds.getValueKey(v_id);
                    if (!StringUtil.isBlank(v_key)) {
                        v_ids.addAll(v_itemIds.getSubValueIds(v_key));
                    }
                }
            } catch (Exception e) {
            }
        }
        return v_ids;
    }

    /**
     * Reverses showLoading. The content view is shown or hidden per p_showContent, the status text
     * is set to the empty-result message, the progress view is hidden, and any progress dialog is
     * closed.
     */
    protected void hideLoading(int p_contentId, int p_statusId, int p_progressId, boolean p_showContent) {
        UiUtils.setProgressIndeterminate(this, false);
        View v_content = findViewById(p_contentId);
        if (v_content != null)
            v_content.setVisibility(p_showContent ? View.VISIBLE : View.GONE);
        View v_status = findViewById(p_statusId);
        if (v_status != null && v_status instanceof TextView)
            ((TextView) v_status).setText(LanguageStrings.getStringById(this, StringIds.emptyResultText));
        View v_progress = findViewById(p_progressId);
        if (v_progress != null)
            v_progress.setVisibility(View.GONE);
        if (m_progressDialog != null)
            dismissProgress();
    }

    /**
     * Opens the editor for a new item, id 0 on the item URI, on the current shelf, prefilling the
     * code and title from m_currentCode when set. lookupGeneration is incremented before the
     * start, and the activity result returns with request code 10264.
     */
    protected void openNewItemEditor() {
        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.ITEM_URI, 0);
        Intent v_intent = new Intent(Intent.ACTION_EDIT, v_uri);
        v_intent.putExtra("shelf", m_currentShelfName);
        if (m_currentCode != null && m_currentCode.length() > 0) {
            v_intent.putExtra("code", m_currentCode);
            v_intent.putExtra("_title", m_currentCode);
        }
        BookLookup.lookupGeneration++;
        startActivityForResult(v_intent, 10264);
    }

    /**
     * Opens the shelf list lookup for the current shelf name and id. It also increments
     * lookupGeneration and uses the same result code, 10264, as openNewItemEditor.
     */
    protected void openShelfList() {
        Intent v_intent = new Intent(this, ShelfListLookup.class);
        v_intent.putExtra("shelf", m_currentShelfName);
        v_intent.putExtra("shelf_id", m_currentShelfId);
        BookLookup.lookupGeneration++;
        startActivityForResult(v_intent, 10264);
    }

    /**
     * Text input whose result returns with code 10147. The numeric-input flag follows
     * ShelfSettings.allNumberInputs.
     */
    protected void showRemoveAllConfirm() {
        CopyProgress v_payload = new CopyProgress(0, 10147, "", callbackHandler);
        m_dialog = UiUtils.showTextInputDialog(this, 2, ShelfSettings.allNumberInputs, LanguageStrings.getStringById(this, StringIds.removeAllTitle), LanguageStrings.getStringById(this, StringIds.confirmMessage), v_payload);
    }

    /**
     * Text input whose result returns with code 10101.
     */
    protected void showClearConfirm() {
        CopyProgress v_payload = new CopyProgress(0, 10101, "", callbackHandler);
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.clearTitle), LanguageStrings.getStringById(this, StringIds.clearMessage), v_payload);
    }

    /**
     * OK/cancel dialog whose result returns as 10115 with the item id and title, while the shelf
     * id travels in startTime.
     */
    protected void confirmDeleteItem(String p_title, long p_id, long p_shelfId) {
        CopyProgress v_payload = new CopyProgress(p_id, 10115, p_title, callbackHandler);
        v_payload.startTime = p_shelfId;
        m_dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, StringIds.deleteItemTitle) + ": " + p_title, LanguageStrings.getStringById(this, StringIds.deleteItemBody), v_payload);
    }

    /**
     * Refuses shelf id 0 unless m_allowZeroId is set. Confirming returns 10103, which handleResult
     * turns into a normal removal prompt.
     */
    protected void confirmDeleteShelf(String p_shelf, long p_shelfId) {
        if (p_shelfId == 0 && !m_allowZeroId) {
            UiUtils.showToastResource(this, StringIds.noShelfMessage);
            return;
        }
        CopyProgress v_payload = new CopyProgress(p_shelfId, 10103, p_shelf, callbackHandler);
        m_dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, StringIds.shelfTitle) + ": " + p_shelf, LanguageStrings.getStringById(this, StringIds.deleteShelfMessage), v_payload);
    }

    /**
     * Confirming returns 10148, which handleResult turns into a permanent removal prompt for this
     * id.
     */
    protected void confirmDeleteItemPermanent(String p_title, long p_id) {
        CopyProgress v_payload = new CopyProgress(p_id, 10148, p_title, callbackHandler);
        m_dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, StringIds.shelfTitle) + ": " + p_title, LanguageStrings.getStringById(this, StringIds.deleteItemPermanentMessage), v_payload);
    }

    /**
     * Reaches getHeaderText through getShelfTitle, so by default this is the current shelf name.
     */
    protected String currentFilterText() { return getShelfTitle(); }

    /**
     * Builds three parallel lists so that dialog row i maps to types[i] and fields[i], which the
     * 10203 branch reads back. The rows are an optional show-all (type 9), types 10 and 11, type 4
     * when column 21 is enabled, then an ascending (2) and a descending (1) row for each enabled
     * type-3 column in columnOrder. With show-all, column 21 enabled and one such column, there
     * are six rows, and row 4 is ascending.
     */
    protected void showFilterMenu(boolean p_showAll) {
        List<String> v_labels = new ArrayList<String>();
        List<Integer> v_types = new ArrayList<Integer>();
        List<Integer> v_fields = new ArrayList<Integer>();
        if (p_showAll) {
            v_labels.add(LanguageStrings.getStringById(this, StringIds.allFilterLabel));
            v_types.add(9);
            v_fields.add(0);
        }
        v_labels.add(LanguageStrings.getStringById(this, StringIds.filterLabelTen));
        v_types.add(10);
        v_fields.add(0);
        v_labels.add(LanguageStrings.getStringById(this, StringIds.filterLabelEleven));
        v_types.add(11);
        v_fields.add(0);
        FieldInfo v_sub = ShelfSettings.columnInfo(21);
        if (v_sub.enabled) {
            v_labels.add(LanguageStrings.getStringById(this, StringIds.filterLabelFour));
            v_types.add(4);
            v_fields.add(v_sub.kind);
        }
        String v_ascApi = LanguageStrings.getStringById(this, StringIds.fieldSortAscFormat);
        String v_descApi = LanguageStrings.getStringById(this, StringIds.fieldSortDescFormat);
        for (int i = 0; i < ShelfSettings.columnOrder.length; ++i) {
            FieldInfo v_info = ShelfSettings.columnInfo(ShelfSettings.columnOrder[i]);
            if (!v_info.enabled || v_info.type != 3)
                continue;
            String v_ascLabel = v_ascApi.replace("{field}", v_info.label);
            v_labels.add(v_ascLabel);
            v_types.add(2);
            v_fields.add(v_info.kind);
            String v_descLabel = v_descApi.replace("{field}", v_info.label);
            v_labels.add(v_descLabel);
            v_types.add(1);
            v_fields.add(v_info.kind);
        }
        // The dialog title is the show-all label when show-all is on, and the plain filter title
        // otherwise.
        String v_title = LanguageStrings.getStringById(this, p_showAll ? StringIds.allFilterLabel : StringIds.filterTitle);
        CopyProgress v_payload = new CopyProgress(0, 10203, "", callbackHandler);
        v_payload.payload = v_types;
        v_payload.extra = v_fields;
        String[] v_options = new String[v_labels.size()];
        v_labels.toArray(v_options);
        m_dialog = UiUtils.showListDialog(this, v_title, v_options, v_payload);
    }

    /**
     * Launches the scanner with 10193. A found code in that result relaunches it, forming a loop.
     */
    protected void requestScan() {
        ScanController.launchScanner(this, callbackHandler, 10193);
    }

    /**
     * Does nothing for a null or empty code. Otherwise it stores the code for the 10194 result
     * before launching.
     */
    protected void requestCodeScan(String p_code) {
        if (p_code == null || p_code.length() <= 0)
            return;
        m_pendingCode = p_code;
        ScanController.launchScanner(this, callbackHandler, 10194);
    }

    protected void openAddItem() {
        // Item picker with an empty shelf, id 0 and mode 2; its result goes to callbackHandler.
        m_dialog = ShelfDialogs.showItemPicker(this, "", 0, 2, null, callbackHandler);
    }

    protected void openSearchWithTypes(int p_first, int p_second, int p_third) {
        // Same picker in mode 3, with the three types passed as an array.
        m_dialog = ShelfDialogs.showItemPicker(this, "", 0, 3, new int[] { p_first, p_second, p_third }, callbackHandler);
    }

    @Override
    public void onRequestPermissionsResult(int p_requestCode, String[] p_permissions, int[] p_grantResults) {
        // After the base handling, every permission result, whatever its request code, goes to
        // ScanController with row 1.
        super.onRequestPermissionsResult(p_requestCode, p_permissions, p_grantResults);
        ScanController.handleRequestResult(this, callbackHandler, p_requestCode, 1);
    }

    protected void openSearchForShelf(String p_shelf, long p_shelfId) {
        // Item picker for the given shelf in mode 0.
        m_dialog = ShelfDialogs.showItemPicker(this, p_shelf, p_shelfId, 0, null, callbackHandler);
    }

    protected void requestBrowse() {
        // Starts the 10125 loop, which queues each found code on the current shelf and relaunches
        // the scanner.
        ScanController.launchScanner(this, callbackHandler, 10125);
    }

    protected void requestRefresh() {
        // Starts the 10339 loop, which matches each found code against existing items through
        // handleScannedCode.
        ScanController.launchScanner(this, callbackHandler, 10339);
    }

    protected void showMoveItemDialog(String p_title, String p_tag, long p_id, int p_extra, Object p_payload) {
        // A null tag becomes empty. The result returns as 10186, with the title in extra, p_extra
        // in startTime and the caller's object in payload.
        if (p_tag == null)
            p_tag = "";
        CopyProgress v_payload = new CopyProgress(p_id, 10186, p_tag, callbackHandler);
        v_payload.payload = p_payload;
        v_payload.extra = p_title;
        v_payload.startTime = p_extra;
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.searchTitle) + ": " + p_title, LanguageStrings.getStringById(this, StringIds.searchMessage), v_payload);
    }

    protected void confirmClearAll() {
        // Text input with code 10197, an empty extra and a typeLimit of 2.
        CopyProgress v_payload = new CopyProgress(0, 10197, "", callbackHandler);
        v_payload.extra = "";
        v_payload.typeLimit = 2;
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.searchTitle), LanguageStrings.getStringById(this, StringIds.searchMessage), v_payload);
    }

    protected void showSetShelfDialog(String p_title, String p_shelf, long p_id) {
        // The configured unshelved label, or the literal "unshelved" with case ignored, counts as
        // no shelf, so the input starts empty. The result returns as 10116. p_shelf must be
        // non-null.
        if (p_shelf.equalsIgnoreCase(ShelfSettings.unshelvedLabel) || p_shelf.equalsIgnoreCase("unshelved"))
            p_shelf = "";
        CopyProgress v_payload = new CopyProgress(p_id, 10116, p_shelf, callbackHandler);
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.setShelfTitle) + ": " + p_title, LanguageStrings.getStringById(this, StringIds.setShelfMessage), v_payload);
    }

    protected void confirmDeleteShelfItems(String p_shelf, long p_shelfId) {
        // Text input whose result returns as 10114 with the shelf id and name.
        CopyProgress v_payload = new CopyProgress(p_shelfId, 10114, p_shelf, callbackHandler);
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.shelfItemsTitle) + ": " + p_shelf, LanguageStrings.getStringById(this, StringIds.shelfItemsMessage), v_payload);
    }

    /**
     * Single-choice dialog over the shelf list cursor, preselecting the row whose _title matches
     * p_shelf. OK reads the checked row's title and passes it to onShelfRenamed. Change closes
     * this dialog and opens the free-text shelf dialog. The cursor stays open while the dialog
     * lives.
     */
    protected void showShelfSingleChoice(String p_title, String p_shelf, long p_id) {
        Uri v_uri = ContentUris.withAppendedId(ShelfContentProvider.SHELF_LIST_URI, 1);
        final Cursor v_cursor = getContentResolver().query(v_uri, null, null, null, null);
        AlertDialog.Builder v_builder = new AlertDialog.Builder(ListBaseActivity.this);
        String v_set = LanguageStrings.getStringById(this, StringIds.setShelfTitle);
        final String q_title = p_title;
        final String q_shelf = p_shelf;
        final long q_id = p_id;
        v_builder.setTitle(v_set + ": " + p_title);
        int v_selection = ImageUtils.findRowPosition(v_cursor, p_shelf, "_title");
        int v_layout = LayoutIds.shelfRowLayout;
        IndexedCursorAdapter v_adapter = new IndexedCursorAdapter(ListBaseActivity.this, v_cursor, v_layout, "_title");
        // The row listener does nothing; the checked position is read from the list view only when
        // OK is pressed.
        v_builder.setSingleChoiceItems(v_adapter, v_selection, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        v_builder.setNegativeButton(LanguageStrings.getStringById(this, StringIds.cancelLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface p_dialog, int p_which) {
                p_dialog.cancel();
            }
        });
        v_builder.setNeutralButton(LanguageStrings.getStringById(this, StringIds.changeLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface p_dialog, int p_which) {
                p_dialog.cancel();
                showSetShelfDialog(q_title, q_shelf, q_id);
            }
        });
        v_builder.setPositiveButton(LanguageStrings.getStringById(this, StringIds.okLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface p_dialog, int p_which) {
                String v_title = "";
                int v_position = ((AlertDialog) p_dialog).getListView().getCheckedItemPosition();
                // With no row checked, the title stays empty and is still passed to
                // onShelfRenamed.
                if (v_position >= 0 && v_cursor.moveToPosition(v_position)) {
                    v_title = v_cursor.getString(v_cursor.getColumnIndex("_title"));
                }
                p_dialog.dismiss();
                onShelfRenamed(q_id, q_title, v_title);
            }
        });
        m_dialog = v_builder.create();
        // Closing the cursor on dismiss covers every exit, since cancel also ends in dismiss.
        m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface p_dialog) {
                if (v_cursor != null && !v_cursor.isClosed())
                    v_cursor.close();
            }
        });
        // The preselected row is checked explicitly. The section indexer is attached after show,
        // coloured to contrast with the theme.
        m_dialog.getListView().setItemChecked(v_selection, true);
        m_dialog.getListView().setFastScrollEnabled(true);
        m_dialog.show();
        ListView v_list = m_dialog.getListView();
        int v_color = ThemeUtils.getContrastColor(this);
        CursorIndexer.scheduleIndexerAttach(this, callbackHandler, v_list, v_color, null);
    }

    /**
     * Clears m_selectedItem first, so a later 10161 or 10129 needs a fresh choice. retryCount
     * indexes the filtered positions in extra, which map into webLookupLinks. The link's first
     * option is filled, and {keywords} is replaced with the strictly URL-encoded tag. An
     * out-of-range row or an empty tag opens nothing. For example, row 0 with extra [2, 5] uses
     * link 2.
     */
    protected void showKeywordsSearch(CopyProgress p_progress) {
        m_selectedItem = null;
        int v_index = p_progress.retryCount;
        List<Integer> v_indexes = (List<Integer>) p_progress.extra;
        if (v_index < 0 || v_index >= v_indexes.size())
            return;
        String s_currentTag = p_progress.tag;
        if (s_currentTag == null || s_currentTag.length() <= 0)
            return;
        ShelfEntry v_entry = ShelfSettings.webLookupLinks.get(v_indexes.get(v_index));
        String v_url = StringUtil.fillPlaceholders(v_entry.options[0]);
        String v_encoded = ChecksumHelper.urlEncodeStrict(p_progress.tag);
        v_url = v_url.replace("{keywords}", v_encoded);
        String v_title = LanguageStrings.getStringById(this, StringIds.searchKeywordsTitle);
        UiUtils.openUrl(this, v_url, v_title);
    }

    protected void sendRequest(int p_code) {
        // Every scanner launch here goes through launchScanner with callbackHandler; the 10172
        // branch switches on these same codes.
        ScanController.launchScanner(this, callbackHandler, p_code);
    }

    /**
     * Generic text input whose result returns with p_code; the 10160 branch uses it for the 10161
     * keywords step.
     */
    protected void showInputDialog(int p_code) {
        CopyProgress v_payload = new CopyProgress(0, p_code, "", callbackHandler);
        m_dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.inputTitle), LanguageStrings.getStringById(this, StringIds.confirmMessage), v_payload);
    }


    // The hooks above under the names the list screens override, each handing on to the next name.
    protected void initViewIds() { setupListView3(); }

    /**
     * Empty hook at the end of the refreshShelfData chain.
     */
    protected void setupListView3() {
    }

    protected void updateEmptyState() { setupEmptyState(); }

    /**
     * Empty hook at the end of the onRefreshData chain.
     */
    protected void setupEmptyState() {
    }

    /**
     * This overload without arguments runs refreshShelfData and never touches the loading views.
     */
    protected void showLoading() { refreshShelfData(); }

    /**
     * Empty. It is reached from onShelfRemovalChosen, including directly from promptShelfRemoval
     * when the item has no shelf ids.
     */
    protected void deleteShelves(long p_id, String p_title, boolean p_permanent, ArrayList<Long> p_shelfIds) {
    }

    protected void updateItem(long p_id, String p_oldTitle, String p_newTitle) { onShelfDeleted(p_id, p_oldTitle, p_newTitle); }

    /**
     * Empty hook reached from onShelfRenamed through updateItem.
     */
    protected void onShelfDeleted(long p_id, String p_oldTitle, String p_newTitle) {
    }

    protected String getSelectionKey(long p_id) { return idToLabel(p_id); }

    /**
     * Default label: the id as decimal text.
     */
    protected String idToLabel(long p_id) { return "" + p_id; }

    protected String getShelfTitle() { return getHeaderText(); }

    protected String getHeaderText() { return m_currentShelfName; }

    // Other names the list screens call the helpers above by.
    protected void initViews(int p_contentId, int p_statusId, int p_progressId) { showLoading(p_contentId, p_statusId, p_progressId); }

    /**
     * Each alias only forwards, so overriding one leaves the helper and its other aliases
     * unchanged.
     */
    protected void setupListView(int p_contentId, int p_statusId, int p_progressId) { showLoading(p_contentId, p_statusId, p_progressId); }

    protected void setViewsVisible(int p_contentId, int p_statusId, int p_progressId, boolean p_showContent) { hideLoading(p_contentId, p_statusId, p_progressId, p_showContent); }

    protected void setupListViewEmpty(int p_contentId, int p_statusId, int p_progressId, boolean p_showContent) { hideLoading(p_contentId, p_statusId, p_progressId, p_showContent); }

    protected void launchForResult(int p_code) { sendRequest(p_code); }

    protected void startScanner(int p_code) { sendRequest(p_code); }

    /**
     * Both forward to showShelfChooser with the caller's request code.
     */
    protected void launchFor(int p_requestCode) { showShelfChooser(p_requestCode); }

    protected void startPhotoScan(int p_requestCode) { showShelfChooser(p_requestCode); }

    protected void launchSimple(int p_code) { showInputDialog(p_code); }

    protected void startBatchScan(int p_code) { showInputDialog(p_code); }

    protected void startScan() { requestBrowse(); }

    protected void startScanMulti() { requestRefresh(); }

    protected void openLibraryIn() { requestScan(); }

    protected void startLibraryIn() { requestScan(); }

    protected void openLibraryOut() { openAddItem(); }

    protected void startLibraryOut() { openAddItem(); }

    protected void showLoanDialog() { confirmClearAll(); }

    protected void applyLoanName(String p_code) { requestCodeScan(p_code); }

    protected void updateLoan(String p_title, String p_tag, long p_id, int p_extra, Object p_payload) { showMoveItemDialog(p_title, p_tag, p_id, p_extra, p_payload); }

    protected void setFieldForUnloaned(int p_first, int p_second, int p_third) { openSearchWithTypes(p_first, p_second, p_third); }

    protected void showContributorFor(String p_shelf, long p_shelfId) { openSearchForShelf(p_shelf, p_shelfId); }

    protected void showFilterDialog(boolean p_showAll) { showFilterMenu(p_showAll); }

    protected void showFilter(boolean p_showAll) { showFilterMenu(p_showAll); }

    protected void addItem() { openNewItemEditor(); }

    protected void addByTitle() { openShelfList(); }

    protected void addBySearch() { openShelfList(); }

    protected void addShelf() { showClearConfirm(); }

    protected void addToShelf() { showClearConfirm(); }

    /**
     * This overload without arguments opens the remove-all confirm dialog, unlike
     * addByCode(String), which saves or queues a code.
     */
    protected void addByCode() { showRemoveAllConfirm(); }

    protected void addByScan() { showRemoveAllConfirm(); }

    /**
     * Forwards to addByCode(String), which saves the code or queues it as a scan item.
     */
    protected void handleFilterText(String p_code) { addByCode(p_code); }

    protected void processScanText(String p_code) { addByCode(p_code); }

    protected void confirmDelete(String p_title, long p_id, long p_shelfId) { confirmDeleteItem(p_title, p_id, p_shelfId); }

    protected void confirmDeleteShelves(String p_shelf, long p_shelfId) { confirmDeleteShelf(p_shelf, p_shelfId); }

    protected void confirmDeleteItems(String p_title, long p_id) { confirmDeleteItemPermanent(p_title, p_id); }

    protected void shelfDialog(String p_title, String p_shelf, long p_id) { showShelfSingleChoice(p_title, p_shelf, p_id); }

    protected void editItemName(String p_shelf, long p_shelfId) { confirmDeleteShelfItems(p_shelf, p_shelfId); }

    /**
     * Forwards to renameShelf, so it writes a shelf title, not an item field.
     */
    protected void setItemField(long p_id, String p_oldTitle, String p_newTitle) { renameShelf(p_id, p_oldTitle, p_newTitle); }

    /**
     * renameShelf that reports whether a new name was written.
     */
    protected boolean renameShelfEntry(long p_id, String p_oldTitle, String p_newTitle) {
        // Repeats renameShelf's normalisation and comparison so that the return value tells
        // whether a write happens. p_oldTitle must be non-null.
        if (p_newTitle == null)
            return false;
        String v_newTitle = TitleParser.clearSpecialShelf(TitleParser.normalizePath(p_newTitle));
        if (TitleParser.clearSpecialShelf(p_oldTitle).equals(v_newTitle))
            return false;
        // The raw title is passed on, and renameShelf normalises it again itself.
        renameShelf(p_id, p_oldTitle, p_newTitle);
        return true;
    }

    protected boolean updateItemEntry(long p_id, String p_oldCode, String p_newCode, boolean p_force) { return updateItemCode(p_id, p_oldCode, p_newCode, p_force); }

    protected void deleteItem(long p_id, String p_title, long p_shelfId, boolean p_removeAll) { removeItem(p_id, p_title, p_shelfId, p_removeAll); }

    /**
     * The list dialogs opened here are tracked apart from the base class's dialog, and both are
     * closed together.
     */
    protected AlertDialog m_dialog = null;

    @Override
    protected void dismissDialog() {
        super.dismissDialog();
        if (m_dialog != null) {
            try {
                m_dialog.dismiss();
                m_dialog = null;
            } catch (Exception e) {
            }
        }
    }

}
