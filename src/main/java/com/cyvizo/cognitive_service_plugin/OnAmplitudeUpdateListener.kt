/*
 * Callback that receives a single amplitude value as a Double.
 */
package com.cyvizo.cognitive_service_plugin

interface OnAmplitudeUpdateListener {
    fun onAmplitudeUpdate(amplitude: Double): Unit
}
