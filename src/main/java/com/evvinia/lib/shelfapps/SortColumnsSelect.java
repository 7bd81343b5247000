package com.evvinia.lib.shelfapps;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;

import app.drawer.ThemeState;

import com.evvinia.lib.utility.LanguageStrings;

/**
 * Custom sort order of one shelf (extras "shelf" and "shelf_id"). Checked fields sort in the order
 * they were checked and move to the top; a row's arrow image marks it descending. Every change is
 * saved at once, for example "3-,7".
 */
public class SortColumnsSelect extends ActivityBase {
    private long shelfId = -3L;
    protected CheckableListAdapter2 adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shelfId = getIntent().getLongExtra("shelf_id", -3L);
        String shelfName = getIntent().getStringExtra("shelf");
        String title = LanguageStrings.getStringById(this, StringIds.sortCustom);
        if (shelfName != null && shelfName.length() > 0) {
            title += ": " + shelfName;
        }
        setTitle(title);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        adapter = new CheckableListAdapter2(this, LayoutIds.sort_columns_row);
        adapter.changeListener = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveOrder();
                    }
                });
            }
        };
        ThemeState state = loadThemeState();
        adapter.applySelection(state != null ? (String) state.payload : ShelfSettings.shelfSortCustom(shelfId));
        setListAdapter(adapter);
    }

    /**
     * Saves the checked fields and reapplies them, so a newly checked field joins the top group.
     */
    private void saveOrder() {
        String order = adapter.getSelectionString();
        ShelfSettings.setSortForShelf(this, shelfId, order);
        adapter.applySelection(order);
    }

    @Override
    public Object saveState() {
        ThemeState state = new ThemeState();
        state.payload = adapter.getSelectionString();
        return state;
    }

    @Override
    protected void onListItemSelected(AbsListView listView, View view, int position, long id) {
        adapter.setItemChecked(position, (CompoundButton) view.findViewById(ResourceIds.checkBox), true);
    }
}
