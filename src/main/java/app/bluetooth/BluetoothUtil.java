/*
 * Lazily creates one shared BluetoothAdapterWrapper and exposes its queries as static calls, each
 * running ensureInitialized first and returning null or false, with the exception logged, when no
 * adapter exists or the call throws. MAC addresses come back with dots instead of colons, and two
 * helpers convert between the forms. Two further methods start system activities, one asking the
 * user to enable Bluetooth and one opening the device picker, reporting to the given activity
 * under the caller's request code.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.evvinia.lib.utility.DebugLog;

import java.util.Set;

public class BluetoothUtil {

  public static String ACTION_REQUEST_ENABLE = BluetoothAdapter.ACTION_REQUEST_ENABLE;
  public static String EXTRA_DEVICE = BluetoothDevice.EXTRA_DEVICE;
  public static String ACTION_LAUNCH_DEVICE_PICKER = "android.bluetooth.devicepicker.action.LAUNCH";
  public static String ACTION_DEVICE_SELECTED = "android.bluetooth.devicepicker.action.DEVICE_SELECTED";


  /**
   * Shared by every static query; null means either not yet initialized or no adapter was found.
   */
  private static BluetoothAdapterWrapper instance;

  public static boolean isAvailable() {

    ensureInitialized();

    return (instance != null);
  }


  private static void ensureInitialized() {

    try {
      if (instance != null)
        return;

      instance = new BluetoothAdapterWrapper();

      // Resetting to null when no adapter is found means the next call to any method repeats the
      // lookup.
      if (!instance.initAdapter())
        instance = null;

    } catch (Exception e) {
      DebugLog.logDebug("Networking", "unable to init bluetooth: " + e.getMessage());
    }
  }

  public static Object getAdapter() {

    ensureInitialized();

    try {
      if (instance != null)
        return instance.adapter;

    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot get adapter: " + e.getMessage());
    }

    return null;
  }

  public static Set getBondedDevices() {

    ensureInitialized();

    try {
      if (instance != null)
        return instance.getBondedDevices();

    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot get bonded devices: " + e.getMessage());
    }

    return null;
  }

  public static String getMacAddress() {

    ensureInitialized();

    try {
      // For example, 00:11:22:33:44:55 is returned as 00.11.22.33.44.55.
      if (instance != null)
        return toDotSeparated(instance.getAddress());

    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot get mac: " + e.getMessage());
    }

    return null;
  }

  public static String getAdapterName() {

    ensureInitialized();

    try {
      if (instance != null)
        return instance.getName();

    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot get name: " + e.getMessage());
    }

    return null;
  }

  /**
   * Replaces every dot, so a null argument throws NullPointerException.
   */
  public static String toColonSeparated(String dotMac) {
    return dotMac.replace('.', ':');
  }

  public static String toDotSeparated(String colonMac) {
    return colonMac.replace(':', '.');
  }

  public static boolean isEnabled() {

    ensureInitialized();

    try {
      if (instance != null)
        return instance.isEnabled();

    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot get enabled: " + e.getMessage());
    }

    return false;
  }

  public static boolean requestEnable(Activity context, int reqCode) {

    try {
      Intent dialogIntent = new Intent(ACTION_REQUEST_ENABLE);
      // True means only that the request was launched; whether the user enabled Bluetooth arrives
      // later in the activity's onActivityResult under reqCode.
      context.startActivityForResult(dialogIntent, reqCode);
      return true;
    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot show connect dialog: " + e.getMessage());
    }

    return false;
  }


  public static boolean showScanDialog(Activity context, BroadcastReceiver receiver, int reqCode) {

    try {
      // Asks the picker for no authentication and filter type 0, and keeps it out of the
      // recent-apps list.
      Intent dialogIntent = new Intent(ACTION_LAUNCH_DEVICE_PICKER)
          .putExtra("android.bluetooth.devicepicker.extra.NEED_AUTH", false)
          .putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE", 0)
          .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      // True means only that the picker started, not that a device was chosen.
      context.startActivityForResult(dialogIntent, reqCode);
      return true;
    } catch (Exception e) {
      DebugLog.logDebug("Bluetooth", "cannot show scan dialog: " + e.getMessage());
    }

    return false;
  }


}
