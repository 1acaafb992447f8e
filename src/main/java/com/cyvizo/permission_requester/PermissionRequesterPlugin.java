/*
 * Bridges a Flutter method channel named "permission_requester" to Android runtime permissions,
 * the Bluetooth and location switches, and this app's system settings screen. Each call carries a
 * short feature name, which getPermission maps to Android permission strings, and
 * isPermissionGranted checks those against the current activity. "requestPermissionWithResult"
 * parks its Result in resultMap and answers it later from the permission-result listener
 * registered in onAttachedToActivity, so onMethodCall and that listener share resultMap and
 * lastRequested. The activity must be attached before calls arrive. Every other call answers at
 * once, including "requestPermission", which opens the system dialog but does not wait for it.
 */
package com.cyvizo.permission_requester;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequesterPlugin implements MethodCallHandler, FlutterPlugin, ActivityAware {

  private MethodChannel methodChannel;
  private Context context;
  private Activity activity;
  // Pending results of "requestPermissionWithResult", keyed by the first requested permission
  private Map<String,ArrayList<Result>> resultMap = new HashMap<>();
  // The key of the latest system request that "requestPermissionWithResult" made
  private String lastRequested;
  /**
   * Request code that marks a system request as coming from "requestPermissionWithResult" (1 << 16
   * is 65536). "requestPermission" uses 1, which the listener ignores, so those outcomes reach no
   * caller.
   */
  private static final int request_permission_result = 1 << 16;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "permission_requester");
    methodChannel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
    methodChannel.setMethodCallHandler(null);
    methodChannel = null;
    context = null;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Used for permission checks, dialogs and intents; it is null between a detach and the next
    // attach or reattach.
    activity = binding.getActivity();
    binding.addRequestPermissionsResultListener(new PluginRegistry.RequestPermissionsResultListener(){

      @Override
      public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
              int[] grantResults) {
        if(requestCode == request_permission_result){
          // Every requested permission must be granted. An empty permissions array, as delivered
          // when a request is interrupted or refused while another is open, names no permission and
          // answers false: it ends the latest request, or, where that one was answered, the rest.
          boolean isGranted = grantResults.length > 0;
          for (int grantResult : grantResults) {
            // The && keeps a single denial sticky: results [GRANTED, DENIED] leave isGranted
            // false, while [GRANTED, GRANTED] leave it true.
            isGranted = isGranted && grantResult == PackageManager.PERMISSION_GRANTED;
          }
          // A normal answer is looked up by its first permission, the same key used when the
          // request was stored; for "ble" that is BLUETOOTH_SCAN.
          String[] answered = permissions.length > 0 ? new String[]{permissions[0]}
              : resultMap.containsKey(lastRequested) ? new String[]{lastRequested} : resultMap.keySet().toArray(new String[0]);
          for (String permission : answered) {
            ArrayList<Result> resultArrayList = resultMap.get(permission);
            // Removing the entry before answering lets the next call for the same permission start
            // a fresh system request.
            resultMap.remove(permission);
            if(resultArrayList != null){
              for(int i = 0, len = resultArrayList.size();i < len;i++){
                resultArrayList.get(i).success(isGranted);
              }
            }
          }
        }
        // Returning false does not mark the result as handled, so other listeners on the binding
        // still receive it.
        return false;
      }
    });
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    activity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // The new binding delivers the permission results from now on, so the listener goes on it too.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    activity = null;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Every method takes a single string argument, the feature name, including those that never
    // use the permission list.
    String permissionName = call.arguments();
    String[] permissions = getPermission(permissionName);
    switch(call.method) {
      case "requestPermission":
        if (permissions != null) {
          if (isPermissionGranted(permissions)) {
            result.success(null);
          } else {
            // The call is answered with null right away; the user's choice is not reported back.
            ActivityCompat.requestPermissions(activity, permissions, 1);
            result.success(null);
          }
        } else {
          result.error("error", "Permission " + permissionName + " is not supported:", null);
        }
        break;
      case "checkPermissionState":
        if(permissions != null){
          result.success(isPermissionGranted(permissions));
        }else{
          result.error("error", "Permission " + permissionName + " is not supported:", null);
        }
        break;

      case "requestPermissionWithResult":
        if (permissions != null) {
          if (isPermissionGranted(permissions)) {
            result.success(true);
          } else {
            // When a request for the same first permission is already pending, the call only adds
            // another waiting Result. The dialog is then shown once, and every waiter gets the
            // same answer.
            ArrayList<Result> resultArrayList = resultMap.get(permissions[0]);
            if (resultArrayList != null) {
              resultArrayList.add(result);
            } else {
              resultArrayList = new ArrayList<>();
              resultArrayList.add(result);
              resultMap.put(permissions[0], resultArrayList);
              lastRequested = permissions[0];
              ActivityCompat.requestPermissions(activity, permissions, request_permission_result);
            }
          }
        } else {
          result.error("error", "Permission " + permissionName + " is not supported:", null);
        }
        break;

      case "openSwitch":
        // Only "ble" and "gps" name switches. The request codes 1 and 2 are not read by this
        // class, so success means the screen was started, not that the switch was turned on.
        switch (permissionName) {
          case "ble": {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
            result.success(null);
            break;
          }
          case "gps": {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, 2);
            result.success(null);
            break;
          }
          default:
            result.error("error", "Feature " + permissionName + " is not supported:", null);
        }
        break;
      case "isSwitchOn":
        switch (permissionName) {
          case "ble":
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            result.success(bluetoothAdapter.isEnabled());
            break;
          case "gps": {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            // Location counts as on when either the GPS provider or the network provider is
            // enabled.
            boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean statusOfNetWork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            result.success(statusOfGPS || statusOfNetWork);
            break;
          }
          default:
            result.error("error", "Feature " + permissionName + " is not supported:", null);
        }
        break;
      case "jumpToSettingForPermission":{
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        result.success(null);
        break;
      }
      default:
        result.notImplemented();
    }
  }

  /**
   * Every permission must be granted. The && skips the remaining system checks after the first
   * denial, and an empty array counts as granted.
   */
  private boolean isPermissionGranted(String[] permissions){
    boolean result = true;
    for(String permission:permissions){
      result = result && ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
    return result;
  }

  /**
   * Maps a feature name to the permissions it needs, or to null for any name not listed here; each
   * caller turns null into an error.
   */
  private String[] getPermission(String permissionName){
    String[] result = null;
    switch (permissionName){
      case "storage":
        result = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        break;
      case "camera":
        result = new String[]{Manifest.permission.CAMERA};
        break;
      case "recording":
        result = new String[]{Manifest.permission.RECORD_AUDIO};
        break;
      case "ble":
        result = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        break;
      case "location":
        result = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
    return result;
  }

}
