package com.evvinia.lib.shelfapps;

import java.util.Comparator;
import java.util.List;

/**
 * Orders positions by the text stored at them in a list, ignoring case. Null texts sort first.
 */
public class IndexComparator implements Comparator<Integer> {
    private final List<String> list;

    public IndexComparator(List<String> list) {
        this.list = list;
    }

    @Override
    public int compare(Integer a, Integer b) {
        String first = list.get(a);
        String second = list.get(b);
        if (first == null) {
            return second == null ? 0 : -1;
        }
        if (second == null) {
            return 1;
        }
        return first.compareToIgnoreCase(second);
    }
}
