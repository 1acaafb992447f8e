/*
 * Callback that reports a finished countdown by its string key.
 */
package com.cyvizo.cognitive_service_plugin

interface OnCountDownFinishListener {
    fun onCountDownFinished(key: String)
}
