/*
 * Builds the two kinds of rows in a transaction flow list: a header for one day and a row for one
 * transaction. Each function inflates its layout against the given parent without attaching it,
 * recolors the whole tree with the current theme palette, fills in the texts and returns the view
 * for the caller to add. dayHeader expects the caller to have already grouped that day's
 * transactions.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** 流水列表的日头与账目行，账本页和月度详情共用。 */
object FlowRows {
    /** 一天的日头：日期 + 当天收/支合计（为 0 的一项不写）。 */
    fun dayHeader(a: Activity, parent: ViewGroup, label: String, dayTxs: List<Tx>): View {
        // Both totals are in cents and use the sign-free stored amounts. For example, incomes of
        // 1200 and 350 and one expense of 500 give 1550 and 500.
        val dayInc = dayTxs.filter { it.isIncome }.sumOf { it.amountCents }
        val dayExp = dayTxs.filter { !it.isIncome }.sumOf { it.amountCents }

        val header = a.layoutInflater.inflate(R.layout.item_flow_header, parent, false)
        ThemeColors.applyTree(header, ThemeColors.current(a))
        header.findViewById<TextView>(R.id.flowDate).text = label
        val sums = mutableListOf<String>()
        // A total of zero is left out, so a day with only expenses shows just the 支 part with no
        // separator. An empty list leaves the label empty.
        if (dayInc > 0) sums += "收 ¥${Tx.fmt(dayInc)}"
        if (dayExp > 0) sums += "支 ¥${Tx.fmt(dayExp)}"
        header.findViewById<TextView>(R.id.flowDaySum).text = sums.joinToString(" · ")
        return header
    }

    /** 一笔账的行；点行编辑。 */
    fun txRow(a: Activity, parent: ViewGroup, tx: Tx): View {
        val row = a.layoutInflater.inflate(R.layout.item_flow_tx, parent, false)
        ThemeColors.applyTree(row, ThemeColors.current(a))
        row.findViewById<TextView>(R.id.txTitle).text = tx.category
        row.findViewById<TextView>(R.id.txAutoTag).visibility = if (tx.isAuto) View.VISIBLE else View.GONE
        // The subtitle is the account, followed by the note only when the note has non-blank text.
        val sub = mutableListOf(tx.account)
        if (tx.note.isNotBlank()) sub += tx.note
        row.findViewById<TextView>(R.id.txSub).text = sub.joinToString(" · ")
        val amtView = row.findViewById<TextView>(R.id.txAmount)
        // The sign comes from isIncome and not from the amount, which is formatted as stored.
        amtView.text = "${if (tx.isIncome) "+" else "-"}¥${Tx.fmt(tx.amountCents)}"
        val pal = ThemeColors.current(a)
        amtView.setTextColor(if (tx.isIncome) pal.income else pal.ink)
        // 点行编辑
        row.setOnClickListener {
            // Only the id is passed, so the editor has to load the transaction itself. The id is
            // captured when the row is built.
            a.startActivity(Intent(a, TxEditActivity::class.java).putExtra(TxEditActivity.EXTRA_ID, tx.id))
        }
        return row
    }
}
