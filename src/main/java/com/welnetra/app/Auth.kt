/*
 * Registers, signs in, refreshes and signs out users against a Supabase Auth server over blocking
 * HttpURLConnection calls, and keeps the resulting session in a private SharedPreferences file.
 * Every network operation goes through request, which joins the configured base URL with an
 * /auth/v1 path, sends the anon key as apikey and returns the status code with the body text.
 * Non-2xx replies are turned by friendlyError into an AuthException carrying a message for the
 * user. Token replies are parsed by sessionFrom into a Session and stored by saveSession.
 * session() reads that store back and feeds the accessors, refresh, sign-out and metadata updates,
 * so those calls need a prior sign-in or a sign-up that returned a session.
 */
package com.welnetra.app

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Supabase Auth（邮箱+密码）。走原生 HttpURLConnection 直连 Supabase
 * 官方端点 {url}/auth/v1/...。
 *
 * 邮箱确认和找回密码的邮件会回跳到 CONFIRM_DEEP_LINK / RESET_DEEP_LINK 这两个深链。
 */
object Auth {

    /**
     * The file name and keys under which saveSession writes and session() reads; K_EMAIL and
     * K_EXPIRES sit further down, which is fine because const vals are inlined at compile time.
     */
    private const val PREFS = "welnetra_auth"
    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_UID = "user_id"
    private const val K_USERNAME = "username"

    // 邮箱确认后 Supabase 跳回的深链。
    const val CONFIRM_DEEP_LINK = "welnetra://email-confirmed"
    // 找回密码邮件点回来的深链。
    const val RESET_DEEP_LINK = "welnetra://reset-password"

    // 用户名：3-20 位，字母/数字/下划线
    fun isValidUsername(username: String): Boolean =
        username.trim().matches(Regex("^[A-Za-z0-9_]{3,20}$"))

    fun isValidEmail(email: String): Boolean =
        email.trim().matches(Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"))

    /**
     * expiresAtSec is an absolute Unix time in seconds, computed on the device from the server's
     * relative lifetime, not sent by the server.
     */
    data class Session(
        val accessToken: String,
        val refreshToken: String,
        val userId: String,
        val username: String,
        val email: String,
        val expiresAtSec: Long,
    )

    /** signup 的结果：要么直接登录了（needsConfirm=false），要么要先去邮箱确认。 */
    data class SignUpResult(val session: Session?, val needsConfirm: Boolean)

    /**
     * Its message is shown to the user as is, so friendlyError and the callers put
     * ready-to-display text in it.
     */
    class AuthException(message: String) : RuntimeException(message)

    // ---------- 会话存取 ----------

    fun session(ctx: Context): Session? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A session counts only if both the access token and the user id are stored; if either is
        // missing the result is null and isLoggedIn is false. The other fields fall back to empty
        // strings or 0.
        val token = p.getString(K_ACCESS, null) ?: return null
        val uid = p.getString(K_UID, null) ?: return null
        return Session(
            accessToken = token,
            refreshToken = p.getString(K_REFRESH, "") ?: "",
            userId = uid,
            username = p.getString(K_USERNAME, "") ?: "",
            email = p.getString(K_EMAIL, "") ?: "",
            expiresAtSec = p.getLong(K_EXPIRES, 0),
        )
    }

    private const val K_EMAIL = "email"
    private const val K_EXPIRES = "expires_at_sec"

    fun isLoggedIn(ctx: Context) = session(ctx) != null
    fun userId(ctx: Context): String? = session(ctx)?.userId
    fun username(ctx: Context): String? = session(ctx)?.username
    fun email(ctx: Context): String? = session(ctx)?.email
    /** 取当前会话的 JWT（未登录返回 null）。 */
    fun accessToken(ctx: Context): String? = session(ctx)?.accessToken

    /**
     * Overwrites all six keys together, so a refreshed session fully replaces the old one; apply()
     * writes to disk in the background, but a session() call made right after already sees the new
     * values.
     */
    fun saveSession(ctx: Context, s: Session) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_ACCESS, s.accessToken)
            .putString(K_REFRESH, s.refreshToken)
            .putString(K_UID, s.userId)
            .putString(K_USERNAME, s.username)
            .putString(K_EMAIL, s.email)
            .putLong(K_EXPIRES, s.expiresAtSec)
            .apply()
    }

    /**
     * Wipes the whole prefs file, not just the six session keys.
     */
    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // ---------- 底层请求 ----------

    private fun base(ctx: Context): String {
        val url = Config.supabaseUrl(ctx)
        // Fails before any connection is opened, so every account operation reports a missing
        // configuration the same way.
        if (url.isEmpty()) {
            throw AuthException("还没配置云端地址，先到管理员设置里填好云端地址和 anon key")
        }
        return url
    }

    private fun request(
        ctx: Context,
        path: String,
        method: String,
        body: JSONObject?,
        bearer: String?,
    ): Pair<Int, String> {
        val endpoint = base(ctx) + path
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // A 12-second limit applies to both connecting and reading; timeouts and connection errors
        // thrown here, while writing the body or at responseCode are not caught and reach the
        // caller.
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.setRequestProperty("apikey", Config.supabaseAnonKey(ctx))
        conn.setRequestProperty("Content-Type", "application/json")
        // 有就带上 Bearer。
        if (bearer != null) conn.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = conn.responseCode
        val text = try {
            // 2xx bodies come from inputStream and others from errorStream, which may be null; a
            // null stream or a read failure yields an empty string rather than an exception.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            ""
        }
        conn.disconnect()
        return code to text
    }

    /** 把 Supabase 报错转成用户能看懂的人话。 */
    private fun friendlyError(code: Int, body: String): AuthException {
        // Takes the first key present in the list order, so
        // {"error":"invalid_grant","error_description":"Invalid login credentials"} yields the
        // description and matches the first case below. A body that is not JSON, including an
        // empty one, falls back to its first 120 characters.
        val rawMsg = try {
            val j = JSONObject(body)
            // 按顺序取第一个存在的错误字段
            val cand = listOf("msg", "error_description", "message", "error")
                .firstOrNull { j.has(it) }
            cand?.let { j.optString(it) } ?: ""
        } catch (e: Exception) {
            body.take(120)
        }
        val msg = rawMsg.lowercase()
        // Text matches are checked before status codes. For example, a 401 whose message is
        // "Invalid login credentials" gets the wrong-password text, a 401 with an empty body gets
        // the re-login text, and a 500 with an empty body gets the generic "HTTP 500" text.
        val friendly = when {
            msg.contains("invalid login credentials") -> "账号或密码不对，再检查一下"
            msg.contains("email not confirmed") ->
                "邮箱还没确认：先去邮箱里点确认链接，回来就能登录；没收到邮件就点下方的「没收到确认邮件？重新发送」再发一封"
            msg.contains("user already registered") || msg.contains("already been registered") ->
                "这个邮箱已经注册过了，直接登录就行"
            msg.contains("password should be at least") -> "密码至少要 6 位"
            msg.contains("unable to validate email") || msg.contains("invalid format") ->
                "邮箱格式好像不对"
            msg.contains("rate limit") -> "操作太频繁了，过一会儿再试"
            code == 401 || code == 403 -> "登录状态不对（HTTP $code），请重新登录"
            else -> if (rawMsg.isNotEmpty()) rawMsg else "请求失败（HTTP $code）"
        }
        return AuthException(friendly)
    }

    /**
     * Returns null when the body has no usable access_token or user id. signUp reads null as
     * "email confirmation needed", while signInWithEmail and tryRefresh treat it as failure.
     */
    private fun sessionFrom(body: String, fallbackUsername: String, fallbackEmail: String): Session? {
        val j = try {
            JSONObject(body)
        } catch (e: Exception) {
            return null
        }
        val access = j.optString("access_token")
        if (access.isEmpty()) return null
        val user = j.optJSONObject("user") ?: return null
        val uid = user.optString("id")
        if (uid.isEmpty()) return null
        val meta = user.optJSONObject("user_metadata")
        // optString gives "" for a missing key, which then picks fallbackUsername.
        val uname = meta?.optString("username") ?: ""
        // A missing expires_in counts as 3600, so at a device time of 1,000,000 s the session
        // expires at 1,003,600.
        val expiresIn = j.optLong("expires_in", 3600)
        val email = user.optString("email").ifEmpty { fallbackEmail }
        return Session(
            accessToken = access,
            refreshToken = j.optString("refresh_token"),
            userId = uid,
            username = if (uname.isEmpty()) fallbackUsername else uname,
            email = email,
            expiresAtSec = System.currentTimeMillis() / 1000 + expiresIn,
        )
    }

    /**
     * 从 /auth/v1/user 的 user JSON 拼一个 Session，有效期按 1 小时算。
     */
    fun sessionFromUserObject(user: JSONObject, accessToken: String, refreshToken: String): Session {
        // Does not check that id is present, and always uses a one-hour lifetime whatever the real
        // token expiry is.
        val uname = user.optJSONObject("user_metadata")?.optString("username") ?: ""
        return Session(
            accessToken = accessToken,
            refreshToken = refreshToken,
            userId = user.optString("id"),
            username = uname,
            email = user.optString("email"),
            expiresAtSec = System.currentTimeMillis() / 1000 + 3600,
        )
    }

    // ---------- 账号操作 ----------

    /**
     * 注册：username 存进用户资料 metadata，邮箱当账号。
     * 返回里拿不到会话时 needsConfirm=true，用户要先去邮箱点链接；
     * 回跳地址是 welnetra://email-confirmed。
     */
    fun signUp(ctx: Context, username: String, email: String, password: String): SignUpResult {
        // Username and email are trimmed, but the password is sent exactly as typed.
        val uname = username.trim()
        val mail = email.trim()
        val body = JSONObject()
            .put("email", mail)
            .put("password", password)
            .put("data", JSONObject().put("username", uname))
            .put("email_redirect_to", CONFIRM_DEEP_LINK)
        // The redirect goes both in the query string and in the body's email_redirect_to.
        val redirect = java.net.URLEncoder.encode(CONFIRM_DEEP_LINK, "UTF-8")
        val (code, resp) = request(ctx, "/auth/v1/signup?redirect_to=$redirect", "POST", body,
            bearer = Config.supabaseAnonKey(ctx))
        if (code !in 200..299) throw friendlyError(code, resp)

        // The fallbacks ensure the stored session carries the typed username and email even when
        // the reply omits them.
        val s = sessionFrom(resp, uname, mail)
        return if (s != null) {
            saveSession(ctx, s) // 直接拿到会话就落盘
            SignUpResult(s, needsConfirm = false)
        } else {
            SignUpResult(null, needsConfirm = true)
        }
    }

    /** 凭邮箱登录；成功后缓存会话。 */
    fun signInWithEmail(ctx: Context, email: String, password: String): Session {
        val mail = email.trim()
        val body = JSONObject().put("email", mail).put("password", password)
        val (code, resp) = request(ctx, "/auth/v1/token?grant_type=password", "POST", body,
            bearer = Config.supabaseAnonKey(ctx))
        if (code !in 200..299) throw friendlyError(code, resp)

        // An empty fallback username means the session username is empty if the server's
        // user_metadata has none.
        val s = sessionFrom(resp, "", mail) ?: throw AuthException("登录返回异常，请稍后再试")
        saveSession(ctx, s)
        return s
    }

    /**
     * 凭用户名登录：用户名先查绑定的邮箱，再用邮箱+密码登录。
     * 含 @ 的账号直接当邮箱登录。
     */
    fun signIn(ctx: Context, account: String, password: String): Session {
        val acc = account.trim()
        // Any account containing "@" is treated as an email; otherwise the username is first
        // resolved to an email through Profiles, and a null result is reported as an unknown
        // username.
        return if (acc.contains("@")) {
            signInWithEmail(ctx, acc, password)
        } else {
            val mail = Profiles.getEmailByUsername(ctx, acc)
                ?: throw AuthException("找不到这个用户名（首次登录请先用邮箱登录一次，之后用户名也能登）")
            signInWithEmail(ctx, mail, password)
        }
    }

    /**
     * 用 refresh_token 续期。成功返回 true 并落盘新会话，失败返回 false。
     */
    fun tryRefresh(ctx: Context): Boolean {
        // Refresh needs a stored session with a non-empty refresh token.
        val old = session(ctx) ?: return false
        if (old.refreshToken.isEmpty()) return false
        return try {
            val body = JSONObject().put("refresh_token", old.refreshToken)
            val (code, resp) = request(ctx, "/auth/v1/token?grant_type=refresh_token", "POST", body,
                bearer = Config.supabaseAnonKey(ctx))
            // On any failure the old session stays stored; only a successful parse replaces it.
            if (code !in 200..299) false
            else {
                // The old username and email serve as fallbacks, so a refresh reply without
                // metadata does not blank them.
                val s = sessionFrom(resp, old.username, old.email) ?: return false
                saveSession(ctx, s)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 取当前登录用户的完整 user JSON（GET /auth/v1/user，用 access_token 当 Bearer）。
     */
    fun fetchUser(ctx: Context): JSONObject {
        val s = session(ctx) ?: throw AuthException("还没登录")
        return fetchUserWithToken(ctx, s.accessToken)
    }

    /** 用指定的 access_token 取 user JSON，不读本地会话。 */
    fun fetchUserWithToken(ctx: Context, accessToken: String): JSONObject {
        val (code, resp) = request(ctx, "/auth/v1/user", "GET", null, bearer = accessToken)
        if (code !in 200..299) throw friendlyError(code, resp)
        // A 2xx reply whose body is not JSON throws a JSONException here.
        return JSONObject(resp)
    }

    /** 退出：通知 Supabase 作废后清本地。 */
    fun signOut(ctx: Context) {
        val s = session(ctx)
        if (s != null) {
            try {
                // The logout status code is ignored and network exceptions are swallowed, so the
                // local clear always runs.
                request(ctx, "/auth/v1/logout", "POST", null, bearer = s.accessToken)
            } catch (e: Exception) {
                // 退出时服务器不可达也不影响本地登出
            }
        }
        clear(ctx)
    }

    /** 重新发一封注册确认邮件。走 /auth/v1/resend，type=signup。 */
    fun resendConfirmation(ctx: Context, email: String) {
        // 同注册：带上回跳深链，新邮件里的确认链接点完也进 app。
        val redirect = java.net.URLEncoder.encode(CONFIRM_DEEP_LINK, "UTF-8")
        // Resent mail carries the same confirmation deep link as signUp.
        val body = JSONObject().put("type", "signup").put("email", email.trim())
            .put("email_redirect_to", CONFIRM_DEEP_LINK)
        val (code, resp) = request(ctx, "/auth/v1/resend?redirect_to=$redirect", "POST", body,
            bearer = Config.supabaseAnonKey(ctx))
        if (code !in 200..299) throw friendlyError(code, resp)
    }

    /** 发送「重置密码」邮件，回跳地址是 RESET_DEEP_LINK。 */
    fun sendPasswordReset(ctx: Context, email: String) {
        val redirect = java.net.URLEncoder.encode(RESET_DEEP_LINK, "UTF-8")
        val body = JSONObject().put("email", email.trim())
        // The server's reset email links back to RESET_DEEP_LINK, where the token for
        // updatePasswordWithToken is expected to come from.
        val (code, resp) = request(ctx, "/auth/v1/recover?redirect_to=$redirect", "POST", body,
            bearer = Config.supabaseAnonKey(ctx))
        if (code !in 200..299) throw friendlyError(code, resp)
    }

    /** 用给定的 access_token 设置新密码（PUT /auth/v1/user）。 */
    fun updatePasswordWithToken(ctx: Context, accessToken: String, newPassword: String) {
        val body = JSONObject().put("password", newPassword)
        val (code, resp) = request(ctx, "/auth/v1/user", "PUT", body, bearer = accessToken)
        if (code !in 200..299) throw friendlyError(code, resp)
    }

    /** 改 auth 用户名：更新 user_metadata.username 并同步本机会话缓存，不动登录邮箱。 */
    @Throws(IOException::class, JSONException::class)
    fun updateUsernameMetadata(ctx: Context, newUsername: String) {
        // Does nothing when no one is logged in; the local copy is changed only after a 2xx reply
        // and keeps the same tokens.
        val s = session(ctx) ?: return
        val body = JSONObject().put("data", JSONObject().put("username", newUsername))
        val (code, resp) = request(ctx, "/auth/v1/user", "PUT", body, bearer = s.accessToken)
        if (code !in 200..299) throw friendlyError(code, resp)
        saveSession(ctx, s.copy(username = newUsername))
    }

    // ---- 昵称：纯显示名，存 user_metadata.nickname,不动用户名字段、不改邮箱 ----

    /** 读当前昵称(没设或失败返回空)。读 auth user_metadata.nickname。 */
    fun fetchNickname(ctx: Context): String {
        // An empty string covers not logged in, a non-2xx reply, a network error, a non-JSON body
        // and an unset nickname alike.
        val s = session(ctx) ?: return ""
        return try {
            val (code, resp) = request(ctx, "/auth/v1/user", "GET", null, bearer = s.accessToken)
            if (code in 200..299) JSONObject(resp).optJSONObject("user_metadata")?.optString("nickname") ?: ""
            else ""
        } catch (e: Exception) { "" }
    }

    /** 写昵称到 user_metadata.nickname。 */
    fun updateNicknameMetadata(ctx: Context, nickname: String) {
        // Unlike the username update, nothing is cached locally, since Session has no nickname
        // field.
        val s = session(ctx) ?: return
        val body = JSONObject().put("data", JSONObject().put("nickname", nickname))
        val (code, resp) = request(ctx, "/auth/v1/user", "PUT", body, bearer = s.accessToken)
        if (code !in 200..299) throw friendlyError(code, resp)
    }
}
