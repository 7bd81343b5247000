/*
 * Home activity that builds a column of navigation rows: five fixed screens, one row per favourite
 * slot, then share. Each tap is dispatched in action_button_clicked on the row's tag. A screen
 * either replaces this one through restartInto or is started for result 10264, and a return with
 * 10264 rebuilds the rows. On the launch that carries the firstCall extra, it runs the startup
 * tasks and then opens the configured start screen or shows the one-time first-run prompts. Dialog
 * answers return as CopyProgress codes through handleResult, and purchase and scan results are
 * routed in onActivityResult.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import app.drawer.ListDrawerActivity;

import java.util.ArrayList;

/**
 * Home screen, opened by the start screen once its checks are done. It lists the main screens and
 * the favourites, and runs the process-wide startup work of AppState.
 */
public class ShelfAppHome extends AppState {

    /** initialiseCommon runs once per process, on the first home shown. */
    private static boolean commonStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // listMode and screenName are set before super.onCreate, so they are already in place
        // while the base class's onCreate runs.
        listMode = true;
        screenName = "screen-home";
        super.onCreate(savedInstanceState);
        // restartClass is a static field of ListDrawerActivity shared by all activities, and it is
        // pointed back at this screen on every create.
        ListDrawerActivity.restartClass = ShelfAppHome.class;
        setContentView(R.layout.shelf_hub);
        setupDrawer(ResourceIds.drawer, false);
        selectItem(ResourceIds.navHome, false);
        setTitle(LanguageStrings.getStringById(this, R.string.home_title));
        // setContentView has already run, so buildRows can find hubRows.
        refreshContent();

        // The flag is static and set before posting, so a home created again before the runnable
        // runs posts nothing more. The flag stays set for the life of the process.
        if (!commonStarted) {
            commonStarted = true;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    initialiseCommon(activity);
                }
            });
        }

        // The start screen marks its launch, so the once-a-launch work is not repeated when the
        // home is opened again from the drawer.
        Intent intent = getIntent();
        // Calling equals on the literal also handles a missing extra, since getStringExtra then
        // returns null.
        if ("1".equals(intent.getStringExtra("firstCall"))) {
            intent.removeExtra("firstCall");
            postStartupTasks();
            // The first-run prompts appear only when no other screen was opened.
            if (!openStartScreen())
                offerFirstRun();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // scheduleChecks runs after the base resume, on every return to this screen.
        scheduleChecks();
    }

    /** Information (about, help, privacy, support) and settings; ActivityBase handles the picks. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.home_options, menu);
        return true;
    }

    @Override
    protected void refreshContent() {
        // Goes through runOnUiThread, so the refresh hooks below can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buildRows();
            }
        });
    }

    /**
     * Returns without doing anything until the layout holding hubRows is set. Clearing first keeps
     * repeated refreshes from adding rows twice.
     */
    private void buildRows() {
        LinearLayout nav = (LinearLayout) findViewById(R.id.hubRows);
        if (nav == null)
            return;
        nav.removeAllViews();
        addListRow(nav, "shelves", R.string.home_shelves, android.R.drawable.ic_menu_agenda, true);
        addListRow(nav, "items", R.string.home_items, android.R.drawable.ic_menu_sort_by_size, true);
        addListRow(nav, "search", R.string.home_search, android.R.drawable.ic_menu_search, true);
        addListRow(nav, "scan", R.string.home_scan, android.R.drawable.ic_menu_camera, true);
        addListRow(nav, "add", R.string.home_add, android.R.drawable.ic_menu_add, true);
        // A row is added for every slot, with show as its visibility flag. Slots 4 and 5 also need
        // displayFavourites2 and displayFavourites3; for example, slot 4 with screen 2 and
        // displayFavourites2 off is added with show false.
        for (int slot = 0; slot < ShelfSettings.favourites.length; slot++) {
            FavoriteSpec favourite = ShelfSettings.getFavouriteSlot(slot);
            boolean show = favourite.screen != 0;
            if (slot == 4) show = show && ShelfSettings.displayFavourites2;
            if (slot == 5) show = show && ShelfSettings.displayFavourites3;
            addListRow(nav, "favourite" + slot, R.string.home_favourite, android.R.drawable.btn_star_big_on, show);
            String label = favouriteLabel(favourite);
            View row = nav.findViewWithTag("favourite" + slot);
            // The default home_favourite text is replaced only for a shown row with a non-empty
            // label, and only when a view with that tag is found.
            if (show && label.length() > 0 && row != null)
                ((TextView) row.findViewById(ResourceIds.rowText)).setText(label);
        }
        addListRow(nav, "share", R.string.home_share, android.R.drawable.ic_menu_share, true);
    }

    /**
     * Screen 1 gives the shelves title. Screen 3, or any favourite whose query is not blank, gives
     * the query. Otherwise the shelf name is used, so screen 2 with query "x" shows "x".
     */
    private String favouriteLabel(FavoriteSpec favourite) {
        if (favourite.screen == 1)
            return LanguageStrings.getStringById(this, R.string.home_shelves);
        if (favourite.screen == 3 || !StringUtil.isBlank(favourite.query))
            return favourite.query;
        return favourite.shelfName;
    }

    /**
     * The fixed actions are matched ignoring case, but the favourite prefix is case-sensitive.
     * Unknown tags do nothing. For "favourite4", the text after the nine-letter prefix, "4", is
     * parsed with default 0.
     */
    public void action_button_clicked(View view) {
        Object tag = view.getTag();
        if (tag == null)
            return;
        String action = tag.toString();
        DebugLog.logDebug("home", "action " + action);
        if (action.equalsIgnoreCase("shelves")) {
            restartInto(this, ShelfList.class);
        } else if (action.equalsIgnoreCase("items")) {
            // Id -1 with the home_items title opens the items screen without a particular shelf.
            openShelf(-1L, LanguageStrings.getStringById(this, R.string.home_items));
        } else if (action.equalsIgnoreCase("search")) {
            restartInto(this, ShelfItemSearch.class);
        } else if (action.equalsIgnoreCase("scan")) {
            // 10105 is also one of the request codes that onActivityResult hands to
            // ScanController.
            sendRequest(10105);
        } else if (action.equalsIgnoreCase("add")) {
            openNewItemEditor();
        } else if (action.equalsIgnoreCase("share")) {
            restartInto(this, ShelfShare.class);
        } else if (action.startsWith("favourite")) {
            openFavourite(StringUtil.parseIntOr(action.substring(9), 0));
        }
    }

    /**
     * The shelf id goes in as a long under "_id". Using request code 10264 makes the rows rebuild
     * on return.
     */
    private void openShelf(long shelfId, String shelfName) {
        Intent intent = new Intent(this, ShelfItems.class);
        intent.putExtra("_id", shelfId);
        intent.putExtra("_title", shelfName);
        startActivityForResult(intent, 10264);
    }

    /**
     * Screen 1 is the shelf list, 2 the items of a shelf (filtered when a filter column is kept)
     * and 3 a search.
     */
    private void openFavourite(int slot) {
        // A screen value other than 1, 2 or 3 does nothing. Slot numbers come from
        // action_button_clicked or openStartScreen.
        FavoriteSpec favourite = ShelfSettings.getFavouriteSlot(slot);
        if (favourite.screen == 1) {
            restartInto(this, ShelfList.class);
        } else if (favourite.screen == 3) {
            Intent intent = new Intent(this, ShelfItemSearch.class);
            intent.putExtra("query", favourite.query);
            startActivityForResult(intent, 10264);
        } else if (favourite.screen == 2) {
            if (favourite.filterType != 0)
                ShelfDialogs.launchFilter(this, favourite.filterType, favourite.shelfId, favourite.shelfName, null, favourite.query, 0);
            else
                openShelf(favourite.shelfId, favourite.shelfName);
        }
    }

    /**
     * The start screen setting: 1 opens the shelf list, 2 the first favourite. True when another
     * screen was opened.
     */
    private boolean openStartScreen() {
        // Setting 2 with an empty first slot (screen 0) falls through to false, so the first-run
        // prompts still run. Setting 2 returns true for any non-zero screen, even one
        // openFavourite ignores.
        if (ShelfSettings.autostartScreen == 1) {
            restartInto(this, ShelfList.class);
            return true;
        }
        if (ShelfSettings.autostartScreen == 2 && ShelfSettings.getFavouriteSlot(0).screen != 0) {
            openFavourite(0);
            return true;
        }
        return false;
    }

    /**
     * Asked once per install: with notifications off the user is asked to turn them on (10332),
     * otherwise a user not signed in is offered to sign in and restore the latest cloud copy
     * (10300). Both lead to AppState's auto restore.
     */
    private void offerFirstRun() {
        // The flag is written before anything is shown, so the prompts appear at most once, even
        // if the user leaves without answering.
        if (AppPrefs.getIntPref(this, "pref_not_ask_home_restore") == 1)
            return;
        AppPrefs.putIntPref(this, "pref_not_ask_home_restore", 1);
        if (!UiUtils.isNotificationsEnabled(this)) {
            // handleResult here does not match 10332, so that answer goes to AppState's
            // handleResult. Returning right after means sign-in is not offered on the same launch.
            dialog = UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, R.string.home_notify_title),
                    LanguageStrings.getStringById(this, R.string.home_notify_message), new CopyProgress(0L, 10332, "", callbackHandler));
            return;
        }
        // With cloud sync off or the user already signed in, nothing more is offered.
        if (!ShelfSettings.cloudSyncEnabled || FirebaseAccountHelper.isSignedIn())
            return;
        // When showSignInPrompt returns true, the sign-in screen is started at once, with no
        // dialog answer first.
        if (FirebaseAccountHelper.showSignInPrompt(this, new CopyProgress(0L, 10300, "", callbackHandler), -1, true))
            startActivityForResult(FirebaseAccountHelper.buildSignInIntent(), 10300);
    }

    @Override
    protected boolean handleResult(CopyProgress cp) {
        // Code 10300 is always consumed, with true returned even for status 3 or any other status.
        // A null cp, or any other code, goes to the base class.
        if (cp != null && cp.code == 10300) {
            // Sign-in prompt: 3 skips, the other answers go on to the sign-in screen.
            if (cp.status == 1 || cp.status == 2 || cp.status == 4)
                startActivityForResult(FirebaseAccountHelper.buildSignInIntent(), 10300);
            return true;
        }
        return super.handleResult(cp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The base class sees every result first, and the cases below only add to that.
        super.onActivityResult(requestCode, resultCode, intent);
        // Back from the purchase screen: receipts are read again and arrive as 10308.
        if (requestCode == 10104)
            SyncHelper.refreshIapAsync(this, true, StringUtil.makeTaskRunnable(callbackHandler, 10308));
        else if (requestCode == 10264)
            refreshContent();
        else if (requestCode == 10105 || requestCode == 10326 || requestCode == 10327 || requestCode == 10328)
            m_pendingItem = ScanController.handleRequestResult(this, callbackHandler, requestCode, resultCode, intent);
    }

    /**
     * Both refresh hooks just rebuild the rows on the UI thread.
     */
    @Override
    protected void refreshShelfData() {
        refreshContent();
    }

    @Override
    protected void onRefreshData() {
        refreshContent();
    }

    @Override
    protected void onShelfRemovalChosen(long p_id, String p_title, boolean p_permanent, ArrayList<Long> p_shelfIds) {
        // The rows are rebuilt right after the deletion.
        deleteShelf(p_id, p_title, p_permanent);
        refreshContent();
    }

    @Override
    protected void onShelfRenamed(long p_id, String p_oldTitle, String p_newTitle) {
        // Passes the new title with an empty string as the second argument; the old title is not
        // passed on.
        updateItemCode(p_id, "", p_newTitle, true);
    }

    @Override
    protected String shelfNameFor(long p_id) {
        // No lookup is made; the id becomes decimal text, so 42 gives "42".
        return "" + p_id;
    }

    @Override
    protected String currentFilterText() {
        // Empty text, because the home screen has no filter.
        return "";
    }
}
