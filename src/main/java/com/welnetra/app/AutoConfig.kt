/*
 * Stores the auto-bookkeeping switch in its own private preferences file, defaulting to on. It
 * decides notification access by searching the system's list of enabled listener components for
 * this package.
 */
package com.welnetra.app

import android.content.Context
import android.provider.Settings

/**
 * 自动记账的本地开关，以及「通知使用权」是否已授予的判断。
 * 通知使用权是系统级授权，只能通过系统 Settings 里读到我们的 component 在不在来判断——不在 = 没开。
 */
object AutoConfig {

    private const val PREFS = "welnetra_auto"
    private const val KEY_ENABLED = "auto_enabled"

    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /**
     * 检查系统授权：通知使用权是否开给了我们。
     * 读 Secure 表里的 enabled_notification_listeners。
     * 返回 true 表示本应用的组件在列表里。
     */
    fun isListenerGranted(ctx: Context): Boolean {
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
            ?: return false
        // The value is a colon-separated list of package/class entries. Requiring the trailing
        // slash stops a package whose name only starts with ours from counting as a match.
        return flat.split(":").any { it.startsWith(ctx.packageName + "/") }
    }
}
