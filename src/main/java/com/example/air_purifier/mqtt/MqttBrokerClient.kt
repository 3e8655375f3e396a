/*
 * Connects an Android app to an MQTT 3 broker whose address and credentials come from an OTA
 * lookup run on one background thread, and exposes connection state, OTA debug data and a rolling
 * event log as StateFlows. connect() checks the HiveMQ client state and the UI state under
 * connectLock, then hands off to fetchOtaThenConnect, which builds one auto-reconnecting client
 * and stores it in client. Publishes and subscriptions pass through the autoSubscribe bus switch:
 * while not Connected, publishes wait in a bounded queue and topics stay in subscriptions. Each
 * connected callback resubscribes every topic and flushes the queue once all subscribe calls have
 * completed, and disconnect() drops the client so the next connect() runs OTA again.
 */
package com.example.air_purifier.mqtt

import android.content.Context
import android.util.Log

import com.example.air_purifier.data.SettingsRepository
import com.hivemq.client.mqtt.MqttClient
import com.hivemq.client.mqtt.MqttClientState
import com.hivemq.client.mqtt.MqttGlobalPublishFilter
import com.hivemq.client.mqtt.datatypes.MqttQos
import com.hivemq.client.mqtt.lifecycle.MqttClientDisconnectedContext
import com.hivemq.client.mqtt.lifecycle.MqttDisconnectSource
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient
import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAckReturnCode

import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * MQTT 客户端：先 OTA，再用返回的 mqtt 段连 Broker。
 *
 * - [connect] 会先在后台线程调用 OTA（不阻塞主线程）
 * - OTA 失败（未激活）→ [MqttConnectionState.NeedsCustomerService]，**不发起 MQTT CONNECT**
 * - 创建 [Mqtt3AsyncClient] 并启用 `automaticReconnect`，已有客户端时复用
 * - 网络断开由库自动重连，**不在外部 while 循环里调 disconnect/connect**
 */
class MqttBrokerClient(context: Context) {

    /**
     * The application context is kept, so the instance does not hold on to whatever Context was
     * passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Supplies the UUID used as clientId until an OTA lookup replaces it.
     */
    private val identity = OtaIdentity(appContext)
    /**
     * One thread means OTA lookups run one at a time and off the caller's thread; as a daemon it
     * does not keep the JVM alive.
     */
    private val otaExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "acme-ota").apply { isDaemon = true }
    }

    /**
     * Written by the OTA thread in connectWithOta and set to null by disconnect(), read from any
     * thread; null is what sends connect() down the OTA path.
     */
    @Volatile
    private var client: Mqtt3AsyncClient? = null
    /**
     * Guards only the check-and-set in connect(); every other writer of _state assigns without it.
     */
    private val connectLock = Any()
    private val _state = MutableStateFlow<MqttConnectionState>(MqttConnectionState.Disconnected)
    val state: StateFlow<MqttConnectionState> = _state.asStateFlow()

    private val _otaDebug = MutableStateFlow<OtaSessionDebug?>(null)
    val otaDebug: StateFlow<OtaSessionDebug?> = _otaDebug.asStateFlow()

    /**
     * eventBuffer holds at most MAX_EVENTS entries under eventLock, and each change publishes a
     * fresh list copy to _mqttEvents, so collectors never see the deque itself.
     */
    private val eventLock = Any()
    private val eventBuffer = ArrayDeque<MqttDebugEvent>()
    private val _mqttEvents = MutableStateFlow<List<MqttDebugEvent>>(emptyList())
    val mqttEvents: StateFlow<List<MqttDebugEvent>> = _mqttEvents.asStateFlow()

    /** OTA 返回的 clientId（连接/OTA 成功后更新） */
    @Volatile
    var clientId: String = identity.getUuid()
        private set

    /**
     * A publish held back until the client is Connected, or re-queued after a failed send.
     */
    private data class PendingPublish(val topic: String, val payload: String, val qos: MqttQos)

    private val pendingLock = Any()
    /**
     * Guarded by pendingLock; enqueue keeps it at or below MAX_PENDING.
     */
    private val pending = ArrayDeque<PendingPublish>()

    /**
     * Topics to subscribe on every connection; it is read through toList() snapshots, so other
     * threads can add or remove topics while it is walked.
     */
    private val subscriptions = CopyOnWriteArrayList<String>()

    /** 是否已订阅主题并收发 MQTT（总线开关），初始值取自设置 */
    @Volatile
    private var autoSubscribe: Boolean =
        SettingsRepository(appContext).settings.value.mqttAutoSubscribe

    /**
     * Called for every incoming publish from the publishes callback, with the payload decoded as
     * UTF-8; when null, messages are only logged.
     */
    @Volatile
    var onMessage: ((topic: String, payload: String) -> Unit)? = null

    /**
     * Decides in order: a CONNECTED client only refreshes the UI state, a CONNECTING client only
     * reports Connecting, a UI state of Connecting or NeedsCustomerService returns, and anything
     * else sets Connecting and either waits on the existing client or starts OTA.
     */
    fun connect() {
        // Captured inside the lock, so the check after the block acts on the same client the lock
        // saw.
        val existingClient: Mqtt3AsyncClient?
        synchronized(connectLock) {
            existingClient = client
            when (existingClient?.state) {
                MqttClientState.CONNECTED -> {
                    emitEvent("ALREADY_CONNECTED", "clientId=$clientId hiveState=${existingClient.state}")
                    markConnected()
                    return
                }
                MqttClientState.CONNECTING, MqttClientState.CONNECTING_RECONNECT -> {
                    val msg = "skip duplicate CONNECT clientId=$clientId hiveState=${existingClient.state}"
                    emitEvent("CONNECT_IN_PROGRESS", msg)
                    if (_state.value !is MqttConnectionState.Connecting) {
                        _state.value = MqttConnectionState.Connecting
                    }
                    return
                }
                else -> Unit
            }
            // NeedsCustomerService stops this path as well, so an unactivated device does not keep
            // retrying OTA here.
            when (_state.value) {
                is MqttConnectionState.Connecting,
                is MqttConnectionState.NeedsCustomerService -> return
                else -> Unit
            }
            // Set while still holding the lock, so a second concurrent caller returns at the state
            // check above.
            _state.value = MqttConnectionState.Connecting
        }

        // An existing client that is neither connected nor connecting is left to its own automatic
        // reconnect; its connected listener later moves the state to Connected.
        if (existingClient != null) {
            val hiveState = existingClient.state
            val msg = "waiting for automatic reconnect clientId=$clientId hiveState=$hiveState"
            Log.i(TAG, "MQTT connect skipped, $msg")
            emitEvent("WAIT_RECONNECT", msg)
            return
        }

        otaExecutor.execute {
            fetchOtaThenConnect()
        }
    }

    /**
     * Hive 已连上但 UI 状态未同步时校正。
     */
    fun syncUiStateFromBroker() {
        // Only promotes to Connected; it never moves the state down.
        if (client?.state == MqttClientState.CONNECTED) {
            markConnected()
        }
    }

    /**
     * Logs only on the change into Connected, but always assigns a new value carrying the current
     * clientId.
     */
    private fun markConnected() {
        if (_state.value !is MqttConnectionState.Connected) {
            Log.i(TAG, "MQTT UI -> Connected, clientId=$clientId")
        }
        _state.value = MqttConnectionState.Connected(clientId)
    }

    /**
     * Runs on otaExecutor; the debug data is stored whatever the outcome.
     */
    private fun fetchOtaThenConnect() {
        val fetch = OtaClient.fetch(appContext)
        _otaDebug.value = fetch.debug
        // A disconnect() during the lookup stands.
        if (_state.value !is MqttConnectionState.Connecting) return

        // For NeedsCustomerService, message "X" and code "123" become "X（激活码 123）", and a blank
        // code leaves just "X".
        when (val result = fetch.result) {
            is OtaResult.NeedsCustomerService -> {
                Log.w(TAG, "device not activated, skip MQTT CONNECT")
                emitEvent("OTA_BLOCKED", "device not activated: ${result.userMessage}")
                // The activation code goes along, so the user can quote it to customer service.
                _state.value = MqttConnectionState.NeedsCustomerService(
                    result.userMessage + result.code.takeIf { it.isNotBlank() }?.let { "（激活码 $it）" }.orEmpty(),
                )
            }
            is OtaResult.Failed -> {
                Log.e(TAG, "OTA failed: ${result.message}")
                emitEvent("OTA_FAIL", result.message)
                _state.value = MqttConnectionState.Failed(result.message)
            }
            is OtaResult.Ready -> {
                // Only exceptions thrown while building or starting the client land here; a
                // refused or failed CONNECT arrives later in whenComplete.
                try {
                    connectWithOta(result.mqtt)
                } catch (e: Exception) {
                    val msg = e.message ?: e.javaClass.simpleName
                    Log.e(TAG, "MQTT client build failed: $msg", e)
                    emitEvent("CLIENT_BUILD_FAIL", msg, e)
                    _state.value = MqttConnectionState.Failed(msg)
                }
            }
        }
    }

    private fun connectWithOta(mqtt: OtaMqttCredentials) {
        // Set before building, so the listeners and markConnected report the OTA-assigned id.
        clientId = mqtt.clientId
        emitEvent(
            "CONNECTING",
            "tcp ${mqtt.host}:${mqtt.port} clientId=${mqtt.clientId} username=${mqtt.username}",
        )

        // Reconnect delays start at 1 s and are capped at 30 s. The connected listener fires on
        // the first connection and on every reconnect; with cleanSession(true) the broker keeps no
        // subscriptions between connections, so each time all topics are re-sent and the queue
        // flushed.
        val newClient = MqttClient.builder()
            .useMqttVersion3()
            .identifier(mqtt.clientId)
            .serverHost(mqtt.host)
            .serverPort(mqtt.port)
            .automaticReconnect()
            .initialDelay(1, TimeUnit.SECONDS)
            .maxDelay(30, TimeUnit.SECONDS)
            .applyAutomaticReconnect()
            .addConnectedListener {
                emitEvent("CONNECTED", "clientId=$clientId autoSubscribe=$autoSubscribe")
                markConnected()
                if (autoSubscribe) {
                    resubscribeAll(thenFlush = true)
                }
            }
            .addDisconnectedListener { ctx ->
                logDisconnect(ctx)
                // Only Connected and Connecting fall back to Disconnected, so a Failed or
                // NeedsCustomerService message survives a disconnect event.
                if (_state.value is MqttConnectionState.Connected ||
                    _state.value is MqttConnectionState.Connecting
                ) {
                    _state.value = MqttConnectionState.Disconnected
                }
            }
            .simpleAuth()
            .username(mqtt.username)
            .password(mqtt.password.toByteArray(StandardCharsets.UTF_8))
            .applySimpleAuth()
            .buildAsync()

        // A message with no payload is passed on as an empty string.
        newClient.publishes(MqttGlobalPublishFilter.ALL) { publish ->
            val payload = (publish.payloadAsBytes ?: ByteArray(0)).let { String(it, StandardCharsets.UTF_8) }
            val topic = publish.topic.toString()
            Log.i(TAG, "recv $topic $payload")
            onMessage?.invoke(topic, payload)
        }

        // Stored before CONNECT is sent, so disconnect() can reach it and a concurrent connect()
        // sees it as CONNECTING.
        client = newClient
        newClient.connectWith()
            .cleanSession(true)
            .keepAlive(60)
            .send()
            .whenComplete { ack, error ->
                if (error != null) {
                    // ack is null on error, so the CONNACK is dug out of the cause chain to show
                    // the broker's return code.
                    val connAck = connAckFrom(error)
                    val shortMsg = error.message ?: error.javaClass.simpleName
                    emitEvent("CONNECT_FAIL", "$shortMsg ${connAckDetail(connAck ?: ack)}", error)
                    _state.value = MqttConnectionState.Failed(shortMsg)
                } else {
                    emitEvent("CONNACK", connAckDetail(ack))
                    markConnected()
                }
            }
    }

    /**
     * Clears client at once, before the asynchronous disconnect finishes, so the next connect()
     * goes through OTA and builds a new client.
     */
    fun disconnect() {
        // With the server lookup still running, Disconnected tells it not to connect.
        val c = client ?: run {
            if (_state.value is MqttConnectionState.Connecting) _state.value = MqttConnectionState.Disconnected
            return
        }
        // The state becomes Disconnected whether or not the disconnect succeeded.
        c.disconnect().whenComplete { _, error ->
            if (error != null) {
                emitEvent("DISCONNECT_FAIL", error.message ?: error.javaClass.simpleName, error)
            } else {
                emitEvent("DISCONNECT", "user requested")
            }
            _state.value = MqttConnectionState.Disconnected
        }
        client = null
    }

    /**
     * 订阅/收发总线总开关。**关闭时不断开 MQTT**，只取消本机订阅并停止发送；
     * 再打开时重新订阅 [subscriptions]。
     */
    fun setAutoSubscribe(enabled: Boolean) {
        // Repeating the current value does nothing, not even an event.
        if (autoSubscribe == enabled) return
        autoSubscribe = enabled
        emitEvent(if (enabled) "BUS_ON" else "BUS_OFF", "autoSubscribe=$enabled")
        if (enabled) {
            // Does anything only while Connected; otherwise the connected listener resubscribes
            // and flushes later.
            resubscribeAll(thenFlush = true)
        } else {
            // Queued publishes are discarded, not kept for when the bus comes back; the topic list
            // is kept.
            synchronized(pendingLock) {
                pending.clear()
            }
            unsubscribeOnBrokerKeepLocal()
        }
    }

    /**
     * With the bus off the message is dropped, not queued.
     */
    fun publish(topic: String, payload: String, qos: MqttQos = MqttQos.AT_LEAST_ONCE) {
        if (!autoSubscribe) {
            Log.w(TAG, "publish skipped (autoSubscribe off): $topic $payload")
            return
        }
        val item = PendingPublish(topic, payload, qos)
        val c = client
        // When not Connected the item is queued and, for Disconnected or Failed, a connect is
        // started.
        if (c != null && _state.value is MqttConnectionState.Connected) {
            sendNow(c, item)
        } else {
            Log.w(TAG, "publish queued (state=${_state.value}): $topic $payload")
            enqueue(item)
            retryConnectIfAllowed()
        }
    }

    /**
     * The topic is recorded even while the bus is off, so turning the bus on later subscribes it.
     */
    fun subscribe(topic: String, qos: MqttQos = MqttQos.AT_LEAST_ONCE) {
        if (subscriptions.none { it == topic }) {
            subscriptions.add(topic)
        }
        if (!autoSubscribe) {
            Log.i(TAG, "subscribe skipped (autoSubscribe off): $topic")
            return
        }
        val c = client
        if (c != null && _state.value is MqttConnectionState.Connected) {
            subscribeNow(c, topic, qos)
        } else {
            Log.i(TAG, "subscribe queued: $topic")
            retryConnectIfAllowed()
        }
    }

    /**
     * Removed locally in every case; the broker is told only while Connected, and otherwise the
     * next connection just does not resubscribe it.
     */
    fun unsubscribe(topic: String) {
        subscriptions.removeAll { it == topic }
        val c = client ?: return
        if (_state.value !is MqttConnectionState.Connected) return
        c.unsubscribeWith()
            .topicFilter(topic)
            .send()
            .whenComplete { _, error ->
                if (error != null) {
                    Log.w(TAG, "unsubscribe failed $topic: ${error.message}")
                } else {
                    Log.i(TAG, "unsubscribe ok $topic")
                }
            }
    }

    /** 关总线：从 Broker 取消订阅当前表，**不清空** [subscriptions]，再开时可重订。 */
    private fun unsubscribeOnBrokerKeepLocal() {
        // Works on a snapshot of subscriptions and leaves the list untouched for the next
        // resubscribe.
        val c = client ?: return
        if (_state.value !is MqttConnectionState.Connected) return
        subscriptions.toList().forEach { topic ->
            c.unsubscribeWith()
                .topicFilter(topic)
                .send()
                .whenComplete { _, error ->
                    if (error != null) {
                        Log.w(TAG, "unsubscribe failed $topic: ${error.message}")
                    } else {
                        Log.i(TAG, "unsubscribe ok $topic")
                    }
                }
        }
    }

    /**
     * Only Disconnected and Failed start connect(). After a failed CONNECT the client is still
     * set, so connect() reports WAIT_RECONNECT rather than running OTA again.
     */
    private fun retryConnectIfAllowed() {
        when (_state.value) {
            is MqttConnectionState.NeedsCustomerService,
            is MqttConnectionState.Connecting,
            is MqttConnectionState.Connected -> Unit
            else -> connect()
        }
    }

    /**
     * With thenFlush, queued publishes go out only after every subscribe has completed; with no
     * topics the flush happens at once.
     */
    private fun resubscribeAll(thenFlush: Boolean = false) {
        if (!autoSubscribe) return
        val c = client ?: return
        if (_state.value !is MqttConnectionState.Connected) return
        val topics = subscriptions.toList()
        if (topics.isEmpty()) {
            if (thenFlush) flushPending()
            return
        }
        Log.i(TAG, "resubscribe ${topics.size} topic(s)")
        if (!thenFlush) {
            topics.forEach { subscribeNow(c, it, MqttQos.AT_LEAST_ONCE) }
        } else {
            // With three topics the counter goes 3, 2, 1, 0 and the third completion, in any
            // order, triggers the flush.
            val remaining = AtomicInteger(topics.size)
            topics.forEach { topic ->
                subscribeNow(
                    c,
                    topic,
                    MqttQos.AT_LEAST_ONCE,
                    onDone = {
                        if (remaining.decrementAndGet() == 0) {
                            flushPending()
                        }
                    },
                )
            }
        }
    }

    /**
     * onDone runs on success and on failure alike, so the counter in resubscribeAll always reaches
     * zero.
     */
    private fun subscribeNow(
        c: Mqtt3AsyncClient,
        topic: String,
        qos: MqttQos,
        onDone: (() -> Unit)? = null,
    ) {
        c.subscribeWith()
            .topicFilter(topic)
            .qos(qos)
            .send()
            .whenComplete { _, error ->
                if (error != null) {
                    Log.e(TAG, "subscribe failed $topic: ${error.message}")
                } else {
                    Log.i(TAG, "subscribe ok $topic")
                }
                onDone?.invoke()
            }
    }

    /**
     * Drops from the head: with 32 items queued, a new one evicts the oldest and the size stays
     * 32.
     */
    private fun enqueue(item: PendingPublish) {
        synchronized(pendingLock) {
            while (pending.size >= MAX_PENDING) {
                pending.removeFirst()
            }
            pending.addLast(item)
        }
    }

    /**
     * Takes a snapshot and clears the queue under the lock, then sends outside it; items that fail
     * are re-queued by sendNow and wait for the next flush.
     */
    private fun flushPending() {
        val c = client ?: return
        if (_state.value !is MqttConnectionState.Connected) return
        val items: List<PendingPublish>
        synchronized(pendingLock) {
            items = pending.toList()
            pending.clear()
        }
        if (items.isEmpty()) return
        Log.i(TAG, "flushing ${items.size} pending publish(es)")
        items.forEach { sendNow(c, it) }
    }

    /**
     * A failed send goes back to the tail of the queue; it is not retried until the next flush, on
     * reconnect or when the bus is turned on.
     */
    private fun sendNow(c: Mqtt3AsyncClient, item: PendingPublish) {
        c.publishWith()
            .topic(item.topic)
            .qos(item.qos)
            .payload(item.payload.toByteArray(StandardCharsets.UTF_8))
            .send()
            .whenComplete { _, error ->
                if (error != null) {
                    Log.e(TAG, "publish failed topic=${item.topic} payload=${item.payload}: ${error.message}")
                    enqueue(item)
                } else {
                    Log.i(TAG, "publish ok topic=${item.topic} payload=${item.payload}")
                }
            }
    }

    /**
     * Maps the source to a short label and adds the CONNACK from the cause chain, or
     * "CONNACK=none" when there is none.
     */
    private fun logDisconnect(ctx: MqttClientDisconnectedContext) {
        val by = when (ctx.source) {
            MqttDisconnectSource.SERVER -> "broker"
            MqttDisconnectSource.CLIENT -> "app-client"
            MqttDisconnectSource.USER -> "app-user"
        }
        val connAck = connAckFrom(ctx.cause)
        emitEvent(
            "DISCONNECTED",
            "by=$by source=${ctx.source} willReconnect=${ctx.reconnector.isReconnect} " +
                connAckDetail(connAck),
            ctx.cause,
        )
    }

    /**
     * Any event with a Throwable logs as error; DISCONNECTED and names ending in FAIL or BLOCKED
     * log as warnings, so "OTA_BLOCKED" warns and "CONNACK" is info.
     */
    private fun emitEvent(name: String, detail: String, error: Throwable? = null) {
        val exception = exceptionChain(error)
        val fullDetail = if (exception != null) "$detail | $exception" else detail
        val line = "MQTT $name $fullDetail"
        when {
            error != null -> Log.e(TAG, line, error)
            name == "DISCONNECTED" || name.endsWith("FAIL") || name.endsWith("BLOCKED") ->
                Log.w(TAG, line)
            else -> Log.i(TAG, line)
        }
        synchronized(eventLock) {
            // Keeps the newest MAX_EVENTS entries; the 41st event evicts the oldest.
            while (eventBuffer.size >= MAX_EVENTS) {
                eventBuffer.removeFirst()
            }
            eventBuffer.addLast(
                MqttDebugEvent(
                    atMs = System.currentTimeMillis(),
                    name = name,
                    detail = fullDetail,
                ),
            )
            _mqttEvents.value = eventBuffer.toList()
        }
    }

    /**
     * Returns the CONNACK from the first Mqtt3ConnAckException found walking the cause chain, or
     * null when there is none.
     */
    private fun connAckFrom(error: Throwable?): Mqtt3ConnAck? {
        var cause = error
        while (cause != null) {
            if (cause is Mqtt3ConnAckException) {
                return cause.mqttMessage
            }
            cause = cause.cause
        }
        return null
    }

    /**
     * An accepted ack gives "returnCode=SUCCESS code=0 isError=false reason=accepted
     * sessionPresent=false".
     */
    private fun connAckDetail(connAck: Mqtt3ConnAck?): String {
        if (connAck == null) return "CONNACK=none"
        val rc = connAck.returnCode
        return "returnCode=${rc.name} code=${rc.code} isError=${rc.isError} reason=${connAckReason(rc)} sessionPresent=${connAck.isSessionPresent}"
    }

    /**
     * Covers every return code with no else branch, so a new enum constant would fail to compile
     * here.
     */
    private fun connAckReason(rc: Mqtt3ConnAckReturnCode): String = when (rc) {
        Mqtt3ConnAckReturnCode.SUCCESS -> "accepted"
        Mqtt3ConnAckReturnCode.UNSUPPORTED_PROTOCOL_VERSION -> "unsupported protocol version"
        Mqtt3ConnAckReturnCode.IDENTIFIER_REJECTED -> "clientId rejected"
        Mqtt3ConnAckReturnCode.SERVER_UNAVAILABLE -> "server unavailable"
        Mqtt3ConnAckReturnCode.BAD_USER_NAME_OR_PASSWORD -> "bad username or password"
        Mqtt3ConnAckReturnCode.NOT_AUTHORIZED -> "not authorized"
    }

    /**
     * Returns causes outermost first, e.g. "A: x -> B"; trimEnd drops the trailing ": " when a
     * message is null or empty, giving just "B".
     */
    private fun exceptionChain(error: Throwable?): String? {
        if (error == null) return null
        val parts = mutableListOf<String>()
        var cause: Throwable? = error
        while (cause != null) {
            parts.add("${cause.javaClass.simpleName}: ${cause.message ?: ""}".trimEnd(' ', ':'))
            cause = cause.cause
        }
        return parts.joinToString(" -> ")
    }

    /**
     * MAX_PENDING caps queued publishes and MAX_EVENTS caps the debug event log.
     */
    companion object {
        private const val TAG = "MqttBrokerClient"
        private const val MAX_PENDING = 32
        private const val MAX_EVENTS = 40
    }
}
