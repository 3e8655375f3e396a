package com.example.air_purifier.ui.voice

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.VoiceChatLine
import com.example.air_purifier.net.AppVoiceRealtimeClient
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraSessionStore
import com.example.air_purifier.net.AuraVoiceTurnResult
import com.example.air_purifier.voice.VoicePcmStreamer
import com.example.air_purifier.voice.VoiceVad

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayDeque
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class VoiceViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as? AirPurifierApp
    private val pcm = VoicePcmStreamer()
    private val vad = VoiceVad()
    private val main = Handler(Looper.getMainLooper())

    private val voiceWs = AppVoiceRealtimeClient(
        application,
        AuraSessionStore(application),
        AuraAppClient.defaultClient(),
    )
    private var wsReady = false
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val devices = app?.devices?.devices ?: MutableStateFlow(emptyList<SmartDevice>())

    private val _selectedDeviceId = MutableStateFlow<String?>(null)
    val selectedDeviceId: StateFlow<String?> = _selectedDeviceId.asStateFlow()

    // The local list is only used when the app has no voice history store.
    private val fallbackMessages = MutableStateFlow<List<VoiceChatLine>>(emptyList())
    val messages: StateFlow<List<VoiceChatLine>> =
        app?.voiceHistory?.messages ?: fallbackMessages.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _conversation = MutableStateFlow(false)
    val conversation: StateFlow<Boolean> = _conversation.asStateFlow()

    private val _userSpeaking = MutableStateFlow(false)
    val userSpeaking: StateFlow<Boolean> = _userSpeaking.asStateFlow()

    private val _ttsPlaying = MutableStateFlow(false)
    val ttsPlaying: StateFlow<Boolean> = _ttsPlaying.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var sessionId = UUID.randomUUID().toString().replace("-", "")
    private var player: MediaPlayer? = null
    /** The cached clip [player] plays; deleted when the player is let go before its end. */
    private var playerFile: File? = null
    @Volatile private var inUtterance = false
    // Last few chunks before speech start, sent along so the utterance onset is not lost.
    private val preroll = ArrayDeque<ByteArray>(4)
    private val fallbackAudio = ByteArrayOutputStream()
    private var prevAudioMode: Int = AudioManager.MODE_NORMAL
    private var prevSpeaker: Boolean = false

    init {
        connectWs()
    }

    fun selectDevice(deviceId: String?) {
        _selectedDeviceId.value = deviceId?.takeIf { it.isNotBlank() }
        if (wsReady && _conversation.value) voiceWs.sendHello(sessionId, _selectedDeviceId.value)
    }

    fun toggleConversation() {
        if (_conversation.value) stopConversation() else startConversation()
    }

    fun startConversation() {
        if (_conversation.value) return
        if (app?.appApi?.hasAccessToken() != true) {
            _error.value = getApplication<Application>().getString(R.string.err_login_first)
            return
        }
        if (ContextCompat.checkSelfPermission(
                getApplication(),
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            _error.value = getApplication<Application>().getString(R.string.voice_need_mic)
            return
        }
        connectWs()
        enterCommAudio()
        vad.reset()
        inUtterance = false
        preroll.clear()
        fallbackAudio.reset()
        _error.value = null
        _userSpeaking.value = false
        _busy.value = false

        runCatching {
            pcm.start(::onPcm)
            _conversation.value = true
            if (wsReady && voiceWs.isOpen) voiceWs.sendHello(sessionId, _selectedDeviceId.value)
        }.onFailure {
            leaveCommAudio()
            _error.value = it.message ?: getApplication<Application>().getString(R.string.voice_record_failed)
        }
    }

    fun stopConversation() {
        if (inUtterance) finishUtterance()
        pcm.stop()
        interruptTts()
        vad.reset()
        leaveCommAudio()
        inUtterance = false
        _conversation.value = false
        _userSpeaking.value = false
        _busy.value = false
        _ttsPlaying.value = false
    }

    private fun onPcm(chunk: ByteArray) {
        if (!_conversation.value) return
        preroll.addLast(chunk)
        while (preroll.size > 3) preroll.removeFirst()

        var startedThisChunk = false
        for (ev in vad.feed(chunk)) {
            when (ev) {
                VoiceVad.Event.SPEECH_START -> {
                    beginUtterance()
                    startedThisChunk = true
                }
                VoiceVad.Event.SPEECH_END -> finishUtterance()
            }
        }
        if (inUtterance && !startedThisChunk) pushAudio(chunk)
    }

    private fun beginUtterance() {
        interruptTts()
        inUtterance = true
        fallbackAudio.reset()
        main.post {
            _userSpeaking.value = true
            _busy.value = false
            _error.value = null
        }
        if (wsReady && voiceWs.isOpen) voiceWs.sendHello(sessionId, _selectedDeviceId.value)
        for (buf in preroll) pushAudio(buf)
    }

    private fun finishUtterance() {
        if (!inUtterance) return
        inUtterance = false
        main.post {
            _userSpeaking.value = false
            _busy.value = true
        }
        val wav = fallbackAudio.toByteArray()
        fallbackAudio.reset()
        if (wsReady && voiceWs.isOpen) voiceWs.sendAudioEnd() else if (wav.isEmpty()) main.post { _busy.value = false } else sendFallbackAudio(wav)
    }

    private fun pushAudio(chunk: ByteArray) {
        if (chunk.isEmpty()) return
        if (wsReady && voiceWs.isOpen) voiceWs.sendPcmChunk(chunk) else fallbackAudio.write(chunk)
    }

    private fun connectWs() {
        if (app?.appApi?.hasAccessToken() != true || voiceWs.isOpen) return
        voiceWs.connect(
            onEvent = { json -> main.post { onWsEvent(json) } },
            onClosed = { main.post { wsReady = false } },
        )
        // The server answers hello with hello_ack, which is what makes the socket ready (wsReady).
        voiceWs.sendHello(sessionId, _selectedDeviceId.value)
    }

    private fun onWsEvent(json: JSONObject) {
        when (json.optString("type")) {
            "hello_ack" -> {
                wsReady = true
                json.optString("sessionId").takeIf { it.isNotBlank() }?.let { sessionId = it }
            }
            "transcript" -> {
                val text = json.optString("text")
                if (json.optBoolean("final", false) && text.isNotBlank() && messages.value.lastOrNull()?.let { it.role == "user" && it.text == text } != true) {
                    appendLine(VoiceChatLine("user", text))
                }
            }
            "message" -> {
                val text = json.optString("text")
                if (text.isNotBlank()) appendLine(VoiceChatLine("assistant", text))
                json.optString("errorCode").takeIf { it.isNotBlank() }?.let { _error.value = it }
            }
            "tts" -> {
                val audio = json.optString("audioBase64")
                if (!audio.isBlank() && json.optString("ttsErrorCode").isBlank()) playBase64(audio)
            }
            "command", "turn_done" -> {
                _busy.value = false
                _selectedDeviceId.value?.takeIf { it.isNotBlank() }?.let { deviceId ->
                    viewModelScope.launch { runCatching { app?.sessionSync?.onEnterDevice(deviceId) } }
                }
            }
            "error" -> {
                _busy.value = false
                _error.value = json.optString("detail").ifBlank { json.optString("code") }
            }
        }
    }

    private fun sendFallbackAudio(pcmBytes: ByteArray) {
        val api = app?.appApi ?: return
        viewModelScope.launch {
            _busy.value = true
            appendLine(VoiceChatLine("user", getApplication<Application>().getString(R.string.voice_you_spoke)))
            try {
                val tmp = withContext(Dispatchers.IO) {
                    File(getApplication<Application>().cacheDir, "aura-vad.pcm").also { it.writeBytes(pcmBytes) }
                }
                val result = withContext(Dispatchers.IO) {
                    api.voiceTurn(sessionId, null, _selectedDeviceId.value, pcmBytes, "turn.pcm", "audio/l16")
                }
                tmp.delete()
                applyResult(result)
            } catch (e: AuraAppException) {
                _error.value = e.message
            } catch (e: Exception) {
                _error.value = e.message ?: getApplication<Application>().getString(R.string.voice_failed)
            } finally {
                _busy.value = false
            }
        }
    }

    private fun applyResult(result: AuraVoiceTurnResult) {
        sessionId = result.sessionId.ifBlank { sessionId }
        appendLine(VoiceChatLine("assistant", result.message.ifBlank { result.transcript }.ifBlank { "…" }))
        result.errorCode?.takeIf { it.isNotBlank() }?.let { _error.value = result.errorCode }
        result.audioBase64?.takeIf { it.isNotBlank() }?.let {
            if (result.ttsErrorCode.isNullOrBlank()) playBase64(it)
        }
    }

    private fun appendLine(line: VoiceChatLine) {
        app?.voiceHistory?.append(line) ?: run { fallbackMessages.value = fallbackMessages.value + line }
    }

    private fun playBase64(b64: String) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val out = File(
                    getApplication<Application>().cacheDir,
                    "aura-tts-${System.currentTimeMillis()}.mp3",
                )
                out.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                withContext(Dispatchers.Main) {
                    if (inUtterance) {
                        out.delete()
                        return@withContext
                    }
                    player?.release()
                    playerFile?.delete()
                    playerFile = out
                    vad.playbackGuard = true
                    _ttsPlaying.value = true
                    // Runs when the clip ends, or at once when it cannot be prepared or played.
                    fun finish(mp: MediaPlayer) {
                        out.delete()
                        mp.release()
                        if (player === mp) player = null
                        vad.playbackGuard = false
                        _ttsPlaying.value = false
                    }
                    MediaPlayer().also { player = it }.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        setOnCompletionListener { mp -> finish(mp) }
                        runCatching {
                            setDataSource(out.absolutePath)
                            prepare()
                            start()
                        }.onFailure { finish(this) }
                    }
                }
            }
        }
    }

    private fun interruptTts() {
        vad.playbackGuard = false
        main.postAtFrontOfQueue {
            _ttsPlaying.value = false
            player?.let { old -> runCatching { old.stop() }; runCatching { old.release() } }
            player = null
            playerFile?.delete()
        }
    }

    private fun enterCommAudio() {
        prevAudioMode = audioManager.mode
        prevSpeaker = audioManager.isSpeakerphoneOn
        runCatching {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
        }
    }

    private fun leaveCommAudio() = runCatching {
        audioManager.isSpeakerphoneOn = prevSpeaker
        audioManager.mode = prevAudioMode
    }.let { }

    override fun onCleared() {
        stopConversation()
        voiceWs.close()
        super.onCleared()
    }
}
