package com.evvinia.lib.shelfapps;

/**
 * A favourite as the shelf counts read it: type (2 filter, 3 search), the filter column
 * (-2147483647 for all shelves), its value and the shelf id. FavoriteSpec fills it.
 */
public class ConfigIds {
	public int type = 0;
	public int columnId = 0;
	public String value = "";
	public long shelfId = 0L;
}
