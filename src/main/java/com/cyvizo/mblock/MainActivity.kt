package com.cyvizo.mblock

import android.os.Bundle
import android.view.View

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
    private var hasFinished = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView: View = window.decorView
        // Reapplied whenever the system or a layout pass resets the flags.
        decorView.setOnSystemUiVisibilityChangeListener { decorView.systemUiVisibility = 5894 }
        decorView.viewTreeObserver.addOnGlobalLayoutListener { decorView.systemUiVisibility = 5894 }
    }

    override fun finish() {
        hasFinished = true
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Exit the process only when finish() ran, so destroys from configuration changes keep it
        // alive.
        if (hasFinished)
            System.exit(0)
    }
}
