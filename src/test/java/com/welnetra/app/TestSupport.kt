package com.welnetra.app

import android.content.Context
import android.os.Looper
import java.io.File
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStandIn

/** Shared by the tests: waiting for Async work, and the server stand-in pointed at by Config. */
object TestSupport {
    const val ANON_KEY = "test-anon-key"

    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper until cond() holds (Async work runs on real threads and posts back). */
    fun idleUntil(what: String = "condition", timeoutMs: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(15)
        }
        fail("timed out waiting for $what")
    }

    /** Starts a stand-in on a free loopback port and saves its URL and key as the admin page does. */
    fun startServer(confirmEmail: Boolean = false, v1: Boolean = false, files: File? = null): SupabaseStandIn {
        val s = SupabaseStandIn.start(0, ANON_KEY, confirmEmail, v1, files ?: File(ctx.cacheDir, "srv-files"))
        Config.save(ctx, s.url(), ANON_KEY)
        SupabaseClient.resetProbes()
        return s
    }
}
