/*
 * Holds one shelf item's title, series and author word lists with its search, sort and display
 * keys. It also carries matching state: indexList starts empty, matchCount starts at 0, and
 * ignoredWords starts as an empty array.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

public class ShelfItemData {
    public List<String> titleWords;
    public List<String> seriesWords;
    public List<String> authorWords;
    public String[] ignoredWords = new String[0];
    public ArrayList<Integer> indexList = new ArrayList<Integer>();
    public int matchCount = 0;
    public String searchKey;
    public String sortKey;
    public String displayKey;

    public ShelfItemData(List<String> title, List<String> series, List<String> author, String ignored, String uKey, String sKey, String dKey) {
        titleWords = title;
        seriesWords = series;
        authorWords = author;
        searchKey = uKey;
        sortKey = sKey;
        displayKey = dKey;
    }
}
