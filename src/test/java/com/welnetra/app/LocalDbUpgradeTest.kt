/*
 * Builds a version-1 database file by hand with only the entries_local table, then opens it
 * through LocalDb to check the upgrade. The old row must keep its fields, with null in the link
 * and user columns. Seeding must not add demo data to a library that already has rows, and the
 * tables for transactions and auto logs must accept writes. claimOrphanRows then makes the old
 * entry and the new transaction unsynced rows of user u1.
 */
package com.welnetra.app

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDbUpgradeTest {
    @Test fun version1LibraryUpgradesWithoutDemos() {
        val ctx = TestSupport.ctx
        val f = ctx.getDatabasePath("welnetra.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(f, null).use { v1 ->
            v1.execSQL("""CREATE TABLE entries_local (id TEXT PRIMARY KEY, event_date TEXT NOT NULL,
                title TEXT NOT NULL, body TEXT NOT NULL, category TEXT NOT NULL,
                starred INTEGER NOT NULL DEFAULT 0, source TEXT NOT NULL DEFAULT 'app',
                created_at TEXT NOT NULL, updated_at TEXT NOT NULL)""")
            v1.execSQL("INSERT INTO entries_local VALUES (?,?,?,?,?,?,?,?,?)",
                arrayOf<Any>("old1", "2020-05-01", "旧记录", "正文", "生活", 1, "app", "c", "u"))
            // Version 1 makes LocalDb treat the file as an older library to upgrade instead of a
            // new one.
            v1.version = 1
        }
        val db = LocalDb(ctx)
        db.seedIfEmpty()
        val e = db.getAllEntries("").single()
        assertEquals("旧记录", e.title)
        // starred was stored as the integer 1 and must read back as true.
        assertEquals(true, e.starred)
        assertNull(e.txId)
        assertNull(e.userId)
        assertEquals(0, db.txCount())

        db.upsertTx(Tx(amountCents = 500, userId = "u1"), false)
        db.addAutoLog("import", "", "t", "b")
        db.claimOrphanRows("u1")
        assertEquals(listOf("old1"), db.getUnsyncedEntries("u1").map { it.id })
        // A Tx built with the default source reads back as manual.
        assertEquals(Tx.SOURCE_MANUAL, db.getUnsyncedTxs("u1").single().source)
        assertEquals("import", db.getAutoLogs().single().kind)
    }
}
