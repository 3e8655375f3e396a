/*
 * Turns raw QR text into an EspProvisionQr. extractJson finds the JSON object in one of three
 * places: bare text, a URL's data= parameter, or the span from the first '{' to the last '}'.
 * parse then reads and checks the fields. Every failure, including bad JSON, comes back as a
 * failed Result.
 */
package com.example.air_purifier.provision

import java.net.URLDecoder

import org.json.JSONObject

object EspQrParser {

    fun parse(rawInput: String): Result<EspProvisionQr> = runCatching {
        val text = rawInput.trim()
        require(text.isNotEmpty()) { "二维码内容为空" }
        val json = extractJson(text)
        val o = JSONObject(json)
        val ver = o.optString("ver", "")
        require(ver.isNotBlank()) { "缺少 ver" }
        val name = o.optString("name", "")
        require(name.isNotBlank()) { "缺少 name（设备热点名）" }
        val transport = o.optString("transport", "")
        require(transport.isNotBlank()) { "缺少 transport" }
        // The key pop wins over PoP when both exist, and neither key gives an empty string.
        val pop = when {
            o.has("pop") -> o.optString("pop", "")
            o.has("PoP") -> o.optString("PoP", "")
            else -> ""
        }
        EspProvisionQr(
            ver = ver,
            name = name,
            pop = pop,
            transport = transport,
            security = if (o.has("security")) o.optInt("security") else null,
            softApPassword = o.optString("password", ""),
            raw = json
        )
    }

    private fun extractJson(raw: String): String {
        val s = raw.trim()
        if (s.startsWith("{")) return s

        // URL 形式：取 query 中 data= 参数的 JSON
        val dataIdx = s.indexOf("data=", ignoreCase = true)
        if (dataIdx >= 0) {
            var encoded = s.substring(dataIdx + "data=".length)
            val amp = encoded.indexOf('&')
            // Only text up to the next '&' is decoded, so "?data=%7B%7D&x=1" yields "{}".
            if (amp >= 0) encoded = encoded.substring(0, amp)
            val decoded = URLDecoder.decode(encoded, "UTF-8").trim()
            // Decoded text that is not JSON falls through to the brace search on the undecoded
            // string.
            if (decoded.startsWith("{")) return decoded
        }

        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        if (start >= 0 && end > start) {
            return s.substring(start, end + 1)
        }
        throw IllegalArgumentException("无法识别的二维码内容")
    }
}
