/*
 * Finds the newest release row in a cloud table, compares it with the installed versionCode, and
 * takes the user through downloading the APK inside the app and handing it to the system
 * installer. Checks start from maybeAutoCheck (throttled by a timestamp in SharedPreferences),
 * manualCheck or checkOnly, which all run fetchLatest through Async.ioThen and pass the result on
 * to presentResult, showUpdateDialog or the caller. Accepting an update leads to startInAppUpdate,
 * which streams the file to a .part file, renames it, records its size per versionCode and then
 * offers showInstallDialog. proceedInstall either launches the installer or keeps the release in
 * pendingInstall until onHostResume sees that the permission has been granted. The object-level
 * fields activeJob and pendingInstall hold this shared state, so the host must call onHostResume
 * on resume for a waiting install to continue.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray

/**
 * APP 自动更新。
 *
 * 查版本靠的是 Supabase 里的 app_release 表——每发一版往那张表插一行
 * （version_code / version_name / apk_url / notes），用户手机打开 APP、或者在
 * 设置选项卡点「检查更新」，就拿这张表里 version_code 最大的那行和本机比。
 * http 请求自己发。
 *
 * 发现新版本之后用系统自带的安装器（不搞后台自动静默安装）：APK 下到 APP 自己的
 * files 目录，通过 FileProvider 生成内容 URI 交给系统安装器去弹"要安装吗"。
 * Android 8+ 安装未知 APK 要用户在系统设置里给「安装未知应用」这个权限，第一次
 * 点更新时会引导去开关，回来之后接着装。
 */
object UpdateChecker {

    /**
     * These are the private preferences file and keys: when the last check ran, which versionCode
     * the user last skipped, and when they skipped it.
     */
    private const val PREFS = "welnetra_update"
    private const val K_LAST_CHECK = "last_check_at"
    private const val K_IGNORED_CODE = "ignored_code"
    private const val K_IGNORED_AT = "ignored_at"

    /**
     * 已经下载完成的那一版 APK 的文件大小，按 versionCode 分别记下（键 = 前缀 + versionCode）。
     * 用来判断本地包是否完整，省得用户隔两天才回来点「更新」又得从头重新下。
     */
    private const val K_READY_SIZE_PREFIX = "ready_size_"

    /**
     * 下载到哪：APP 自己的 files 目录（`updates/`）。不需要 SD 卡权限；新版下完之后
     * 会把 `updates/` 里其他旧包清掉。
     */
    const val UPDATE_DIR = "updates"

    /**
     * 6*60*60*1000 = 21,600,000 ms. Manual checks and checkOnly also stamp K_LAST_CHECK, so either
     * of them pushes the next automatic check back by this full window.
     */
    private const val AUTO_INTERVAL_MS = 6L * 60 * 60 * 1000   // 自动检查真正联网不超过每 6 小时一次
    /**
     * 24*60*60*1000 = 86,400,000 ms. Only maybeAutoCheck consults isIgnored, so a manual check
     * still shows the update dialog for a skipped version.
     */
    private const val IGNORE_INTERVAL_MS = 24L * 60 * 60 * 1000 // 点了「下次再说」，这一版 24 小时内不再弹，超过再悄悄提醒一次

    /** versionCode 主要给程序自己比大小用；versionName 才是给人看的。 */
    data class Release(val versionCode: Int, val versionName: String, val notes: String, val apkUrl: String)

    /** 查表的结果：[ok]=联网没出错（空表也算 ok、只是暂时没行），[release]=表里最新一行（没有才是 null）。 */
    data class CheckResult(val ok: Boolean, val release: Release?)

    /**
     * Any failure reading the package info gives 0. Any release with a positive versionCode then
     * counts as newer.
     */
    fun currentVersionCode(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    } catch (e: Exception) { 0 }

    /**
     * A null name or a failure gives "". The value is only used in dialog text.
     */
    fun currentVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    // ---- 查表（app_release 表）-------------------------------------------

    /** 没配置云端就别去查。同步走完——拿到 ok + 最新一行（没有行算 ok、只是 release=null；请求或解析失败算不 ok）。 */
    fun fetchLatest(ctx: Context): CheckResult {
        // With no cloud configuration the result is not-ok. presentResult turns that into the
        // failure toast, and maybeAutoCheck stays silent.
        if (!Config.isCloudConfigured(ctx)) return CheckResult(false, null)
        // Trailing slashes are trimmed so the path does not get a double slash. The query sorts by
        // version_code descending with limit 1, so the array holds at most the single highest row.
        val url = Config.supabaseUrl(ctx).trimEnd('/') +
            "/rest/v1/app_release?select=*&order=version_code.desc&limit=1"
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                // The same anon key is sent both as the apikey header and as the Bearer token.
                val key = Config.supabaseAnonKey(ctx)
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer " + key)
            }
            val code = conn.responseCode
            // For a non-2xx status the body is never read. The connection is closed and the result
            // is not-ok.
            if (code !in 200..299) { conn.disconnect(); return CheckResult(false, null) }
            // The finally block disconnects even if reading throws. A null stream becomes "".
            val body = try { conn.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty() } finally { conn.disconnect() }
            // A blank body is treated as an empty array, giving ok with no release rather than a
            // parse failure. A body that is not a JSON array throws and ends in the catch.
            val arr = JSONArray(body.ifBlank { "[]" })
            if (arr.length() == 0) return CheckResult(true, null)
            val o = arr.getJSONObject(0)
            // Missing fields fall back to defaults. A row without version_code gets 0, so it never
            // beats an installed build with a positive code.
            val r = Release(
                versionCode = o.optInt("version_code", 0),
                versionName = o.optString("version_name", ""),
                notes = o.optString("notes", ""),
                apkUrl = o.optString("apk_url", "")
            )
            CheckResult(true, r)
        } catch (e: Exception) {
            CheckResult(false, null)
        }
    }

    // ---- 节流 / 忽略（SharedPreferences）-----------------------------------

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The timestamp is written before any network call, so failed checks also count against the
     * throttle.
     */
    private fun markChecked(ctx: Context) {
        prefs(ctx).edit().putLong(K_LAST_CHECK, System.currentTimeMillis()).apply()
    }

    /** 这一版用户在 24 小时内已经点过「下次再说」就别弹了。 */
    private fun isIgnored(ctx: Context, code: Int): Boolean {
        val p = prefs(ctx)
        // Only one skipped versionCode is kept, with -1 meaning none. A release with any other
        // code, such as a newer one, is not treated as ignored.
        if (p.getInt(K_IGNORED_CODE, -1) != code) return false
        val at = p.getLong(K_IGNORED_AT, 0L)
        // Example: skipped at T and checked at T+23h gives 82,800,000 < 86,400,000, so it stays
        // hidden. At T+25h the dialog shows again.
        return System.currentTimeMillis() - at < IGNORE_INTERVAL_MS
    }

    // ---- 自动检查（内部自己 6 小时节流）--------------------------------------

    fun maybeAutoCheck(activity: Activity) {
        // A missing timestamp reads as 0, so the first run always passes the throttle. Stamping
        // before the fetch starts means reopening the page cannot fire a second check in the
        // meantime.
        val last = prefs(activity).getLong(K_LAST_CHECK, 0L)
        if (System.currentTimeMillis() - last < AUTO_INTERVAL_MS) return
        markChecked(activity)
        // The result r may be null. Automatic checks show nothing on failure or when there is no
        // newer version; there is no toast.
        Async.ioThen({ fetchLatest(activity) }) { r, _ ->
            val rel = r?.release
            // A dialog needs all of these: the check succeeded, a row exists, its code is strictly
            // greater than the installed one, and it is not inside its 24-hour skip window.
            if (r != null && r.ok && rel != null
                && rel.versionCode > currentVersionCode(activity) && !isIgnored(activity, rel.versionCode)
            ) {
                showUpdateDialog(activity, rel)
            }
        }
    }

    // ---- 手动检查（设置选项卡「检查更新」按钮调一下）------------------------

    fun manualCheck(activity: Activity) {
        // The 6-hour throttle is bypassed here, but the stamp is still updated.
        markChecked(activity)
        Async.ioThen({ fetchLatest(activity) }) { r, _ ->
            presentResult(activity, r)
        }
    }

    /**
     * 只管查、把结果交给 onDone——不弹自己的对话框。结果为空时给 CheckResult(false, null)。
     */
    fun checkOnly(activity: Activity, onDone: (CheckResult) -> Unit) {
        // A null result is normalised to not-ok, so onDone always receives a non-null CheckResult.
        markChecked(activity)
        Async.ioThen({ fetchLatest(activity) }) { r, _ ->
            onDone(r ?: CheckResult(false, null))
        }
    }

    /** 按查表结果提示——有新版走更新框，没有就弹「已是最新版本」。 */
    fun presentResult(activity: Activity, r: CheckResult?) {
        // The cases are checked in order: failure first, then a strictly newer release. Everything
        // else falls to the up-to-date dialog, including an empty table and a row whose code
        // equals or is below the installed one.
        val rel = r?.release
        when {
            r == null || !r.ok -> Toast.makeText(activity, "检查失败，稍后再试", Toast.LENGTH_SHORT).show()
            rel != null && rel.versionCode > currentVersionCode(activity) -> showUpdateDialog(activity, rel)
            else -> {
                // 自弹对话框（用 ThemeColors 的配色），别用系统默认白框。
                showLatestDialog(activity)
            }
        }
    }

    // ---- UI ----------------------------------------------------------------

    private fun showLatestDialog(activity: Activity) {
        // The layout is built by hand with ThemeColors colours and dp padding. The same pattern
        // repeats in every dialog below.
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "已是最新版本"; setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val body = android.widget.TextView(activity).apply {
            text = "当前版本 v${currentVersionName(activity)}，已是最新版本。"
            setTextColor(p.inkSoft); textSize = 14f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 10) }
        }
        content.addView(body)
        // If showing the dialog throws, the same body text is shown as a toast instead.
        try {
            android.app.AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton("好", null)
                .show()
        } catch (e: Exception) { android.widget.Toast.makeText(activity, body.text, android.widget.Toast.LENGTH_SHORT).show() }
    }

    private fun showUpdateDialog(activity: Activity, rel: Release) {
        // The check can come back after the page has gone; a dialog on its dead window would crash.
        if (activity.isFinishing || activity.isDestroyed) return
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "发现新版本 v${rel.versionName}"
            setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val notes = android.widget.TextView(activity).apply {
            // Blank release notes are replaced by a default line.
            text = rel.notes.ifBlank { "有新版本可用，建议更新。" }
            setTextColor(p.inkSoft); textSize = 14f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 10) }
        }
        content.addView(notes)

        // Only the negative button records a skip, and it overwrites any earlier skipped version.
        // Closing the dialog with back records nothing, so the next automatic check, 6 hours
        // later, can show it again.
        android.app.AlertDialog.Builder(activity)
            .setView(content)
            .setPositiveButton("立即更新") { _, _ ->
                // 直接下载（内置进度条、不跳系统/浏览器界面），APK 下完引导用户确认安装。
                startInAppUpdate(activity, rel)
            }
            .setNegativeButton("下次再说") { _, _ ->
                prefs(activity).edit()
                    .putInt(K_IGNORED_CODE, rel.versionCode)
                    .putLong(K_IGNORED_AT, System.currentTimeMillis())
                    .apply()
            }
            .show()
    }

    /**
     * Example: versionCode 42 maps to filesDir/updates/update_42.apk. Downloading, readiness
     * checks and installing all rely on this one path.
     */
    private fun updateFile(ctx: Context, versionCode: Int): java.io.File =
        java.io.File(java.io.File(ctx.filesDir, UPDATE_DIR), "update_$versionCode.apk")

    /** 这一版 APK 是不是已经完整下完在本地了——判断标准：文件在 & 大小 == 当初下完时记下来的大小。 */
    private fun isDownloadReady(ctx: Context, rel: Release): Boolean {
        // The default -1 means no size was ever recorded.
        val f = updateFile(ctx, rel.versionCode)
        val recorded = prefs(ctx).getLong(K_READY_SIZE_PREFIX + rel.versionCode, -1L)
        // The file counts as ready only if a positive size was recorded and the file on disk has
        // exactly that length. A truncated file or a missing record forces a fresh download.
        return f.isFile && recorded > 0L && f.length() == recorded
    }

    /** 用户点「立即更新」——在 APP 里直接下，不跳系统/浏览器。已经下完了就直接给安装按钮。 */
    fun startInAppUpdate(activity: Activity, rel: Release) {
        // Without a download URL the method only shows a toast and stops.
        if (rel.apkUrl.isBlank()) {
            Toast.makeText(activity, "这个版本还没有下载地址，请稍后再试", Toast.LENGTH_SHORT).show()
            return
        }
        // 已经下完一次（比如隔了几天没点安装）：别让用户又重下一遍
        if (isDownloadReady(activity, rel)) {
            showInstallDialog(activity, rel)
            return
        }
        // A non-null activeJob means a download is running, so a second tap only shows a toast.
        // activeJob is cleared at the end of the download, or right away if the progress dialog
        // cannot be shown.
        if (activeJob != null) { Toast.makeText(activity, "更新正在下载中", Toast.LENGTH_SHORT).show(); return }
        val job = DownloadJob()
        activeJob = job

        // 自弹对话框，里面一根细进度条 + 百分比。
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "正在下载新版本 v${rel.versionName}"
            setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        // The bar stays indeterminate until a progress update arrives with a known total length.
        val bar = android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; isIndeterminate = true
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 16) }
        }
        content.addView(bar)
        val status = android.widget.TextView(activity).apply {
            text = "连接中…"; setTextColor(p.inkSoft); textSize = 13f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 8) }
        }
        content.addView(status)

        // The cancel button and the back key only set the flag. The worker notices it on its next
        // loop pass, and all cleanup and the toast happen in the final block.
        val dialog = android.app.AlertDialog.Builder(activity)
            .setView(content)
            .setNegativeButton("取消") { _, _ -> job.cancelled = true }
            .create()
        dialog.setOnCancelListener { job.cancelled = true }
        // 点蒙层别让它关（避免用户手滑就没了，取消请按钮/返回键）
        dialog.setCanceledOnTouchOutside(false)
        // If the dialog fails to show, activeJob is released so later taps are not blocked, and no
        // download starts.
        try { dialog.show() } catch (e: Exception) { activeJob = null; return }

        Async.io {
            val dir = java.io.File(activity.filesDir, UPDATE_DIR)
            val target = updateFile(activity, rel.versionCode)
            // Bytes go to a .part file, so a partial download never sits at the path that
            // isDownloadReady and launchInstaller look at.
            val part = java.io.File(dir, target.name + ".part")
            var total = 0L
            var done = 0L
            var ok = false
            try {
                dir.mkdirs()
                val conn = (java.net.URL(rel.apkUrl).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                }
                if (conn.responseCode in 200..299) {
                    // contentLength is -1 when the server sends no length. total is then ≤ 0:
                    // progress shows only bytes, and the completeness check skips the size
                    // comparison.
                    total = conn.contentLength.toLong()
                    conn.inputStream.use { input ->
                        java.io.FileOutputStream(part).use { out ->
                            val buf = ByteArray(65536)
                            var lastPostAt = 0L
                            while (true) {
                                // Cancellation is checked between 64 KB reads. A read stuck on the
                                // network only returns when it gets data or hits the 30-second
                                // read timeout.
                                if (job.cancelled) break
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // 进度回调 120ms 节流，免得回调太多压住 ui。
                                val now = System.currentTimeMillis()
                                // At most one UI post is sent per 120 ms. lastPostAt starts at 0,
                                // so the first chunk posts at once. d and t copy the current
                                // counts so each post shows its own values.
                                if (now - lastPostAt >= 120) {
                                    lastPostAt = now
                                    val d = done; val t = total
                                    Async.ui {
                                        // Posts that arrive after cancelling, or after the dialog
                                        // has closed, are dropped.
                                        if (job.cancelled || !dialog.isShowing) return@ui
                                        if (t > 0) {
                                            bar.isIndeterminate = false
                                            // Example: d = 5,242,880 and t = 20,971,520 give
                                            // 100*d/t = 25, shown as "5.0 MB / 20.0 MB · 25%". The
                                            // multiplication is done in Long.
                                            val pct = (100 * d / t).toInt()
                                            bar.progress = pct
                                            status.text = "已下载 ${fmtSize(d)} / ${fmtSize(t)} · $pct%"
                                        } else status.text = "已下载 ${fmtSize(d)}"
                                    }
                                }
                            }
                        }
                    }
                    // Success needs all of these: no cancel, the byte count equal to the declared
                    // length when one is known, and a non-empty .part file.
                    ok = !job.cancelled && (total <= 0 || done == total) && part.isFile && part.length() > 0
                    if (ok) {
                        // Any old file at the target is removed first. The result of renameTo then
                        // decides success.
                        if (target.exists()) target.delete()
                        ok = part.renameTo(target)
                    }
                    // 下载完成后记下大小，并清理掉其他旧版本残留
                    if (ok) {
                        // The final size is recorded for isDownloadReady. Every other file in
                        // updates/ is then deleted, including older APKs and stray .part files.
                        prefs(activity).edit().putLong(K_READY_SIZE_PREFIX + rel.versionCode, target.length()).apply()
                        dir.listFiles()?.forEach { f -> if (f != target) f.delete() }
                    }
                }
                // Also frees the socket of a refused download, whose error body is never read.
                conn.disconnect()
            } catch (e: Exception) {
                // Any exception, such as a bad URL, a timeout or a write error, sends the work
                // down the failure path.
                ok = false
            }
            // On failure or cancel the .part file is removed, so a retry starts again from byte
            // zero.
            if (!ok) { try { part.delete() } catch (e: Exception) {} }
            val success = ok
            // activeJob is cleared only if it still points at this job. If the activity is
            // finishing, nothing more is shown. A non-2xx response ends in the failure dialog,
            // because ok stayed false.
            Async.ui {
                if (activeJob === job) activeJob = null
                try { if (dialog.isShowing) dialog.dismiss() } catch (e: Exception) {}
                if (activity.isFinishing) return@ui
                if (job.cancelled) Toast.makeText(activity, "已取消下载", Toast.LENGTH_SHORT).show()
                else if (success) showInstallDialog(activity, rel)
                else showDownloadFailedDialog(activity, rel)
            }
        }
    }

    /** 下载中断——给重试 / 取消两个出口；点「重试」直接再起一次 startInAppUpdate。 */
    private fun showDownloadFailedDialog(activity: Activity, rel: Release) {
        // The retry button calls startInAppUpdate again, which repeats the blank-URL, readiness
        // and busy checks before downloading.
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "下载失败"; setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val body = android.widget.TextView(activity).apply {
            text = "网络不太顺畅，新版本没下完。要不要再试一次？"
            setTextColor(p.inkSoft); textSize = 14f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 10) }
        }
        content.addView(body)
        try {
            android.app.AlertDialog.Builder(activity).setView(content)
                .setPositiveButton("重试") { _, _ -> startInAppUpdate(activity, rel) }
                .setNegativeButton("取消", null)
                .show()
        } catch (e: Exception) { Toast.makeText(activity, "下载失败，稍后再试", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Examples: 1,572,864 gives "1.5 MB", 2048 gives "2 KB" and 512 gives "512 B". Locale.US keeps
     * the decimal separator a dot.
     */
    private fun fmtSize(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
        bytes >= 1024 -> String.format(java.util.Locale.US, "%.0f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    /** 下完 APK 之后——用户确认就进安装流程。 */
    private fun showInstallDialog(activity: Activity, rel: Release) {
        // The downloaded file and its recorded size stay in place whatever the user picks here. A
        // later startInAppUpdate therefore comes straight back to this dialog.
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "下载完成"; setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val body = android.widget.TextView(activity).apply {
            text = "新版本 v${rel.versionName} 已下载好，现在安装吗？安装后你的记录和设置都还在。"
            setTextColor(p.inkSoft); textSize = 14f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 10) }
        }
        content.addView(body)
        try {
            android.app.AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton("安装") { _, _ -> proceedInstall(activity, rel) }
                .setNegativeButton("以后再说", null)
                .show()
        } catch (e: Exception) { Toast.makeText(activity, "新版本已下载好，下次检查更新时可直接安装", Toast.LENGTH_LONG).show() }
    }

    /** 记住「用户点了安装、但还在系统设置里没打开未知来源开关」这件事——回到 APP 时能接着往下走。 */
    @Volatile private var pendingInstall: Release? = null

    /**
     * 点「安装」之后——必须先有「安装未知应用」权限，
     * 没有就去系统设置里开（回来之后调 [onHostResume] 接着装）。
     */
    private fun proceedInstall(activity: Activity, rel: Release) {
        // If the app may already install packages, the installer launches with no further prompt.
        if (activity.packageManager.canRequestPackageInstalls()) {
            launchInstaller(activity, rel)
            return
        }
        // The release is stored before the dialog, so onHostResume can continue after the user
        // returns from settings. It is cleared by "以后再说", by a dialog failure, by failing to open
        // settings, or by launchInstaller.
        pendingInstall = rel
        val p = ThemeColors.current(activity)
        val content = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 10), dp(activity, 24), 0)
        }
        content.addView(android.widget.TextView(activity).apply {
            text = "需要一个安装许可"; setTextColor(p.ink); textSize = 17f; setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val body = android.widget.TextView(activity).apply {
            text = "系统还没允许 Zest Life 安装应用。点「去设置」打开这个开关，回来后会自动接着安装。"
            setTextColor(p.inkSoft); textSize = 14f
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(activity, 10) }
        }
        content.addView(body)
        try {
            android.app.AlertDialog.Builder(activity)
                .setView(content)
                .setPositiveButton("去设置") { _, _ -> openInstallPermissionSettings(activity) }
                .setNegativeButton("以后再说") { _, _ -> pendingInstall = null }
                .show()
        } catch (e: Exception) {
            pendingInstall = null
            Toast.makeText(activity, "请在系统设置里允许 Zest Life 安装应用后再试", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The per-package settings page is tried first, then the generic one. pendingInstall is kept
     * only when one of them opens.
     */
    private fun openInstallPermissionSettings(activity: Activity) {
        try {
            activity.startActivity(
                android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + activity.packageName))
            )
        } catch (e: Exception) {
            // 带包名的打不开——退一步开通用的「未知应用安装」设置页
            try {
                activity.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                )
            } catch (e2: Exception) {
                // 连通用页都打不开：给一条文字指引当兜底。
                pendingInstall = null
                Toast.makeText(activity,
                    "打不开系统设置，请手动到「设置 → 应用 → Zest Life → 安装未知应用」里允许",
                    Toast.LENGTH_LONG).show()
            }
        }
    }

    /** 真正调系统安装器——FileProvider 把 APP files 目录里的 APK 换成内容 URI 交给安装器。 */
    private fun launchInstaller(activity: Activity, rel: Release) {
        // The pending release is cleared first, so a later resume cannot reopen the install flow
        // for it.
        pendingInstall = null
        val file = updateFile(activity, rel.versionCode)
        if (!file.isFile) { Toast.makeText(activity, "安装包不见了，请重新检查更新再下载", Toast.LENGTH_SHORT).show(); return }
        // A file that fails the check is deleted and its size record removed. The next attempt
        // then downloads again instead of offering the same file.
        if (!matchesInstalledApp(activity, file)) {
            try { file.delete() } catch (e: Exception) {}
            prefs(activity).edit().remove(K_READY_SIZE_PREFIX + rel.versionCode).apply()
            Toast.makeText(activity, "安装包校验不通过，请重新检查更新再下载", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The file is exposed as a content URI from ApkFileProvider. The read-grant flag lets
            // the installer open it, and NEW_TASK starts the installer as its own task.
            val uri = ApkFileProvider.uriFor(file)
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                )
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "打不开系统安装器，请稍后再试", Toast.LENGTH_SHORT).show()
        }
    }

    /** 下到的 APK 必须是本 APP 的包名、并且签名证书和当前装着的这一版一致。 */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(ctx: Context, apk: java.io.File): Boolean = try {
        // Both package infos are read with GET_SIGNATURES. The result is true only when the
        // archive parses, its package name equals this app's, and both signature arrays are
        // non-empty and equal as sets, ignoring order. Any exception gives false.
        val pm = ctx.packageManager
        val archive = pm.getPackageArchiveInfo(apk.path, android.content.pm.PackageManager.GET_SIGNATURES)
        val installed = pm.getPackageInfo(ctx.packageName, android.content.pm.PackageManager.GET_SIGNATURES)
        val a = archive?.signatures
        val b = installed.signatures
        archive != null && archive.packageName == ctx.packageName &&
            !a.isNullOrEmpty() && !b.isNullOrEmpty() && a.toSet() == b.toSet()
    } catch (e: Exception) { false }

    /**
     * This MIME type is set on the ACTION_VIEW intent in launchInstaller.
     */
    const val APK_MIME = "application/vnd.android.package-archive"

    /** 下载任务句柄：带一个取消标记。 */
    private class DownloadJob { @Volatile var cancelled: Boolean = false }

    /**
     * It is read and written both by the download worker's final block and by startInAppUpdate. It
     * is non-null for exactly one download at a time.
     */
    @Volatile private var activeJob: DownloadJob? = null

    /**
     * host 从系统权限设置页回来时调——如果有一步「安装 APK」在等开「安装未知应用」
     * 权限，这里权限已经给上了就接着弹安装确认框；还没给就继续等（用户可能只是
     * 乱拨了一下系统设置又回来了）。
     */
    fun onHostResume(activity: Activity) {
        // Without a pending install this method does nothing.
        val rel = pendingInstall ?: return
        if (activity.isFinishing) return
        // If the permission is still missing, the release stays pending for the next resume. Once
        // it is granted, the user confirms again through showInstallDialog rather than the
        // installer launching directly.
        if (activity.packageManager.canRequestPackageInstalls()) {
            pendingInstall = null
            showInstallDialog(activity, rel)
        }
    }

    /**
     * The value is multiplied by the screen density and truncated. Example: 24 at density 2.75
     * gives 66 px.
     */
    private fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
}
