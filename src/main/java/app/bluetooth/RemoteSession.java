/*
 * Runs a line-based session over a stream pair that subclasses supply, and exchanges text
 * messages, byte arrays and files across it. startSession starts a worker thread whose runLoop
 * connects, opens a reader and a writer, and polls framed lines. handleLine dispatches each line
 * by its nine-character tag, such as "[*[txt]*]". Data and file chunks travel base64 encoded with
 * an offset and a length, and the current transfer's state lives in dataBuffer, remoteFileName,
 * pendingBytes and totalBytes. Other threads send through writeLine, which shares the instance
 * monitor with handleLine, and wait for replies by draining messageQueue, which fills only between
 * beginCollecting and clearMessages.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;

import app.cache.StorageFile;

import com.evvinia.lib.utility.Base64Coder;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Subclasses supply the connection through connectOnce, openInput, openOutput and closeSocket, and
 * can intercept lines through handleCustomLine and handleAck; framing and transfers are handled
 * here.
 */
public abstract class RemoteSession {

    /**
     * Callers set this to cancel waitForMessage, awaitIncomingFile and the sendFile loop;
     * beginCollecting, getFile and sendFile reset it to false.
     */
    public boolean aborted = false;
    protected Handler handler = null; // call events

    protected BufferedReader reader = null;
    protected BufferedWriter writer = null;
    protected String logTag = "Base";
    /**
     * True only while runLoop is servicing a connection that connectOnce accepted; sendMessage,
     * waitForMessage and sendFile stop once it drops.
     */
    protected boolean running = false;
    /**
     * Set by shutdown or by an incoming stp line; it ends both loops in runLoop and makes
     * sendMessage refuse. startSession clears it.
     */
    protected boolean stopRequested = false;
    /**
     * Copied from remoteFileName when a file ends, so that awaitIncomingFile can tell a completed
     * file (non-empty) from a failed one.
     */
    protected String lastFileName = "";

    // data buffer
    protected byte[] dataBuffer;
    /**
     * Byte count announced for the current transfer; pendingBytes counts down as chunks arrive, so
     * totalBytes minus pendingBytes is the progress so far.
     */
    protected long totalBytes;
    protected long pendingBytes;
    /**
     * Full path (sub folder plus name) of the file being received; while it is empty,
     * processFileBytes refuses chunks.
     */
    protected String remoteFileName = "";
    /**
     * Set by an incoming png line or by a broken pipe on send; it ends the inner read loop so the
     * connection is closed and possibly set up again.
     */
    protected boolean disconnected = false;
    /**
     * Stays -1 until the peer answers a file end with its size; sendFile resets it before sending
     * the end line and then polls it.
     */
    protected long remoteFileSize = -1;
    /**
     * Consecutive failures in the read loop; pollLine resets it after each line that is handled
     * without throwing.
     */
    protected int errorCount = 0;
    protected Thread workerThread = null;
    /**
     * Guards the transfer fields while they are reset or allocated.
     */
    private final Object bufferLock = new Object();

    /**
     * messageQueue accepts lines only while this is true.
     */
    private boolean collecting = false;
    private final Object queueLock = new Object();
    /**
     * Holds lines from the queued group of tags in handleLine; waitForMessage consumes them oldest
     * first.
     */
    private ArrayList<String> messageQueue = new ArrayList<String>();

    /*************************************************
     * Constructor
     */
    public RemoteSession(Handler handler) {
        this.setHandler(handler);
    }

    /*************************************************
     * Data chunk
     */
    private boolean processDataBlock(String str) throws Exception {
        // The payload is start[!]length[!]base64. For "1024[!]452[!]..." the start is 1024 and the
        // length 452, and the decoded bytes must be exactly 452 long; otherwise it throws, and
        // runLoop counts an error.
        int pos = str.indexOf("[!]");
        int start = Integer.parseInt(str.substring(0, pos));
        str = str.substring(pos + 3);
        pos = str.indexOf("[!]");
        int length = Integer.parseInt(str.substring(0, pos));
        byte[] temp = Base64Coder.decode(str.substring(pos + 3));
        if (temp.length != length) {
            DebugLog.logDebug("Networking", logTag + " process Bytes length mismatch: " + temp.length + " vs " + length);
            throw new ArrayIndexOutOfBoundsException("bytes length mismatch: " + temp.length + " vs " + length);
        }
        // Writes the chunk at its own offset, so dataBuffer must already have been sized by an
        // earlier dst line.
        LocalNetwork.copyBytes(temp, dataBuffer, start, length);
        pendingBytes -= length;
        return true;
    }

    /*************************************************
     * Start getting bytes
     */
    private boolean startDataTransfer(String message) {
        // A leftover count from an earlier transfer is only logged; the new start discards it.
        synchronized (bufferLock) {
            if (pendingBytes > 0)
                DebugLog.logDebug("Networking", logTag + " Data Start, but still expected data: " + pendingBytes);
        }
        clearFileState();
        int length = 0;
        try {
            // The whole line arrives here, so substring(9) skips the tag: "[*[dst]*]2500" gives
            // 2500. An unparsable length returns false without allocating anything.
            length = Integer.parseInt(message.substring(9));
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " data start Error: " + ec.getMessage());
            return false;
        }
        synchronized (bufferLock) {
            // The buffer is sized to the announced length; dby chunks fill it and the deo line
            // hands it on.
            dataBuffer = new byte[length];
            pendingBytes = length;
            totalBytes = length;
        }
        return true;
    }

    /*************************************************
     * get a file
     */
    private boolean startFileReceive(String message) throws Exception {
        long fileSize = 0;
        synchronized (bufferLock) {
            if (pendingBytes > 0)
                DebugLog.logDebug("Networking", logTag + " File Start, but still expected data: " + pendingBytes);
        }
        // Cleared so that awaitIncomingFile cannot take an earlier file for this one.
        lastFileName = "";
        clearFileState();

        // The payload is size[!]name, as sendFile writes it; an unparsable size leaves fileSize at
        // 0.
        int pos = message.indexOf("[!]");
        try {
            fileSize = Long.parseLong(message.substring(0, pos));
        } catch (Exception ec) {
        }
        String fileName = message.substring(pos + 3);
        if (fileName.length() == 0) {
            DebugLog.logDebug("Networking", logTag + " File Start, no filename");
            throw new Exception("Missing filename");
        }
        // A name with a ".." segment is rejected before any path is built from it.
        if (!isWithinSubFolder(fileName)) {
            DebugLog.logDebug("Networking", logTag + " File Start, invalid filename");
            throw new Exception("Invalid filename");
        }
        // if exists, delete
        String filePath = ConnectionManager.getSubFolderPath();
        // An existing file is deleted because processFileBytes appends, and the old content would
        // otherwise stay in front of the new bytes.
        if (FileHelper.fileExistsIn(filePath, fileName))
            FileHelper.deleteFileUri(filePath + fileName);

        synchronized (bufferLock) {
            remoteFileName = filePath + fileName;
            // setup buffer
            dataBuffer = new byte[2048];
            // pendingBytes starts at the announced size, and processFileBytes counts it down.
            pendingBytes = fileSize;
            totalBytes = fileSize;
        }


        return true;
    }

    /*************************************************
     * Lowest level
     */
    private String readFramedLine(BufferedReader reader) throws Exception {
        // Every frame starts with the three characters "[*[", so these are read and checked first
        // and the rest of the line follows. End of stream, a single NUL character and any read
        // error other than a broken pipe all return null; a wrong prefix throws.
        char[] cb = new char[3];
        String str = "";
        int ccnt = 0;
        try {
            ccnt = reader.read(cb);
        } catch (Exception ec) {
            if (ec.getMessage() != null && ec.getMessage().toLowerCase().contains("broken pipe"))
                throw ec;
        }
        if (ccnt <= 0)
            return null;
        if (ccnt == 1 && cb[0] == 0)
            return null;

        str = new String(cb);
        if (!str.equals("[*["))
            throw new Exception("Missing Indicator (start) **" + str + "**");

        // The prefix is put back so that callers see the full tagged line.
        return str + reader.readLine();
    }

    /*************************************************
     * Handle an incoming line and process
     */
    protected synchronized boolean handleLine(String str) throws Exception {
        if (str == null || str.length() == 0)
            return false;

        // Tags checked before toCollect is set are handled entirely here and never queued. From
        // the dst tag on, the finally block also queues the line for waitForMessage, even when
        // handling returns false or throws.
        boolean toCollect = false;
        try {
            // A subclass that returns true consumes the line before any built-in tag is checked.
            if (handleCustomLine(str))
                return true;

            if (str.startsWith("[*[png]*]")) {
                // A png line is answered with an ack carrying getSessionInfo, and then the current
                // connection ends through disconnected.
                sendRaw("[*[ack]*]" + getSessionInfo());
                disconnected = true;
                return true;
            }

            if (str.startsWith("[*[ack]*]")) {
                handleAck(str.substring(9));
                return true;
            }

            if (str.startsWith("[*[stp]*]")) {
                // This only records the stop; runLoop sees it on its next pass.
                stopRequested = true;
                return true;
            }

            // Bytes
            if (str.startsWith("[*[dby]*]"))
                return processDataBlock(str.substring(9)); // data chunk

            if (str.startsWith("[*[fby]*]"))
                return processFileBytes(str.substring(9));

            if (str.startsWith("[*[fsz]*]"))
                return setRemoteFileSize(str.substring(9));

            // When the peer asks for a file, the name is checked here and the send then runs on
            // its own thread.
            if (str.startsWith("[*[fgt]*]"))
                return sendFileByName(0, str.substring(9));

            // lines from here on are queued for waitForMessage
            toCollect = true;

            if (str.startsWith("[*[dst]*]"))
                return startDataTransfer(str); // data string

            if (str.startsWith("[*[deo]*]"))
                return this.deliverBuffer(); // data end

            // file operations
            if (str.startsWith("[*[fst]*]"))
                return startFileReceive(str.substring(9));

            if (str.startsWith("[*[feo]*]"))
                return this.finishRemoteFile(str.substring(9));

            if (str.startsWith("[*[fdl]*]")) {
                // The peer may only delete local files whose names have no ".." segment.
                if (!isWithinSubFolder(str.substring(9)))
                    return false;
                return ConnectionManager.removeLocalFile(str.substring(9));
            }

            // message
            if (str.startsWith("[*[txt]*]")) {
                DebugLog.logDebug("Networking", logTag + " Recvd Msg: " + (str.length() > 300 ? str.substring(0, 300) + "..." : str));
                // The text goes to the handler as event 14006 with the tag removed; the finally
                // block also queues it.
                this.postEvent(14006, str.substring(9), null); // msg string
                return true;
            }

            DebugLog.logDebug("Networking", logTag + " Recvd Unexpected Line: " + (str.length() > 30 ? str.substring(0, 30) : str));
            return false;
        } finally {
            if (toCollect)
                recordMessage(str);
        }
    }

    /*************************************************
     * Helpers
     */
    protected void clearFileState() {
        clearTransferState(true);
    }

    /**
     * Resets the name and the counters; passing false for clearBuffer keeps dataBuffer, which
     * deliverBuffer has just posted.
     */
    protected void clearTransferState(boolean clearBuffer) {
        synchronized (bufferLock) {
            remoteFileName = "";
            if (clearBuffer)
                dataBuffer = null;
            pendingBytes = 0;
            totalBytes = 0;
        }
    }

    /**
     * Ends a received file. It sets the file's modification time from millis when millis is
     * nonzero, replies with the local size in an fsz line so the sender can compare, and posts
     * 14014 with the path. A missing file or an empty name replies with 0. The finally block keeps
     * the name in lastFileName for awaitIncomingFile before clearing the state.
     */
    protected boolean finishRemoteFile(String millis) {
        try {
            long fileSize = 0;
            synchronized (bufferLock) {
                if (pendingBytes > 0)
                    DebugLog.logDebug("Networking", logTag + " Get File Bytes still expected data: " + pendingBytes);
            }
            if (remoteFileName.length() > 0) {
                StorageFile file = FileHelper.openFile(remoteFileName.replace("file://", ""));
                DebugLog.logDebug("Networking", "remote file finished: " + millis + " " + remoteFileName);
                if (file.exists()) {
                    fileSize = file.length();
                    if (millis.length() > 0)
                        try {
                            long totime = Long.parseLong(millis);
                            if (totime != 0)
                                FileHelper.setFileTime(file, totime);
                        } catch (Exception ec) {
                        }
                }
            }
            DebugLog.logDebug("Networking", "remote file size: " + fileSize);
            this.writeLine("[*[fsz]*]" + fileSize);
            this.postEvent(14014, remoteFileName, null);
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " File End Error: " + ec.getMessage());
            return false;
        } finally {
            lastFileName = remoteFileName;
            clearFileState();
        }
        return true;
    }

    /**
     * The payload is offset[!]length[!]base64, as sendFile writes it. The bytes are appended to
     * the end of remoteFileName, so chunks must arrive in the order they were sent. Each chunk
     * posts 14018 with {received, total}: after two full 2048-byte chunks of a 10000-byte file,
     * that is {4096, 10000}.
     */
    public boolean processFileBytes(String str) throws Exception {
        int pos = str.indexOf("[!]");
        str = str.substring(pos + 3); // skip start index
        pos = str.indexOf("[!]");
        int length = Integer.parseInt(str.substring(0, pos));
        byte[] temp = Base64Coder.decode(str.substring(pos + 3));
        if (temp.length != length) {
            DebugLog.logDebug("Networking", logTag + " process File Bytes length mismatch: " + temp.length + " vs " + length);
            throw new ArrayIndexOutOfBoundsException("file bytes length mismatch: " + temp.length + " vs " + length);
        }
        if (remoteFileName.length() == 0) {
            DebugLog.logDebug("Networking", logTag + " process File Bytes no filename");
            throw new ArrayIndexOutOfBoundsException("remote file name not set");
        }
        if (!FileHelper.appendBytesTo(remoteFileName, temp, length)) {
            DebugLog.logDebug("Networking", logTag + " cannot write bytes to file");
            throw new IOException("cannot write bytes to file");
        }
        pendingBytes -= length;
        long[] io = {totalBytes - pendingBytes, totalBytes};
        this.postEvent(14018, null, io);
        return true;
    }

    /**
     * Called once per connection, after the streams open and before event 14001.
     */
    protected abstract void onConnected();

    /**
     * Hook checked before the built-in tags; returning true consumes the line.
     */
    protected boolean handleCustomLine(String str) {
        return false;
    }

    /**
     * Receives the text that follows the ack tag.
     */
    protected void handleAck(String line) {
    }


    /**
     * Posts the assembled byte array as event 14007 even when chunks are still missing (that case
     * is only logged), then resets the counters.
     */
    protected boolean deliverBuffer() {
        try {
            synchronized (bufferLock) {
                if (pendingBytes > 0)
                    DebugLog.logDebug("Networking", logTag + " Get Bytes still expected data: " + pendingBytes);
            }
            this.postEvent(14007, null, dataBuffer);
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " Get Bytes Error: " + ec.getMessage());
            return false;
        } finally {
            clearTransferState(false);
        }
        return true;
    }

    /**
     * Runs once on the worker thread before the first connect; an exception ends runLoop with
     * event 14008.
     */
    protected abstract boolean initialize() throws Exception;

    protected abstract void onReleased();

    /**
     * Lets subclasses drop particular event codes before they reach the handler.
     */
    protected  boolean isEventSuppressed(int evt) {return false;}

    /*************************************************
     * Start and stop
     */
    public void startSession() {
        // Does nothing while running; otherwise it clears stopRequested and runs runLoop on a new
        // worker thread.
        if (running)
            return;
        this.stopRequested = false;
        workerThread = new Thread(new Runnable() {
            public void run() {
                runLoop();
            }
        });
        workerThread.start();
    }

    /**
     * Body of the worker thread. It posts 14002, calls initialize, then repeats connectOnce until
     * that returns false, a stop is requested or shouldReconnect refuses. Each connection polls
     * lines until isReady fails, a stop arrives or disconnected is set. Its finally block closes
     * the streams and the socket and posts 14003. On every exit path the outer finally calls
     * onReleased and posts 14013.
     */
    protected void runLoop() {
        if (running)
            return;
        try {
            // Looper.prepare throws when the thread already has a looper; that exception is
            // ignored.
            Looper.prepare();
        } catch (Exception ec) {
        }
        try {
            clearFileState();
            this.postEvent(14002, null, null);
            this.initialize();

            while (!stopRequested && connectOnce()) {
                this.running = true;
                try {
                    // A short pause after connecting, before the first read.
                    Thread.sleep(100);
                    this.disconnected = false;
                    boolean first = true;
                    while (this.running && !this.stopRequested && !this.disconnected) {
                        try {
                            if (!isReady())
                                break;
                            if (first) {
                                try {
                                    // Streams are opened on the first pass of each connection. A
                                    // failure is thrown into the inner catch, counted as an error
                                    // and retried on the next pass, because first stays true.
                                    openStreams();
                                } catch (Exception ex) {
                                    DebugLog.logDebug("Networking", "pipes not created");
                                    Thread.sleep(100);
                                    throw new Exception("pipes not created");
                                }
                                onConnected();
                                this.postEvent(14001, null, null);
                                first = false;
                            }
                            // pollLine returns null when nothing was ready, and the loop then
                            // sleeps 200 ms instead of spinning.
                            if (pollLine() == null)
                                Thread.sleep(200);
                        } catch (Exception ec) {
                            DebugLog.logDebug("Networking", logTag + " Process Line failed: " + ec.toString());
                            try {
                                ec.printStackTrace();
                            } catch (Exception ex) {
                            }
                            this.errorCount++;
                            // The eleventh error without a successfully handled line in between
                            // sends stp to the peer and drops this connection.
                            if (this.errorCount > 10) {
                                sendRaw("[*[stp]*]");
                                break;
                            }
                        }
                    }
                } catch (Exception ec) {
                    // Reached when the pause after connecting is interrupted; it posts 14004 and
                    // stops reconnecting.
                    DebugLog.logDebug("Networking", logTag + " Connection Interrupted: " + ec.getMessage());
                    this.postEvent(14004, null, null);
                    break;
                } finally {
                    closeStreams();
                    DebugLog.logDebug("Networking", logTag + " Disconnected");
                    this.postEvent(14003, null, null);
                    this.closeSocket();
                    this.running = false;
                }
                // Reconnects only when no stop was requested and the subclass agrees.
                if (stopRequested || !shouldReconnect())
                    break;

            }
        } catch (Exception ex) {
            DebugLog.logDebug("Networking", logTag + " Connect Error: " + ex.getMessage());
            this.postEvent(14008, ex.getMessage(), null);
        } finally {
            this.onReleased();
            DebugLog.logDebug("Networking", logTag + " Released");
            this.postEvent(14013, null, null);
            workerThread = null;
        }
    }

    /**
     * Returning false ends runLoop without a connection; running becomes true only after this
     * returns true.
     */
    protected abstract boolean connectOnce() throws Exception;

    /**
     * Checked on each pass of the read loop; false drops the connection.
     */
    protected abstract boolean isReady();

    protected abstract boolean shouldReconnect();

    protected abstract void closeSocket();

    public abstract String getHost();

    public abstract String getPort();

    /**
     * Called by openStreams, which wraps it in a reader with an 8192-char buffer.
     */
    protected abstract InputStream openInput() throws Exception;

    protected abstract OutputStream openOutput() throws Exception;

    protected abstract void onShutdown();

    /**
     * Stops collecting and drops any queued lines; getFile calls this when it finishes so later
     * lines are not kept.
     */
    public void clearMessages() {
        synchronized (queueLock) {
            collecting = false;
            messageQueue.clear();
        }
    }

    /**
     * Must be called before writing the request whose reply will be awaited, or a reply that
     * arrives first would not be queued. Also clears aborted.
     */
    public void beginCollecting() {
        aborted = false;
        synchronized (queueLock) {
            collecting = true;
        }
    }

     /**
      * Sends a dst line with the total, then base64 dby chunks of at most 1024 bytes each with
      * offset and length, then a deo line. For 2500 bytes the chunks are 1024 at 0, 1024 at 1024
      * and 452 at 2048.
      */
     private void sendBytes(byte[] data) throws Exception {
        int remaining = data.length;
        DebugLog.logDebug("Networking", logTag + " Send Data: " + remaining);
        writeLine("[*[dst]*]" + remaining);
        int index = 0;
        int incr = 0;
        while (remaining > 0) {
            incr = 1024 <= remaining ? 1024 : remaining;
            writeLine("[*[dby]*]" + index + "[!]" + incr + "[!]" + new String(Base64Coder.encode(data, index, incr)));
            index += incr;
            remaining -= incr;
        }
        writeLine("[*[deo]*]");
    }

    /**
     * Writes the line as it is; a failure is logged and reported as false rather than thrown.
     */
    protected boolean sendRaw(String str) {
        try {
            DebugLog.logDebug("Networking", logTag + " Send raw  Msg: " + str);
            writeLine(str);
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " Send Raw Error: " + ec.getMessage());
            return false;
        }
        return true;
    }

    public void disconnect() {
        closeSocket();
    }

    /**
     * Marks the stop, tells the peer, waits 50 ms and closes both streams. onShutdown is called
     * only when waitForThread is true, and any exception is ignored.
     */
    public void shutdown(boolean waitForThread) {
        this.stopRequested = true;
        this.sendStop();
        try{
            Thread.sleep(50);
            closeStreams();
            if (waitForThread)
                this.onShutdown();
        } catch (Exception ec) {
        }
    }

    public boolean sendStop() {
        return sendRaw("[*[stp]*]");
    }

    /**
     * Returns the announced size once the peer's file has ended, or -1. It first waits up to 60 s
     * for the fst line in the queue, then waits for feo in 60-second windows. A window with no
     * change in pendingBytes counts toward a limit, and more than 10 such windows in a row give
     * up. A feo that leaves lastFileName empty means the receive failed.
     */
    private long awaitIncomingFile() throws Exception {
        String srescode = waitForMessage("[*[fst]*]", true, 60);
        DebugLog.logDebug("Networking", "wait for file name: " + srescode);
        if (srescode.length() != 0 && !aborted) {
            // totalBytes was set from the fst line by the reader thread.
            long fileSize = totalBytes;
            long lastSize = -1;
            int cnt = 0;
            while (!aborted && isRunning()) {
                // get last packet
                srescode = this.waitForMessage("[*[feo]*]", true, 60);
                if (srescode.length() > 0) {
                    if (lastFileName.length() != 0) {
                        DebugLog.logDebug("Networking", "saved file: " + lastFileName + "=" + fileSize);
                        return fileSize;
                    }
                    break;
                } else if (lastSize != pendingBytes) {
                    // still receiving, restart the count
                    lastSize = pendingBytes;
                    cnt = 0;
                } else {
                    cnt++;
                    if (cnt > 10)
                        break;
                }
            }
            DebugLog.logDebug("Networking", "wait for file name failed: " + cnt);
        }

        return -1;
    }

    /**
     * Asks the peer for localPath with an fgt line; the peer answers with fst, fby and feo lines,
     * which handleLine stores under the sub folder. Success requires the stored file to exist with
     * the announced size. On failure it posts 14008 and deletes the partial file. Collection and
     * transfer state are reset at the end on every path.
     */
    private boolean getFile(String localPath) {
        long fileSize = -1;
        aborted = false;
        boolean rc = false;
        lastFileName = "";
        clearTransferState(true);
        DebugLog.logDebug("Networking", "get file: " + localPath);
        try {
            // Collecting starts before the request is written, so the fst line cannot be missed.
            beginCollecting();
            writeLine("[*[fgt]*]" + localPath);
            fileSize = awaitIncomingFile();
            DebugLog.logDebug("Networking", "wait file: " + fileSize);
            if (aborted) {
                rc = false;
            } else if (fileSize == -1)
                throw new Exception("Incoming file not detected");
            else {
                String locpath = ConnectionManager.getSubFolderPath();
                StorageFile localfile = FileHelper.openChild(locpath,localPath);
                if (!localfile.exists())
                    throw new Exception("Incoming file not found");
                if (localfile.length() != fileSize)
                    throw new Exception("Incoming file size incorrect");
                rc = true;
                DebugLog.logDebug("Networking", "get file ok: " + localPath);
            }
        } catch (Exception ex) {
            DebugLog.logDebug("Networking", "get file error: " + ex.toString());
            rc = false;
            this.postEvent(14008, ex.getMessage(), null);
            ConnectionManager.removeLocalFile(localPath);

        } finally {
            clearMessages();
            clearFileState();
        }
        return rc;

    }

    /**
     * With delayed true the fetch runs on a new thread, and true only means it was started.
     */
    public boolean requestFile(final String localPath, boolean delayed) {
        if (delayed) {
            new Thread(new Runnable() {
                public void run() {
                    getFile(localPath);
                }
            }).start();
            return true;
        } else {
            return getFile(localPath);
        }
    }

    /**
     * Opens the streams if needed, then refuses when stopped, not running, without a writer or
     * when canSend is false. Text goes as a txt line and bytes go through sendBytes. A broken pipe
     * sets disconnected, so runLoop drops the connection.
     */
    public boolean sendMessage(String str, byte[] bytes) {
        try {
            openStreams();
            if (stopRequested || !isRunning() || writer == null || !canSend()) {
                return false;
            }
            if (str != null) {
                DebugLog.logDebug("Networking", logTag + " Send Msg: " + (str.length() > 300 ? str.substring(0, 300) + "..." : str));
                writeLine("[*[txt]*]" + str);
            }
            if (bytes != null)
                sendBytes(bytes);
            return true;
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " Send Message Error: " + ec.getMessage());
            if (ec.getMessage() != null && ec.getMessage().toLowerCase().contains("broken pipe"))
                disconnected = true;
            return false;
        }
    }

    /***********************************************
     * Connection validation
     */
    protected abstract boolean canSend();

    /***********************************************
     * getter/setter
     */
    public boolean isRunning() {
        return running;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /*****************************************
     * HANDLER
     ***************************************/
    public void setHandler(Handler hand) {
        this.handler = hand;
    }

    /**
     * Nothing is posted when there is no handler or the code is suppressed. The code, text and
     * payload travel on a CopyProgress that posts to the handler; an error while posting is only
     * logged.
     */
    protected void postEvent(int actioncode, String msg, Object res) {
        if (handler == null)
            return;
        if (isEventSuppressed(actioncode))
            return;
        CopyProgress msgobj = new CopyProgress(0, actioncode, "", handler);
        try {
            msgobj.code = actioncode;
            msgobj.text = msg;
            msgobj.data = res;
            msgobj.post();
        } catch (Exception ec) {
            DebugLog.logDebug("Networking", logTag + " Make Callback Error: " + ec.getMessage());
        }
    }

    /**
     * Synchronized on the instance like handleLine, so lines from different threads never
     * interleave, and a send waits while a received line is being handled. Each line is flushed at
     * once. A null writer makes it throw.
     */
    protected synchronized void writeLine(String str) throws Exception {
        writer.append(str);
        writer.newLine();
        writer.flush();
    }

    /**
     * Asks the peer with an fdl line to delete outfname; a write error is ignored.
     */
    public void sendFileAbort(long tmacid, String outfname) {
        try {
            writeLine("[*[fdl]*]" + outfname);
        } catch (Exception ec) {
        }
    }

    /**
     * Reads only when the reader reports ready, so an idle connection returns null. Any line that
     * handleLine processes without throwing resets errorCount, whatever handleLine returned.
     */
    private String pollLine() throws Exception {
        String str = null;

        if (reader == null)
            throw new Exception("No Connection");

        if (reader.ready()) {
            str = readFramedLine(reader);
            handleLine(str);
            errorCount = 0;
        }

        return str;
    }

    private void recordMessage(String str) {
        synchronized (queueLock) {
            if (collecting)
                messageQueue.add(str);
        }
    }

    /**
     * Announces size and name with fst, streams the file as fby lines of up to 2048 bytes each
     * with offset, length and base64, then sends feo with the modification time. It then polls up
     * to 20 times at 100 ms (about 2 s) for the peer's fsz reply and fails unless that reply
     * equals the local size. It posts 14017 at the start, 14018 with {sent, total} per chunk and,
     * on every path, 14019 with the outcome.
     */
    private boolean sendFile(final long tmacid, final String outfname, final String infname) {
        aborted = false;
        long bytesleft = 0;
        InputStream stream = null;
        long fsize = 0;
        long modtime = 0;
        boolean sent = false;
        try {
            StorageFile infile =FileHelper.openFile(infname);
            if (!infile.exists())
                throw new Exception("File not found");
            modtime = infile.lastModified();
            fsize = infile.length();
            this.postEvent(14017, outfname, fsize);
            bytesleft = fsize;
            DebugLog.logDebug("Networking", logTag + " Send File *" + fsize + ": " +  outfname);
            writeLine("[*[fst]*]" + fsize + "[!]" + outfname);
            stream = infile.openInputStream2();
            long fileindex = 0;
            byte[] bytes = new byte[2048];
            // Stops early once the session stops running or aborted is set.
            while (bytesleft > 0 && this.isRunning()) {
                if (aborted){
                    // abort message
                    writeLine("[*[fdl]*][!]" + outfname); 
                    break;
                }
                int readsize = 2048 < bytesleft ? 2048 : (int) bytesleft;
                int readlen = stream.read(bytes);
                if (readlen == 0)
                    break;
                // send
                writeLine("[*[fby]*]" + fileindex + "[!]" + readlen + "[!]" + new String(Base64Coder.encode(bytes, 0, readlen)));
                fileindex += readlen;
                bytesleft -= readlen;
                long[] io = {fileindex, fsize};
                this.postEvent(14018, null, io);
                // Pauses between chunks for the configured poll delay.
                Thread.sleep(NetworkSettings.pollDelay);
            }
            DebugLog.logDebug("Networking", logTag + " Send File End: -" + bytesleft);

            try {
                stream.close();
                stream = null;
            } catch (IOException eio) {
            }
            // Reset before the end line, so a reply from an earlier transfer cannot satisfy the
            // wait.
            this.remoteFileSize = -1;
            writeLine("[*[feo]*]" + modtime); // file end
            int cnt = 0;
            while (cnt < 20) {
                Thread.sleep(100);
                if (this.remoteFileSize >= 0)
                    break;
                cnt++;
            }

            if (this.remoteFileSize != fsize) {
                throw new IOException("Remote file not created correctly (" + this.remoteFileSize + ")");
            }
            sent = true;
            return true;
        } catch (Exception ex) {
            DebugLog.logDebug("Networking", logTag + " Send File Error: " + ex.getMessage());
            ex.printStackTrace();
            // abort
            sendFileAbort(tmacid, outfname);

            this.postEvent(14008, ex.getMessage(), null);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException eio) {
                }
            this.postEvent(14019, outfname, sent);
            // The abort flag is cleared so the next transfer starts uncancelled.
            aborted = false;
        }
        return false;
    }

    /**
     * Stores the size from the peer's fsz line, which ends sendFile's wait. An unparsable value
     * becomes 0, so the size check then passes only for an empty file.
     */
    private boolean setRemoteFileSize(String str) {
        long fsize = 0;
        try {
            fsize = Long.parseLong(str);
        } catch (Exception ex) {
        }
        this.remoteFileSize = fsize; // save to object level
        DebugLog.logDebug("Networking", "remote file size returned as: " + remoteFileSize);
        return true;
    }

    /**
     * With delayed true, sendFile runs on a new thread and this returns true at once.
     */
    public boolean startFileSend(final long tmacid, final String title, final String fileName, boolean delayed) {
        if (delayed) {
            new Thread(new Runnable() {
                public void run() {
                    sendFile(tmacid, title, fileName);
                }
            }).start();
            return true;
        }
        return this.sendFile(tmacid, title, fileName);
    }

    private boolean sendFileInDir(final long tmacid, final String filesPath, final String fileName) {
        return startFileSend(tmacid, fileName, filesPath + fileName, true);
    }

    /**
     * Called from handleLine on the worker thread. sendFileInDir always sends on a new thread,
     * because sendFile waits for an fsz reply that only the worker thread can read.
     */
    private boolean sendFileByName(final long tmacid, final String fileName) {
        if (!isWithinSubFolder(fileName)) {
            DebugLog.logDebug("Networking", logTag + " File Get, invalid filename");
            return false;
        }
        return sendFileInDir(tmacid, ConnectionManager.getSubFolderPath(), fileName);
    }

    /**
     * Splits on / and \ and rejects any segment that is exactly "..": "a/../b" fails and "a/b..c"
     * passes. null fails.
     */
    private static boolean isWithinSubFolder(String fileName) {
        if (fileName == null)
            return false;
        for (String part : fileName.split("[/\\\\]")) {
            if (part.equals(".."))
                return false;
        }
        return true;
    }

    /**
     * Returns host:port:local id:shelf type; this is sent with the ack that answers a png line.
     */
    public String getSessionInfo() {
        return this.getHost() + ":" + this.getPort() + ":" + LocalNetwork.getLocalId() + ":" + NetworkSettings.shelfType;
    }

    /**
     * Polls the queue every pollDelay ms until a line starting with msgcheck appears, time runs
     * out, aborted is set or the session stops; otherwise it returns "". maxtime is in seconds,
     * and 0 means no limit because remaining is then never decreased. Lines that don't match are
     * removed and lost, and each one restarts the timeout.
     */
    public String waitForMessage(String msgcheck, boolean add, long maxtime) {
        long maxmillis = maxtime * 1000;
        String recvd = "";
        try {
            DebugLog.logDebug("Networking", "wait for trace: " + this.isRunning() + " * " + maxmillis + " , " + aborted);
            long remaining = maxmillis;
            while (!aborted && this.isRunning() && remaining >= 0) {
                Thread.sleep(NetworkSettings.pollDelay);
                if (maxmillis > 0)
                    remaining -= NetworkSettings.pollDelay;
                while (!aborted) {
                    recvd = "";
                    synchronized (this.queueLock) {
                        if (this.messageQueue.size() > 0)
                            recvd = this.messageQueue.remove(0);
                    }
                    if (recvd.length() == 0)
                        break;
                    if (add == false) {
                        // With add false the tag is cut off: "[*[txt]*]hi" has "]*]" at index 6
                        // and becomes "hi".
                        int cp = recvd.indexOf("]*]");
                        if (cp > 0)
                            recvd = recvd.substring(cp + 3);
                    }
                    if (recvd.startsWith(msgcheck))
                        return recvd;
                    // any other message restarts the timeout
                    remaining = maxmillis;
                }
            }
        } catch (Exception ex) {
            DebugLog.logDebug("Networking", "wait for message error: " + ex.getMessage());
            this.postEvent(14008, ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * Creates the reader and writer only when absent, so repeated calls reuse the open pair;
     * closeStreams nulls them for the next connection.
     */
    protected void openStreams() throws Exception {
        if (reader == null){
             reader = new BufferedReader(
                new InputStreamReader(this.openInput()), 8192);
        }
        if (writer == null) {
            writer = new BufferedWriter(
                    new OutputStreamWriter(this.openOutput()), 8192);
        }
    }

    protected void closeStreams() {
        if (writer != null) {
            try {writer.close();}catch (IOException io) {}
            writer = null;
        }

        if (reader != null) {
            try {reader.close();}catch (IOException io) {}
            reader = null;
        }
    }


    /**
     * Forwards its arguments to startFileSend unchanged.
     */
    public boolean sendFileFromOffset(long tmacid, String remoteName, String localPath, boolean delayed) {
        return startFileSend(tmacid, remoteName, localPath, delayed);
    }

}
