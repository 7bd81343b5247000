/*
 * A LookupStore built from a Context, whose getValueKey returns valueTextById for the given id.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

/**
 * LookupStore under another name.
 */
public class ItemIds extends LookupStore {
	public ItemIds(Context context) {
		super(context);
	}

	public String getValueKey(long valueId) {
		return valueTextById(valueId);
	}
}
