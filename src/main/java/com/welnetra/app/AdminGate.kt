/*
 * Checks admin credentials by comparing a SHA-256 hex digest of the typed password with a digest
 * kept in private SharedPreferences. If no digest is stored yet, storedHash writes the initial
 * password's digest first. verify and changePassword use the same prefs file and key, so a new
 * password applies to the next verify.
 */
package com.welnetra.app

import android.content.Context
import java.security.MessageDigest

/**
 * 管理员验证：管理员入口前过一道账号密码门。
 * - 账号固定 "admin"；密码有初始值，存的是哈希（Prefs 里不落明文）
 * - 管理员可在页内改密码（改成新哈希）
 */
object AdminGate {
    const val ACCOUNT = "admin"
    private const val PREFS = "welnetra_admin"
    private const val K_HASH = "admin_pw_hash"
    private const val INITIAL_PASSWORD = "CHANGE_ME_ADMIN_PASSWORD"

    private fun hash(pw: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the digest is a
        // 64-character string.
        return md.digest(pw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    private fun storedHash(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var h = p.getString(K_HASH, null)
        if (h == null) {
            h = hash(INITIAL_PASSWORD)
            // apply writes in the background, but the computed value is returned at once, so this
            // call does not wait on the write.
            p.edit().putString(K_HASH, h).apply()
        }
        return h
    }

    /** 验证管理员账号+密码 */
    fun verify(ctx: Context, account: String, password: String): Boolean {
        // Only the account is trimmed: " admin " passes, but the password is hashed exactly as
        // typed.
        if (account.trim() != ACCOUNT) return false
        return hash(password) == storedHash(ctx)
    }

    /** 改管理员密码 */
    fun changePassword(ctx: Context, newPassword: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(K_HASH, hash(newPassword)).apply()
    }
}
