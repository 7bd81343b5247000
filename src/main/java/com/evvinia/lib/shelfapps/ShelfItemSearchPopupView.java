package com.evvinia.lib.shelfapps;

import android.os.Bundle;

/**
 * The items holding one value (extra "query") in one column (extra "_id").
 */
public class ShelfItemSearchPopupView extends ShelfItemSearchPopup {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        searchColumn = getIntent().getIntExtra("_id", 0);
        super.onCreate(savedInstanceState);
    }
}
