/*
 * Sends JSON requests over HTTPS with OkHttp and turns each response into a WireEnvelope or null.
 * postJson and getJson build a request, add JSON headers and an optional bearer token through
 * addAuth, then pass it to execute. execute runs the call, logs the traffic to AppCommLog and maps
 * the outcome. A non-2xx status becomes a synthetic "err" envelope, while blank or unparsable
 * bodies and thrown exceptions become null.
 */
package com.example.air_purifier.net

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 通过 HTTPS 收发 wire envelope 的客户端。 */
class AuraHttpsClient(private val http: OkHttpClient = defaultClient()) {

    /** POST JSON 正文，并将响应体解析为 envelope。 */
    fun postJson(url: String, body: String, token: String?): WireEnvelope? {
        val builder = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON))
        // A null, blank or whitespace-only token adds no Authorization header.
        addAuth(builder, token)
        return execute(builder.build(), "POST $url")
    }

    /** GET 指定 url，并将响应体解析为 envelope。 */
    fun getJson(url: String, token: String?): WireEnvelope? {
        val builder = Request.Builder().url(url).get()
        addAuth(builder, token)
        return execute(builder.build(), "GET $url")
    }

    private fun execute(request: Request, label: String): WireEnvelope? =
        try {
            // The call blocks the calling thread; use closes the response on every path.
            http.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                AppCommLog.addTraffic("HTTPS", "$label -> ${response.code} ${bodyText}")
                if (!response.isSuccessful) {
                    Log.w(TAG, "$label failed HTTP ${response.code} $bodyText")
                    // The fresh "err" envelope carries ok=false and msg such as "HTTP 404", so
                    // callers can tell HTTP errors apart from null.
                    return@use WireEnvelope(ProtocolIds.newId(), "err", JSONObject()
                        .put("ok", false)
                        .put("msg", "HTTP ${response.code}"), ProtocolIds.unixSeconds())
                }
                if (bodyText.isBlank()) {
                    Log.i(TAG, "$label empty 200")
                    return@use null
                }
                // A null from WireJson.parse means the body was not an envelope.
                WireJson.parse(bodyText) ?: run {
                    Log.w(TAG, "$label not envelope: $bodyText")
                    null
                }
            }
        } catch (e: IOException) {
            AppCommLog.add("HTTPS", "FAIL $label ${e.message ?: "io"}")
            Log.w(TAG, "$label io: ${e.message}")
            null
        } catch (e: Exception) {
            AppCommLog.add("HTTPS", "FAIL $label ${e.message ?: e.javaClass.simpleName}")
            Log.w(TAG, "$label: ${e.message}")
            null
        }

    companion object {
        private const val TAG = "AuraHttps"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .build()

        private fun addAuth(builder: Request.Builder, token: String?) {
            builder.header("Content-Type", "application/json")
            builder.header("Accept", "application/json")
            // A token of " abc " sends "Bearer abc".
            val t = token?.trim().orEmpty()
            if (t.isNotEmpty()) builder.header("Authorization", "Bearer $t")
        }
    }
}
