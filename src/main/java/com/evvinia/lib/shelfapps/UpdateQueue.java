/*
 * Runs update requests one at a time in the background. queueUpdate and queueItem build a request,
 * put it at the head or tail of a locked list, and post a message to a handler on the main looper.
 * The handler dequeues and starts a task only while no task is busy. When a task finishes,
 * onPostExecute clears busy and posts again, which drains the list in sequence. Item requests
 * refresh the item's cursor, while other requests save through ShelfDialogs.saveCursorItem and
 * notify provider tables when something changed.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.UiUtils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class UpdateQueue {
	
	/**
	 * Marks refresh messages in arg1, and the handler ignores any message without it.
	 */
	private static int REFRESH_WHAT = 19998;
	
	/**
	 * Set when a task starts and cleared in onPostExecute. Both happen on the main thread, because
	 * runTask is reached from the handler.
	 */
	private boolean busy = false;
	public ActivityHelper callback = null;
	private ArrayList<UpdateRequest> queue = new ArrayList<UpdateRequest>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){		        	
                    // A refresh that arrives while a task is running does nothing; the running
                    // task posts its own refresh when it finishes.
                    if(msg.arg1 == REFRESH_WHAT && !busy){
                    	try{
                    		runTask(dequeue());
                    	}
                    	catch(Exception e){
                    		
                    	}
                    }
        		}
            
    };
    
	class UpdateRequest{
		Context context;
		ContentResolver resolver = null;
		ImageLoader dataSource = null;
		FieldSpec item = null;
		long timestamp = 0;
		String title = null;
		String subtitle = null;
		Uri uri = null;
		boolean forceRefresh = false;
		String label = null;
		String filePath = null;
		CopyProgress details = null;
		boolean updated = false;
		boolean notify = true;
	}
	
	class UpdateTask extends AsyncTask<UpdateRequest, Void, UpdateRequest> {
		
		private UpdateRequest request = null;
		
		@Override
		protected void onPreExecute (){

		}
		
		@Override
		protected UpdateRequest doInBackground(UpdateRequest... inputs) {
            UpdateRequest input = inputs[0];
            // Kept on the task so that onPostExecute can read the updated, label and filePath
            // values of the same request.
            request = input;
			if(request == null)
				return null;
            try{
				// A request with neither title nor subtitle returns null, so no UI work follows,
				// but the queue still advances.
				if(request.title != null || request.subtitle != null) {
					try{
						// Without notification permission the method falls through to return null
						// and nothing is saved.
						if(UiUtils.hasNotificationPermission(request.context)){
							CopyProgress details = request.details;
							if(details == null){
								details = new CopyProgress(0L, 0, request.title, null);
							}
							if(request.item != null){
								details.cursor = BookLookup.lookupCursor(request.item);
								details.refresh();
							}
							else{
								if(callback == null && request.item != null)
									callback = request.item.valueType;
								// The save result is stored in updated, and onPostExecute uses it
								// to decide whether to notify the tables.
								request.updated = ShelfDialogs.saveCursorItem(request.context, request.dataSource, request.title, request.subtitle, request.uri, request.forceRefresh, false, details, false, request.timestamp, request.notify, callback);
								BookLookup.releaseCursor(details);
							}
							return request;
						}
					}
					catch(Exception e){
						DebugLog.logDebug("ASYNC UPDATE", "queue - update error " + request.title + ", " + e.toString());
					}
				}
			}
			catch(Exception e){
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(UpdateRequest result) {
			try{
				// result is null when the request was skipped or failed, and then no toast or
				// notification is shown.
				if(request != null && result != null){
					try{
						//UI events happen on UI thread
						if(request.updated){
							DebugLog.logDebug("ASYNC UPDATE", "Update " + request.label);
							ShelfContentProvider.notifyTables(request.resolver);
							
						}
						if(request.filePath != null){
							UiUtils.showToast(request.context, request.filePath);
						}
					}
					catch(Exception e1){
						
					}
				}
			}
			catch(Exception e){
				
			}
		// Runs whatever happened above. If busy were not cleared and another refresh posted, the
		// queue would stop after this task.
		try{
			busy = false;
			postRefresh();
		}
		catch(Exception e){
			
		}
		}
	}
	
	public UpdateQueue(){
		
	}
	
	/**
	 * With top set the request goes to the head of the list, so it runs before requests queued
	 * earlier.
	 */
	private synchronized void enqueue(Context context, ImageLoader dataSource, long timestamp, String title, String subtitle, Uri uri, boolean forceRefresh, String label, String filePath, CopyProgress details, boolean notify, boolean top){
		UpdateRequest request = new UpdateRequest();
		request.title = title;
		request.subtitle = subtitle;
		request.details = details;		
		request.context = context;
		request.resolver = context.getContentResolver();
		request.dataSource = dataSource;
		request.uri = uri;
		request.label = label;
		request.filePath = filePath;
		request.forceRefresh = forceRefresh;
		request.notify = notify;
		request.timestamp = timestamp;

		if(top)
			queue.add(0, request);
		else
			queue.add(request);
	}

	private synchronized void enqueueItem(Context context, FieldSpec item, boolean top){
		UpdateRequest request = new UpdateRequest();
		request.title = item.name;
		request.subtitle = item.title;
		request.item = item;
		// An item without a valueType is given this queue's callback.
		if(item != null && item.valueType == null)
			item.valueType = callback;
		request.details = item.converter;
		request.context = context;
		// For item requests the notify flag comes from item.flagged instead of a parameter.
		request.notify = item.flagged;
		request.resolver = context.getContentResolver();
		
		if(top)
			queue.add(0, request);
		else
			queue.add(request);
	}
	
	/**
	 * Always takes from the head, so tail insertions run first-in first-out.
	 */
	private synchronized UpdateRequest dequeue(){
		if(queue.size() > 0){
			try{
				return queue.remove(0);
			}
			catch(Exception e){
				return null;
			}
		}
		else{
			return null;
		}
	}
	
	private synchronized void runTask(UpdateRequest job){
		if(job == null)
			return;
		//start task
		busy = true;
		// The serial executor together with busy means only one update runs at a time.
		new UpdateTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, job);
	}
	
	public void postRefresh(){
        // May be called from any thread, because the message is handled on the main looper.
        Message msg = new Message();
        msg.arg1 = REFRESH_WHAT;
		try{
	        handler.sendMessage(msg);
		}
		catch(Exception e){
			
		}

	}
	
	/**
	 * Only pending requests are dropped, and a task that is already running completes normally.
	 */
	public synchronized void clearQueue(){
		try{
			queue.clear();
		}
		catch(Exception e){

		}
	}
	
	//queue a update
	public void queueUpdate(Context context, ImageLoader dataSource, long timestamp, String title, String subtitle, Uri uri, boolean forceRefresh, String label, String filePath, CopyProgress details, boolean notify, boolean top){
		//create a request and push it on the queue
		enqueue(context, dataSource, timestamp, title, subtitle, uri, forceRefresh, label, filePath, details, notify, top);
		// Starts the new request at once if no task is busy; otherwise it waits for the current
		// task to finish.
		postRefresh();
	}

	public void queueItem(Context context, FieldSpec item, boolean top){
		enqueueItem(context, item, top);
		postRefresh();
	}

}
