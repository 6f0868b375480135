/*
 * Adds swipe-left-to-delete to list rows. wrapRow stacks a hidden red text button behind the row,
 * and attach gives the row a touch listener. The listener moves the row with damped dragging and,
 * on release, snaps it open or closed. A shared openListener lets only one row show its button at
 * a time. A tap while another row is open only closes that row. Deletion happens only by clicking
 * the revealed button.
 */
package com.welnetra.app

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * 定力/信念记录卡片的左滑删除交互：
 *  - 仅文字 + 底色（无图标、无圈），向左划露出红底"删除"文字按钮
 *  - 水平阻尼：拉过按钮宽度后阻尼拉扯，松手以减速动画回弹到打开或关闭位置
 *  - 明确打开态：露出按钮后稳定停靠；点按红色按钮执行删除；点行区自动收回
 *
 * 用法：
 *  1. 行内容外再包一层 [wrapRow]（由它把行背景设为 bg，提供底色）
 *  2. 用 [behindOf](容器) 拿到红色按钮
 *  3. 每次刷新行时调用 [attach]（幂等）
 */
object SwipeDelete {

    /**
     * Used as the button's layout width, and as the drag width until the button has been measured.
     */
    const val BUTTON_DP = 76
    /** 拉过按钮宽度后的阻尼系数（越小越"粘"，越难继续拉） */
    private const val OVER_DAMPING = 0.3f
    /** 过度拉扯最多额外可拖的 dp */
    private const val OVER_MAX_DP = 40
    /** 回弹/收回动画时长 */
    private const val SNAP_MS = 220L

    private const val TAG_BEHIND = "swipeBehind"

    /** 同一时间只允许一行露出按钮 */
    private var openListener: SwipeTouchListener? = null

    /**
     * Weak keys let discarded row views be collected along with their listeners; the value is weak
     * too, because each listener holds its row.
     */
    private val listeners = WeakHashMap<View, WeakReference<SwipeTouchListener>>()

    /**
     * snapClose clears openListener through unregister, so a second call finds nothing to close.
     */
    fun closeOpen() {
        openListener?.snapClose()
    }

    /**
     * openListener is set before prev is closed, so prev's unregister sees a different listener
     * and leaves l registered.
     */
    private fun registerOpen(l: SwipeTouchListener) {
        if (openListener == l) return
        val prev = openListener
        openListener = l
        prev?.snapClose()
    }

    private fun unregister(l: SwipeTouchListener) {
        if (openListener == l) openListener = null
    }

    /** 返回 true 表示点按应被吞掉（还有行开着，用户想关闭它而非点击下面的行） */
    private fun closeOther(l: SwipeTouchListener): Boolean {
        val prev = openListener
        // Uses an identity check: a press on the open row itself is not swallowed here, so that
        // row's own UP handling can close it.
        if (prev != null && prev !== l) {
            prev.snapClose()
            return true
        }
        return false
    }

    /** 复用行重新绑定前：丢弃旧 listener 并重置其状态，防止手势互相污染 */
    fun forget(touchView: View) {
        // Returns early if the view has no listener or its listener was already collected; the old
        // listener is reset so it no longer counts as open.
        val old = listeners.remove(touchView)?.get() ?: return
        unregister(old)
        old.open = false
        old.dragging = false
    }

    /** 把行接上左滑手势。删除动作仅通过 [behind] 的点按触发（无圈圈） */
    fun attach(touchView: View, foreground: View, behind: View?, onDelete: () -> Unit) {
        // forget runs first, so rebinding the same view replaces its listener instead of leaving a
        // stale one registered.
        forget(touchView)
        val l = SwipeTouchListener(touchView, foreground, behind, onDelete)
        listeners[touchView] = WeakReference(l)
        touchView.setOnTouchListener(l)
        // The click deletes only while open, and snapClose clears open at once, so a click during
        // the close animation does nothing.
        behind?.setOnClickListener { if (l.open) l.performDelete() }
    }

    /**
     * 包裹一个行视图：仅文字+底色的"删除"按钮，右对齐、底色染满高度。
     * 行背景被设为主题 bg 底色，替换掉其原有背景（如 ripple / selectableItemBackground）。
     */
    fun wrapRow(ctx: Context, row: View): FrameLayout {
        val p = ThemeColors.current(ctx)
        val wrap = FrameLayout(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        // The button stays INVISIBLE until a drag starts or the row snaps open; END gravity and
        // MATCH_PARENT height pin it to the row's right edge at full height.
        val behind = TextView(ctx).apply {
            text = "删除"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            isClickable = true
            setBackgroundColor(p.danger)
            visibility = View.INVISIBLE
            tag = TAG_BEHIND
            layoutParams = FrameLayout.LayoutParams(dp(ctx, BUTTON_DP), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END)
        }
        // The opaque row background hides the button whenever the row's translationX is 0.
        row.setBackgroundColor(p.bg)
        // The button is added first so the row draws on top of it.
        wrap.addView(behind)
        wrap.addView(row)
        return wrap
    }

    fun behindOf(wrap: View): View? = wrap.findViewWithTag<View>(TAG_BEHIND)

    /**
     * Truncates toward zero: 76 dp at density 1.5 gives 114 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    private class SwipeTouchListener(
        private val touchView: View,
        private val foreground: View,
        private val behind: View?,
        private val onDelete: () -> Unit
    ) : View.OnTouchListener {

        private val slop = ViewConfiguration.get(touchView.context).scaledTouchSlop
        // dragging is true from the first horizontal move past slop until UP or CANCEL; open is
        // true from snapOpen until snapClose or performDelete.
        var dragging = false
        var open = false
        private var downX = 0f
        private var downY = 0f
        private var dragStartTx = 0f
        private var dragStartX = 0f
        private var swallowed = false
        private val snapInterpolator = DecelerateInterpolator()

        // A null button, or one not yet laid out (width 0), falls back to BUTTON_DP.
        private fun buttonWidth(): Float =
            behind?.width?.takeIf { it > 0 }?.toFloat() ?: SwipeDelete.dp(touchView.context, BUTTON_DP).toFloat()

        /** 把原始手指位移映射到前景 translationX：超出按钮宽度后阻尼拉扯（类系统） */
        private fun dragMap(raw: Float, btnW: Float): Float {
            // raw < 0：向左拉（负）；raw >= 0：不允许向右拉，归零
            if (raw >= 0f) return 0f
            // Within the button width the finger is followed 1:1.
            if (raw >= -btnW) return raw
            // With btnW 200 and density 2, raw -300 gives over 30 and a result of -230; raw -600
            // gives over 120, which is capped at 80, for -280.
            val over = (-btnW - raw) * OVER_DAMPING
            val maxOver = SwipeDelete.dp(touchView.context, OVER_MAX_DP).toFloat()
            return -btnW - over.coerceAtMost(maxOver)
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stopping a running snap lets the drag start from the row's current position.
                    foreground.animate().cancel()
                    downX = event.rawX
                    downY = event.rawY
                    dragging = false
                    // Remembered so that UP can consume a tap whose only purpose was closing
                    // another row.
                    swallowed = SwipeDelete.closeOther(this)
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (!dragging) {
                        // dx must pass slop and exceed 1.2 times dy: dx -30 with dy 20 passes,
                        // since 30 > 24.
                        val horizontal = kotlin.math.abs(dx) > slop && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.2f
                        // A rightward swipe is ignored on a closed row, but on an open row it can
                        // drag the row shut.
                        if (!horizontal || (dx >= 0f && !open)) return false
                        dragging = true
                        // dx=0 起算，避免超过 slop 时的跳变
                        dragStartX = event.rawX
                        // Starting from the current translation lets a drag on an open row
                        // continue from -btnW.
                        dragStartTx = foreground.translationX
                        // Keeps the parent from taking over the gesture, for example as a scroll,
                        // once the drag is horizontal.
                        touchView.parent?.requestDisallowInterceptTouchEvent(true)
                        behind?.visibility = View.VISIBLE
                    }
                    // For an open row at -200, dragging 80 px right maps raw -120 to -120.
                    foreground.translationX = dragMap(dragStartTx + (event.rawX - dragStartX), buttonWidth())
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        dragging = false
                        touchView.parent?.requestDisallowInterceptTouchEvent(false)
                        val btnW = buttonWidth()
                        val tx = foreground.translationX
                        // With btnW 200 the threshold is -90; any release further left snaps open.
                        if (tx < -btnW * 0.45f) snapOpen() else snapClose()
                        return true
                    }
                    // 纯点按（未越过 slop）：
                    //  - 本行开着：自动合拢、吞掉（用户的意图是关闭，不是点下面的行）
                    //  - 按下时别的行开着：本次点按只用于关闭它，吞掉
                    val tx = foreground.translationX
                    val btnW = buttonWidth()
                    // Exact equality matches only the two resting positions; any other value means
                    // DOWN cancelled a snap midway.
                    val restingAtStart = tx == 0f || tx == -btnW
                    if (restingAtStart) {
                        if (open) {
                            snapClose()
                            return true
                        }
                        if (swallowed) {
                            swallowed = false
                            return true
                        }
                    } else {
                        // 卡片停在中间：超过 0.45 个按钮宽度回弹到打开，否则收回
                        if (tx < -btnW * 0.45f) snapOpen() else snapClose()
                        return true
                    }
                    // Returning false hands the event to the view's own touch handling.
                    return false
                }
                MotionEvent.ACTION_CANCEL -> {
                    val wasDragging = dragging
                    dragging = false
                    touchView.parent?.requestDisallowInterceptTouchEvent(false)
                    // Any displaced or open row is closed, so a cancelled gesture never leaves the
                    // row parked midway.
                    if (open || wasDragging || foreground.translationX != 0f) snapClose()
                    return wasDragging
                }
            }
            return false
        }

        fun snapOpen() {
            open = true
            // Registering closes whichever other row was open.
            SwipeDelete.registerOpen(this)
            behind?.visibility = View.VISIBLE
            foreground.animate().translationX(-buttonWidth())
                .setDuration(SNAP_MS)
                .setInterpolator(snapInterpolator)
                .start()
        }

        fun snapClose() {
            open = false
            SwipeDelete.unregister(this)
            foreground.animate().translationX(0f)
                .setDuration(SNAP_MS)
                .setInterpolator(snapInterpolator)
                .withEndAction {
                    // The button is hidden only if the row was not reopened while the animation
                    // ran.
                    if (!open) behind?.visibility = View.INVISIBLE
                }
                .start()
        }

        fun performDelete() {
            open = false
            SwipeDelete.unregister(this)
            // Resets without animation before onDelete, so the row view starts closed when it is
            // reused.
            foreground.translationX = 0f
            behind?.visibility = View.INVISIBLE
            onDelete()
        }
    }
}
