package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.Context;

/**
 * Duplicate lookups used while importing, under the names ImportTasks calls; the work is done by
 * ShelfDialogs.findCode.
 */
public class MediaFileUpdater {
	public static int findItemIdInt(Context context, ContentResolver cr, String code, boolean asText, int columnId, String category, ItemDatabase db) {
		return ShelfDialogs.countCodeWithDb(context, cr, code, asText, columnId, category, db);
	}

	public static long findItemId(Context context, ContentResolver cr, String code, boolean asText, int columnId, String category, boolean returnId, boolean soleItem, ItemDatabase db) {
		return ShelfDialogs.findItemId(context, cr, code, asText, columnId, category, returnId, soleItem, db);
	}
}
