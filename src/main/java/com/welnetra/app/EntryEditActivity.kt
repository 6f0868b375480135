/*
 * Creates a new entry or edits an existing one, depending on whether an id arrives in the EXTRA_ID
 * extra. onCreate binds the views, loads the entry into editing and fills the form. If that entry
 * has a txId, every input is locked and delete removes the linked transaction instead. save()
 * validates the title, copies the form into editing (or a fresh Entry) and hands it to
 * Store.saveEntry, whose callback shows a toast and closes the screen. Delete goes through Store
 * as well and also finishes on completion.
 */
package com.welnetra.app

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar

/** 新建 / 编辑一条记录。传 EXTRA_ID 进来就是编辑，不传就是新建。 */
class EntryEditActivity : Activity() {

    private lateinit var db: LocalDb
    private lateinit var dateEdit: EditText
    private lateinit var titleEdit: EditText
    private lateinit var bodyEdit: EditText
    private lateinit var categorySpinner: Spinner
    private lateinit var starSwitch: Switch
    private lateinit var starLabel: TextView
    private lateinit var saveButton: Button
    private lateinit var deleteButton: Button
    /**
     * The loaded entry, or null for a new one. save() writes into this same object, and delete
     * reads it.
     */
    private var editing: Entry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry_edit)
        ThemeColors.apply(this)
        db = LocalDb(this)

        dateEdit = findViewById(R.id.dateEdit)
        titleEdit = findViewById(R.id.titleEdit)
        bodyEdit = findViewById(R.id.bodyEdit)
        categorySpinner = findViewById(R.id.categorySpinner)
        starSwitch = findViewById(R.id.starSwitch)
        starLabel = findViewById(R.id.starLabel)
        SwitchTint.apply(starSwitch)
        starSwitch.setOnCheckedChangeListener { _, _ -> refreshStarLabel() }
        saveButton = findViewById(R.id.saveButton)
        deleteButton = findViewById(R.id.deleteButton)

        categorySpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, Entry.CATEGORIES
        )

        val id = intent.getStringExtra(EXTRA_ID)
        // An id that matches no stored entry leaves this null, so the screen opens in new-entry
        // mode.
        editing = if (id != null) db.entryById(id) else null
        val entry = editing

        if (entry != null) {
            findViewById<TextView>(R.id.editTitle).text = "编辑记录"
            dateEdit.setText(entry.eventDate)
            titleEdit.setText(entry.title)
            bodyEdit.setText(entry.body)
            val idx = Entry.CATEGORIES.indexOf(entry.category)
            // indexOf gives -1 for a category missing from CATEGORIES. The spinner then keeps its
            // default item, and saving writes that item back.
            if (idx >= 0) categorySpinner.setSelection(idx)
            starSwitch.isChecked = entry.starred
            deleteButton.visibility = View.VISIBLE
            if (entry.txId != null) {
                // 同步自记账的一笔：这里不能改，删除会连同这条记录一起
                findViewById<TextView>(R.id.linkedHint).visibility = View.VISIBLE
                listOf(dateEdit, titleEdit, bodyEdit).forEach { it.isEnabled = false }
                categorySpinner.isEnabled = false
                starSwitch.isEnabled = false
                saveButton.visibility = View.GONE
                deleteButton.text = "删除这笔账（连同这条记录）"
                deleteButton.visibility = View.VISIBLE
                findViewById<Button>(R.id.btnQuickTx).visibility = View.GONE
            }
        } else {
            dateEdit.setText(Entry.today())
        }
        // Called directly because a new entry never toggles the switch, so the listener never sets
        // the initial color.
        refreshStarLabel()

        dateEdit.setOnClickListener { pickDate() }
        saveButton.setOnClickListener { save() }
        findViewById<Button>(R.id.btnQuickTx).setOnClickListener {
            startActivity(Intent(this, TxEditActivity::class.java))
        }
        deleteButton.setOnClickListener {
            Haptics.emphasize(this)
            // Does nothing when there is no loaded entry.
            val e = editing ?: return@setOnClickListener
            // If txId points to a transaction that no longer exists, tx is null and only the entry
            // is deleted.
            val tx = e.txId?.let { db.txById(it) }
            if (tx != null) Store.deleteTx(this, db, tx) { finish() }
            else Store.deleteEntry(this, db, e) { finish() }
        }
    }

    private fun refreshStarLabel() {
        val p = ThemeColors.current(this)
        starLabel.setTextColor(if (starSwitch.isChecked) p.accentDark else p.inkSoft)
    }

    private fun pickDate() {
        // The text is read as year-month-day. A part that is not an integer is skipped, so the
        // calendar keeps the current value for it. Text months are 1-based and Calendar months are
        // 0-based, hence the -1 here and the +1 in the listener.
        val parts = dateEdit.text.toString().split("-")
        val cal = Calendar.getInstance()
        if (parts.size == 3) {
            parts[0].toIntOrNull()?.let { cal.set(Calendar.YEAR, it) }
            parts[1].toIntOrNull()?.let { cal.set(Calendar.MONTH, it - 1) }
            parts[2].toIntOrNull()?.let { cal.set(Calendar.DAY_OF_MONTH, it) }
        }
        // Month and day are padded to two digits: month index 2 and day 5 become "-03-05" after
        // the year.
        DatePickerDialog(this, { _, y, m, d ->
            dateEdit.setText(String.format("%04d-%02d-%02d", y, m + 1, d))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun save() {
        val title = titleEdit.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(this, "先写个标题吧", Toast.LENGTH_SHORT).show()
            return
        }
        // Reusing editing makes an edit update the same record instead of adding a new one.
        val entry = editing ?: Entry()
        val date = dateEdit.text.toString().trim()
        // An empty date field falls back to today.
        entry.eventDate = if (date.isEmpty()) Entry.today() else date
        entry.title = title
        entry.body = bodyEdit.text.toString().trim()
        // If the spinner has no selection, the second category is used.
        entry.category = categorySpinner.selectedItem?.toString() ?: Entry.CATEGORIES[1]
        entry.starred = starSwitch.isChecked
        entry.updatedAt = Entry.nowIso()
        // ok has three states (true, false or null), and each picks its own message. Every case
        // finishes the activity.
        Store.saveEntry(this, db, entry) { ok ->
            Haptics.success(this)
            val msg = when (ok) {
                true -> "已保存并同步到云端"
                false -> "已保存到本地（云端没连上）"
                null -> "已保存"
            }
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        const val EXTRA_ID = "extra_entry_id"
    }
}
