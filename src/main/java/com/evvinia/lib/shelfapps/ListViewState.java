/*
 * Holds the mutable state of one list view as public fields that callers read and write directly.
 * The only logic is reset. Reset empties both item lists, zeroes the counters, drops the cursor
 * and grid cells, and clears needsRefresh. It keeps the title, author, sort key, uri, selection,
 * the dirty and locked flags, the requests, the database sources and the context.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.MatrixCursor;

import com.evvinia.lib.utility.CopyProgress;

import java.util.ArrayList;

//Keeps the state of a list view and its loading counters
public class ListViewState {
    public String title = null;
    public String author = "";
    public String sortKey = "";
    public String uri = null;
    public int selectedIndex = -1;

    public boolean dirty = false;
    public boolean locked = false;
    public boolean needsRefresh = false;

    public int itemCount = 0;
    public int pageCount = 0;
    public int columnCount = 0;
    public int rowIndex = 0;

    public int firstVisible = 0;

    public int selectedCount = 0;
    public int errorCount = 0;
    public int pendingCount = 0;

    public CopyProgress primaryRequest = null;
    public CopyProgress secondaryRequest = null;

    public ArrayList<ImportField> primaryItems = new ArrayList<ImportField>();
    public ArrayList<ImportField> secondaryItems = new ArrayList<ImportField>();

    /**
     * Null until a list is loaded, and set back to null by reset together with gridCells.
     */
    public MatrixCursor cursor = null;
    public String[][] gridCells = null;

    public ShelfDatabase leftSource = null;
    public ShelfDatabase rightSource = null;
    public Context appContext = null;

    public ListViewState() {
    }

    public void reset() {
        primaryItems.clear();
        secondaryItems.clear();
        rowIndex = 0;
        itemCount = 0;
        pageCount = 0;
        columnCount = 0;
        firstVisible = 0;
        errorCount = 0;
        // selectedCount is not among the counters reset clears, so a selection count survives a
        // reload.
        pendingCount = 0;
        needsRefresh = false;
        gridCells = null;
        cursor = null;
    }
}
