/*
 * Handles the signup confirmation deep link. onCreate sets up the views and the button, then
 * parseDeepLink reads the intent's URI and picks a message. In the token case it also signs the
 * user in through Auth in the background. sessionSaved is the only state shared between that
 * background callback and the button, and it decides whether the button opens MainActivity or
 * LoginActivity.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import java.net.URLDecoder

/**
 * 注册确认邮件的落地页。
 *
 * 链接参数可能在 fragment #，也可能在 query ?，两处都读：
 *   1. 带 error：告诉用户链接不能用了，回登录页重发。
 *   2. 带 access_token 且 type=signup：用 token 建会话并保存，成功后直接进入。
 *   3. 建会话失败或没有 token：提示已确认，回去登录。
 */
class EmailConfirmedActivity : Activity() {
    private lateinit var titleText: TextView
    private lateinit var statusText: TextView
    private lateinit var btnGo: Button
    /**
     * This is set only after a session is saved, so a tap before the background work finishes
     * still goes to the login screen.
     */
    private var sessionSaved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_confirmed)
        ThemeColors.apply(this)

        titleText = findViewById(R.id.confirmTitle)
        statusText = findViewById(R.id.confirmStatus)
        btnGo = findViewById(R.id.btnConfirmGo)

        btnGo.setOnClickListener { v ->
            Haptics.tap(this, v)
            val target = if (sessionSaved) MainActivity::class.java else LoginActivity::class.java
            val i = Intent(this, target)
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(i)
            // finish removes this landing page, so Back does not return to it.
            finish()
        }

        parseDeepLink(intent?.data)
    }

    /** 把 a=1&b=2 形式的参数串解码成 map。 */
    private fun parseParams(s: String?): Map<String, String> {
        if (s.isNullOrEmpty()) return emptyMap()
        return s.split("&").mapNotNull { part ->
            val eq = part.indexOf('=')
            // eq <= 0 drops parts with no "=" or with an empty key. For example, "x" and "=1" are
            // skipped, while "a=" yields a mapped to an empty value.
            if (eq <= 0) null
            else {
                // Key and value are decoded only after splitting, so an encoded "&" or "=" inside
                // a value does not break the split.
                val k = URLDecoder.decode(part.substring(0, eq), "UTF-8")
                val v = URLDecoder.decode(part.substring(eq + 1), "UTF-8")
                k to v
            }
        }.toMap()
    }

    private fun parseDeepLink(data: Uri?) {
        val frag = parseParams(data?.encodedFragment)
        val query = parseParams(data?.encodedQuery)

        // For every key, a fragment value takes precedence over a query value.
        val errorCode = frag["error"] ?: query["error"]
        if (errorCode != null) {
            titleText.text = "这个确认链接不能用了"
            statusText.text = "多半是链接已过期、或已经点过一次。请回登录页，点「没收到确认邮件？重新发送」再发一封新的确认邮件。"
            return
        }

        val accessToken = frag["access_token"] ?: query["access_token"]
        // A missing refresh token becomes an empty string and does not block sign-in; only the
        // access token and type=signup are required.
        val refreshToken = frag["refresh_token"] ?: query["refresh_token"] ?: ""
        val type = frag["type"] ?: query["type"] ?: ""

        if (!accessToken.isNullOrEmpty() && type == "signup") {
            statusText.text = "邮箱已确认，正在为你登录…"
            // The user lookup and session building run as block. Their result or error is handed
            // to done, which updates the views.
            Async.ioThen(
                block = {
                    val user = Auth.fetchUserWithToken(this, accessToken)
                    Auth.sessionFromUserObject(user, accessToken, refreshToken)
                },
                done = { session, err ->
                    if (err == null && session != null) {
                        Auth.saveSession(this, session)
                        sessionSaved = true
                        statusText.text = "邮箱已确认，你也已经登录啦，开始记录你的 Zest Life 吧。"
                        btnGo.text = "进入 Zest Life"
                        Haptics.success(this)
                    } else {
                        // Any error or null session leaves sessionSaved false, so the button sends
                        // the user to log in manually.
                        statusText.text = "邮箱已确认成功。自动登录没接上，回去输一次账号密码就能登录。"
                    }
                }
            )
        } else {
            statusText.text = "邮箱已确认成功。回去用你的账号登录，就能开始用了。"
        }
    }
}
