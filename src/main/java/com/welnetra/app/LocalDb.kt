/*
 * Keeps journal entries, money transactions, an auto-capture log and a key/value meta table in one
 * SQLite file, and tracks which rows still need a cloud push. Rows come in through the upsert
 * methods with an explicit synced flag. A sync pass then reads a user's synced=0 rows, pushes
 * them, and calls the mark*Synced methods. The reconcile methods drop synced rows the cloud no
 * longer lists. Cloud deletes owed are parked as meta keys, and a meta flag makes demo seeding
 * happen at most once. Rows with a null user_id are invisible to the unsynced and reconcile
 * queries until claimOrphanRows gives them an owner.
 */
package com.welnetra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local SQLite store of journal entries, transactions and the auto-capture log.
 *
 *  sync model:
 *   - rows belonging to a signed-in user carry `user_id`
 *   - `synced=1` means the local copy matches the cloud one
 *   - local writes stay `synced=0` until they are marked synced after a push. */
class LocalDb(ctx: Context) : SQLiteOpenHelper(ctx, "welnetra.db", null, 5) {
  /**
   * Builds the version 5 schema in one step; its columns equal what onUpgrade adds block by block,
   * so fresh and upgraded databases end up with the same tables. No seeded flag is written here,
   * so seedIfEmpty will still seed a fresh install.
   */
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE entries_local (
          id TEXT PRIMARY KEY, event_date TEXT NOT NULL, title TEXT NOT NULL,
          body TEXT NOT NULL, category TEXT NOT NULL, starred INTEGER NOT NULL DEFAULT 0,
          source TEXT NOT NULL DEFAULT 'app', tx_id TEXT, user_id TEXT,
          synced INTEGER NOT NULL DEFAULT 0,
          created_at TEXT NOT NULL, updated_at TEXT NOT NULL)""")
    db.execSQL(
      """CREATE TABLE transactions (
          id TEXT PRIMARY KEY, tx_date TEXT NOT NULL, type TEXT NOT NULL,
          amount_cents INTEGER NOT NULL, category TEXT NOT NULL,
          account TEXT NOT NULL, note TEXT NOT NULL DEFAULT '',
          source TEXT NOT NULL DEFAULT 'manual', user_id TEXT,
          synced INTEGER NOT NULL DEFAULT 0,
          created_at TEXT NOT NULL, updated_at TEXT NOT NULL)""")
    // Both of these DDL strings use IF NOT EXISTS, so onUpgrade can run them again without failing
    // on a table that is already there.
    db.execSQL(AUTO_LOG_DDL)
    db.execSQL(META_DDL)
  }

  /**
   * Each block runs when oldVersion is below its number, in order. A version 1 database passes
   * through all four blocks, while oldVersion 3 runs only the <4 and <5 blocks.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE entries_local ADD COLUMN tx_id TEXT")
      // The table is created here without source, user_id or synced; the later blocks add those
      // columns, so this definition must stay minimal or those ALTERs will fail with duplicate
      // columns.
      db.execSQL("""CREATE TABLE IF NOT EXISTS transactions (
          id TEXT PRIMARY KEY, tx_date TEXT NOT NULL, type TEXT NOT NULL,
          amount_cents INTEGER NOT NULL, category TEXT NOT NULL,
          account TEXT NOT NULL, note TEXT NOT NULL DEFAULT '',
          created_at TEXT NOT NULL, updated_at TEXT NOT NULL)""")
    }
    if (oldVersion < 3) {
      // SQLite only accepts a NOT NULL column from ALTER TABLE when it has a default, which
      // 'manual' supplies for rows that already exist.
      db.execSQL("ALTER TABLE transactions ADD COLUMN source TEXT NOT NULL DEFAULT 'manual'")
      db.execSQL(AUTO_LOG_DDL)
    }
    if (oldVersion < 4) {
      db.execSQL("ALTER TABLE entries_local ADD COLUMN user_id TEXT")
      db.execSQL("ALTER TABLE transactions ADD COLUMN user_id TEXT")
    }
    if (oldVersion < 5) {
      // Sync-state columns. User-tagged rows start as synced=1;
      // everything else waits for its first push.
      db.execSQL("ALTER TABLE entries_local ADD COLUMN synced INTEGER NOT NULL DEFAULT 0")
      db.execSQL("ALTER TABLE transactions ADD COLUMN synced INTEGER NOT NULL DEFAULT 0")
      // A row that already has a user_id becomes synced=1, while a null-user row keeps 0 and stays
      // outside the per-user unsynced queries until it is claimed.
      db.execSQL("UPDATE entries_local SET synced = 1 WHERE user_id IS NOT NULL")
      db.execSQL("UPDATE transactions SET synced = 1 WHERE user_id IS NOT NULL")
      db.execSQL(META_DDL)
      // The db handle passed in is used rather than writableDatabase, because calling the helper's
      // getter again inside onUpgrade throws a recursive-open error.
      markSeeded(db) // never inject seed demos into an existing library
    }
  }

  /**
   * Counts every row whatever its user_id; seedIfEmpty relies on this to detect an empty table.
   */
  fun entryCount(): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM entries_local", null).use {
      if (it.moveToFirst()) it.getInt(0) else 0
    }

  /**
   * A blank query returns every row. Otherwise title or body must contain the text through LIKE,
   * so % or _ typed by the user act as wildcards. Rows come newest event_date first, with
   * created_at breaking ties.
   */
  fun getAllEntries(query: String): List<Entry> {
    val out = ArrayList<Entry>()
    val db = readableDatabase
    val c = if (query.isBlank()) {
      db.query("entries_local", null, null, null, null, null, "event_date DESC, created_at DESC")
    } else {
      val p = "%$query%"
      db.query("entries_local", null, "title LIKE ? OR body LIKE ?", arrayOf(p, p), null, null, "event_date DESC, created_at DESC")
    }
    c.use {
      val idI = it.getColumnIndexOrThrow("id"); val dI = it.getColumnIndexOrThrow("event_date")
      val tI = it.getColumnIndexOrThrow("title"); val bI = it.getColumnIndexOrThrow("body")
      val cI = it.getColumnIndexOrThrow("category"); val sI = it.getColumnIndexOrThrow("starred")
      val srI = it.getColumnIndexOrThrow("source"); val txI = it.getColumnIndexOrThrow("tx_id")
      val uI = it.getColumnIndexOrThrow("user_id")
      val ca = it.getColumnIndexOrThrow("created_at"); val ua = it.getColumnIndexOrThrow("updated_at")
      // starred is stored as an integer and maps to true only for exactly 1. The constructor
      // arguments are positional and must follow the Entry parameter order.
      while (it.moveToNext()) out.add(Entry(it.getString(idI), it.getString(dI), it.getString(tI), it.getString(bI),
        it.getString(cI),
        it.getInt(sI) == 1, it.getString(srI), it.getString(txI), it.getString(uI), it.getString(ca), it.getString(ua)))
    }
    return out
  }

  /**
   * Loads every entry and scans in memory, so its cost grows with the table instead of using the
   * primary key.
   */
  fun entryById(id: String): Entry? =
    getAllEntries("").firstOrNull { it.id == id }

  fun entryByTxId(txId: String): Entry? {
    // The trailing "1" is a LIMIT. If several entries share a tx_id, only one comes back, with no
    // ordering to decide which.
    val c = readableDatabase.query("entries_local", null, "tx_id = ?", arrayOf(txId), null, null, null, "1")
    c.use {
      if (!it.moveToFirst()) return null
      return Entry(it.getString(it.getColumnIndexOrThrow("id")), it.getString(it.getColumnIndexOrThrow("event_date")),
        it.getString(it.getColumnIndexOrThrow("title")), it.getString(it.getColumnIndexOrThrow("body")),
        it.getString(it.getColumnIndexOrThrow("category")), it.getInt(it.getColumnIndexOrThrow("starred")) == 1,
        it.getString(it.getColumnIndexOrThrow("source")), it.getString(it.getColumnIndexOrThrow("tx_id")),
        it.getString(it.getColumnIndexOrThrow("user_id")),
        it.getString(it.getColumnIndexOrThrow("created_at")), it.getString(it.getColumnIndexOrThrow("updated_at")))
    }
  }

  /** Inserts or replaces the entry; `synced` flags whether the cloud copy is known to match. */
  fun upsertEntry(e: Entry, synced: Boolean) {
    val cv = ContentValues().apply {
      put("id", e.id); put("event_date", e.eventDate); put("title", e.title); put("body", e.body)
      put("category", e.category); put("starred", if (e.starred) 1 else 0); put("source", e.source)
      if (e.txId != null) put("tx_id", e.txId) else putNull("tx_id")
      if (e.userId != null) put("user_id", e.userId) else putNull("user_id")
      put("synced", if (synced) 1 else 0)
      put("created_at", e.createdAt); put("updated_at", e.updatedAt)
    }
    // CONFLICT_REPLACE deletes any row with the same id and inserts this one. Every column,
    // including created_at and synced, is overwritten from the arguments.
    writableDatabase.insertWithOnConflict("entries_local", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
  }

  /**
   * Removes only the local row; an owed cloud delete is tracked separately through
   * queueCloudDelete.
   */
  fun deleteEntry(id: String) { writableDatabase.delete("entries_local", "id = ?", arrayOf(id)) }

  /** Locally-edited rows that still need pushing to the cloud. */
  fun getUnsyncedEntries(uid: String): List<Entry> {
    val out = ArrayList<Entry>()
    // The user_id = ? filter never matches NULL, so ownerless rows are skipped until
    // claimOrphanRows tags them.
    val c = readableDatabase.query("entries_local", null, "synced = 0 AND user_id = ?",
      arrayOf(uid), null, null, "event_date DESC, created_at DESC")
    c.use {
      val idI = it.getColumnIndexOrThrow("id"); val dI = it.getColumnIndexOrThrow("event_date")
      val tI = it.getColumnIndexOrThrow("title"); val bI = it.getColumnIndexOrThrow("body")
      val cI = it.getColumnIndexOrThrow("category"); val sI = it.getColumnIndexOrThrow("starred")
      val srI = it.getColumnIndexOrThrow("source"); val txI = it.getColumnIndexOrThrow("tx_id")
      val uI = it.getColumnIndexOrThrow("user_id")
      val ca = it.getColumnIndexOrThrow("created_at"); val ua = it.getColumnIndexOrThrow("updated_at")
      while (it.moveToNext()) out.add(Entry(it.getString(idI), it.getString(dI), it.getString(tI), it.getString(bI),
        it.getString(cI), it.getInt(sI) == 1, it.getString(srI), it.getString(txI), it.getString(uI),
        it.getString(ca), it.getString(ua)))
    }
    return out
  }

  fun markEntriesSynced(ids: Collection<String>) {
    val db = writableDatabase
    // Runs one UPDATE per id outside any transaction. An id with no matching row changes nothing.
    for (id in ids) db.execSQL("UPDATE entries_local SET synced = 1 WHERE id = ?", arrayOf(id))
  }

  /** Drop local rows the cloud no longer has.
   *  Only rows we claim are synced are eligible; returns how many were removed. */
  fun reconcileEntries(uid: String, cloudIds: Set<String>): Int {
    val db = writableDatabase
    val doomed = ArrayList<String>()
    // Only synced rows are candidates, so unpushed local edits survive. With cloud {a} and local
    // synced a and b plus unsynced c, only b is deleted and 1 is returned.
    val c = db.query("entries_local", arrayOf("id"), "user_id = ? AND synced = 1",
      arrayOf(uid), null, null, null)
    c.use {
      val idI = it.getColumnIndexOrThrow("id")
      while (it.moveToNext()) { val id = it.getString(idI); if (id !in cloudIds) doomed.add(id) }
    }
    for (id in doomed) db.delete("entries_local", "id = ?", arrayOf(id))
    return doomed.size
  }

  fun deleteEntryByTxId(txId: String) { writableDatabase.delete("entries_local", "tx_id = ?", arrayOf(txId)) }

  /** Cloud deletes still owed, kept in meta as "del:<table>:<id>" until the cloud takes them. */
  fun queueCloudDelete(table: String, id: String) {
    // The key packs table and id together. REPLACE keeps a repeated request for the same pair as a
    // single row.
    writableDatabase.insertWithOnConflict("meta", null, ContentValues().apply {
      put("key", "del:$table:$id"); put("value", "")
    }, SQLiteDatabase.CONFLICT_REPLACE)
  }

  fun clearCloudDelete(table: String, id: String) { writableDatabase.delete("meta", "key = ?", arrayOf("del:$table:$id")) }

  /** (table, id) pairs queued by [queueCloudDelete]. */
  fun pendingCloudDeletes(): List<Pair<String, String>> =
    readableDatabase.query("meta", arrayOf("key"), "key LIKE ?", arrayOf("del:%"), null, null, null).use {
      val out = ArrayList<Pair<String, String>>()
      // limit = 3 keeps any colons inside the id, so "del:transactions:x:y" yields
      // ("transactions", "x:y"). The del: prefix keeps the seeded flag out of this list.
      while (it.moveToNext()) it.getString(0).split(":", limit = 3).let { k -> out.add(k[1] to k[2]) }
      out
    }

  fun txCount(): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM transactions", null).use {
      if (it.moveToFirst()) it.getInt(0) else 0
    }

  fun getAllTx(): List<Tx> {
    val out = ArrayList<Tx>()
    // Returns every transaction for all users, newest tx_date first and then created_at.
    val c = readableDatabase.query("transactions", null, null, null, null, null, "tx_date DESC, created_at DESC")
    c.use {
      val idI = it.getColumnIndexOrThrow("id"); val dI = it.getColumnIndexOrThrow("tx_date")
      val tI = it.getColumnIndexOrThrow("type"); val aI = it.getColumnIndexOrThrow("amount_cents")
      val cI = it.getColumnIndexOrThrow("category"); val acI = it.getColumnIndexOrThrow("account")
      val nI = it.getColumnIndexOrThrow("note"); val soI = it.getColumnIndexOrThrow("source")
      val uI = it.getColumnIndexOrThrow("user_id")
      val ca = it.getColumnIndexOrThrow("created_at"); val ua = it.getColumnIndexOrThrow("updated_at")
      while (it.moveToNext()) out.add(Tx(it.getString(idI), it.getString(dI), it.getString(tI), it.getLong(aI),
        it.getString(cI),
        it.getString(acI), it.getString(nI), it.getString(soI) ?: Tx.SOURCE_MANUAL, it.getString(uI),
        it.getString(ca), it.getString(ua)))
    }
    return out
  }

  /**
   * Does the same full load and in-memory scan as entryById.
   */
  fun txById(id: String): Tx? =
    getAllTx().firstOrNull { it.id == id }

  /**
   * Uses the same whole-row replace as upsertEntry; transactions have no tx_id column.
   */
  fun upsertTx(t: Tx, synced: Boolean) {
    val cv = ContentValues().apply {
      put("id", t.id); put("tx_date", t.txDate); put("type", t.type); put("amount_cents", t.amountCents)
      put("category", t.category); put("account", t.account); put("note", t.note); put("source", t.source)
      if (t.userId != null) put("user_id", t.userId) else putNull("user_id")
      put("synced", if (synced) 1 else 0)
      put("created_at", t.createdAt); put("updated_at", t.updatedAt)
    }
    writableDatabase.insertWithOnConflict("transactions", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
  }

  fun deleteTx(id: String) { writableDatabase.delete("transactions", "id = ?", arrayOf(id)) }

  fun getUnsyncedTxs(uid: String): List<Tx> {
    val out = ArrayList<Tx>()
    // Follows the same ownership rule as getUnsyncedEntries: NULL user_id rows are never returned.
    val c = readableDatabase.query("transactions", null, "synced = 0 AND user_id = ?",
      arrayOf(uid), null, null, "tx_date DESC, created_at DESC")
    c.use {
      val idI = it.getColumnIndexOrThrow("id"); val dI = it.getColumnIndexOrThrow("tx_date")
      val tI = it.getColumnIndexOrThrow("type"); val aI = it.getColumnIndexOrThrow("amount_cents")
      val cI = it.getColumnIndexOrThrow("category"); val acI = it.getColumnIndexOrThrow("account")
      val nI = it.getColumnIndexOrThrow("note"); val soI = it.getColumnIndexOrThrow("source")
      val uI = it.getColumnIndexOrThrow("user_id")
      val ca = it.getColumnIndexOrThrow("created_at"); val ua = it.getColumnIndexOrThrow("updated_at")
      while (it.moveToNext()) out.add(Tx(it.getString(idI), it.getString(dI), it.getString(tI), it.getLong(aI),
        it.getString(cI), it.getString(acI), it.getString(nI), it.getString(soI) ?: Tx.SOURCE_MANUAL,
        it.getString(uI), it.getString(ca), it.getString(ua)))
    }
    return out
  }

  fun markTxsSynced(ids: Collection<String>) {
    val db = writableDatabase
    for (id in ids) db.execSQL("UPDATE transactions SET synced = 1 WHERE id = ?", arrayOf(id))
  }

  /**
   * Mirrors reconcileEntries on the transactions table: a synced row for uid whose id is not in
   * cloudIds is deleted, and the count is returned.
   */
  fun reconcileTxs(uid: String, cloudIds: Set<String>): Int {
    val db = writableDatabase
    val doomed = ArrayList<String>()
    val c = db.query("transactions", arrayOf("id"), "user_id = ? AND synced = 1",
      arrayOf(uid), null, null, null)
    c.use {
      val idI = it.getColumnIndexOrThrow("id")
      while (it.moveToNext()) { val id = it.getString(idI); if (id !in cloudIds) doomed.add(id) }
    }
    for (id in doomed) db.delete("transactions", "id = ?", arrayOf(id))
    return doomed.size
  }

  // --- auto-capture log ----------------------------------------------------

  /** One line of the auto-capture log. */
  data class AutoLog(val id: Long, val createdAt: String, val kind: String,
                     val appPackage: String, val title: String, val body: String)

  /**
   * The row id comes from AUTOINCREMENT and the timestamp from Entry.nowIso, so callers supply
   * only the content.
   */
  fun addAutoLog(kind: String, appPackage: String, title: String, body: String) {
    val cv = ContentValues().apply {
      put("created_at", Entry.nowIso()); put("kind", kind)
      put("app_package", appPackage); put("title", title); put("body", body)
    }
    writableDatabase.insert("auto_log", null, cv)
  }

  /** Newest first. */
  fun getAutoLogs(): List<AutoLog> {
    val out = ArrayList<AutoLog>()
    // Sorting by id DESC gives newest first, because AUTOINCREMENT ids only grow.
    val c = readableDatabase.query("auto_log", null, null, null, null, null, "id DESC")
    c.use {
      val idI = it.getColumnIndexOrThrow("id"); val caI = it.getColumnIndexOrThrow("created_at")
      val kI = it.getColumnIndexOrThrow("kind"); val pI = it.getColumnIndexOrThrow("app_package")
      val tI = it.getColumnIndexOrThrow("title"); val bI = it.getColumnIndexOrThrow("body")
      while (it.moveToNext()) out.add(AutoLog(it.getLong(idI), it.getString(caI), it.getString(kI),
        it.getString(pI), it.getString(tI), it.getString(bI)))
    }
    return out
  }

  /**
   * Deletes every log row. The AUTOINCREMENT counter in sqlite_sequence is not reset, so new ids
   * keep rising.
   */
  fun clearAutoLogs() { writableDatabase.delete("auto_log", null, null) }

  /** Populates the starting library with demo entries and transactions. */
  fun seedIfEmpty() {
    // The meta flag decides the run, not emptiness, so a library the user has emptied is not
    // refilled on the next launch.
    if (isSeeded()) return
    // Fresh install: inject the demo library ONCE (guarded by the meta flag so a
    // now-empty library doesn't get repopulated every launch). New installs only
    // — existing data is never touched.
    if (entryCount() == 0) for (e in seedEntries()) upsertEntry(e, synced = false)
    if (txCount() == 0) {
      val txs = seedTxs()
      for (t in txs) upsertTx(t, synced = false)
      // Writes the entry Store.linkedEntryFor returns for each seed transaction. This happens
      // inside the transaction check, so it runs even when the entries table already had rows.
      for (t in txs) upsertEntry(Store.linkedEntryFor(t), synced = false)
    }
    // The flag is set even when neither table was empty and nothing was inserted, so later
    // launches skip seeding.
    markSeeded(writableDatabase)
  }

  /**
   * Only the key's presence matters; the stored value is never read.
   */
  private fun isSeeded(): Boolean =
    readableDatabase.rawQuery("SELECT value FROM meta WHERE key = 'seeded_v1'", null).use { it.moveToFirst() }

  /**
   * Takes the database as a parameter so onUpgrade can pass its own open handle.
   */
  private fun markSeeded(db: SQLiteDatabase) {
    db.insertWithOnConflict("meta", null, ContentValues().apply {
      put("key", "seeded_v1"); put("value", "1")
    }, SQLiteDatabase.CONFLICT_REPLACE)
  }

  /**
   * Five demo entries built with named arguments, one of them starred; every other field comes
   * from the Entry defaults.
   */
  private fun seedEntries(): List<Entry> = listOf(
    Entry(eventDate = "2026-10-24", title = "开始使用 Zest Life", body = "今天装上了 Zest Life，准备把往后的大小事和每一笔账都记在这里。慢慢来，先养成随手记一笔的习惯。", category = "小成就", starred = false, source = "app"),
    Entry(eventDate = "2026-10-20", title = "定下了一个新目标", body = "给自己定了一个要认真完成的目标，也写进了计划里。接下来就是一天一天往前推，不急，但不停。", category = "学习", starred = false, source = "app"),
    Entry(eventDate = "2026-10-15", title = "秋天的傍晚散步", body = "吃完晚饭沿着河边走了一圈，风很舒服，桂花开了，香得很。这样的傍晚值得记一笔。", category = "生活", starred = false, source = "app"),
    Entry(eventDate = "2026-10-01", title = "国庆假期回家", body = "回了趟家，陪爸妈吃了顿饭，聊了聊近况。平平淡淡，但心里很踏实，所以标了星。", category = "生活", starred = true, source = "app"),
    Entry(eventDate = "2026-09-01", title = "开始晨跑", body = "新学期新气象，早上起来跑了三公里，出了一身汗，整个人都清醒了。希望能坚持下去。", category = "健康", starred = false, source = "app")
  )

  /**
   * Amounts are in cents, so 2500 is 25.00. The list has two income rows and six expense rows.
   */
  private fun seedTxs(): List<Tx> = listOf(
    Tx(txDate = "2026-10-24", type = "expense", amountCents = 2500, category = "餐饮", account = "现金", note = "食堂午餐"),
    Tx(txDate = "2026-10-23", type = "expense", amountCents = 1500, category = "餐饮", account = "微信", note = "一杯咖啡"),
    Tx(txDate = "2026-10-22", type = "expense", amountCents = 3600, category = "交通", account = "微信", note = "打车去车站"),
    Tx(txDate = "2026-10-20", type = "expense", amountCents = 5900, category = "学习", account = "支付宝", note = "买参考书"),
    Tx(txDate = "2026-10-18", type = "income", amountCents = 20000, category = "红包", account = "微信", note = "家里给的生活费"),
    Tx(txDate = "2026-10-05", type = "expense", amountCents = 8900, category = "购物", account = "支付宝", note = "换季添置衣物"),
    Tx(txDate = "2026-09-15", type = "expense", amountCents = 1800, category = "餐饮", account = "现金", note = "早餐和牛奶"),
    Tx(txDate = "2026-09-01", type = "income", amountCents = 30000, category = "兼职", account = "银行卡", note = "暑期兼职结账")
  )

  /** Assigns rows created without a user to the given user. */
  fun claimOrphanRows(uid: String) {
    // Only NULL user_id rows change; rows owned by any user keep their owner. Claimed rows keep
    // their synced value, so seeded rows (synced=0) then show up in getUnsyncedEntries and
    // getUnsyncedTxs for uid.
    val db = writableDatabase
    db.execSQL("UPDATE entries_local SET user_id = ? WHERE user_id IS NULL", arrayOf(uid))
    db.execSQL("UPDATE transactions SET user_id = ? WHERE user_id IS NULL", arrayOf(uid))
  }

  companion object {
    /**
     * The column defaults let inserts leave out kind, app_package, title or body.
     */
    private const val AUTO_LOG_DDL =
      """CREATE TABLE IF NOT EXISTS auto_log (id INTEGER PRIMARY KEY AUTOINCREMENT,
            created_at TEXT NOT NULL, kind TEXT NOT NULL DEFAULT 'notification',
            app_package TEXT NOT NULL DEFAULT '', title TEXT NOT NULL DEFAULT '',
            body TEXT NOT NULL DEFAULT '')"""
    private const val META_DDL =
      "CREATE TABLE IF NOT EXISTS meta (key TEXT PRIMARY KEY, value TEXT NOT NULL DEFAULT '')"
  }
}
