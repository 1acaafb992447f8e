/*
 * Shows a CameraX preview in an inflated layout and takes delayed still photos, saved as small
 * JPEGs under the app's external media folder. Construction posts bindCameraUseCases, which binds
 * a preview and an image capture use case to the host's lifecycle. Every layout change reruns
 * updateCameraUi, which sets the preview transform and wires the lens-switch button. captureImage
 * stores the caller's callback under a fresh key and starts the countdown; when it ends,
 * onCaptureTriggered saves and compresses the photo and reports its path, or an empty string on
 * failure. dispose deletes the saved images and unbinds the camera, and clear answers every
 * pending callback with an empty string.
 */
package com.cyvizo.cognitive_service_plugin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraManager
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.util.Rational
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast

import androidx.camera.core.CameraX
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.lifecycle.LifecycleOwner

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * CameraView 实现类
 * 使用 CameraX 实现预览和拍摄
 */
class CameraView(context: Context, attrs: AttributeSet)
    : FrameLayout(context, attrs) {

    /**
     * Counter turned into capture keys "0", "1", and so on, so each pending callback gets its own
     * map entry.
     */
    private var index = 0
    private lateinit var view_finder: TextureView
    private lateinit var camera_switch_button: ImageButton
    private lateinit var count_down_timer: CountDownView
    /**
     * Only bindCameraUseCases sets this, so a capture needs a bind to have run first; each lens
     * switch replaces it.
     */
    private lateinit var bindImageCapture: ImageCapture
    /**
     * Pending callbacks by capture key; an entry leaves when its capture ends, or when clear
     * empties the map.
     */
    private val mOnImageCapturedMap = HashMap<String, OnImageCaptured?>()
    private val imageFolderName = "TempImages"
    private var lensFacing = CameraX.LensFacing.FRONT
    /**
     * Set by dispose, so a countdown still running afterwards starts no capture.
     */
    private var isDisposed = false
    /**
     * Blocks further switch presses while the old use cases are unbound and the new ones are
     * waiting to be bound.
     */
    private var isSwitchingCamera = false

    init {
        inflate(context, R.layout.camera_view, this)

        view_finder = findViewById(R.id.view_finder)
        camera_switch_button = findViewById(R.id.camera_switch_button)
        count_down_timer = findViewById(R.id.count_down_timer)

        // Posted so that binding waits until the view finder is attached, because the capture
        // config reads its display rotation.
        view_finder.post {
            bindCameraUseCases()
        }

        view_finder.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateCameraUi() }

        // With a single camera the front lens may not exist, so the view uses the back lens and
        // hides the switch.
        if (cameraCount < 2) {
            lensFacing = CameraX.LensFacing.BACK
            camera_switch_button.visibility = View.GONE
        }
    }

    fun captureImage(shutterDelay: Int,
                     onImageCaptured: OnImageCaptured) {
        val captureKey = index.toString()
        index++
        mOnImageCapturedMap[captureKey] = onImageCaptured
        // Stays hidden through the countdown and the capture; restoreCameraStatus shows it again
        // afterwards.
        camera_switch_button.visibility = View.GONE
        count_down_timer.start(captureKey, shutterDelay, object : OnCountDownFinishListener {
            override fun onCountDownFinished(key: String) {
                if (!isDisposed) {
                    // The callback is looked up by key only now, so if clear ran during the
                    // countdown this passes null: the photo is still taken, but no caller is told.
                    onCaptureTriggered(mOnImageCapturedMap[key], key)
                }
            }
        })
    }

    /**
     * The cast below needs the view's context to be a LifecycleOwner, or it throws.
     */
    private fun bindCameraUseCases() {
        // preview
        val previewConfig = PreviewConfig.Builder().apply {
            setLensFacing(lensFacing)
            setTargetAspectRatio(Rational(3, 4))
            setTargetResolution(Size(480, 640))
        }.build()

        val preview = Preview(previewConfig)

        // Re-attach the view finder so the new surface texture is picked up
        preview.setOnPreviewOutputUpdateListener { output ->
            val parent = view_finder.parent as ViewGroup
            parent.removeView(view_finder)
            // Index 0 puts the view finder first in drawing order, behind the other children.
            parent.addView(view_finder, 0)
            view_finder.surfaceTexture = output.surfaceTexture
            updateCameraUi()
        }

        // capture config
        val captureConfig = ImageCaptureConfig.Builder().apply {
            setLensFacing(lensFacing)
            // Capture asks for a square frame, unlike the 3:4 preview, and follows the screen's
            // current rotation.
            setTargetAspectRatio(Rational(1, 1))
            setCaptureMode(ImageCapture.CaptureMode.MIN_LATENCY)
            setTargetRotation(view_finder.display.rotation)
        }.build()

        val imageCapture = ImageCapture(captureConfig)

        val lifeCycleOwner = context as LifecycleOwner
        CameraX.bindToLifecycle(lifeCycleOwner, preview, imageCapture)

        bindImageCapture = imageCapture
    }

    /**
     * An unknown rotation value returns before the transform or the listener is touched.
     */
    private fun updateCameraUi() {
        val matrix = Matrix()

        // Compute the center of the view finder
        val centerX = view_finder.width / 2f
        val centerY = view_finder.height / 2f

        val rotationDegrees: Int

        when (view_finder.display.rotation) {
            Surface.ROTATION_0 -> rotationDegrees = 0
            Surface.ROTATION_90 -> rotationDegrees = 90
            Surface.ROTATION_180 -> rotationDegrees = 180
            Surface.ROTATION_270 -> rotationDegrees = 270
            else -> return
        }

        // The display rotation is undone around the center; a 90 rotation turns the image -90
        // degrees. postScale has no pivot, so it scales from the top edge, and a 640-pixel-tall
        // view shows the image in its top 480 pixels.
        matrix.postRotate(-rotationDegrees.toFloat(), centerX, centerY)
        matrix.postScale(1f, 0.75f)
        view_finder.setTransform(matrix)

        // Each call replaces the previous listener, so only one switch handler is active.
        camera_switch_button.setOnClickListener {
            //Prevent switching camera when camera is not initialized
            if (!CameraX.isInitialized())
                return@setOnClickListener
            //Prevent rebuild camera when already switching camera.
            if (isSwitchingCamera)
                return@setOnClickListener

            isSwitchingCamera = true

            lensFacing = if (CameraX.LensFacing.FRONT == lensFacing) {
                CameraX.LensFacing.BACK
            } else {
                CameraX.LensFacing.FRONT
            }

            try {
                // Only bind use cases if we can query cameras
                CameraX.getCameraWithLensFacing(lensFacing)

                CameraX.unbindAll()
                // Rebind the use cases after a short delay
                Handler().postDelayed({
                    bindCameraUseCases()
                    isSwitchingCamera = false
                }, 500)
            } catch (e: Exception) {
                Log.e("CognitiveView", "EXC: $e")
                // The other lens can't be had: stay on this one, and let a later press try again.
                lensFacing = if (CameraX.LensFacing.FRONT == lensFacing) CameraX.LensFacing.BACK else CameraX.LensFacing.FRONT
                isSwitchingCamera = false
            }

        }
    }

    /**
     * Read from CameraManager on every access, not cached.
     */
    private val cameraCount: Int
        get() {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            return cameraManager.cameraIdList.size
        }

    private fun onCaptureTriggered(onImageCaptured: OnImageCaptured?, key: String) {
        // Create output options object which contains file + metadata
        val mediaDir = context.externalMediaDirs.first()
        val saveImageDir = File("$mediaDir/$imageFolderName/")
        if (!saveImageDir.exists() || !saveImageDir.isDirectory) {
            saveImageDir.mkdir()
        }
        // Each file is named by the current millisecond.
        val file = File(saveImageDir, "${System.currentTimeMillis()}.jpg")

        val metadata = ImageCapture.Metadata().apply {
            // Photos from the front lens are flagged to be mirrored horizontally.
            isReversedHorizontal = lensFacing == CameraX.LensFacing.FRONT
        }

        // Setup image capture listener which is triggered after photo has been taken
        bindImageCapture.takePicture(file, object : ImageCapture.OnImageSavedListener {

            override fun onError(error: ImageCapture.UseCaseError,
                                 message: String, exc: Throwable?) {
                val msg = "Photo capture failed: $message"
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                Log.e("CameraXApp", msg)
                exc?.printStackTrace()

                // A failure is reported as an empty path, and the entry is removed so that clear
                // does not answer it a second time.
                onImageCaptured?.onImageCaptured("")
                mOnImageCapturedMap.remove(key)

                restoreCameraStatus()
            }

            override fun onImageSaved(file: File) {
                // compressFile overwrites the same file, so the path sent below is that of the
                // compressed image.
                val compressFile: File? = compressFile(file)
                if (compressFile == null || !compressFile.exists()) {
                    Log.e("CognitiveView", "Image compress failed.")
                    // As for a failed capture, the caller hears an empty path.
                    onImageCaptured?.onImageCaptured("")
                    mOnImageCapturedMap.remove(key)
                    restoreCameraStatus()
                    return
                }

                val msg = "Photo capture succeeded: ${compressFile.absolutePath}"
                Log.d("CameraXApp", msg)

                onImageCaptured?.onImageCaptured(file.absolutePath)
                mOnImageCapturedMap.remove(key)

                restoreCameraStatus()
            }
        }, metadata)
    }

    /**
     * 设置相机按钮状态
     */
    private fun restoreCameraStatus() {
        //If more than 1 camera, display camera switch button.
        if (cameraCount > 1)
            camera_switch_button.visibility = View.VISIBLE
    }

    fun dispose() {
        // This is the folder onCaptureTriggered writes to, so every image in it goes, including
        // those from earlier sessions.
        val mediaDir = context.externalMediaDirs.first()
        val saveImageDir = File("${mediaDir.absolutePath}/$imageFolderName/")
        if (saveImageDir.isDirectory) {
            val fileNames = saveImageDir.list()
            for (name in fileNames) {
                val file = File(saveImageDir, name)
                // 删除图片
                file.delete()
                // 更新数据库
                updateFileFromDatabase(context, file)
            }
        }
        // unbindAll acts on all of CameraX, not only on this view's use cases.
        CameraX.unbindAll()

        isDisposed = true
    }

    /**
     * 更新数据库
     */
    private fun updateFileFromDatabase(context: Context, file: File) {
        // 该两步完成后，就会更新到系统相册当中
        // 第二个参数为路径名数组，大文件的时候耗时。
        MediaScannerConnection.scanFile(context, arrayOf(Environment.getExternalStorageDirectory().toString()), null,
                null)
        // 此为更新单个文件，很快
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null
        ) { _, _ -> }
    }

    fun clear() {
        // Each pending caller gets the empty path that a failed capture also sends.
        for ((_, value) in mOnImageCapturedMap) {
            value?.onImageCaptured("")
        }
        mOnImageCapturedMap.clear()
    }

    /**
     * Returns the same file after rewriting it, or null if reading, decoding or writing throws.
     */
    fun compressFile(file: File) : File? {
        try {
            val options = BitmapFactory.Options()

            options.inJustDecodeBounds = true
            options.inSampleSize = 6

            FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options) }

            // Doubles scale while both halved sides stay at least 75. For a 1000x1000 photo, 500,
            // 250 and 125 pass and 62 fails, so scale ends at 8 and the decode comes out near
            // 125x125.
            var scale = 1
            while (options.outWidth / scale / 2 >= WIDTH
                    && options.outHeight / scale / 2 >= HEIGHT) {
                scale *= 2
            }

            val options2 = BitmapFactory.Options()
            options2.inSampleSize = scale
            val bitmap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, options2) }

            file.createNewFile()
            // The bitmap is encoded at JPEG quality 50 over the original bytes.
            FileOutputStream(file).use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            return file
        } catch (e: Exception) {
            Log.e("CognitiveView", "Image compress failed: $e")
        }
        return null
    }

    companion object {
        /**
         * Smallest sides allowed after sampling in compressFile; the output size is not fixed to
         * them.
         */
        const val WIDTH = 75
        const val HEIGHT = 75
        const val QUALITY = 50
    }
}
