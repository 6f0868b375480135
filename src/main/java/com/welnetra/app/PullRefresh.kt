/*
 * Adds pull-to-refresh to a ScrollView through its touch listener. startY records where an
 * eligible pull began, with -1 meaning none. busy blocks a second refresh until onRefresh calls
 * finish. Both live in the closure, so each attached view tracks its own state.
 */
package com.welnetra.app

import android.view.MotionEvent
import android.widget.ScrollView

/**
 * 下拉刷新：在 canStart() 为真（通常是已滚到顶）时往下拉过一段距离再松手，调用一次 onRefresh。
 * 刷新进行中页面半透明，onRefresh 做完后调用传给它的 finish 恢复；进行中再拉不会重复触发。
 */
object PullRefresh {
    private const val TRIGGER_DP = 72
    /** 内容跟手下移的比例（阻尼），松手后弹回。 */
    private const val DRAG_RATIO = 0.4f

    fun attach(scroll: ScrollView, canStart: () -> Boolean, onRefresh: (finish: () -> Unit) -> Unit) {
        // The trigger distance is TRIGGER_DP converted to pixels for this view's context.
        val trigger = SwipeDelete.dp(scroll.context, TRIGGER_DP)
        var startY = -1f
        var busy = false
        scroll.setOnTouchListener { _, ev ->
            val content = scroll.getChildAt(0)
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> startY = if (canStart()) ev.rawY else -1f
                MotionEvent.ACTION_MOVE -> {
                    // 从下方滚回顶部后继续下拉，也从这一刻起算。
                    if (startY < 0 && canStart()) startY = ev.rawY
                    val dy = ev.rawY - startY
                    if (startY >= 0 && dy > 0 && !busy) {
                        // The content follows the finger at 40%, so a 200 px drag moves it 80 px.
                        content?.translationY = dy * DRAG_RATIO
                        // Consuming the move stops the ScrollView from scrolling during a pull.
                        // Upward moves, untracked moves and moves during a refresh fall through.
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val pulled = if (startY >= 0) ev.rawY - startY else 0f
                    startY = -1f
                    content?.animate()?.translationY(0f)?.setDuration(200)?.start()
                    // Only a real ACTION_UP at or beyond the trigger starts a refresh. CANCEL and
                    // short pulls just spring back.
                    if (!busy && ev.actionMasked == MotionEvent.ACTION_UP && pulled >= trigger) {
                        busy = true
                        scroll.alpha = 0.5f
                        Haptics.tap(scroll.context, scroll)
                        onRefresh {
                            busy = false
                            scroll.alpha = 1f
                        }
                    }
                }
            }
            // Returning false leaves every other event, and the ones not consumed above, to the
            // ScrollView's normal handling.
            false
        }
    }
}
