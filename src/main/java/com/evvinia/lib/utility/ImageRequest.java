package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

// This class holds the information needed to process an image request as passed to loadImage
public class ImageRequest {

  /**
   * Held weakly so a queued request never keeps a discarded view alive.
   */
  WeakReference<ImageView> imageView;
  String imageUrl;
  String cacheKey = null;
  boolean refresh = false;
  boolean allowLocal = false;
  ContentResolver resolver = null;
  CopyProgress info = null;
  int width = 0;
  int height = 0;

}
