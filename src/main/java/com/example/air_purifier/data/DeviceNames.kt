/*
 * Builds a default device name from room and type. It also makes a name unique among taken names,
 * ignoring case and surrounding whitespace, by adding the smallest free numeric suffix from 2.
 */
package com.example.air_purifier.data

object DeviceNames {
    fun defaultBase(room: String, type: DeviceType): String = "${room.trim()}${type.displayName}"

    /**
     * 确保 [desired] 在 [taken] 中不重名（不区分大小写）。
     * 冲突时追加从 2 起最小的不冲突整数后缀：家居台灯 -> 家居台灯2。
     */
    fun unique(desired: String, taken: Collection<String>): String {
        val trimmed = desired.trim()
        if (trimmed.isEmpty()) return trimmed
        val pool = taken.map { it.trim() }.filter { it.isNotEmpty() }
        if (pool.isEmpty()) return trimmed
        val hit = pool.any { it.equals(trimmed, ignoreCase = true) }
        if (!hit) return trimmed
        var n = 2
        // For example, if A and a2 are taken, a desired name of A returns A3.
        while (pool.any { it.equals("$trimmed$n", ignoreCase = true) }) {
            n++
        }
        return "$trimmed$n"
    }
}
