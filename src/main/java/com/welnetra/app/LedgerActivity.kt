/*
 * Shows the ledger page: totals for the current month, the share of each expense category, one row
 * per month with a spending bar, and the most recent transactions. Every render reads all
 * transactions from LocalDb and rebuilds each section from scratch. render therefore runs on
 * resume, on pull-to-refresh, after a cloud sync and after an import. An import goes through the
 * system file picker, reads and parses the chosen file on an IO thread, and then either stores the
 * parsed rows or writes the failure to the auto log. onCreate must assign db and the view fields
 * before render first runs from onResume.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar
import java.util.Locale

/**
 * 账本页：本月收支总览、本月分类占比、按月汇总（点进月度详情）、最近流水。
 * 顶部按钮：导入微信/支付宝账单、看月历；拉到顶下拉从云端再同步一遍。
 */
class LedgerActivity : Activity() {
    /**
     * Opened in onCreate and shared by render and the import callback.
     */
    private lateinit var db: LocalDb
    private lateinit var statIncome: TextView
    private lateinit var statExpense: TextView
    private lateinit var statBalance: TextView
    private lateinit var categoryContainer: LinearLayout
    private lateinit var monthContainer: LinearLayout
    private lateinit var flowContainer: LinearLayout
    private lateinit var flowStatusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger)
        ThemeColors.apply(this)
        db = LocalDb(this)

        statIncome = findViewById(R.id.statIncome)
        statExpense = findViewById(R.id.statExpense)
        statBalance = findViewById(R.id.statBalance)
        categoryContainer = findViewById(R.id.categoryContainer)
        monthContainer = findViewById(R.id.monthContainer)
        flowContainer = findViewById(R.id.flowContainer)
        flowStatusText = findViewById(R.id.flowStatusText)

        findViewById<View>(R.id.fabAdd).setOnClickListener {
            Haptics.tap(this, it)
            startActivity(Intent(this, TxEditActivity::class.java))
        }
        findViewById<View>(R.id.btnCalendar).setOnClickListener {
            Haptics.tap(this, it)
            startActivity(Intent(this, LedgerCalendarActivity::class.java))
        }
        findViewById<View>(R.id.btnImport).setOnClickListener {
            Haptics.tap(this, it)
            // GET_CONTENT with any MIME type and an openable category lets the user pick any file.
            // BillImporter decides whether it can read it, and the result returns through
            // onActivityResult under REQ_IMPORT.
            val i = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            startActivityForResult(Intent.createChooser(i, "选择微信/支付宝导出的账单文件"), REQ_IMPORT)
        }
        val scroll = findViewById<ScrollView>(R.id.ledgerScroll)
        // A pull only starts while scrolled to the very top. Local data is rendered at once and
        // again after a successful sync. A failed sync keeps the local view and shows a toast.
        // finish runs in both cases so PullRefresh can accept the next pull.
        PullRefresh.attach(scroll, { scroll.scrollY == 0 }) { finish ->
            render()
            Store.syncFromCloud(this, db) { err ->
                if (err == null) render()
                else Toast.makeText(this, "同步失败，已显示本地数据", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        BottomNav.setup(this, BottomNav.TAB_LEDGER)
    }

    override fun onResume() {
        super.onResume()
        ThemeColors.apply(this)
        render()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks end here, and so does a result without a data
        // URI.
        if (requestCode != REQ_IMPORT || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // 读文件 + 解析放 IO 线程
        Async.ioThen({
            // The name comes from the provider's display-name column and falls back to the URI's
            // last path segment, or to empty. It is passed to the parser together with the bytes.
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
            // If no stream can be opened, an empty byte array goes to the parser.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
            name to BillImporter.parse(bytes, name)
        }) { r, err ->
            when (val outcome = r?.second) {
                is BillImporter.Outcome.Success -> {
                    // n is whatever importTxs returns. It is shown as the imported count beside
                    // the parser's two skip counters.
                    val n = Store.importTxs(this, db, outcome.rows)
                    Haptics.success(this)
                    val platform = if (outcome.platform == "alipay") "支付宝" else "微信"
                    Toast.makeText(this, "已导入${platform}账单 $n 笔" +
                        "（跳过已关闭/失败 ${outcome.skippedFiltered} 笔、无法识别 ${outcome.skippedUnknown} 笔）",
                        Toast.LENGTH_LONG).show()
                    render()
                }
                else -> {
                    // If the IO block threw, r is null, so outcome is null and lands here with no
                    // Failure. The reason then falls back to the exception message, and the logged
                    // file name is empty.
                    val failure = outcome as? BillImporter.Outcome.Failure
                    val reason = failure?.reason ?: "文件读不出来：${err?.message}"
                    val lines = failure?.firstLines.orEmpty()
                    // The log entry holds the reason plus at most the first five preview lines,
                    // joined by newlines.
                    db.addAutoLog("import", "", r?.first.orEmpty(), (listOf(reason) + lines.take(5)).joinToString("\n"))
                    Toast.makeText(this, "导入失败：$reason", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun render() {
        val all = db.getAllTx()
        val now = Calendar.getInstance()
        // Produces a zero-padded yyyy-MM key. Locale.US keeps the digits ASCII so that the
        // startsWith prefix match against stored txDate strings works.
        val thisMonth = String.format(Locale.US, "%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        findViewById<TextView>(R.id.monthText).text = "${now.get(Calendar.YEAR)} 年 ${now.get(Calendar.MONTH) + 1} 月"
        val monthTxs = all.filter { it.txDate.startsWith(thisMonth) }
        val inc = monthTxs.filter { it.isIncome }.sumOf { it.amountCents }
        val exp = monthTxs.filter { !it.isIncome }.sumOf { it.amountCents }
        statIncome.text = "¥${Tx.fmt(inc)}"
        statExpense.text = "¥${Tx.fmt(exp)}"
        // The balance goes negative when the month's spending exceeds its income.
        statBalance.text = "¥${Tx.fmt(inc - exp)}"

        // The month's expense total is passed along so each category can show its percentage of
        // it.
        renderCategories(monthTxs.filter { !it.isIncome }, exp)
        renderMonths(all)
        // Takes the first RECENT_FLOW transactions in the order getAllTx returns them, from any
        // month.
        renderFlow(all.take(RECENT_FLOW))
    }

    /** 本月支出按分类占比，金额大的在前。 */
    private fun renderCategories(expenses: List<Tx>, total: Long) {
        categoryContainer.removeAllViews()
        if (expenses.isEmpty()) {
            categoryContainer.addView(plainText("这个月还没有支出"))
            return
        }
        val p = ThemeColors.current(this)
        expenses.groupBy { it.category }
            .map { (cat, list) -> cat to list.sumOf { it.amountCents } }
            .sortedByDescending { it.second }
            .forEach { (cat, cents) ->
                val row = layoutInflater.inflate(R.layout.item_category_row, categoryContainer, false)
                ThemeColors.applyTree(row, p)
                row.findViewById<TextView>(R.id.catName).text = cat
                row.findViewById<TextView>(R.id.catAmount).text = "¥${Tx.fmt(cents)}"
                // The integer percentage truncates. For example, 333 of 1000 cents shows 33%, so
                // the listed shares can add up to less than 100.
                row.findViewById<TextView>(R.id.catPct).text = "${cents * 100 / total}%"
                categoryContainer.addView(row)
            }
    }

    /** 有账目的每个月一行，条形按该月支出与最大月支出的比例；点行进月度详情。 */
    private fun renderMonths(all: List<Tx>) {
        monthContainer.removeAllViews()
        if (all.isEmpty()) {
            monthContainer.addView(plainText("还没有账目"))
            return
        }
        val p = ThemeColors.current(this)
        // txDate 以补零的 yyyy-MM 开头，降序即新月份在前。
        val byMonth = all.groupBy { it.txDate.take(7) }.toSortedMap(reverseOrder())
        // all is non-empty at this point, so byMonth has at least one month and maxOf returns a
        // value.
        val maxExp = byMonth.values.maxOf { list -> list.filter { !it.isIncome }.sumOf { it.amountCents } }
        for ((key, list) in byMonth) {
            val inc = list.filter { it.isIncome }.sumOf { it.amountCents }
            val exp = list.filter { !it.isIncome }.sumOf { it.amountCents }
            val row = layoutInflater.inflate(R.layout.item_month_row, monthContainer, false)
            ThemeColors.applyTree(row, p)
            // The year is the first four characters of the key and the month is what follows the
            // dash. A part that does not parse becomes 0.
            val year = key.take(4).toIntOrNull() ?: 0
            val month = key.drop(5).toIntOrNull() ?: 0
            row.findViewById<TextView>(R.id.monthName).text = "$year 年 $month 月"
            row.findViewById<TextView>(R.id.monthIncome).text = "收 ¥${Tx.fmt(inc)}"
            row.findViewById<TextView>(R.id.monthExpense).text = "支 ¥${Tx.fmt(exp)}"
            row.findViewById<TextView>(R.id.monthBalance).text = "结余 ¥${Tx.fmt(inc - exp)}"
            // Example: 300 spent against a largest month of 1200 gives fill 0.25 and barRest 0.75,
            // so the bar is a quarter full. When every month's spending is zero, the bar is empty.
            val fill = if (maxExp > 0) exp.toFloat() / maxExp else 0f
            (row.findViewById<View>(R.id.barFill).layoutParams as LinearLayout.LayoutParams).weight = fill
            (row.findViewById<View>(R.id.barRest).layoutParams as LinearLayout.LayoutParams).weight = 1f - fill
            row.setOnClickListener {
                Haptics.tap(this, it)
                startActivity(Intent(this, MonthDetailActivity::class.java)
                    .putExtra(MonthDetailActivity.EXTRA_YEAR, year)
                    .putExtra(MonthDetailActivity.EXTRA_MONTH, month))
            }
            monthContainer.addView(row)
        }
    }

    /** 最近流水，按天分组；点行编辑。 */
    private fun renderFlow(txs: List<Tx>) {
        flowContainer.removeAllViews()
        // The empty-state text is shown only when there are no transactions at all.
        flowStatusText.visibility = if (txs.isEmpty()) View.VISIBLE else View.GONE
        // groupBy keeps first-seen order, so days appear in the order of the input list. The
        // header label is the raw txDate string.
        for ((date, dayTxs) in txs.groupBy { it.txDate }) {
            flowContainer.addView(FlowRows.dayHeader(this, flowContainer, date, dayTxs))
            for (tx in dayTxs) flowContainer.addView(FlowRows.txRow(this, flowContainer, tx))
        }
    }

    private fun plainText(text: String): TextView =
        TextView(this).apply { this.text = text; setTextColor(ThemeColors.current(this@LedgerActivity).muted); textSize = 13f; setPadding(0, 10, 0, 10) }

    companion object {
        /**
         * REQ_IMPORT pairs the picker request with its result. RECENT_FLOW caps the recent-flow
         * list at 20 transactions.
         */
        private const val REQ_IMPORT = 51
        private const val RECENT_FLOW = 20
    }
}
