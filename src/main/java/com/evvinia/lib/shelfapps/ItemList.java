package com.evvinia.lib.shelfapps;

import android.os.Handler;

/**
 * Image loader of an item list. updating is set once a list lookup has been started through it.
 */
public class ItemList extends UpdateCallback {
    public boolean updating = false;

    public ItemList(int mode, Handler handler) {
        super(mode, handler);
    }
}
