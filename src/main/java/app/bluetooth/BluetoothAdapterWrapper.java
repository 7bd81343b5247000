/*
 * Looks up the platform's default Bluetooth adapter when initAdapter is called, then forwards
 * bonded-device, address, name and enabled queries to it, returning null or false instead of
 * touching an adapter that was not found.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

import java.util.Set;

@SuppressLint("InlinedApi")
public class BluetoothAdapterWrapper  {

    /**
     * Null until initAdapter runs, and still null after it on a device without Bluetooth;
     * isAvailable checks only this field.
     */
    public BluetoothAdapter adapter = null;

    public Set getBondedDevices() {

        if (!isAvailable())
            return null;

        return adapter.getBondedDevices();
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public String getAddress() {

        if (!isAvailable())
            return null;

        return adapter.getAddress();
    }

    public String getName() {

        if (!isAvailable())
            return null;

        return adapter.getName();
    }

    public boolean initAdapter() {

        adapter = BluetoothAdapter.getDefaultAdapter();

        return isAvailable();
    }

    public boolean isEnabled() {

        if (!isAvailable())
            return false;

        return adapter.isEnabled();
    }

    public boolean isAvailable() {

        return (adapter != null);
    }


}
