package com.evvinia.lib.shelfapps;

/**
 * The item list of one shelf (extras _id and _title), or of every item when _id is -1.
 */
public class ShelfItems extends ShelfItemsActivity {
}
