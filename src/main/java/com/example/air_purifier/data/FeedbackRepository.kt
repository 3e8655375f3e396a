/*
 * Keeps the feedback history as a single JSON array string in private SharedPreferences and
 * exposes it as a StateFlow. The history is read once at construction. submit validates the text
 * and puts the new item first, and persist saves the whole list and then updates the flow.
 */
package com.example.air_purifier.data

import android.content.Context
import android.content.SharedPreferences

import com.example.air_purifier.R

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * 意见反馈仓库：本地 JSON 持久化历史。
 */
class FeedbackRepository(context: Context) {

    private val app = context.applicationContext
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This must come after prefs, because readAll uses prefs while the object is being
     * initialised.
     */
    private val _items = MutableStateFlow(readAll())
    val items: StateFlow<List<FeedbackItem>> = _items.asStateFlow()

    /** 提交一条反馈；返回 Result（内容校验失败返回 failure）。 */
    fun submit(category: FeedbackCategory, content: String, contact: String): Result<FeedbackItem> {
        // The limits apply to the trimmed text. For example, "  abcd  " trims to 4 characters and
        // fails; 500 characters pass and 501 fail.
        val c = content.trim()
        if (c.length < 5) return Result.failure(IllegalArgumentException(app.getString(R.string.err_feedback_short)))
        if (c.length > 500) return Result.failure(IllegalArgumentException(app.getString(R.string.err_feedback_long)))
        val item = FeedbackItem(category = category, content = c, contact = contact.trim())
        // The new item goes first, so the list stays newest-first.
        persist(listOf(item) + _items.value)
        return Result.success(item)
    }

    private fun persist(list: List<FeedbackItem>) {
        val arr = JSONArray()
        list.forEach { f ->
            arr.put(
                JSONObject()
                    .put("id", f.id)
                    .put("category", f.category.name)
                    .put("content", f.content)
                    .put("contact", f.contact)
                    .put("createdAt", f.createdAt),
            )
        }
        // apply writes in the background; the flow is updated without waiting for the write to
        // finish.
        prefs.edit().putString(KEY_ITEMS, arr.toString()).apply()
        _items.value = list
    }

    private fun readAll(): List<FeedbackItem> {
        val raw = prefs.getString(KEY_ITEMS, null) ?: return emptyList()
        // Malformed JSON, or an entry missing id or content, makes the whole history read as empty
        // instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                FeedbackItem(
                    id = o.getString("id"),
                    category = runCatching { FeedbackCategory.valueOf(o.getString("category")) }.getOrDefault(FeedbackCategory.OTHER),
                    content = o.getString("content"),
                    contact = o.optString("contact"),
                    createdAt = o.optLong("createdAt", 0L),
                )
            }
        }.getOrDefault(emptyList())
    }

    companion object {
        const val SUPPORT_EMAIL = "support@feedback.example"
        private const val PREFS_NAME = "xinjia_feedback_v1"
        private const val KEY_ITEMS = "feedback_json"
    }
}
