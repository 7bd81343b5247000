package com.evvinia.lib.shelfapps;

import java.util.ArrayList;

/**
 * The locale list under the names LocalesSelect uses: the columns of ColumnOrder are the lookup
 * locales.
 */
public class LocaleUtils extends ColumnOrder {
    public static final ArrayList<Integer> locales = order;

    public static void loadLocales(String names) {
        setEnabledColumns(names);
    }

    public static void updateLocales() {
        updateWildcardIndex();
    }

    public static String getLocalesSetting() {
        return joinEnabledNames();
    }

    public static void setLocales(ArrayList<Integer> newOrder) {
        setOrder(newOrder);
    }
}
