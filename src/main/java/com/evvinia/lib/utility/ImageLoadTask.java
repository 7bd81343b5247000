/*
 * Loads the image for one ImageRequest on a pool thread, then applies it on the main thread if the
 * target view still wants it. doInBackground uses the view's tag to skip stale requests and stores
 * the drawable in the request's CopyProgress. onPostExecute sets it on the view, reports, and
 * always calls the owning queue's onRequestComplete so the next request can start. The
 * currentRequest field carries the request between the two phases.
 */
package com.evvinia.lib.utility;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

// task used to download images
public class ImageLoadTask extends AsyncTask<ImageRequest, Void, CopyProgress> {

  private final ImageQueue queue;
  /**
   * Set in doInBackground and read in onPostExecute.
   */
  private ImageRequest currentRequest = null;

  public ImageLoadTask(ImageQueue queue) {
    this.queue = queue;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected CopyProgress doInBackground(ImageRequest... params) {

    String imageRefLog = "??";

    // will have only one item
    currentRequest = params[0];
    // Returning null skips the view update and report, but onPostExecute still notifies the queue.
    if (currentRequest == null) return null;

    // prepare return object
    String refForLogging = "??";
    CopyProgress copyProgress = null;

    try {
      copyProgress = currentRequest.info;
      // Gives the loaded result somewhere to go when the caller supplied no progress object.
      if (copyProgress==null) copyProgress = new CopyProgress(0L, 0, null, null);
      imageRefLog = "" + copyProgress.id;

      // check if image still needed (could be reassigned), if not cancel
      // also check if view or info objects are still valid
      WeakReference<ImageView> imageViewRef = currentRequest.imageView;
      ImageView imageView = null;
      if (imageViewRef != null) imageView = imageViewRef.get();
      Object tagObject;
      if (imageView != null && (tagObject = imageView.getTag()) != null) {
        refForLogging = tagObject.toString();
      }
      // With info present, a vanished view still loads so the info object gets its result.
      if (imageView == null && currentRequest.info == null) {
        DebugLog.logDebug("image", "not loading - image " + copyProgress.id + ", missing view+info");
        return copyProgress;
      }

      // check if image view tag starts or contains the uri - no download if it fails
      if (!refForLogging.equalsIgnoreCase("??")) {
        // check before starting download if its already set
        if (refForLogging.startsWith("<") || refForLogging.startsWith(">")) {
          // A "<id" tag marks the view as already loaded, so it is skipped unless ImageLoader
          // still lists the id as recent. A ">id" tag falls through and loads.
          if (refForLogging.startsWith("<") && !ImageLoader.isRecentId(copyProgress.id)) {
            if (DebugLog.imageTrace) DebugLog.logDebug("image", "queue - not loading - image " + copyProgress.id + ", loaded as " + refForLogging);
            return copyProgress;
          }
        } else if (!refForLogging.equals(currentRequest.imageUrl)) {
          DebugLog.logError("image", "queue - not loading (tag vs uri) " + imageRefLog +", " + refForLogging + ", " + currentRequest.imageUrl);
          if (currentRequest.info==null) return copyProgress;
        }
      }

      // compute base name
      if (currentRequest.cacheKey==null) currentRequest.cacheKey = FileHelper.baseName(currentRequest.imageUrl);

      copyProgress.detail = null;
      copyProgress.result = ImageLoader.loadImage(currentRequest.imageUrl, currentRequest.cacheKey, currentRequest.refresh, currentRequest.allowLocal, currentRequest.resolver, currentRequest.width, currentRequest.height, false);
      return copyProgress;

    } catch (Exception e) {
      try {
        DebugLog.logError("image", "queue - load error " + imageRefLog + ", " + refForLogging + ", " + e.getMessage());
      } catch (Exception e2) {
        DebugLog.logError("image", "queue - not loaded (general error) " + imageRefLog + ", " + refForLogging + ", " + e2.getMessage());
      }
    }

    // Reached only after an exception, so nothing is reported, though the queue is still notified.
    return null;

  }

  @Override
  protected void onPostExecute(CopyProgress copyProgress) {

    if (currentRequest != null && copyProgress != null) {
      // check if we have actually downloaded an image
      try {
        Drawable image = (Drawable) copyProgress.result;
        if (image!=null) {
          // check if image still needed
          ImageView imageView = currentRequest.imageView.get();
          if (imageView!=null) {
            String refForLogging = String.valueOf(imageView.getTag());
            // A tag that is exactly the URL is set directly, with no tag change.
            if (imageView.getTag() != null && imageView.getTag().equals(currentRequest.imageUrl)) {
              imageView.setImageDrawable(image);
            } else if (refForLogging.equals(">" + copyProgress.id) || ImageLoader.isRecentId(copyProgress.id)) {
              if (DebugLog.imageTrace) DebugLog.logDebug("image", "queue - loaded - image " + refForLogging);
              imageView.setAnimation(null);
              imageView.setImageDrawable(image);
              // Flips the pending marker to loaded, e.g. ">42" becomes "<42", so later requests
              // for id 42 are skipped unless it is marked recent again.
              imageView.setTag(refForLogging.replace(">", "<"));
              ImageLoader.removeRecentId(copyProgress.id);
            } else {
              if (DebugLog.imageTrace) DebugLog.logDebug("image", "queue - not setting " + refForLogging +" vs "+copyProgress.id+"/"+currentRequest.imageUrl);
            }
          }
        }
        // Reports even when no drawable was loaded.
        copyProgress.report();
      } catch (Exception e) {
      }
    }

    // Kept in its own try so a failure above never stalls the queue.
    try {
      // notify image queue about the completed download
      queue.onRequestComplete(currentRequest);
    } catch (Exception e) {
    }

  }
}
