package com.evvinia.lib.shelfapps;

/**
 * An item read from the local database or from the other side's list. Same record as {@link SyncEntry}.
 */
public class SyncItem extends RemoteItem {
}
