/*
 * Callback that is given the file path of a captured image.
 */
package com.cyvizo.cognitive_service_plugin

interface OnImageCaptured {
    fun onImageCaptured(filePath: String)
}
