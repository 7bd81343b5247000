/*
 * Accepts one TCP client at a time on a local port for the RemoteSession machinery. initialize
 * binds a ServerSocket, and connectOnce polls accept until a client arrives or a stop is
 * requested. openInput and openOutput then give the base class the streams of the accepted socket.
 * clientSocket is the shared state: closeSocket drops it before each new accept, and onReleased
 * closes the listening socket. shouldReconnect returns true, so after a client is lost the session
 * may accept the next one.
 */
package app.bluetooth;

import android.os.Handler;

import com.evvinia.lib.utility.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class BluetoothClient extends RemoteSession {

    protected String localHost = "127.0.0.1";
    protected int localPort = 0;
    protected ServerSocket serverSocket = null;
    protected Socket clientSocket = null;
    private boolean closeOnStop = true;

    public BluetoothClient(Handler handler, String serverHost, int serverPort) {
        super(handler);
        // The host is used only in log lines and by getHost; the listening socket binds the port
        // on every local address.
        this.localHost = serverHost;
        this.localPort = serverPort;
        this.logTag = "Server";
    }

    @Override
    protected boolean connectOnce() throws Exception {
        while (!isStopRequested()) {
            closeSocket();
            try
            {
                // accept waits up to the 5000 ms timeout set in initialize and then throws. The
                // exception is ignored so the loop can recheck isStopRequested instead of blocking
                // for good.
                clientSocket = serverSocket.accept();
            }
            catch (Exception Debug)
            {
            }
            if ((clientSocket!=null) && (clientSocket.isConnected())) {
                // Reads on the accepted socket time out after 200 ms instead of blocking.
                clientSocket.setSoTimeout(200);
                clientSocket.setKeepAlive(true);
                DebugLog.logDebug("Networking",logTag + " Connected on IP: "+ localHost +": "+localPort);
                return true;
            }
            // Pauses briefly before the next accept when no client arrived.
            Thread.sleep(100);
        }
        DebugLog.logDebug("Networking",logTag + " Not Connected");
        return false;
    }

    @Override
    protected void onReleased() {
        DebugLog.logDebug("Networking",logTag + " Released IP: "+ localHost +": "+localPort);
        if (this.serverSocket!=null)
        {
            try
            {
                this.serverSocket.close();
            }
            catch (IOException Debug)
            {}
            this.serverSocket = null;
        }        
    }

    @Override
    protected boolean canSend() {
        return clientSocket!=null;
    }

    @Override
    protected void closeSocket() {
        if (clientSocket!=null)
        {
            DebugLog.logDebug("Networking",logTag + " Close IP: "+ localHost +": "+localPort);
            closeStreams();
            try
            {
                clientSocket.close();
            }
            catch (IOException Debug)
            {}
            clientSocket = null;
        }  
    }

    @Override
    protected void onShutdown() {
        if (!closeOnStop)
            return;
        if (clientSocket!=null)
        {
            try
            {
                // Each shutdown step can throw on a socket that is already closed, which skips the
                // remaining steps; all such errors are ignored.
                clientSocket.shutdownInput();
                clientSocket.shutdownOutput();
                clientSocket.close();
            }
            catch (Exception ignored)
            {}
        }
        if (!closeOnStop)
            return;
        if (serverSocket!=null)
        {
            try
            {
                serverSocket.close();
            }
            catch (Exception ignored)
            {}
        }
    }

    @Override
    public String getHost() {
        return localHost;
    }

    @Override
    public String getPort() {
        return ""+localPort;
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
        DebugLog.logDebug("Networking",logTag+" Start on IP: "+ localHost +": "+localPort);
        serverSocket = new ServerSocket(localPort);
        // The 5000 ms accept timeout is what lets connectOnce poll. The 8192-byte value is the
        // proposed receive buffer size for the sockets this server accepts.
        serverSocket.setSoTimeout(5000);
        serverSocket.setReceiveBufferSize(8192);
        return true;
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected boolean isReady() {
        return true;
    }

    @Override
    protected boolean shouldReconnect() {
        return true;
    }
}
