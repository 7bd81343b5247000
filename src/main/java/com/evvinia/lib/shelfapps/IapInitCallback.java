package com.evvinia.lib.shelfapps;

/**
 * Callback run when the IAP store initialization finishes.
 */
class IapInitCallback implements Runnable {
    /**
     * Keeps the task so store init hands on its context and callback.
     */
    final IapRefreshTask owner;
    IapInitCallback(IapRefreshTask owner) { this.owner = owner; }
    public void run() {
        SyncHelper.onIapInitFinished(owner.context, owner.callback);
    }
}
