/*
 * Listens for Bluetooth RFCOMM clients for the RemoteSession machinery. initialize registers a
 * listening socket under a fixed service name and UUID, and connectOnce waits for one client
 * connection at a time. clientSocket holds the accepted connection, whose streams openInput and
 * openOutput return; closeSocket drops it before each new wait. onReleased closes the listening
 * socket and clears the adapter. shouldReconnect returns true, so the session can accept again
 * after a client is lost.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.evvinia.lib.utility.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ServerConnection extends RemoteSession {
    protected String localAddress = "01.02.03.04.05.06";
    protected String localName = "";
    protected BluetoothAdapter adapter = null;
    protected BluetoothServerSocket serverSocket = null;
    protected BluetoothSocket clientSocket = null;
    private boolean closeOnStop = true;

    public ServerConnection(Handler handler, String address, String port) {
        super(handler);
        this.localAddress = address;
        // The port argument is kept only as a name for logs and for getPort.
        this.localName = port;
        this.logTag = "ServerB";
    }

    @Override
    protected boolean connectOnce() throws Exception {
        while (!isStopRequested()) {
            closeSocket();
            try {
                // accept throws after 500 ms without a client. The error is ignored so the loop
                // can recheck isStopRequested, and the loop then waits 100 ms before trying again.
                clientSocket = serverSocket.accept(500);
            } catch (Exception Debug) {
            }
            if (clientSocket != null) {
                DebugLog.logDebug("Networking", logTag + " Connected on IP: " + localAddress + ": " + localName);
                return true;
            }
            Thread.sleep(100);
        }
        DebugLog.logDebug("Networking", logTag + " Not Connected");
        return false;
    }

    @Override
    protected void onReleased() {
        DebugLog.logDebug("Networking", logTag + " Released IP: " + localAddress + ": " + localName);
        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (IOException ignored) {
            }
            this.serverSocket = null;
        }
        adapter = null;
    }

    @Override
    protected boolean canSend() {
        return clientSocket != null;
    }

    @Override
    protected void closeSocket() {
        if (clientSocket != null) {
            DebugLog.logDebug("Networking", logTag + " Close IP: " + localAddress + ": " + localName);
            closeStreams();
            try {
                clientSocket.close();
            } catch (IOException ignored) {
            }
            clientSocket = null;
        }
    }

    @Override
    public String getHost() {
        return localAddress;
    }

    @Override
    public String getPort() {
        return localName;
    }

    @Override
    protected InputStream openInput() throws Exception {
        return clientSocket.getInputStream();
    }

    @Override
    protected OutputStream openOutput() throws Exception {
        return clientSocket.getOutputStream();
    }

    @Override
    protected boolean initialize() throws Exception {
        // Closes any listening socket left over from an earlier start before a new one is opened.
        onReleased();
        DebugLog.logDebug("Networking", logTag + " Start on IP: " + localAddress + ": " + localName);
        adapter = (BluetoothAdapter) BluetoothUtil.getAdapter();
        if (adapter == null)
            return false;
        // NetworkClient connects with this same UUID string, so the two sides only find each other
        // while both strings match.
        serverSocket = adapter.listenUsingRfcommWithServiceRecord("com.example.SampleApps", UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0"));
        return (serverSocket != null);
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected boolean shouldReconnect() {
        return true;
    }

    @Override
    protected void onShutdown() {
        if (!closeOnStop)
            return;
        // The accepted socket is closed but the field keeps its value; only closeSocket sets it to
        // null.
        if (clientSocket != null) {

            try {
                clientSocket.close();
            } catch (Exception ignored) {
            }
        }
        if (!closeOnStop)
            return;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
