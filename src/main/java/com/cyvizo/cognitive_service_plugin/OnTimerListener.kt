/*
 * Receives TimerTask's remaining milliseconds on each tick and its finish flag.
 */
package com.cyvizo.cognitive_service_plugin

interface OnTimerListener {
    fun onTick(millisUntilFinished: Long)
    fun onFinish(isTickValid: Boolean)
}
