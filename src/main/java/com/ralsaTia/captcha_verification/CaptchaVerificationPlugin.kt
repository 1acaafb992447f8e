/*
 * Registers a platform view factory with the Flutter engine under a fixed view type, so that Dart
 * requests for that view type are built by ViewFactory using the engine's messenger.
 */
package com.ralsaTia.captcha_verification

import com.ralsaTia.captcha_verification.src.ViewFactory

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class CaptchaVerificationPlugin: FlutterPlugin {
  private  var flutterAssets: FlutterPlugin.FlutterAssets? = null
  private lateinit var mViewFactory: ViewFactory

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    flutterAssets = binding.flutterAssets
    val messenger: BinaryMessenger = binding.binaryMessenger
    mViewFactory = ViewFactory(messenger)
    val registry = binding.platformViewRegistry
    // Dart must use this exact view type string to embed the captcha view.
    registry.registerViewFactory("plugins.mBlock.captcha.verification",mViewFactory)
  }

  /**
   * Detaching releases nothing, so the stored factory and assets stay referenced.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {

  }


}
