/*
 * Runnable that scheduleIndexerAttach posts with a delay; when it fires, it hands itself to the
 * activity's UI thread inside an IndexerPostedAttach. The position field carries the text color.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.widget.AbsListView;

final class IndexerDelayedAttach implements Runnable {
    final Activity activity;
    final AbsListView view;
    final int position;
    final CursorIndexer cursorIndexer;

    IndexerDelayedAttach(Activity activity, AbsListView view, int position, CursorIndexer cursorIndexer) {
        this.activity = activity;
        this.view = view;
        this.position = position;
        this.cursorIndexer = cursorIndexer;
    }

    public void run() {
        activity.runOnUiThread(new IndexerPostedAttach(this));
    }
}
