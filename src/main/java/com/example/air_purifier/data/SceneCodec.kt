/*
 * Converts scenes to and from JSON text. listToJson and listFromJson wrap a JSON array around the
 * per-scene toJson and fromJson. Decoding is lenient: malformed entries are dropped rather than
 * failing the whole list. Optional step fields are written only when set and read back as null
 * when absent, so a round trip keeps the difference between "unset" and a value.
 */
package com.example.air_purifier.data

import org.json.JSONArray
import org.json.JSONObject

object SceneCodec {
    fun listToJson(list: List<Scene>): String {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        return arr.toString()
    }

    /**
     * Any parse error in the whole text yields an empty list instead of an exception. Entries that
     * are not objects, or that fromJson rejects, are skipped, so the result can be shorter than
     * the array.
     */
    fun listFromJson(raw: String): List<Scene> = runCatching {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                fromJson(obj)?.let { add(it) }
            }
        }
    }.getOrDefault(emptyList())

    fun toJson(scene: Scene): JSONObject {
        val stepsArr = JSONArray()
        scene.steps.forEach { step ->
            stepsArr.put(JSONObject().apply {
                put("deviceId", step.deviceId)
                // power and level are written only when non-null, so the has() checks in fromJson
                // can tell a missing key from false or 0.
                step.power?.let { put("power", it) }
                step.level?.let { put("level", it) }
            })
        }
        return JSONObject().apply {
            put("id", scene.id)
            put("name", scene.name)
            put("subtitle", scene.subtitle)
            put("iconKey", scene.iconKey)
            put("accentKey", scene.accentKey)
            // A null templateId is stored blank; fromJson turns a blank value back into null.
            put("templateId", scene.templateId ?: "")
            put("builtIn", scene.builtIn)
            put("steps", stepsArr)
        }
    }

    fun fromJson(obj: JSONObject): Scene? {
        // A scene without a non-blank id or name is rejected as a whole.
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        val name = obj.optString("name").takeIf { it.isNotBlank() } ?: return null
        val stepsArr = obj.optJSONArray("steps") ?: JSONArray()
        val steps = buildList {
            for (i in 0 until stepsArr.length()) {
                val stepObj = stepsArr.optJSONObject(i) ?: continue
                // A step without a deviceId is skipped while the rest of the scene is kept.
                val deviceId = stepObj.optString("deviceId").takeIf { it.isNotBlank() } ?: continue
                val power = if (stepObj.has("power")) stepObj.optBoolean("power") else null
                // Stored levels are clamped to 1..4, e.g. 0 becomes 1 and 9 becomes 4.
                val level = if (stepObj.has("level")) stepObj.optInt("level").coerceIn(1, 4) else null
                add(SceneStep(deviceId = deviceId, power = power, level = level))
            }
        }
        // Blank icon or accent keys fall back to the air and orange looks, and a missing builtIn
        // reads as false.
        return Scene(
            id = id,
            name = name,
            subtitle = obj.optString("subtitle"),
            iconKey = obj.optString("iconKey").ifBlank { SceneLooks.AIR },
            accentKey = obj.optString("accentKey").ifBlank { SceneLooks.ORANGE },
            templateId = obj.optString("templateId").takeIf { it.isNotBlank() },
            steps = steps,
            builtIn = obj.optBoolean("builtIn"),
        )
    }
}
