package com.welnetra.app

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TxEditJobsTest {
    private val db by lazy { LocalDb(TestSupport.ctx) }

    private fun open(id: String? = null) = Robolectric.buildActivity(TxEditActivity::class.java,
        Intent(TestSupport.ctx, TxEditActivity::class.java).putExtra(TxEditActivity.EXTRA_ID, id)).setup().get()
    private fun chips(a: TxEditActivity) = a.findViewById<GridLayout>(R.id.categoryGrid)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }
    private fun chosen(a: TxEditActivity) = chips(a).single { it.currentTextColor == Color.WHITE }.text.toString()
    private fun save(a: TxEditActivity, amount: String) {
        a.findViewById<EditText>(R.id.amountEdit).setText(amount)
        a.findViewById<View>(R.id.saveButton).performClick()
    }

    @Test fun amountMustBePositive() {
        val a = open()
        for (amt in listOf("", "0")) {
            ShadowToast.reset()
            save(a, amt)
            assertEquals("先填一个大于 0 的金额吧", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(a.isFinishing)
        assertEquals(0, db.txCount())
    }

    @Test fun bookEditDeleteKeepsLinkedEntryInStep() {
        val a = open()
        chips(a)[2].performClick()
        assertEquals("购物", chosen(a))
        a.findViewById<View>(R.id.btnTypeExpense).performClick()
        assertEquals("购物", chosen(a))
        a.findViewById<View>(R.id.btnTypeIncome).performClick()
        assertEquals(Tx.INCOME_CATEGORIES, chips(a).map { it.text.toString() })
        assertEquals("工资", chosen(a))
        a.findViewById<EditText>(R.id.noteEdit).setText("发工资")
        save(a, "12.5")
        assertTrue(a.isFinishing)
        val tx = db.getAllTx().single()
        assertEquals(1250L, tx.amountCents); assertEquals("income", tx.type); assertEquals("工资", tx.category)
        val e = db.entryByTxId(tx.id)!!
        assertEquals("记账·工资 ¥12.50", e.title)
        assertTrue(e.body.contains("发工资"))

        val b = open(tx.id)
        assertEquals("12.50", b.findViewById<EditText>(R.id.amountEdit).text.toString())
        save(b, "30")
        assertEquals(3000L, db.txById(tx.id)!!.amountCents)
        assertEquals(1, db.txCount()); assertEquals(1, db.entryCount())
        assertEquals(e.id, db.entryByTxId(tx.id)!!.id)
        assertEquals("记账·工资 ¥30", db.entryByTxId(tx.id)!!.title)

        val c = open(tx.id)
        c.findViewById<View>(R.id.deleteButton).performClick()
        assertTrue(c.isFinishing)
        assertNull(db.txById(tx.id))
        assertEquals(0, db.entryCount())
    }
}
