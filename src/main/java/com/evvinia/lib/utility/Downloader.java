/*
 * Exposes FileHelper2.loadImage under a second name; download passes every argument through
 * unchanged and returns the Drawable that loadImage gives.
 */
package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.graphics.drawable.Drawable;

/** FileHelper2's image download under another name. */
public class Downloader extends FileHelper2 {

    public static Drawable download(String url, String fileName, boolean refresh, boolean useLocal, ContentResolver resolver, int width, int height, boolean compress) {
        return loadImage(url, fileName, refresh, useLocal, resolver, width, height, compress);
    }
}
