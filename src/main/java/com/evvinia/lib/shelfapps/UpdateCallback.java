package com.evvinia.lib.shelfapps;

import android.os.Handler;

/**
 * Image loader handed to the scan and update queues; the queued saves show their covers through
 * it.
 */
public class UpdateCallback extends ImageLoader {
    public UpdateCallback(int mode, Handler handler) {
        super(mode, handler);
    }
}
