/*
 * Shows the Flutter app in immersive full-screen mode, hides the system bars again after any
 * visibility or layout change, and ends the process once an activity that called finish() is
 * destroyed.
 */
package com.cyvizo.mblock

import android.os.Bundle
import android.view.View

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    private var hasFinished = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView: View = window.decorView
        val immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // Both listeners reapply the same flags, so bars revealed by a swipe are hidden again.
        decorView.setOnSystemUiVisibilityChangeListener { decorView.systemUiVisibility = immersiveFlags }
        decorView.viewTreeObserver.addOnGlobalLayoutListener { decorView.systemUiVisibility = immersiveFlags }
    }

    override fun finish() {
        hasFinished = true
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is skipped when the activity is destroyed without finish() having been called.
        if (hasFinished)
            System.exit(0)
    }
}
