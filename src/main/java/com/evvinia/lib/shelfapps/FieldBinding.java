package com.evvinia.lib.shelfapps;

import android.view.View;

/**
 * Links an editor view to its field id and row index. RowManager renumbers index when rows are
 * removed.
 */
public class FieldBinding {
    public View view;
    public int fieldId;
    public int index;

    public FieldBinding(View view, int fieldId, int index) {
        this.view = view;
        this.fieldId = fieldId;
        this.index = index;
    }
}
