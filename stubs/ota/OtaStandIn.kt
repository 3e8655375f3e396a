// Stand-in for the OTA server the app asks for its MQTT login (mqtt/OtaClient.fetch: POST {ota.url}
// with the device headers → {mqtt:{endpoint, client_id, username, password, publish_topic,
// subscribe_topic}, websocket, server_time, firmware} or, for a device not yet activated,
// {activation:{code, message, challenge}}), and the broker it names: a real MQTT 3.1.1 broker
// (Moquette, io.moquette:moquette-broker from Maven Central) run in this process on 127.0.0.1 on a
// free port, accepting only the username and password the OTA answer hands out. The app reaches it
// through the system property ota.url (OtaClient.otaUrl), which start() sets.
package com.example.air_purifier.ota

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Properties
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class OtaStandIn {
    private val http = MockWebServer()
    private var broker: Server? = null
    private val published = LinkedBlockingQueue<Pair<String, String>>()

    /** The broker keeps this port across stopBroker / startBroker, so clients can reconnect. */
    val brokerPort: Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    val username = "app-" + UUID.randomUUID().toString().take(8)
    val password: String = UUID.randomUUID().toString().replace("-", "")

    /** When set, the OTA answer is an activation block with this code instead of the MQTT login. */
    @Volatile var activationCode: String? = null

    @Volatile var otaRequests = 0
        private set

    /** Starts the broker and the OTA server, points ota.url at it and returns that URL. */
    fun start(): String {
        startBroker()
        http.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        http.start(InetAddress.getByName("127.0.0.1"), 0)
        return http.url("/xiaozhi/ota/").toString().also { System.setProperty("ota.url", it) }
    }

    fun startBroker() {
        val props = Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", brokerPort.toString())
            setProperty("websocket_port", "disabled")
            setProperty("persistence_enabled", "false")
            setProperty("allow_anonymous", "false")
            setProperty("immediate_buffer_flush", "true")
            setProperty("netty.epoll", "false")
        }
        val auth = IAuthenticator { _, user, pass -> user == username && pass != null && String(pass) == password }
        broker = Server().also { it.startServer(MemoryConfig(props), listOf(interceptor), null, auth, null) }
    }

    fun stopBroker() {
        broker?.stopServer()
        broker = null
    }

    val brokerUp: Boolean get() = broker != null

    /** Sends [payload] on [topic] from the broker to every subscriber. */
    fun publish(topic: String, payload: String) {
        val msg = MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
            .payload(Unpooled.copiedBuffer(payload.toByteArray())).build()
        broker!!.internalPublish(msg, "ota-stand-in")
    }

    /** The next (topic, payload) a client published to the broker, or null after [timeoutMs]. */
    fun nextPublished(timeoutMs: Long = 10_000): Pair<String, String>? = published.poll(timeoutMs, TimeUnit.MILLISECONDS)

    fun subscribers(): Int = broker?.listConnectedClients()?.size ?: 0

    fun shutdown() {
        stopBroker()
        runCatching { http.shutdown() }
        System.clearProperty("ota.url")
    }

    private val interceptor = object : AbstractInterceptHandler() {
        override fun getID() = "ota-stand-in"
        override fun onPublish(msg: InterceptPublishMessage) {
            published.add(msg.topicName to msg.payload.toString(Charsets.UTF_8))
        }
        override fun onSessionLoopError(error: Throwable) {}
    }

    private fun answer(r: RecordedRequest): MockResponse {
        if (r.method != "POST" || r.path?.startsWith("/xiaozhi/ota/") != true) return MockResponse().setResponseCode(404)
        otaRequests++
        val deviceId = r.getHeader("Device-Id").orEmpty()
        val clientId = r.getHeader("Client-Id").orEmpty().ifBlank { UUID.randomUUID().toString() }
        val root = JSONObject()
            .put("server_time", JSONObject().put("timestamp", System.currentTimeMillis()).put("timezone_offset", 480))
            .put("firmware", JSONObject().put("version", "1.0.0").put("url", ""))
        val code = activationCode
        if (code != null) {
            root.put("activation", JSONObject().put("code", code).put("message", "Activation code $code")
                .put("challenge", UUID.randomUUID().toString()).put("timeout_ms", 30_000))
        } else {
            root.put("mqtt", JSONObject().put("endpoint", "127.0.0.1:$brokerPort").put("client_id", clientId)
                .put("username", username).put("password", password)
                .put("publish_topic", "dev/$deviceId/p/post").put("subscribe_topic", "dev/$deviceId/p/set"))
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(root.toString())
    }
}
