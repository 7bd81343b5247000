/*
 * Runs on the UI thread and attaches the index selector from its IndexerDelayedAttach's fields,
 * passing position as the text color.
 */
package com.evvinia.lib.utility;

class IndexerPostedAttach implements Runnable {
    final IndexerDelayedAttach delayedAttach;

    IndexerPostedAttach(final IndexerDelayedAttach indexerdelayedattach) {
        super();
        delayedAttach = indexerdelayedattach;
    }

    public void run() {
        CursorIndexer.attachIndexSelector(delayedAttach.activity, delayedAttach.view, delayedAttach.position, delayedAttach.cursorIndexer);
    }
}
