/*
 * Robolectric tests of the account flows: registration checks, email-confirm and password-reset
 * deep links, sign-in by email or username, sign-out, and nickname saving. Each test starts a
 * local auth server, with or without required email confirmation, and keeps it in srv so @After
 * can stop it. Helpers fill fields and click by view id, and idleUntil waits for asynchronous
 * status text, toasts or dialogs. Confirmation and reset links are read back with srv.lastLink,
 * and their access token is cut out for direct Auth calls.
 */
package com.welnetra.app

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.welnetra.app.TestSupport.ctx
import com.welnetra.app.TestSupport.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
class AccountsTest {
    private val pw = "secret1"
    private var srv: SupabaseStandIn? = null

    /**
     * Stops the server after every test, even one that fails.
     */
    @After fun stop() { srv?.stop() }

    private fun server(confirm: Boolean) = TestSupport.startServer(confirmEmail = confirm).also { srv = it }
    private fun Activity.put(vararg p: Pair<Int, String>) = p.forEach { findViewById<EditText>(it.first).setText(it.second) }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun login(register: Boolean = false): Activity = Robolectric.buildActivity(LoginActivity::class.java,
        Intent(ctx, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_START_REGISTER, register)).setup().get()
    private fun open(cls: Class<out Activity>, link: String): Activity =
        Robolectric.buildActivity(cls, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
    private fun resolves(link: String) =
        ctx.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)?.activityInfo?.name
    /**
     * Returns the text between access_token= and the next ampersand, or to the end of the link.
     */
    private fun token(link: String) = link.substringAfter("access_token=").substringBefore('&')
    /**
     * Waits until the login status contains part, with part also used as the wait's label.
     */
    private fun status(a: Activity, part: String) = idleUntil(part) { a.text(R.id.loginStatus).contains(part) }
    private fun signIn(account: String, pass: String = pw) = login().apply {
        put(R.id.accountEdit to account, R.id.passwordEdit to pass); click(R.id.btnSubmit)
    }
    /**
     * Optionally types into the dialog's EditText, presses the positive button, then idles the
     * main looper so the button's callbacks run.
     */
    private fun dialogOk(text: String? = null) {
        val d = ShadowAlertDialog.getLatestAlertDialog()
        if (text != null) (shadowOf(d).view as EditText).setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun toast(part: String) = idleUntil(part) { ShadowToast.getTextOfLatestToast()?.contains(part) == true }

    // confirmEmail server: a user confirmed by its link, with a profile row, signed out again
    private fun confirmedUser(name: String, mail: String) {
        Auth.signUp(ctx, name, mail, pw)
        val t = token(srv!!.lastLink(mail))
        Auth.saveSession(ctx, Auth.sessionFromUserObject(Auth.fetchUserWithToken(ctx, t), t, ""))
        Profiles.ensureProfile(ctx)
        Auth.clear(ctx)
    }

    @Test fun registerChecksFieldsAndTakenNameThenAsksForConfirmation() {
        server(true)
        confirmedUser("taken", "t@x.io")
        val a = login(register = true)
        // All four fields are rewritten for each case, and each error is checked as a prefix of
        // the status line.
        for ((f, msg) in listOf(
            listOf("ab", "f@x.io", pw, pw) to "用户名格式不对",
            listOf("frank", "f@x", pw, pw) to "邮箱格式好像不对",
            listOf("frank", "f@x.io", "12345", "12345") to "密码至少要 6 位",
            listOf("frank", "f@x.io", pw, "secret2") to "两次输的密码不一致")) {
            a.put(R.id.usernameEdit to f[0], R.id.emailEdit to f[1], R.id.passwordEdit to f[2], R.id.confirmEdit to f[3])
            a.click(R.id.btnSubmit)
            assertTrue(msg, a.text(R.id.loginStatus).startsWith(msg))
        }
        a.put(R.id.usernameEdit to "taken", R.id.confirmEdit to pw)
        a.click(R.id.btnSubmit)
        status(a, "用户名已经被占用")
        // A taken username stops registration before any confirmation mail is sent.
        assertNull(srv!!.lastLink("f@x.io"))
        a.put(R.id.usernameEdit to "frank")
        a.click(R.id.btnSubmit)
        status(a, "确认邮件已发到 f@x.io")
        // Registration fills the account field with the email and leaves no session.
        assertEquals("f@x.io", a.text(R.id.accountEdit))
        assertTrue(srv!!.lastLink("f@x.io")!!.startsWith(Auth.CONFIRM_DEEP_LINK + "#"))
        assertNull(Auth.session(ctx))
    }

    @Test fun confirmLinkSignsInAndErrorLinkSaysDead() {
        server(true)
        Auth.signUp(ctx, "carol", "c@x.io", pw)
        val link = srv!!.lastLink("c@x.io")
        assertEquals(EmailConfirmedActivity::class.java.name, resolves(link))
        val a = open(EmailConfirmedActivity::class.java, link)
        idleUntil("session") { Auth.session(ctx) != null }
        // The button label updates asynchronously after confirmation, so the test waits for it.
        idleUntil("go label") { a.text(R.id.btnConfirmGo) == "进入 Zest Life" }
        assertEquals("carol", Auth.username(ctx))
        a.click(R.id.btnConfirmGo)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        Auth.clear(ctx)
        // The error arrives in the fragment, as from an expired link.
        val bad = open(EmailConfirmedActivity::class.java,
            "welnetra://email-confirmed#error=access_denied&error_code=otp_expired&error_description=Email+link+is+invalid")
        assertEquals("这个确认链接不能用了", bad.text(R.id.confirmTitle))
        bad.click(R.id.btnConfirmGo)
        assertEquals(LoginActivity::class.java.name, shadowOf(bad).nextStartedActivity.component!!.className)
        assertNull(Auth.session(ctx))
    }

    @Test fun signInByMailAndNameClaimsRowsRenamesTakenNameAndResends() {
        server(true)
        Auth.signUp(ctx, "dup", "a@x.io", pw)
        Auth.signUp(ctx, "dup", "b@x.io", pw)
        Auth.fetchUserWithToken(ctx, token(srv!!.lastLink("a@x.io")))
        val db = LocalDb(ctx)
        // The entry is saved while signed out. The asserts below expect sign-in to claim it for
        // the user and upload it.
        db.upsertEntry(Entry(title = "orphan"), false)

        // A wrong password is reported before the unconfirmed-email check.
        status(signIn("b@x.io", "wrong12"), "账号或密码不对")
        val b = signIn("b@x.io")
        status(b, "邮箱还没确认")
        val first = srv!!.lastLink("b@x.io")
        b.click(R.id.btnResend)
        toast("确认邮件已重新发送")
        val again = srv!!.lastLink("b@x.io")
        // A resend must produce a new link, and that new link is the one used to confirm.
        assertNotEquals(first, again)
        Auth.fetchUserWithToken(ctx, token(again))

        val b2 = signIn("b@x.io")
        idleUntil("b signed in") { b2.isFinishing }
        val uid = Auth.userId(ctx)!!
        assertEquals(uid, db.getAllEntries("").single().userId)
        assertEquals(listOf("orphan"), SupabaseClient.fetchEntries(ctx).map { it.title })
        Auth.signOut(ctx)
        val n = signIn("dup")
        idleUntil("by name") { n.isFinishing }
        assertEquals(uid, Auth.userId(ctx))
        Auth.signOut(ctx)

        val a = signIn("a@x.io")
        idleUntil("rename dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        dialogOk("dup_a")
        idleUntil("a signed in") { a.isFinishing }
        assertEquals("dup_a", Auth.username(ctx))
        assertEquals("a@x.io", Profiles.getEmailByUsername(ctx, "dup_a"))
    }

    @Test fun forgotPasswordLinkSetsNewPasswordThatSignsIn() {
        server(false)
        Auth.signUp(ctx, "dave", "d@x.io", pw)
        Auth.clear(ctx)
        val l = login()
        l.put(R.id.accountEdit to "d@x.io")
        l.click(R.id.btnForgot)
        val mailField = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
        // The mail field's input class must be plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT, EditorInfo().also { mailField.onCreateInputConnection(it) }.inputType and InputType.TYPE_MASK_CLASS)
        dialogOk()
        idleUntil("reset mail") { srv!!.lastLink("d@x.io") != null }
        val link = srv!!.lastLink("d@x.io")
        assertEquals(ResetPasswordActivity::class.java.name, resolves(link))

        val r = open(ResetPasswordActivity::class.java, link)
        // A short password is checked first, then a mismatch, each by a substring of the status
        // text.
        for ((p1, p2, msg) in listOf(Triple("abc", "abc", "至少 6 位"), Triple("newpass1", "newpass2", "不一样"))) {
            r.put(R.id.newPasswordEdit to p1, R.id.newPasswordEdit2 to p2)
            r.click(R.id.btnResetSubmit)
            assertTrue(msg, r.text(R.id.resetStatus).contains(msg))
        }
        r.put(R.id.newPasswordEdit2 to "newpass1")
        r.click(R.id.btnResetSubmit)
        idleUntil("reset done") { r.text(R.id.resetStatus).contains("新密码设好了") }
        assertEquals(View.GONE, r.findViewById<View>(R.id.resetForm).visibility)
        r.click(R.id.btnResetBack)
        assertEquals(LoginActivity::class.java.name, shadowOf(r).nextStartedActivity.component!!.className)

        // Opens a reset link and returns the form's visibility. An error fragment hides the form,
        // and a token in the query shows it.
        val form = { link: String -> open(ResetPasswordActivity::class.java, link).findViewById<View>(R.id.resetForm).visibility }
        assertEquals(View.GONE, form("welnetra://reset-password#error=access_denied&error_code=otp_expired"))
        assertEquals(View.VISIBLE, form("welnetra://reset-password?access_token=t&type=recovery"))

        // After the reset, the old password no longer signs in.
        status(signIn("d@x.io"), "账号或密码不对")
        val s = signIn("d@x.io", "newpass1")
        idleUntil("signed in") { s.isFinishing }
        assertEquals("d@x.io", Auth.email(ctx))
    }

    @Test fun signOutKeepsLocalData() {
        server(false)
        Auth.signUp(ctx, "erin", "e@x.io", pw)
        LocalDb(ctx).upsertEntry(Entry(title = "keep"), false)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.click(R.id.btnLogout)
        dialogOk()
        toast("已退出登录")
        assertNull(Auth.session(ctx))
        // The logout button hides, and local entries survive sign-out.
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnLogout).visibility)
        assertEquals(listOf("keep"), LocalDb(ctx).getAllEntries("").map { it.title })
    }

    @Test fun nicknameSavedLocallyAndToCloudWhenSignedIn() {
        server(false)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.click(R.id.btnNickname)
        dialogOk("小明")
        assertEquals("小明", Config.nickname(ctx))
        assertEquals("小明", a.text(R.id.accountName))
        // With this server, signUp leaves a session, so the second nickname is also saved to the
        // cloud and polled back with fetchNickname.
        Auth.signUp(ctx, "gina", "g@x.io", pw)
        val b = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        b.click(R.id.btnNickname)
        dialogOk("阿花")
        assertEquals("阿花", Config.nickname(ctx))
        idleUntil("cloud nickname") { Auth.fetchNickname(ctx) == "阿花" }
    }
}
