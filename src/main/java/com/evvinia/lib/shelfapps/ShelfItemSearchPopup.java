package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import app.drawer.ThemeState;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.UiUtils;

/**
 * Item list of a text search (extra "query") over every searchable column, or over searchColumn
 * when it is set. Without a query the search text is asked for first. A standalone search is a
 * drawer screen of its own; otherwise it is opened on top of the calling screen.
 */
public class ShelfItemSearchPopup extends ShelfItemsActivity {
    protected boolean standalone = false;
    protected String searchQuery = "";
    protected int searchColumn = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Shelf -2 and list type 2 mark a search list: intent extras name no shelf and the scan,
        // filter and search buttons are left out.
        m_currentShelfId = -2L;
        m_shelfMode = 2;
        listMode = standalone;
        screenName = standalone ? "screen-search" : "screen-search-popup";
        super.onCreate(savedInstanceState);
        if (standalone) {
            setupDrawer(ResourceIds.drawer, false);
        }
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        String query = intent.getStringExtra("query");
        if (query == null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        if (query != null) {
            searchQuery = query.trim();
        }
        updateTitle();
        if (searchQuery.length() == 0) {
            askSearchText();
        } else if (cursorAdapter != null) {
            startRefresh(true);
        }
        return false;
    }

    protected void askSearchText() {
        dialog = UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.searchTitle),
                LanguageStrings.getStringById(this, StringIds.searchMessage),
                new CopyProgress(0L, 10334, searchQuery, callbackHandler));
    }

    @Override
    protected boolean handleResult(CopyProgress progress) {
        if (progress != null && progress.code == 10334) {
            dialog = null;
            String text = progress.text == null ? "" : progress.text.trim();
            if (text.length() > 0) {
                searchQuery = text;
                updateTitle();
                startRefresh(true);
            } else if (searchQuery.length() == 0 && !standalone) {
                finish();
            }
            return true;
        }
        return super.handleResult(progress);
    }

    @Override
    protected void updateTitle() {
        setTitle(searchQuery.length() > 0 ? searchQuery : LanguageStrings.getStringById(this, StringIds.actionSearch));
    }

    /**
     * "??<column>" with the text as the only argument; column 0 searches every searchable column.
     */
    @Override
    protected Cursor queryItems() {
        setSubtitle("0");
        if (searchQuery.length() == 0) {
            return null;
        }
        return getContentResolver().query(ShelfContentProvider.itemUri, null, "??" + searchColumn,
                new String[]{searchQuery}, null);
    }

    @Override
    public Object saveInstanceState() {
        ThemeState state = (ThemeState) super.saveInstanceState();
        if (state == null) {
            state = new ThemeState();
        }
        state.extras.put("searchQuery", searchQuery);
        return state;
    }

    @Override
    protected void restoreState(ThemeState state) {
        super.restoreState(state);
        Object query = state.extras.get("searchQuery");
        if (query != null) {
            searchQuery = query.toString();
        }
        updateTitle();
    }
}
