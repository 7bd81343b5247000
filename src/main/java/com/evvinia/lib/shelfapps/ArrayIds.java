package com.evvinia.lib.shelfapps;

/**
 * String array resource ids.
 */
public final class ArrayIds {
    public static final int viewTypes = R.array.viewTypes;
}
