/*
 * Adapter listing the columns held in ColumnOrder, loaded at construction, with every position
 * after the wildcard column shown as disabled.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

public class ItemAdapter extends CheckableListAdapter {

    public ItemAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        ColumnOrder.loadColumns(context);
    }

    @Override
    public boolean isPositionDisabled(int position) {
        // With no wildcard (index below 0) nothing is disabled.
        return ((ColumnOrder.wildcardIndex >= 0) && (position > ColumnOrder.wildcardIndex));
    }

    @Override
    public ValueOption getItem(int position) {
        return ColumnOrder.getColumn(position);
    }

    @Override
    public int getCount() {
        return ColumnOrder.order.size();
    }


}
