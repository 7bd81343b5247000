package com.evvinia.lib.shelfapps;

/**
 * An item of a cloud sync. Same record as {@link SyncEntry}.
 */
public class ItemEntry extends SyncEntry {
}
