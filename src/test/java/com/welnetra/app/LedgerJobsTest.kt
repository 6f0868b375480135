/*
 * Walks the ledger screens end to end, starting each test from a fresh MainActivity whose seeded
 * data lists transactions only in October and September 2026. Helpers chain screens by taking the
 * intent the previous screen started and building the next activity from it, so a click must come
 * before each open or opened call. The tests cover the month overview and category breakdown, and
 * the month detail with swipe-to-delete, undo and pull-to-refresh. They also cover the calendar's
 * daily sums and paging, and importing a WeChat CSV and a zipped Alipay bill, including the log a
 * rejected file leaves.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LedgerJobsTest {
    private val ctx get() = TestSupport.ctx
    private val db by lazy { LocalDb(ctx) }
    private val now = Calendar.getInstance()
    /**
     * Formats the current month the way the screens title it, e.g. March 2025 gives "2025 年 3 月";
     * Calendar.MONTH counts from zero, hence the +1.
     */
    private val thisMonth = "${now.get(Calendar.YEAR)} 年 ${now.get(Calendar.MONTH) + 1} 月"

    /** 新用户：启动（注入示例库）后点底部「账本」。 */
    private fun ledger(): ActivityController<LedgerActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tabLedger).performClick()
        return Robolectric.buildActivity(LedgerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }
    /**
     * Checks that the last started intent targets the expected class before building it, so a
     * wrong navigation fails here rather than later.
     */
    private fun <A : Activity> open(from: Activity, c: Class<A>): A {
        val i = shadowOf(from).nextStartedActivity
        assertEquals(c.name, i.component!!.className)
        return Robolectric.buildActivity(c, i).setup().get()
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun group(a: Activity, id: Int) = a.findViewById<ViewGroup>(id)
    /**
     * Reads one extra from the intent the activity just started; nextStartedActivity removes that
     * intent from the shadow's queue.
     */
    private fun opened(a: Activity, key: String) = shadowOf(a).nextStartedActivity.extras!!.get(key)

    /**
     * Books one transaction through the editor: type toggle first, then the category by its
     * position in the grid, then the amount. Saving must close the editor, so an amount the editor
     * rejects fails the test here.
     */
    private fun book(ledger: Activity, amount: String, cat: Int = 0, income: Boolean = false) {
        click(ledger, R.id.fabAdd)
        val e = open(ledger, TxEditActivity::class.java)
        if (income) click(e, R.id.btnTypeIncome)
        group(e, R.id.categoryGrid).getChildAt(cat).performClick()
        e.findViewById<EditText>(R.id.amountEdit).setText(amount)
        click(e, R.id.saveButton)
        assertTrue(e.isFinishing)
    }

    /**
     * Fakes a downward pull: a press at y 10 dragged in steps to y 300 and released, all with one
     * timestamp, which the ledger screens treat as pull-to-refresh.
     */
    private fun pull(scroll: ScrollView) {
        val t = SystemClock.uptimeMillis()
        val steps = listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
            MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
        for ((act, y) in steps) scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, act, 100f, y, 0))
    }

    @Test fun ledgerOverviewOnSeedAndBookedData() {
        val c = ledger(); val a = c.get()
        assertEquals(thisMonth, text(a, R.id.monthText))
        assertEquals("¥0.00", text(a, R.id.statExpense))
        val months = group(a, R.id.monthContainer)
        // Only months holding data are listed, newest first.
        assertEquals(listOf("2026 年 10 月", "2026 年 9 月"), (0 until months.childCount).map { text(months.getChildAt(it), R.id.monthName) })
        val sep = months.getChildAt(1)
        assertEquals("收 ¥300.00 支 ¥18.00 结余 ¥282.00", listOf(R.id.monthIncome, R.id.monthExpense, R.id.monthBalance).joinToString(" ") { text(sep, it) })
        // The bar weight is this month's expense over 22400 cents, the ¥224.00 October expense
        // seen in the month detail: 1800 / 22400 ≈ 0.080.
        assertEquals(1800f / 22400, (sep.findViewById<View>(R.id.barFill).layoutParams as LinearLayout.LayoutParams).weight, 1e-4f)
        val flow = group(a, R.id.flowContainer)
        assertEquals(16, flow.childCount)
        assertEquals(View.GONE, a.findViewById<View>(R.id.flowStatusText).visibility)
        months.getChildAt(0).performClick()
        val md = shadowOf(a).nextStartedActivity
        assertEquals(2026 to 10, md.getIntExtra(MonthDetailActivity.EXTRA_YEAR, 0) to md.getIntExtra(MonthDetailActivity.EXTRA_MONTH, 0))
        flow.getChildAt(1).performClick()
        // Child 1 opens the newest transaction by id, so child 0 is not a transaction row.
        assertEquals(db.getAllTx()[0].id, opened(a, TxEditActivity.EXTRA_ID))
        val row = flow.getChildAt(1)
        pull(a.findViewById(R.id.ledgerScroll))
        // A pull rebuilds the flow list, so the old row view is replaced by a new instance.
        assertNotSame(row, flow.getChildAt(1))

        // Two expenses in categories 0 and 1 plus one income in category 0 give ¥100 in, ¥40 out
        // and ¥60 left for this month once resumed.
        book(a, "30"); book(a, "10", cat = 1); book(a, "100", income = true)
        c.pause().resume()
        assertEquals("¥100.00 ¥40.00 ¥60.00", listOf(R.id.statIncome, R.id.statExpense, R.id.statBalance).joinToString(" ") { text(a, it) })
        val cats = group(a, R.id.categoryContainer)
        // Shares are of this month's expenses only: 30 / 40 = 75% and 10 / 40 = 25%; the income is
        // left out.
        assertEquals(listOf("餐饮 ¥30.00 75%", "交通 ¥10.00 25%"), (0 until cats.childCount).map { i ->
            listOf(R.id.catName, R.id.catAmount, R.id.catPct).joinToString(" ") { text(cats.getChildAt(i), it) } })
        // The month just booked now heads the month list.
        assertEquals(thisMonth, text(months.getChildAt(0), R.id.monthName))

        click(a, R.id.tabTimeline)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Deleting every transaction must switch the flow to its empty-state text with no rows.
        db.getAllTx().forEach { db.deleteTx(it.id) }
        c.pause().resume()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.flowStatusText).visibility)
        assertEquals(0, flow.childCount)
    }

    @Test fun monthDetailTotalsSwipeUndoEditAndPullRefresh() {
        val a = ledger().get()
        group(a, R.id.monthContainer).getChildAt(0).performClick()
        val md = open(a, MonthDetailActivity::class.java)
        fun totals() = listOf(R.id.mdIncome, R.id.mdExpense, R.id.mdBalance, R.id.mdCount).joinToString(" ") { text(md, it) }
        assertEquals("2026 年 10 月", text(md, R.id.monthDetailTitle))
        // October totals: ¥200.00 in, ¥224.00 out, and a balance of −24 printed as ¥-24.00, over
        // six transactions.
        assertEquals("¥200.00 ¥224.00 ¥-24.00 共 6 笔", totals())
        val cat = group(md, R.id.mdCatContainer).getChildAt(0) as ViewGroup
        assertEquals("红包 收 ¥200.00", "${(cat.getChildAt(0) as TextView).text} ${(cat.getChildAt(1) as TextView).text}")
        val flow = group(md, R.id.mdFlowContainer)
        assertEquals(12, flow.childCount)
        assertEquals("10月24日 星期六", text(flow.getChildAt(0), R.id.flowDate))

        val id = db.getAllTx()[0].id
        // Drags the content layer of the second row from x 280 to x 60, a leftward swipe that
        // uncovers the delete view behind it, then clicks that view.
        fun swipeDelete() {
            val wrap = flow.getChildAt(1) as ViewGroup
            val t = SystemClock.uptimeMillis()
            for ((act, x) in listOf(MotionEvent.ACTION_DOWN to 280f, MotionEvent.ACTION_MOVE to 260f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f))
                wrap.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, 20f, 0))
            SwipeDelete.behindOf(wrap)!!.performClick()
        }
        swipeDelete()
        // The removed row was a ¥25.00 expense: 224 − 25 = 199 out, and −24 + 25 = 1 balance.
        assertEquals("¥200.00 ¥199.00 ¥1.00 共 5 笔", totals())
        assertEquals(View.VISIBLE, md.findViewById<View>(R.id.undoBar).visibility)
        click(md, R.id.undoButton)
        assertEquals("共 6 笔", text(md, R.id.mdCount))
        swipeDelete()
        // Five seconds without undo make the delete final: both the transaction and its linked
        // entry leave the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(db.txById(id)); assertNull(db.entryByTxId(id))
        assertEquals("共 5 笔", text(md, R.id.mdCount))

        (flow.getChildAt(1) as ViewGroup).getChildAt(1).performClick()
        assertEquals(db.getAllTx()[0].id, opened(md, TxEditActivity.EXTRA_ID))

        val scroll = md.findViewById<ScrollView>(R.id.monthDetailScroll)
        scroll.scrollTo(0, 0)
        val before = flow.getChildAt(0)
        pull(scroll)
        // Before any server is started, a pull only rebuilds the rows and leaves the list fully
        // opaque.
        assertNotSame(before, flow.getChildAt(0))
        assertEquals(1f, scroll.alpha)
        val srv = TestSupport.startServer()
        try {
            pull(scroll)
            val running = flow.getChildAt(0)
            // With a server up, a sync starts and the list is dimmed to half opacity while it
            // runs.
            assertEquals(0.5f, scroll.alpha)
            pull(scroll)
            // A second pull during the running sync is ignored, so the same row instance stays.
            assertSame(running, flow.getChildAt(0))
            // Full opacity marks the end of the sync; the finally block stops the server even if
            // this wait fails.
            TestSupport.idleUntil("sync") { scroll.alpha == 1f }
        } finally { srv.stop() }
    }

    @Test fun calendarDaySumsAndMonthPaging() {
        val today = Entry.today()
        val a = ledger().get()
        // The 12.50 expense and the 50.00 income net to +37.50 in today's cell.
        Store.saveTx(ctx, db, Tx(txDate = today, amountCents = 1250)) {}
        Store.saveTx(ctx, db, Tx(txDate = today, type = Tx.TYPE_INCOME, amountCents = 5000, category = "工资")) {}
        click(a, R.id.btnCalendar)
        val cal = open(a, LedgerCalendarActivity::class.java)
        fun week(i: Int) = group(cal, R.id.calContainer).getChildAt(i) as ViewGroup
        // Finds a day cell by its number across the week rows, skipping child 0 of the container;
        // single fails if the number is missing or appears twice.
        fun day(d: Int) = (1 until group(cal, R.id.calContainer).childCount).flatMap { r -> week(r).let { w -> (0 until w.childCount).map { w.getChildAt(it) } } }
            .single { it.findViewById<TextView?>(R.id.calDayNum)?.text?.toString() == "$d" }
        assertEquals(thisMonth, text(cal, R.id.calTitle))
        assertEquals("+37.50", text(day(now.get(Calendar.DAY_OF_MONTH)), R.id.calDaySum))
        // Pages back one month per click, at most 120 times, stopping once the title reads October
        // 2026.
        repeat(120) { if (text(cal, R.id.calTitle) != "2026 年 10 月") click(cal, R.id.btnPrevMonth) }
        assertEquals("2026 年 10 月", text(cal, R.id.calTitle))
        // Day sums are signed and show whole yuan without decimals; a day with no transactions
        // shows an empty sum, hence the trailing space.
        assertEquals("-25 +200 ", listOf(24, 18, 19).joinToString(" ") { text(day(it), R.id.calDaySum) })
        // 1 October 2026 is a Thursday at column 3, so weeks start on Monday and the earlier cells
        // are invisible fillers.
        assertEquals(View.INVISIBLE, week(1).getChildAt(2).visibility)
        assertEquals("1", text(week(1).getChildAt(3), R.id.calDayNum))
        // Throws unless exactly one cell shows 31.
        day(31)
        click(cal, R.id.btnNextMonth)
        assertEquals("2026 年 11 月", text(cal, R.id.calTitle))
        click(cal, R.id.btnCalBack)
        assertTrue(cal.isFinishing)
    }

    @Test fun importWechatCsvAlipayZipAndRejectNonBill() {
        val a = ledger().get()
        val today = Entry.today()
        // Runs one import. The picker request is a chooser wrapping ACTION_GET_CONTENT, and the
        // chosen file comes back as a file Uri. The toast count taken before the result lets the
        // wait notice a new toast even if its text repeats.
        fun pick(name: String, bytes: ByteArray): String {
            click(a, R.id.btnImport)
            val req = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
            val f = File(a.cacheDir, name).apply { writeBytes(bytes) }
            val n = ShadowToast.shownToastCount()
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            TestSupport.idleUntil("import toast") { ShadowToast.shownToastCount() > n }
            return ShadowToast.getTextOfLatestToast()
        }
        val wx = "微信支付账单明细\n交易时间,交易类型,交易对方,商品,收/支,金额(元),支付方式,当前状态\n" +
            "$today 12:00:00,商户消费,食堂,午饭,支出,¥18.00,零钱,支付成功\n" +
            "$today 09:00:00,微信红包,小王,/,收入,¥66.00,零钱,已存入零钱\n" +
            "$today 08:00:00,商户消费,小店,/,支出,¥5.00,零钱,已关闭\n"
        // The closed row counts as skipped; the other two are imported.
        assertEquals("已导入微信账单 2 笔（跳过已关闭/失败 1 笔、无法识别 0 笔）", pick("wechat.csv", wx.toByteArray()))
        assertEquals(2, db.getAllTx().count { it.source == Tx.SOURCE_IMPORT_WECHAT })
        // Only the ¥66.00 red packet counts as income this month.
        assertEquals("¥66.00", text(a, R.id.statIncome))

        val ali = "交易时间,交易分类,交易对方,对方账号,商品说明,收/支,金额,收/付款方式,交易状态\n" +
            "$today 08:00:00,餐饮美食,咖啡店,cafe@x.com,拿铁,支出,30.00,余额,交易成功\n"
        // This bill is packed in a ZIP and encoded in GB18030, so importing it needs both
        // unzipping and the right charset.
        val zip = ByteArrayOutputStream().also { o ->
            ZipOutputStream(o).use { it.putNextEntry(ZipEntry("alipay.csv")); it.write(ali.toByteArray(charset("GB18030"))) }
        }.toByteArray()
        assertEquals("已导入支付宝账单 1 笔（跳过已关闭/失败 0 笔、无法识别 0 笔）", pick("bill.zip", zip))
        // The Alipay category is mapped to the app's own category names.
        assertEquals("餐饮", db.getAllTx().single { it.source == Tx.SOURCE_IMPORT_ALIPAY }.category)

        val count = db.txCount()
        assertEquals("导入失败：没找到账单表头行，这可能不是微信/支付宝导出的账单 CSV", pick("notes.txt", "买菜 12 元\n".toByteArray()))
        // A rejected file adds no transactions but leaves one log entry naming the file and the
        // reason.
        assertEquals(count, db.txCount())
        val log = Robolectric.buildActivity(AutoLogActivity::class.java).setup().get().findViewById<ListView>(R.id.logList).adapter
        assertEquals(1, log.count)
        assertTrue((log.getItem(0) as String).contains("导入文件 · notes.txt\n没找到账单表头行"))
    }
}
