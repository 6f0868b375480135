package com.welnetra.app

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val ctx get() = TestSupport.ctx

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun appSettings() = Robolectric.buildActivity(AppSettingsActivity::class.java).setup().get()
    private fun clickDialog(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** 过管理员门：填账号密码后点「进入」。 */
    private fun admin(account: String, pw: String): AdminActivity {
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        val box = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ViewGroup
        (box.getChildAt(0) as EditText).setText(account)
        (box.getChildAt(1) as EditText).setText(pw)
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        return a
    }

    @Test fun localAccountCardAndNickname() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("访客", text(a, R.id.accountName))
        assertEquals("本地模式 · 记录只保存在这台手机", text(a, R.id.accountSub))
        assertEquals("本地模式", text(a, R.id.accountPill))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btnLogin).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnLogout).visibility)
        a.findViewById<View>(R.id.btnNickname).performClick()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("  小橙 ")
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("小橙", Config.nickname(ctx))
        assertEquals("小橙", text(a, R.id.accountName))
        assertEquals("小", text(a, R.id.avatarText))
        assertEquals("昵称已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test fun hapticsThemesAndAutoLog() {
        val a = appSettings()
        val sw = a.findViewById<Switch>(R.id.hapticsSwitch)
        assertTrue(sw.isChecked)
        sw.performClick()
        assertFalse(Config.hapticsEnabled(ctx))
        assertEquals("触摸震动反馈已关闭", ShadowToast.getTextOfLatestToast())
        sw.performClick()
        assertTrue(Config.hapticsEnabled(ctx))
        for ((i, id) in listOf(1 to "mono", 2 to "pink", 0 to "warm")) {
            appSettings().findViewById<LinearLayout>(R.id.themeContainer).getChildAt(i).performClick()
            assertEquals(id, Config.themeName(ctx))
        }

        val db = LocalDb(ctx)
        db.addAutoLog("notification", "com.tencent.mm", "微信支付", "付款 12.00")
        db.addAutoLog("import", "", "账单.csv", "读不出表头")
        a.findViewById<View>(R.id.btnAutoLog).performClick()
        val log = Robolectric.buildActivity(AutoLogActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val list = log.findViewById<ListView>(R.id.logList)
        assertEquals(2, list.adapter.count)
        assertTrue(list.adapter.getItem(0).toString().contains("导入文件 · 账单.csv"))
        assertTrue(list.adapter.getItem(1).toString().contains("微信通知 · 微信支付"))
        assertEquals(View.GONE, log.findViewById<View>(R.id.logEmpty).visibility)
        log.findViewById<View>(R.id.btnClearLog).performClick()
        assertEquals(0, list.adapter.count)
        assertEquals(View.VISIBLE, log.findViewById<View>(R.id.logEmpty).visibility)
        assertTrue(db.getAutoLogs().isEmpty())
    }

    @Test fun eightTapsOnVersionOpenAdmin() {
        val a = appSettings()
        val row = a.findViewById<View>(R.id.rowVersion)
        repeat(7) { row.performClick() }
        assertEquals("再点 1 次进入管理员设置", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).peekNextStartedActivity())
        row.performClick()
        assertEquals(AdminActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun adminGateConfigAndPassword() {
        val bad = admin("admin", "wrong")
        assertEquals("账号或密码不对", ShadowToast.getTextOfLatestToast())
        assertTrue(bad.isFinishing)
        assertTrue(admin(" nobody ", "CHANGE_ME_ADMIN_PASSWORD").isFinishing)

        val a = admin(" admin ", "CHANGE_ME_ADMIN_PASSWORD")
        assertFalse(a.isFinishing)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.adminRoot).visibility)
        Config.setCloudNeedsV2(ctx, true)
        a.findViewById<EditText>(R.id.adminUrlEdit).setText(" https://cloud.example/ ")
        a.findViewById<EditText>(R.id.adminKeyEdit).setText("anon-1")
        a.findViewById<View>(R.id.btnAdminSaveConfig).performClick()
        assertEquals("https://cloud.example", Config.supabaseUrl(ctx))
        assertEquals("anon-1", Config.supabaseAnonKey(ctx))
        assertFalse(Config.cloudNeedsV2(ctx))

        val cur = a.findViewById<EditText>(R.id.adminPwCurrent)
        val new = a.findViewById<EditText>(R.id.adminPwNew)
        val change = a.findViewById<View>(R.id.btnChangeAdminPw)
        cur.setText("wrong"); new.setText("newpass1"); change.performClick()
        assertEquals("当前管理员密码不对", ShadowToast.getTextOfLatestToast())
        cur.setText("CHANGE_ME_ADMIN_PASSWORD"); new.setText("short"); change.performClick()
        assertEquals("新密码至少 6 位", ShadowToast.getTextOfLatestToast())
        new.setText("newpass1"); change.performClick()
        assertTrue(admin("admin", "CHANGE_ME_ADMIN_PASSWORD").isFinishing)
        assertFalse(admin("admin", "newpass1").isFinishing)
    }
}
