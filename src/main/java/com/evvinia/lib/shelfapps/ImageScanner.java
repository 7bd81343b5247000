package com.evvinia.lib.shelfapps;

import android.content.Context;

/**
 * Brings the database's image sizes and times in line with the files in the images folder, as
 * after a restore of the images.
 */
public class ImageScanner extends ShelfSyncManager {
    public ImageScanner(Context context) {
        super(context);
    }

    public void checkTimestamps() {
        checkImageSizes();
    }
}
