/*
 * Sign-in screen that lets the user log in with a username or email, register a new account,
 * request a password reset, resend a confirmation mail, or leave without signing in. The
 * registerMode flag decides which input groups show and whether submit runs registration or login.
 * The busy flag blocks repeat submits while a request is pending. Network calls go through
 * Async.ioThen, whose callback gets a result or an error. A successful login, or a registration
 * that needs no confirmation, ends in afterLogin: it ensures a profile, may ask for a new
 * username, then claims local records and finishes with RESULT_OK.
 */
package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 登录 / 注册页：
 *  - 登录：用户名 或 邮箱 + 密码（交给 Auth.signIn）
 *  - 注册：用户名 + 邮箱 + 密码 + 再输一次，需要邮箱确认时 → 引导去邮箱确认
 *  - 忘记密码：填邮箱发重置邮件
 *  - 仍可不登录直接用
 */
class LoginActivity : Activity() {

    /**
     * Created in onCreate and used only when claimAndFinish hands it to Store.claimAndPushAll to
     * claim records kept on this device.
     */
    private lateinit var db: LocalDb
    /**
     * False shows the login fields and true the registration fields; change it only through
     * setMode so the flag and the visible views stay in step.
     */
    private var registerMode = false
    /**
     * Checked at the start of doRegister and doLogin so a second tap can't start another request;
     * always change it through setBusy, which also disables the submit button.
     */
    private var busy = false

    private lateinit var btnModeLogin: Button
    private lateinit var btnModeRegister: Button
    private lateinit var accountGroup: LinearLayout
    private lateinit var usernameGroup: LinearLayout
    private lateinit var emailGroup: LinearLayout
    private lateinit var confirmGroup: LinearLayout
    private lateinit var accountEdit: EditText
    private lateinit var usernameEdit: EditText
    private lateinit var emailEdit: EditText
    private lateinit var passwordEdit: EditText
    private lateinit var confirmEdit: EditText
    private lateinit var loginHint: TextView
    private lateinit var loginStatus: TextView
    private lateinit var btnSubmit: Button
    private lateinit var btnForgot: Button
    private lateinit var btnResend: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        ThemeColors.apply(this)
        db = LocalDb(this)

        btnModeLogin = findViewById(R.id.btnModeLogin)
        btnModeRegister = findViewById(R.id.btnModeRegister)
        accountGroup = findViewById(R.id.accountGroup)
        usernameGroup = findViewById(R.id.usernameGroup)
        emailGroup = findViewById(R.id.emailGroup)
        confirmGroup = findViewById(R.id.confirmGroup)
        accountEdit = findViewById(R.id.accountEdit)
        usernameEdit = findViewById(R.id.usernameEdit)
        emailEdit = findViewById(R.id.emailEdit)
        passwordEdit = findViewById(R.id.passwordEdit)
        confirmEdit = findViewById(R.id.confirmEdit)
        loginHint = findViewById(R.id.loginHint)
        loginStatus = findViewById(R.id.loginStatus)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnForgot = findViewById(R.id.btnForgot)
        btnResend = findViewById(R.id.btnResend)

        btnModeLogin.setOnClickListener { setMode(false) }
        btnModeRegister.setOnClickListener { setMode(true) }
        // The branch is chosen at click time, so switching tabs changes which action the same
        // button runs.
        btnSubmit.setOnClickListener { v ->
            Haptics.tap(this, v)
            if (registerMode) doRegister() else doLogin()
        }
        btnForgot.setOnClickListener { showForgotDialog() }
        btnResend.setOnClickListener { onResendConfirm() }
        // Skip finishes without calling setResult, so the caller sees the default RESULT_CANCELED
        // rather than RESULT_OK.
        findViewById<Button>(R.id.btnSkip).setOnClickListener { finish() }

        // A caller can open straight into registration by putting EXTRA_START_REGISTER as true; a
        // missing extra means login mode.
        setMode(intent.getBooleanExtra(EXTRA_START_REGISTER, false))
    }

    /**
     * The password field is never hidden, so both modes share it; the account field belongs to
     * login, while username, email and confirm belong to registration. The active tab gets
     * btn_primary, the accent colour and white text, and the other tab gets chip_off with
     * surfaceAlt and ink.
     */
    private fun setMode(register: Boolean) {
        registerMode = register
        accountGroup.visibility = if (register) View.GONE else View.VISIBLE
        usernameGroup.visibility = if (register) View.VISIBLE else View.GONE
        emailGroup.visibility = if (register) View.VISIBLE else View.GONE
        confirmGroup.visibility = if (register) View.VISIBLE else View.GONE
        btnForgot.visibility = if (register) View.GONE else View.VISIBLE
        btnResend.visibility = if (register) View.GONE else View.VISIBLE
        loginHint.visibility = if (register) View.GONE else View.VISIBLE
        btnSubmit.text = if (register) "注册" else "登录"
        val p = ThemeColors.current(this)
        btnModeLogin.setBackgroundResource(if (register) R.drawable.chip_off else R.drawable.btn_primary)
        ThemeColors.shapeColor(btnModeLogin, if (register) p.surfaceAlt else p.accent)
        // 0xFFFFFFFF is a Long literal because it exceeds Int range; toInt gives the opaque-white
        // ARGB colour int.
        btnModeLogin.setTextColor(if (register) p.ink else 0xFFFFFFFF.toInt())
        btnModeRegister.setBackgroundResource(if (register) R.drawable.btn_primary else R.drawable.chip_off)
        ThemeColors.shapeColor(btnModeRegister, if (register) p.accent else p.surfaceAlt)
        btnModeRegister.setTextColor(if (register) 0xFFFFFFFF.toInt() else p.ink)
        // Clears any message from the previous mode so it doesn't show under the wrong form.
        hideStatus()
    }

    private fun showStatus(msg: String) { loginStatus.text = msg; loginStatus.visibility = View.VISIBLE }
    private fun hideStatus() { loginStatus.visibility = View.GONE }
    private fun setBusy(b: Boolean) {
        busy = b
        btnSubmit.isEnabled = !b
        // The idle label follows the current mode, so ending a request restores either "注册" or
        // "登录".
        btnSubmit.text = if (b) "请稍候…" else if (registerMode) "注册" else "登录"
    }
    private fun toast(msg: String) { Toast.makeText(this, msg, Toast.LENGTH_LONG).show() }

    // ---- 注册：用户名/邮箱/密码格式校验 → （开确认时）发确认邮件 ----
    private fun doRegister() {
        // Checks run in order, and the first failure shows its message and returns before any
        // request. The password is not trimmed, so spaces count toward the six: "abc12" has 5
        // characters and is refused.
        if (busy) return
        val username = usernameEdit.text.toString().trim()
        val email = emailEdit.text.toString().trim()
        val pw = passwordEdit.text.toString()
        val pw2 = confirmEdit.text.toString()

        if (!Auth.isValidUsername(username)) { showStatus("用户名格式不对：只用字母、数字、下划线，3 到 20 位"); return }
        if (!Auth.isValidEmail(email)) { showStatus("邮箱格式好像不对，检查一下"); return }
        if (pw.length < 6) { showStatus("密码至少要 6 位"); return }
        if (pw != pw2) { showStatus("两次输的密码不一致，再检查一下"); return }

        setBusy(true); showStatus("正在检查用户名…")
        // The username lookup and signUp run in one background block; throwing AuthException there
        // skips signUp and shows up as err, whose message the callback displays.
        Async.ioThen({
            // 注册前先查用户名，已被占用则直接提示
            if (Profiles.usernameExists(this, username)) {
                throw Auth.AuthException("这个用户名已经被占用了，换一个吧")
            }
            Auth.signUp(this, username, email, pw)
        }) { res, err ->
            setBusy(false)
            // A null result without an error is also treated as failure, and the fallback text is
            // used when err is null or has no message.
            if (err != null || res == null) {
                showStatus(err?.message ?: "注册失败，请稍后再试")
            } else if (res.needsConfirm || res.session == null) {
                // 需要邮箱确认：切回登录模式，引导去邮箱确认后再登录
                setMode(false)
                // After mail confirmation the next login is by email, so the account field is
                // filled with it and the old password is cleared.
                accountEdit.setText(email)
                passwordEdit.setText("")
                showStatus("注册成功！确认邮件已发到 $email，点邮件里的链接确认后，再回来用邮箱登录。")
                toast("确认邮件已发送，请去邮箱确认")
            } else {
                // 无需确认，直接登录上了
                afterLogin()
            }
        }
    }

    private fun doLogin() {
        if (busy) return
        // Only the account is trimmed; Auth.signIn gets the whole string and decides whether it is
        // a username or an email.
        val account = accountEdit.text.toString().trim()
        val pw = passwordEdit.text.toString()
        if (account.isEmpty()) { showStatus("先填用户名或邮箱"); return }
        if (pw.length < 6) { showStatus("密码至少 6 位"); return }
        setBusy(true); showStatus("正在登录…")
        Async.ioThen({ Auth.signIn(this, account, pw) }) { res, err ->
            setBusy(false)
            if (err != null || res == null) {
                showStatus(err?.message ?: "登录失败，请稍后再试")
            } else {
                afterLogin()   // 复用「确保档案 → 认领本机记录」链路
            }
        }
    }

    /**
     * 登录/注册成功后统一收口：
     *  1) ensureProfile：确保用户档案存在；
     *  2) 用户名被占 → 弹窗重填用户名；
     *  3) 否则认领本机记录并推送，然后结束页面。
     */
    private fun afterLogin() {
        // Busy is set again so the submit button stays disabled while the profile and records
        // sync.
        setBusy(true); showStatus("登录成功，正在同步你的数据…")
        // The error argument is ignored: only USERNAME_TAKEN leads to the rename dialog, and any
        // other outcome, including a failure, goes on to claimAndFinish.
        Async.ioThen({ Profiles.ensureProfile(this) }) { r, _ ->
            if (r == Profiles.EnsureResult.USERNAME_TAKEN) {
                setBusy(false)
                promptNewUsername(0)
            } else {
                claimAndFinish()
            }
        }
    }

    /** 用户名被占：弹窗重取，有限次后放弃，直接收尾 */
    private fun promptNewUsername(attempt: Int) {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            hint = "新的用户名（字母、数字、下划线，3 到 20 位）"
        }
        AlertDialog.Builder(this)
            .setTitle("用户名被占用了")
            .setMessage("你注册用的用户名在建档时发现已被别人占用（很罕见）。换一个用户名继续，账号本身不受影响。")
            .setView(input)
            .setNegativeButton("稍后再说") { _, _ -> claimAndFinish() }
            .setPositiveButton("就用这个") { _, _ ->
                val name = input.text.toString().trim()
                if (!Auth.isValidUsername(name)) {
                    toast("用户名格式不对：字母、数字、下划线，3 到 20 位")
                    // Attempts 0, 1 and 2 each open a dialog, so at most three are shown; a bad
                    // name at attempt 2 gives up and still finishes through claimAndFinish, as
                    // "稍后再说" does.
                    if (attempt < 2) promptNewUsername(attempt + 1) else claimAndFinish()
                } else {
                    setBusy(true)
                    // Any result other than USERNAME_TAKEN, including an error, is treated as done
                    // and moves on to claiming records.
                    Async.ioThen({ Profiles.insertWithNewUsername(this, name) }) { r, _ ->
                        setBusy(false)
                        if (r == Profiles.EnsureResult.USERNAME_TAKEN) {
                            toast("这个也被占用了，再换一个"); if (attempt < 2) promptNewUsername(attempt + 1) else claimAndFinish()
                        } else claimAndFinish()
                    }
                }
            }.show()
    }

    /**
     * Every path ends with RESULT_OK and finish, because login has already succeeded; a sync error
     * only changes the toast. CloudNeedsV2Exception is tested before the generic non-null case so
     * it gets its own message.
     */
    private fun claimAndFinish() {
        Store.claimAndPushAll(this, db) { err ->
            val name = Auth.username(this).orEmpty()
            if (err is CloudNeedsV2Exception) {
                toast("登录成功。提醒：云端还没升级到 v2，记录暂时仅本地保存")
            } else if (err != null) {
                toast("欢迎回来，$name（旧记录补传云端没成功，之后同步时会自动补）")
            } else {
                toast("欢迎回来，$name")
            }
            setResult(RESULT_OK)
            finish()
        }
    }

    // ---- 重发确认邮件：注册后没收到确认邮件时使用 ----
    private fun onResendConfirm() {
        // 账号栏里已是合法邮箱就直接重发，否则弹窗填写
        val acc = accountEdit.text.toString().trim()
        // The mail is resent at once only when the account field already holds a valid email;
        // otherwise a dialog asks for one, prefilled when the text at least contains "@".
        if (acc.contains("@") && Auth.isValidEmail(acc)) {
            sendResend(acc); return
        }
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "注册时用的邮箱"
            if (acc.contains("@")) setText(acc)
        }
        AlertDialog.Builder(this)
            .setTitle("重新发送确认邮件")
            .setMessage("填注册时用的邮箱，会再发一封确认邮件；点新邮件里的链接会回到 App 显示确认成功。")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("重新发送") { _, _ ->
                val mail = input.text.toString().trim()
                // return@setPositiveButton leaves only the click lambda; the dialog still closes,
                // so an invalid address just shows a toast and sends nothing.
                if (!Auth.isValidEmail(mail)) { toast("邮箱格式好像不对"); return@setPositiveButton }
                sendResend(mail)
            }
            .show()
    }

    private fun sendResend(mail: String) {
        // The block returns true only so that ioThen has a result; the callback looks only at err.
        Async.ioThen({ Auth.resendConfirmation(this, mail); true }) { _, err ->
            if (err == null) toast("确认邮件已重新发送，去邮箱看看（也翻一下垃圾箱）")
            else toast("发送失败：${err.message}")
        }
    }

    /** 忘记密码：填邮箱 → 发重置邮件 */
    private fun showForgotDialog() {
        val input = EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            hint = "注册时用的邮箱"
            val acc = accountEdit.text.toString().trim()
            if (acc.contains("@")) setText(acc)
        }
        AlertDialog.Builder(this)
            .setTitle("忘记密码")
            .setMessage("填注册时用的邮箱，会给你发一封重置邮件；点邮件里的链接会回到 App 里设新密码。")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送重置邮件") { _, _ ->
                val mail = input.text.toString().trim()
                if (!Auth.isValidEmail(mail)) { toast("邮箱格式好像不对"); return@setPositiveButton }
                // The success toast doesn't confirm that the address is registered; it only says
                // the request went through without an error.
                Async.ioThen({ Auth.sendPasswordReset(this, mail); true }) { _, err ->
                    if (err == null) toast("重置邮件已发送（如果这个邮箱注册过），请查收并点里面的链接")
                    else toast("发送失败：${err.message}")
                }
            }
            .show()
    }

    /**
     * Read with getBooleanExtra in onCreate, so callers should put a Boolean under this key.
     */
    companion object { const val EXTRA_START_REGISTER = "extra_start_register" }
}
