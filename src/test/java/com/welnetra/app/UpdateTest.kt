package com.welnetra.app

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: SupabaseStandIn
    private val apk = File(TestSupport.ctx.cacheDir, "srv-files/app.apk")

    @After fun stop() = server.stop()

    /** Publishes an app_release row as the developer would. */
    private fun release(code: Int) {
        apk.parentFile.mkdirs()
        server = TestSupport.startServer()
        val c = URL("${server.url()}/rest/v1/app_release").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("apikey", TestSupport.ANON_KEY)
        val row = """{"version_code":$code,"version_name":"$code.0","apk_url":"${server.url()}/files/app.apk"}"""
        c.outputStream.use { it.write(row.toByteArray()) }
        assertEquals(201, c.responseCode)
    }

    private fun texts(v: View?): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
        else -> ""
    }

    private fun dialogShows(s: String): Boolean {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        return d != null && d.isShowing && texts(shadowOf(d).view).contains(s)
    }

    private fun press(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()

    @Test fun newerReleaseOffersUpdateAndDownloadsIt() {
        release(2)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idleUntil("update dialog") { dialogShows("发现新版本 v2.0") }
        press(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idleUntil("failed download") { dialogShows("下载失败") }
        apk.writeText("apk bytes")
        press(AlertDialog.BUTTON_POSITIVE)
        TestSupport.idleUntil("download") { dialogShows("下载完成") }
        assertEquals(listOf("update_2.apk"), File(main.filesDir, "updates").list()!!.toList())
        assertEquals("apk bytes", File(main.filesDir, "updates/update_2.apk").readText())
    }

    @Test fun manualCheckSaysLatestOrFails() {
        release(1)
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        s.findViewById<View>(R.id.rowCheckUpdate).performClick()
        TestSupport.idleUntil("latest dialog") { dialogShows("已是最新版本") }
        Config.save(s, "", "")
        s.findViewById<View>(R.id.rowCheckUpdate).performClick()
        TestSupport.idleUntil("toast") { ShadowToast.showedToast("检查失败，稍后再试") }
        s.finish()
        UpdateChecker.presentResult(s, UpdateChecker.CheckResult(true, UpdateChecker.Release(2, "2.0", "", "")))
        assertFalse("no dialog once the page is gone", dialogShows("发现新版本"))
    }
}
