/*
 * Receives slide-verification results from page JavaScript as a JSON string, parses it, and
 * forwards either the session fields or a fixed error message to Dart over the view's
 * MethodChannel, posting each call to the main thread.
 */
package com.ralsaTia.captcha_verification.src

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

import io.flutter.plugin.common.MethodChannel

import org.json.JSONException
import org.json.JSONObject

class CaptchaInterface(private val mChannel : MethodChannel) {
    /**
     * JavaScript interface calls arrive off the main thread, while MethodChannel calls belong on
     * it, so results are posted here.
     */
    private val handler= Handler(Looper.getMainLooper())

    @Throws(JSONException::class)
    private fun invokeFlutterMethod(message: String? = "") {
        // Malformed JSON throws JSONException back to the JavaScript caller.
        val jsonObject = JSONObject(message)
        Log.d("当前线程",Thread.currentThread().name)
        // Only an integer code of 0 counts as success: {"code":0} succeeds, while {"code":"0"}
        // takes the failure branch.
        if (jsonObject["code"] == 0) {

            handler.post{
                val params: HashMap<String, Any> = HashMap()
                // A successful payload must carry csessionid, token and sig.
                params["csessionid"] = jsonObject["csessionid"]
                params["token"] = jsonObject["token"]
                params["sig"] = jsonObject["sig"]
                mChannel.invokeMethod("successVerification", params)
            }
        } else {
            handler.post{
                val params: HashMap<String, Any> = HashMap()
                params["errMsg"] = "验证失败"
                mChannel.invokeMethod("failedVerification", params)
            }

        }

    }

    /**
     * Page scripts call this as getSlideData on the registered interface object.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun getSlideData(callData: String?) {
        invokeFlutterMethod(callData)
    }
}
