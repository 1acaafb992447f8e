/*
 * Hosts one ContinuousWaveView in a horizontal, vertically centred layout and passes amplitude
 * samples and clear requests on to it.
 */
package com.cyvizo.cognitive_service_plugin

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

class ContinuousWaveContainer(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {
    private lateinit var waveView: ContinuousWaveView
    init {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Posting delays creating the wave until layout has run, so width and height are measured;
        // the wave gets the full width and three quarters of the height.
        this.post{
            waveView = ContinuousWaveView(context)
            waveView.layoutParams = LayoutParams(
                this.width, this.height * 3 / 4
            )
            addView(waveView)
        }
    }
    fun clear(){
        if (this::waveView.isInitialized){
            waveView.clearAmplitudeData()
        }
    }
    fun feedAmplitude(amplitude: Double) {
        waveView.feedAmplitude(amplitude)
    }

}
