package app.bluetooth;

public class NetworkSettings {

    /**
     * Expanded scans try the ten ports from 8961 to 8970.
     */
    public static int basePort = 8961;
    public static long delayMs = 100;
    public static int connectTimeout = 300;
    public static int unsetValue = -1;
    public static boolean deepScanEnabled = false;
    public static long pollDelay = delayMs;
    public static int timeout = connectTimeout;
    /**
     * Sent as the fourth field of the session info; peers compare it with their own shelf type.
     */
    public static int shelfType = unsetValue;
}
