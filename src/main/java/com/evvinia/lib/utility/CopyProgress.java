/*
 * A mutable status message for background tasks: it carries ids, counts, texts and results under
 * several alias names and delivers itself either by running a Runnable or by handing an android
 * Message whose obj is itself to a weakly held Handler. Before each delivery sync() reconciles the
 * alias groups against the snapshot remember() took last time, so the alias written since the
 * previous delivery wins. Completion methods prefer onComplete, onDone, then callback; progress
 * methods prefer onUpdate; both fall back to runnable and then the handler. Most deliveries run on
 * the caller's thread; only post and postTo queue onto the handler's thread.
 */
package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

public class CopyProgress extends TaskCallback{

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
    /**
     * Held weakly, so a pending progress object doesn't keep a handler alive; once the handler is
     * collected, dispatch drops the message silently.
     */
    public WeakReference<Handler> handlerRef;
    public WeakReference<View> viewRef;

    // Callers name the same data differently: id is timestamp, requestCode/what/messageId are
    // code, data/obj are payload, and message/error/errorMessage/detail/resultMessage are one
    // error or status text; current/done/progress and total/max are one count. sync() copies
    // whichever name was written last to the others before each delivery. A newly set cursor,
    // resolver or job also becomes result, resolverRef or contextRef.
    public long id;
    public int requestCode;
    public int what;
    public int messageId;
    public Object data = null;
    public Object obj = null;
    public String message = null;
    public String error = null;
    public String errorMessage = null;
    public String detail = null;
    public long current;
    public long done;
    public long progress;
    public long total;
    public long max;

    // Dialog answers: choice/which the picked entry or button (1 yes, 0 no, 2 neutral, -1
    // cancelled), option/mode/index/position/state/status small selectors set by the caller.
    public int choice = -1;
    public int which = -1;
    public int option;
    public int mode;
    public int index;
    public int position = -1;
    public int state;
    public int status;
    public int level;
    public int scope;
    public int typeLimit;
    public int increment;
    public int action;
    public int progressStyle;
    public long step;
    public long number;
    public long itemId;
    public long shelfId;
    public long callId;
    public long generation;
    public long requestId;
    public long lookupId;

    // Texts: title keeps the text given to the constructor; inputText/resultText receive what
    // the user typed.
    public String title = null;
    public String inputText = null;
    public String resultText = null;
    public String query = null;
    public String prompt = null;
    public String name = null;
    public String dest = null;
    public String suffix = null;
    public String nameFilter = null;
    public String outputPath = null;

    public Object result = null;
    public Object items = null;
    public Object extras = null;
    public Object list = null;
    public Object target = null;
    public Object job = null;
    public Object cursor = null;
    public Object resolverRef = null;
    public Object contextRef = null;
    public ContentResolver resolver = null;

    // Run by the completion methods (onComplete, else onDone, else callback) and by the
    // progress methods (onUpdate) instead of the handler when set.
    public Runnable onComplete = null;
    public Runnable onDone = null;
    public Runnable callback = null;
    public Runnable onUpdate = null;

    /**
     * Snapshot of timestamp, current and total from the last remember(), used by sync to see which
     * alias changed.
     */
    private long[] lastLongs;
    private int lastCode;
    private Object lastData;
    private Object lastCursor;
    private Object lastResolver;
    private Object lastJob;
    private String lastMessage;

    /**
     * Every alias gets the constructor values before remember(), so the first sync finds nothing
     * changed. Example: code 7 sets requestCode, what and messageId to 7 as well.
     */
    public CopyProgress(long _timestamp, int _code, String _tag, Handler handler) {
        timestamp = _timestamp;
        code = _code;
        tag = _tag;
        setHandler(handler);
        id = _timestamp;
        requestCode = what = messageId = resultCode = _code;
        text = title = _tag;
        remember();
    }

    /**
     * False both when no reference was set and when the handler has been collected.
     */
    public boolean hasHandler(){
        return this.handlerRef != null && this.handlerRef.get() != null;
    }

    @Override
    public CopyProgress clone(){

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
        sync();
        runOrDispatch(this);
    }

    /**
     * dispatchMessage runs the handler's code at once on the calling thread rather than queueing
     * it; any exception, from the handler too, is swallowed.
     */
    public void sendTo(Handler _handler){
        try{
            sync();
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
        if (this.handlerRef != null){
            Handler handler = (Handler) this.handlerRef.get();
            if (handler != null){
                handler.dispatchMessage(message);
            }
        }
    }

    /**
     * If runnable throws, delivery falls through to the handler instead of being lost.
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

    private void remember(){
        lastLongs = new long[]{timestamp, current, total};
        lastCode = code;
        lastData = payload;
        lastCursor = cursor;
        lastResolver = resolver;
        lastJob = job;
        lastMessage = message;
    }

    /** Copies each alias that was written since the last sync to the other names of its group. */
    public synchronized void sync(){
        if (lastLongs == null) remember();
        // Example: timestamp 100 and the caller sets id to 200, so timestamp becomes 200; if id is
        // unchanged, id is reset to timestamp.
        if (id != lastLongs[0]) timestamp = id; else id = timestamp;
        // Priority is done, then progress, then current. Example: last current 5, the caller sets
        // progress 8 and current 9; done is unchanged, so all three become 8 and the 9 is lost.
        long c = done != lastLongs[1] ? done : progress != lastLongs[1] ? progress : current;
        current = done = progress = c;
        long t = max != lastLongs[2] ? max : total;
        total = max = t;
        int k = requestCode != lastCode ? requestCode : what != lastCode ? what : messageId != lastCode ? messageId : code;
        code = requestCode = what = messageId = k;
        // Objects and texts are compared by reference, so writing an equal but distinct object
        // still counts as a change.
        Object d = data != lastData ? data : obj != lastData ? obj : payload;
        payload = data = obj = d;
        // Cursor, resolver and job are copied one way only; result, resolverRef and contextRef are
        // not reset when the source later changes back.
        if (cursor != lastCursor) result = cursor;
        if (resolver != lastResolver) resolverRef = resolver;
        if (job != lastJob) contextRef = job;
        // The message group's priority is error, errorMessage, detail, resultMessage, and only
        // then message itself.
        String m = message;
        if (error != lastMessage) m = error;
        else if (errorMessage != lastMessage) m = errorMessage;
        else if (detail != lastMessage) m = detail;
        else if (resultMessage != lastMessage) m = resultMessage;
        message = error = errorMessage = detail = resultMessage = m;
        // A fresh snapshot, so the next sync only sees writes made after this one.
        remember();
    }

    /**
     * If first runs without throwing, neither runnable nor the handler is used; if it throws,
     * delivery falls back to runOrDispatch.
     */
    private void fire(Runnable first){
        sync();
        if (first != null){
            try{
                first.run();
                return;
            }catch (Exception ex){}
        }
        runOrDispatch(this);
    }

    private Runnable completion(){
        return onComplete != null ? onComplete : onDone != null ? onDone : callback;
    }

    /** Delivers to the runnable or the handler on the calling thread, like execute(). */
    public void send(){
        fire(null);
    }

    @Override
    public void onComplete(){
        fire(completion());
    }

    public void complete(){
        fire(completion());
    }

    public void done(){
        fire(completion());
    }

    public void notifyDone(){
        fire(completion());
    }

    public void notifyComplete(){
        fire(completion());
    }

    public void finish(){
        fire(completion());
    }

    public void notifyProgress(){
        fire(onUpdate);
    }

    public void notifyChanged(){
        fire(onUpdate);
    }

    public void publish(){
        fire(onUpdate);
    }

    public void advance(){
        // An increment of 0 or less counts as 1. Example: current 3, increment 0 gives 4, and sync
        // copies 4 to done and progress unless done or progress was written since the last sync,
        // which would override it.
        current += increment > 0 ? increment : 1;
        fire(onUpdate);
    }

    public void refresh(){
        fire(onUpdate);
    }

    // A finished request runs its completion; a log or progress report runs onUpdate.
    public void report(){
        Runnable done = completion();
        fire(done != null ? done : onUpdate);
    }

    /** Queues the delivery on the handler's thread: callback when set, else the message. */
    public void post(){
        // Without a live handler this falls back to fire(callback), delivering at once on the
        // calling thread.
        sync();
        final Handler handler = handlerRef != null ? handlerRef.get() : null;
        if (handler == null){
            fire(callback);
            return;
        }
        if (callback != null){
            handler.post(callback);
        }else {
            Message message = handler.obtainMessage();
            message.obj = this;
            handler.sendMessage(message);
        }
    }

    /** Queues the message on the given handler's thread; nothing happens without a handler. */
    public void postTo(Handler handler){
        sync();
        if (handler == null) return;
        Message message = handler.obtainMessage();
        message.obj = this;
        handler.sendMessage(message);
    }

    public void deliver(Handler handler){
        // The second sync inside sendTo finds nothing changed, so the extra call has no effect on
        // the values.
        sync();
        sendTo(handler);
    }

    public void setHandler(Handler handler){
        // A null handler is wrapped too, so hasHandler then reports false.
        this.setHandlerRef(new WeakReference<>(handler));
    }

    public void setHandlerRef(WeakReference<Handler> ref){
        this.handlerRef = ref;
    }
}
