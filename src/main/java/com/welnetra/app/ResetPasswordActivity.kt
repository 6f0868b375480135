/*
 * Landing page for a password-reset link. It reads access_token and error from the link's fragment
 * or its query. An error or a missing token hides the form and explains that the link is dead.
 * Otherwise submit checks the two password fields, then sets the password with that token on an IO
 * thread and reports the outcome in the status text.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/**
 * 重置密码邮件的落地页（welnetra://reset-password）。
 * 链接参数可能在 fragment #，也可能在 query ?，两处都读（fragment 优先）：
 * 带 error 或没有 access_token 时收起表单并说明；否则填两遍新密码，用这个 token 设置。
 */
class ResetPasswordActivity : Activity() {
    private lateinit var form: View
    private lateinit var statusText: TextView
    private lateinit var btnSubmit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        ThemeColors.apply(this)

        form = findViewById(R.id.resetForm)
        statusText = findViewById(R.id.resetStatus)
        btnSubmit = findViewById(R.id.btnResetSubmit)
        findViewById<Button>(R.id.btnResetBack).setOnClickListener { v ->
            Haptics.tap(this, v)
            val i = Intent(this, LoginActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP returns to a login screen already in the task instead of
            // stacking a new one.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
            finish()
        }

        val data = intent?.data
        // 把 fragment 当成 query 串借 Uri 解码。
        val frag = Uri.parse("x://h?" + (data?.encodedFragment ?: ""))
        // When a key appears in both places, the fragment value wins.
        fun param(k: String): String? = frag.getQueryParameter(k) ?: data?.getQueryParameter(k)
        val token = param("access_token")
        if (param("error") != null || token.isNullOrEmpty()) {
            form.visibility = View.GONE
            statusText.text = "这个重置链接不能用了：多半是已过期或已经用过。请回登录页，点「忘记密码」再发一封。"
            return
        }
        // The submit button is wired only when a usable token exists, and it captures that token.
        btnSubmit.setOnClickListener { submit(token) }
    }

    private fun submit(token: String) {
        val pw = findViewById<EditText>(R.id.newPasswordEdit).text.toString()
        val pw2 = findViewById<EditText>(R.id.newPasswordEdit2).text.toString()
        // The checks run in order: length first, then the match between the two fields.
        if (pw.length < 6) { statusText.text = "新密码至少 6 位"; return }
        if (pw != pw2) { statusText.text = "两次输入的新密码不一样"; return }
        // The button stays disabled after success and is re-enabled only on failure, so the same
        // token is not submitted twice.
        btnSubmit.isEnabled = false
        statusText.text = "正在设置新密码…"
        Async.ioThen({ Auth.updatePasswordWithToken(this, token, pw); true }) { _, err ->
            if (err == null) {
                Haptics.success(this)
                form.visibility = View.GONE
                statusText.text = "新密码设好了，回登录页用新密码登录吧。"
            } else {
                btnSubmit.isEnabled = true
                statusText.text = "设置失败：${err.message}"
            }
        }
    }
}
