package com.example.air_purifier.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class VoiceTurnRecorder(context: Context) {
    private val appContext = context.applicationContext
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun start(): File {
        // Releases any recorder still running so two never hold the microphone; that earlier file
        // stays on disk.
        stopQuietly()
        val file = File(appContext.cacheDir, "aura-turn-${System.currentTimeMillis()}.m4a")
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(appContext)
        } else {
            MediaRecorder()
        }
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioEncodingBitRate(128_000)
        mediaRecorder.setAudioSamplingRate(VoicePcmStreamer.SAMPLE_RATE)
        mediaRecorder.setOutputFile(file.absolutePath)
        // A recorder that cannot prepare or start (microphone busy) is released before the error
        // goes on.
        runCatching {
            mediaRecorder.prepare()
            mediaRecorder.start()
        }.onFailure { mediaRecorder.release() }.getOrThrow()
        recorder = mediaRecorder
        outputFile = file
        return file
    }

    fun stop(): File? {
        val file = outputFile
        // MediaRecorder.stop() throws when no audio was captured, and the file is then unusable.
        val stopped = runCatching { recorder?.stop() }.isSuccess
        stopQuietly()
        // Null when nothing usable was written, such as a failed stop or a missing or zero-length
        // file after a very short start/stop.
        return if (stopped && file != null && file.exists() && file.length() > 0L) file else null
    }

    fun cancel() {
        val file = outputFile
        stopQuietly()
        file?.delete()
    }

    private fun stopQuietly() {
        // MediaRecorder.stop() throws if no audio was captured; runCatching keeps release() and
        // the field reset from being skipped.
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        outputFile = null
    }
}
