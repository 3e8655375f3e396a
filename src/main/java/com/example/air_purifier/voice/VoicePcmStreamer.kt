/*
 * Records 16 kHz 16-bit mono microphone audio on a daemon thread and passes each read to a
 * callback as its own byte array. start() calls stop() first, opens a recorder from the first
 * working source, attaches whichever echo, noise and gain effects are available, then starts
 * recording and the worker. stop() clears running, waits briefly for the worker, and releases the
 * recorder and effects. running is the only state the worker thread reads from the instance.
 */
package com.example.air_purifier.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import kotlin.math.max

// 麦克风 PCM 流：录制 16kHz/16-bit/单声道，分包回调
// VOICE_COMMUNICATION 优先，并挂载系统 AEC/NS/AGC
class VoicePcmStreamer {
    private var record: AudioRecord? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null
    private var worker: Thread? = null

    /**
     * Volatile so the worker thread sees stop() clearing it; only this class can set it.
     */
    @Volatile
    var running = false
        private set

    fun start(onChunk: (ByteArray) -> Unit) {
        // A second start() tears down the previous session first, so its worker and recorder do
        // not stay open.
        stop()
        val recorder = openRecord()
        // Effects bind to the recorder's session id and are attached before recording begins.
        attachEffects(recorder.audioSessionId)
        recorder.startRecording()

        record = recorder
        running = true
        // onChunk runs on this worker thread, not on the caller's thread.
        worker = Thread(
            {
                val buf = ByteArray(CHUNK_BYTES)
                while (running) {
                    val read = recorder.read(buf, 0, buf.size)
                    // Zero is skipped and the loop keeps reading; a negative result (an error code)
                    // persists, so the loop ends there.
                    if (read < 0) break
                    if (read > 0) {
                        // Copied to the read length because the buffer is reused by the next read.
                        onChunk(buf.copyOf(read))
                    }
                }
            },
            "aurora-pcm",
        ).apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        // Waits at most 400 ms; the recorder is stopped and released after that either way.
        runCatching { worker?.join(400) }
        worker = null
        runCatching { record?.stop() }
        runCatching { record?.release() }
        record = null
        releaseEffects()
    }

    private fun openRecord(): AudioRecord {
        var lastError: IllegalStateException? = null
        // 先试 VOICE_COMMUNICATION，不可用时回退 MIC
        for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)) {
            // A non-positive result is an error code, and that source is skipped; the value does
            // not depend on the source.
            val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minBufferSize <= 0) {
                lastError = IllegalStateException("无法打开麦克风")
                continue
            }
            // The buffer is at least one chunk of 3200 bytes, even when the reported minimum is
            // smaller.
            val recorder = AudioRecord(
                source,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minBufferSize, CHUNK_BYTES),
            )
            // An uninitialized recorder is released and the next source is tried.
            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                Log.i(TAG, "AudioRecord source=$source session=${recorder.audioSessionId}")
                return recorder
            }
            recorder.release()
            lastError = IllegalStateException("麦克风初始化失败")
        }
        // When both sources fail, the last error propagates out of start(), after stop() has
        // already run.
        throw lastError ?: IllegalStateException("无法打开麦克风")
    }

    private fun attachEffects(sessionId: Int) {
        if (AcousticEchoCanceler.isAvailable()) {
            // create can return null or throw; either way aec stays null and recording continues
            // without it.
            aec = runCatching { AcousticEchoCanceler.create(sessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "AEC: ${it.message}") }
                .getOrNull()
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = runCatching { NoiseSuppressor.create(sessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "NS: ${it.message}") }
                .getOrNull()
        }
        if (AutomaticGainControl.isAvailable()) {
            // AGC 创建失败不影响录音
            agc = runCatching { AutomaticGainControl.create(sessionId)?.apply { enabled = true } }
                .onFailure { Log.w(TAG, "AGC: ${it.message}") }
                .getOrNull()
        }
        Log.i(TAG, "fx aec=${aec != null} ns=${ns != null} agc=${agc != null}")
    }

    private fun releaseEffects() {
        // Each effect is disabled before release, with errors ignored, and each field is cleared
        // even when the effect was never created.
        runCatching { aec?.enabled = false }
        runCatching { aec?.release() }
        aec = null
        runCatching { ns?.enabled = false }
        runCatching { ns?.release() }
        ns = null
        runCatching { agc?.enabled = false }
        runCatching { agc?.release() }
        agc = null
    }

    companion object {
        /**
         * CHUNK_BYTES derives from this: 16000 / 10 * 2 = 3200 bytes, i.e. 1600 two-byte samples
         * at most per callback.
         */
        const val SAMPLE_RATE = 16000
        // 100ms @ 16kHz 16-bit mono
        private const val CHUNK_BYTES = SAMPLE_RATE / 10 * 2

        private const val TAG = "VoicePcm"
    }
}
