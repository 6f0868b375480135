/*
 * Tints a Switch's thumb and track from the current theme palette. The checked state uses the
 * accent and switchTrackOn colors; the empty state set matches every other state and gives the off
 * colors.
 */
package com.welnetra.app

import android.content.res.ColorStateList
import android.widget.Switch

/**
 * 开关的统一配色：选中态用 accent / switchTrackOn，未选中态用 switchThumbOff / switchTrackOff，
 * 随当前主题取色、不写死色值。
 */
object SwitchTint {
    fun apply(sw: Switch) {
        val p = ThemeColors.current(sw.context)
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        sw.thumbTintList = ColorStateList(states, intArrayOf(p.accent, p.switchThumbOff))
        sw.trackTintList = ColorStateList(states, intArrayOf(p.switchTrackOn, p.switchTrackOff))
    }
}
