package com.evvinia.lib.shelfapps;

/**
 * The template token clean-up of ShelfDatabaseManager under another name.
 */
public class QueryFormatter {
	public static String removeTemplateTokens(String sql) {
		return ShelfDatabaseManager.removeTemplateTokens(sql);
	}
}
