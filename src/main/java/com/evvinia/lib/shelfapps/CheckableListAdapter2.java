/*
 * Lists the enabled field columns as ValueOptions keyed by their kind, each with two flags:
 * checked (included in the saved selection) and selected (toggled through the row's check icon).
 * getSelectionString writes the checked items as "kind" or "kind-", and applySelection reads that
 * form back. applySelection rebuilds the list first, then moves the checked items to the front in
 * the order given.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;

import java.util.HashMap;

public class CheckableListAdapter2 extends CheckableListAdapter {
    public boolean checkboxesVisible = true;
    /**
     * Maps item.text to the same ValueOption objects held in items, so changing one through either
     * path changes both.
     */
    private HashMap<String, ValueOption> itemIndex = new HashMap<String, ValueOption>();
	
    public CheckableListAdapter2(Context context, int fieldId) {
		super(context, fieldId);
		populate();
	}
    
    @SuppressWarnings({"unused", "unchecked"})
	private void addItem(String prompt, int id, boolean selected) {
    	ValueOption item = new ValueOption();
    	item.hint = prompt;
    	item.text = "" + id;
    	item.selected = selected;
    	item.checked = false;
    	items.add(item);
    	itemIndex.put(item.text, item);
    }
    
	private void populate() {
        items.clear();
        itemIndex.clear();
        // The -99 entry is added first, ahead of every column.
        addItem(LanguageStrings.getStringById(getContext(), StringIds.defaultItemLabel), -99, false);
        int[] indexes = ShelfSettings.columnOrder;
        for (int i=0; i<indexes.length; i++) {
        	FieldInfo sc = ShelfSettings.columnInfo(indexes[i]);
        	int kind = sc.kind;
        	if (kind > 0 && sc.enabled) {
        		int type = sc.type;
        		// field types left out of the list
        		if (type == 0 || type == 6 || type == 4 || type == 13 || type == 31 || type == 5 || type == 34)
        			continue;
        		kind = sc.kind;
        		// Only kind 6 starts out selected.
        		addItem(sc.label, kind, kind == 6);
        	}
        }
	}
	
	private void toggleItem(View v) {
		// The tag is the row position set in onBindRow; an unparsable tag becomes -1 and is
		// ignored.
		int idx = StringUtil.parseIntOr(v.getTag().toString(), -1);
		if (idx >= 0 && idx < getCount()) {
			ValueOption item = getItem(idx);
			item.selected = !item.selected;
			if (changeListener != null)
				changeListener.run();
			super.notifyDataSetChanged();
		}
	}

	@Override
	protected void onBindRow(View v, int position, boolean lastModified, ValueOption item) {
		ImageView checkBox = (ImageView) v.findViewById(ViewIds.checkImage);
		if (checkBox != null) {
			checkBox.setTag(position);
			if (!checkboxesVisible)
				checkBox.setVisibility(View.GONE);
			else {
				// The click listener is attached only when lastModified is true; the icon image is
				// refreshed on every bind.
				if (lastModified) {
					checkBox.setVisibility(View.VISIBLE);
					checkBox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							toggleItem(v);
						}
					});
				}
				if (item.selected)
					checkBox.setImageResource(DrawableIds.selectedIcon);
				else
					checkBox.setImageResource(DrawableIds.unselectedIcon);
			}
		}
	}
	
	/**
	 * For example, kind 3 checked and selected plus kind 7 checked but not selected gives "3-,7".
	 * Unchecked items are left out.
	 */
	public String getSelectionString() {
		String result = "";
		for (int i=0; i < getCount(); i++) {
			ValueOption item = getItem(i);
			if (item.checked) {
				if (result.length() != 0)
					result += ",";
				result += item.text;
				result += item.selected ? "-" : ""; 
			}
		}
		return result;
	}
	
	public void applySelection(String selection) {
		populate();
		String[] indexes = selection.split(",");
		boolean selected;
		// Walks backwards so that inserting each item at index 0 keeps the string's order. For
		// "3-,7", 7 moves to the front first, then 3 goes before it, giving 3, 7. Empty or unknown
		// entries, including a lone "-", are skipped.
		for (int i = indexes.length-1; i >= 0; i-- ) {
			String itemIndex = indexes[i];
			selected = itemIndex.endsWith("-"); //a trailing "-" marks the item as selected
			if (itemIndex.endsWith("-"))
				itemIndex = itemIndex.substring(0, itemIndex.length() - 1);
			if (indexes[i].length() > 0 && this.itemIndex.containsKey(itemIndex)) {
				ValueOption item;
				item = this.itemIndex.get(itemIndex);
				item.checked = true;
				item.selected = selected;
				this.items.remove(item);
				//make selected fields appear at the beginning of the list
				this.items.add(0, item);
			}
		}
		super.notifyDataSetChanged();
	}
}
