/*
 * Keeps the app's settings in one private SharedPreferences file: the cloud endpoint and key,
 * display and feedback preferences, a nickname and two flags. Every getter reads the file again on
 * each call with a fixed fallback. Every setter writes with apply, so a read soon after in the
 * same process sees the new value while the disk write may still be pending.
 */
package com.welnetra.app

import android.content.Context
import android.content.SharedPreferences

object Config {
    private const val PREFS = "welnetra_config"
    private const val KEY_URL = "supabase_url"
    private const val KEY_KEY = "supabase_anon_key"
    private const val KEY_THEME = "theme_name"
    private const val KEY_HAPTICS = "haptics_enabled"
    private const val KEY_CLOUD_NEEDS_V2 = "cloud_needs_v2"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AUTH_PROMPTED = "auth_prompt_shown"

    // 默认为空，未配置时作空兜底。
    const val DEFAULT_SUPABASE_URL = ""
    const val DEFAULT_SUPABASE_ANON_KEY = ""

    /**
     * Surrounding spaces and every trailing slash are removed on read, so callers can append a
     * path directly. For example, a stored value ending in "// " loses both the space and the two
     * slashes.
     */
    fun supabaseUrl(ctx: Context): String =
        (prefs(ctx).getString(KEY_URL, DEFAULT_SUPABASE_URL) ?: DEFAULT_SUPABASE_URL).trim().trimEnd('/')

    fun supabaseAnonKey(ctx: Context): String =
        (prefs(ctx).getString(KEY_KEY, DEFAULT_SUPABASE_ANON_KEY) ?: DEFAULT_SUPABASE_ANON_KEY).trim()

    /**
     * Only whitespace is trimmed here; slash trimming happens later, in supabaseUrl.
     */
    fun save(ctx: Context, url: String, key: String) {
        prefs(ctx).edit()
            .putString(KEY_URL, url.trim())
            .putString(KEY_KEY, key.trim())
            .apply()
    }

    /**
     * Both values are checked after trimming, so whitespace alone does not count as configured.
     */
    fun isCloudConfigured(ctx: Context): Boolean =
        supabaseUrl(ctx).isNotEmpty() && supabaseAnonKey(ctx).isNotEmpty()

    /**
     * Falls back to "warm" when no theme has been saved.
     */
    fun themeName(ctx: Context): String =
        prefs(ctx).getString(KEY_THEME, "warm") ?: "warm"

    fun setThemeName(ctx: Context, name: String) {
        prefs(ctx).edit().putString(KEY_THEME, name).apply()
    }

    fun hapticsEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_HAPTICS, true)

    fun setHapticsEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_HAPTICS, enabled).apply()
    }

    /** 远端表是否还没有 user_id 列。 */
    fun cloudNeedsV2(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_CLOUD_NEEDS_V2, false)

    fun setCloudNeedsV2(ctx: Context, needs: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_CLOUD_NEEDS_V2, needs).apply()
    }

    /** 用户昵称；空串表示还没有。 */
    fun nickname(ctx: Context): String =
        prefs(ctx).getString(KEY_NICKNAME, "") ?: ""

    fun setNickname(ctx: Context, name: String) {
        prefs(ctx).edit().putString(KEY_NICKNAME, name).apply()
    }

    /** 是否已经弹过一次登录引导——只提示一次。 */
    fun authPromptShown(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_AUTH_PROMPTED, false)

    /**
     * This only ever writes true; nothing here clears the flag again.
     */
    fun setAuthPromptShown(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_AUTH_PROMPTED, true).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
