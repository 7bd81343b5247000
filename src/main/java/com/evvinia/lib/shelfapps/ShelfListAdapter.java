/*
 * Lists the enabled fields from ShelfSettings' field order as reorderable rows with their check
 * buttons hidden. Each row's text is the field kind. Kinds 3, 4, 5, 6, 20 and 22 collapse into one
 * "other fields" row that carries the first such kind met. getOrderedIds writes the current order
 * as comma-separated kinds. applyOrder rebuilds the list and moves the listed kinds to the front
 * in that order.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import java.util.HashMap;

import com.evvinia.lib.utility.LanguageStrings;

public class ShelfListAdapter extends CheckableListAdapter {

    private HashMap<String, ValueOption> itemsById = new HashMap<String, ValueOption>();

    public ShelfListAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        // The ArrayAdapter constructor has already stored the context, so getContext is usable
        // here.
        reloadShelves();
    }

    private void addItem(String label, int id) {
        ValueOption item = new ValueOption();
        item.hint = label;
        item.text = "" + id;
        item.checked = true;
        this.items.add(item);
        itemsById.put(item.text, item);
    }

    private void reloadShelves() {
        items.clear();
        itemsById.clear();

        String[] otherIds = ShelfSettings.getFieldOrder(super.getContext());
        boolean addedAdditional = false;
        for (int index = 0; index < otherIds.length; index++) {
            int id = Integer.parseInt(otherIds[index]);
            FieldInfo field = ShelfSettings.columnInfo(id);
            // Fields with kind 0 or below, or disabled fields, get no row.
            if (field.kind <= 0 || !field.enabled)
                continue;
            String hint = field.label;
            // these fields share a single combined entry
            if (field.kind == 5
                || field.kind == 3
                || field.kind == 4
                || field.kind == 20
                || field.kind == 22
                || field.kind == 6) {
                if (addedAdditional) {
                    continue;
                } else {
                    addedAdditional = true;
                    hint = LanguageStrings.getStringById(super.getContext(), StringIds.otherFieldsLabel);
                }
            }
            addItem(hint, field.kind);
        }
    }

    @Override
    protected void onBindRow(View view, int position, boolean bindViews, ValueOption item) {
        CompoundButton button = (CompoundButton) view.findViewById(ResourceIds.checkBox);
        button.setVisibility(View.GONE);
    }

    public String getOrderedIds() {
        String order = "";
        for (int i = 0; i < getCount(); i++) {
            ValueOption option = getItem(i);
            if (order.length() != 0)
                order += ",";
            order += option.text;
        }
        return order;
    }

    public void applyOrder(String order) {
        reloadShelves();
        String[] ids = order.split(",");
        // Walking backwards and moving each id to the front leaves them in the given order.
        // Example: "15,2" moves 2 and then 15 to the front, giving [15, 2, ...]. Unknown ids are
        // ignored, and unlisted rows follow in their reload order.
        for (int i = ids.length - 1; i >= 0; i--) {
            String id = ids[i];
            if (ids[i].length() <= 0)
                continue;

            if (itemsById.containsKey(id)) {
                ValueOption item = itemsById.get(id);
                item.checked = true;
                items.remove(item);
                items.add(0, item);
            }
        }
        super.notifyDataSetChanged();
    }
}
