/*
 * Keeps one shared Bluetooth LE client. init binds it to an adapter; setScanClientsHelper runs a
 * scan that gathers devices by address and hands them to the helper on a timer; connect opens one
 * GATT link at a time. Connection and discovery callbacks are posted to the main thread and
 * dropped unless they come from the current gatt. An attempt ends through finishConnect when
 * discovery succeeds or fails, through overtimeTask on timeout, or when disconnect or another
 * connect clears it. After that, state changes go to connectionStateListener. registerNotify,
 * unregisterNotify and sendToBle need a connected link.
 */
package ml.xuexin.bleconsultant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ml.xuexin.bleconsultant.entity.BleClient;
import ml.xuexin.bleconsultant.port.ConnectCallback;
import ml.xuexin.bleconsultant.port.ConnectionStateListener;
import ml.xuexin.bleconsultant.port.NotifyListener;
import ml.xuexin.bleconsultant.port.ScanClientsHelper;
import ml.xuexin.bleconsultant.tool.BleLog;

/**
 * Scans, connects to one device at a time and talks to its characteristics over Bluetooth LE.
 * Every callback reaches its listener on the main thread.
 */
public class BleConsultant {
    /** Told to a ConnectCallback once the connected device's services are known. */
    public static final int STATE_SERVICES_DISCOVERED = 4;
    /** Told to a ConnectCallback where the services of the connected device could not be read. */
    public static final int STATE_SERVICES_DISCOVER_FAILED = 5;
    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications or indications on the remote device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static BleConsultant instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by address, so a device that advertises again replaces its entry with its latest name
     * and RSSI but keeps its first-seen place. Guarded by this object's lock, which getScanClients
     * and onScanResult both take.
     */
    private final Map<String, BleClient> scanClients = new LinkedHashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private ScanClientsHelper scanClientsHelper;
    /**
     * Tracks whether startScan is in effect, so a new helper doesn't start a second scan and
     * stopScan is only called after a start.
     */
    private boolean scanning;
    private BluetoothGatt gatt;
    private boolean connected;
    /**
     * Replaced rather than changed in place; getCurrentServices hands out copies.
     */
    private List<BluetoothGattService> services = new ArrayList<>();
    private ConnectCallback connectCallback;
    private NotifyListener notifyListener;
    private ConnectionStateListener connectionStateListener;

    public static synchronized BleConsultant getInstance() {
        if (instance == null) {
            instance = new BleConsultant();
        }
        return instance;
    }

    /** Starts afresh on context's Bluetooth adapter: no scan, no connection, no devices seen. */
    public void init(Context context) {
        // The old scan and link are stopped before adapter is replaced, because stopping the scan
        // goes through the adapter that started it.
        setScanClientsHelper(null);
        disconnect();
        synchronized (this) {
            scanClients.clear();
        }
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null where there is no Bluetooth manager; isSupportBle and isEnabled then answer false
        // and scans are refused.
        adapter = manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return adapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean hasConnected() {
        return connected;
    }

    public void setNotifyListener(NotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public void setConnectionStateListener(ConnectionStateListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    /** The devices seen since scanning began, one per address. */
    public synchronized List<BleClient> getScanClients() {
        return new ArrayList<>(scanClients.values());
    }

    /**
     * Scans while a helper is set, reporting to it every getReportPeriod() ms; another helper
     * replaces it and null stops the scan. False where the scan cannot run.
     */
    public boolean setScanClientsHelper(ScanClientsHelper helper) {
        // Clearing the pending report first keeps a single report chain; otherwise each call would
        // add a chain and reports would come more often.
        handler.removeCallbacks(reportTask);
        scanClientsHelper = helper;
        // Null while the adapter is off. A stop then skips stopScan but still clears scanning.
        BluetoothLeScanner scanner = isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (helper == null) {
            if (scanning && scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanning = false;
            return true;
        }
        if (scanner == null) {
            BleLog.e("Scan needs an enabled Bluetooth adapter");
            return false;
        }
        if (!scanning) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
        // The first report comes one period after this call; with a period of 100 it comes at 100
        // ms.
        handler.postDelayed(reportTask, helper.getReportPeriod());
        return true;
    }

    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            // Read on every tick, so a replacement helper's filter and period apply from the next
            // run; null ends the chain.
            ScanClientsHelper helper = scanClientsHelper;
            if (helper == null) {
                return;
            }
            List<BleClient> clients = new ArrayList<>();
            // getScanClients returns a copy, so the filter runs outside the lock.
            for (BleClient client : getScanClients()) {
                if (helper.clientFilter(client)) {
                    clients.add(client);
                }
            }
            helper.reportClients(clients);
            handler.postDelayed(this, helper.getReportPeriod());
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            synchronized (BleConsultant.this) {
                // The name can be null where the device gives none.
                scanClients.put(device.getAddress(), new BleClient(device, device.getName(), result.getRssi()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("Scan failed: " + errorCode);
        }
    };

    /**
     * Connects to client's device, closing any earlier connection first; an earlier attempt still
     * under way ends as disconnected.
     */
    public void connect(BleClient client, ConnectCallback callback) {
        // A pending callback hears STATE_DISCONNECTED here. This has to come before disconnect,
        // which drops connectCallback without telling it; with no attempt pending, nothing is
        // told.
        finishConnect(BluetoothProfile.STATE_DISCONNECTED);
        disconnect();
        connectCallback = callback;
        BleLog.d("Connecting to " + client.getAddress());
        // gatt is set before any callback can compare against it; autoConnect is false and the
        // link uses LE transport.
        gatt = client.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        // With an overtime of 15000 the task runs after 15 s, unless finishConnect or disconnect
        // removes it first.
        handler.postDelayed(overtimeTask, callback.getOvertimeTime());
    }

    private final Runnable overtimeTask = new Runnable() {
        @Override
        public void run() {
            // Taken before disconnect, which clears the field.
            ConnectCallback callback = connectCallback;
            BleLog.e("Connection overtime");
            disconnect();
            if (callback != null) {
                callback.onOvertime();
            }
        }
    };

    /** Ends the attempt under way, telling its callback state. */
    private void finishConnect(int state) {
        handler.removeCallbacks(overtimeTask);
        ConnectCallback callback = connectCallback;
        // Cleared before the call so that no callback hears two outcomes, and so a connect made
        // from inside onStateChange keeps its own callback.
        connectCallback = null;
        if (callback != null) {
            callback.onStateChange(state);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(overtimeTask);
        connectCallback = null;
        connected = false;
        services = new ArrayList<>();
        // gatt is cleared before the old link is closed, so callbacks the old link has already
        // posted fail the g != gatt check and change nothing.
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    public List<BluetoothGattService> getCurrentServices() {
        return new ArrayList<>(services);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                BleLog.d("Connection state " + newState + ", status " + status);
                // Taken before disconnect below clears it, so a pending attempt still hears
                // STATE_DISCONNECTED.
                ConnectCallback callback = connectCallback;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Set before discovery, so findCharacteristic accepts lookups from this point.
                    connected = true;
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // This also cancels the timeout and forgets the callback, so later state
                    // changes go only to connectionStateListener.
                    disconnect();
                }
                // While an attempt is pending, its callback hears the state and the listener does
                // not.
                if (callback != null) {
                    callback.onStateChange(newState);
                } else if (connectionStateListener != null) {
                    connectionStateListener.onStateChange(newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    services = new ArrayList<>(g.getServices());
                    finishConnect(STATE_SERVICES_DISCOVERED);
                } else {
                    BleLog.e("Service discovery failed: " + status);
                    finishConnect(STATE_SERVICES_DISCOVER_FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Unlike the connection callbacks, this one is not checked against gatt. The values
            // are read on the calling thread and handed to the posted task.
            final byte[] value = characteristic.getValue();
            final String serviceUUID = characteristic.getService().getUuid().toString();
            final String characteristicUUID = characteristic.getUuid().toString();
            BleLog.d("Notified " + characteristicUUID + ":" + BleLog.parseByte(value));
            handler.post(() -> {
                if (notifyListener != null) {
                    notifyListener.onNotify(serviceUUID, characteristicUUID, value);
                }
            });
        }
    };

    private BluetoothGattCharacteristic findCharacteristic(String serviceUUID, String characteristicUUID) {
        // Null while there is no link or before STATE_CONNECTED. UUID.fromString throws
        // IllegalArgumentException on a malformed string.
        if (gatt == null || !connected) {
            return null;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUUID));
    }

    /** Turns on the characteristic's notifications; false where it isn't there. */
    public boolean registerNotify(String serviceUUID, String characteristicUUID) {
        return setNotify(serviceUUID, characteristicUUID, true);
    }

    public boolean unregisterNotify(String serviceUUID, String characteristicUUID) {
        return setNotify(serviceUUID, characteristicUUID, false);
    }

    private boolean setNotify(String serviceUUID, String characteristicUUID, boolean enable) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUUID, characteristicUUID);
        // setCharacteristicNotification switches delivery on this side only; the descriptor write
        // below switches it on the device.
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // Indication is chosen where the characteristic lacks PROPERTY_NOTIFY. For example,
            // properties with only PROPERTY_INDICATE get ENABLE_INDICATION_VALUE.
            boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0;
            descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result of this write does not change the answer: true means the local setting
            // took. True is also answered where the descriptor is absent.
            gatt.writeDescriptor(descriptor);
        }
        return true;
    }

    /** Writes bytes to the characteristic; false where it isn't there or nothing is connected. */
    public boolean sendToBle(String serviceUUID, String characteristicUUID, byte[] bytes) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(bytes);
        BleLog.d("Writing " + characteristicUUID + ":" + BleLog.parseByte(bytes));
        // Answers whether the write was started, not whether the device received it.
        return gatt.writeCharacteristic(characteristic);
    }
}
