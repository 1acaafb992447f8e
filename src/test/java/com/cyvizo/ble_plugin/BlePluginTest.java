package com.cyvizo.ble_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
  private static final String SERVICE = "0000ffe1-0000-1000-8000-00805f9b34fb";
  private static final String CHARACTERISTIC = "0000ffe3-0000-1000-8000-00805f9b34fb";
  private BluetoothAdapter adapter;
  private DartSide dart;

  @Before
  public void start() {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  private DartSide.Reply call(String method, Object arguments, long timeoutMillis) {
    return dart.call("ble_plugin", method, arguments, timeoutMillis);
  }

  private static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** The device advertises, seen by the scan that scanDevice started. */
  private BluetoothDevice advertise(String address, String name, int rssi) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
    }
    return device;
  }

  /** Scans, connects to a device with one service and answers as the device would. */
  private BluetoothGatt connect() {
    assertEquals(true, call("scanDevice", args("interval", 100, "reset", true), 1000).value);
    BluetoothDevice device = advertise("AA:BB:CC:DD:EE:01", "mBot", -50);
    DartSide.Reply connected = call("connectDevice", args("uuid", device.getAddress()), 0);
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
    shadowOf(gatt).addDiscoverableService(service);
    shadowOf(gatt).notifyConnection(device.getAddress());
    DartSide.idleUntil(() -> connected.done, 2000);
    assertEquals(true, connected.value);
    return gatt;
  }

  @Test
  public void adapterStateAndSupport() {
    assertEquals(true, call("isBleSupported", null, 1000).value);
    assertEquals(true, call("isBleOn", null, 1000).value);
    assertEquals(true, call("canOpenBleDirectly", null, 1000).value);
    assertEquals(true, call("openBleDirectly", null, 1000).value);

    shadowOf(adapter).setEnabled(false);
    assertEquals(false, call("isBleOn", null, 1000).value);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    DartSide.idleUntil(() -> !dart.received.isEmpty(), 1000);
    assertEquals(false, dart.received("ble_plugin", "changedBleState").get(0).arguments);
  }

  @Test
  public void scanReportsDevicesUntilStopped() {
    assertEquals(true, call("scanDevice", args("interval", 100, "reset", true), 1000).value);
    advertise("AA:BB:CC:DD:EE:01", "mBot", -50);
    advertise("AA:BB:CC:DD:EE:02", null, -70);
    DartSide.idleUntil(() -> !dart.received.isEmpty(), 1000);
    List<?> found = (List<?>) dart.received("ble_plugin", "foundDevices").get(0).arguments;
    assertEquals(Arrays.asList(args("name", "mBot", "uuid", "AA:BB:CC:DD:EE:01", "rssi", -50),
        args("name", "", "uuid", "AA:BB:CC:DD:EE:02", "rssi", -70)), found);

    assertEquals(true, call("stopScanDevice", null, 1000).value);
    dart.received.clear();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(Collections.emptyList(), dart.received);
  }

  @Test
  public void connectionOvertimeAnswersFalse() {
    call("scanDevice", args("interval", 100, "reset", true), 1000);
    advertise("AA:BB:CC:DD:EE:03", "quiet", -80);
    DartSide.Reply reply = call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:03"), 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
    assertTrue(!reply.done);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(false, reply.value);
    assertEquals(false, call("getConnected", null, 1000).value);
  }

  @Test
  public void connectedDeviceServicesNotifyWriteAndDisconnect() {
    BluetoothGatt gatt = connect();
    ShadowBluetoothGatt device = shadowOf(gatt);
    assertEquals(true, call("getConnected", null, 1000).value);
    assertEquals(Collections.singletonMap(SERVICE, Collections.singletonList(CHARACTERISTIC)),
        call("getServices", null, 1000).value);

    BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(SERVICE))
        .getCharacteristic(UUID.fromString(CHARACTERISTIC));
    Map<String, Object> uuids = args("serviceUUID", SERVICE, "characteristicUUID", CHARACTERISTIC);
    device.allowCharacteristicNotification(characteristic);
    assertEquals(true, call("notifyValueWithServiceUUIDAndCharacteristicUUID", uuids, 1000).value);
    characteristic.setValue(new byte[] {1, 2, 3});
    device.getGattCallback().onCharacteristicChanged(gatt, characteristic);
    DartSide.idleUntil(() -> !dart.received("ble_plugin", "reveivedValue").isEmpty(), 1000);
    Map<?, ?> value = (Map<?, ?>) dart.received("ble_plugin", "reveivedValue").get(0).arguments;
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) value.get("bytes"));
    assertEquals(SERVICE, value.get("serviceUUID"));
    assertEquals(CHARACTERISTIC, value.get("characteristicUUID"));
    assertEquals(true, call("cancelNotifyValueWithServiceUUIDAndCharacteristicUUID", uuids, 1000).value);

    Map<String, Object> write = args("serviceUUID", SERVICE, "characteristicUUID", CHARACTERISTIC, "bytes", new byte[] {9, 8});
    assertEquals(true, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);
    assertArrayEquals(new byte[] {9, 8}, device.getLatestWrittenBytes());
    write.put("characteristicUUID", SERVICE);
    assertEquals(false, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);

    device.notifyDisconnection("AA:BB:CC:DD:EE:01");
    DartSide.idleUntil(() -> !dart.received("ble_plugin", "disconnectedDevice").isEmpty(), 1000);
    assertEquals(false, call("getConnected", null, 1000).value);
    assertEquals(false, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);
  }

  @Test
  public void disconnectClosesTheLink() {
    BluetoothGatt gatt = connect();
    assertEquals(true, call("disconnect", null, 1000).value);
    assertEquals(1, dart.received("ble_plugin", "disconnectedDevice").size());
    assertTrue(shadowOf(gatt).isClosed());
    assertEquals(false, call("getConnected", null, 1000).value);
  }
}
