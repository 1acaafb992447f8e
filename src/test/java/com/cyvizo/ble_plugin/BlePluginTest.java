/*
 * Drives the ble_plugin method channel through DartSide on a Robolectric MainActivity, with test
 * devices from Device advertising to the scan. The tests check the replies and the calls the
 * plugin sends back for adapter state, scan reports, connection timeout, an answer to every
 * connectDevice, and a connected device's services, notifications, writes and disconnection. Each
 * test starts with Bluetooth permissions granted and the adapter on.
 */
package com.cyvizo.ble_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cyvizo.cognitive_service_plugin.AudioRecorder;
import com.cyvizo.mblock.MainActivity;

import dartside.DartSide;
import dartside.Device;
import dartside.Phone;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
  private DartSide dart;

  @Before
  public void start() {
    Phone.setUp(AudioRecorder.SAMPLE_RATE);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The activity is built after permissions and adapter state are set, so the plugin starts with
    // them in place.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    dart = new DartSide(activity.getFlutterEngine(), call -> {});
  }

  /**
   * Tests pass a timeout of 0 where they then advance the main looper themselves and read
   * reply.done and reply.value afterwards.
   */
  private DartSide.Reply call(String method, Object arguments, long timeoutMillis) {
    return dart.call("ble_plugin", method, arguments, timeoutMillis);
  }

  /**
   * Takes key, value pairs; an odd count throws ArrayIndexOutOfBoundsException and a key that
   * isn't a String throws ClassCastException.
   */
  private static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /** Scans and connects to a device that advertises. */
  private Device connect() {
    // The scan runs first so the advertisement is seen; connectDevice then finds the device by the
    // address passed as uuid.
    assertEquals(true, call("scanDevice", args("interval", 100, "reset", true), 1000).value);
    Device device = new Device("AA:BB:CC:DD:EE:01", "mBot");
    device.advertise(-50);
    assertEquals(true, call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:01"), 2000).value);
    return device;
  }

  @Test
  public void adapterStateAndSupport() {
    assertEquals(true, call("isBleSupported", null, 1000).value);
    assertEquals(true, call("isBleOn", null, 1000).value);
    assertEquals(true, call("canOpenBleDirectly", null, 1000).value);
    assertEquals(true, call("openBleDirectly", null, 1000).value);

    // Turning Bluetooth off is expected to change isBleOn and also to send changedBleState with
    // false.
    Phone.bluetooth(false);
    assertEquals(false, call("isBleOn", null, 1000).value);
    DartSide.idleUntil(() -> !dart.received.isEmpty(), 1000);
    assertEquals(false, dart.received("ble_plugin", "changedBleState").get(0).arguments);
  }

  @Test
  public void scanReportsDevicesUntilStopped() {
    assertEquals(true, call("scanDevice", args("interval", 100, "reset", true), 1000).value);
    new Device("AA:BB:CC:DD:EE:01", "mBot").advertise(-50);
    new Device("AA:BB:CC:DD:EE:02", null).advertise(-70);
    DartSide.idleUntil(() -> !dart.received.isEmpty(), 1000);
    List<?> found = (List<?>) dart.received("ble_plugin", "foundDevices").get(0).arguments;
    // The devices come in advertising order, and a device with no name is reported with an empty
    // name.
    assertEquals(Arrays.asList(args("name", "mBot", "uuid", "AA:BB:CC:DD:EE:01", "rssi", -50),
        args("name", "", "uuid", "AA:BB:CC:DD:EE:02", "rssi", -70)), found);

    assertEquals(true, call("stopScanDevice", null, 1000).value);
    dart.received.clear();
    // A full second passes with nothing sent back, so stopping the scan must also stop the report
    // timer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(Collections.emptyList(), dart.received);
  }

  @Test
  public void connectionOvertimeAnswersFalse() {
    call("scanDevice", args("interval", 100, "reset", true), 1000);
    // A device that advertises but never answers a connection.
    Device.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"), -80);
    DartSide.Reply reply = call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:03"), 0);
    // No answer at 14.9 s but false by 15.1 s, which pins the connection timeout near 15 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
    assertTrue(!reply.done);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(false, reply.value);
    assertEquals(false, call("getConnected", null, 1000).value);
  }

  @Test
  public void everyConnectionCallIsAnswered() {
    // An address the scan has not seen is answered false at once.
    assertEquals(false, call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:09"), 1000).value);
    call("scanDevice", args("interval", 100, "reset", true), 1000);
    Device.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"), -80);
    DartSide.Reply first = call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:03"), 0);
    // A second connection before the first answered.
    new Device("AA:BB:CC:DD:EE:01", "mBot").advertise(-50);
    assertEquals(true, call("connectDevice", args("uuid", "AA:BB:CC:DD:EE:01"), 2000).value);
    // The first attempt must have been answered false by the time the second one succeeds.
    assertEquals(false, first.value);
  }

  @Test
  public void connectedDeviceServicesNotifyWriteAndDisconnect() {
    Device device = connect();
    assertEquals(true, call("getConnected", null, 1000).value);
    // Services come back as a map from service UUID to its characteristic UUIDs.
    assertEquals(Collections.singletonMap(Device.SERVICE, Collections.singletonList(Device.CHARACTERISTIC)),
        call("getServices", null, 1000).value);

    Map<String, Object> uuids = args("serviceUUID", Device.SERVICE, "characteristicUUID", Device.CHARACTERISTIC);
    Map<String, Object> write = args("serviceUUID", Device.SERVICE, "characteristicUUID", Device.CHARACTERISTIC, "bytes", new byte[] {9, 8});
    // The device notifies back what is written to it, once notifications are on.
    assertEquals(true, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);
    assertEquals(true, call("notifyValueWithServiceUUIDAndCharacteristicUUID", uuids, 1000).value);
    write.put("bytes", new byte[] {1, 2, 3});
    assertEquals(true, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);
    DartSide.idleUntil(() -> !dart.received("ble_plugin", "reveivedValue").isEmpty(), 1000);
    // Exactly one value arrives, the {1, 2, 3} write; the {9, 8} write made before notifications
    // were on is not reported.
    assertEquals(1, dart.received("ble_plugin", "reveivedValue").size());
    Map<?, ?> value = (Map<?, ?>) dart.received("ble_plugin", "reveivedValue").get(0).arguments;
    assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) value.get("bytes"));
    assertEquals(Device.SERVICE, value.get("serviceUUID"));
    assertEquals(Device.CHARACTERISTIC, value.get("characteristicUUID"));
    assertEquals(true, call("cancelNotifyValueWithServiceUUIDAndCharacteristicUUID", uuids, 1000).value);

    // Using the service UUID as the characteristic UUID names no characteristic, so the write
    // answers false.
    write.put("characteristicUUID", Device.SERVICE);
    assertEquals(false, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);

    // A drop on the device's side must send disconnectedDevice, after which writes fail.
    shadowOf(device.link).notifyDisconnection("AA:BB:CC:DD:EE:01");
    DartSide.idleUntil(() -> !dart.received("ble_plugin", "disconnectedDevice").isEmpty(), 1000);
    assertEquals(false, call("getConnected", null, 1000).value);
    assertEquals(false, call("writeValueWithServiceUUIDAndCharacteristicUUID", write, 1000).value);
  }

  @Test
  public void disconnectClosesTheLink() {
    Device device = connect();
    assertEquals(true, call("disconnect", null, 1000).value);
    // An asked-for disconnect sends disconnectedDevice exactly once and closes the link.
    assertEquals(1, dart.received("ble_plugin", "disconnectedDevice").size());
    assertTrue(shadowOf(device.link).isClosed());
    assertEquals(false, call("getConnected", null, 1000).value);
  }
}
