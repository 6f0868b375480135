/*
 * Holds three fixed color palettes and repaints existing views to match the one chosen in Config,
 * without recreating the activity. Views opt in by carrying a String tag of space-separated role
 * words. apply finds the activity's content root and resolves the current palette, and applyTree
 * walks the hierarchy calling paint on each view before its children. paint maps each known role
 * to a text color or a background change, and background roles go through shapeColor, which picks
 * a recoloring strategy based on the existing background. Views inflated after a pass stay
 * unpainted until applyTree runs again.
 */
package com.welnetra.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/**
 * 主题调色板。三套：warm（默认）/ mono（黑白）/ pink（粉色）。
 * 视图用 tag 登记角色（空格分隔），applyTree 按当前主题刷色（不重启）。
 */
object ThemeColors {

    /** 一套主题的完整调色板。 */
    data class Palette(
        val bg: Int,             // 页面底（最浅）
        val card: Int,           // 卡片 / 输入框浅层
        val surfaceAlt: Int,     // 次级/选中底
        val ink: Int,            // 主字
        val inkSoft: Int,        // 次字
        val muted: Int,          // 辅字
        val hairline: Int,       // 描边
        val accent: Int,         // 主强调色（填充）
        val accentDark: Int,     // 深强调色（强调文字）
        val accentSoft: Int,     // 淡强调底
        val income: Int,         // 收入色
        val danger: Int,         // 危险色
        val switchTrackOn: Int,  // 开关 ON 轨道
        val switchThumbOff: Int, // 开关 OFF 拇指
        val switchTrackOff: Int, // 开关 OFF 轨道
    )

    /** 主题定义：选择项只含 warm / mono / pink 三套。 */
    data class ThemeDef(val id: String, val name: String, val palette: Palette)

    /**
     * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad literal
     * below would fail as soon as ThemeColors is first accessed.
     */
    private fun c(hex: String): Int = Color.parseColor(hex)

    val WARM: ThemeDef = ThemeDef("warm", "默认 · 暖纸", Palette(
        bg = c("#FAF7F2"), card = c("#FFFFFF"), surfaceAlt = c("#F3EDE3"),
        ink = c("#1E2620"), inkSoft = c("#46524A"), muted = c("#8B968C"), hairline = c("#E6DFD2"),
        accent = c("#D97E26"), accentDark = c("#B4630F"), accentSoft = c("#F7E3C8"),
        income = c("#3E7C4F"), danger = c("#B3402E"),
        switchTrackOn = c("#E9B877"), switchThumbOff = c("#A79B87"), switchTrackOff = c("#DCD3BF"),
    ))

    // mono：无彩色，仅亮度分层。
    val MONO: ThemeDef = ThemeDef("mono", "黑白", Palette(
        bg = c("#FFFFFF"), card = c("#FFFFFF"), surfaceAlt = c("#F2F2F2"),
        ink = c("#111111"), inkSoft = c("#3D3D3D"), muted = c("#6E6E6E"), hairline = c("#E3E3E3"),
        accent = c("#111111"), accentDark = c("#000000"), accentSoft = c("#F2F2F2"), // accentSoft 为浅灰底层；强调文字用 #000000
        income = c("#111111"), danger = c("#2B2B2B"),
        switchTrackOn = c("#B5B5B5"), switchThumbOff = c("#9A9A9A"), switchTrackOff = c("#DEDEDE"),
    ))

    val PINK: ThemeDef = ThemeDef("pink", "粉色", Palette(
        // 粉色：色相转粉
        bg = c("#FFF6F8"), card = c("#FFFFFF"), surfaceAlt = c("#FDE7EE"),
        ink = c("#3D2430"), inkSoft = c("#7A4A5D"), muted = c("#A97E8E"), hairline = c("#F3D9E1"),
        accent = c("#E56B8C"), accentDark = c("#C74B72"), accentSoft = c("#FDE7EE"),
        income = c("#6A9A7B"), danger = c("#D6455B"),
        switchTrackOn = c("#F3A9BE"), switchThumbOff = c("#B99BA6"), switchTrackOff = c("#F0DCE3"),
    ))

    /**
     * current and currentId search this list by id with firstOrNull, so if two entries shared an
     * id the earlier one would win.
     */
    val THEMES: List<ThemeDef> = listOf(WARM, MONO, PINK)

    /**
     * Any stored name that matches no id falls back to warm: a stored "mono" gives MONO.palette,
     * while a stored "dark" gives WARM.palette.
     */
    fun current(ctx: Context): Palette =
        THEMES.firstOrNull { it.id == Config.themeName(ctx) }?.palette ?: WARM.palette

    /**
     * This uses the same lookup as current but returns the matched id, so callers get "warm"
     * instead of an unrecognized stored value.
     */
    fun currentId(ctx: Context): String =
        THEMES.firstOrNull { it.id == Config.themeName(ctx) }?.id ?: WARM.id

    /**
     * 给 view 背景重着色。
     * GradientDrawable → 取其 mutated 副本，设色 + 可选描边后写回 background。
     * 其他非空背景 → 降级：setBackgroundTintList。
     * 无背景 → setBackgroundColor。
     */
    fun shapeColor(view: View, fill: Int, stroke: Int? = null, strokeDp: Int = 1) {
        val bg = view.background
        if (bg is GradientDrawable) {
            // mutate gives this drawable its own state, so changing its color does not also
            // recolor other views inflated from the same drawable resource.
            val d = bg.mutate() as GradientDrawable
            d.setColor(fill)
            if (stroke != null) {
                // The stroke width is converted from dp to pixels, truncated, and floored at 1 px.
                // At density 0.75, 1 dp gives 0.75, which truncates to 0 and is raised to 1 px. At
                // 2.625, 1 dp gives 2 px.
                val px = (strokeDp * view.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                d.setStroke(px, stroke)
            }
            view.background = d
        } else if (bg != null) {
            // Tinting keeps the original drawable's shape, but the stroke arguments are not used
            // on this path.
            view.backgroundTintList = ColorStateList.valueOf(fill)  // 非 GradientDrawable 降级路径
        } else {
            // With no background, the view gets a plain rectangular fill, so no stroke is drawn.
            view.setBackgroundColor(fill)
        }
    }

    /** 对 Activity 的内容根视图按当前主题刷色；找不到根视图则跳过。 */
    fun apply(activity: Activity) {
        // If the lookup returns null, the method returns without painting anything.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        applyTree(root, current(activity))
    }

    /**
     * 递归遍历视图树，按各 view 的 tag 登记的语义角色刷色。
     * 例：`tag="bg_card"` → shapeColor(view, p.card, p.hairline)。
     */
    fun applyTree(root: View, p: Palette) {
        paint(root, p)
        // Recursion depth equals view-tree depth, and each parent is painted before its children.
        if (root is ViewGroup) for (i in 0 until root.childCount) applyTree(root.getChildAt(i), p)
    }

    private fun paint(v: View, p: Palette) {
        // tag 可合并多个词（空格分隔），按词查 role；不认识的词忽略。
        val roles = (v.tag as? String) ?: return
        // The tag "bg_chip text_primary" yields two roles applied left to right, so the chip's
        // text ends in ink because later words override earlier ones. A double space yields an
        // empty word, which matches no role. Text roles on a view that is not a TextView do
        // nothing.
        for (role in roles.split(" ")) when (role) {
            // — 文字角色 —
            "text_primary" -> if (v is TextView) v.setTextColor(p.ink)
            "text_secondary" -> if (v is TextView) v.setTextColor(p.inkSoft)
            "text_muted" -> if (v is TextView) v.setTextColor(p.muted)
            "text_accent" -> if (v is TextView) v.setTextColor(p.accentDark)   // warm=深橙；mono=#000；pink=玫红
            "text_accent_soft" -> if (v is TextView) v.setTextColor(p.accentSoft)
            "text_income" -> if (v is TextView) v.setTextColor(p.income)
            "text_danger" -> if (v is TextView) v.setTextColor(p.danger)
            "text_bar" -> if (v is TextView) v.setTextColor(p.bg)              // 深底反白字
            // — 背景角色（形状重着色） —
            "bg_card" -> shapeColor(v, p.card, p.hairline)
            "bg_card_nostroke" -> shapeColor(v, p.card)             // 无描边卡片
            "bg_surface_alt" -> shapeColor(v, p.surfaceAlt)
            "bg_accent" -> shapeColor(v, p.accent)
            "bg_page" -> v.setBackgroundColor(p.bg)                  // 页面根背景
            "bg_undo" -> v.setBackgroundColor(p.ink)                 // 撤销浮层：主字色纯色底
            "bg_chip" -> { shapeColor(v, p.accentSoft); if (v is TextView) v.setTextColor(p.accentDark) } // 淡强调 chip，文字深强调
            "bg_input" -> {                                           // 输入框样式：card+hairline；字色登记
                shapeColor(v, p.card, p.hairline)
                if (v is EditText) { v.setTextColor(p.ink); v.setHintTextColor(p.inkSoft) }
            }
            "bg_hairline" -> v.setBackgroundColor(p.hairline)
        }
    }
}
