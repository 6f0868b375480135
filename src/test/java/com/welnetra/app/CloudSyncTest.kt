/*
 * Exercises two-way sync between the local database and a stub cloud server for a signed-up
 * account. signUp must run first, since the REST helper and every Store call use the session it
 * creates. rest acts as a second device writing straight into the server's entries table with the
 * current access token. synced waits until MainActivity's status line leaves its in-progress text,
 * so each pause/resume cycle is followed by a read of the finished sync. The tests cover push on
 * save, pulling remote edits and deletes, resending a failed delete, a v1 server that keeps data
 * local only, and token expiry.
 */
package com.welnetra.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private lateinit var server: SupabaseStandIn
    private val ctx get() = TestSupport.ctx
    private val db by lazy { LocalDb(ctx) }

    @After fun stop() = server.stop()

    /**
     * tokenSeconds affects only the tokens issued during this sign-up. It is set back to 3600
     * right after, so later tokens stay long-lived unless a test lowers the value again.
     */
    private fun signUp(v1: Boolean = false, tokenSeconds: Int = 3600) {
        server = TestSupport.startServer(v1 = v1)
        server.setTokenSeconds(tokenSeconds)
        Auth.signUp(ctx, "alice", "alice@example.com", "secret1")
        server.setTokenSeconds(3600)
    }

    /** Another device of the same user changing the server's entries. */
    private fun rest(method: String, query: String, body: String? = null): String {
        val c = URL("${server.url()}/rest/v1/entries$query").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("apikey", TestSupport.ANON_KEY)
        c.setRequestProperty("Authorization", "Bearer " + Auth.accessToken(ctx))
        // Asks for PostgREST upsert behaviour: a POST whose id already exists updates that row
        // instead of failing, which is how the other device's edit is made.
        c.setRequestProperty("Prefer", "resolution=merge-duplicates")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        // Any non-2xx answer fails the test here instead of being returned as text.
        assertTrue(c.responseCode in 200..299)
        return c.inputStream.bufferedReader().readText()
    }

    /** Waits for the timeline's sync to finish; returns its status line. */
    private fun synced(main: ActivityController<MainActivity>): String {
        val s = main.get().findViewById<TextView>(R.id.statusText)
        TestSupport.idleUntil("sync") { s.text.toString() != "正在同步…" }
        return s.text.toString()
    }

    @Test fun savePushesResumePullsAndReconciles() {
        signUp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An empty status line is what a successful sync leaves behind.
        assertEquals("", synced(main))
        main.get().findViewById<View>(R.id.fabAdd).performClick()
        val edit = Robolectric.buildActivity(EntryEditActivity::class.java,
            shadowOf(main.get()).nextStartedActivity).setup().get()
        edit.findViewById<EditText>(R.id.titleEdit).setText("云端第一条")
        edit.findViewById<View>(R.id.saveButton).performClick()
        // The editor closes once the save completes; waiting for that makes the toast read next
        // the save's own.
        TestSupport.idleUntil("save") { edit.isFinishing }
        assertEquals("已保存并同步到云端", ShadowToast.getTextOfLatestToast())
        val id = db.getAllEntries("云端第一条").single().id
        assertTrue(rest("GET", "?id=eq.$id").contains("云端第一条"))

        // The other device's edit posts only the id and a new title; resuming must pull that title
        // into the local row.
        rest("POST", "", """{"id":"$id","title":"另一台改过"}""")
        main.pause().resume()
        assertEquals("", synced(main))
        assertEquals("另一台改过", db.entryById(id)?.title)

        // A remote delete must also remove the local copy on the next pull.
        rest("DELETE", "?id=eq.$id")
        main.pause().resume()
        assertEquals("", synced(main))
        assertNull(db.entryById(id))

        // a delete the cloud did not take is sent again by the next sync
        val e = Entry(title = "断网时删的")
        Store.saveEntry(ctx, db, e) {}
        TestSupport.idleUntil("pushed") { rest("GET", "?id=eq.${e.id}").contains(e.id) }
        // Pointing Config at this address makes the delete fail while the row is still on the
        // server; the callback reporting false confirms it.
        Config.save(ctx, server.url() + "/offline", TestSupport.ANON_KEY)
        var res: Boolean? = null
        Store.deleteEntry(ctx, db, e) { res = it }
        TestSupport.idleUntil("delete failed") { res == false }
        // Restoring the real address before resume lets the next sync resend the pending delete,
        // which must then be gone on both sides.
        Config.save(ctx, server.url(), TestSupport.ANON_KEY)
        main.pause().resume()
        assertEquals("", synced(main))
        assertNull(db.entryById(e.id))
        assertEquals("[]", rest("GET", "?id=eq.${e.id}"))
    }

    @Test fun v1ServerLeavesAppLocalOnly() {
        signUp(v1 = true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("云端还没升级到 v2，当前仅本地保存", synced(main))
        assertTrue(Config.cloudNeedsV2(ctx))
        // Starts as false so the assertion below can tell a callback that reported null from one
        // that never ran.
        var res: Boolean? = false
        Store.saveEntry(ctx, db, Entry(title = "只在本机")) { res = it }
        assertNull(res)
        // The row stays queued as unsynced for this user, waiting for a v2 server.
        assertEquals(1, db.getUnsyncedEntries(Auth.userId(ctx)!!).size)
    }

    @Test fun expiredTokenRefreshesOnceElseSignsOut() {
        // The first token expires at once, so the first sync must refresh it; the new token and
        // the still-logged-in state show the refresh worked.
        signUp(tokenSeconds = 0)
        val old = Auth.accessToken(ctx)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("", synced(main))
        assertTrue(Auth.isLoggedIn(ctx))
        assertNotEquals(old, Auth.accessToken(ctx))

        // With lifetimes left at zero, the token from this sign-in and any refreshed one are
        // already expired. The sync must then report failure, keep showing local data and sign the
        // user out.
        server.setTokenSeconds(0)
        Auth.signIn(ctx, "alice@example.com", "secret1")
        main.pause().resume()
        assertEquals("同步失败，已显示本地数据", synced(main))
        assertFalse(Auth.isLoggedIn(ctx))
    }
}
