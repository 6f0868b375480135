/*
 * Builds the personal settings screen. Its switches write straight to Config and AutoConfig, and
 * the status texts are rebuilt in onResume, so coming back from system settings or the admin
 * screen shows the current state. The version row is also a tap counter: the first tap starts a
 * silent update check, taps less than 1.5 s apart add up, and the eighth opens AdminActivity. An
 * update result that arrives during a burst of taps is held in pendingVersionCheck and shown by
 * releasePendingCheck only after a quiet gap. A sequence number, the adminJumped flag and onPause
 * together throw away stale results.
 */
package com.welnetra.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * 应用设置（个人）：触摸震动反馈总开关、自动记账开关、通知使用权入口、云端测试、反馈、版本号、主题。
 */
class AppSettingsActivity : Activity() {

    private lateinit var hapticsSwitch: Switch
    private lateinit var autoSwitch: Switch
    private lateinit var autoPermStatus: TextView
    private lateinit var btnAutoPerm: Button
    private lateinit var syncStatus: TextView

    // 版本号连点 8 次进管理员设置。第一下起就静默查更新；结果若落在连点窗口内就先悬起，
    // 空档时再弹；连点进了管理员设置就作废
    private var versionTapCount = 0
    /**
     * Uses uptimeMillis, and 0 means no tap yet, so the first tap after creation or onPause always
     * finds a gap larger than the window and restarts the count.
     */
    private var versionLastTapAt = 0L
    /**
     * Raised when a check starts and in onPause; a check callback whose captured value differs
     * from the current one is ignored.
     */
    private var versionCheckSeq = 0
    private var pendingVersionCheck: UpdateChecker.CheckResult? = null
    /**
     * Set when the eighth tap opens the admin screen; cleared only when a new first tap starts
     * another check.
     */
    private var adminJumped = false
    private val versionCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself for as long as taps keep coming. Example: a result is held at t=0 and runs
     * at t=1500; if the last tap was at t=1000 the gap is 500, so it re-posts to t=3000, where the
     * gap is 2000 and the result is shown.
     */
    private val releasePendingCheck: Runnable = Runnable {
        val r = pendingVersionCheck ?: return@Runnable
        if (adminJumped || isFinishing) { pendingVersionCheck = null; return@Runnable }
        if (SystemClock.uptimeMillis() - versionLastTapAt < VERSION_TAP_WINDOW_MS) {
            versionCheckHandler.postDelayed(releasePendingCheck, VERSION_TAP_WINDOW_MS)
            return@Runnable
        }
        pendingVersionCheck = null
        UpdateChecker.presentResult(this, r)
    }
    private var tapToast: Toast? = null
    companion object {
        private const val ADMIN_TAP_TARGET = 8
        private const val VERSION_TAP_WINDOW_MS = 1500L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_settings)
        ThemeColors.apply(this)

        findViewById<Button>(R.id.btnSettingsBack).setOnClickListener { Haptics.tap(this, it); finish() }

        // 触摸震动反馈（开启时震一下确认）
        hapticsSwitch = findViewById(R.id.hapticsSwitch)
        SwitchTint.apply(hapticsSwitch)
        // Set before the listener is attached so the stored value does not trigger a save and
        // toast on open; the auto switch below follows the same order.
        hapticsSwitch.isChecked = Config.hapticsEnabled(this)
        hapticsSwitch.setOnCheckedChangeListener { _, on ->
            Config.setHapticsEnabled(this, on)
            if (on) Haptics.tap(this)
            Toast.makeText(this, if (on) "触摸震动反馈已开启" else "触摸震动反馈已关闭",
                Toast.LENGTH_SHORT).show()
        }

        // 自动记账
        autoSwitch = findViewById(R.id.autoSwitch)
        SwitchTint.apply(autoSwitch)
        autoPermStatus = findViewById(R.id.autoPermStatus)
        btnAutoPerm = findViewById(R.id.btnAutoPerm)
        autoSwitch.isChecked = AutoConfig.isEnabled(this)
        autoSwitch.setOnCheckedChangeListener { _, on ->
            AutoConfig.setEnabled(this, on)
            Toast.makeText(this, if (on) "自动记账已开启" else "自动记账已关闭",
                Toast.LENGTH_SHORT).show()
            // The permission line's wording depends on this switch as well as on the grant, so it
            // must be recomputed here.
            refreshAutoStatus()
        }
        btnAutoPerm.setOnClickListener {
            try {
                // Some devices have no screen for this action; the broad catch turns the start
                // failure into manual instructions.
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            } catch (e: Exception) {
                Toast.makeText(this, "打不开系统设置，请手动到「设置 → 通知使用权」里允许 Zest Life",
                    Toast.LENGTH_LONG).show()
            }
        }
        findViewById<Button>(R.id.btnAutoLog).setOnClickListener {
            startActivity(Intent(this, AutoLogActivity::class.java))
        }

        // 云端状态 + 测试连接
        syncStatus = findViewById(R.id.syncStatus)
        findViewById<Button>(R.id.testButton).setOnClickListener {
            // Checked first so no background call is made without a configured endpoint.
            if (!Config.isCloudConfigured(this)) {
                Toast.makeText(this, "云端还没配置（在管理员设置里填地址和 anon key）",
                    Toast.LENGTH_LONG).show(); return@setOnClickListener
            }
            // testConnection runs on the pool; the "ok" value is ignored and only whether an
            // exception came back picks the message.
            Async.ioThen({ SupabaseClient.testConnection(this); "ok" }) { _, ex ->
                Toast.makeText(this,
                    if (ex == null) "连接成功，云端通了 ✓" else "连接失败：${ex.message}",
                    Toast.LENGTH_LONG).show()
                refreshCloudStatus()
            }
        }

        // 版本 + 联系开发者（版本行连点 8 次进管理员设置）
        val ver = appVersionName()
        findViewById<TextView>(R.id.versionValue).text =
            if (ver.isNotEmpty()) "Zest Life v$ver" else "Zest Life"
        findViewById<LinearLayout>(R.id.rowVersion).setOnClickListener {
            val now = SystemClock.uptimeMillis()
            // A gap longer than the window restarts the count. Example: taps at 0, 1000 and 2600
            // ms give counts 1, 2 and then 1 again, and that reset tap starts a fresh update
            // check.
            if (now - versionLastTapAt > VERSION_TAP_WINDOW_MS) versionTapCount = 0
            versionLastTapAt = now
            versionTapCount++
            if (versionTapCount == 1) startVersionRowCheck()
            // Branch order matters: the eighth tap must be caught before the five-or-more case.
            // Taps 5, 6 and 7 show 3, 2 and 1 taps remaining.
            when {
                versionTapCount >= ADMIN_TAP_TARGET -> {
                    versionTapCount = 0
                    adminJumped = true   // 作废待弹的检查结果
                    pendingVersionCheck = null
                    // Drops any queued release so a held update result cannot pop up over the
                    // admin screen.
                    versionCheckHandler.removeCallbacks(releasePendingCheck)
                    tapToast?.cancel()
                    Haptics.emphasize(this)
                    startActivity(Intent(this, AdminActivity::class.java))
                }
                versionTapCount >= 5 -> {
                    Haptics.tap(this, it)
                    showTapToast("再点 ${ADMIN_TAP_TARGET - versionTapCount} 次进入管理员设置")
                }
                else -> Haptics.tap(this, it)
            }
        }
        findViewById<LinearLayout>(R.id.rowContact).setOnClickListener {
            Haptics.tap(this, it)
            // SENDTO with a mailto URI limits handlers to mail apps; if none exists the address is
            // copied to the clipboard instead.
            val i = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:dev@feedback.example"))
            i.putExtra(Intent.EXTRA_SUBJECT, "Zest Life 反馈")
            try { startActivity(i) } catch (e: Exception) {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("开发者邮箱", "dev@feedback.example"))
                Toast.makeText(this, "没有可用的邮件应用，邮箱已复制：dev@feedback.example",
                    Toast.LENGTH_LONG).show()
            }
        }

        // 主题选择（改完 recreate() 立刻切换）
        buildThemeRows()
    }

    /**
     * Runs on every return, including from the notification access screen opened by btnAutoPerm,
     * so a newly granted permission hides the button.
     */
    override fun onResume() {
        super.onResume()
        refreshAutoStatus()
        refreshCloudStatus()
    }

    override fun onPause() {
        super.onPause()
        // 离开页面时清零连点，作废待弹的检查结果
        versionTapCount = 0; versionLastTapAt = 0L
        versionCheckSeq++; pendingVersionCheck = null
        versionCheckHandler.removeCallbacks(releasePendingCheck)
    }

    /** 点「版本」第一下起就静默查更新 */
    private fun startVersionRowCheck() {
        // Taking a new sequence value invalidates any earlier check that is still running.
        val seq = ++versionCheckSeq
        adminJumped = false
        pendingVersionCheck = null
        versionCheckHandler.removeCallbacks(releasePendingCheck)
        UpdateChecker.checkOnly(this) { r ->
            if (seq != versionCheckSeq || adminJumped || isFinishing) return@checkOnly
            // If the last tap is already a full window old, no burst is in progress and the result
            // is shown immediately.
            if (SystemClock.uptimeMillis() - versionLastTapAt >= VERSION_TAP_WINDOW_MS) {
                UpdateChecker.presentResult(this, r)   // 点空档查完：立刻响应
            } else {
                // 连点窗口里：悬起，由 releasePendingCheck 按空档释放（窗口不断后移不弹）
                pendingVersionCheck = r
                versionCheckHandler.removeCallbacks(releasePendingCheck)
                versionCheckHandler.postDelayed(releasePendingCheck, VERSION_TAP_WINDOW_MS)
            }
        }
    }

    /**
     * A null versionName or a lookup failure gives an empty string, and the version row then shows
     * the app name alone.
     */
    private fun appVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    } catch (e: Exception) { "" }

    private fun showTapToast(text: String) {
        // Cancelling the previous toast stops the countdown messages from queueing behind each
        // other.
        tapToast?.cancel()
        tapToast = Toast.makeText(this, text, Toast.LENGTH_SHORT).also { it.show() }
    }

    /** 按云端配置与登录状态显示同步说明。 */
    private fun refreshCloudStatus() {
        val sess = Auth.session(this)
        // The order of the cases decides the message: missing configuration wins over the v2
        // check, and the session only matters once both pass.
        syncStatus.text = when {
            !Config.isCloudConfigured(this) ->
                "云端还没配置：在管理员设置里填 Supabase 地址与 anon key 后开启同步。"
            Config.cloudNeedsV2(this) ->
                "云端还没升级到 v2，当前仅本地保存（升级：在 Supabase 控制台跑一次 supabase-setup-v2.sql）。"
            sess == null -> "云端已配置；登录后按你的账号同步。"
            else -> "云端已配置，正在按当前账号同步。"
        }
    }

    /**
     * Clearing the container first means the rows can be rebuilt without duplicates. The current
     * theme gets the accentSoft background and a check mark; tapping another row saves its id and
     * calls recreate, so onCreate reruns under the new palette.
     */
    private fun buildThemeRows() {
        val container = findViewById<LinearLayout>(R.id.themeContainer)
        container.removeAllViews()
        val currentId = ThemeColors.currentId(this)
        val p = ThemeColors.current(this)
        for (def in ThemeColors.THEMES) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val pad = dp(14)
                setPadding(pad, dp(12), pad, dp(12))
                setBackgroundResource(R.drawable.card_bg)
                val selected = def.id == currentId
                ThemeColors.shapeColor(this, if (selected) p.accentSoft else p.card, p.hairline)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
                addView(swatch(def.palette.bg))
                addView(swatch(def.palette.accent).apply {
                    layoutParams = LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginStart = dp(6) }
                })
                addView(TextView(this@AppSettingsActivity).apply {
                    text = def.name
                    setTextColor(p.ink)
                    textSize = 15f
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) }
                })
                addView(TextView(this@AppSettingsActivity).apply {
                    text = if (selected) "✓ 已选" else ""
                    setTextColor(p.accentDark)
                    textSize = 14f
                })
                setOnClickListener {
                    // 点选主题：未选中的才切换
                    Haptics.tap(this@AppSettingsActivity, it)
                    if (!selected) {
                        Config.setThemeName(this@AppSettingsActivity, def.id)
                        recreate()
                    }
                }
            }
            container.addView(row)
        }
    }

    private fun swatch(color: Int): View = View(this).apply {
        setBackgroundResource(R.drawable.circle_dot)
        layoutParams = LinearLayout.LayoutParams(dp(22), dp(22))
        ThemeColors.shapeColor(this, color)
    }

    /**
     * Converts dp to pixels and truncates, e.g. 14 dp at density 2.75 gives 38.5, which becomes
     * 38.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun refreshAutoStatus() {
        val granted = AutoConfig.isListenerGranted(this)
        val on = AutoConfig.isEnabled(this)
        // Three states: no grant, granted and on, or granted but switched off here.
        autoPermStatus.text = when {
            !granted -> "通知读取权限：未开启（自动记账还不能工作）"
            on -> "通知读取权限：已开启 · 自动记账运行中"
            else -> "通知读取权限：已开启 · 但上方开关已关闭"
        }
        // 权限已给就藏掉按钮
        btnAutoPerm.visibility = if (granted) android.view.View.GONE
            else android.view.View.VISIBLE
    }
}
