package com.ralsaTia.captcha_verification.src

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.webkit.WebView

import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Shows the captcha page given under "url" in the creation params. The page reports the slide's
 * result through window.captchaInterface.getSlideData(json).
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class CaptchaVerificationView(context: Context, channel: MethodChannel, params: Map<*, *>) : PlatformView {
    val mWebView: WebView = WebView(context)

    init {
        mWebView.settings.javaScriptEnabled = true
        mWebView.addJavascriptInterface(CaptchaInterface(channel), "captchaInterface")
        (params["url"] as String?)?.let { mWebView.loadUrl(it) }
    }

    override fun getView(): View = mWebView

    override fun dispose() {
        mWebView.destroy()
    }
}
