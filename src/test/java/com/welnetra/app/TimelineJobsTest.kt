package com.welnetra.app

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimelineJobsTest {
    private val ctx get() = TestSupport.ctx
    private val db by lazy { LocalDb(ctx) }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun search(a: MainActivity, q: String) = a.findViewById<EditText>(R.id.searchEdit).setText(q)
    private fun list(a: MainActivity) = a.findViewById<ListView>(R.id.timelineList)
    private fun row(a: MainActivity, i: Int = 0): View = list(a).let { it.adapter.getView(i, null, it) }
    private fun entries(a: MainActivity) = list(a).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) as Entry } }

    /** 左滑打开这一行，再点露出的「删除」。 */
    private fun swipeDelete(row: View) {
        val t = SystemClock.uptimeMillis()
        for ((act, x) in listOf(MotionEvent.ACTION_DOWN to 600f, MotionEvent.ACTION_MOVE to 500f,
                MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f))
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, act, x, 50f, 0))
        row.findViewById<View>(R.id.deleteBtn).performClick()
    }

    @Test fun launchSeedsOnceAndBottomNavOpensTabs() {
        val a = main()
        assertEquals(13, db.entryCount()); assertEquals(8, db.txCount())
        main()
        assertEquals(13, db.entryCount())
        a.findViewById<View>(R.id.tabLedger).performClick()
        assertEquals(LedgerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.tabMine).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        db.getAllTx().forEach { db.deleteTx(it.id) }
        db.getAllEntries("").forEach { db.deleteEntry(it.id) }
        val b = main()
        assertEquals(0, db.entryCount())
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.emptyText).visibility)
    }

    @Test fun timelineNewestFirstSearchStatsAndEmpty() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        db.upsertEntry(Entry(eventDate = "2031-01-01", title = "最新一条"), false)
        val a = ctl.pause().resume().get()
        val dates = entries(a).map { it.eventDate }
        assertEquals("最新一条", entries(a)[0].title)
        assertEquals(dates.sortedDescending(), dates)
        assertEquals("共 14 条记录 · ★ 1", text(a, R.id.statsText))
        search(a, "晨跑")
        assertEquals(listOf("开始晨跑"), entries(a).map { it.title })
        assertEquals("共 1 条记录 · ★ 0", text(a, R.id.statsText))
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyText).visibility)
        search(a, "没有这种字")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.emptyText).visibility)
        assertEquals("没有找到相关记录", text(a, R.id.emptyText))
    }

    @Test fun writeAndEditEntryAndLinkedIsReadOnly() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        a.findViewById<View>(R.id.fabAdd).performClick()
        val add = shadowOf(a).nextStartedActivity
        assertNull(add.getStringExtra(EntryEditActivity.EXTRA_ID))
        val e1 = Robolectric.buildActivity(EntryEditActivity::class.java, add).setup().get()
        e1.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("先写个标题吧", ShadowToast.getTextOfLatestToast())
        assertFalse(e1.isFinishing)
        e1.findViewById<EditText>(R.id.titleEdit).setText("第一次写")
        e1.findViewById<View>(R.id.saveButton).performClick()
        assertTrue(e1.isFinishing)
        assertEquals(14, db.entryCount())

        ctl.pause().resume()
        search(a, "第一次写")
        row(a).performClick()
        val edit = shadowOf(a).nextStartedActivity
        val id = entries(a)[0].id
        assertEquals(id, edit.getStringExtra(EntryEditActivity.EXTRA_ID))
        val e2 = Robolectric.buildActivity(EntryEditActivity::class.java, edit).setup().get()
        e2.findViewById<EditText>(R.id.titleEdit).setText("改过了")
        e2.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("改过了", db.entryById(id)!!.title)
        assertEquals(14, db.entryCount())

        val linked = db.getAllEntries("").first { it.txId != null }
        val e3 = Robolectric.buildActivity(EntryEditActivity::class.java,
            Intent(ctx, EntryEditActivity::class.java).putExtra(EntryEditActivity.EXTRA_ID, linked.id)).setup().get()
        assertEquals(View.GONE, e3.findViewById<View>(R.id.saveButton).visibility)
        assertFalse(e3.findViewById<View>(R.id.titleEdit).isEnabled)
        assertFalse(e3.findViewById<View>(R.id.starSwitch).isEnabled)
    }

    @Test fun starFromList() {
        val a = main()
        search(a, "开始使用")
        val e = entries(a)[0]
        row(a).findViewById<View>(R.id.starText).performClick()
        assertTrue(db.entryById(e.id)!!.starred)
        assertEquals("★", (row(a).findViewById<TextView>(R.id.starText)).text.toString())
    }

    @Test fun swipeDeleteUndoCommitAndLinkedTx() {
        val a = main()
        val bar = a.findViewById<View>(R.id.undoBar)
        search(a, "晨跑")
        val e = entries(a)[0]
        swipeDelete(row(a))
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(0, entries(a).size)
        a.findViewById<View>(R.id.undoButton).performClick()
        assertEquals(View.GONE, bar.visibility)
        assertEquals(listOf(e.id), entries(a).map { it.id })
        swipeDelete(row(a))
        assertTrue(db.entryById(e.id) != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(db.entryById(e.id))
        assertEquals(View.GONE, bar.visibility)

        search(a, "食堂午餐")
        val l = entries(a)[0]
        swipeDelete(row(a))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertNull(db.txById(l.txId!!))
        assertNull(db.entryById(l.id))
        assertEquals(7, db.txCount())

        search(a, "")
        val dropped = java.lang.ref.WeakReference(row(a))
        repeat(20) { if (dropped.get() != null) { System.gc(); Thread.sleep(20) } }
        assertNull("a discarded row is freed", dropped.get())
    }

    @Test fun signInPromptOnceAndRegisterOpensLogin() {
        val s = TestSupport.startServer()
        try {
            val a = main()
            val d = ShadowAlertDialog.getLatestAlertDialog()
            assertTrue(d.isShowing)
            d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, i.component!!.className)
            assertTrue(i.getBooleanExtra(LoginActivity.EXTRA_START_REGISTER, false))
            TestSupport.idleUntil("sync") { a.findViewById<View>(R.id.statusText).visibility == View.GONE }
            ShadowAlertDialog.reset()
            val b = main()
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
            TestSupport.idleUntil("sync") { b.findViewById<View>(R.id.statusText).visibility == View.GONE }
        } finally { s.stop() }
    }
}
