/*
 * Single no-argument callback that signals a window has closed.
 */
package com.cyvizo.cognitive_service_plugin

interface OnWindowCloseListener {
    fun onWindowClosed()
}
