// Stand-in for a Bluetooth LE device near the phone (a device is not rebuilt), played through
// Robolectric's Bluetooth shadows: it advertises to the scans under way and, when the app connects,
// accepts after a moment and offers one service with one characteristic (SERVICE, CHARACTERISTIC
// below) that takes writes and notifies; what the app writes to it, it notifies back once the app
// has turned notifications on.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class Device {
  public static final String SERVICE = "0000ffe1-0000-1000-8000-00805f9b34fb";
  public static final String CHARACTERISTIC = "0000ffe3-0000-1000-8000-00805f9b34fb";
  private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final long ACCEPT_MILLIS = 100;

  public final BluetoothDevice device;
  /** The app's latest connection to this device. */
  public BluetoothGatt link;
  private final Handler handler = new Handler(Looper.getMainLooper());

  public Device(String address, String name) {
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
  }

  /** The device advertises, heard at rssi by every scan under way. */
  public void advertise(int rssi) {
    advertise(device, rssi);
  }

  /** device advertises, heard at rssi by every scan under way. */
  public static void advertise(BluetoothDevice device, int rssi) {
    for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
    }
  }

  private void accept(BluetoothGatt gatt) {
    link = gatt;
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    service.addCharacteristic(characteristic);
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(characteristic);
    shadow.setGattCallback(new Link(shadow.getGattCallback()));
    handler.postDelayed(() -> shadow.notifyConnection(device.getAddress()), ACCEPT_MILLIS);
  }

  /** The device's end of one connection: the app's callback hears it through this. */
  private final class Link extends BluetoothGattCallback {
    private final BluetoothGattCallback app;
    private boolean notifying;

    Link(BluetoothGattCallback app) {
      this.app = app;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      app.onCharacteristicWrite(gatt, characteristic, status);
      byte[] written = characteristic.getValue().clone();
      handler.post(() -> {
        if (notifying) {
          characteristic.setValue(written);
          app.onCharacteristicChanged(gatt, characteristic);
        }
      });
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      app.onCharacteristicChanged(gatt, characteristic);
    }
  }
}
