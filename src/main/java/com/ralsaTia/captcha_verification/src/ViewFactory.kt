/*
 * Builds one captcha platform view per Flutter request, giving each view its own MethodChannel
 * keyed by the view id and answering Dart's refresh call by reloading that view's WebView.
 */
package com.ralsaTia.captcha_verification.src

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ViewFactory(private  val  messenger: BinaryMessenger): PlatformViewFactory(StandardMessageCodec.INSTANCE) {
  override fun create(context: Context?, id: Int, args: Any?): PlatformView {
       // Missing creation arguments become an empty map, and any non-map argument throws.
       val params= if (args == null) HashMap<String,Any>() else args as Map<*, *>
       // With id 3, the channel name is captcha_verification-3.
       val channel=MethodChannel(messenger,"captcha_verification-$id")
       val captchaVerificationView=if (context==null) null else CaptchaVerificationView(context,channel,params)
       // Only refresh is answered, so other method calls never receive a result.
       channel.setMethodCallHandler{call: MethodCall, result: MethodChannel.Result ->
           if(call.method=="refresh"){
               captchaVerificationView?.mWebView?.reload()
               result.success(true)
           }
       }
       // A null context throws here.
       return captchaVerificationView!!

  }
}
