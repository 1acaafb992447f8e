/*
 * Draws a bar waveform from recent amplitude samples, with the newest at the left. feedAmplitude
 * clamps each sample, inserts it at index 0, keeps a header tag entry at the end, and asks for a
 * redraw. It then ignores further samples until draw has run, so at most one sample is added per
 * frame. draw turns each list entry into a vertically centred rounded bar.
 */
package com.cyvizo.cognitive_service_plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ContinuousWaveView(context: Context) : View(context) {

    private val barCountMax = 80
    private val amplitudeHeaderTag = 1.0
    private val waveColor = Color.RED


    /**
     * In non-continuous mode this holds at most 79 entries: up to 78 samples followed by the
     * header tag, which matches the 79 bars that draw iterates over.
     */
    private val amplitudeData = ArrayList<Double>()
    private var headerBarAnchor : Int = 0
    private var isWaitingForDrawing = false
    private var isContinuous = false

    fun clearAmplitudeData(){
        amplitudeData.clear()
        invalidate()
    }

    fun feedAmplitude(amplitude: Double) {
        if (amplitude < 0 || isWaitingForDrawing) {
            return
        }
        var _amplitude = amplitude
        // Values at or below 0.12, and NaN, become 0.12, so silent input still shows a short bar.
        if (!(_amplitude > 0.12)) {
            _amplitude = 0.12
        }
        // Removes the previous header tag before inserting the new sample; for example [0.5, 1.0]
        // becomes [0.5], then [0.12, 0.5], then [0.12, 0.5, 1.0] with headerBarAnchor 3.
        if (!isContinuous && amplitudeData.size > 0) {
            amplitudeData.removeAt(amplitudeData.size - 1)
        }
        if (amplitudeData.size == barCountMax) {
            amplitudeData.removeAt(barCountMax - 1)
        }
        amplitudeData.add(0, _amplitude)
        if (!isContinuous) {
            if (amplitudeData.size == barCountMax) {
                amplitudeData.removeAt(barCountMax - 1)
            }
            if (amplitudeData.size == barCountMax - 1) {
                amplitudeData.removeAt(barCountMax - 2)
            }
            // the header tag marks the wider trailing bar
            amplitudeData.add(amplitudeData.size, amplitudeHeaderTag)
            headerBarAnchor = amplitudeData.size
        }
        invalidate()
        isWaitingForDrawing = true
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        var barWidth = (this.width.toFloat() / barCountMax) * 0.3846154f
        var startPos = (this.width.toFloat() / barCountMax) * 0.61538464f
        for (i in 0 until barCountMax - 1) {
            var level = 0.0
            if (i > amplitudeData.size - 1) {
                continue
            }
            if (i < amplitudeData.size) {
                level = amplitudeData[i]
            }
            // The header tag, the last entry that feedAmplitude appended, is drawn three times as
            // wide; a sample that equals its value is not.
            if (i == headerBarAnchor - 1) {
                barWidth = barWidth * 3
            }
            val paint = Paint()
            paint.color = waveColor
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            // Level is a fraction of the height, centred vertically: a height of 100 and a level
            // of 0.12 give top 44 and bottom 56.
            val top = ((this.height * (1 - level)) / 2).toFloat()
            val bottom = (top + this.height * level).toFloat()
            val left = (this.width.toFloat() / barCountMax) * i + startPos
            val rectF = RectF(left,top,left+barWidth,bottom)
            canvas?.drawRoundRect(rectF,barWidth/2,barWidth/2,paint)
        }
        isWaitingForDrawing = false
    }
}
