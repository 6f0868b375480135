/*
 * Receives posted system notifications and keeps only those from the two package names PayParser
 * defines, and only while AutoConfig.isEnabled returns true. Each notification is skipped if its
 * package, key and post-time tag has already been seen. Its title and all text extras are
 * collected, screened with PayParser.isPaymentLike, and passed to PayParser.parse. A Parsed result
 * becomes a Tx dated by the post time and goes to Store.insertAutoTx, while a Failed result is
 * logged with its raw text through addAutoLog.
 */
package com.welnetra.app

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 监听微信/支付宝的系统通知，从通知正文里抽取支付金额写入账单。
 * 需用户在 系统设置 → 通知使用权 中手动授权本应用。
 */
class PayNotificationListener : NotificationListenerService() {

    // 按 包名+key+时间 做简单去重，超过 200 条时清空。
    private val seenKeys = HashSet<String>()

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val pkg = sbn.packageName ?: return
        if (pkg != PayParser.PKG_WECHAT && pkg != PayParser.PKG_ALIPAY) return

        val ctx = applicationContext
        if (!AutoConfig.isEnabled(ctx)) return

        val dedupeTag = "$pkg|${sbn.key}|${sbn.postTime}"
        // The lock guards seenKeys, which all callbacks share. The 201st tag triggers a full clear
        // that also drops that tag, so any repeat posted after a clear is processed again.
        synchronized(seenKeys) {
            if (!seenKeys.add(dedupeTag)) return
            if (seenKeys.size > 200) seenKeys.clear()
        }

        val notification = sbn.notification ?: return
        val extras = notification.extras ?: return

        val title = extras.getCharSequence("android.title")?.toString().orEmpty()
        val parts = ArrayList<String>()
        extras.getCharSequence("android.text")?.let { parts.add(it.toString()) }
        extras.getCharSequence("android.bigText")?.let { parts.add(it.toString()) }
        extras.getCharSequence("android.subText")?.let { parts.add(it.toString()) }
        (extras.getCharSequenceArray("android.textLines"))?.forEach {
            if (it != null) parts.add(it.toString())
        }
        // Body pieces are joined in a fixed order (text, bigText, subText, then each textLines
        // entry), so a sentence may appear twice, which is harmless because matching only needs
        // one hit.
        val text = parts.joinToString("\n")

        if (!PayParser.isPaymentLike(title, text)) return

        val db = LocalDb(ctx)
        when (val r = PayParser.parse(title, text, pkg)) {
            is PayParser.Result.Parsed -> {
                // The day comes from the notification's postTime rather than the moment of
                // parsing.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    .format(Date(sbn.postTime))
                val tx = PayParser.toTx(r, pkg, date)
                Store.insertAutoTx(ctx, db, tx)
            }
            is PayParser.Result.Failed ->
                db.addAutoLog("notification", pkg, title, r.raw)
            PayParser.Result.NotPayment -> { /* 非支付通知，忽略 */ }
        }
    }
}
