/*
 * Turns a notification title and body into an amount in cents, an income or expense direction, a
 * counterparty and a short summary, and from those builds a Tx. isPaymentLike is the keyword gate,
 * and parse repeats it so it can be called on its own. AMOUNT_PATTERNS and COUNTERPARTY_PATTERNS
 * are tried in list order, so the first pattern that yields a usable value wins. Direction comes
 * from which keyword lists hit, and uncertainty is carried into the Tx note by toTx.
 */
package com.welnetra.app

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 微信 / 支付宝付款通知的解析器（纯 Kotlin、无 Android 依赖）。
 *
 *  - 只有匹配到付款/收款语气且能抽到金额时才返回 [Result.Parsed]；
 *  - 抽不到金额 → [Result.Failed]，由调用方记录；
 *  - 与付款无关的通知直接返回 [Result.NotPayment]。
 */
object PayParser {

    const val PKG_WECHAT = "com.tencent.mm"
    const val PKG_ALIPAY = "com.eg.android.AlipayGphone"

    sealed class Result {
        data class Parsed(
            val amountCents: Long,
            val type: String,        // "income" | "expense"
            val directionCertain: Boolean,
            val counterparty: String,
            val summary: String
        ) : Result()
        data class Failed(val raw: String) : Result()
        object NotPayment : Result()
    }

    // 出现这些词才视为付款/收款相关通知
    private val PAY_KEYWORDS = listOf(
        "支付", "付款", "收款", "转账", "消费", "到账", "扣款", "交易", "¥", "红包"
    )
    // 收入语气
    private val INCOME_KEYWORDS = listOf("收款", "到账", "入账", "转入", "收入", "退款")
    // 支出语气
    private val EXPENSE_KEYWORDS = listOf("付款", "支付", "消费", "扣款", "支出", "已付")

    // 金额：支持 ¥ / 元 / 金额 三种写法
    private val AMOUNT_PATTERNS = listOf(
        Regex("""¥\s*([0-9][0-9,]*\.?[0-9]{0,2})"""),
        Regex("""([0-9][0-9,]*\.[0-9]{1,2})\s*元"""),
        Regex("""([0-9][0-9,]*)\s*元"""),
        Regex("""金额[^0-9]{0,4}([0-9][0-9,]*\.?[0-9]{0,2})""")
    )

    // 对方名称
    private val COUNTERPARTY_PATTERNS = listOf(
        Regex("""(?:收款方|付款方|付款给|商户|对方)[:：]?\s*([^\s，,。;；¥\n]{2,24})"""),
        Regex("""来自\s*([^\s，,。;；¥\n]{2,24})"""),
        Regex("""向\s*([^\s，,。;；¥\n]{2,24})\s*(?:付款|支付|转账)"""),
        Regex("""在\s*([^\s，,。;；¥\n]{2,24})\s*(?:消费|付款|支付)""")
    )

    // 通知标题里常见的、非真实商户的占位（避免把它当成对方名）
    private val GENERIC_TITLES = setOf(
        "微信支付", "微信收款", "微信", "支付宝", "支付助手",
        "支付宝通知", "蚂蚁金服", "交易提醒", "付款提醒", "收款提醒"
    )

    fun isPaymentLike(title: String, text: String): Boolean {
        val all = "$title $text"
        return PAY_KEYWORDS.any { all.contains(it) }
    }

    fun parse(title: String, text: String, pkg: String): Result {
        val raw = listOf(title, text).filter { it.isNotBlank() }.joinToString("\n")
        if (!isPaymentLike(title, text)) return Result.NotPayment

        // Text that passes the keyword gate but has no usable amount yields Failed, not
        // NotPayment.
        val amount = extractAmount(raw) ?: return Result.Failed(raw)

        val hasIncome = INCOME_KEYWORDS.any { raw.contains(it) }
        val hasExpense = EXPENSE_KEYWORDS.any { raw.contains(it) }
        val type: String
        val certain: Boolean
        when {
            hasIncome && !hasExpense -> { type = Tx.TYPE_INCOME; certain = true }
            hasExpense && !hasIncome -> { type = Tx.TYPE_EXPENSE; certain = true }
            // For example, a refund containing both 退款 and 支付 hits both lists and lands here as
            // unconfirmed income.
            hasIncome && hasExpense -> { type = Tx.TYPE_INCOME; certain = false } // 两者都出现
            else -> { type = Tx.TYPE_EXPENSE; certain = false }                  // 默认按支出、标记待确认
        }

        val counterparty = extractCounterparty(raw, title)
        // The summary flattens newlines and keeps at most 120 characters.
        return Result.Parsed(amount, type, certain, counterparty, raw.replace("\n", " ").take(120))
    }

    private fun extractAmount(raw: String): Long? {
        for (p in AMOUNT_PATTERNS) {
            val m = p.find(raw) ?: continue
            // Commas are stripped, so "¥1,234.5" gives "1234.5", which becomes 1234.50 and then
            // 123450 cents.
            val num = m.groupValues[1].replace(",", "")
            if (num.isBlank() || num == ".") continue
            val cents = try {
                // Every pattern captures at most two decimals, so setScale only pads.
                // longValueExact throws on overflow, and the catch then tries the next pattern.
                BigDecimal(num).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()
            } catch (e: Exception) { continue }
            // A zero amount such as ¥0.00 is skipped, so a later pattern still gets a chance.
            if (cents > 0) return cents
        }
        return null
    }

    private fun extractCounterparty(raw: String, title: String): String {
        for (p in COUNTERPARTY_PATTERNS) {
            val m = p.find(raw) ?: continue
            // Only colons at either end of the capture are removed.
            val v = m.groupValues[1].trim().trim(':', '：')
            if (v.isNotEmpty() && v !in GENERIC_TITLES) return v
        }
        // 正文没抓到时，回退用通知标题
        val t = title.trim()
        // A title that is itself a generic label falls through to an empty counterparty.
        if (t.isNotEmpty() && t !in GENERIC_TITLES) return t
        return ""
    }

    /** 把解析成功的结果转成一条可入账的 Tx。 */
    fun toTx(parsed: Result.Parsed, pkg: String, date: String): Tx {
        // Any package other than PKG_WECHAT is booked with the Alipay account and source.
        val isWechat = pkg == PKG_WECHAT
        val noteParts = buildList {
            if (parsed.counterparty.isNotBlank()) add(parsed.counterparty)
            add(parsed.summary)
            // Pieces are joined with " · " in this order: counterparty if present, then the
            // summary, then the unconfirmed marker.
            if (!parsed.directionCertain) add("方向待确认")
        }
        return Tx(
            txDate = date,
            type = parsed.type,
            amountCents = parsed.amountCents,
            category = "其他",
            account = if (isWechat) "微信" else "支付宝",
            note = noteParts.joinToString(" · "),
            source = if (isWechat) Tx.SOURCE_AUTO_WECHAT else Tx.SOURCE_AUTO_ALIPAY
        )
    }
}
