/*
 * Shows the account card of the "mine" tab and lets the user change a nickname and a local avatar.
 * onResume redraws the card from the stored session and Config.nickname, then asks the cloud for a
 * nickname and redraws again only when it differs. The nickname dialog writes locally first and
 * pushes to the cloud only when logged in. An avatar picked from the gallery or camera is turned
 * into a Bitmap, center-cropped, scaled and written to avatar.jpg off the main thread via
 * Async.ioThen. refreshAvatarImage then reads that file to choose between the image and the letter
 * avatar.
 */
package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputFilter
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream

/**
 * 我的 · 账户页。
 *
 * - 未登录：本地模式，记录只保存在这台手机；可从这里进入登录页。
 * - 登录后：显示昵称 / 用户名和邮箱；退出登录只清 session，**不清本机数据**。
 * - 昵称可编辑（本地保存，登录时同步到云端）；头像为本机图片。
 */
class SettingsActivity : Activity() {

    /**
     * Request codes used to tell the two avatar sources apart in onActivityResult; results with
     * any other code are passed to super and otherwise left alone.
     */
    companion object {
        // 头像上传（相册 / 拍照）的请求码
        private const val REQ_PICK_AVATAR = 41
        private const val REQ_CAPTURE_AVATAR = 42
    }

    /**
     * All views are bound once in onCreate; being lateinit, any use of them before that binding
     * throws, so refreshAccount must not run earlier.
     */
    private lateinit var accountCard: LinearLayout
    private lateinit var avatarWrap: FrameLayout
    private lateinit var avatarText: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var accountName: TextView
    private lateinit var accountSub: TextView
    private lateinit var accountHint: TextView
    private lateinit var accountPill: TextView
    private lateinit var btnLogin: Button
    private lateinit var btnLogout: Button
    private lateinit var btnNickname: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        ThemeColors.apply(this)

        accountCard = findViewById(R.id.accountCard)
        avatarWrap  = findViewById(R.id.avatarWrap)
        avatarText  = findViewById(R.id.avatarText)
        avatarImage = findViewById(R.id.avatarImage)
        accountName = findViewById(R.id.accountName)
        accountSub  = findViewById(R.id.accountSub)
        accountHint = findViewById(R.id.accountHint)
        accountPill = findViewById(R.id.accountPill)
        btnLogin    = findViewById(R.id.btnLogin)
        btnLogout   = findViewById(R.id.btnLogout)
        btnNickname = findViewById(R.id.btnNickname)

        // 头像图片按圆形裁切
        avatarImage.outlineProvider = object : ViewOutlineProvider() {
            // The oval is rebuilt from the view's current size each time the outline is queried,
            // so the circle follows layout size changes.
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        // Without clipToOutline the oval outline would only shape the shadow, not crop the bitmap
        // drawn inside.
        avatarImage.clipToOutline = true
        btnLogin.setOnClickListener {
            Haptics.tap(this, it)
            startActivity(Intent(this, LoginActivity::class.java))
        }
        // Sign-out runs through Async.ioThen behind a confirm dialog; once it completes,
        // refreshAccount redraws the card from whatever session remains.
        btnLogout.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后 App 只在本地记事记账，不再同步云端；本机数据都会保留。确定退出吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出") { _, _ ->
                    Async.ioThen({
                        Auth.signOut(this)
                        true
                    }) { _, _ ->
                        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
                        refreshAccount()
                    }
                }
                .show()
        }
        btnNickname.setOnClickListener {
            Haptics.tap(this, it)
            showNicknameDialog()
        }
        avatarWrap.setOnClickListener {
            Haptics.tap(this, it)
            showAvatarPicker()
        }
        accountCard.setOnClickListener {
            // 未登录状态下点卡片走登录页；已登录状态点卡片什么都不做
            if (Auth.session(this) == null) {
                Haptics.tap(this, it)
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        findViewById<LinearLayout>(R.id.rowSettings).setOnClickListener {
            Haptics.tap(this, it)
            startActivity(Intent(this, AppSettingsActivity::class.java))
        }
        // 手动检查更新
        findViewById<LinearLayout>(R.id.rowCheckUpdate).setOnClickListener {
            Haptics.tap(this, it)
            UpdateChecker.manualCheck(this)
        }

        BottomNav.setup(this, BottomNav.TAB_MINE)
    }

    /**
     * The card is recomputed on every resume, not only in onCreate, so it reflects the stored
     * state after returning from another activity.
     */
    override fun onResume() {
        super.onResume()
        ThemeColors.apply(this)
        refreshAccount()
        // 已登录时从云端补拉一次昵称
        syncNicknameFromCloud()
        UpdateChecker.onHostResume(this)
    }

    /**
     * Picks texts by session and nickname: logged in with nick "Ann", username "amy", email "a@x"
     * gives name "Ann" and subtitle "amy · a@x"; with a blank nick it gives "amy" and "a@x";
     * logged out with a blank nick gives "访客".
     */
    private fun refreshAccount() {
        val p = ThemeColors.current(this)
        val s = Auth.session(this)
        val nick = Config.nickname(this).trim()
        if (s == null) {
            accountName.text = nick.ifBlank { "访客" }
            accountSub.text = "本地模式 · 记录只保存在这台手机"
            accountHint.visibility = View.VISIBLE
            accountHint.text = "登录后，你的记事和账目会按账号同步到云端，换设备也能看到。"
            btnLogin.visibility = View.VISIBLE
            btnLogout.visibility = View.GONE
            paintPill("本地模式", p.surfaceAlt, p.muted)
        } else {
            // 名字优先显示自己定的昵称，没有就回落到用户名
            accountName.text = nick.ifBlank { s.username.ifBlank { "我" } }
            // 副标题：有昵称就把用户名亮出来（用户名 · 邮箱），没有就只留邮箱
            accountSub.text = if (nick.isNotBlank() && s.username.isNotBlank())
                "${s.username} · ${s.email}" else s.email
            accountHint.visibility = View.GONE
            btnLogin.visibility = View.GONE
            btnLogout.visibility = View.VISIBLE
            paintPill("已登录", p.accentSoft, p.accentDark)
        }
        // The letter avatar is painted first so it is ready whenever refreshAvatarImage finds no
        // readable image file and shows it instead.
        paintAvatarLetter(p, s, nick)
        refreshAvatarImage()
    }

    /**
     * A fresh drawable is built on each call; the radius of dp(999), for example 1998 px at
     * density 2.0, exceeds half of any pill height, so both ends come out fully rounded.
     */
    private fun paintPill(text: String, fill: Int, textColor: Int) {
        accountPill.text = text
        accountPill.setTextColor(textColor)
        accountPill.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(999).toFloat()
            setColor(fill)
        }
    }

    /**
     * Trim runs after the choice, so nick "  ann" still gives "A"; a logged-in user with blank
     * username and blank email yields an empty source, and firstOrNull falls back to "客".
     */
    private fun paintAvatarLetter(p: ThemeColors.Palette, s: Auth.Session?, nick: String) {
        // 取名字首字作为文字头像。
        // 优先级：先昵称 → 再用户名 → 最后邮箱 → 兜底「客」。
        val source = when {
            nick.isNotBlank() -> nick
            s != null && s.username.isNotBlank() -> s.username
            s != null -> s.email
            else -> "客"
        }
        val initial = source.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "客"
        avatarText.text = initial
        // The letter uses the card color over an accent-filled oval, so it stays readable in each
        // palette.
        avatarText.setTextColor(p.card)
        avatarText.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(p.accent)
        }
    }

    /** 已登录时从云端拉一次昵称，与本地不同则覆盖本地并刷新；失败/离线静默。 */
    private fun syncNicknameFromCloud() {
        // Logged-out users never reach the network here.
        if (!Auth.isLoggedIn(this)) return
        // The local value is overwritten only when the cloud returns a non-blank nickname that
        // differs, so a blank cloud value never clears a local one, and the card redraws only on a
        // real change.
        Async.ioThen({ Auth.fetchNickname(this) }) { nick, _ ->
            if (!nick.isNullOrBlank() && nick != Config.nickname(this)) {
                Config.setNickname(this, nick)
                refreshAccount()
            }
        }
    }

    private fun showNicknameDialog() {
        val p = ThemeColors.current(this)
        val edit = EditText(this).apply {
            setText(Config.nickname(this@SettingsActivity))
            hint = "留空则显示用户名"
            // Caps typed input at 12 characters.
            filters = arrayOf(InputFilter.LengthFilter(12))
            setTextColor(p.ink)
            setHintTextColor(p.muted)
            setSingleLine(true)
        }
        AlertDialog.Builder(this)
            .setTitle("设置昵称")
            .setView(edit)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val name = edit.text?.toString()?.trim().orEmpty()
                // 先存本地并立即刷新（不等网络），保证离线也能改
                Config.setNickname(this, name)
                refreshAccount()
                // 登录了再顺手写到云端，让同账号其它设备也看到；本地改名不依赖网络
                if (Auth.isLoggedIn(this)) {
                    // The local save has already happened, so a cloud failure only changes the
                    // toast, which then includes the exception message.
                    Async.ioThen({ Auth.updateNicknameMetadata(this, name); true }) { _, e ->
                        Toast.makeText(
                            this,
                            if (e == null) "昵称已保存" else "昵称已存本机，云端没存上：${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(this, "昵称已保存", Toast.LENGTH_SHORT).show()
                }
            }
            .show()
    }

    // ─── 头像 ────────────────────────────────────────────────────────────────
    // 头像是本机图片：存在 filesDir/avatar.jpg（方形 256px），只在这台手机显示。

    private fun avatarFile(): File = File(filesDir, "avatar.jpg")

    /**
     * Index 0 opens the gallery; any other choice opens the camera.
     */
    private fun showAvatarPicker() {
        AlertDialog.Builder(this)
            .setItems(arrayOf("从相册选择", "拍一张")) { _, which ->
                if (which == 0) pickAvatarFromGallery() else captureAvatar()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The catch turns a missing handler for ACTION_GET_CONTENT into a toast instead of a crash.
     */
    private fun pickAvatarFromGallery() {
        try {
            val i = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
            @Suppress("DEPRECATION")
            startActivityForResult(i, REQ_PICK_AVATAR)
        } catch (e: Exception) {
            Toast.makeText(this, "打不开相册，换张方式试试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * No EXTRA_OUTPUT is passed, so the camera returns only a small thumbnail in the "data" extra,
     * which onActivityResult reads.
     */
    private fun captureAvatar() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAPTURE_AVATAR)
        } catch (e: Exception) {
            Toast.makeText(this, "打不开相机，换张方式试试", Toast.LENGTH_SHORT).show()
        }
    }

    @Deprecated("沿用工程既有的 startActivityForResult 风格")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK_AVATAR && requestCode != REQ_CAPTURE_AVATAR) return
        // A cancelled or failed pick or capture stops here with a toast, before the intent data is
        // touched.
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, "没选到图片，头像没换成", Toast.LENGTH_SHORT).show()
            return
        }
        when (requestCode) {
            REQ_PICK_AVATAR -> {
                // A content URI must be opened through contentResolver; if the stream cannot be
                // opened or decoding fails, bmp is null and the user is told to pick another
                // image.
                val uri = data?.data
                if (uri == null) {
                    Toast.makeText(this, "没选到图片，头像没换成", Toast.LENGTH_SHORT).show()
                    return
                }
                // 解码放 IO 线程
                Async.ioThen({
                    contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                }) { bmp, _ ->
                    if (bmp == null) {
                        Toast.makeText(this, "这张图片读不出来，换一张试试", Toast.LENGTH_SHORT).show()
                    } else {
                        saveAvatar(bmp)
                    }
                }
            }
            REQ_CAPTURE_AVATAR -> {
                @Suppress("DEPRECATION")
                val thumb = data?.extras?.get("data") as? Bitmap
                if (thumb == null) {
                    Toast.makeText(this, "没拍到照片，头像没换成", Toast.LENGTH_SHORT).show()
                    return
                }
                saveAvatar(thumb)
            }
        }
    }

    /** 裁方形、缩 256px、压 JPEG → 写到 filesDir/avatar.jpg，刷新显示。 */
    private fun saveAvatar(src: Bitmap) {
        Async.ioThen({
            // Center crop example: a 400x300 source gives side 300 and offsets (50, 0), keeping
            // the middle 300x300 square before scaling to 256x256.
            val side = minOf(src.width, src.height)
            val square = Bitmap.createBitmap(
                src, (src.width - side) / 2, (src.height - side) / 2, side, side
            )
            val scaled = Bitmap.createScaledBitmap(square, 256, 256, true)
            // Each save overwrites the previous avatar.jpg at JPEG quality 88; any exception from
            // cropping, scaling or writing reaches the callback as e.
            FileOutputStream(avatarFile()).use { scaled.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            true
        }) { _, e ->
            if (e == null) {
                // The image is reread from the file rather than taken from memory, so what is
                // shown matches what was stored.
                refreshAvatarImage()
                Toast.makeText(this, "头像已更新", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "头像保存失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun refreshAvatarImage() {
        // 直接读本机头像文件；读不出来就显示首字头像
        val f = avatarFile()
        // An unreadable file yields null either from decodeFile itself or from the catch; both
        // cases fall back to the letter avatar.
        val bmp = if (f.exists()) {
            try {
                BitmapFactory.decodeFile(f.absolutePath)
            } catch (e: Exception) {
                null
            }
        } else null
        if (bmp != null) {
            avatarImage.setImageBitmap(bmp)
            avatarImage.visibility = View.VISIBLE
            avatarText.visibility = View.GONE
        } else {
            avatarImage.visibility = View.GONE
            avatarText.visibility = View.VISIBLE
        }
    }

    /**
     * Converts dp to pixels and truncates, so 8 dp at density 2.75 becomes 22 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
