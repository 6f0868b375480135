/*
 * Wires up the three bottom tabs shared by the main screens. For each tab, setup finds its
 * container in the given activity and tints it with the theme's accent or muted color. It also
 * sets a click handler that opens that tab's activity. Each tab is expected to be a ViewGroup
 * whose first child is the icon and whose second child is the label; a child of another type is
 * simply left untinted.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

object BottomNav {
    const val TAB_TIMELINE = 0
    const val TAB_LEDGER = 1
    const val TAB_MINE = 2

    /**
     * 给页面底部的 3 个 tab 绑定点击、并高亮当前页。
     * @param current 当前页对应哪个 tab（TAB_TIMELINE / TAB_LEDGER / TAB_MINE）
     */
    fun setup(activity: Activity, current: Int) {
        val tabs = listOf(
            Triple(R.id.tabTimeline, TAB_TIMELINE, MainActivity::class.java),
            Triple(R.id.tabLedger, TAB_LEDGER, LedgerActivity::class.java),
            Triple(R.id.tabMine, TAB_MINE, SettingsActivity::class.java)
        )
        val c = ThemeColors.current(activity)
        val hiColor = c.accentDark
        val loColor = c.muted
        for ((id, index, target) in tabs) {
            // A layout without this tab id is skipped rather than failing.
            val tab = activity.findViewById<ViewGroup?>(id) ?: continue
            val icon = tab.getChildAt(0) as? ImageView
            val label = tab.getChildAt(1) as? TextView
            val isCurrent = index == current
            val color = if (isCurrent) hiColor else loColor
            icon?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            label?.setTextColor(color)
            if (isCurrent && label != null) {
                label.paint.isFakeBoldText = true
            }
            tab.setOnClickListener {
                // Tapping the tab already shown does nothing.
                if (isCurrent) return@setOnClickListener
                Haptics.tap(activity, it)
                val i = Intent(activity, target)
                // With CLEAR_TOP plus SINGLE_TOP, an instance of the target already in the task is
                // reused and the activities above it are closed, instead of a new copy being
                // stacked.
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                activity.startActivity(i)
            }
        }
    }
}
