/*
 * Entry is a mutable record of a dated item with title, body, category, a star flag and its
 * origin, plus optional transaction and user ids. It converts to and from org.json objects using
 * snake_case keys. Constructor defaults supply a random UUID, today's date and the current
 * timestamp.
 */
package com.welnetra.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * 美好事迹 — 数据模型
 */
data class Entry(
    var id: String = UUID.randomUUID().toString(),
    var eventDate: String = today(),
    var title: String = "",
    var body: String = "",
    var category: String = CATEGORIES[1],
    var starred: Boolean = false,
    var source: String = SOURCE_APP,      // app / assistant / auto
    var txId: String? = null,             // 关联的事务 ID
    var userId: String? = null,
    var createdAt: String = nowIso(),
    var updatedAt: String = nowIso()
) {
    companion object {
        /**
         * The constructor and fromJson both default the category to index 1, the second item in
         * this list.
         */
        val CATEGORIES = listOf("学习", "生活", "感情", "健康", "小成就")
        const val SOURCE_APP = "app"
        const val SOURCE_ASSISTANT = "assistant"
        const val SOURCE_AUTO = "auto"

        fun today(): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())

        fun nowIso(): String {
            // XXX writes the zone offset with a colon, for example +08:00, taken from the device
            // time zone.
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            return df.format(Date())
        }

        /**
         * Missing keys give empty strings here rather than the constructor defaults, except for
         * category, starred and source.
         */
        fun fromJson(o: JSONObject): Entry = Entry(
            id = o.optString("id"),
            eventDate = o.optString("event_date"),
            title = o.optString("title"),
            body = o.optString("body"),
            category = o.optString("category", CATEGORIES[1]),
            starred = o.optBoolean("starred", false),
            source = o.optString("source", SOURCE_APP),
            txId = if (o.isNull("tx_id")) null else o.optString("tx_id").ifEmpty { null },
            userId = if (o.isNull("user_id")) null else o.optString("user_id").ifEmpty { null },
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at")
        )
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("event_date", eventDate)
        put("title", title)
        put("body", body)
        put("category", category)
        put("starred", starred)
        put("source", source)
        // A null txId is written as JSON null, so the tx_id key is always present.
        put("tx_id", txId ?: JSONObject.NULL)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
    }
}
