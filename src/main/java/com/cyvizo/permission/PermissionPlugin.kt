/*
 * A Flutter plugin that answers calls on the "permission" method channel by checking or requesting
 * Android runtime permissions for camera, audio, storage and coarse location. Engine attachment
 * registers the channel handler, and the activity callbacks keep the current Activity that the
 * permission branches need. Status and rationale queries reply at once, while request calls go
 * through AndPermission and reply later from its granted or denied callback. Calls should arrive
 * only while an Activity is attached, since several branches dereference it with !!.
 */
package com.cyvizo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.yanzhenjie.permission.AndPermission
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PermissionPlugin : MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    private var methodChannel: MethodChannel? = null

    private var context: Context? = null

    /**
     * Set while an Activity is bound; null after detachment and between a configuration change and
     * reattachment.
     */
    private var activity: Activity? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The Dart side must open a channel with the same name for its calls to reach
        // onMethodCall.
        methodChannel = MethodChannel(binding.binaryMessenger, "permission").apply {
            setMethodCallHandler(this@PermissionPlugin)
        }
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The !! relies on onAttachedToEngine having run first; removing the handler stops further
        // calls reaching this instance.
        methodChannel!!.setMethodCallHandler(null)
        methodChannel = null
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Until onReattachedToActivityForConfigChanges runs, activity is null, so branches using
     * activity!! would throw.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "cameraPermissionIsAsk" -> {
                // Android returns true only after an earlier denial without a permanent refusal;
                // it returns false both before the first request and after permanent refusal.
                val isShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)
                result.success(isShowRationale)
            }
            "requestCameraPermissionStatus" -> {
                // Replies with integer codes rather than a boolean: -1 when not granted, 1 when
                // granted.
                if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    result.success(-1)
                } else {
                    result.success(1)
                }
            }
            "requestRecordAudioPermission" -> {
                 // The reply is sent from a callback after the user responds, so onMethodCall
                 // returns before the Dart future completes.
                 AndPermission.with(activity as Context?)
                     .runtime()
                     .permission(Manifest.permission.RECORD_AUDIO)
                     .onGranted {
                         result.success(true)
                     }
                     .onDenied {
                        result.success(false)
                     }
                     .start()
            }
            "requestCameraPermission" -> {
                AndPermission.with(activity as Context?)
                    .runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted {
                        result.success(true)
                    }
                    .onDenied {
                        result.success(false)
                    }
                    .start()
            }
            "requestExternalStoragePermission" -> {
                // On Android 11 (R) and later it replies true without asking; on earlier versions
                // WRITE_EXTERNAL_STORAGE is requested at runtime.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result.success(true)
                } else {
                    AndPermission.with(activity as Context?)
                        .runtime()
                        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .onGranted {
                            result.success(true)
                        }
                        .onDenied {
                            result.success(false)
                        }
                        .start()
                }
            }
            "requestPermissions" -> {
                // Unchecked cast: the Dart side must pass a list of permission name strings, for
                // example ["android.permission.CAMERA", "android.permission.RECORD_AUDIO"], and
                // anything else throws ClassCastException here.
                val perms = call.arguments as ArrayList<String>
                // Requested as a single permission group
                AndPermission.with(activity as Context?)
                    .runtime()
                    .permission(perms.toTypedArray())
                    .onGranted {
                        // The whole list gets one boolean reply, so the caller cannot tell which
                        // permission was refused.
                        result.success(true)
                    }
                    .onDenied {
                        result.success(false)
                    }
                    .start()
            }
            "requestCoarseLocationPermission" -> {
                AndPermission.with(activity as Context?)
                    .runtime()
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .onGranted {
                        result.success(true)
                    }
                    .onDenied {
                        result.success(false)
                    }
                    .start()
            }
            "requestAccessCoarseLocationPermissionStatus" -> {
                // Uses the same integer codes as the camera status check: -1 when not granted, 1
                // when granted.
                if (ContextCompat.checkSelfPermission(
                        activity!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(-1)
                } else {
                    result.success(1)
                }
            }
            "accessCoarseLocationPermissionIsAsk" -> {
                val isShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        activity!!,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                result.success(isShowRationale)
            }
            else -> {
                // Any method name not matched above gets a notImplemented reply.
                result.notImplemented()
            }
        }
    }
}
