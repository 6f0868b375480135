/*
 * Drives the admin screen against two stub cloud servers, one started with v1 = true and one
 * without; the servers list lets the After hook stop both. The test first unlocks the screen
 * through its login dialog, then presses the connection-test button four times. Each press is
 * checked through its toast, the v2 status text and Config.cloudNeedsV2. The order matters: the
 * first press uses the address the screen opened with, then the address is switched to the v2
 * stub, then the key is made wrong, then blanked.
 */
package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
class AdminConnectionTest {
    private val servers = ArrayList<SupabaseStandIn>()

    /**
     * Stops every stub a test started, even when an assertion failed midway, so no server outlives
     * its test.
     */
    @After fun stop() = servers.forEach { it.stop() }

    private fun clickForToast(a: Activity, id: Int): String {
        // Resetting first means the wait below can only end on a toast raised by this click, not
        // one left from an earlier step.
        ShadowToast.reset()
        a.findViewById<View>(id).performClick()
        TestSupport.idleUntil("toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun connectionTestShowsV2State() {
        val v2 = TestSupport.startServer().also { servers += it }
        // The first press is asserted to report the not-yet-v2 state, so the screen's starting
        // address is expected to reach this v1 stub.
        servers += TestSupport.startServer(v1 = true)
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val gate = ShadowAlertDialog.getLatestAlertDialog()
        // The gate dialog's view holds the user name field at child 0 and the password at child 1;
        // these indexes must match how the dialog builds it.
        val box = shadowOf(gate).view as ViewGroup
        (box.getChildAt(0) as EditText).setText("admin")
        (box.getChildAt(1) as EditText).setText("CHANGE_ME_ADMIN_PASSWORD")
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The admin content turns visible only after the gate accepts the login, so this wait
        // confirms the login passed before any button is used.
        TestSupport.idleUntil("gate") { a.findViewById<View>(R.id.adminRoot).visibility == View.VISIBLE }
        val status = a.findViewById<TextView>(R.id.adminV2Status)

        assertEquals("连接成功，云端通了 ✓", clickForToast(a, R.id.btnAdminTest))
        assertTrue(Config.cloudNeedsV2(a))
        assertTrue(status.text.contains("还没升级到 v2"))

        a.findViewById<EditText>(R.id.adminUrlEdit).setText(v2.url())
        assertEquals("连接成功，云端通了 ✓", clickForToast(a, R.id.btnAdminTest))
        assertFalse(Config.cloudNeedsV2(a))
        assertTrue(status.text.contains("已升级到 v2"))

        a.findViewById<EditText>(R.id.adminKeyEdit).setText("wrong-key")
        // A wrong key must surface the server's HTTP 401 in the failure toast; only the prefix is
        // asserted.
        assertTrue(clickForToast(a, R.id.btnAdminTest).startsWith("连接失败：连接测试 失败（HTTP 401）"))
        // A key of only a space counts as missing, so the screen refuses to test instead of
        // contacting the server.
        a.findViewById<EditText>(R.id.adminKeyEdit).setText(" ")
        assertEquals("先把地址和 key 填好再测试", clickForToast(a, R.id.btnAdminTest))
    }
}
