package com.evvinia.lib.utility;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Holds data for one progress event and the Handler it is delivered to. The Handler is held
 * weakly, so this object does not keep it alive.
 */
public class CopyProgress{

    public long timestamp;
    public long startTime;
    public long endTime;
    public int priority;
    public long delayMillis = 0;
    public int code;
    public String tag = null;
    public int flags = -1;
    public String text = null;
    public Object payload = null;
    public Object extra = null;
    public String label = null;
    public String description = null;
    public int retryCount = -1;
    public Runnable runnable = null;
    public WeakReference<Handler> handlerRef;
    public WeakReference<View> viewRef;

    public CopyProgress(long _timestamp, int _code, String _tag, Handler handler) {
        timestamp = _timestamp;
        code = _code;
        tag = _tag;
        setHandler(handler);
    }

    public boolean hasHandler(){
        return this.handlerRef != null && this.handlerRef.get() != null;
    }

    @Override
    public CopyProgress clone(){

        // A shallow copy. The payload, extra, runnable and handler reference are shared with the
        // original. The null handler is replaced below.
        CopyProgress obj1 = new CopyProgress(this.timestamp, this.code, this.tag, null);
        obj1.timestamp = this.timestamp;
        obj1.startTime = this.startTime;
        obj1.endTime = this.endTime;
        obj1.priority = this.priority;
        obj1.delayMillis = this.delayMillis;
        obj1.code = this.code;
        obj1.tag = this.tag;
        obj1.flags = this.flags;
        obj1.text = this.text;
        obj1.payload = this.payload;
        obj1.extra = this.extra;
        obj1.label = this.label;
        obj1.description = this.description;
        obj1.retryCount = this.retryCount;
        obj1.runnable = this.runnable;
        obj1.handlerRef = this.handlerRef;
        obj1.viewRef = this.viewRef;
        return obj1;
    }

    public void execute(){
        runOrDispatch(this);
    }

    /**
     * Handler.dispatchMessage handles the message on the calling thread. Any exception is
     * swallowed.
     */
    public void sendTo(Handler _handler){
        try{
            Message message = new Message();
            message.obj = this;
            if (_handler != null){
                _handler.dispatchMessage(message);
            }else {
                dispatch(message);
            }
        }catch (Exception ex){}
    }

    private void dispatch(Message message){
        // If the Handler has been collected, the message is dropped silently.
        if (this.handlerRef != null){
            Handler handler = (Handler) this.handlerRef.get();
            if (handler != null){
                handler.dispatchMessage(message);
            }
        }
    }

    /**
     * The runnable takes precedence. The handler gets the message only when there is no runnable
     * or it throws.
     */
    public void runOrDispatch(CopyProgress obj){
        Message message = new Message();
        message.obj = obj;
        if (this.runnable != null) {
            try {
                this.runnable.run();
                return;
            } catch (Exception ex) {}
        }
        this.dispatch(message);
    }

    public void setHandler(Handler handler){
        // Even a null handler yields a non-null reference, so hasHandler also checks get().
        this.setHandlerRef(new WeakReference<>(handler));
    }

    public void setHandlerRef(WeakReference<Handler> ref){
        this.handlerRef = ref;
    }
}
