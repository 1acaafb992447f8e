/*
 * Wraps CountDownTimer with a 1 ms tick interval and forwards ticks only while isTickValid is
 * true. invalidateTick cannot be undone, and onFinish still fires afterwards, passing the flag on.
 */
package com.cyvizo.cognitive_service_plugin

import android.os.CountDownTimer

class TimerTask(duration: Long, onTimerListener: OnTimerListener) {
    private val timer = object : CountDownTimer(duration, 1) {
        override fun onFinish() {
            onTimerListener.onFinish(isTickValid)
        }

        override fun onTick(millisUntilFinished: Long) {
            if (isTickValid) {
                onTimerListener.onTick(millisUntilFinished)
            }
        }
    }
    var isTickValid = true
    fun start() {
        timer.start()
    }

    fun invalidateTick() {
        isTickValid = false
    }
}
