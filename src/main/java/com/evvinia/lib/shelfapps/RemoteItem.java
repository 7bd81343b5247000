package com.evvinia.lib.shelfapps;

/**
 * An item received from or sent to the other device. Same record as {@link SyncEntry}.
 */
public class RemoteItem extends SyncEntry {
}
