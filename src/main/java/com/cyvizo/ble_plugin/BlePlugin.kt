/*
 * Connects a Flutter method channel named "ble_plugin" to the BleConsultant singleton, so Dart
 * code can check, enable, scan, connect, list services, write and subscribe over Bluetooth LE.
 * onMethodCall sends each incoming call by name to a private handler, which answers through its
 * Result. Scan reports, notifications, disconnects and adapter on/off changes go back to Dart
 * through invokeMethod on the same channel. The channel and context are set when the engine
 * attaches. The library is initialised and the adapter-state receiver registered only when an
 * activity attaches. The receiver is registered again on each reattach and unregistered on each
 * activity detach.
 */
package com.cyvizo.ble_plugin

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap
import java.util.stream.Collectors

import ml.xuexin.bleconsultant.BleConsultant
import ml.xuexin.bleconsultant.entity.BleClient
import ml.xuexin.bleconsultant.port.ConnectCallback
import ml.xuexin.bleconsultant.port.ScanClientsHelper

class BlePlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
    /**
     * Null while the engine is detached; every event push uses ?., so events that arrive then are
     * dropped.
     */
    private var methodChannel: MethodChannel? = null
    private var context: Context? = null
    /**
     * Holds the helper passed to the library by the latest scanDevice call; each new scan replaces
     * it.
     */
    private var currentScanHelper: ScanClientsHelper? = null
    /**
     * Null between an activity detach and the next attach; openBleDirectly answers false in that
     * window.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(binding.binaryMessenger, "ble_plugin")
        methodChannel?.setMethodCallHandler(this)
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel!!.setMethodCallHandler(null)
        methodChannel = null
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The first attach runs the full library setup, including listeners and the receiver; a
        // reattach later repeats only the receiver registration.
        initBleLib(activity!!)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The receiver moves with the activity, so the old one doesn't keep it.
        activity?.unregisterReceiver(receiver)
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        // The library's init and listeners from initBleLib are not repeated here; only the
        // adapter-state receiver is registered on the new activity.
        activity!!.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onDetachedFromActivity() {
        // Unregisters the receiver that initBleLib registered on the activity from
        // onAttachedToActivity, or that a reattach registered on the new one.
        activity?.unregisterReceiver(receiver)
        activity = null
    }

    private fun initBleLib(activity: Activity) {
        try {
            // Steps run in order inside one try: if any of them throws, the later ones are skipped
            // and the failure is only logged, so the plugin stays attached.
            BleConsultant.getInstance().init(activity);
            // Each notification is forwarded under the method name "reveivedValue", spelled
            // exactly so, with the raw bytes and both UUID strings; Dart must listen for that
            // exact name.
            BleConsultant.getInstance().setNotifyListener { uuid: String?, characteristic: String?, bytes: ByteArray ->
                val map = HashMap<String, Any>()
                map["bytes"] = bytes
                map["serviceUUID"] = uuid!!
                map["characteristicUUID"] = characteristic!!
                methodChannel?.invokeMethod("reveivedValue", map)
            }
            // Only STATE_DISCONNECTED is forwarded; every other connection status from this
            // listener is ignored.
            BleConsultant.getInstance().setConnectionStateListener { status: Int ->
                if(status == BluetoothGatt.STATE_DISCONNECTED) {
                    this.onDisconnected()
                }
            }
            activity.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        } catch (e: Exception) {
            Log.e("flutter", "BLE plugin init fail:$e")
        }
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The default of 0 matches neither case, so an intent without the extra is ignored;
            // the turning-on and turning-off states are ignored too. Dart receives true for
            // STATE_ON and false for STATE_OFF.
            when (val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON -> {
                    methodChannel?.invokeMethod("changedBleState", state == BluetoothAdapter.STATE_ON)
                }
            }
        }
    }

    private fun onDisconnected() {
        // The same argument, false, is sent for every disconnect, whether the library reported it
        // or Dart asked for it.
        methodChannel?.invokeMethod("disconnectedDevice", false)
    }

    /**
     * Only exceptions thrown while a handler runs are caught here and reported with code "ble"
     * plus the exception text. Callbacks that run later, such as connect or scan reports, are
     * outside this try.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "connectDevice" -> this.connectDevice(call, result)
                "scanDevice" -> this.scanDevice(call, result)
                "getServices" -> this.getServices(call, result)
                "getConnected" -> this.getConnected(call, result)
                "stopScanDevice" -> this.stopScanDevice(call, result)
                "disconnect" -> this.disconnect(call, result)
                "cancelNotifyValueWithServiceUUIDAndCharacteristicUUID" -> this.cancelNotifyValueWithServiceUUIDAndCharacteristicUUID(call, result);
                "notifyValueWithServiceUUIDAndCharacteristicUUID" -> this.notifyValueWithServiceUUIDAndCharacteristicUUID(call, result);
                "openBleDirectly" -> this.openBleDirectly(call, result)
                "writeValueWithServiceUUIDAndCharacteristicUUID" -> this.writeValueWithServiceUUIDAndCharacteristicUUID(call, result)
                "isBleSupported" -> this.isBleSupported(call, result)
                "canOpenBleDirectly" -> result.success(true)
                "isBleOn" -> this.isBleOn(call, result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("ble", "error", "ble库出现错误:$e")
        }
    }

    private fun isBleSupported(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        result.success(BleConsultant.getInstance().isSupportBle)
    }

    private fun getConnected(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
         result.success(BleConsultant.getInstance().hasConnected())
    }

    private fun openBleDirectly(call: MethodCall, result: MethodChannel.Result) {
        if(this.activity == null) {
            result.success(false)
            return
        }
        // The return value of requestEnableBluetooth is discarded, so the true sent back only
        // means an activity was attached. It does not mean the dialog was shown or that Bluetooth
        // was turned on.
        this.requestEnableBluetooth(this.activity!!)
        result.success(true)
    }

    private fun requestEnableBluetooth(activity: Activity): Boolean {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        try {
            // resolveActivity returns null when nothing on the device handles the enable request;
            // the method then returns false without starting anything. Request code 1 is used for
            // the launch.
            if (enableBtIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(enableBtIntent, 1)
                return true
            }
        } catch (e: Exception) {
            //ignore
        }
        return false
    }

    private fun isBleOn(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        result.success(BleConsultant.getInstance().isEnabled);
    }

    private fun getServices(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        // Keys are service UUID strings and values list the UUID strings of each service's
        // characteristics. For example, one service with two characteristics gives one key with a
        // two-element list. With no current services the map is empty.
        val map = HashMap<String, List<String>>()
        for (service in BleConsultant.getInstance().currentServices) {
            val chars = service.characteristics
            val cs = chars.stream().map { characteristic: BluetoothGattCharacteristic -> characteristic.uuid.toString() }.collect(Collectors.toList())
            map[service.uuid.toString()] = cs;
        }
        result.success(map)
    }

    private fun cancelNotifyValueWithServiceUUIDAndCharacteristicUUID(call: MethodCall, result: MethodChannel.Result) {
        // The arguments are null if Dart omits them, and they are passed to the library unchecked.
        val serviceUUID = call.argument<String?>("serviceUUID")
        val characteristicUUID = call.argument<String?>("characteristicUUID")
        result.success(BleConsultant.getInstance().unregisterNotify(serviceUUID, characteristicUUID))
    }

    private fun writeValueWithServiceUUIDAndCharacteristicUUID(call: MethodCall, result: MethodChannel.Result) {
        val serviceUUID = call.argument<String?>("serviceUUID")
        val bytes = call.argument<ByteArray?>("bytes")
        val characteristicUUID = call.argument<String?>("characteristicUUID")
        // The answer is whatever sendToBle returns for this service, characteristic and payload.
        result.success(BleConsultant.getInstance().sendToBle(serviceUUID, characteristicUUID, bytes))
    }

    private fun notifyValueWithServiceUUIDAndCharacteristicUUID(call: MethodCall, result: MethodChannel.Result) {
        val serviceUUID = call.argument<String?>("serviceUUID");
        val characteristicUUID = call.argument<String?>("characteristicUUID");
        result.success(BleConsultant.getInstance().registerNotify(serviceUUID, characteristicUUID));
    }

    private fun disconnect(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        // Dart is told of the disconnect before the library is asked to disconnect. The
        // connection-state listener set in initBleLib may report it again once STATE_DISCONNECTED
        // arrives.
        onDisconnected()
        BleConsultant.getInstance().disconnect()
        result.success(true)
    }

    private fun connectDevice(call: MethodCall, result: MethodChannel.Result) {
        // Devices are matched by address against the last scan results, so a device must have been
        // reported by scanDevice before it can be connected; any other address answers false.
        for (scanClient in BleConsultant.getInstance().scanClients) {
            // The "uuid" argument carries a device address, the same value scanDevice reports
            // under "uuid". It matches only when it is a String equal to the client's address.
            if (scanClient.getAddress() == call.argument<Any>("uuid")) {
                BleConsultant.getInstance().connect(scanClient, object : ConnectCallback {
                    override fun getOvertimeTime(): Long {
                        // This value is handed to the library as the connect timeout; when it
                        // expires, onOvertime runs.
                        return 15000
                    }

                    override fun onOvertime() {
                        // A timeout answers the pending call with false.
                        result.success(false)
                    }

                    override fun onStateChange(status: Int) {
                        when (status) {
                            BluetoothGatt.STATE_DISCONNECTED -> result.success(false)
                            // Discovered services answer true, while a failed discovery and
                            // STATE_DISCONNECTED answer false; other statuses leave the call
                            // pending until one of these arrives or the timeout fires.
                            BleConsultant.STATE_SERVICES_DISCOVERED -> result.success(true)
                            BleConsultant.STATE_SERVICES_DISCOVER_FAILED -> result.success(false)
                        }
                    }
                })
                // Only the first matching client is connected; the loop stops here, and the Result
                // is answered later from the callback.
                return
            }
        }
        // No scanned client had the requested address.
        result.success(false)
    }

    private fun scanDevice(call: MethodCall, result: MethodChannel.Result) {
        // Any numeric type from Dart is accepted and widened to Long. A missing "interval" fails
        // the cast, and onMethodCall reports that as a "ble" error.
        val interval = (call.argument<Any>("interval") as Number).toInt().toLong()
        val reset = call.argument<Boolean>("reset")
        currentScanHelper = object : ScanClientsHelper {
            override fun getReportPeriod(): Long {
                return interval
            }

            override fun reportClients(bleClientList: List<BleClient?>) {
                // Each client becomes a map of name (an empty string when the name is null), uuid
                // (the device address) and rssi.
                val data = bleClientList.stream().map { x: BleClient? ->
                    val map = HashMap<String, Any?>()
                    map["name"] = if (x?.name == null) "" else x.name
                    map["uuid"] = x!!.getAddress()
                    map["rssi"] = x.getRssi()
                    map
                }.collect(Collectors.toList())
                // The whole list is pushed as "foundDevices" once per report period.
                methodChannel?.invokeMethod("foundDevices", data)
            }

            override fun clientFilter(client: BleClient): Boolean {
                // Every client is accepted; no filtering happens here.
                return true
            }
        }
        // Handing the helper to the library is what starts periodic reporting; the call is
        // answered with the library's return value.
        val ret = BleConsultant.getInstance().setScanClientsHelper(currentScanHelper)
        result.success(ret)
    }

    private fun stopScanDevice(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: MethodChannel.Result) {
        // Passing null removes the helper, which stops the "foundDevices" reports; the answer is
        // the library's return value.
        val ret = BleConsultant.getInstance().setScanClientsHelper(null)
        result.success(ret)
    }
}
