package app.bluetooth;

import com.evvinia.lib.shelfapps.R;

/**
 * String ids for the connection status texts loaded by ConnectionManager.loadStrings.
 */
public final class MessageIds {
    public static final int scanningError = R.string.bt_scanning_error;
    public static final int connectionBroken = R.string.bt_connection_broken;
    public static final int noNetworkConnection = R.string.bt_no_network_connection;
    public static final int noResponse = R.string.bt_no_response;
    public static final int foundDevice = R.string.bt_found_device;
    public static final int foundDevices = R.string.bt_found_devices;
    public static final int disconnected = R.string.bt_disconnected;
    public static final int connected = R.string.bt_connected;
    public static final int connectionReleased = R.string.bt_connection_released;
    public static final int connecting = R.string.bt_connecting;
    public static final int responseTimedOut = R.string.bt_response_timed_out;
    public static final int syncNotSent = R.string.bt_sync_not_sent;
    public static final int connectionConfirmed = R.string.bt_connection_confirmed;
    public static final int connectionChecked = R.string.bt_connection_checked;
    public static final int checkConnection = R.string.bt_check_connection;
    public static final int readyToConnect = R.string.bt_ready_to_connect;
    public static final int waitingForMethod = R.string.bt_waiting_for_method;
    public static final int connectingTo = R.string.bt_connecting_to;
    public static final int waitingForConnection = R.string.bt_waiting_for_connection;
    public static final int scanningForDevices = R.string.bt_scanning_for_devices;
}
