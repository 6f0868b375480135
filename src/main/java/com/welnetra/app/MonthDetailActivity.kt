/*
 * Shows one month's income and expense totals, per-category sums and day-grouped transaction rows,
 * all rebuilt from the full local transaction list on every render. Year and month come from
 * intent extras and fall back to the current month when invalid. render() is the single refresh
 * path: it runs on create, on resume, after a pull-to-refresh sync, and on each delete or undo
 * step. The undo bar's first callback commits a delete through Store.deleteTx, and its second
 * callback restores the row by unstaging its id.
 */
package com.welnetra.app

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 月度详情：展示「某年某月」的总览、分类与流水。
 *
 * - 数据来自本地（db.allTx），并排除本页 stagedTxIds 中待删的流水。
 * - 删除采用「延迟删除 + 撤销」模式（Store.deleteTx）。
 * - 流水行支持左滑出「删除」钮 + 点击进行编辑。
 * - 拉到顶下拉会重新渲染账目并从云端再同步一遍。
 */
class MonthDetailActivity : Activity() {
    private lateinit var db: LocalDb
    private var year = 0
    private var month = 0

    private lateinit var titleText: TextView
    private lateinit var statIncome: TextView
    private lateinit var statExpense: TextView
    private lateinit var statBalance: TextView
    private lateinit var statCount: TextView
    private lateinit var catContainer: LinearLayout
    private lateinit var flowContainer: LinearLayout
    private lateinit var undoBar: UndoBarController
    /**
     * Ids whose undo bar is still pending. monthTxs skips every id in this set, so a staged row is
     * left out of the totals and category sums as well as the flow list.
     */
    private val stagedTxIds = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_month_detail)
        ThemeColors.apply(this)
        db = LocalDb(this)
        year = intent.getIntExtra(EXTRA_YEAR, 0)
        month = intent.getIntExtra(EXTRA_MONTH, 0)
        // A missing extra reads as 0, so a bare launch or a month such as 13 shows today's month
        // instead. Calendar.MONTH is zero-based, hence the +1: a MONTH value of 2 becomes month 3.
        if (year <= 0 || month !in 1..12) {
            val now = Calendar.getInstance()
            year = now.get(Calendar.YEAR)
            month = now.get(Calendar.MONTH) + 1
        }

        titleText = findViewById(R.id.monthDetailTitle)
        statIncome = findViewById(R.id.mdIncome)
        statExpense = findViewById(R.id.mdExpense)
        statBalance = findViewById(R.id.mdBalance)
        statCount = findViewById(R.id.mdCount)
        catContainer = findViewById(R.id.mdCatContainer)
        flowContainer = findViewById(R.id.mdFlowContainer)
        undoBar = UndoBarController(this)

        titleText.text = "$year 年 $month 月"
        findViewById<Button>(R.id.btnMonthBack).setOnClickListener {
            Haptics.tap(this, it)
            finish()
        }
        // 滚动时收起左滑露出的「删除」钮。
        val scroll = findViewById<ScrollView>(R.id.monthDetailScroll)
        scroll.viewTreeObserver.addOnScrollChangedListener { SwipeDelete.closeOpen() }
        // 拉到顶下拉：重新渲染本月账目并从云端再同步一遍。
        PullRefresh.attach(scroll, { scroll.scrollY == 0 }) { finish -> pullRefreshSync(finish) }
        BottomNav.setup(this, BottomNav.TAB_LEDGER)
        render()
    }

    /** 下拉触发：先渲染本地月度数据，再从云端同步（成功再刷新详情页）后结束刷新。 */
    private fun pullRefreshSync(finish: () -> Unit) {
        render()
        // Local data is rendered first so it shows at once. The sync callback renders again only
        // on success, and finish() is reached on both branches.
        Store.syncFromCloud(this, db) { err ->
            if (err == null) {
                render()
            } else {
                Toast.makeText(this, "同步失败，已显示本地数据", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ThemeColors.apply(this)
        render()
    }

    override fun onDestroy() {
        // The isInitialized guard covers an onDestroy that runs when onCreate never reached the
        // undoBar assignment.
        if (::undoBar.isInitialized) undoBar.dismiss(true)
        super.onDestroy()
    }

    /**
     * The key is zero-padded so it lines up with the start of txDate, for example year 987 and
     * month 3 give "0987-03". Locale.US keeps the digits ASCII.
     */
    private fun monthKey(): String = String.format(Locale.US, "%04d-%02d", year, month)

    /**
     * Matching is a plain string prefix check, so only txDate values that begin with the monthKey
     * form count for this month.
     */
    private fun monthTxs(): List<Tx> = db.getAllTx().filter { it.id !in stagedTxIds && it.txDate.startsWith(monthKey()) }

    private fun render() {
        val txs = monthTxs()
        // Sums stay in cents, and the balance can be negative. For example, 5000 income and 12000
        // expense pass -7000 to Tx.fmt.
        val inc = txs.filter { it.isIncome }.sumOf { it.amountCents }
        val exp = txs.filter { !it.isIncome }.sumOf { it.amountCents }
        statIncome.text = "¥${Tx.fmt(inc)}"
        statExpense.text = "¥${Tx.fmt(exp)}"
        statBalance.text = "¥${Tx.fmt(inc - exp)}"
        statCount.text = "共 ${txs.size} 笔"

        renderCategories(txs)
        renderFlow(txs)
    }

    private fun renderCategories(txs: List<Tx>) {
        catContainer.removeAllViews()
        if (txs.isEmpty()) {
            catContainer.addView(plainText("这个月还没有账目"))
            return
        }
        val p = ThemeColors.current(this)
        // Each category becomes a triple of name, income cents and expense cents, ordered by
        // combined volume. For example, a category with 3000 expense sorts above one with 2500
        // income.
        txs.groupBy { it.category }
            .map { (cat, list) ->
                Triple(cat,
                    list.filter { it.isIncome }.sumOf { it.amountCents },
                    list.filter { !it.isIncome }.sumOf { it.amountCents })
            }
            .sortedByDescending { it.second + it.third }
            .forEach { (cat, cInc, cExp) ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(7), 0, dp(7))
                }
                row.addView(TextView(this).apply {
                    text = cat; setTextColor(p.ink); textSize = 14f
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                })
                val amounts = mutableListOf<String>()
                // A side that sums to zero is omitted, so an expense-only category shows just the
                // 支 part.
                if (cInc > 0) amounts += "收 ¥${Tx.fmt(cInc)}"
                if (cExp > 0) amounts += "支 ¥${Tx.fmt(cExp)}"
                row.addView(TextView(this).apply {
                    text = amounts.joinToString(" · ")
                    setTextColor(p.inkSoft); textSize = 13f; setTypeface(null, Typeface.BOLD)
                })
                catContainer.addView(row)
            }
    }

    private fun renderFlow(txs: List<Tx>) {
        flowContainer.removeAllViews()
        if (txs.isEmpty()) {
            flowContainer.addView(plainText("这个月还没有流水"))
            return
        }
        // Rows are grouped by the full txDate string. A descending string sort puts the latest day
        // first for yyyy-MM-dd values. Within a day, rows keep the order returned by getAllTx.
        val byDay = txs.groupBy { it.txDate }
        for (date in byDay.keys.sortedDescending()) {
            // date comes from byDay's own keys, so the lookup finds a list.
            val dayTxs = byDay[date]!!
            flowContainer.addView(FlowRows.dayHeader(this, flowContainer, prettyDate(date), dayTxs))

            for (tx in dayTxs) flowContainer.addView(buildTxRow(tx))
        }
    }

    private fun buildTxRow(tx: Tx): View {
        val row = FlowRows.txRow(this, flowContainer, tx)
        // 左滑露出「删除」钮。
        val wrap: FrameLayout = SwipeDelete.wrapRow(this, row)
        SwipeDelete.attach(row, row, SwipeDelete.behindOf(wrap)) { stageDeleteTx(tx) }
        return wrap
    }

    /** 延迟删除：先隐藏，撤销条提交后才真正删除。 */
    private fun stageDeleteTx(tx: Tx) {
        Haptics.emphasize(this)
        // The id is staged and the page re-rendered before the undo bar appears, so the row and
        // its amounts vanish immediately. On commit the id leaves the set and deleteTx's callback
        // re-renders. On undo the id is dropped and the row returns.
        stagedTxIds.add(tx.id)
        render()
        undoBar.show("已删除「${tx.category} ¥${Store.moneyShort(tx.amountCents)}」", {
            stagedTxIds.remove(tx.id)
            Store.deleteTx(this, db, tx) { render() }
        }, {
            Haptics.tap(this)
            stagedTxIds.remove(tx.id)
            render()
        })
    }

    private fun prettyDate(date: String): String {
        return try {
            // The stored yyyy-MM-dd value is parsed and reformatted with a Chinese month, day and
            // weekday name. Any parse failure shows the raw string instead.
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)!!
            SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(d)
        } catch (_: Exception) {
            date
        }
    }

    private fun plainText(text: String): TextView =
        TextView(this).apply { this.text = text; setTextColor(ThemeColors.current(this@MonthDetailActivity).muted); textSize = 13f; setPadding(0, 10, 0, 10) }

    /**
     * Converts dp to pixels with truncation. For example, 7 at density 2.75 gives 19.25, which
     * becomes 19.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Keys read in onCreate; callers put the year and the 1-based month under them.
        const val EXTRA_YEAR = "extra_year"
        const val EXTRA_MONTH = "extra_month"
    }
}
