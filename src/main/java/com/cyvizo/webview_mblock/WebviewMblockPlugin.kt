package com.cyvizo.webview_mblock

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterAssets
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class WebviewMblockPlugin: MethodCallHandler, FlutterPlugin {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private var methodChannel: MethodChannel? = null

  private var flutterAssets: FlutterAssets? = null

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getAssetFileUrl") {
      // Arguments must be the asset name as a String; the returned path is relative to the APK
      // asset root, hence the prefix.
      val url = flutterAssets?.getAssetFilePathByName(call.arguments as String)
      result.success("file:///android_asset/$url")
    } else {
      result.notImplemented()
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(binding.binaryMessenger, "webview_mblock")
    methodChannel?.setMethodCallHandler(this)

    // Held only while attached; cleared on detach.
    flutterAssets = binding.flutterAssets
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unregister the handler before dropping the channel so the engine stops routing calls here.
    methodChannel?.setMethodCallHandler(null)
    methodChannel = null

    flutterAssets = null
  }
}
