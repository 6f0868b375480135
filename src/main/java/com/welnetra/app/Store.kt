/*
 * Keeps the local database as the first copy of journal entries and transactions, and mirrors each
 * write to the cloud when cloudSyncAllowed says so. Every save or delete changes local rows first,
 * then runs the cloud calls on a background thread and reports to done: true on success, false on
 * failure, and null when sync is off or the cloud needs V2. Each transaction owns a linked Entry,
 * found by txId, that is rebuilt on save and removed with it. Cloud deletes that fail stay queued,
 * and syncFromCloud replays them before it fetches and reconciles.
 */
package com.welnetra.app

import android.content.Context
import java.util.UUID

object Store {
    fun cloudSyncAllowed(ctx: Context): Boolean = Config.isCloudConfigured(ctx) && !Config.cloudNeedsV2(ctx)

    /**
     * A stamp only takes effect when someone is signed in; otherwise the record keeps whatever
     * userId it already had.
     */
    private fun stamp(ctx: Context, e: Entry) { Auth.userId(ctx)?.let { e.userId = it } }
    private fun stamp(ctx: Context, t: Tx) { Auth.userId(ctx)?.let { t.userId = it } }

    /**
     * Whole amounts drop their decimals: 1500 cents gives "15", while 1550 goes through Tx.fmt.
     */
    fun moneyShort(cents: Long): String = if (cents % 100 == 0L) (cents / 100).toString() else Tx.fmt(cents)

    // 交易的 type → sub-label 里「收入/支出」两字；category → 记录页的桶；汇成一条 Entry 的正文
    fun entryCategoryFor(tx: Tx): String = when {
        // The checks run in order, so an income transaction in category 学习 still maps to 小成就.
        tx.isIncome -> "小成就"
        tx.category == "学习" -> "学习"
        tx.category == "医疗" -> "健康"
        else -> "生活"
    }

    /**
     * Passing existing keeps its id, starred flag and createdAt, so a re-saved transaction updates
     * the same entry instead of adding a second one; source stays auto once either side is auto.
     */
    fun linkedEntryFor(tx: Tx, existing: Entry? = null): Entry {
        val parts = mutableListOf(if (tx.isIncome) "收入" else "支出", tx.account)
        // A blank note is left out, so an expense from account X with no note gives the body "支出 ·
        // X".
        if (tx.note.isNotBlank()) parts.add(tx.note)
        return Entry(
            id = existing?.id ?: UUID.randomUUID().toString(),
            eventDate = tx.txDate,
            title = "记账·${tx.category} ¥${moneyShort(tx.amountCents)}",
            body = parts.joinToString(" · "),
            category = entryCategoryFor(tx),
            starred = existing?.starred ?: false,
            source = if (existing?.source == Entry.SOURCE_AUTO || tx.isAuto) Entry.SOURCE_AUTO else Entry.SOURCE_APP,
            txId = tx.id,
            createdAt = existing?.createdAt ?: tx.createdAt,
            updatedAt = Entry.nowIso()
        )
    }

    // —— 记录（本地优先 + 上云）——
    fun saveEntry(ctx: Context, db: LocalDb, entry: Entry, done: (Boolean?) -> Unit) {
        stamp(ctx, entry)
        db.upsertEntry(entry, false)
        if (!cloudSyncAllowed(ctx)) { done(null); return }
        // The cloud call runs only after the local upsert, so the entry survives locally even when
        // the push fails and done gets false.
        Async.ioThen({
            SupabaseClient.upsertEntry(ctx, entry)
            db.markEntriesSynced(listOf(entry.id)); true
        }, { _, err -> done(if (err == null) true else if (err is CloudNeedsV2Exception) null else false) })
    }

    fun deleteEntry(ctx: Context, db: LocalDb, entry: Entry, done: (Boolean?) -> Unit) {
        db.deleteEntry(entry.id)
        // The local delete happens even when sync is off, and in that case nothing is queued.
        if (!cloudSyncAllowed(ctx)) { done(null); return }
        // Queued until the cloud takes it, so a failed delete is retried by syncFromCloud.
        db.queueCloudDelete("entries", entry.id)
        // clearCloudDelete runs only after the cloud delete returns; if it throws, the queued row
        // stays for syncFromCloud.
        Async.ioThen({ SupabaseClient.deleteEntry(ctx, entry.id); db.clearCloudDelete("entries", entry.id); true },
            { _, err -> done(if (err == null) true else if (err is CloudNeedsV2Exception) null else false) })
    }

    // —— 交易（同时维护联动记录）——
    fun saveTx(ctx: Context, db: LocalDb, tx: Tx, done: (Boolean?) -> Unit) {
        stamp(ctx, tx)
        db.upsertTx(tx, false)
        // The entry found by txId lends its id, so the linked entry is updated in place, and it
        // takes the transaction's userId.
        val linked = linkedEntryFor(tx, db.entryByTxId(tx.id)).apply { userId = tx.userId }
        db.upsertEntry(linked, false)
        if (!cloudSyncAllowed(ctx)) { done(null); return }
        Async.ioThen({
            // The transaction is marked synced before the entry is pushed; if the entry push
            // fails, only the entry stays unsynced.
            SupabaseClient.upsertTx(ctx, tx); db.markTxsSynced(listOf(tx.id))
            SupabaseClient.upsertEntry(ctx, linked); db.markEntriesSynced(listOf(linked.id))
            true
        }, { _, err -> done(if (err == null) true else if (err is CloudNeedsV2Exception) null else false) })
    }

    fun deleteTx(ctx: Context, db: LocalDb, tx: Tx, done: (Boolean?) -> Unit) {
        // The linked entry is read before the local deletes, because its id is needed to queue its
        // cloud delete.
        val linked = db.entryByTxId(tx.id)
        db.deleteTx(tx.id); db.deleteEntryByTxId(tx.id)
        if (!cloudSyncAllowed(ctx)) { done(null); return }
        db.queueCloudDelete("transactions", tx.id)
        if (linked != null) db.queueCloudDelete("entries", linked.id)
        Async.ioThen({
            SupabaseClient.deleteTx(ctx, tx.id); db.clearCloudDelete("transactions", tx.id)
            if (linked != null) { SupabaseClient.deleteEntry(ctx, linked.id); db.clearCloudDelete("entries", linked.id) }
            true
        }, { _, err -> done(if (err == null) true else if (err is CloudNeedsV2Exception) null else false) })
    }

    /** 同步：先把未同步推上去、补做没删成的云端删除，再云端最新覆盖本地；最后剔除「本地有但云端已被删」的行。 */
    fun syncFromCloud(ctx: Context, db: LocalDb, done: (Exception?) -> Unit) {
        // done gets null both when sync is disallowed and on CloudNeedsV2Exception.
        if (!cloudSyncAllowed(ctx)) { done(null); return }
        val uid = Auth.userId(ctx)
        Async.ioThen({
            if (uid != null) {
                // Each batch of up to 200 rows is marked synced right after its upsert, so 450
                // rows make calls of 200, 200 and 50, and a failure leaves the later batches
                // unsynced.
                db.getUnsyncedTxs(uid).chunked(200).forEach { c -> SupabaseClient.upsertTxs(ctx, c); db.markTxsSynced(c.map { it.id }) }
                db.getUnsyncedEntries(uid).chunked(200).forEach { c -> SupabaseClient.upsertEntries(ctx, c); db.markEntriesSynced(c.map { it.id }) }
            }
            // Deletes that failed earlier go first, so the fetch cannot bring those rows back.
            db.pendingCloudDeletes().forEach { (t, id) ->
                if (t == "entries") SupabaseClient.deleteEntry(ctx, id) else SupabaseClient.deleteTx(ctx, id)
                db.clearCloudDelete(t, id)
            }
            val entries = SupabaseClient.fetchEntries(ctx)
            val txs = SupabaseClient.fetchTransactions(ctx)
            // Cloud rows are written with true here, while local edits pass false.
            entries.forEach { db.upsertEntry(it, true) }
            txs.forEach { db.upsertTx(it, true) }
            if (uid != null) {
                db.reconcileEntries(uid, entries.map { it.id }.toHashSet())
                db.reconcileTxs(uid, txs.map { it.id }.toHashSet())
            }
            // The count is returned, but done only receives the error.
            entries.size
        }, { _, err -> done(if (err is CloudNeedsV2Exception) null else err) })
    }

    /** 把「无主」旧数据认领给当前用户，并把全部数据推送到云端。 */
    fun claimAndPushAll(ctx: Context, db: LocalDb, done: (Exception?) -> Unit) {
        // With no signed-in user, nothing is claimed and done gets null.
        val uid = Auth.userId(ctx); if (uid == null) { done(null); return }
        Async.ioThen({
            db.claimOrphanRows(uid)
            // The push checks only isCloudConfigured and not cloudSyncAllowed, so it also runs
            // when the cloud needs V2.
            if (Config.isCloudConfigured(ctx)) {
                val entries = db.getAllEntries("")
                val txs = db.getAllTx()
                entries.chunked(200).forEach { c -> SupabaseClient.upsertEntries(ctx, c); db.markEntriesSynced(c.map { it.id }) }
                txs.chunked(200).forEach { c -> SupabaseClient.upsertTxs(ctx, c); db.markTxsSynced(c.map { it.id }) }
            }
            true
        }, { _, err -> done(err) })
    }

    // —— 自动记账的去重 + 插入 ——
    fun dedupeKey(tx: Tx): String =
        "${tx.txDate}|${tx.amountCents}|${tx.type}|${tx.account}|${tx.note.trim().replace(Regex("\\s+"), " ").lowercase()}"

    /** 已存在的 dedupeKey 集合（扫全量交易） */
    fun existingDedupeKeys(db: LocalDb): MutableSet<String> =
        db.getAllTx().map { dedupeKey(it) }.toMutableSet()

    /** 自动流单笔：dedupe 后入库 + 联动记录 + 后台推云；已存在返回 false。 */
    fun insertAutoTx(ctx: Context, db: LocalDb, tx: Tx): Boolean {
        // The key set is rebuilt from every transaction on each call; notes are compared trimmed,
        // lower-cased and with collapsed spaces, so " Lunch   Box" matches "lunch box".
        if (dedupeKey(tx) in existingDedupeKeys(db)) return false
        stamp(ctx, tx)
        db.upsertTx(tx, false)
        val linked = linkedEntryFor(tx).apply { userId = tx.userId }
        db.upsertEntry(linked, false)
        if (cloudSyncAllowed(ctx)) Async.io {
            try {
                SupabaseClient.upsertTx(ctx, tx); db.markTxsSynced(listOf(tx.id))
                // The entry is re-read by txId; it is the same row written above, so linked.id
                // marks it.
                SupabaseClient.upsertEntry(ctx, db.entryByTxId(tx.id)!!); db.markEntriesSynced(listOf(linked.id))
            } catch (_: CloudNeedsV2Exception) { /* 云端需要 V2：保留为未同步 */ }
        }
        // true means the transaction is stored locally, even though the cloud push may still be
        // running or may fail.
        return true
    }

    /** 批量导入：无去重。先落库，再在后台线程推云。 */
    fun importTxs(ctx: Context, db: LocalDb, rows: List<Tx>): Int {
        val linked = ArrayList<Entry>(rows.size)
        rows.forEach { tx ->
            stamp(ctx, tx); db.upsertTx(tx, false)
            val e = linkedEntryFor(tx).apply { userId = tx.userId }
            db.upsertEntry(e, false); linked.add(e)
        }
        // Only CloudNeedsV2Exception is caught in the push below; rows it leaves unsynced are sent
        // again by syncFromCloud.
        if (rows.isNotEmpty() && cloudSyncAllowed(ctx)) Async.io {
            try {
                // Rows are pushed one call each, and all transactions go before any entry.
                rows.forEach { SupabaseClient.upsertTx(ctx, it); db.markTxsSynced(listOf(it.id)) }
                linked.forEach { SupabaseClient.upsertEntry(ctx, it); db.markEntriesSynced(listOf(it.id)) }
            } catch (_: CloudNeedsV2Exception) { /* 云端需要 V2：保留为未同步 */ }
        }
        // With no dedupe, the count is always the number of rows given.
        return rows.size
    }
}
