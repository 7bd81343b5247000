package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.os.Handler;
import android.widget.ImageView;

/**
 * Image loader of an item list. updating is set once a list lookup has been started through it.
 */
public class ItemList extends UpdateCallback {
    public boolean updating = false;

    public ItemList(int mode, Handler handler) {
        super(mode, handler);
    }

    /**
     * While updating, the covers of the items a list lookup saves are queued without taking a new
     * lookup generation, which would stop that lookup after its first item.
     */
    @Override
    public void queueImage(ContentResolver contentResolver, ImageView view, String uri, boolean populate, boolean addToNet, long bookId) {
        boolean immediate = immediateLoad;
        immediateLoad = immediate || updating;
        super.queueImage(contentResolver, view, uri, populate, addToNet, bookId);
        immediateLoad = immediate;
    }
}
