/*
 * Loads book cover images into ImageViews through an ImageQueue and uses each view's tag to tell
 * whether the view still wants the same book. requestImage and markRequested tag the view and show
 * a placeholder. loadImage checks the settings and the id, then requestImageDirect queues a
 * CopyProgress whose completion sends a message to the handler. The receiver of that message calls
 * showLoadedImage or setImageIfCurrent, which draw the result only if the view's tag still carries
 * that request's id. checkImageVersion polls each book's cached file version, and a changed
 * version marks the id recent so tagged views load again.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.ImageQueue;
import com.evvinia.lib.utility.StringUtil;

import app.drawer.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

//Loads images into image views.
//tag: ">id" once requested, "<id" when loaded
public class ImageLoader {
    /**
     * Held weakly; when it is null or cleared, requests fall back to ActivityBase.sharedHandler.
     */
    private WeakReference<Handler> handlerRef = null;
    /**
     * Mode 2 makes a missing image with placeholders off reveal the sibling collectionCover view.
     */
    private int displayMode = 0;
    /**
     * When true, a loaded image keeps the view's scale type, and list image settings can switch
     * loading off.
     */
    public boolean keepScale = false;
    public boolean prefetchEnabled = false;
    public boolean showPlaceholder = true;
    public boolean alwaysEnabled = false;
    public boolean tempNames = false;
    /**
     * Last cached file version seen per book id; a change from this value triggers a reload.
     */
    private HashMap<Long, Long> loadedVersions = new HashMap<Long, Long>();
    /**
     * Earliest time in milliseconds at which each book's file version may be checked again.
     */
    private HashMap<Long, Long> retryTimes = new HashMap<Long, Long>();
    /**
     * Floors for the requested image size when the view is not yet measured.
     */
    public int minWidth = 0;
    public int minHeight = 0;
    public boolean immediateLoad = false;
    /**
     * Set by the item list when it switches between list and grid; reset clears it with the caches.
     */
    public boolean modeChanged = false;
    public boolean listMode = true;
    private ImageQueue requestQueue = new ImageQueue();

    public ImageLoader(int mode, Handler handler) {
        configure(mode, handler);
        clearCaches();
        // Replaces the queue that clearCaches just emptied and enables it so requests run at once.
        requestQueue = new ImageQueue();
        requestQueue.enabled = true;
    }

    private boolean isLoadingEnabled() {
        // alwaysEnabled wins; otherwise loading follows the list image setting when keepScale is
        // set and the enabled flag of column info 5.
        if (alwaysEnabled) return true;
        if (keepScale && !ShelfSettings.showListImages) return false;
        return ShelfSettings.columnInfo(5).enabled;
    }

    //checks at most every 10 seconds whether the cached image file has changed
    private void checkImageVersion(String tag, long bookId) {
        if (bookId <= 0) return;
        if (tag.length() <= 1) return;
        if (tag.equals("0")) return;
        // The tag must name this book. Tag ">42" with bookId 42 passes, while ">43" returns here.
        if (!tag.substring(1).equalsIgnoreCase("" + bookId)) return;//not our book
        long now = DateUtil.currentMillis();
        // The first check uses the current time, so it runs at once. Afterwards it waits 10000 ms:
        // a check at 100000 blocks further checks until 110000.
        long tryTime = retryTimes.containsKey(bookId) ? retryTimes.get(bookId) : now;
        if (tryTime > now) return;
        retryTimes.put(bookId, now + 10000);
        long version = FileHelper2.getImageId(cacheFileName(bookId));
        // A missing or unreadable file version is not recorded.
        if (version <= 0) return;
        if (!loadedVersions.containsKey(bookId)) {
            // The first version seen is only recorded; it does not force a reload.
            loadedVersions.put(bookId, version);
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "first load detected " + tag + " " + version);
            }
            return;
        }
        if (loadedVersions.get(bookId) != version) {
            loadedVersions.put(bookId, version);
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "newer image detected " + tag);
            }
            // Marking the id recent is what lets loadImage and markRequested request an image
            // again for a view whose tag already names this book.
            FileHelper2.addRecentId(bookId);
        }
    }

    public static Drawable getLoadingDrawable(Context context) {
        return ThemeUtils.getThemeDrawable(context, AttrIds.loadingImage, DrawableIds.bookLoadingDark);
    }

    public static Drawable getEmptyDrawable(Context context) {
        return ThemeUtils.getThemeDrawable(context, AttrIds.emptyImage, DrawableIds.bookEmptyDark);
    }

    /**
     * Strips both tag markers and parses the id; a null view, a null tag or an unparseable tag
     * gives -1.
     */
    private long parseViewId(ImageView view) {
        if (view == null) return -1;
        long tagId = -1;
        try {
            String tagStr = view.getTag() == null ? "" : view.getTag().toString();
            tagStr = tagStr.replace(">", "").replace("<", "");
            tagId = Long.parseLong(tagStr);
        } catch (Exception ex) {}
        return tagId;
    }

    private void applyDrawable(final ImageView view, Drawable image) {
        // A null image has three outcomes: loading off clears and hides the view, placeholders off
        // hides it, and otherwise the empty drawable is shown.
        if (image == null) {
            if (!isLoadingEnabled()) {
                view.setImageResource(0);
                view.setVisibility(View.GONE);
            } else if (!showPlaceholder) {
                view.setVisibility(View.GONE);
                if (displayMode == 2) {
                    ((View) view.getParent()).findViewById(ResourceIds.collectionCover).setVisibility(View.VISIBLE);
                }
            } else {
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                view.setImageDrawable(getEmptyDrawable(view.getContext()));
                view.setVisibility(View.VISIBLE);
                if (DebugLog.imageTrace) {
                    DebugLog.logDebug("image", "no loaded image for " + view.getTag());
                }
            }
        } else {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("image", "displaying image " + view.getTag());
            }
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageDrawable(image);
            view.setVisibility(View.VISIBLE);
            ((View) view.getParent()).invalidate();
        }
        // A second invalidate runs 100 ms later, after the new drawable is set.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        }, 100);
    }

    /**
     * Errors while clearing are swallowed, so a reset never throws from here.
     */
    public void clearCaches() {
        try {
            requestQueue.clearQueue();
            loadedVersions.clear();
            retryTimes.clear();
        } catch (Exception ex) {
        }
    }

    /**
     * Book 42 maps to "42.jpg", or to "temp_42.jpg" with tempNames; id 0 without tempNames maps to
     * "temp.jpg".
     */
    public String cacheFileName(long bookId) {
        if (tempNames)
            return "temp_" + bookId + ".jpg";
        else
            return (bookId == 0 ? "temp" : "" + bookId) + ".jpg";
    }

    /**
     * Does nothing if the view was collected or its tag now names another book, as happens when a
     * row is reused. Tags of one character or less pass.
     */
    public void loadForView(Context context, WeakReference<View> viewRef, String uri, long bookId, boolean populate, boolean addToNet) {
        View view = null;
        if (viewRef != null) {
            view = viewRef.get();
        }
        if (view == null) return;
        Object tagObj = view.getTag();
        String tag = (tagObj == null ? "" : tagObj.toString());
        if (tag.length() > 1) {
            if (!tag.substring(1).equalsIgnoreCase("" + bookId))
                return;
        }
        loadImage(context, (ImageView) view, uri, populate, addToNet);
    }

    public void requestImageDirect(final ContentResolver contentResolver, ImageView view, String uri, boolean populate, boolean addToNet, long bookId) {
        final String fileName = cacheFileName(bookId);
        if (DebugLog.imageTrace) {
            DebugLog.logDebug("IMAGE", "request image direct " + bookId);
        }

        // The message is built first so the completion callback can send it with the request
        // attached as obj.
        final Message message = new Message();

        Handler tempHandler = handlerRef == null ? null : handlerRef.get();
        // The handler is looked up again in the callback because it may be gone by the time the
        // load completes.
        if (tempHandler == null)
            tempHandler = ActivityBase.sharedHandler;
        CopyProgress req = new CopyProgress(bookId, 10130, fileName, tempHandler);
        req.onComplete = new Runnable() {
            @Override
            public void run() {
                try {
                    Handler tempHandler = handlerRef == null ? null : handlerRef.get();
                    if (tempHandler == null)
                        tempHandler = ActivityBase.sharedHandler;
                    if (tempHandler != null) {
                        boolean result = tempHandler.sendMessage(message);
                        if (DebugLog.imageTrace) {
                            DebugLog.logDebug("image", "calling activity via handler " + result);
                        }
                    } else {
                        if (DebugLog.imageTrace) {
                            DebugLog.logDebug("image", "not calling activity - no handler");
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.logError("set image", "source activity not set");
                }
            }
        };
        message.obj = req;
        //prevent old requests from being processed
        if (immediateLoad || !populate)
            req.generation = BookLookup.lookupGeneration;
        else
            req.generation = ++BookLookup.lookupGeneration;

        req.target = new WeakReference<ImageView>(view);
        // A missing view gives 0 by 0, which the minimum sizes then raise.
        int viewWidth = 0, viewHeight = 0;
        if (view != null) {
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();
        }
        if (viewWidth < minWidth)
            viewWidth = minWidth;
        if (viewHeight < minHeight)
            viewHeight = minHeight;
        // The uri has its placeholders filled before the queue sees it.
        uri = StringUtil.fillPlaceholders(uri);
        requestQueue.loadImage(view, bookId, uri, fileName, populate, addToNet, req, contentResolver, Boolean.FALSE, viewWidth, viewHeight);
    }

    public void configure(int mode, Handler handler) {
        displayMode = mode;
        // A null handler clears the reference, so later requests use the shared handler.
        if (handler == null) {
            handlerRef = null;
        } else
            handlerRef = new WeakReference<Handler>(handler);
    }

    public void loadImage(Context context, ImageView view, String uri, boolean populate, boolean addToNet) {
        if (view == null) return;

        if (!isLoadingEnabled()) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "images turned off in settings");
            }
            // Hidden here as well as in applyDrawable, because applyDrawable leaves the view
            // visible if the setting changes in between.
            view.setVisibility(View.GONE);
            applyDrawable(view, null);
            return;
        }

        Object tagObj = view.getTag();
        // A null tag is read as id 0, which is still loaded, using the temp file name; only an
        // unparseable tag stops here.
        String tag = (tagObj == null ? "0" : tagObj.toString());
        long bookId = StringUtil.parseLongOr(tag.replace("<", "").replace(">", ""), -1);
        if (bookId < 0) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "invalid id " + tag);
            }
            return;
        }
        checkImageVersion(tag, bookId);

        // A tag marked loaded skips the request unless the version check marked the id recent.
        if (tag.startsWith("<") && !FileHelper2.isRecentId(bookId)) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "already loaded" + tag);
            }
            return;
        }

        if (DebugLog.imageTrace) {
            DebugLog.logDebug("IMAGE", "set image direct " + bookId);
        }
        showLoadingPlaceholder(view);

        requestImageDirect(context.getContentResolver(), view, uri, populate, addToNet, bookId);
    }

    /**
     * Returns false when nothing is requested, because the uri is empty or "deleted" or loading is
     * off, after hiding the view. Returns true when a load is queued or the view already has this
     * id.
     */
    public boolean requestImage(Context context, ImageView view, String uri, long bookId, boolean populate) {
        if (uri == null || uri.length() == 0 || uri.equalsIgnoreCase("deleted")
                || !isLoadingEnabled()) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "not loading " + bookId + " " + uri);
            }
            markInvisible(view, bookId, uri);
            return false;
        }
        if (!markRequested(view, bookId)) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "not loaded, already set " + bookId);
            }
            return true;
        }
        if (DebugLog.imageTrace) {
            DebugLog.logDebug("IMAGE", "request image " + bookId);
        }
        // The caller's populate is passed as addToNet, and populate is always false here, so these
        // requests never advance the lookup generation.
        loadImage(context, view, uri, false, populate);
        return true;
    }

    public boolean showLoadedImage(CopyProgress copyProgress) {
        return setImageIfCurrent(copyProgress, null);
    }

    /**
     * Draws a finished request's drawable only if the chosen view's tag still carries the request
     * id. The request's own target is preferred when its id matches; otherwise imageView is used.
     * Example: request 42 with target tag ">57" and imageView null returns false. Returns true
     * when drawn, and also after a caught exception.
     */
    public boolean setImageIfCurrent(CopyProgress copyProgress, ImageView imageView) {
        try {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("set image", "" + copyProgress.id);
            }
            WeakReference<ImageView> imageRef = (WeakReference<ImageView>) copyProgress.target;
            ImageView refView = null;
            if (imageRef == null) {
                if (DebugLog.imageTrace) {
                    DebugLog.logDebug("image", "no ref img object");
                }
            } else {
                refView = imageRef.get();
                if (refView == null) {
                    if (DebugLog.imageTrace) {
                        DebugLog.logDebug("image", "no img object from weak ref");
                    }
                }
            }
            long calledViewId = parseViewId(imageView);
            long refViewId = parseViewId(refView);
            if (refViewId == copyProgress.id) {//use preferentially if available
                imageView = refView;
                calledViewId = refViewId;
            }
            if (imageView == null) {
                if (DebugLog.imageTrace) {
                    DebugLog.logWarning("Image Load Error", "no image view found");
                }
                return false;
            } else {
                if (copyProgress.error != null) {
                    // An error first shows the empty state; the checks below can still draw the
                    // result.
                    applyDrawable(imageView, null);
                    if (DebugLog.imageTrace) {
                        DebugLog.logWarning("Image Load Error", copyProgress.error);
                    }
                }
                String tag = String.valueOf(imageView.getTag());
                if (DebugLog.imageTrace) {
                    DebugLog.logDebug("display image", calledViewId + " / " + tag);
                }
                // A different id means the view was reused for another book, so the result is
                // dropped.
                if (copyProgress.id != calledViewId) {
                    if (DebugLog.imageTrace) {
                        DebugLog.logDebug("image", "not showing - image " + copyProgress.id + ", expecting " + tag);
                    }
                    return false;
                } else if (copyProgress.result == null
                    && tag.equalsIgnoreCase("<" + calledViewId)) {
                    if (DebugLog.imageTrace) {
                        DebugLog.logDebug("image", "null image " + tag + " but already loaded, so skipping");
                    }
                    return false;
                }


                if (!keepScale)
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                if (DebugLog.imageTrace) {
                    DebugLog.logDebug("image", "showing - image " + copyProgress.id);
                }

                applyDrawable(imageView, (Drawable) copyProgress.result);

            }
        } catch (Exception ex) {
            DebugLog.logWarning("image set error", ex.getMessage());
        }
        return true;
    }

    /**
     * Uses the empty drawable, not the loading drawable. Out-of-memory and other failures leave
     * the view as it is.
     */
    public void showLoadingPlaceholder(ImageView imageView) {
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        try {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("set image loading", "" + imageView.getTag());
            }
            imageView.setImageDrawable(getEmptyDrawable(imageView.getContext()));
        } catch (OutOfMemoryError oom) {
        } catch (Exception ex) {
        }
    }

    public void markInvisible(ImageView imageView, long id, String uri) {
        if (DebugLog.imageTrace) {
            DebugLog.logDebug("IMAGE", "not visible " + id + ", " + (uri != null && uri.length() != 0 ? "by settings" : "no uri"));
        }
        // Tagging as requested makes later markRequested calls for the same id skip the view until
        // the id is marked recent.
        imageView.setTag(">" + id);
        imageView.setImageResource(0);
        imageView.setVisibility(View.GONE);
    }

    //returns true if being set
    public boolean markRequested(ImageView imageView, long id) {
        Object tagobj = imageView.getTag();
        String tag = (tagobj == null ? "" : tagobj.toString());
        checkImageVersion(tag, id);
        if ((tag.startsWith("<") || tag.startsWith(">")) && tag.substring(1).equalsIgnoreCase("" + id)
                && !FileHelper2.isRecentId(id)) {
            if (DebugLog.imageTrace) {
                DebugLog.logDebug("IMAGE", "already requested " + id);
            }
            return false;
        }
        if (DebugLog.imageTrace) {
            DebugLog.logDebug("IMAGE", "changing " + tag + " to >" + id);
        }
        imageView.setTag(">" + id);
        showLoadingPlaceholder(imageView);
        imageView.setVisibility(View.VISIBLE);
        imageView.invalidate();
        return true;
    }

    public void resumeQueue() {
        // Re-enables the queue and asks it to process requests that were held while paused.
        requestQueue.enabled = true;
        requestQueue.triggerProcessing();
    }

    public void pauseQueue() {
        // Only stops processing; queued requests stay until resume or clearCaches.
        requestQueue.enabled = false;
    }

    /**
     * attach and register both just set the mode and handler, the same as configure.
     */
    public void attach(int mode, Handler handler) {
        configure(mode, handler);
    }

    public void register(int mode, Handler handler) {
        configure(mode, handler);
    }

    public void pause() {
        pauseQueue();
    }

    public void refresh() {
        resumeQueue();
    }

    /**
     * Called before a list takes a new cursor: pending requests and version checks start afresh.
     */
    public void reset() {
        clearCaches();
        modeChanged = false;
    }

    /**
     * Both forward with no fallback view, so only the request's own target, if it still matches,
     * can receive the image.
     */
    public boolean showResult(CopyProgress copyProgress) {
        return showLoadedImage(copyProgress);
    }

    public boolean handleLoaded(CopyProgress copyProgress) {
        return showLoadedImage(copyProgress);
    }

    public void showImage(Context context, ImageView view, String uri, boolean populate, boolean addToNet) {
        loadImage(context, view, uri, populate, addToNet);
    }

    /**
     * This overload keeps requestImage's result: false means the view was hidden and nothing was
     * queued.
     */
    public boolean loadImage(Context context, ImageView view, String uri, long bookId, boolean populate) {
        return requestImage(context, view, uri, bookId, populate);
    }

    public void queueImage(ContentResolver contentResolver, ImageView view, String uri, boolean populate, boolean addToNet, long bookId) {
        requestImageDirect(contentResolver, view, uri, populate, addToNet, bookId);
    }
}
