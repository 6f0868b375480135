/*
 * Shows one month as a Monday-first grid, where each day cell holds that day's net ledger amount.
 * cal holds the displayed month. The previous and next buttons shift it by one month and call
 * render. Each render rereads all transactions, filters them to the month and rebuilds the weekday
 * header and the week rows.
 */
package com.welnetra.app

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale

/** 账本月历：一个月的日格，每格写当天的收支合计；可翻上月/下月。 */
class LedgerCalendarActivity : Activity() {
    private lateinit var db: LocalDb
    private lateinit var container: LinearLayout
    /** 当前显示的月份（日固定为 1 号）。 */
    private val cal: Calendar = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger_calendar)
        ThemeColors.apply(this)
        db = LocalDb(this)
        container = findViewById(R.id.calContainer)

        findViewById<View>(R.id.btnCalBack).setOnClickListener { Haptics.tap(this, it); finish() }
        findViewById<View>(R.id.btnPrevMonth).setOnClickListener { Haptics.tap(this, it); cal.add(Calendar.MONTH, -1); render() }
        findViewById<View>(R.id.btnNextMonth).setOnClickListener { Haptics.tap(this, it); cal.add(Calendar.MONTH, 1); render() }
        render()
    }

    private fun render() {
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        findViewById<TextView>(R.id.calTitle).text = "$year 年 $month 月"
        val key = String.format(Locale.US, "%04d-%02d", year, month)
        // The day number is parsed from the characters after yyyy-MM-. Anything that does not
        // parse is grouped under 0, which no cell ever reads.
        val byDay = db.getAllTx().filter { it.txDate.startsWith(key) }.groupBy { it.txDate.drop(8).toIntOrNull() ?: 0 }
        val p = ThemeColors.current(this)

        container.removeAllViews()
        container.addView(weekRow().apply {
            for (w in listOf("一", "二", "三", "四", "五", "六", "日")) addView(cell(TextView(this@LedgerCalendarActivity).apply {
                text = w; gravity = Gravity.CENTER; textSize = 12f; setTextColor(p.muted)
            }))
        })
        // 周一为一周第一天：DAY_OF_WEEK 周日=1…周六=7，换算成 0…6 的空格数。
        val lead = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        var row = weekRow()
        // The loop emits lead blank cells and then one cell per day. Blank cells are INVISIBLE
        // rather than GONE so they still take up their width.
        for (i in 0 until lead + days) {
            val day = i - lead + 1
            val v = layoutInflater.inflate(R.layout.item_cal_day, row, false)
            ThemeColors.applyTree(v, p)
            if (day < 1) {
                v.visibility = View.INVISIBLE
            } else {
                v.findViewById<TextView>(R.id.calDayNum).text = day.toString()
                val txs = byDay[day].orEmpty()
                // Net is income minus expenses. A positive net gets a plus sign and the income
                // color. Zero or negative uses inkSoft. A day with no transactions shows no
                // amount.
                val net = txs.sumOf { if (it.isIncome) it.amountCents else -it.amountCents }
                val sum = v.findViewById<TextView>(R.id.calDaySum)
                sum.text = if (txs.isEmpty()) "" else "${if (net > 0) "+" else ""}${Store.moneyShort(net)}"
                sum.setTextColor(if (net > 0) p.income else p.inkSoft)
            }
            row.addView(cell(v))
            // A row is added to the container as soon as it holds seven cells.
            if (row.childCount == 7) { container.addView(row); row = weekRow() }
        }
        if (row.childCount > 0) {
            // The last partial week is padded with empty views so its cells keep the same
            // one-seventh width.
            while (row.childCount < 7) row.addView(cell(View(this)))
            container.addView(row)
        }
    }

    private fun weekRow() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Zero width with weight 1 splits each row into equal columns.
     */
    private fun cell(v: View): View = v.apply {
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }
}
