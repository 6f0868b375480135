/*
 * Keeps at most one pending action as a commit and undo callback pair shown in a bar. fire is the
 * single exit: it cancels the timer, clears both callbacks, hides the bar and runs one of them.
 */
package com.welnetra.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 临时撤销条：亮出一条待定动作，点“撤销”还原，留 5s 窗口后自动**提交**（执行 onCommit）。
 * 任一时刻只容一条待定动作（再来一次先提交上一条）。宿主 Activity 的布局里须有
 * undoBar、undoText 和 undoButton。
 */
class UndoBarController(activity: Activity) {
    private val bar: LinearLayout = activity.findViewById(R.id.undoBar)
    private val text: TextView = activity.findViewById(R.id.undoText)
    private val button: Button = activity.findViewById(R.id.undoButton)
    private val handler = Handler(Looper.getMainLooper())

    private var pendingCommit: (() -> Unit)? = null
    private var pendingUndo: (() -> Unit)? = null
    /**
     * The Runnable is kept as a field so removeCallbacks can cancel this same instance.
     */
    private val commitRunnable = Runnable { fire(true) }

    init {
        button.setOnClickListener { fire(false) }
    }

    val isShowing: Boolean get() = pendingCommit != null

    /** 亮出一条待定动作。同一时刻只容一条——再来一次先把上一条 flush 掉（提交）。 */
    fun show(message: String, onCommit: () -> Unit, onUndo: () -> Unit) {
        if (pendingCommit != null) fire(true)
        pendingCommit = onCommit
        pendingUndo = onUndo
        text.text = message
        bar.visibility = View.VISIBLE
        handler.postDelayed(commitRunnable, 5000)
    }

    /** 有待定动作时立即结算：commit=true 提交，false 还原。 */
    fun dismiss(commit: Boolean) {
        if (pendingCommit != null) fire(commit)
    }

    private fun fire(commit: Boolean) {
        // The timer is cancelled first, so a manual undo or dismiss is not followed by a late
        // commit.
        handler.removeCallbacks(commitRunnable)
        val op = pendingCommit
        val undo = pendingUndo
        // Both fields are cleared before a callback runs, so a callback that calls show again
        // starts from an empty state and the old action cannot run twice.
        pendingCommit = null
        pendingUndo = null
        bar.visibility = View.GONE
        if (commit) op?.invoke() else undo?.invoke()
    }
}
