/*
 * Adds host scanning to RemoteSession. startScan runs runScan on a worker thread. resetState makes
 * currentHost non-null, which marks scan mode for isReady, onConnected and isEventSuppressed;
 * clearState restores null when the scan ends. Subclasses supply scanHosts, and addResult parses
 * each peer answer into results.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.DebugLog;

import java.util.ArrayList;

public abstract class SocketConnection extends RemoteSession {
    public boolean quickScan = true;
    public boolean expandedScan = true;
    public boolean waitFirst = false;
    public boolean syncAllowed = true;
    //Scan
    protected String currentHost = null;
    protected String currentLabel = null;
    protected int currentPort = 0;
    protected int failureCount = 0;
    protected ArrayList<DeviceInfo> results = new ArrayList<DeviceInfo>();

    public SocketConnection(Handler handler) {
        super(handler);
    }

    private void runScan() {
        try {
            // Setting currentHost to "" rather than null is what switches the other methods into
            // scan mode.
            resetState();
            results.clear();
            postEvent(14009, "", null); // scan started
            scanHosts();
        } catch (Exception Debug) {
            DebugLog.logDebug("Networking", "Ping Error:" + Debug.getMessage());
            // On failure the finish event with the results is not posted.
            postEvent(14011, Debug.getMessage(), null); // scan failed
            return;
        } finally {
            clearState();
        }
        // Posted with a copy, so receivers do not see later changes to results.
        postEvent(14010, "", new ArrayList<>(results)); // scan finished
    }

    abstract protected void scanHosts();

    @Override
    protected void handleAck(String instructions) {
        final String result = instructions;
        // Adds the answer on a new thread, so the caller returns without waiting for addResult and
        // its event.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                addResult(result);
            }
        });
        worker.start();
    }

    @Override
    protected void onConnected() {
        if (this.currentHost != null) {
            String message = "[*[png]*]" + super.getSessionInfo();
            sendRaw(message);
            postEvent(14012, "", null);
        }
    }

    @Override
    protected boolean isEventSuppressed(int type) {
        // During a scan only events 14009, 14010, 14011, 14012 and 14020 pass; outside a scan
        // nothing is suppressed.
        return (currentHost != null) && (type != 14009) && (type != 14010)
                && (type != 14020) && (type != 14011) && (type != 14012);
    }

    @Override
    protected boolean isReady() {
        if (currentHost == null)
            return true;
        // while scanning, a host is given up after five tries
        failureCount += 1;
        // Calls one to four return true and the fifth returns false.
        return (failureCount < 5);
    }

    protected void addResult(String record) {
        DeviceInfo result = new DeviceInfo();
        result.parseRecord(record);
        results.add(result);
        DebugLog.logDebug("Networking", "ping response:" + result.getLabel());
        // Each new result posts a copy of the whole list gathered so far.
        postEvent(14020, "", new ArrayList<>(results));
    }

    protected void resetState() {
        currentHost = "";
        currentPort = 0;
        currentLabel = "";
    }

    public synchronized boolean startScan() {
        // Returns false without starting anything when the session is already running.
        if (isRunning())
            return false;
        stopRequested = false;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runScan();
            }
        });
        workerThread = worker;
        worker.start();
        return true;
    }

    protected void clearState() {
        currentHost = null;
        currentPort = 0;
        currentLabel = null;
    }

    public boolean openConnection() {
        return startScan();
    }

}
