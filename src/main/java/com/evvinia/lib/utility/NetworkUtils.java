/*
 * Answers connectivity questions from the active NetworkInfo that ConnectivityManager reports,
 * asking the system afresh on each call and keeping no state. A null context makes
 * getActiveNetworkInfo2 return null, so most checks then return false, but isNetworkAvailable
 * returns true. isFastMobile classifies the connection by type and subtype through a fixed table.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Returns null for a null context or when the system has no active network.
     */
    public static NetworkInfo getActiveNetworkInfo2(Context context){
        if (context == null){return null;}
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context is taken as online, so callers without a context still try the network;
        // with a context and no active network the answer is false.
        if (context == null){return true;}
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null){
            return info.isConnectedOrConnecting();
        }
        return false;
    }

    /**
     * Requires a connected or connecting network, then classifies it by type and subtype.
     */
    public static boolean isFastMobile(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null) {
            if (info.isConnectedOrConnecting()){
                return isFastNetworkType(info.getType(), info.getSubtype());
            }
        }
        return false;
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null) {
            if (info.isConnectedOrConnecting()){
                return info.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return false;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        if (info != null) {
            if (info.isConnectedOrConnecting()){
                return info.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return false;
    }

    /**
     * Unlike the checks above, a network that is still connecting counts as not connected here.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        return info != null && info.isConnected();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        return info != null && info.isRoaming();
    }

    /**
     * Type 1 always counts as fast. Type 0 goes by the subtype table: 1, 2, 4, 7 and 11 are slow;
     * 3, 5, 6, 8 to 10, 12 to 15 and anything above 15 are fast. Subtype 0, negative subtypes and
     * every other type are slow.
     */
    private static boolean isFastNetworkType(int type, int subtype) {
        if (type == 1) {
            return true;
        }
        if (type == 0) {
            switch(subtype) {
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return true;
                case 4:
                    return false;
                case 5:
                    return true;
                case 6:
                    return true;
                case 7:
                    return false;
                case 8:
                    return true;
                case 9:
                    return true;
                case 10:
                    return true;
                case 11:
                    return false;
                case 12:
                    return true;
                case 13:
                    return true;
                case 14:
                    return true;
                case 15:
                    return true;
                default:
                    // Subtypes of 15 or below that reach the default fall through to the final
                    // false.
                    if (subtype > 15){
                        return true;
                    }
            }
        }
        return false;
    }

    // Names other callers use for the members above.
    public static boolean isOnline(Context context) { return isNetworkAvailable(context); }
    public static boolean isWifiConnected(Context context) { return isWifi(context); }
    public static boolean isMobileConnected(Context context) { return isMobile(context); }

    public static boolean isEthernet(Context context) {
        NetworkInfo info = getActiveNetworkInfo2(context);
        // Like isWifi and isMobile, it also accepts a network that is still connecting.
        return info != null && info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    // True on a metered connection (mobile data, tethering), as the system reports it.
    public static boolean isMetered(Context context) {
        // A null context gives false here, unlike isNetworkAvailable, which reports true.
        if (context == null) return false;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered();
    }
}
