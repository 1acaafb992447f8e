package ml.xuexin.bleconsultant.entity;

import android.bluetooth.BluetoothDevice;

/**
 * A device seen by the scan, with the name and signal strength of its latest advertisement.
 */
public class BleClient {
    private final BluetoothDevice device;
    private final String name;
    private final int rssi;

    public BleClient(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }
}
