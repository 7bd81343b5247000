/*
 * Lists the device's IPv4 addresses together with the interface they belong to and a preference
 * rank, and picks the best one. listAddressesLogged walks all network interfaces and interfaceRank
 * scores each one by its name. findBestAddress keeps the address with the highest score. The other
 * methods build a display label from the app name and the Bluetooth adapter name, or forward to
 * other methods.
 */
package app.bluetooth;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class LocalNetwork {

    /**
     * Copies source[0..count-1] into target starting at offset. Both arrays must be long enough,
     * or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static void copyBytes(byte[] source, byte[] target, int offset, int count) {
        for (int j = 0; j < count; j++) {
            target[j + offset] = source[j];
        }
    }

    public static ArrayList<String[]> listAddresses() {
        return listAddressesLogged(Boolean.FALSE);
    }

    /**
     * Each entry is {host, interface name, rank as text}. If enumeration fails with a
     * SocketException, the addresses gathered so far are returned.
     */
    public static ArrayList<String[]> listAddressesLogged(Boolean showDetails) {
        ArrayList<String[]> addresses = new ArrayList<String[]>();
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface netInterface = netInterfaces.nextElement();
                String interfaceName = netInterface.getName();
                int rank = interfaceRank(interfaceName);
                Enumeration<InetAddress> inetAddresses = netInterface.getInetAddresses();
                int instance = 0;
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address.isLoopbackAddress())
                        continue;
                    // The counter also counts addresses that the IPv4 filter drops later. If an
                    // interface lists an IPv6 address first, its IPv4 entry is named, for example,
                    // "wlan0 (2)".
                    instance += 1;
                    String name = interfaceName;
                    if (instance > 1)
                        name += " (" + instance + ")";
                    if (showDetails)
                        logAddress(name + " [" + rank + "]", address);
                    String host = address.getHostAddress();
                    // Only dotted-quad strings pass, so IPv6 addresses are skipped.
                    if ((!host.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) || (host.equalsIgnoreCase("127.0.0.1")))
                        continue;
                    String[] record = new String[3];
                    record[0] = host; //IP
                    record[1] = name; //DeviceName
                    record[2] = "" + rank; //Rank
                    addresses.add(record);
                }
            }
        } catch (SocketException Debug) {
            DebugLog.logDebug("Networking", "Get IP Address Failed: " + Debug.toString());
        }
        return addresses;
    }

    public static String deviceLabel() {
        String appName = AppInfo.appNameShort;
        String deviceName = BluetoothUtil.getAdapterName();
        // An adapter name given as the text "null" is treated as missing.
        if (deviceName != null && deviceName.length() > 0 && !deviceName.equalsIgnoreCase("null"))
            return appName + " - " + deviceName;
        return appName;
    }

    private static int interfaceRank(String interfaceName) {
        String name = interfaceName.toLowerCase();
        // Order matters. "wlan0" also contains "lan", so wlan is checked before lan, and "usbnet0"
        // gets 30 because usb is checked first. Names that match nothing, such as "eth0", get 50.
        if (name.contains("usb"))
            return 30;
        if (name.contains("wlan"))
            return 99;
        if (name.contains("lan"))
            return 80;
        if (name.contains("net"))
            return 80;
        return 50;
    }

    public static String getBestAddress() {
        return findBestAddress(Boolean.FALSE);
    }

    public static String findBestAddress(Boolean showDetails) {
        ArrayList<String[]> addresses = listAddressesLogged(showDetails);
        String ip = "";
        String rank = "";
        for (int index = 0; index < addresses.size(); index += 1) {
            String[] record = addresses.get(index);
            // Ranks are compared as text, which still orders them correctly because every rank has
            // two digits ("99" > "80" > "50" > "30"). The empty start value loses to any rank, and
            // on a tie the earlier address is kept. The result is "" when no address qualifies.
            if (record[2].compareTo(rank) <= 0) continue;
            rank = record[2];
            ip = record[0];
        }
        return ip;
    }

    public static void logAddress(String tag, InetAddress address) {
        if (address == null)
            return;
        DebugLog.logDebug(tag, "host=" + address.getHostAddress());
        DebugLog.logDebug(tag, "name=" + address.getHostName());
    }

    public static boolean hasNetwork() {
        return BluetoothUtil.isAvailable();
    }

    public static String getAddress() {
        return getBestAddress();
    }

    public static boolean isReady() {
        return hasNetwork();
    }

    public static String getLocalId() {
        return deviceLabel();
    }

    public static ArrayList<String[]> listInterfaces() {
        return listAddresses();
    }

}
