// Stand-in for a device's SoftAP firmware (its hotspot's HTTP API at 192.168.4.1), which is not
// part of this project: a JDK HTTP server on 127.0.0.1 answering GET /device-id → {deviceId},
// POST /submit {ssid, password, apsta_connect} → {success:true} (the Wi-Fi it keeps) and
// POST /exit → {success:true}. Tests and the phone stand-in: start() gives the host:port to put in
// the system property `softap.host` (WifiInfoHelper.SOFT_AP_HTTP_HOST).
package com.example.air_purifier.devices

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class SoftApDevice(val deviceId: String = "a4cf12b40d6c") {
    @Volatile var ssid: String? = null; private set
    @Volatile var password: String? = null; private set
    @Volatile var exited = false; private set
    private var server: HttpServer? = null

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> ex.use { handle(it) } }
        s.start()
        server = s
        return "127.0.0.1:${s.address.port}"
    }

    fun shutdown() { server?.stop(0) }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /device-id" -> JSONObject().put("deviceId", deviceId)
            "POST /submit" -> {
                val p = runCatching { JSONObject(body) }.getOrNull()
                if (p == null || p.optString("ssid").isBlank()) JSONObject().put("success", false).put("error", "ssid required")
                else {
                    ssid = p.optString("ssid")
                    password = p.optString("password")
                    JSONObject().put("success", true)
                }
            }
            "POST /exit" -> { exited = true; JSONObject().put("success", true) }
            else -> null
        }
        val bytes = (answer ?: JSONObject().put("error", "not found")).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
