/*
 * UI-thread follow-up to a bulk update: repeats the task's field save with item id 0 and the
 * trailing flag set to true, then tells the list adapter that its data changed.
 */
package com.evvinia.lib.shelfapps;

class BulkUpdateRefresher implements Runnable
    {
     BulkUpdateTask task;

     BulkUpdateRefresher(BulkUpdateTask task)
        {
         this.task = task;
        }

     @Override
     public void run()
        {
         BulkUpdateTask task = this.task;
         ShelfDialogs.saveItemField(task.shelfItems.activity, 0L, task.type, task.column, task.value, task.extra, true);
         task.shelfItems.cursorAdapter.notifyDataSetChanged();
        }
    }
