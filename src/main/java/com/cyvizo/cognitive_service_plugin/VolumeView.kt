/*
 * Draws up to MAX_LEVEL red bars, where bar i reaches (i+1)/MAX_LEVEL of the view's height and
 * setVolume sets how many bars are drawn. Between start and stop, bounce reposts itself every
 * FRAME_MILLIS and advances phase, so each bar swings between half and all of its full height.
 */
package com.cyvizo.cognitive_service_plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

/**
 * Shows a volume level from 0 to 10 as that many bars, which bounce while started.
 */
class VolumeView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {
    private val paint = Paint().apply {
        color = Color.RED
        isAntiAlias = true
    }
    private var level = 0
    private var isBouncing = false
    private var phase = 0

    private val bounce = object : Runnable {
        override fun run() {
            phase++
            invalidate()
            postDelayed(this, FRAME_MILLIS)
        }
    }

    fun setVolume(level: Int) {
        this.level = level.coerceIn(0, MAX_LEVEL)
        invalidate()
    }

    fun start() {
        // Without this guard a second start would post another bounce chain, and the bars would
        // advance twice per frame.
        if (isBouncing) return
        isBouncing = true
        post(bounce)
    }

    fun stop() {
        isBouncing = false
        removeCallbacks(bounce)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each bar gets a tenth of the width, less a fifth of its slot on either side.
        val slot = width / MAX_LEVEL.toFloat()
        for (i in 0 until level) {
            // For example, with phase 0 bar 0 gets sin(0) = 0, so swing is 0.75.
            val swing = if (isBouncing) 0.75f + 0.25f * sin((phase + i) * 0.8f) else 1f
            val barHeight = height * (i + 1) / MAX_LEVEL.toFloat() * swing
            canvas.drawRect(
                i * slot + slot * 0.2f, (height - barHeight) / 2,
                (i + 1) * slot - slot * 0.2f, (height + barHeight) / 2, paint
            )
        }
    }

    companion object {
        const val MAX_LEVEL = 10
        private const val FRAME_MILLIS = 50L
    }
}
