/*
 * Background job that writes one field value to each item id in a list, with one saveItemField
 * call per id and the trailing flag false, and then posts a BulkUpdateRefresher to the UI thread
 * for the closing save and list refresh. Any exception stops the loop, skips the refresh and
 * stores its message in the progress object; finish is called in both cases.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;

import java.util.List;

class BulkUpdateTask implements Runnable
    {
     ShelfItemsActivity shelfItems;
     /**
      * Raw list; each element must be a Long, because run casts it before saving.
      */
     List ids;
     int column;
     String value;
     CopyProgress progress;
     int type;
     String extra;
     
     BulkUpdateTask(ShelfItemsActivity shelfItems, List ids, int column, String value, int type, String extra, CopyProgress progress)
        {
         this.shelfItems = shelfItems;
         this.ids = ids;
         this.column = column;
         this.value = value;
         this.type = type;
         this.extra = extra;
         this.progress = progress;
        }
     @Override
     public void run()
        {
         try
            {
             for(int i = 0, size = ids.size(); i < size; i++)
                {                  
                 DebugLog.logDebug("BULK UPDATE", "update #" + ids.get(i) + "  " + column + "=" + value);
                 ShelfDialogs.saveItemField(shelfItems.activity, (Long)ids.get(i), type, column, value, extra, false);
                }
             shelfItems.runOnUiThread(new BulkUpdateRefresher(this));
            } catch (Exception e) { progress.errorMessage = e.getMessage(); }
         progress.finish();
        }
}
