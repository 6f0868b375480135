/*
 * Shows the auto-logged records from LocalDb as a plain text list. onCreate wires the views and
 * the clear button. render rebuilds the whole adapter from getAutoLogs on each call, so clearing
 * has to be followed by render to refresh the screen.
 */
package com.welnetra.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

class AutoLogActivity : Activity() {
    private lateinit var db: LocalDb
    private lateinit var listView: ListView
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_log)
        ThemeColors.apply(this)
        db = LocalDb(this)

        listView = findViewById(R.id.logList)
        emptyText = findViewById(R.id.logEmpty)

        findViewById<Button>(R.id.btnClearLog).setOnClickListener {
            db.clearAutoLogs()
            render()
        }

        render()
    }

    private fun render() {
        val logs = db.getAutoLogs()
        emptyText.visibility = if (logs.isEmpty()) View.VISIBLE else View.GONE

        val lines = logs.map { log ->
            val src = when {
                // The import kind is checked first, so an imported record is labelled as a file
                // import whatever its appPackage holds.
                log.kind == "import" -> "导入文件"
                log.appPackage == PayParser.PKG_WECHAT -> "微信通知"
                log.appPackage == PayParser.PKG_ALIPAY -> "支付宝通知"
                else -> "通知"
            }
            // take(16) of a YYYY-MM-DDTHH:MM:SS value keeps YYYY-MM-DDTHH:MM, and the T then
            // becomes a space. Blank parts are filtered out before joining, so no stray separator
            // appears.
            listOf(
                log.createdAt.take(16).replace("T", " "),
                src,
                log.title
            ).filter { it.isNotBlank() }.joinToString(" · ") + "\n" + log.body
        }

        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }
}
