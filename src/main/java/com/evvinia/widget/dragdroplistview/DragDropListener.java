package com.evvinia.widget.dragdroplistview;

/**
 * DragNDropListener under the name some screens implement.
 */
public interface DragDropListener extends DragNDropListener {
}
