/*
 * Shows the entry timeline with search. render queries entries matching the trimmed search text,
 * drops any id waiting in stagedIds, and fills the adapter and the count line. A swipe-delete
 * hides the entry at once and shows an undo bar. Committing the bar deletes the entry, together
 * with its linked transaction when one exists, while undo only un-hides it. Each resume re-themes
 * the page, renders, syncs from the cloud when allowed, and lets UpdateChecker run.
 */
package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

/**
 * 记录页（启动页）：时间线列表 + 搜索。
 *
 * - 首次启动注入一次示例库（LocalDb.seedIfEmpty）。
 * - 左滑删除走「延迟删除 + 撤销」；关联记账的记录连同那笔账一起删（Store.deleteTx）。
 * - 回到本页时从云端同步一次，并按 6 小时节流检查更新。
 */
class MainActivity : Activity() {
    private lateinit var db: LocalDb
    private lateinit var adapter: EntryListAdapter
    private lateinit var searchEdit: EditText
    private lateinit var statsText: TextView
    private lateinit var emptyText: TextView
    private lateinit var statusText: TextView
    private lateinit var undoBar: UndoBarController
    /**
     * Holds the ids of entries whose deletion is waiting on the undo bar. render hides them from
     * the list and from the counts.
     */
    private val stagedIds = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ThemeColors.apply(this)
        db = LocalDb(this)
        // Runs before the first render, so the list never starts out empty on a fresh database.
        db.seedIfEmpty()

        searchEdit = findViewById(R.id.searchEdit)
        statsText = findViewById(R.id.statsText)
        emptyText = findViewById(R.id.emptyText)
        statusText = findViewById(R.id.statusText)
        undoBar = UndoBarController(this)

        adapter = EntryListAdapter(layoutInflater,
            onStarToggle = { e ->
                Haptics.tap(this)
                Store.saveEntry(this, db, e.copy(starred = !e.starred, updatedAt = Entry.nowIso())) { render() }
            },
            onSwipeDelete = { e -> stageDelete(e) },
            onItemClick = { e ->
                startActivity(Intent(this, EntryEditActivity::class.java).putExtra(EntryEditActivity.EXTRA_ID, e.id))
            })
        val list = findViewById<ListView>(R.id.timelineList)
        list.adapter = adapter
        // 新建的行按当前主题刷色（ThemeColors.apply 只覆盖当时已有的视图）。
        list.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { ThemeColors.applyTree(child, ThemeColors.current(this@MainActivity)) }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        // 滚动时收起左滑露出的「删除」钮。
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            // Any change of scroll state closes an open swipe row.
            override fun onScrollStateChanged(view: AbsListView, state: Int) { SwipeDelete.closeOpen() }
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {}
        })

        searchEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every text change re-runs the database query with the new search text.
            override fun afterTextChanged(s: Editable?) { render() }
        })
        findViewById<View>(R.id.fabAdd).setOnClickListener {
            Haptics.tap(this, it)
            startActivity(Intent(this, EntryEditActivity::class.java))
        }
        BottomNav.setup(this, BottomNav.TAB_TIMELINE)
        maybePromptSignIn()
    }

    override fun onResume() {
        super.onResume()
        ThemeColors.apply(this)
        render()
        sync()
        UpdateChecker.maybeAutoCheck(this)
        UpdateChecker.onHostResume(this)
    }

    override fun onDestroy() {
        // The isInitialized check keeps onDestroy from throwing if undoBar was never assigned.
        if (::undoBar.isInitialized) undoBar.dismiss(true)
        super.onDestroy()
    }

    private fun sync() {
        // Without sync permission, the status line shows only the v2 notice, or is hidden when
        // that notice does not apply.
        if (!Store.cloudSyncAllowed(this)) {
            showStatus(if (Config.cloudNeedsV2(this)) "云端还没升级到 v2，当前仅本地保存" else "")
            return
        }
        showStatus("正在同步…")
        Store.syncFromCloud(this, db) { err ->
            showStatus(when {
                Config.cloudNeedsV2(this) -> "云端还没升级到 v2，当前仅本地保存"
                err != null -> "同步失败，已显示本地数据"
                else -> ""
            })
            render()
        }
    }

    /** 空串收起状态行。 */
    private fun showStatus(text: String) {
        statusText.text = text
        statusText.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun render() {
        val query = searchEdit.text.toString().trim()
        val all = db.getAllEntries(query).filter { it.id !in stagedIds }
        adapter.submit(all)
        statsText.text = "共 ${all.size} 条记录 · ★ ${all.count { it.starred }}"
        // The empty-state wording separates having no records at all from a search with no hits.
        emptyText.text = if (query.isEmpty()) "还没有记录，点右下角写下第一条吧" else "没有找到相关记录"
        emptyText.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    /** 延迟删除：先隐藏，撤销条提交后才真正删除。 */
    private fun stageDelete(e: Entry) {
        Haptics.emphasize(this)
        // The id has to be staged before render so the row disappears immediately.
        stagedIds.add(e.id)
        render()
        undoBar.show("已删除「${e.title}」", {
            // Commit path: the id is removed from stagedIds. An entry whose txId still resolves to
            // a transaction is removed through deleteTx, and any other entry through deleteEntry,
            // with a render after either.
            stagedIds.remove(e.id)
            // 关联记账的记录：连同那笔账一起删。
            val tx = e.txId?.let { db.txById(it) }
            if (tx != null) Store.deleteTx(this, db, tx) { render() }
            else Store.deleteEntry(this, db, e) { render() }
        }, {
            // Undo path: nothing is deleted, and un-staging the id brings the entry back on the
            // next render.
            Haptics.tap(this)
            stagedIds.remove(e.id)
            render()
        })
    }

    /** 云端已配置但还没登录：只提示一次登录 / 注册。 */
    private fun maybePromptSignIn() {
        // The prompt shows only when the cloud is configured, nobody is logged in and the flag is
        // not yet set. The flag is set before the dialog appears, so any button, or none, uses up
        // the one prompt.
        if (!Config.isCloudConfigured(this) || Auth.isLoggedIn(this) || Config.authPromptShown(this)) return
        Config.setAuthPromptShown(this)
        AlertDialog.Builder(this)
            .setTitle("登录后可以云端同步")
            .setMessage("登录或注册一个账号，记录和账目就能在云端备份、换手机也不丢。不登录也能只在本机使用。")
            .setPositiveButton("登录") { _, _ -> startActivity(Intent(this, LoginActivity::class.java)) }
            .setNeutralButton("注册") { _, _ ->
                startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_START_REGISTER, true))
            }
            .setNegativeButton("先不用") { _, _ ->
                Toast.makeText(this, "好的，之后可以在「我的」里登录", Toast.LENGTH_SHORT).show()
            }
            .show()
    }
}
