package com.evvinia.lib.utility;

/**
 * Performs the attach on the UI thread with the captured arguments.
 */
class IndexerPostedAttach implements Runnable {
    final IndexerDelayedAttach r;

    IndexerPostedAttach(final IndexerDelayedAttach indexerdelayedattach) {
        super();
        r = indexerdelayedattach;
    }

    public void run() {
        CursorIndexer.attachIndexSelector(r.activity, r.view, r.position, r.cursorIndexer);
    }
}
