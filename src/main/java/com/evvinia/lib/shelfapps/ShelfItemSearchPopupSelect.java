package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evvinia.lib.utility.LanguageStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks items found by a search as values of a linked-items field (extra "column_id"). Rows are
 * selected by tapping; OK returns result 10206 with the picked titles in "search_value" and the
 * column in "_id". Titles already in the field (extra "modified") are not returned again.
 */
public class ShelfItemSearchPopupSelect extends ShelfItemSearchPopup {
    private int columnId = 0;
    private List<String> existingValues = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        columnId = intent.getIntExtra("column_id", 0);
        String[] modified = intent.getStringArrayExtra("modified");
        if (modified != null) {
            existingValues.addAll(Arrays.asList(modified));
        }
        // Selection mode stays on for the whole screen.
        inMultiMode = true;
        multiLocked = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void refreshButtonBar() {
        View bar = findViewById(ResourceIds.buttonBarContainer);
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, LanguageStrings.getStringById(this, StringIds.okLabel))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST) {
            returnSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void returnSelection() {
        ArrayList<Long> idList = new ArrayList<>();
        ArrayList<String> titleList = new ArrayList<>();
        collectSelectedItems(idList, titleList, new ArrayList<String>(), new ArrayList<String>());
        List<String> values = new ArrayList<>();
        for (String title : titleList) {
            if (title != null && !existingValues.contains(title) && !values.contains(title)) {
                values.add(title);
            }
        }
        Intent data = new Intent();
        data.putExtra("search_value", values.toArray(new String[0]));
        data.putExtra("_id", columnId);
        setResult(10206, data);
        finish();
    }
}
