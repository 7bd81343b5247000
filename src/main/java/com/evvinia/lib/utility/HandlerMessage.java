package com.evvinia.lib.utility;

import android.os.Handler;

/** A CopyProgress under the name CloudSync uses; obj carries the payload. */
public class HandlerMessage extends CopyProgress {

    public HandlerMessage(long id, int code, String text, Handler handler) {
        super(id, code, text, handler);
    }
}
