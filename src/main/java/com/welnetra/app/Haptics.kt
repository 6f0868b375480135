package com.welnetra.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

object Haptics {

    /**
     * Null on any failure, so callers skip vibrating silently.
     */
    private fun vibrator(ctx: Context): Vibrator? = try {
        // VibratorManager exists from API 31; older releases use VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= 31) {
            val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Exception) { null }

    /** Single short tick. Respects the in-app haptics switch and falls back gracefully. */
    private fun buzz(ctx: Context, ms: Long) {
        if (!Config.hapticsEnabled(ctx)) return
        val v = vibrator(ctx) ?: return
        try { v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)) } catch (_: Exception) {}
    }

    private fun pattern(ctx: Context, timings: LongArray) {
        if (!Config.hapticsEnabled(ctx)) return
        val v = vibrator(ctx) ?: return
        // Timings alternate off and on, starting with off, and -1 plays once without repeating: 0
        // ms wait, 25 ms buzz, 60 ms gap, 40 ms buzz, about 125 ms in all.
        try { v.vibrate(VibrationEffect.createWaveform(timings, -1)) } catch (_: Exception) {}
    }

    /** Keyboard-style tap. Uses the passed view's haptic feedback when given,
     *  otherwise a short buzz. */
    fun tap(ctx: Context, view: View? = null) {
        // Checked here because the view path never reaches buzz.
        if (!Config.hapticsEnabled(ctx)) return
        if (view != null) {
            // Falls back to buzz only if performHapticFeedback throws; a false result still
            // returns.
            try { view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); return } catch (_: Exception) {}
        }
        buzz(ctx, 18)
    }

    /** A heavier pulse for emphasized actions. */
    fun emphasize(ctx: Context) = buzz(ctx, 35)

    /** A double buzz for completions. */
    fun success(ctx: Context) = pattern(ctx, longArrayOf(0, 25, 60, 40))
}
