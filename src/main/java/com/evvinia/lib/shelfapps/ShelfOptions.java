package com.evvinia.lib.shelfapps;

public class ShelfOptions {
    public String title = "";
    public int code = -2;
    // The names the settings use for them: the shelf's sort list and its view mode.
    public String sortKey = "";
    public int viewMode = -2;

    /**
     * The id is not stored; title and code keep their defaults.
     */
    public ShelfOptions(long id) {
    }
}
