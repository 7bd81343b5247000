/*
 * Shows the list of shelves read from the shelf content provider, with per-row tag counts and a
 * grand total in the header subtitle. reloadList starts RefreshTask, which queries on a pool
 * thread. Its onPostExecute swaps the adapter's cursor and attaches ShelfObserver, and that
 * observer recomputes the subtitle total whenever the cursor reports a change. Multi-select state
 * lives in selectedIds, a string of comma-wrapped ids such as ",3,,7,". Menu inflation, row
 * binding, the action bar and every group action read that string. Dialog answers come back as
 * CopyProgress objects into handleResult, which dispatches on their code. onPause detaches the
 * observer and onResume attaches it again.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import com.evvinia.lib.utility.ActivityHelper;
import ads.AdManager;
import app.drawer.ThemeState;

import java.util.ArrayList;

/**
 * Acts as its own SimpleCursorAdapter.ViewBinder, so setViewValue decides how each mapped view in
 * a row is filled before the adapter's default text binding.
 */
public class ShelfList extends ListBaseActivity implements SimpleCursorAdapter.ViewBinder {

    /**
     * Holds the current shelf cursor. It stays null until initList or RefreshTask creates it; the
     * count, name lookup and select-all code reads rows from it.
     */
    protected SimpleCursorAdapter cursorAdapter = null;
    /**
     * Switches the whole screen between single and group use: row checkboxes, which menu is
     * inflated, the action bar buttons and what back does.
     */
    protected boolean inMultiMode = false;
    /**
     * Each selected id is stored wrapped in commas, so two selections read ",3,,7,". Lookups
     * search for ",id," so id 3 never matches 13, an empty builder means nothing is selected, and
     * ",," appears only between two ids.
     */
    protected StringBuilder selectedIds = new StringBuilder();
    /**
     * Maps a shelf id to the checkbox view most recently bound for it in setViewValue, so
     * toggleItem can flip that checkbox directly.
     */
    protected LongSparseArray<View> checkViews = new LongSparseArray<View>();
    /**
     * Built with callbackHandler, so onChange is delivered through that handler; it is attached
     * only to the adapter's current cursor.
     */
    protected ShelfObserver cursorObserver = new ShelfObserver(callbackHandler);

    //region lifecycle


    @SuppressLint("StaticFieldLeak")
    private class RefreshTask extends AsyncTask<String, Void, Cursor> {

        @Override
        protected Cursor doInBackground(String... params) {
            // Gives the pool thread a Looper; a reused pool thread already has one and
            // Looper.prepare throws, which the empty catch absorbs.
            try { Looper.prepare();
            } catch (Exception e) {}
            try {
                // Creates the adapter if the refresh runs before one exists, so getCursor below
                // has something to read.
                if (cursorAdapter == null) {
                    cursorAdapter = createAdapter();
                }
                // The old cursor's observer is removed on the UI thread, where registerObserver
                // also runs, so it stops reporting for a cursor that changeCursor is about to
                // replace.
                final Cursor old = cursorAdapter.getCursor();
                if (old != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            unregisterObserver(old);
                        }
                    });
                }
                // queryShelves also posts a "0" subtitle before the query runs.
                Cursor newCursor = queryShelves();
                return newCursor;
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to load list: " + e.getMessage());
                UiUtils.showToastResource(activity, StringIds.loadListFailed);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            try {
                // changeCursor closes the previous cursor; the observer is attached afterwards so
                // computeCount works from the new rows.
                cursorAdapter.changeCursor(result);
                registerObserver(result);
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to update list: " + e.getMessage());
                UiUtils.showToastResource(activity, StringIds.loadListFailed);
            }
            // The empty view is set up whether or not the swap succeeded, and any failure there is
            // ignored.
            try {
                setupEmptyState();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query: it zeroes the subtitle and hides the
            // keyboard so the list is not covered while it loads.
            try {
                setCountText("0");
                UiUtils.hideKeyboard(activity);
            } catch (Exception e) {
                DebugLog.logError("REFRESH LIST", "failed to clear list: " + e.getMessage());
            }
        }

    }

    /**
     * Reacts to change notifications on the attached cursor by recomputing only the header total;
     * the list rows themselves are not queried again here.
     */
    class ShelfObserver extends ContentObserver {

        public ShelfObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Skips the recount when no activity is set, and swallows any failure so a
            // notification cannot crash the screen.
            try { if (activity != null) updateCount();
            } catch (Exception e) {
            }
        }

    }

    /**
     * The tracker, session callback and base flags are set before super.onCreate, so they are
     * already in place when the base class runs. The layout is inflated before initList and
     * refreshActionBar, which look up views inside it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ListBaseActivity.sessionTracker.register(6, callbackHandler);
        ListBaseActivity.sessionSink.callback = new ActivityHelper(this);
        listMode = true;
        showInterstitial = true;
        screenName = "screen-shelf";
        super.onCreate(savedInstanceState);
        // The tracker is paused right after base creation; onResume registers it again.
        ListBaseActivity.sessionTracker.pause();
        setContentView(LayoutIds.shelfList);
        setEmptyMessage();

        initList();
        refreshActionBar();

        setupDrawer(ResourceIds.drawer, false);

        UiUtils.hideKeyboard(this);
        // Reopens the dialog for a scan item that restoreState may have brought back, storing
        // whatever item the controller returns.
        loadPendingResult();
    }

    @Override
    protected void onResume() {
        // Repeats the registration done in onCreate because onPause paused the tracker.
        // rebindCursor then re-attaches the observer that onPause removed and recomputes the
        // total.
        ListBaseActivity.sessionTracker.register(6, callbackHandler);
        ListBaseActivity.sessionSink.callback = new ActivityHelper(this);
        super.onResume();
        rebindCursor();
        applyScreenState();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Routes returns from child screens by request code. Unknown codes are ignored beyond the base
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 10104 re-applies screen state, reloads the list once an adapter exists, rebuilds the
        // action bar and applies any theme change.
        if (requestCode == 10104) {
            handleBackInternal();
            refreshActionBar();
            applyThemeChange();
        } else if (requestCode == 10219 || requestCode == 10264) {
            if (inMultiMode) {
                setMultiMode(false, "");
            }
            reloadList();
            if (!applyThemeChange()) {
                showInterstitialOnReturn();
            }
            //scanner results
        } else if (
                requestCode == 10105
                        || requestCode == 10125
                        || requestCode == 10129
                        || requestCode == 10158
                        || requestCode == 10193
                        || requestCode == 10194
                        || requestCode == 10326
                        || requestCode == 10327
                || requestCode == 10328) {

            // Scanner answers go to ScanController; its returned item is kept as the pending item,
            // and null means nothing is pending.
            m_pendingItem = ScanController.handleRequestResult(this, callbackHandler, requestCode, resultCode, intent);
            DebugLog.logDebug("SCAN-RETURN", "" + resultCode + " " + (m_pendingItem != null));
        }

    }

    /**
     * Undoes onResume in reverse: pauses the tracker, stops the title progress, closes any open
     * dialog and detaches the observer so no recount runs while paused.
     */
    @Override
    protected void onPause() {
        ListBaseActivity.sessionTracker.pause();
        stopUpdates();
        closeDialog();
        unregisterCursor();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // AdManager.init runs before the base teardown.
        AdManager.init();
        super.onDestroy();
    }

    //endregion

    //region state

    protected void restoreState(ThemeState data) {
        // handle common parts
        Object[] payload = (Object[]) data.payload;
        // The payload order must match saveState: index 0 is the selected item and index 1 the
        // pending item.
        m_selectedItem = (CopyProgress) payload[0];
        m_pendingItem = (CopyProgress) payload[1];
        // Reads the extras written by saveState; each key must be present, because toString is
        // called on the value.
        m_pendingCode = data.extras.get("currentScanningLoanedTo").toString();
        // handle optional local state
        inMultiMode = (Boolean) data.extras.get("inMultiMode");
        // Restores the selection in the same comma-wrapped form it was saved in, for example
        // ",3,,7,".
        selectedIds = new StringBuilder(data.extras.get("multiSelectList").toString());
    }

    /**
     * Packs the two items into the payload array and the scalar state into extras, returning null
     * if building the ThemeState fails.
     */
    @Override
    public Object saveState() {
        try {
            ThemeState data = new ThemeState();
            // store common values
            data.payload = new Object[]{m_selectedItem, m_pendingItem};

            // store local state
            data.extras.put("currentScanningLoanedTo", m_pendingCode);
            // Saved together with the selection so a restored screen comes back in the same mode
            // with the same shelves checked.
            data.extras.put("inMultiMode", inMultiMode);
            data.extras.put("multiSelectList", selectedIds.toString());
            return data;
        } catch (Exception e) {
            DebugLog.logError("InstanceData", e.getMessage());
            return null;
        }
    }

    //endregion

    //region sizing and layout

    @Override
    protected void setupEmptyState() {
        // Shows the loading resource in the empty view until the list has rows or the empty
        // message applies.
        setupListViewEmpty(android.R.id.list, android.R.id.empty, ResourceIds.listLoading, true);
    }

    @Override
    protected void setupListView3() {
        // Binds the standard list and empty ids with the loading resource.
        setupListView(android.R.id.list, android.R.id.empty, ResourceIds.listLoading);
    }

    //endregion

    //region menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Picks one of three group menus by selection size: none, exactly one (per
        // isSingleSelection) or several. onPrepareOptionsMenu then adjusts visibility.
        if (inMultiMode) {
            if (isSelectionEmpty()) {
                inflater.inflate(MenuIds.shelfListMultiEmpty, menu);
            } else if (isSingleSelection()) {
                inflater.inflate(MenuIds.shelfListMultiSingle, menu);
            } else {
                inflater.inflate(MenuIds.shelfListMulti, menu);
            }
        }else {
            inflater.inflate(MenuIds.shelfList, menu);
        }
        // Labels are applied to whichever menu was inflated.
        ShelfDialogs.setupMenuLabels(this, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Field 21 is the one bound to the loaned columns in setViewValue; when it is disabled the
        // library entry is hidden, matching refreshActionBar, which drops LIBIN and LIBOUT.
        boolean showLoans = ShelfSettings.columnInfo(21).enabled;
        MenuItem item = menu.findItem(ResourceIds.menuLibrary);
        if (item != null) {
            item.setVisible(showLoans);
        }
        // Each favourite entry is hidden by its own setting; the null checks cover menus that do
        // not contain the item.
        item = menu.findItem(ResourceIds.menuFavourite2);
        if (item != null) {
            item.setVisible(ShelfSettings.displayFavourites2);
        }
        item = menu.findItem(ResourceIds.menuFavourite3);
        if (item != null) {
            item.setVisible(ShelfSettings.displayFavourites3);
        }
        return result;
    }

    /**
     * In group mode every item goes through handleMenuItem and the default branches below are
     * never reached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        //region light multiselect
        if (inMultiMode) {
            // With nothing selected only select-all proceeds; any other item shows a toast and
            // returns false.
            if (isSelectionEmpty()) {
                if (id == ResourceIds.menuSelectAll) {
                } else {
                    UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.nothingSelected));
                    return false;
                }
                //perform not dependant on selection
                return handleMenuItem(id, -998L, LanguageStrings.getStringById(this, StringIds.selectedShelves), true);
            } else if (isSingleSelection()) {
                // A single selection is stored as ",id,", so removing the commas leaves the id;
                // ",42," becomes 42.
                long shelfId = Long.parseLong(selectedIds.toString().replace(",", ""));
                String title = getShelfName(shelfId);
                //perform on single selection
                return handleMenuItem(id, shelfId, title, false);
            } else {
                //perform not dependant on selection
                return handleMenuItem(id, -998L, LanguageStrings.getStringById(this, StringIds.selectedShelves), true);
            }
        }
        //endregion
        //region default
        if (id == ResourceIds.menuFavourite) {
            // The three favourite entries differ only in the slot they pass: 0, 4 and 5.
            ShelfSettings.saveFavourite(this, 0, 1, 0L, "", 0, false, "");
            return true;
        }else if (id == ResourceIds.menuFavourite2) {
            ShelfSettings.saveFavourite(this, 4, 1, 0L, "", 0, false, "");
            return true;
        }else if (id == ResourceIds.menuFavourite3) {
            ShelfSettings.saveFavourite(this, 5, 1, 0L, "", 0, false, "");
            return true;
        } else if (id == ResourceIds.menuSearchType) {
            // Kept in the dialog field, which handleResult clears when an answer arrives.
            dialog = ShelfDialogs.showSearchTypePicker(this, callbackHandler);
            return true;
        } else if (id == ResourceIds.menuSettings) {
            ShelfDialogs.openPreferences(this);
            return true;
        } else if (id == ResourceIds.menuSearch) {
            restartInto(this, ShelfItemSearch.class);
			return true;
        }
        //region export
        else if (id == ResourceIds.menuExport) {
            // Offers the shelf choice for export; its answer comes back through callbackHandler.
            ShelfExporter.showShelfChoiceDialog(this, -999L, callbackHandler);
			return true;
        }
        //endregion
        else if (id == ResourceIds.menuAdd) {
            showAddDialog();
            return true;
        } else if (id == ResourceIds.menuFilter || id == ResourceIds.menuFilterAlt
            ) {
            showFilter(true);
            return true;
            //region scanning
        } else if (id == ResourceIds.menuScanBarcode) {
            // Each scanning entry starts its scanner with its own request code; onActivityResult
            // hands the codes it lists to ScanController.
            startScanner(10105);
            return true;
        } else if (

            id == ResourceIds.menuScanBarcodeAlt
            ) {
            startScanner(10158);
            return true;
        } else if (

            id == ResourceIds.menuScanPhoto
            ) {
            startPhotoScan(10124);
            return true;
        } else if (

            id == ResourceIds.menuScanBatch
            ) {
            startBatchScan(10159);
            return true;
        } else if (

            id == ResourceIds.menuScanPhotoAlt
            ) {
            startPhotoScan(10160);
            return true;
            //region library
        } else if (id == ResourceIds.menuLibraryIn) {
            startLibraryIn();
            return true;
        } else if (id == ResourceIds.menuLibraryOut) {
            startLibraryOut();
            return true;
        }
        //endregion
        else if (id == ResourceIds.menuScan) {
            // Resets the source type to 0 before scanning, as the SCAN action button does.
            m_sourceType = 0;
            startScan();
            return true;
        }
        //endregion
        else if (id == ResourceIds.menuExport) {
            exportSelected();
            return true;
        }
        else {
            // Items not handled here fall back to the base class.
            return super.onOptionsItemSelected(item);
        }
        //endregion
    }

//endregion

    //region utility
    @Override
    public void onBackPressed() {
        // The first back press only leaves group mode; with mode false the selection argument is
        // never read. The next press finishes the screen.
        if (inMultiMode) {
            setMultiMode(false, null);
        } else {
            finish();
        }
    }

    @Override
    protected boolean handleBackKey() {
        // Consumes the key while in group mode so the base handling does not also run.
        if (inMultiMode) {
            setMultiMode(false, null);
            return true;
        }
        return super.handleBackKey();
    }

    /**
     * Dispatches on the tag that refreshActionBar gave each button. The tag is lowercased but
     * every comparison ignores case, so either form matches. The "NONE" end caps match no branch
     * and do nothing.
     */
    public void action_button_clicked(View v) {
        String group = v.getTag().toString().toLowerCase();
        if (group.equalsIgnoreCase("MULTI")) {
            setMultiMode(true, "");
            return;
        } else if (group.equalsIgnoreCase("NOMULTI")) {
            setMultiMode(false, "");
            return;
        } else if (group.equalsIgnoreCase("ADD")) {
            showAddDialog();
            return;
        } else if (group.equalsIgnoreCase("SCAN")) {
            m_sourceType = 0;
            startScan();
            return;
        } else if (group.equalsIgnoreCase("FILTER")) {
            showFilter(true);
            return;
        } else if (group.equalsIgnoreCase("LIBIN")) {
            startLibraryIn();
            return;
        } else if (group.equalsIgnoreCase("LIBOUT")) {
            startLibraryOut();
            return;
        } else if (group.equalsIgnoreCase("SEARCH")) {
            restartInto(this, ShelfItemSearch.class);
            return;
        } else if (group.equalsIgnoreCase("EXPORT")) {
            // Unlike the menu path, the exporter's dialog is kept in the dialog field.
            dialog = ShelfExporter.showShelfChoiceDialog(this, -999L, callbackHandler);
            return;
        } else if (group.equalsIgnoreCase("SETTINGS")) {
            ShelfDialogs.openPreferences(this);
            return;
        } else if (group.equalsIgnoreCase("DELETE")) {
            // Has no return, but no code follows the if-chain, so the effect is the same.
            confirmDeleteSelected();
        } else if (group.equalsIgnoreCase("SHELF")) {
            // newShelf is true, so showShelfDialog refuses an empty selection, uses id 0 and
            // leaves the input empty.
            showShelfDialog(LanguageStrings.getStringById(this, StringIds.selectedShelves), 0L, true);
        }
    }

    /**
     * Row clicks only matter in group mode, where they toggle through the row's checkbox.
     */
    public void item_clicked(View v) {
        if (!inMultiMode) return;
        toggleMultiCheck(v, false);
    }

    /**
     * The checkbox tag is the shelf id that setViewValue set, so this toggles that shelf.
     */
    public void multi_clicked(View v) {
        toggleItem(v.getTag().toString());
    }

    //endregion
    //region utility
    protected SimpleCursorAdapter createAdapter() {
        // Columns and view ids are paired by array position, and one column may feed several
        // views. count_all drives the totals layout and all six total text and icon views, and _id
        // drives both the checkbox and the hidden row id. setViewValue decides what each view
        // actually shows. The cursor starts null and is supplied later by changeCursor.
        return new SimpleCursorAdapter(this,
                LayoutIds.shelfRow,
                null,
                new String[]{
                        "shelf",

                        "count_all",

                        "count_all",

                        "count_all",
                        "count_all",
                        "count_all",
                        "count_all",
                        "count_all",

                        "count_owned",
                        "count_owned",
                        "count_owned",

                        "count_wanted",
                        "count_wanted",
                        "count_wanted",

                        "count_not_viewed",
                        "count_not_viewed",
                        "count_not_viewed",

                        "count_loaned",
                        "count_loaned",
                        "count_loaned",

                        "_id",
                        "_id"
                },
                new int[]{
                        ResourceIds.shelfTitle,

                        ResourceIds.totalsLayout,

                        ResourceIds.totalText,

                        ResourceIds.totalIcon,
                        ResourceIds.totalTextStart,
                        ResourceIds.totalIconStart,
                        ResourceIds.totalTextEnd,
                        ResourceIds.totalIconEnd,


                        ResourceIds.ownedCount,
                        ResourceIds.ownedLabel,
                        ResourceIds.ownedIcon,

                        ResourceIds.wantedCount,
                        ResourceIds.wantedLabel,
                        ResourceIds.wantedIcon,

                        ResourceIds.notViewedCount,
                        ResourceIds.notViewedLabel,
                        ResourceIds.notViewedIcon,

                        ResourceIds.loanedCount,
                        ResourceIds.loanedLabel,
                        ResourceIds.loanedIcon,
                        ResourceIds.multiCheck,

                        ResourceIds.rowId
                });
    }

    /**
     * Returning true tells the adapter the view is done; returning false lets SimpleCursorAdapter
     * apply its own text binding. The shelf title, for example, reaches the final return false and
     * gets the plain text.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        //prevent list item from reacting
        if (view.getId() == ResourceIds.rowId) {
            // The row id view is claimed but left unchanged.
            return true;
        }
        //region mutliselect
        else if (view.getId() == ResourceIds.multiCheck) {
            // Each bound checkbox is recorded and tagged with its shelf id, shown only in group
            // mode, and checked when ",id," appears in the selection.
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            checkViews.put(id, view);
            view.setTag(id);
            view.setVisibility(inMultiMode ? View.VISIBLE : View.GONE);
            ((CompoundButton) view).setChecked(selectedIds.indexOf("," + id + ",") >= 0);
            return true;
        }
        //endregion

        else if (view.getId() == ResourceIds.totalsLayout) {
            // The whole totals block follows the hide-totals setting.
            view.setVisibility(ShelfSettings.hideShelfTotals ? View.GONE : View.VISIBLE);
            return true;
        }

        //region total
        long correctedTotal = 0L;

        // Only the three total text views need the adjusted number. With excluding on and field 9
        // enabled, count_wanted is subtracted and the result floored at 0: all 12 and wanted 5
        // gives 7, all 3 and wanted 5 gives 0.
        int index;
        if (view.getId() == ResourceIds.totalText || view.getId() == ResourceIds.totalTextStart || view.getId() == ResourceIds.totalTextEnd) {
            correctedTotal = cursor.getLong(columnIndex);
            // optionally leave the wanted items out of the total
            if (ShelfSettings.excludeWantedTotal && ShelfSettings.columnInfo(9).enabled) {
                index = cursor.getColumnIndex("count_wanted");
                if (index >= 0) {
                    correctedTotal = correctedTotal - cursor.getLong(index);
                }
                correctedTotal = correctedTotal >= 0 ? correctedTotal : 0;
            }
        }

        // displayShelfTotal chooses where the total appears: 1 in the centre view, 0 at the start,
        // 2 at the end. Each of the three views shows the number only for its own value.
        if (view.getId() == ResourceIds.totalText) {
            view.setVisibility(ShelfSettings.hideShelfTotals ? View.GONE : View.VISIBLE);

            // For any other setting the centre view stays visible, unless totals are hidden, but
            // empty.
            if (ShelfSettings.displayShelfTotal == 1) ((TextView) view).setText("" + correctedTotal);
            else {
                ((TextView) view).setText("");
            }

            return true;

        } else if (view.getId() == ResourceIds.totalTextStart) {
            // The start view needs value 0 and totals not hidden.
            view.setVisibility((ShelfSettings.displayShelfTotal == 0 && !ShelfSettings.hideShelfTotals) ? View.VISIBLE : View.GONE);
            ((TextView) view).setText("" + correctedTotal);
            return true;
        } else if (view.getId() == ResourceIds.totalTextEnd) {
            // The end view depends only on value 2.
            view.setVisibility(ShelfSettings.displayShelfTotal == 2 ? View.VISIBLE : View.GONE);
            ((TextView) view).setText("" + correctedTotal);
            return true;
        }
        //endregion

        //region icons
        else if (view.getId() == ResourceIds.totalIconStart || view.getId() == ResourceIds.totalIconEnd || view.getId() == ResourceIds.totalIcon) {
            // All three total icons end up hidden and cleared. The centre one is made INVISIBLE so
            // it keeps its space, and becomes GONE when totals are hidden.
            boolean useEmoji = ShelfSettings.tagIcons;
            if (view.getId() == ResourceIds.totalIcon) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            if (ShelfSettings.hideShelfTotals && view.getId() != ResourceIds.totalIconEnd) {
                view.setVisibility(View.GONE);
            }

            ((ImageEmojiView) view).setImageResource(0);

            return true;
        }
        //endregion

        //region tags/fields
        else if (view.getId() == ResourceIds.wantedCount || view.getId() == ResourceIds.wantedLabel || view.getId() == ResourceIds.wantedIcon) {
            // The tag groups pass their field number and which icon and label apply: wanted 9,
            // owned 7 and loaned 21 use the minimum icon and plain tag label; not-viewed 8 uses
            // the maximum icon and the negated label.
            return bindTagView(view.getId(), view, 9, true, ResourceIds.wantedLabel, ResourceIds.wantedIcon);
        } else if (view.getId() == ResourceIds.notViewedCount || view.getId() == ResourceIds.notViewedLabel || view.getId() == ResourceIds.notViewedIcon) {
            boolean result = bindTagView(view.getId(), view, 8, false, ResourceIds.notViewedLabel, ResourceIds.notViewedIcon);
            // With viewedNotOwned set, the count text is replaced by count_owned_not_viewed, and
            // true stops the adapter writing count_not_viewed over it.
            if (ShelfSettings.viewedNotOwned && view.getId() == ResourceIds.notViewedCount) {
                index = cursor.getColumnIndex("count_owned_not_viewed");
                long c = cursor.getLong(index);
                ((TextView) view).setText("" + c);
                result = true;
            }
            return result;
        } else if (view.getId() == ResourceIds.ownedCount || view.getId() == ResourceIds.ownedLabel || view.getId() == ResourceIds.ownedIcon) {
            return bindTagView(view.getId(), view, 7, true, ResourceIds.ownedLabel, ResourceIds.ownedIcon);
        } else if (view.getId() == ResourceIds.loanedCount || view.getId() == ResourceIds.loanedLabel || view.getId() == ResourceIds.loanedIcon) {
            return bindTagView(view.getId(), view, 21, true, ResourceIds.loanedLabel, ResourceIds.loanedIcon);
        }
        //endregion

        return false;
    }

    /**
     * In group mode a click toggles the row; otherwise it opens the shelf, using the title read
     * from the clicked cursor row.
     */
    @Override
    protected void onListItemSelected(AbsListView l, View v, int position, long id) {
        if (inMultiMode) {
            String idString = "" + id;
            toggleItem(idString);
            //or open shelf on click
        } else {
            Cursor item;
            try {
                item = (Cursor) getListAdapter().getItem(position);
                // A missing row or a failing lookup leaves the click with no effect.
                if (item == null) return;
            } catch (Exception e) {
                return;
            }
            String shelf = item.getString(item.getColumnIndex("shelf"));
            openShelf(shelf, id);
        }
    }

    /**
     * The same empty-list message is written to both the empty view and the hint view.
     */
    private void setEmptyMessage() {
        int messageId = StringIds.emptyShelves;
        LanguageStrings.setActivityText(this, android.R.id.empty, messageId, 0);
        LanguageStrings.setActivityText(this, ResourceIds.emptyHint, messageId, 0);
    }

    /**
     * Ignores null titles and titles that are empty after cleaning. An all-lowercase title is
     * normalised, while mixed case is kept as typed: "my books" is normalised, "My books" is not.
     * The shelf is then inserted through the provider and confirmed with a toast.
     */
    private void addShelfFromTitle(String title) {
        if (title == null) return;
        String shelf = TitleParser.cleanTitle(title);
        if (shelf.length() == 0) return;
        if (shelf.equals(shelf.toLowerCase())) {
            shelf = TitleParser.normalizeTitle(shelf);
        }
        ContentValues values = new ContentValues();
        values.put("_title", shelf);
        getContentResolver().insert(ShelfContentProvider.shelfUri, values);
        UiUtils.showToast(activity, LanguageStrings.getStringById(this, StringIds.shelfAdded) + " " + shelf);
    }
    //endregion

    //region actions
    private void applyToSelected(long shelfId, String shelf, String newShelf) {
        // In group mode every selected shelf is passed to renameShelf with its current name and
        // the same new value, and group mode is then left. A failing id is skipped without
        // stopping the rest.
        if (inMultiMode) {
            // Splitting ",3,,7," yields empty pieces between and around the ids, which the blank
            // check skips.
            for (String split : selectedIds.toString().split("[,]")) {
                if (StringUtil.isBlank(split)) continue;
                try {
                    long id = Long.parseLong(split);
                    String value = newShelf;
                    renameShelf(id, getShelfName(id), value);
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "");
        } else {
            renameShelf(shelfId, shelf, newShelf);
        }
    }

    /**
     * No extra work is done here after a shelf is deleted.
     */
    @Override
    protected void onShelfDeleted(long id, String shelf, String newShelf) {
    }

    /**
     * Sub-shelves go first, each looked up by title in LookupStore. Then come either every
     * selected shelf or the single given one. Each deletion that throws is skipped so the rest
     * still run.
     */
    @Override
    protected void deleteShelves(long id, String shelf, boolean resetItemShelf, ArrayList<Long> subIds) {
        if (subIds != null && subIds.size() > 0) {
            LookupStore lookups = new LookupStore(this);
            for (int i = 0; i < subIds.size(); i++) {
                try {
                    long subId = subIds.get(i);
                    String subShelf = lookups.getShelfTitle(subId);
                    DebugLog.logDebug("database", "delete sub shelf " + subId + " = " + subShelf);
                    deleteShelf(subId, subShelf, resetItemShelf);
                } catch (Exception e) {
                }
            }
        }
        if (inMultiMode) {
            for (String split : selectedIds.toString().split("[,]")) {
                if (StringUtil.isBlank(split)) continue;
                try {
                    long shelfId = Long.parseLong(split);
                    String value = getShelfName(shelfId);
                    deleteShelf(shelfId, value, resetItemShelf);
                } catch (Exception e) {
                }
            }
            setMultiMode(false, "");
        } else {
            deleteShelf(id, shelf, resetItemShelf);
        }

    }

    /**
     * The answer returns under 10204: choice 0 deletes the selected shelves' items, choice 1
     * deletes the shelves themselves.
     */
    private void confirmDeleteSelected() {
        if (inMultiMode && isSelectionEmpty()) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.nothingSelected));
            return;
        }
        String[] options = new String[]{
                LanguageStrings.getStringById(this, StringIds.deleteOptionItems),
                LanguageStrings.getStringById(this, StringIds.deleteOptionShelves)
        };

        int result = 10204;
        CopyProgress returnProgress = new CopyProgress(0L, result, "", callbackHandler);
        dialog = UiUtils.showListDialog(this,
                LanguageStrings.getStringById(this, StringIds.deleteDialogTitle),
                options,
                returnProgress);
    }

    /**
     * Outside group mode the export gets id -1 and no selection. In group mode each selected shelf
     * adds an "id,name" pair, for example "4,Comics,9,Novels".
     */
    private void exportSelected() {
        String selection;
        long selectionId = -998L;

        //form selection parameter
        if (inMultiMode) {
            StringBuilder result = new StringBuilder();
            long lastId = -998L;
            String shelf = "";
            for (String split : StringUtil.splitArray(selectedIds.toString(), ",")) {
                if (StringUtil.isBlank(split)) continue;
                try {
                    if (result.length() > 0) {
                        result.append(",");
                    }
                    lastId = Long.parseLong(split);
                    shelf = getShelfName(lastId);
                    result.append(lastId + "," + shelf);
                } catch (Exception e) {
                }
            }
            // a single shelf is passed as id and name, several as an "id,name" list
            int first = result.indexOf(",");
            int last = result.lastIndexOf(",");
            // Exactly one comma means one pair, so ",4," naming Comics is sent as id 4 and
            // "Comics". Several pairs are sent as the whole list with id -998. An empty result has
            // no comma, so it takes the list branch with an empty string.
            if (first > 0 && first == last) {
                selectionId = lastId;
                selection = shelf;
            } else {
                selection = result.toString();
            }

        } else {
            selectionId = -1L;
            selection = "";
        }
        ShelfExporter.startExportAssign(this, selection, selectionId, "");
    }

    /**
     * The answer returns under 10202, and handleResult maps choices 0 to 3 to addShelf, addItem,
     * addByScan and addBySearch in this order.
     */
    private void showAddDialog() {
        String message = LanguageStrings.getStringById(this, StringIds.addDialogTitle);
        String[] options = new String[]{
                LanguageStrings.getStringById(this, StringIds.addOptionShelf),
                LanguageStrings.getStringById(this, StringIds.addOptionItem),
                LanguageStrings.getStringById(this, StringIds.addOptionScan),
                LanguageStrings.getStringById(this, StringIds.addOptionSearch),
        };

        int result = 10202;
        CopyProgress returnProgress = new CopyProgress(0L, result, "", callbackHandler);
        dialog = UiUtils.showListDialog(this,
                message/*title*/,
                options,
                returnProgress);
    }

    /**
     * In group mode (newShelf true) a selection is required and the input starts empty; for one
     * shelf it starts with the current name. The typed text comes back under 10102, which
     * handleResult passes to applyToSelected.
     */
    private void showShelfDialog(String value, long id, boolean newShelf) {
        if (newShelf && isSelectionEmpty()) {
            UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.nothingSelected));
            return;
        }
        String title = LanguageStrings.getStringById(this, StringIds.shelfDialogTitle) + ": " + value;
        String hint = LanguageStrings.getStringById(this, StringIds.shelfDialogHint);

        //text input dialog

        int result = 10102;
        CopyProgress returnProgress = new CopyProgress(id, result, newShelf ? "" : value, callbackHandler);
        dialog = UiUtils.showTextInputDialog(this,
                3,
                false,
                title,
                hint,
                returnProgress);
    }

    /**
     * Leaves group mode first, then starts the shelf items screen with the shelf's id and title
     * under 10264, so onActivityResult reloads the list on return.
     */
    private void openShelf(String shelf, long id) {
        if (inMultiMode) {
            setMultiMode(false, "");
        }
        Intent i = new Intent(this, ShelfItems.class);
        i.putExtra("_id", id);
        i.putExtra("_title", shelf);
        startActivityForResult(i, 10264);
    }

    /**
     * The base handler gets the first chance. Unknown codes return false and any exception shows a
     * toast and returns false.
     */
    @Override
    protected boolean handleResult(final CopyProgress progress) {
        dialog = null;
        if (super.handleResult(progress)) {
            return true;
        }
        try {
            // The dialogs write their answer into resultCode; the branches below test the request code.
            progress.resultCode = progress.code;
            if (progress.resultCode == 10101) {
                addShelfFromTitle(progress.text);
                return true;
            } else if (progress.resultCode == 10102) {
                applyToSelected(progress.id, progress.title, progress.text);
                return true;
            }
            else if (progress.resultCode == 10130) {
                // The result is handed to the session tracker on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ListBaseActivity.sessionTracker.showResult(progress);
                    }
                });
                return true;
            } else if (progress.resultCode == 10147) {
                processScanText(progress.text);
                return true;
            } else if (progress.resultCode == 10183) {
                // This branch has no return, so after posting the toast it leaves the if-chain and
                // reaches the provider notification at the end.
                DebugLog.logWarning("RESTORE", "Restore called back to shelfApp");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (progress.title == null || progress.title.length() == 0) {

                                UiUtils.showToastResource(activity, StringIds.restoreComplete);
                            } else {

                                UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.restoreFailed) + ": " + progress.title);
                            }
                        } catch (Exception ee) {}
                    }
                });
            } else if (progress.resultCode == 10196) {
                showRating();
                return true;
            } else if (progress.resultCode == 10191) {
                // A negative choice leaves the setting unchanged; otherwise the new total field is
                // saved and the subtitle recomputed.
                if (progress.choice >= 0) {
                    ShelfPreferences.saveDisplayTotalField(this, progress.choice, progress);
                    updateCount();
                }
                return true;
            } else if (progress.resultCode == 10204) {
                // Item deletion gets id 0 and shelf deletion -998, each labelled with the
                // selected-shelves text.
                if (progress.choice == 0) {
                    //delete item
                    confirmDeleteItems(LanguageStrings.getStringById(this, StringIds.selectedShelves), 0L);
                }
                if (progress.choice == 1) {
                    //delete shelves
                    confirmDeleteShelves(LanguageStrings.getStringById(this, StringIds.selectedShelves), -998L);
                }
                return true;
            } else if (progress.resultCode == 10197) {
                shareText(progress.text);
                return true;
            } else if (progress.resultCode == 10202) {
                if (progress.choice == 0) {
                    addShelf();
                }
                if (progress.choice == 1) {
                    addItem();
                }
                if (progress.choice == 2) {
                    addByScan();
                }
                if (progress.choice == 3) {
                    addBySearch();
                }
                return true;
            } else if (progress.resultCode == 10265) {
                if (progress.choice == 0) {
                    exportSelected();
                } else {
                    dialog = ShelfExporter.handleAssignChoice(this, callbackHandler, progress, "", "");
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure in a branch is reported by toast.
            UiUtils.showToastResource(activity, StringIds.actionFailed);
            return false;
        }
        // Only the 10183 branch reaches this point; it notifies the provider's tables and then
        // returns true.
        try {
            ShelfContentProvider.notifyTablesFor(this);
        } catch (Exception e) {
        }
        return true;
    }

    //region context menu multiselect
    public void selectAll() {
        // Works as a toggle. The all flag starts true only when something is selected, and stays
        // true only if every row's ",id," is already present. In that case everything is cleared;
        // otherwise the selection is rebuilt from all rows. With rows 1, 2, 3 and ",1," selected,
        // the result is ",1,,2,,3,"; with all three selected, it becomes empty.
        int total = selectedIds.length();
        StringBuilder ids = new StringBuilder();
        boolean all = total > 1;
        for (int position = 0; position < cursorAdapter.getCount(); position++) {
            Cursor item = (Cursor) cursorAdapter.getItem(position);
            String part = "," + item.getString(item.getColumnIndex("_id")) + ",";
            ids.append(part);
            if (selectedIds.indexOf(part) < 0) {
                all = false;
            }
        }
        clearSelection(false);
        if (!all) {
            selectedIds.append(ids.toString());
        }
        // Rebinding redraws every checkbox from selectedIds, and the menu is rebuilt for the new
        // selection size.
        getListView2().invalidateViews();
        invalidateOptionsMenu();
    }

    /**
     * Scans the adapter's rows linearly for the id and falls back to the default shelf label when
     * no row matches.
     */
    private String getShelfName(long id) {
        for (int position = 0; position < cursorAdapter.getCount(); position++) {
            Cursor item = (Cursor) cursorAdapter.getItem(position);
            long pk = item.getLong(item.getColumnIndex("_id"));
            if (id == pk) {
                return item.getString(item.getColumnIndex("shelf"));
            }
        }
        return LanguageStrings.getStringById(this, StringIds.defaultShelf);
    }

    @Override
    protected String getSelectionKey(long id) {
        // In group mode the whole comma-wrapped list is the key; otherwise it is the single id.
        return inMultiMode ? selectedIds.toString() : ("" + id);
    }

    /**
     * Handles the group menu items. The group flag becomes showShelfDialog's newShelf argument.
     * Items not listed return false.
     */
    private boolean handleMenuItem(int id, long shelfId, String value, boolean group) {
        //no dependency on selection
        if (id == ResourceIds.menuSelectAll) {
            selectAll();
            return true;
        } else if (id == ResourceIds.menuShelf) {
            showShelfDialog(value, shelfId, group);
            return true;
        } else if (id == ResourceIds.menuDeleteItems) {
            confirmDeleteItems(value, shelfId);
            return true;
        } else if (id == ResourceIds.menuDeleteShelves) {
            confirmDeleteShelves(value, shelfId);
            return true;
        }
        else if (id == ResourceIds.menuExport) {
            exportSelected();
            return true;
        }
        //endregion
        return false;
    }

    private boolean isSingleSelection() {
        // ",," occurs only between two ids, so a non-empty selection without it holds exactly one:
        // ",5," is single, ",5,,8," is not.
        int idx = selectedIds.indexOf(",,");
        return idx < 0 && selectedIds.length() > 0;
    }

    private boolean isSelectionEmpty() {
        return selectedIds.length() == 0;
    }

    /**
     * Finds the row's checkbox and toggles through it; nothing happens if the row has none.
     */
    private void toggleMultiCheck(View v, boolean forceCheck) {
        View cb;
        {
            cb = v.findViewById(ResourceIds.multiCheck);
        }
        if (cb != null) {
            multi_clicked(cb);
        }
    }


    /**
     * Every switch clears the selection. When entering with a selection, such as the long-pressed
     * row id, that shelf is checked. The list, menu and action bar are then rebuilt for the new
     * mode.
     */
    private void setMultiMode(boolean mode, String selection) {
        inMultiMode = mode;
        clearSelection(false);
        if (mode && !StringUtil.isBlank(selection)) {
            toggleItem(selection);
        }
        getListView2().invalidateViews();
        invalidateOptionsMenu();
        refreshActionBar();
    }

    /**
     * The checkbox is looked up by the raw id before it is wrapped in commas, so selection must be
     * a plain number.
     */
    public void toggleItem(String selection) {
        View cb = checkViews.get(Long.parseLong(selection));
        selection = "," + selection + ",";
        // Single-ness is captured before the change. The menu is rebuilt when the selection was or
        // becomes single, which covers moves between none, one and several. Going from three to
        // two changes nothing visible and skips the rebuild.
        boolean multi = isSingleSelection();
        boolean active = selectedIds.indexOf(selection) >= 0;
        boolean resetMenu = false;
        if (!active) {
            selectedIds.append(selection);
            ((CompoundButton) cb).setChecked(true);
        } else {
            // Removes only the first ",id," occurrence; since ids are appended only when absent,
            // there is only one.
            StringUtil.replaceFirstInBuilder(selectedIds, selection, "");
            ((CompoundButton) cb).setChecked(false);
        }
        if (multi || isSingleSelection()) {
            resetMenu = true;
        }
        if (resetMenu) {
            invalidateOptionsMenu();
        }
    }

    private void clearSelection(boolean update) {
        // Emptying the builder is the whole of clearing; the update flag only chooses whether the
        // rows are redrawn now.
        selectedIds.setLength(0);
        if (update) getListView2().invalidateViews();
    }

    protected void rebindCursor() {
        // Re-attaches the observer on resume and, through registerObserver, recomputes the total.
        if (this.cursorAdapter != null) {
            Cursor cursor = this.cursorAdapter.getCursor();
            registerObserver(cursor);
        }
    }

    protected void unregisterCursor() {
        // Detaches the observer from the current cursor when the screen pauses.
        if (this.cursorAdapter != null){
            Cursor cursor = this.cursorAdapter.getCursor();
            unregisterObserver(cursor);
        }
    }

    protected void registerObserver(Cursor c) {
        if (c == null) return;
        try {
            // Registration failures are swallowed, but the count below is still computed.
            c.registerContentObserver(cursorObserver);
        } catch (Exception e) {
        }

        computeCount(c);
    }

    protected void unregisterObserver(Cursor c) {
        if (c == null) return;
        try {
            c.unregisterContentObserver(cursorObserver);
        } catch (Exception e) {
        }
    }

    /**
     * Without an adapter the subtitle shows 0.
     */
    protected void updateCount() {
        if (this.cursorAdapter != null)
            computeCount(this.cursorAdapter.getCursor());
        else setCountText("0");
    }

    /**
     * A setting of -1 shows 0 and stops, which setCountText turns into an empty subtitle. Field 7
     * sums count_owned, 21 count_loaned, 9 count_wanted, and 8 one of the two not-viewed columns;
     * any other value sums count_all. Only in that last case is count_wanted subtracted per row,
     * with no floor at zero. Rows of all 10 and 4 with wanted 3 and 1 give (10-3)+(4-1)=10.
     */
    protected void computeCount(Cursor c) {
        if (c == null) return;
        int total = 0;
        int columnIndex = -1;
        String countField = "count_all";
        int pref = ShelfSettings.displayTotalField;
        int missingIndex = -1;
        if (pref == -1) {
            setCountText("0");
            return;
        }
        //region deduct wanted
        boolean excludeWanted = ShelfSettings.excludeWantedTotal && ShelfSettings.columnInfo(9).enabled;
        if (excludeWanted && pref != 7 && pref != 8 && pref != 9 && pref != 21) {
            missingIndex = c.getColumnIndex("count_wanted");
        }
        //endregion
        columnIndex = c.getColumnIndex(countField);
        switch (pref) {
            case 7:
                columnIndex = c.getColumnIndex("count_owned");
                break;
            case 21:
                columnIndex = c.getColumnIndex("count_loaned");
                break;
            case 8:
                columnIndex = c.getColumnIndex(ShelfSettings.viewedNotOwned ? "count_owned_not_viewed" : "count_not_viewed");
                break;
            case 9:
                columnIndex = c.getColumnIndex("count_wanted");
                break;
        }
        for (boolean x = c.moveToFirst(); x; x = c.moveToNext()) {
            total += c.getInt(columnIndex);
            if (missingIndex >= 0) {
                total -= c.getInt(missingIndex);
            }
        }
        setCountText("" + total);
    }

    /**
     * Posted with runOnUiThread, so RefreshTask's worker thread can call it through queryShelves.
     * For setting 0 the subtitle is the bare number. A disabled field clears it. Otherwise the
     * field label is appended through a template, such as "12" followed by the tag text with {tag}
     * replaced by the field label; field 8 uses the negated template.
     */
    protected void setCountText(final String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int pref = ShelfSettings.displayTotalField;
                    String postfix = "";
                    if (pref == -1) {
                        getHeaderBar().setSubtitle("");
                        return;
                    }
                    if (pref != 0) {
                        FieldInfo f = ShelfSettings.columnInfo(pref);
                        if (!f.enabled) {
                            getHeaderBar().setSubtitle("");
                            return;
                        }
                        postfix = (pref == 8 ? LanguageStrings.getStringById(activity, StringIds.notTagLabel) : LanguageStrings.getStringById(activity, StringIds.tagLabel)).replace("{tag}", f.label).trim();
                        postfix = " " + postfix;
                    }
                    getHeaderBar().setSubtitle(s + postfix);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Runs on the refresh worker thread and requests all columns of all shelves.
     */
    protected Cursor queryShelves() {
        setCountText("0");
        return getContentResolver().query(ShelfContentProvider.shelfUri, null, null, null, null);
    }

    /**
     * Only without tag icons does the count view shrink to its text width.
     */
    private void wrapViewWidth(View view) {
        if (!ShelfSettings.tagIcons) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows either the field's icon or its text label, never both. min picks the minimum icon and
     * plain label over the maximum icon and negated label. The icon is nonzero only with tagIcons
     * on; a zero icon hides the icon view and shows the label, and a nonzero one does the reverse.
     * The count view returns false so the adapter writes its number. A disabled field or hidden
     * totals hides the view.
     */
    private boolean bindTagView(int id, View view, int index, boolean min, int viewId, int emojiId) {
        FieldInfo f = ShelfSettings.columnInfo(index);
        if (f.enabled && !ShelfSettings.hideShelfTotals) {
            view.setVisibility(View.VISIBLE);
            int icon = 0;
            if (min) {
                icon = f.minValue;
            } else {
                icon = f.maxValue;
            }
            if (!ShelfSettings.tagIcons) icon = 0;
            if (id == emojiId) {
                if (icon == 0) view.setVisibility(View.GONE);
                else ((ImageEmojiView) view).setImageResource(icon);
            } else if (id == viewId) {
                if (icon == 0) {
                    String s = LanguageStrings.getStringById(this, min ? StringIds.tagLabel : StringIds.notTagLabel);
                    s = s.replace("{tag}", f.label).trim();
                    ((TextView) view).setText(s);
                } else view.setVisibility(View.GONE);
            } else {
                wrapViewWidth(view);
                // the count text is bound by the adapter
                return false;
            }
        } else {
            view.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Stops the title bar progress of a refresh while the screen is paused.
     */
    protected void stopUpdates() {
        UiUtils.setProgressIndeterminate(this, false);
    }

    /**
     * 10196 comes from the borrower picker of the LIBOUT button: no borrower was picked, so the
     * name is asked for.
     */
    protected void showRating() {
        // Opens the loan dialog.
        showLoanDialog();
    }

    /**
     * 10197 carries the borrower picked or typed for lending; the items are then scanned out.
     */
    protected void shareText(String text) {
        applyLoanName(text);
    }

    private void loadPendingResult() {
        // The controller may replace or clear the pending item, so its return value is stored
        // back.
        m_pendingItem = ScanController.showItemDialog(this, callbackHandler, m_pendingItem);
    }

    /**
     * Drawer counts are refreshed through refreshDrawer.
     */
    private void refreshCounts() {
        updateDrawer();
    }

    private void updateDrawer() {
        refreshDrawer();
    }

    /**
     * The list is reloaded only once an adapter exists.
     */
    private void handleBackInternal() {
        applyScreenState();
        if (cursorAdapter != null) reloadList();
    }

    /**
     * Re-reads the keep-screen-on preference on each resume, since it may have changed in
     * settings, then refreshes the drawer counts and the session tracker.
     */
    private void applyScreenState() {
        if (AppPrefs.keepScreenOn) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        refreshCounts();
        ListBaseActivity.sessionTracker.refresh();
    }

    /**
     * Gives the intent the shelf URI when it arrived without data. It then builds the adapter with
     * this class as binder and enables long-press entry to group mode. Saved state is restored
     * after the adapter exists, and the first refresh starts. Any failure is logged and shown in a
     * long toast.
     */
    protected void initList() {
        DebugLog.logDebug("INIT", "start");
        try {
            Intent intent = getIntent();
            if (intent.getData() == null) {
                intent.setData(ShelfContentProvider.shelfUri);
            }
            DebugLog.logDebug("INIT SHELF", "get cursor");

            cursorAdapter = createAdapter();
            cursorAdapter.setViewBinder(this);
            setListAdapter(cursorAdapter);
            DebugLog.logDebug("INIT SHELF", "listview");
            listView.setLongClickable(true);

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                               long id) {
                    if (!inMultiMode) {
                        // A long press outside group mode enters it with that row checked.
                        // Returning true consumes the press in both modes, so no click follows it.
                        setMultiMode(true, "" + id);
                    }
                    return true;
                }

            });

            ThemeState data = this.loadThemeState();
            if (data != null) {
                this.restoreState(data);
            }
            handleIntent(getIntent());
            reloadList();
        } catch (Exception e) {
            DebugLog.logError("INIT SHELF", e.getMessage());
            UiUtils.showLongToast(this, e.getMessage());
        }
        DebugLog.logDebug("INIT SHELF", "ready");
    }

    /**
     * Only reports whether the intent is a search with a non-empty query; initList ignores the
     * result.
     */
    @Override
    protected boolean handleIntent(Intent intent) {
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            String query = intent.getStringExtra("query");
            if (query != null && query.length() > 0) {
                return true;
            }
        }
        return false;
    }

    protected void reloadList() {
        showLoading();

        // Runs on the thread-pool executor rather than the default serial one, so it does not wait
        // behind other AsyncTasks. The empty parameter array is never read.
        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    protected String getHeaderText() {
        return LanguageStrings.getStringById(this, StringIds.shelvesTitle);
    }

    /**
     * The bar is hidden when the setting is off or its inner list is missing, and the buttons are
     * rebuilt from scratch on each call. The "NONE" end caps frame the buttons, and
     * action_button_clicked ignores them. LIBIN and LIBOUT appear only when field 21 is enabled,
     * as in onPrepareOptionsMenu.
     */
    protected void refreshActionBar() {
        LinearLayout bar = (LinearLayout) findViewById(ResourceIds.actionBar);
        LinearLayout list = null;
        if (bar != null) {
            list = (LinearLayout) bar.findViewById(ResourceIds.actionBarList);
            if (!ShelfSettings.actionBar || list == null) {
                bar.setVisibility(View.GONE);
            } else {
                bar.setVisibility(View.VISIBLE);
            }
        }
        // Without the inner list there is nothing to fill.
        if (list == null) return;

        list.removeAllViews();
        String tag = "";
        tag = "NONE";
        addListRow(list, tag, StringIds.actionNone, DrawableIds.barStart, true);
        if (inMultiMode) {
            addListRow(list, "NOMULTI", StringIds.actionSingle, DrawableIds.iconSingle, true);
            addListRow(list, "DELETE", StringIds.actionDelete, DrawableIds.iconDelete, true);
            addListRow(list, "SHELF", StringIds.actionShelf, DrawableIds.iconShelf, true);
            addListRow(list, "EXPORT", StringIds.actionExport, DrawableIds.iconExport, true);
        } else {
            addListRow(list, "MULTI", StringIds.actionMulti, DrawableIds.iconMulti, true);
            addListRow(list, "ADD", StringIds.actionAdd, DrawableIds.iconAdd, true);
            addListRow(list, "SCAN", StringIds.actionScan, DrawableIds.iconScan, true);
            if (ShelfSettings.columnInfo(21).enabled) {
                addListRow(list, "LIBIN", StringIds.actionLibraryIn, DrawableIds.iconLibraryIn, true);
                addListRow(list, "LIBOUT", StringIds.actionLibraryOut, DrawableIds.iconLibraryOut, true);
            }
            addListRow(list, "FILTER", StringIds.actionFilter, DrawableIds.iconFilter, true);
            addListRow(list, "EXPORT", StringIds.actionExport, DrawableIds.iconExport, true);
            addListRow(list, "SEARCH", StringIds.actionSearch, DrawableIds.iconSearch, true);
        }
        addListRow(list, "NONE", StringIds.actionNone, DrawableIds.barEnd, true);
    }
    //endregion
}
