package com.evvinia.lib.shelfapps;

/**
 * One favourite slot: the screen (2 filter, 3 search), shelf, filter column (-2147483647 for all
 * shelves), query and random flag. The item list reads the same values as mode, filterColumn,
 * value, name and random, and the shelf counts as type and columnId; withAliases copies them.
 */
public class FavoriteSpec extends ConfigIds {
	public int slot = 0;
	public int screen = 0;
	public String shelfName = "";
	public int filterType = 0;
	public String query = "";
	public boolean randomize = false;

	public int mode = 0;
	public int filterColumn = 0;
	public String name = "";
	public boolean random = false;

	public FavoriteSpec withAliases() {
		mode = type = screen;
		filterColumn = columnId = filterType;
		value = query;
		name = shelfName;
		random = randomize;
		return this;
	}
}
