/*
 * Queues CopyProgress events and delivers them in order to one target on background threads.
 * enqueue and setTarget each start a worker. The running flag, checked under lock, lets only one
 * worker drain at a time, so any other worker returns at once. Delivery pauses while no target or
 * handler is set and resumes when setTarget starts a new worker.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.CopyProgress;

import java.util.ArrayList;

public class EventNotifier {

    private CopyProgress target = null;
    private final Object lock = new Object();
    private ArrayList<CopyProgress> pending = new ArrayList<CopyProgress>();
    private boolean running = false;

    public EventNotifier() {
    }
    public EventNotifier(Handler handler) {
        setHandler(handler);
    }

    private void startWorker() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                drainQueue();
            }
        });
        worker.start();
    }

    private void drainQueue() {
        synchronized (lock) {
            if (target == null)
                return;//Waiting for new handler
            if (running)
                return;
            running = true;
        }
        try {
            while (true) {
                CopyProgress current = null;
                CopyProgress progress = null;
                synchronized (lock) {
                    current = target;
                    if (pending.size() == 0)
                        return;//All is sent
                    // The head is only read here and is removed after delivery. An event whose
                    // delivery throws therefore stays first and is retried by the next worker.
                    progress = pending.get(0);
                }
                if ((current == null) || (!current.hasHandler()))
                    return;//Waiting For New Receiver
                // Called outside the lock, so enqueue and clear are not blocked while an event is
                // delivered.
                current.runOrDispatch(progress);
                synchronized (lock) {
                    // clear may have emptied the list during delivery; remove(0) on an empty list
                    // would throw, so the worker stops here.
                    if (pending.size() == 0)
                        return;//All is sent
                    pending.remove(0);
                }
            }
        } catch (Exception Debug) {

        } finally {
            synchronized (lock) {
                running = false;
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            pending.clear();
        }
    }

    public void post(int type, String text) {
        // Wraps the type and text in a CopyProgress that has no handler.
        enqueue(new CopyProgress(0, type, text, null));
    }

    public void enqueue(CopyProgress event) {
        synchronized (lock) {
            pending.add(event);
        }
        startWorker();
    }

    public void setHandler(Handler handler) {
        // The handler is wrapped in a CopyProgress of type 0 with empty text, and that object
        // becomes the delivery target.
        setTarget(new CopyProgress(0, 0, "", handler));
    }

    public void setTarget(CopyProgress althandler) {
        synchronized (lock) {
            target = althandler;
        }
        startWorker();
    }

    public void dispatch(CopyProgress event) {
        enqueue(event);
    }

    public void notify(int type, String text) {
        post(type, text);
    }

    public void clearPending() {
        clear();
    }

    public void reset() {
        clear();
    }
}
