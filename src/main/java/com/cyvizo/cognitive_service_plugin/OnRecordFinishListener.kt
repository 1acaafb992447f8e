/*
 * Callback that is given an audio file path and an interrupted flag.
 */
package com.cyvizo.cognitive_service_plugin

interface OnRecordFinishListener {
    fun onRecordFinish(audioPath: String,isInterrupted: Boolean)
}
