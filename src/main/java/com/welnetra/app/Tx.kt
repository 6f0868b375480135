/*
 * Tx holds one income or expense record with its amount in whole cents, and its companion converts
 * between cents, user-entered text and JSON. toJson writes the amount through fmt as a two-decimal
 * string, and fromJson reads that string back into cents with BigDecimal, so amounts survive a
 * round trip. fromJson reads user_id, but toJson does not write it.
 */
package com.welnetra.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class Tx(
    var id: String = UUID.randomUUID().toString(),
    var txDate: String = Entry.today(),
    var type: String = TYPE_EXPENSE,
    var amountCents: Long = 0,
    var category: String = EXPENSE_CATEGORIES[0],
    var account: String = ACCOUNTS[1],
    var note: String = "",
    var source: String = SOURCE_MANUAL,
    var userId: String? = null,
    var createdAt: String = Entry.nowIso(),
    var updatedAt: String = Entry.nowIso(),
) {
    val isIncome get() = type == TYPE_INCOME
    /**
     * True for SOURCE_AUTO_WECHAT and SOURCE_AUTO_ALIPAY; the import_ sources do not count as
     * auto.
     */
    val isAuto get() = source.startsWith("auto")
    fun amountText(): String = fmt(amountCents)

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("tx_date", txDate)
        put("type", type)
        put("amount", fmt(amountCents))
        put("category", category)
        put("account", account)
        put("note", note)
        put("source", source)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
    }

    companion object {
        const val TYPE_EXPENSE = "expense"
        const val TYPE_INCOME = "income"
        const val SOURCE_MANUAL = "manual"
        const val SOURCE_AUTO_WECHAT = "auto_wechat"
        const val SOURCE_AUTO_ALIPAY = "auto_alipay"
        const val SOURCE_IMPORT_WECHAT = "import_wechat"
        const val SOURCE_IMPORT_ALIPAY = "import_alipay"

        val EXPENSE_CATEGORIES = listOf("餐饮", "交通", "购物", "学习", "医疗", "娱乐", "居住", "其他")
        val INCOME_CATEGORIES = listOf("工资", "兼职", "红包", "其他")
        val ACCOUNTS = listOf("现金", "微信", "支付宝", "银行卡")

        fun categoriesFor(type: String): List<String> =
            if (type == TYPE_INCOME) INCOME_CATEGORIES else EXPENSE_CATEGORIES

        fun fmt(cents: Long): String {
            val neg = cents < 0
            val abs = kotlin.math.abs(cents)
            // The sign is handled apart so the cents part stays two digits: -1205 gives abs 1205,
            // then "12.05", then "-12.05". Locale.US keeps the digits ASCII.
            return "${if (neg) "-" else ""}${"%d.%02d".format(Locale.US, abs / 100, abs % 100)}"
        }

        /** Parse a plain decimal amount ("12.5") into cents. Null if blank or invalid. */
        fun parseToCents(text: String): Long? {
            val clean = text.trim()
            if (clean.isEmpty()) return null
            return try {
                // Rounds to two places before shifting: "12.5" becomes 1250 and "1.005" becomes
                // 101. Non-numeric text, or a value too large for Long, throws and yields null.
                BigDecimal(clean).setScale(2, RoundingMode.HALF_UP)
                    .movePointRight(2).longValueExact()
            } catch (e: Exception) {
                null
            }
        }

        fun fromJson(o: JSONObject): Tx = Tx(
            id = o.optString("id"),
            txDate = o.optString("tx_date"),
            type = o.optString("type", TYPE_EXPENSE),
            amountCents = try {
                // A missing amount counts as "0", and an unparseable one becomes 0.
                BigDecimal(o.optString("amount", "0")).movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP).toLong()
            } catch (e: Exception) { 0L },
            category = o.optString("category", EXPENSE_CATEGORIES[0]),
            account = o.optString("account", ACCOUNTS[1]),
            note = o.optString("note"),
            source = o.optString("source", SOURCE_MANUAL).ifEmpty { SOURCE_MANUAL },
            userId = if (o.isNull("user_id")) null else o.optString("user_id").ifEmpty { null },
            createdAt = o.optString("created_at"),
            updatedAt = o.optString("updated_at"),
        )
    }
}
