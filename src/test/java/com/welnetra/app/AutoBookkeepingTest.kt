/*
 * Feeds made-up payment notifications into the notification listener service and checks what
 * reaches the local database. The first WeChat payment must become one expense transaction with a
 * linked auto entry. Reposting it, even with a later post time, must add nothing. An Alipay
 * notification that cannot be read as a payment is kept as a raw auto log. After AutoConfig
 * disables the feature, neither kind of notification leaves any trace.
 */
package com.welnetra.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoBookkeepingTest {
    private val ctx get() = TestSupport.ctx

    /**
     * Builds a notification as the given package would post it; the same package, id, title and
     * text with another time is used below to test deduplication.
     */
    private fun sbn(pkg: String, id: Int, title: String, text: String, time: Long): StatusBarNotification {
        val n = Notification.Builder(ctx, "pay").setContentTitle(title).setContentText(text).build()
        return StatusBarNotification(pkg, pkg, id, null, 0, 0, n, Process.myUserHandle(), null, time)
    }

    @Test fun paymentNotificationsBookDedupeAndLog() {
        val svc = Robolectric.setupService(PayNotificationListener::class.java)
        val db = LocalDb(ctx)
        val now = System.currentTimeMillis()
        val pay = sbn(PayParser.PKG_WECHAT, 1, "微信支付", "向 张三 付款 ¥12.50", now)
        svc.onNotificationPosted(pay)
        val tx = db.getAllTx().single()
        // ¥12.50 is stored as 1250 integer cents.
        assertEquals(1250L, tx.amountCents)
        assertEquals("expense", tx.type)
        assertEquals("微信", tx.account)
        assertEquals(Tx.SOURCE_AUTO_WECHAT, tx.source)
        assertEquals("auto", db.entryByTxId(tx.id)!!.source)

        svc.onNotificationPosted(pay)
        // The same content one second later still counts as the same payment, so deduplication
        // does not depend on the post time.
        svc.onNotificationPosted(sbn(PayParser.PKG_WECHAT, 1, "微信支付", "向 张三 付款 ¥12.50", now + 1000))
        assertEquals(1, db.txCount())
        assertEquals(1, db.entryCount())

        svc.onNotificationPosted(sbn(PayParser.PKG_ALIPAY, 2, "支付宝", "你有一笔交易待处理", now))
        val log = db.getAutoLogs().single()
        assertEquals("notification", log.kind)
        assertEquals(PayParser.PKG_ALIPAY, log.appPackage)
        // The log body is the title and the text joined by a newline.
        assertEquals("支付宝\n你有一笔交易待处理", log.body)

        AutoConfig.setEnabled(ctx, false)
        // Even a readable payment is ignored once the feature is off.
        svc.onNotificationPosted(sbn(PayParser.PKG_WECHAT, 3, "微信支付", "向 李四 付款 ¥9.00", now))
        svc.onNotificationPosted(sbn(PayParser.PKG_ALIPAY, 4, "支付宝", "又一笔交易", now))
        assertEquals(1, db.txCount())
        assertEquals(1, db.getAutoLogs().size)
    }
}
