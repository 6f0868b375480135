/*
 * Lets the user create a transaction or edit an existing one, then save or delete it through
 * Store. onCreate binds the views. When the intent carries an id, it loads that Tx, fills the form
 * from it and shows the delete button; otherwise the date defaults to today. currentType and
 * currentCategory hold the selection: switchType resets the category to the new type's first one,
 * and updateTypeButtons and rebuildCategoryChips repaint from that state. save checks the amount,
 * writes the form into the edited Tx or a new one, and finishes once Store's callback runs.
 */
package com.welnetra.app

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar

class TxEditActivity : Activity() {

    private lateinit var db: LocalDb
    private lateinit var amountEdit: EditText
    private lateinit var btnExpense: Button
    private lateinit var btnIncome: Button
    private lateinit var categoryGrid: GridLayout
    private lateinit var accountSpinner: Spinner
    private lateinit var dateEdit: EditText
    private lateinit var noteEdit: EditText
    private lateinit var deleteButton: Button

    /** null = 新增；非 null = 编辑这条 */
    private var editing: Tx? = null
    /**
     * These defaults describe a new expense; onCreate overwrites both from the Tx being edited.
     */
    private var currentType: String = Tx.TYPE_EXPENSE
    private var currentCategory: String = Tx.EXPENSE_CATEGORIES[0]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tx_edit)
        ThemeColors.apply(this)
        db = LocalDb(this)

        amountEdit = findViewById(R.id.amountEdit)
        btnExpense = findViewById(R.id.btnTypeExpense)
        btnIncome = findViewById(R.id.btnTypeIncome)
        categoryGrid = findViewById(R.id.categoryGrid)
        accountSpinner = findViewById(R.id.accountSpinner)
        dateEdit = findViewById(R.id.dateEdit)
        noteEdit = findViewById(R.id.noteEdit)
        deleteButton = findViewById(R.id.deleteButton)

        accountSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, Tx.ACCOUNTS
        )

        // 带着 id 进来 = 编辑那笔；没有 = 新增
        val existingId = intent.getStringExtra(EXTRA_ID)
        editing = existingId?.let { db.txById(it) }

        // The property is copied into a local val so the null check smart-casts it.
        val t = editing
        if (t != null) {
            findViewById<TextView>(R.id.txEditTitle).text = "编辑这笔账"
            amountEdit.setText(Tx.fmt(t.amountCents))
            currentType = t.type
            currentCategory = t.category
            dateEdit.setText(t.txDate)
            noteEdit.setText(t.note)
            // indexOf gives -1 for an account not listed in Tx.ACCOUNTS, and the spinner then
            // keeps its first item.
            Tx.ACCOUNTS.indexOf(t.account).let { if (it >= 0) accountSpinner.setSelection(it) }
            deleteButton.visibility = View.VISIBLE
        } else {
            dateEdit.setText(Entry.today())
        }

        btnExpense.setOnClickListener { switchType(Tx.TYPE_EXPENSE) }
        btnIncome.setOnClickListener { switchType(Tx.TYPE_INCOME) }
        dateEdit.setOnClickListener { pickDate() }
        findViewById<Button>(R.id.saveButton).setOnClickListener { save() }
        deleteButton.setOnClickListener { delete() }

        // Listeners repaint only on change, so the buttons and chips are painted once here after
        // the state has been filled in.
        updateTypeButtons()
        rebuildCategoryChips()
    }

    private fun switchType(type: String) {
        // Tapping the type that is already selected is ignored, so the chosen category is not
        // reset.
        if (currentType == type) return
        currentType = type
        // The old category belongs to the other type's list, so selection moves to the first
        // category of the new type.
        currentCategory = Tx.categoriesFor(type)[0]
        updateTypeButtons()
        rebuildCategoryChips()
    }

    private fun updateTypeButtons() {
        styleTypeButton(btnExpense, currentType == Tx.TYPE_EXPENSE)
        styleTypeButton(btnIncome, currentType == Tx.TYPE_INCOME)
    }

    private fun styleTypeButton(btn: Button, selected: Boolean) {
        // The palette is read on each call, so the buttons follow the current theme.
        val p = ThemeColors.current(this)
        if (selected) {
            btn.setBackgroundResource(R.drawable.chip_on)
            ThemeColors.shapeColor(btn, p.accent)
            btn.setTextColor(android.graphics.Color.WHITE)
        } else {
            btn.setBackgroundResource(R.drawable.chip_off)
            ThemeColors.shapeColor(btn, p.surfaceAlt)
            btn.setTextColor(p.ink)
        }
    }

    /** 动态重建分类 chip 网格——4 列，按当前类型列出 */
    private fun rebuildCategoryChips() {
        // The whole grid is rebuilt on every selection; removing the old views first keeps chips
        // from piling up.
        categoryGrid.removeAllViews()
        val cats = Tx.categoriesFor(currentType)
        val d = resources.displayMetrics.density
        // A 4dp margin is converted to pixels, e.g. density 2.75 gives 11px.
        val m = (4 * d).toInt()
        cats.forEachIndexed { i, cat ->
            val chip = TextView(this).apply {
                text = cat
                textSize = 14f
                gravity = Gravity.CENTER
                val on = cat == currentCategory
                setBackgroundResource(if (on) R.drawable.chip_on else R.drawable.chip_off)
                val p = ThemeColors.current(this@TxEditActivity)
                ThemeColors.shapeColor(this, if (on) p.accent else p.surfaceAlt)
                setTextColor(if (on) android.graphics.Color.WHITE else p.ink)
            }
            val lp = GridLayout.LayoutParams().apply {
                // Width 0 with column weight 1f makes the four columns share the grid width
                // evenly.
                width = 0
                height = (44 * d).toInt()
                // Index maps to column i % 4 and row i / 4, e.g. index 5 goes to column 1, row 1.
                columnSpec = GridLayout.spec(i % 4, 1f)
                rowSpec = GridLayout.spec(i / 4)
                setMargins(m, m, m, m)
            }
            chip.layoutParams = lp
            // Clicking records the chip and rebuilds the grid so the highlight moves to it.
            chip.setOnClickListener { currentCategory = cat; rebuildCategoryChips() }
            categoryGrid.addView(chip)
        }
    }

    private fun pickDate() {
        // The text is expected as year-month-day joined by "-"; any other shape leaves the
        // calendar at now.
        val parts = dateEdit.text.toString().split("-")
        val cal = Calendar.getInstance().apply {
            if (parts.size == 3) {
                set(Calendar.YEAR, parts[0].toIntOrNull() ?: get(Calendar.YEAR))
                // Calendar months are zero-based, so a typed month 3 is set as 2.
                parts[1].toIntOrNull()?.let { set(Calendar.MONTH, it - 1) }
                set(Calendar.DAY_OF_MONTH, parts[2].toIntOrNull() ?: get(Calendar.DAY_OF_MONTH))
            }
        }
        DatePickerDialog(
            this,
            { _, y, m, d -> dateEdit.setText(String.format("%04d-%02d-%02d", y, m + 1, d)) },
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun save() {
        val amount = Tx.parseToCents(amountEdit.text.toString())
        // Both unparsable text (null) and zero or negative amounts are rejected, and the screen
        // stays open.
        if (amount == null || amount <= 0L) {
            Toast.makeText(this, "先填一个大于 0 的金额吧", Toast.LENGTH_SHORT).show()
            return
        }
        // When editing, the loaded Tx is changed in place, so its identity is kept; a new entry
        // starts from Tx() defaults.
        val t = (editing ?: Tx()).apply {
            // A blank date field falls back to today.
            txDate = dateEdit.text.toString().trim().ifEmpty { Entry.today() }
            type = currentType
            amountCents = amount
            category = currentCategory
            // With no spinner selection, the second entry of Tx.ACCOUNTS is used.
            account = accountSpinner.selectedItem?.toString() ?: Tx.ACCOUNTS[1]
            note = noteEdit.text.toString().trim()
            updatedAt = Entry.nowIso()
        }
        // cloudOk is true, false or null, and each value gets its own toast; the activity closes
        // in all three cases.
        Store.saveTx(this, db, t) { cloudOk ->
            Haptics.success(this)
            val toast = when (cloudOk) {
                true -> "记好了，已同步云端"
                false -> "记好了（云端没连上，已存本地）"
                null -> "记好了"
            }
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun delete() {
        // Only an edited Tx can be deleted; for a new entry the button stays hidden and this guard
        // returns.
        val t = editing ?: return
        Haptics.emphasize(this)
        // The screen closes only when Store's callback runs.
        Store.deleteTx(this, db, t) {
            finish()
        }
    }

    companion object {
        const val EXTRA_ID = "extra_tx_id"
    }
}
