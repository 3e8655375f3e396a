/*
 * Detects the start and end of speech in 16-bit little-endian PCM. feed cuts input into 20 ms
 * frames, carrying a partial frame over to the next call, and acceptFrame runs each frame's RMS
 * through a state machine that checks it against an absolute floor and against its ratio to a
 * running noise estimate. playbackGuard swaps in stricter thresholds, and reset restores every
 * field, the guard included.
 */
package com.example.air_purifier.voice

import kotlin.math.max
import kotlin.math.sqrt

class VoiceVad(
    private val sampleRate: Int = VoicePcmStreamer.SAMPLE_RATE,
    private val startFrames: Int = 4, // ~80ms speech before start
    private val endFrames: Int = 25, // ~500ms silence ends the turn
    private val minSpeechFrames: Int = 8,
    private val snrOn: Double = 2.8,
    private val snrOff: Double = 1.8,
    private val absMin: Double = 350.0,
    private val playbackAbsMin: Double = 1_100.0,
    private val playbackSnrOn: Double = 4.2,
    private val playbackSnrOff: Double = 2.6,
    private val noiseAlpha: Double = 0.06,
) {
    enum class Event { SPEECH_START, SPEECH_END }

    private var noiseRms = 220.0
    private var inSpeech = false
    private var speechRun = 0
    private var silenceRun = 0
    private var speechFrames = 0
    private var leftover = ByteArray(0)

    var playbackGuard: Boolean = false

    fun reset() {
        noiseRms = 220.0
        inSpeech = false
        speechRun = 0
        silenceRun = 0
        speechFrames = 0
        leftover = ByteArray(0)
        playbackGuard = false
    }

    /** Feed PCM16LE bytes; returns any events. */
    fun feed(pcm16le: ByteArray): List<Event> {
        if (pcm16le.isEmpty()) return emptyList()
        val data = if (leftover.isEmpty()) pcm16le else leftover + pcm16le
        // sampleRate / 50 samples make 20 ms, at two bytes each; a 16 000 Hz rate would give 320
        // samples and 640 bytes.
        val frameBytes = (sampleRate / 50) * 2 // 20ms frames
        val events = mutableListOf<Event>()
        var offset = 0
        while (offset + frameBytes <= data.size) {
            acceptFrame(rmsPcm16le(data, offset, frameBytes))?.let { events += it }
            offset += frameBytes
        }
        // Bytes that did not fill a whole frame wait here, so the next call's frames stay aligned
        // to sample boundaries.
        leftover = if (offset < data.size) data.copyOfRange(offset, data.size) else ByteArray(0)
        return events
    }

    private fun acceptFrame(rms: Double): Event? {
        val absFloor = if (playbackGuard) playbackAbsMin else absMin
        val onSnr = if (playbackGuard) playbackSnrOn else snrOn
        val offSnr = if (playbackGuard) playbackSnrOff else snrOff
        val snr = rms / max(noiseRms, 1.0)
        // Hysteresis: starting a turn needs the higher on-ratio, while staying in speech needs
        // only the lower off-ratio. With noiseRms 220 and no guard, rms 700 gives an snr of about
        // 3.2, above 2.8, and is above the 350 floor, so the frame counts as active.
        val active = rms >= absFloor && snr >= if (inSpeech) offSnr else onSnr
        if (!inSpeech) {
            if (active) {
                speechRun++
                if (speechRun >= startFrames) {
                    inSpeech = true
                    speechFrames = speechRun
                    silenceRun = 0
                    speechRun = 0
                    return Event.SPEECH_START
                }
            } else {
                // Moving average fed only by quiet frames outside a turn, so speech cannot raise
                // the noise floor; rms 400 moves 220 to 0.94·220 + 0.06·400 = 230.8.
                noiseRms = (1 - noiseAlpha) * noiseRms + noiseAlpha * rms
                speechRun = 0
            }
            return null
        }
        if (active) {
            speechFrames++
            silenceRun = 0
        } else {
            // Any active frame resets this count, so endFrames quiet frames in a row are needed to
            // end the turn.
            silenceRun++
            if (silenceRun >= endFrames) {
                // SPEECH_START was already returned, so even a turn shorter than minSpeechFrames
                // ends with SPEECH_END.
                inSpeech = false
                speechRun = 0
                silenceRun = 0
                speechFrames = 0
                return Event.SPEECH_END
            }
        }
        return null
    }

    fun getFrameBytes(): Int = (sampleRate / 50) * 2

    companion object {
        fun rmsPcm16le(
            bytes: ByteArray,
            offset: Int = 0,
            length: Int = bytes.size,
        ): Double {
            val end = minOf(offset + length, bytes.size)
            if (end - offset < 2) return 0.0
            var sum = 0.0
            var count = 0
            var i = offset
            // An odd offset is moved up one byte so that each pair read is a whole sample.
            if ((i and 1) == 1) i += 1
            while (i + 1 < end) {
                // The low byte is read unsigned and the high byte shifted, and toShort then
                // restores the sign, so bytes 0x00 0x80 read as -32768.
                val v = (bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)
                val s = v.toShort().toDouble()
                sum += s * s
                count++
                i += 2
            }
            if (count == 0) return 0.0
            return sqrt(sum / count)
        }
    }
}
