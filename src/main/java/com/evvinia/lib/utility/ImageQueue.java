package com.evvinia.lib.utility;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Runs image requests one at a time. Requests are queued, and a main-thread message starts the
 * next load when no task is running.
 */
public class ImageQueue {

  public boolean enabled;                                 // this must be enabled, or image loading will not start
  /**
   * Carried in arg1 rather than Message.what. processMessage ignores any message whose arg1
   * differs.
   */
  private int messageWhat = 19999;                        // arbitrary number used to mark the message as an image queue message
  private boolean busy = false;                           // indicates if a task is running
  private ArrayList<ImageRequest> queue = new ArrayList<ImageRequest>();      // queue of requests to be processed

  // create an instance of the message handler that handles the main thread
  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message input) {
      // Processing therefore always runs on the main thread, the same thread onPostExecute calls
      // onRequestComplete from.
      processMessage(input);
    }
  };


  // add another image request at the queue front (first = true), or at the queue end
  private synchronized void addRequest(ImageView view, long ownerId, String imageUrl, String cacheKey, boolean refresh, boolean allowLocal, CopyProgress info, boolean first, int width, int height) {
    ImageRequest clip = new ImageRequest();
    clip.imageView = new WeakReference<ImageView>(view);
    clip.imageUrl = imageUrl;
    clip.cacheKey = cacheKey;
    clip.refresh = refresh;
    clip.allowLocal = allowLocal;
    clip.info = info;
    clip.resolver = this.resolver;
    clip.width = width;
    clip.height = height;
    if (first) {
      // Index 0 makes this request the next one polled, ahead of earlier ones.
      queue.add(0, clip);
    } else {
      queue.add(clip);
    }
  }

  // get next item to process, remove it from the queue
  private synchronized ImageRequest pollRequest() {
    if (queue.size() > 0) {
      try {
        return queue.remove(0);
      } catch (Exception e) {
        return null;
      }
    } else {
      if (DebugLog.imageTrace) DebugLog.logDebug("IMAGE", "image queue empty");
      return null;
    }
  }

  // process the next pending queue item
  private synchronized void processRequest(ImageRequest item) {
    if (item == null) {
      return;
    } else if (busy) {
      if (DebugLog.imageTrace) DebugLog.logDebug("image","not processing - already busy");
      // A busy queue puts the item back at the end, so it loses any front position.
      queue.add(item);
    } else {
      // Set before starting so a second message does not start another task. Only
      // onRequestComplete clears it.
      busy = true;
      startLoadTask(item);
    }

  }

  // check if items in queue and task not running and trigger processing
  private void processMessage(Message message) {

    if (DebugLog.imageTrace) DebugLog.logDebug("IMAGE", "process image request "+!busy);
    // if not busy and image is queued, load it
    if (message.arg1==messageWhat && !busy) {
      try {
        ImageRequest item = pollRequest();
        processRequest(item);
      } catch (Exception e) {
        if (DebugLog.imageTrace) DebugLog.logDebug("image", "processing failed " + e.getMessage());
      }
    }
  }

  // start a task to run the download and set
  private void startLoadTask(ImageRequest item) {
    try {
      if (DebugLog.imageTrace) DebugLog.logDebug("image", "starting load task");
      ImageLoadTask task = new ImageLoadTask(this);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,item);
    } catch (Exception e) {
      DebugLog.logWarning("Image Task", "unable to start image task");
      busy = false;
    }

  }

  // send call-back on image completion
  public void onRequestComplete(ImageRequest item) {
    // Called from onPostExecute on the main thread. Clearing busy and then triggering chains on to
    // the next queued request.
    busy = false;

    // trigger next item
    triggerProcessing();
  }

  // the resolver of the latest request, which content: urls are opened with
  private ContentResolver resolver = null;

  public void loadImage(ImageView imageView, long ownerId, String imageUrl, String cacheKey, boolean refresh, boolean allowLocal, CopyProgress info, ContentResolver resolver, Boolean first, int width, int height) {
    this.resolver = resolver;

    addRequest(imageView, ownerId, imageUrl, cacheKey, refresh, allowLocal, info, first, width, height);
    triggerProcessing();

  }

  public void triggerProcessing() {

    // While disabled, requests still accumulate but no message is sent. A later trigger after
    // enabling starts them.
    if (!enabled) return;

    // mark new message as queue processing request and send it
    Message newMessage = new Message();
    newMessage.arg1 = messageWhat;
    try {
      // sendMessage returns false if the main looper is quitting. The request then stays queued.
      boolean added = handler.sendMessage(newMessage);
      if (DebugLog.imageTrace) DebugLog.logDebug("IMAGE", "check triggered "+added);
    } catch (Exception e) {
      if (DebugLog.imageTrace) DebugLog.logDebug("IMAGE", "trigger error: "+e.getMessage());
    }

  }

  public void clearQueue() {

    queue.clear();

  }
}
