/*
 * Draws a circular countdown: a translucent disc, a white ring, a shaded wedge for the remaining
 * time that starts at twelve o'clock, and the remaining whole seconds centred on top. start makes
 * the view visible, silences any earlier TimerTask, and creates a new one whose ticks update the
 * angle and the number and trigger redraws. The finish callback hides the view only for the task
 * that is still valid, but it always reports the key to the listener.
 */
package com.cyvizo.cognitive_service_plugin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class CountDownView(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private var countDownText = 0
    private var currentAngle = 0.0f
    private var task: TimerTask? = null

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        var nakedRectF = RectF()
        nakedRectF.left = 0.0f
        nakedRectF.top = 0.0f
        nakedRectF.right = this.width.toFloat()
        nakedRectF.bottom = this.height.toFloat()
        val piePaint = Paint()
        piePaint.style = Paint.Style.FILL
        piePaint.color = Color.argb(76, 0, 0, 0)
        piePaint.isAntiAlias = true
        canvas?.drawArc(nakedRectF,0.0f,360.0f,true,piePaint)
        // Insetting by half the stroke width keeps the stroked ring inside the view bounds.
        nakedRectF.inset(this.width * 0.04f / 2, this.width * 0.04f / 2)
        val strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = this.width * 0.04f
        strokePaint.color = Color.argb(255, 255, 255, 255)
        strokePaint.isAntiAlias = true
        canvas?.drawArc(nakedRectF,0.0f,360.0f,true,strokePaint)
        val rectF = RectF()
        rectF.left = 0.0f + this.width * 0.04f
        rectF.top = 0.0f + this.width * 0.04f
        rectF.right = this.width - this.width * 0.04f
        rectF.bottom = this.height - this.width * 0.04f
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(59, 0, 0, 0)
        paint.isAntiAlias = true
        // This rotation moves angle zero to the top, and the negative sweep makes the wedge run
        // counter-clockwise; rotating back afterwards keeps the text upright.
        canvas?.rotate(-90.0f, this.width / 2.0f, this.height / 2.0f)
        canvas?.drawArc(rectF,0.0f, -currentAngle, true, paint)
        canvas?.rotate(90.0f, this.width / 2.0f, this.height / 2.0f)
        val textPaint = Paint()
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
        textPaint.style = Paint.Style.FILL
        textPaint.textSize = this.width / 2.0f
        val textBounds = Rect()
        textPaint.getTextBounds(countDownText.toString(),0,countDownText.toString().length,textBounds)
        if (countDownText > 0) {
            // Subtracting the bounds' left offset and half their width centres the digits
            // horizontally, and adding half their height puts them roughly at the vertical centre.
            canvas?.drawText(countDownText.toString(),this.width / 2.0f - textBounds.left - textBounds.width() / 2,textBounds.height() / 2.0f + this.height / 2.0f,textPaint)
        }
    }

    fun start(key: String, duration: Int, onCountDownFinishListener: OnCountDownFinishListener) {
        this.visibility = VISIBLE
        // A replaced task keeps running, but invalidating it stops its ticks from changing this
        // view.
        if (task != null){
            task!!.invalidateTick()
        }
        countDownText = duration
        currentAngle = 360.0f
        task = TimerTask(duration*1000.toLong(),object : OnTimerListener{
            override fun onTick(millisUntilFinished: Long) {
                // The angle is the remaining fraction of 360: with a duration of 5 and 3750 ms
                // left, it is 270 degrees and the text is floor(3.75)+1 = 4.
                currentAngle = 360.0f - (duration * 1000.0f - millisUntilFinished) / (duration * 1000) * 360.0f
                countDownText = Math.floor(millisUntilFinished.toDouble() / 1000f).toInt() + 1
                invalidate()
            }

            override fun onFinish(isTickValid: Boolean) {
                if (isTickValid){
                    currentAngle = 0f
                    invalidate()
                    this@CountDownView.visibility = INVISIBLE
                }
                onCountDownFinishListener.onCountDownFinished(key);
            }

        })
        task!!.start()
    }
}
