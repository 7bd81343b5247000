package com.evvinia.lib.shelfapps;

/**
 * ShelfQueries under the name the item editor calls it by.
 */
public class ColumnKeys extends ShelfQueries {
}
