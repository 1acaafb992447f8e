/*
 * Shows a floating, draggable window holding a camera preview and a live microphone-level display,
 * which can shrink into a floating button that snaps to a side of the screen. The constructor
 * inflates the layout, stores the display size and starts recording straight away, so the bouncing
 * level view is active from the start. Minimize, maximize and close share the isResizing flag so
 * that only one resize runs at a time. Each of them clears the flag when its last animation ends.
 * Capture, timed recording and clearing are passed on to the camera view and the audio recorder,
 * and dispose releases both.
 */
package com.cyvizo.cognitive_service_plugin

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.abs

/**
 * Needs an Activity context, because start and screenSize cast context to Activity to reach its
 * window manager; any other context makes the cast throw.
 */
class CognitiveView(context: Context, private val title: String) : FrameLayout(context),
    OnAmplitudeUpdateListener {
    /**
     * Every use goes through a safe call, so if getInstance returns null the audio steps are
     * skipped and the level views get no updates.
     */
    private val audioRecorder: AudioRecorder? = AudioRecorder.getInstance(context)

    private lateinit var container: View
    private lateinit var window_container: RelativeLayout
    private lateinit var title_view: TextView
    private lateinit var camera_view: CameraView
    private lateinit var button_close: ImageButton
    private lateinit var button_minimize: ImageButton
    private lateinit var amplitude_wave_view: ContinuousWaveContainer
    private lateinit var amplitude_bouncing_view: VolumeView
    internal lateinit var button_float_service: ImageButton

    /**
     * Must be set through setOnWindowCloseListener before the screen turns off or a close
     * animation ends, because both read this lateinit field.
     */
    private lateinit var mOnWindowCloseListener: OnWindowCloseListener
    /**
     * Last pointer position in raw screen coordinates, so each move adds only the step since the
     * previous event; reset to 0 on ACTION_UP.
     */
    private var lastRawX = 0f
    private var lastRawY = 0f
    /**
     * Sum of absolute x and y steps over one gesture, used to tell a tap from a drag on the
     * floating button. Moves of (3,4) then (2,2) add up to 11, which is over 10, so that gesture
     * counts as a drag.
     */
    private var draggedOffset = 0f
    /**
     * True while a minimize, maximize or close animation runs; those three return early while it
     * is set.
     */
    internal var isResizing = false
    /**
     * Hold the longer and the shorter side of the real display, whatever the current orientation.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    init {
        // Inflating with this view as root attaches the layout and returns the root, so container
        // is this view and moving container moves the whole window.
        container = FrameLayout.inflate(context, R.layout.cognitive_view, this)
        window_container = container.findViewById(R.id.window_container)
        title_view = container.findViewById(R.id.title)
        camera_view = container.findViewById(R.id.camera_view)
        button_close = container.findViewById(R.id.button_close)
        button_minimize = container.findViewById(R.id.button_minimize)
        amplitude_wave_view = container.findViewById(R.id.amplitude_wave_view)
        amplitude_bouncing_view = container.findViewById(R.id.amplitude_bouncing_view)
        button_float_service = container.findViewById(R.id.button_float_service)

        // Runs after every lateinit view field is bound, because start touches all of them.
        start()
    }

    private fun start() {
        val point = Point()
        val display = (context as Activity).windowManager.defaultDisplay
        // getRealSize includes the system bars, unlike screenSize below. A 1080x2340 portrait
        // display gives screenWidth 2340 and screenHeight 1080.
        display.getRealSize(point)

        // Always store the longer side as the screen width
        if (point.x > point.y) {
            screenWidth = point.x
            screenHeight = point.y
        } else {
            screenWidth = point.y
            screenHeight = point.x
        }

        // Posted because layoutParams stays null until the view is added to a parent, so resizing
        // cannot happen inside the constructor.
        post { resetWindowSize() }
        context.setTheme(R.style.LaunchTheme)


        // Set window title
        title_view.text = title
        // Set up our buttons
        button_close.setOnClickListener { closeWindow() }
        button_minimize.setOnClickListener { minimizeWindow() }
        // Set up our drag gesture
        attachDragGesture(container)
        attachDragGesture(button_float_service)

        audioRecorder?.setOnAmplitudeUpdateListener(this)

        // Setup our audio recorder
        audioRecorder?.createDefaultAudio()
        startRecording()
        amplitude_wave_view.visibility = INVISIBLE
    }

    // Resize the view to the fixed window size
    private fun resetWindowSize() {
        // Reassigning layoutParams makes the view lay itself out again. At density 2.0 this gives
        // 526 x 560 px.
        val params: ViewGroup.LayoutParams = layoutParams
        params.width = windowWidthInPx(context)
        params.height = windowHeightInPx(context)
        layoutParams = params
    }


    /**
     * Turning the screen off only notifies the listener; nothing here disposes the camera or
     * recorder or plays an animation.
     */
    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        // The screen turned off
        if (screenState == SCREEN_STATE_OFF) {
            mOnWindowCloseListener.onWindowClosed()
        }
    }


    fun setOnWindowCloseListener(onWindowCloseListener: OnWindowCloseListener) {
        mOnWindowCloseListener = onWindowCloseListener
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachDragGesture(view: View) {
        // Returning true consumes every event, so the touched view receives the whole gesture, and
        // a tap on the floating button is handled at ACTION_UP, not by a click listener.
        view.setOnTouchListener { _view, event ->
            val motionEvent = MotionEvent.obtain(event)
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastRawX = motionEvent.rawX
                    lastRawY = motionEvent.rawY
                }
                MotionEvent.ACTION_MOVE -> {

                    // Adjust the X translation of the window
                    val diffX = motionEvent.rawX - lastRawX
                    val diffY = motionEvent.rawY - lastRawY
                    draggedOffset += abs(diffX) + abs(diffY)
                    // _view.width is the window width when dragging the window. With screenWidth
                    // 2340 and width 526, a newX is applied only strictly between 0 and 1714;
                    // other steps are dropped, but lastRawX still moves on.
                    val newX = container.x + diffX
                    val windowWidth = _view.width
                    if (_view == button_float_service) {
                        container.x = newX
                    } else if (newX < screenWidth - windowWidth - 100 && newX > 0) {
                        container.x = newX
                    }

                    // Adjust the Y translation of the window
                    val newY = container.y + diffY
                    val windowHeight = _view.height
                    if (_view == button_float_service) {
                        container.y = newY
                    } else if (newY < screenHeight - windowHeight -
                        navigationBarHeight / 1.8 && newY > 0
                    ) {
                        container.y = newY
                    }
                    lastRawX = motionEvent.rawX
                    lastRawY = motionEvent.rawY
                }
                // Only the floating button reacts to release: over 10 px of movement snaps it to a
                // side, less counts as a tap and opens the window. draggedOffset resets after
                // every gesture.
                MotionEvent.ACTION_UP -> {
                    lastRawX = 0f
                    lastRawY = 0f
                    if (_view == button_float_service) {
                        if (draggedOffset > 10) {
                            linkToScreenCorner()
                        } else {
                            maximizeWindow()
                        }
                    }
                    draggedOffset = 0f
                }
            }
            motionEvent.recycle()
            true
        }
    }

    fun captureImage(shutterDelay: Int, onImageCaptured: OnImageCaptured) {
        camera_view.captureImage(shutterDelay, onImageCaptured)
    }


    fun recordAudio(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        recordAndSavePCM(duration, onRecordFinishListener)
    }


    fun clear() {
        camera_view.clear()
    }


    override fun onAmplitudeUpdate(amplitude: Double) {
        // getHandler is null while the view is detached, and then the update is dropped; otherwise
        // it runs on the UI thread.
        if (handler == null) return
        handler.post {
            // Maps 0.24..0.3 linearly onto 0..1 with no clamping: 0.27 gives 0.5 and a volume of
            // 5, while 0.33 gives 1.5 and a volume of 15. Which view gets the value depends on the
            // bouncing view's visibility, as set by startRecording and recordAndSavePCM.
            val normalizedAmplitude = (amplitude - 0.24) / (0.3 - 0.24)
            if (amplitude_bouncing_view.visibility == VISIBLE) {
                amplitude_bouncing_view.setVolume((10 * normalizedAmplitude).toInt())
            } else {
                amplitude_wave_view.feedAmplitude(normalizedAmplitude)
            }
        }
    }

    /**
     * Looked up by name on every access. If the platform has no such dimen the id is 0, and the
     * pixel lookup throws.
     */
    private val navigationBarHeight: Int
        get() {
            val resources = context.resources
            val resourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

    /**
     * Puts the display in bouncing mode, so onAmplitudeUpdate feeds the volume view while the
     * recorder runs.
     */
    private fun startRecording() {
        amplitude_wave_view.visibility = INVISIBLE
        amplitude_bouncing_view.visibility = VISIBLE
        amplitude_bouncing_view.start()
        audioRecorder?.startRecord()

    }

    /**
     * Switches to the wave display with its old samples cleared for the timed recording. Only an
     * uninterrupted finish switches back to bouncing mode. The caller's listener is called in both
     * cases, after that switch.
     */
    private fun recordAndSavePCM(duration: Int, onRecordFinishListener: OnRecordFinishListener) {
        amplitude_wave_view.visibility = VISIBLE
        amplitude_wave_view.clear()
        amplitude_bouncing_view.visibility = INVISIBLE
        amplitude_bouncing_view.stop()
        audioRecorder?.recordDurationPCM(duration, object : OnRecordFinishListener {
            override fun onRecordFinish(audioPath: String, isInterrupted: Boolean) {
                if (!isInterrupted) {
                    amplitude_wave_view.visibility = INVISIBLE
                    amplitude_bouncing_view.visibility = VISIBLE
                    amplitude_bouncing_view.start()

                }
                onRecordFinishListener.onRecordFinish(audioPath, isInterrupted)
            }

        })

    }

    private fun maximizeWindow() {

        // Reached only by a tap on the floating button. The window returns to full size, then
        // moves so that the button stays on screen where it was: with width 526, button width 140
        // and old_x 1000, x becomes 614 and the button sits 386 px in, which is back at 1000.
        if (isResizing) {
            return
        }
        isResizing = true

        // Set the (old) X/Y position for later
        val old_location = IntArray(2)
        this@CognitiveView.getLocationOnScreen(old_location)
        val old_x = old_location[0]
        val old_y = old_location[1]

        // Place the window on the correct location to transform from the floating
        // button to the desktop window.
        resetWindowSize()
        x = old_x.toFloat() - (layoutParams.width - button_float_service.width)
        y = old_y.toFloat()
        button_float_service.x = layoutParams.width.toFloat() - button_float_service.width

        // Start the animations
        val animationSet = AnimatorSet()
        // The move to the center plays first; both scale animations start only from its
        // onAnimationEnd, so the window grows once it has arrived.
        animationSet.duration = ANIMATION_BUTTON_LINK_DURATION
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.addListener(object : AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Scale the window from the position of the minimize button
                val maximizeWindowAnimation = ScaleAnimation(
                    0.0f,
                    1.0f,
                    0.0f,
                    1.0f,
                    button_minimize.left + button_minimize.width / 2.0f,
                    button_minimize.top + button_minimize.height / 2.0f
                )
                maximizeWindowAnimation.duration = ANIMATION_MAXIMIZE_DURATION
                maximizeWindowAnimation.fillAfter = true
                maximizeWindowAnimation.interpolator = OvershootInterpolator()
                // The window starts growing 100 ms after the button starts its 300 ms shrink, and
                // isResizing is cleared only when the window's growth ends.
                maximizeWindowAnimation.startOffset = ANIMATION_OFFSET
                maximizeWindowAnimation.setAnimationListener(object : AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        isResizing = false
                    }

                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                window_container.startAnimation(maximizeWindowAnimation)

                // Scale the button out from the center
                val minimizeButtonAnimation = ScaleAnimation(
                    1.0f, 0.0f, 1.0f, 0.0f, button_float_service.width / 2.0f,
                    button_float_service.height / 2.0f
                )
                minimizeButtonAnimation.duration = ANIMATION_MAXIMIZE_DURATION
                minimizeButtonAnimation.fillAfter = true
                minimizeButtonAnimation.interpolator = AccelerateInterpolator()
                minimizeButtonAnimation.setAnimationListener(object : AnimationListener {
                    override fun onAnimationEnd(animation: Animation) {
                        // The animation is cleared before hiding, so the kept zero scale does not
                        // come back when minimizeWindow shows the button again.
                        button_float_service.clearAnimation()
                        button_float_service.visibility = GONE
                    }

                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                button_float_service.startAnimation(minimizeButtonAnimation)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Start values are x and y, which equal translationX and translationY only while the
        // view's left and top are 0. The targets come from getSize, not the real size stored in
        // screenWidth.
        val anim1: ObjectAnimator = ObjectAnimator.ofFloat(
            this@CognitiveView, "translationX",
            x, windowCenteredX(context)
        )
        val anim2: ObjectAnimator = ObjectAnimator.ofFloat(
            this@CognitiveView, "translationY",
            y, windowCenteredY(context)
        )
        animationSet.playTogether(anim1, anim2)
        animationSet.start()
    }

    /**
     * Shrinks the window into the floating button
     */
    private fun minimizeWindow() {
        // isResizing stays set until the button's pop ends, 100 ms offset plus 300 ms, even though
        // the window finishes shrinking after 150 ms.
        if (isResizing) {
            return
        }
        isResizing = true

        // Determine the X/Y position of the center of the minimize button inside the window
        val minimize_center_x = button_minimize.left + button_minimize.width / 2.0f
        val minimize_center_y = button_minimize.top + button_minimize.height / 2.0f

        // Scale the desktop window into the center of the minimize button
        val minimizeWindowAnimation = ScaleAnimation(
            1.0f, 0.0f, 1.0f, 0.0f, minimize_center_x,
            minimize_center_y
        )
        minimizeWindowAnimation.duration = ANIMATION_MINIMIZE_DURATION
        // fillAfter keeps the window at zero scale after the animation; maximizeWindow starts it
        // again from 0.
        minimizeWindowAnimation.fillAfter = true
        minimizeWindowAnimation.interpolator = AccelerateInterpolator()
        window_container.startAnimation(minimizeWindowAnimation)

        // Make the minimize button visible
        button_float_service.visibility = VISIBLE

        // Determine the center of the minimize button
        val center_x = button_float_service.width / 2.0f
        val center_y = button_float_service.height / 2.0f

        // Pop the floating button
        val minimizeButtonAnimation =
            ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, center_x, center_y)
        minimizeButtonAnimation.duration = ANIMATION_MAXIMIZE_DURATION
        minimizeButtonAnimation.fillAfter = true
        minimizeButtonAnimation.interpolator = OvershootInterpolator()
        minimizeButtonAnimation.startOffset = ANIMATION_OFFSET
        minimizeButtonAnimation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                val float_button_location = IntArray(2)
                button_float_service.getLocationOnScreen(float_button_location)
                val new_x = float_button_location[0]
                val new_y = float_button_location[1]
                // The view shrinks to the button's size; reassigning layoutParams applies the
                // change.
                layoutParams.width = button_float_service.width
                layoutParams.height = button_float_service.height
                layoutParams = layoutParams

                // Bump up the window to the new location
                x = new_x.toFloat()
                y = new_y.toFloat()
                button_float_service.x = 0f
                button_float_service.y = 0f
                isResizing = false

                // Link the button to the edge of the screen
                linkToScreenCorner()
            }

            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        button_float_service.startAnimation(minimizeButtonAnimation)
    }

    /**
     * X always snaps to the left or right edge by screen half; Y snaps only near the top or bottom
     * and otherwise stays. With screenWidth 2340 the threshold is 1030, so x 1200 goes to 2340
     * minus the button width minus 140.
     */
    private fun linkToScreenCorner() {

        // Save the current X/Y so we can determine what's easiest to move
        val current_coordinates = Point(x.toInt(), y.toInt())
        val new_coordinates = Point()

        // Determine the X coordinate to link to
        if (current_coordinates.x < screenWidth / 2 -
            FLOAT_BUTTON_PADDING
        ) {
            new_coordinates.x = FLOAT_BUTTON_PADDING
        } else {
            new_coordinates.x = screenWidth - button_float_service.width -
                    FLOAT_BUTTON_PADDING
        }

        // Determine the Y coordinate to link to
        if (current_coordinates.y < button_float_service.height + FLOAT_BUTTON_PADDING) {
            new_coordinates.y = FLOAT_BUTTON_PADDING
        } else if (current_coordinates.y > screenHeight - button_float_service.height - FLOAT_BUTTON_PADDING) {
            new_coordinates.y = screenHeight - button_float_service.height - FLOAT_BUTTON_PADDING
        } else {
            new_coordinates.y = y.toInt()
        }

        // Move to the new coordinates
        val animationSet = AnimatorSet()
        animationSet.interpolator = AccelerateDecelerateInterpolator()
        animationSet.duration = ANIMATION_BUTTON_LINK_DURATION
        val anim1 = ObjectAnimator.ofFloat(
            this@CognitiveView, "translationX",
            x, new_coordinates.x.toFloat()
        )
        val anim2 = ObjectAnimator.ofFloat(
            this@CognitiveView, "translationY",
            y, new_coordinates.y.toFloat()
        )
        animationSet.playTogether(anim1, anim2)
        animationSet.start()
    }

    private fun closeWindow() {
        if (isResizing) {
            return
        }
        // Camera and recorder are released before the close animation starts; the listener is
        // notified only when it ends.
        dispose()
        isResizing = true

        // Find the center of the close button to inflate the close animation
        val center_x = button_close.left + button_close.width / 2.0f
        val center_y = button_close.top + button_close.height / 2.0f

        // Scale the window into the center of the close button
        val animation = ScaleAnimation(
            1.0f, 0.0f, 1.0f, 0.0f, center_x,
            center_y
        )
        // Closing reuses the 300 ms maximize duration.
        animation.duration = ANIMATION_MAXIMIZE_DURATION
        animation.fillAfter = true
        animation.interpolator = AccelerateInterpolator()
        animation.setAnimationListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // Clear the animation just to be safe
                window_container.clearAnimation()
                mOnWindowCloseListener.onWindowClosed()
                isResizing = false
            }

            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        window_container.startAnimation(animation)
    }

    /**
     * Also called by closeWindow; if the recorder is null, only the camera is released.
     */
    fun dispose() {
        camera_view.dispose()
        audioRecorder?.dispose()

    }

    companion object {
        /**
         * Window sizes are kept in dp and turned into pixels for the current density on every
         * call.
         */
        private const val WINDOW_HEIGHT_IN_DP = 280f
        fun windowHeightInPx(context: Context): Int {
            return dip2px(context, WINDOW_HEIGHT_IN_DP)
        }

        private const val WINDOW_WIDTH_IN_DP = 263f
        fun windowWidthInPx(context: Context): Int {
            return dip2px(context, WINDOW_WIDTH_IN_DP)
        }

        /**
         * Left offset that centers the window. With a 1080 px wide app area and a 690 px window
         * this gives 195.
         */
        fun windowCenteredX(context: Context): Float {
            return screenSize(context).x / 2f - windowWidthInPx(context) / 2f
        }

        fun windowCenteredY(context: Context): Float {
            return screenSize(context).y / 2f - windowHeightInPx(context) / 2f
        }

        /**
         * getSize reports the app area in the current orientation, which can be smaller than the
         * real size that start stores.
         */
        fun screenSize(context: Context): Point {
            val point = Point()
            val display = (context as Activity).windowManager.defaultDisplay
            display.getSize(point)
            return point
        }

        /**
         * Adding 0.5 before truncating rounds to the nearest pixel: 263 dp at density 2.625 is
         * 690.375, then 690.875, giving 690.
         */
        private fun dip2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            return (dpValue * scale + 0.5f).toInt()
        }

        const val ANIMATION_MAXIMIZE_DURATION: Long = 300
        const val ANIMATION_MINIMIZE_DURATION: Long = 150
        const val ANIMATION_BUTTON_LINK_DURATION: Long = 200
        const val ANIMATION_OFFSET: Long = 100
        /**
         * A distance in raw pixels from the screen edges, used by linkToScreenCorner with no
         * density conversion.
         */
        const val FLOAT_BUTTON_PADDING = 140
    }
}
