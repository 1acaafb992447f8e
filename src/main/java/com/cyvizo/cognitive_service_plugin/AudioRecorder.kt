package com.cyvizo.cognitive_service_plugin

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Reads the microphone on a thread of its own, telling the amplitude (0 to 1) of each buffer, and
 * keeps the next seconds asked for as a 16-bit mono PCM file in the app's own storage.
 */
class AudioRecorder private constructor(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var audioRecord: AudioRecord? = null
    private var bufferSize = 0
    private var amplitudeListener: OnAmplitudeUpdateListener? = null
    @Volatile
    private var isReading = false
    private var readThread: Thread? = null
    private var pcmRecording: PcmRecording? = null

    private class PcmRecording(val file: File, val bytesWanted: Long, val listener: OnRecordFinishListener) {
        val out = FileOutputStream(file)
        var bytesWritten = 0L
    }

    fun setOnAmplitudeUpdateListener(listener: OnAmplitudeUpdateListener) {
        amplitudeListener = listener
    }

    fun createDefaultAudio() {
        // At least a tenth of a second a read.
        bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), SAMPLE_RATE / 5)
        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
    }

    fun startRecord() {
        val record = audioRecord ?: return
        if (isReading) return
        isReading = true
        record.startRecording()
        readThread = Thread({ readLoop(record) }, "AudioRecorder").apply { start() }
    }

    private fun readLoop(record: AudioRecord) {
        val buffer = ShortArray(bufferSize / 2)
        while (isReading) {
            val count = record.read(buffer, 0, buffer.size)
            if (count < 0) break
            var peak = 0
            for (i in 0 until count) peak = maxOf(peak, abs(buffer[i].toInt()))
            amplitudeListener?.onAmplitudeUpdate(peak / 32768.0)
            writePcm(buffer, count)
        }
    }

    @Synchronized
    private fun writePcm(buffer: ShortArray, count: Int) {
        val recording = pcmRecording ?: return
        val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(buffer, 0, count)
        val length = minOf(count * 2L, recording.bytesWanted - recording.bytesWritten).toInt()
        recording.out.write(bytes.array(), 0, length)
        recording.bytesWritten += length
        if (recording.bytesWritten >= recording.bytesWanted) finishPcm(false)
    }

    /** Closes the PCM file under way and tells its listener on the main thread. */
    @Synchronized
    private fun finishPcm(isInterrupted: Boolean) {
        val recording = pcmRecording ?: return
        pcmRecording = null
        recording.out.close()
        mainHandler.post { recording.listener.onRecordFinish(recording.file.absolutePath, isInterrupted) }
    }

    /** Keeps the next duration seconds read; a recording still under way ends as interrupted. */
    @Synchronized
    fun recordDurationPCM(duration: Int, listener: OnRecordFinishListener) {
        finishPcm(true)
        val folder = File(context.filesDir, "records").apply { mkdirs() }
        val file = File(folder, "${System.currentTimeMillis()}.pcm")
        pcmRecording = PcmRecording(file, duration.toLong() * SAMPLE_RATE * 2, listener)
    }

    /** Stops reading and releases the microphone; the next getInstance makes a new recorder. */
    fun dispose() {
        isReading = false
        readThread?.join()
        readThread = null
        finishPcm(true)
        audioRecord?.run {
            if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
            release()
        }
        audioRecord = null
        synchronized(Companion) {
            if (instance === this) instance = null
        }
    }

    companion object {
        const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private var instance: AudioRecorder? = null

        /** The recorder, or null where the app may not record audio. */
        @Synchronized
        fun getInstance(context: Context): AudioRecorder? {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) return null
            return instance ?: AudioRecorder(context.applicationContext).also { instance = it }
        }
    }
}
