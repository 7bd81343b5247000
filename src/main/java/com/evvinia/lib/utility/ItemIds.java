/*
 * Holds the resource ids of the utility strings (search, cancel and OK buttons, the no-value
 * label, item and items text) for use inside the package.
 */
package com.evvinia.lib.utility;

// string resources used by the utility classes
final class ItemIds {
    static final int searchButton = R.string.utility_search_button;
    static final int cancelButton = R.string.utility_cancel_button;
    static final int okButton = R.string.utility_ok_button;
    static final int noValueLabel = R.string.utility_no_value;
    static final int itemsText = R.string.utility_items_text;
    static final int itemText = R.string.utility_item_text;
}
