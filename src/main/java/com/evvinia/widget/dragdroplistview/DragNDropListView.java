/*
 * Lets a user reorder rows by dragging a row's handle view. onInterceptTouchEvent claims an
 * ACTION_DOWN that lands on a visible handle, and startDrag records the start position and dims
 * the row. onTouchEvent then follows the row under the finger and reports each change. stopDrag,
 * on ACTION_UP or ACTION_CANCEL, restores the row and, only for a drop onto another position,
 * moves the entry, refreshes a BaseAdapter and calls onDrop. dragFrom equal to INVALID_POSITION
 * means no drag is running.
 */
package com.evvinia.widget.dragdroplistview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * ListView whose rows are dragged by their handle view (useHandle/handleId, also named
 * dragHandleEnabled/dragHandleId) to another position. A drop moves the entry in the list given to
 * setDragValues, refreshes the adapter and tells the listener.
 */
public class DragNDropListView<T> extends ListView {
    public boolean useHandle = false;
    public int handleId = 0;
    public boolean dragHandleEnabled = false;
    public int dragHandleId = 0;

    private DragNDropListener listener = null;
    private List<T> values = null;
    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private View dragView = null;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragListener(DragNDropListener listener) {
        this.listener = listener;
    }

    public void setDragValues(List<T> values) {
        this.values = values;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the gesture from the child views, so the following MOVE and UP
        // events reach onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only y matters; x is fixed to the middle of the list, so a finger drifting
                // sideways still finds a row.
                int position = pointToPosition(getWidth() / 2, (int) ev.getY());
                // A move over a gap or over the same row reports nothing; moving from row 2 onto
                // row 3 calls onDrag(2, 3, this) and then sets dragTo to 3.
                if (position != INVALID_POSITION && position != dragTo) {
                    if (listener != null) {
                        listener.onDrag(dragTo, position, this);
                    }
                    dragTo = position;
                }
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A drag starts only on the handle of a row, so taps elsewhere stay normal clicks.
     */
    private boolean startDrag(int x, int y) {
        int id = handleId != 0 ? handleId : dragHandleId;
        if (!(useHandle || dragHandleEnabled) || id == 0) {
            return false;
        }
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        // pointToPosition gives an adapter position, while getChildAt counts from the first
        // visible row, hence the subtraction.
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(id);
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        // The drawing rect is in the handle's own coordinates; offsetting it puts it in the list's
        // coordinates, which x and y use.
        offsetDescendantRectToMyCoords(handle, hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        dragFrom = position;
        dragTo = position;
        dragView = row;
        row.setAlpha(0.5f);
        if (listener != null) {
            listener.onStartDrag(row);
        }
        return true;
    }

    private void stopDrag(boolean drop) {
        View row = dragView;
        int from = dragFrom;
        int to = dragTo;
        dragView = null;
        dragFrom = INVALID_POSITION;
        dragTo = INVALID_POSITION;
        if (row != null) {
            row.setAlpha(1f);
        }
        if (listener != null) {
            listener.onStopDrag(row);
        }
        if (!drop || from == to) {
            return;
        }
        T moved = null;
        // Both positions must lie inside the list, or it is left as is and onDrop gets null. With
        // from 1 and to 3, the entry at 1 is removed and inserted at 3, so the old entries 2 and 3
        // move up by one.
        if (values != null && from < values.size() && to < values.size()) {
            moved = values.remove(from);
            values.add(to, moved);
        }
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onDrop(from, to, moved);
        }
    }
}
