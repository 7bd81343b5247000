package com.evvinia.lib.shelfapps;

/**
 * Callback run when the first IAP load finishes.
 */
class IapFirstLoadCallback implements Runnable {
    /**
     * Keeps the task so first load hands on its context and callback.
     */
    final IapRefreshTask owner;
    IapFirstLoadCallback(IapRefreshTask owner) { this.owner = owner; }
    public void run() {
        SyncHelper.onIapFirstLoad(owner.context, owner.callback);
    }
}
