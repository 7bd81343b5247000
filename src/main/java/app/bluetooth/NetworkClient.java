/*
 * Bluetooth RFCOMM client with scanning, built on SocketConnection. scanHosts lists the already
 * bonded devices as results without connecting to them. connectOnce opens an RFCOMM socket to the
 * device that getHost names, using the same service UUID that ServerConnection listens on. The
 * adapter is fetched in initialize and cleared in onReleased. socket is the live connection that
 * canSend, openInput and openOutput rely on.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.evvinia.lib.utility.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

@SuppressLint("MissingPermission")
public class NetworkClient extends SocketConnection {
    protected String defaultAddress = "01.02.03.04.05.06";
    protected String defaultPort = "";
    protected BluetoothAdapter adapter = null;
    protected BluetoothDevice remoteDevice = null;
    protected BluetoothSocket socket = null;
    private boolean closeOnStop = true;

    public NetworkClient(Handler handler, String address, String port) {
        super(handler);
        this.defaultAddress = address;
        this.defaultPort = port;
        this.logTag = "ClientB";
    }

    @Override
    protected synchronized void scanHosts() {
        Set<BluetoothDevice> devices = BluetoothUtil.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                addDeviceIfNew(device, "Paired");
            }
        }
    }

    @Override
    protected boolean connectOnce() throws Exception {
        try {
            closeSocket();
            // getHost holds the address in dot-separated form. It is converted with
            // BluetoothUtil.toColonSeparated because getRemoteDevice expects a colon-separated
            // address.
            remoteDevice = adapter.getRemoteDevice(getRemoteAddress());
            DebugLog.logDebug("Networking",
                    logTag + " Try Connect on " + getHost() + " : " + getPort());
            BluetoothSocket candidate = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString("CF3479F1-4F65-4742-B476-9A3886FDADA0"));
            // Assigned before connect, so if connect throws, closeSocket in the catch closes it
            // and sets it to null. A socket that is still non-null afterwards therefore means
            // connect returned normally.
            socket = candidate;
            if (candidate != null)
                candidate.connect();
        } catch (Exception Debug) {
            closeSocket();
        }
        if (socket != null) {
            DebugLog.logDebug("Networking",
                    logTag + " Connected on IP: " + getHost() + " : " + getPort());
            return true;
        }
        closeSocket();
        if (currentHost != null)
            return false;
        DebugLog.logDebug("Networking", logTag + " Not Connected");
        return false;
    }

    @Override
    protected void onReleased() {
        DebugLog.logDebug("Networking",
                logTag + " Released on IP: " + getHost() + " : " + getPort());
        // A later initialize fetches a fresh adapter.
        adapter = null;
    }

    @Override
    protected boolean canSend() {
        return socket != null;
    }

    @Override
    protected void closeSocket() {
        if (socket != null) {
            DebugLog.logDebug("Networking",
                    logTag + " Close IP: " + getHost() + " : " + getPort());
            closeStreams();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public String getHost() {
        // During a scan, currentHost is set and takes precedence over the constructor address;
        // getPort likewise returns currentLabel.
        return (currentHost == null) ? defaultAddress : currentHost;
    }

    @Override
    public String getPort() {
        return (currentHost == null) ? defaultPort : currentLabel;
    }

    protected String getRemoteAddress() {
        return BluetoothUtil.toColonSeparated(getHost());
    }

    @Override
    protected InputStream openInput() throws Exception {
        return this.socket.getInputStream();
    }

    @Override
    protected OutputStream openOutput() throws Exception {
        return this.socket.getOutputStream();
    }

    @Override
    protected boolean initialize() throws Exception {
        DebugLog.logDebug("Networking",
                logTag + " Start on IP: " + getHost() + " : " + getPort());
        onReleased();
        adapter = (BluetoothAdapter) BluetoothUtil.getAdapter();
        // Returns false when BluetoothUtil.getAdapter yields null.
        return adapter != null;
    }

    @Override
    protected boolean shouldReconnect() {
        return false;
    }

    @Override
    protected void onShutdown() {
        if (!closeOnStop)
            return;
        if (socket != null) {

            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Dot-separated, so the address stays a single field in ':'-separated records.
     */
    public static String addressOf(BluetoothDevice device) {
        return BluetoothUtil.toDotSeparated(device.getAddress());
    }

    public static String deviceName(BluetoothDevice device) {
        String name = device == null ? null : device.getName();
        if (name == null || name.length() == 0 || name.equalsIgnoreCase("null"))
            name = "Unknown";
        // Records are split on ':', so any colons in a name become '-'. A missing name, or the
        // text "null", becomes "Unknown".
        return name.replace(':', '-');
    }

    private void addDeviceIfNew(BluetoothDevice device, String connected) {
        String address = addressOf(device);
        String name = deviceName(device);
        DeviceInfo result = null;
        // Walks results from the end. The size check skips indexes that no longer exist if the
        // list shrank in the meantime. If the address is already present (compared ignoring case),
        // nothing is added.
        int count = results.size();
        while (count-- > 0) {
            result = null;
            if (count < results.size())
                result = results.get(count);
            if (result == null)
                continue;
            if (result.address.equalsIgnoreCase(address))
                return;
        }
        // A device named "Phone" gives "<address>:0:Phone:-1:Paired", with port 0 and rank -1.
        addResult(address + ":0:" + name + ":-1:" + connected);
    }

    public static String nameOf(BluetoothDevice device) {
        return deviceName(device);
    }

    public static String describeName(BluetoothDevice device) {
        return deviceName(device);
    }

    public static String describeAddress(BluetoothDevice device) {
        return addressOf(device);
    }

}
