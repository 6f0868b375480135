/*
 * Runs the admin screen, where the cloud address and key are edited, tested and saved, the v2
 * status is shown, and the admin password is changed. onCreate fills the fields from Config, wires
 * the three buttons, and then shows the account/password gate. The page root is made visible only
 * when the gate's verify succeeds; any other outcome finishes the activity. Saving and testing
 * both write the current inputs through Config first. Every path that can change the config or the
 * v2 flag ends by calling refreshV2Status, so the status text matches the stored state.
 */
package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 管理员：填云端地址/key、测试连接、查看云端 v2 状态、改管理员密码。
 * 打开要过管理员账号密码（AdminGate，可在页内改密码）。
 */
class AdminActivity : Activity() {

    /**
     * These are bound in onCreate before any listener or refreshV2Status can run, because each of
     * them reads these fields.
     */
    private lateinit var urlEdit: EditText
    private lateinit var keyEdit: EditText
    private lateinit var v2Status: TextView
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)
        ThemeColors.apply(this)
        root = findViewById(R.id.adminRoot)
        urlEdit = findViewById(R.id.adminUrlEdit)
        keyEdit = findViewById(R.id.adminKeyEdit)
        v2Status = findViewById(R.id.adminV2Status)

        urlEdit.setText(Config.supabaseUrl(this))
        keyEdit.setText(Config.supabaseAnonKey(this))
        // The status is shown from the stored config before the user has done anything.
        refreshV2Status()

        findViewById<Button>(R.id.btnAdminSaveConfig).setOnClickListener {
            Haptics.tap(this, it)
            Config.save(this, urlEdit.text.toString(), keyEdit.text.toString())
            // 配置一旦变动，之前的探测结果作废：清掉探测记录并重置 v2 标记
            SupabaseClient.resetProbes()
            // With the flag cleared, a configured cloud falls to the "upgraded or not yet probed"
            // text until a new test runs.
            Config.setCloudNeedsV2(this, false)
            refreshV2Status()
            Toast.makeText(this, "云端配置已保存", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnAdminTest).setOnClickListener {
            // 测试前先按当前输入保存一次，免得没点"保存配置"就测
            Config.save(this, urlEdit.text.toString(), keyEdit.text.toString())
            // This check runs after the save, so it judges the values just typed and not the old
            // stored ones.
            if (!Config.isCloudConfigured(this)) {
                Toast.makeText(this, "先把地址和 key 填好再测试", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The "ok" result is ignored. Only the error matters: it is null on success, and on
            // failure its message is shown to the user.
            Async.ioThen({ SupabaseClient.testConnection(this); "ok" }) { _, e ->
                Toast.makeText(this,
                    if (e == null) "连接成功，云端通了 ✓" else "连接失败：${e.message}",
                    Toast.LENGTH_LONG).show()
                // The flag is read again after the test, so any change made while the connection
                // was probed shows up here.
                refreshV2Status()
            }
        }
        findViewById<Button>(R.id.btnChangeAdminPw).setOnClickListener {
            Haptics.tap(this, it)
            changeAdminPassword()
        }

        // The gate comes last, after the listeners are set. Until it passes, the root is not made
        // visible.
        showGate()
    }

    /** 管理员账号密码验证；不通过就关掉页面 */
    private fun showGate() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val acc = EditText(this).apply { hint = "管理员账号"; inputType = android.text.InputType.TYPE_CLASS_TEXT }
        val pw = EditText(this).apply { hint = "管理员密码"; inputType =
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
        box.addView(acc); box.addView(pw)
        // Because the dialog can't be cancelled, back or an outside tap can't close it; only "取消"
        // or "进入" decides, and both failure paths call finish.
        AlertDialog.Builder(this).setTitle("管理员验证")
            .setMessage("这里能改云端配置，先输管理员账号和密码。")
            .setView(box).setCancelable(false)
            .setNegativeButton("取消") { _, _ -> finish() }
            .setPositiveButton("进入") { _, _ ->
                if (AdminGate.verify(this, acc.text.toString(), pw.text.toString()))
                    root.visibility = View.VISIBLE
                else { Toast.makeText(this, "账号或密码不对", Toast.LENGTH_SHORT).show(); finish() }
            }.show()
    }

    /** 改管理员密码：须先输对当前密码，再设新密码（存哈希） */
    private fun changeAdminPassword() {
        val cur = findViewById<EditText>(R.id.adminPwCurrent).text.toString()
        val new = findViewById<EditText>(R.id.adminPwNew).text.toString()
        // The fixed ACCOUNT is passed, so only the current password is checked here.
        if (!AdminGate.verify(this, AdminGate.ACCOUNT, cur)) {
            Toast.makeText(this, "当前管理员密码不对", Toast.LENGTH_SHORT).show(); return
        }
        // Length counts characters, so "abc12" (5) is rejected and "abc123" is accepted.
        if (new.length < 6) { Toast.makeText(this, "新密码至少 6 位", Toast.LENGTH_SHORT).show(); return }
        AdminGate.changePassword(this, new)
        Haptics.success(this)
        Toast.makeText(this, "管理员密码已修改，下次进管理员页用新密码", Toast.LENGTH_LONG).show()
    }

    private fun refreshV2Status() {
        // The branch order matters: without a URL and key, the needs-v2 flag is never consulted.
        v2Status.text = when {
            !Config.isCloudConfigured(this) ->
                "云端状态：还没配置云端地址与 anon key，当前仅本地保存。"
            Config.cloudNeedsV2(this) ->
                "云端状态：还没升级到 v2，当前仅本地保存。" +
                "升级方法：在 Supabase 控制台 SQL Editor 里整段粘贴运行 supabase-setup-v2.sql 一次即可。"
            else ->
                "云端状态：已升级到 v2（多用户隔离生效中），或尚未探明——点一次「测试连接」可确认。"
        }
    }
}
