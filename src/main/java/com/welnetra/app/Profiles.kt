package com.welnetra.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.json.JSONTokener

/** Client for the `profiles` table and its RPCs. */
object Profiles {

    enum class EnsureResult { INSERTED, ALREADY_EXISTS, USERNAME_TAKEN, UNAVAILABLE }

    private data class RawResult(val code: Int, val body: String)

    private fun rpc(ctx: Context, fn: String, args: JSONObject): RawResult {
        val url = "${Config.supabaseUrl(ctx)}/rest/v1/rpc/$fn"
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 12000; c.readTimeout = 12000
        c.setRequestProperty("apikey", Config.supabaseAnonKey(ctx))
        c.setRequestProperty("Authorization", "Bearer ${Auth.accessToken(ctx) ?: Config.supabaseAnonKey(ctx)}")
        c.setRequestProperty("Content-Type", "application/json")
        c.doOutput = true
        c.outputStream.use { it.write(args.toString().toByteArray()) }
        val code = c.responseCode
        val body = try {
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (_: Exception) { "" }
        c.disconnect()
        return RawResult(code, body)
    }

    // True = taken, false = free or the check failed.
    fun usernameExists(ctx: Context, uname: String): Boolean {
        return try {
            val r = rpc(ctx, "username_exists", JSONObject().put("uname", uname.trim()))
            r.code in 200..299 && r.body.trim() == "true"
        } catch (_: Exception) { false }
    }

    // Email for a login handle, or null if none. Throws AuthException with the HTTP code on a non-2xx response.
    fun getEmailByUsername(ctx: Context, uname: String): String? {
        val r = rpc(ctx, "get_email_by_username", JSONObject().put("uname", uname.trim()))
        if (r.code !in 200..299) throw Auth.AuthException("${r.code}")
        val t = r.body.trim()
        if (t.isEmpty() || t == "null") return null
        return try {
            (JSONTokener(t).nextValue() as? String)
        } catch (_: Exception) { null }
    }

    // UNAVAILABLE = any other server error.
    fun insertProfile(ctx: Context, uid: String, username: String, email: String): EnsureResult {
        val url = "${Config.supabaseUrl(ctx)}/rest/v1/profiles"
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 12000; c.readTimeout = 12000
        c.setRequestProperty("apikey", Config.supabaseAnonKey(ctx))
        c.setRequestProperty("Authorization", "Bearer ${Auth.accessToken(ctx) ?: Config.supabaseAnonKey(ctx)}")
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Prefer", "return=minimal")
        val body = JSONObject().put("user_id", uid).put("username", username).put("email", email)
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = c.responseCode
        val text = try {
            val s = if (code in 200..299) c.inputStream else c.errorStream
            s?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (_: Exception) { "" }
        c.disconnect()
        return when {
            code in 200..299 -> EnsureResult.INSERTED
            // Postgres unique_violation. Tell which constraint fired:
            //   - user_id collision means the row for this uid already exists
            //   - username collision means a different uid is holding this username (taken)
            //   - anything else: treat as already-exists
            text.contains("23505") && text.lowercase().contains("user_id") -> EnsureResult.ALREADY_EXISTS
            text.contains("23505") && text.lowercase().contains("username") -> EnsureResult.USERNAME_TAKEN
            text.contains("23505") -> EnsureResult.ALREADY_EXISTS
            else -> EnsureResult.UNAVAILABLE
        }
    }

    // Inserts the profile row for the current session; UNAVAILABLE without a session,
    // username or email, or when the insert fails.
    fun ensureProfile(ctx: Context): EnsureResult {
        val s = Auth.session(ctx) ?: return EnsureResult.UNAVAILABLE
        if (s.username.isEmpty() || s.email.isEmpty()) return EnsureResult.UNAVAILABLE
        return try { insertProfile(ctx, s.userId, s.username, s.email) }
            catch (_: Exception) { EnsureResult.UNAVAILABLE }
    }

    // Inserts the session's uid/email under a new username; on success syncs the new username
    // to the user metadata, or failing that to the locally saved session.
    fun insertWithNewUsername(ctx: Context, newUsername: String): EnsureResult {
        val s = Auth.session(ctx) ?: return EnsureResult.UNAVAILABLE
        val r = try { insertProfile(ctx, s.userId, newUsername, s.email) }
            catch (_: Exception) { return EnsureResult.UNAVAILABLE }
        if (r == EnsureResult.INSERTED) {
            try { Auth.updateUsernameMetadata(ctx, newUsername) }
            catch (_: Exception) { Auth.saveSession(ctx, s.copy(username = newUsername)) }
        }
        return r
    }
}
