package com.evvinia.widget.dragdroplistview;

import android.view.View;
import android.widget.ListView;

/**
 * Drag events of a DragNDropListView. onDrop gets the moved entry of the drag values, or null
 * when none were set.
 */
public interface DragNDropListener {
    void onDrag(int from, int to, ListView listView);

    void onStartDrag(View itemView);

    void onStopDrag(View itemView);

    void onDrop(int from, int to, Object data);
}
