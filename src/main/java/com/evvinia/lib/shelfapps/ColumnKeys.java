package com.evvinia.lib.shelfapps;

/**
 * ShelfQueries under another name, with the short names the item editor calls the result keys by.
 */
public class ColumnKeys extends ShelfQueries {
	public static String G0(int columnId, int columnIndex) {
		return resultColumnAlias(columnId, columnIndex);
	}

	public static String I0(int columnId, int columnIndex) {
		return resultNumAlias(columnId, columnIndex);
	}
}
