/*
 * Talks to the Supabase REST endpoints for two tables, entries and transactions, using
 * HttpURLConnection and org.json only. Each public fetch or upsert first calls useUserId, which
 * probes whether the table has a user_id column. It then builds a URL, sends it through request,
 * which retries once after a token refresh on 401, and checks the status with requireOk. Probe
 * results sit in three volatile fields tied to the current identity. Once both tables have a
 * cached result, the combined flag is written to Config.setCloudNeedsV2.
 */
package com.welnetra.app

import android.content.Context
import org.json.JSONArray
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Supabase REST 客户端。纯 HttpURLConnection + JSONObject，无第三方库。
 *
 * 在「已登录」状态下走「账号隔离」模式——给每行加上传 user_id、
 * 查询加 user_id=eq.<me> 服务端过滤。
 *
 * 兼容列缺失：通过 probe「select=user_id&limit=0」判断列在不在，结果按身份缓存。
 * 探测完两张表后把结果写入 `Config.setCloudNeedsV2`；列缺失时 CRUD 抛 CloudNeedsV2Exception。
 */
object SupabaseClient {

    // ===== 健康 / 模式感知 =====

    @Volatile private var entriesProbe: ProbeResult? = null
    @Volatile private var transactionsProbe: ProbeResult? = null
    /**
     * User id, or "anon", that the two probe fields were computed for; a mismatch makes
     * probeUserIdColumn discard both.
     */
    @Volatile private var probeIdentity: String? = null

    /**
     * Trimming the trailing slash keeps a configured base URL ending in "/" from producing a
     * double slash before rest/v1.
     */
    private fun tableUrl(ctx: Context, t: String): String =
        "${Config.supabaseUrl(ctx).trimEnd('/')}/rest/v1/$t"

    private data class RawResult(val code: Int, val body: String)

    /** 单次原始请求，不自动刷新令牌；读取响应体失败时 body 为空串。 */
    private fun raw(ctx: Context, url: String, method: String, body: String?, prefer: String?): RawResult {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 12000
        c.readTimeout = 12000
        c.setRequestProperty("apikey", Config.supabaseAnonKey(ctx))
        /**
         * The apikey header is always the anon key, while Authorization carries the session access
         * token when one exists and otherwise falls back to the anon key.
         */
        c.setRequestProperty("Authorization", "Bearer " + (Auth.accessToken(ctx) ?: Config.supabaseAnonKey(ctx)))
        c.setRequestProperty("Content-Type", "application/json")
        if (prefer != null) c.setRequestProperty("Prefer", prefer)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        /**
         * Reading responseCode sends the request; non-2xx bodies come from errorStream, which may
         * be null, giving an empty body.
         */
        val code = c.responseCode
        val text = try {
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            if (stream != null) {
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } else ""
        } catch (_: Exception) {
            ""
        }
        c.disconnect()
        return RawResult(code, text)
    }

    /** 401 且已登录时刷新令牌重试一次；双 401 才踢登出并抛错。 */
    private fun request(ctx: Context, url: String, method: String, body: String?, prefer: String?): RawResult {
        // Only one retry happens. If the refresh fails, r stays 401, so the session is cleared and
        // an exception is thrown. A 401 while logged out is returned unchanged for the caller to
        // handle.
        var r = raw(ctx, url, method, body, prefer)
        if (r.code == 401 && Auth.isLoggedIn(ctx)) {
            if (Auth.tryRefresh(ctx)) {
                r = raw(ctx, url, method, body, prefer)
            }
            if (r.code == 401) {
                Auth.clear(ctx)
                throw RuntimeException("登录已过期，请重新登录")
            }
        }
        return r
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Any non-2xx body that contains "user_id" becomes CloudNeedsV2Exception whatever the status
     * code. Other failures report the code plus the first 160 characters of the body.
     */
    private fun requireOk(r: RawResult, what: String) {
        if (r.code !in 200..299) {
            // 错误信息里提到 user_id——视为列缺失
            if (r.body.contains("user_id")) {
                throw CloudNeedsV2Exception()
            }
            throw RuntimeException("$what 失败（HTTP ${r.code}）${r.body.take(160)}")
        }
    }

    private enum class ProbeResult { HAS, MISSING, UNKNOWN }

    /** 重置所有缓存的 probe 结果。 */
    fun resetProbes() {
        // Only the in-memory cache is cleared; the flag already stored through
        // Config.setCloudNeedsV2 is left as it is.
        entriesProbe = null
        transactionsProbe = null
        probeIdentity = null
    }

    private fun identityOf(ctx: Context): String = Auth.userId(ctx) ?: "anon"

    /**
     * 探测云端是否带 `user_id` 列——用 PostgREST 的 PGRST204 错误区分「列没建」。
     * 结果按 (entries|transactions, identity) 缓存，身份变化后自动重新探测。
     */
    private fun probeUserIdColumn(ctx: Context, table: String): ProbeResult {
        val identity = identityOf(ctx)
        if (probeIdentity != identity) {
            // 身份切换——上一份缓存作废
            entriesProbe = null
            transactionsProbe = null
            probeIdentity = identity
        }
        val cached = if (table == "entries") entriesProbe else transactionsProbe
        if (cached != null) return cached

        // limit=0 returns no rows, so the call only tests whether PostgREST accepts user_id as a
        // selectable column.
        val url = "${tableUrl(ctx, table)}?select=user_id&limit=0"
        val r = try {
            // 已登录走 request()（401 自动刷新+重试）；未登录走 raw()
            if (Auth.isLoggedIn(ctx)) request(ctx, url, "GET", null, null) else raw(ctx, url, "GET", null, null)
        } catch (_: Exception) {
            // 请求失败——不缓存，下次再试
            return ProbeResult.UNKNOWN
        }
        // For example, a 400 whose body contains PGRST204 gives MISSING, 401 or 403 gives HAS, and
        // a 500 or a network exception gives UNKNOWN.
        val res = when {
            r.code in 200..299 -> ProbeResult.HAS
            r.code == 400 && (r.body.contains("PGRST204") || (r.body.contains("user_id") && r.body.contains("column"))) -> ProbeResult.MISSING
            // 401 / 403：当作列存在
            r.code == 401 || r.code == 403 -> ProbeResult.HAS
            // 其它错误：不缓存，下次再试
            else -> ProbeResult.UNKNOWN
        }
        // UNKNOWN is neither cached nor written to the flag, so the next call probes again.
        if (res != ProbeResult.UNKNOWN) {
            if (table == "entries") entriesProbe = res else transactionsProbe = res
            updateNeedsV2Flag(ctx)
        }
        return res
    }

    private fun updateNeedsV2Flag(ctx: Context) {
        // Both tables must have a cached result. With entries HAS and transactions still null,
        // nothing is written yet.
        val e = entriesProbe ?: return
        val t = transactionsProbe ?: return
        Config.setCloudNeedsV2(ctx, e == ProbeResult.MISSING || t == ProbeResult.MISSING)
    }

    /** 强制重新探测两张表；两张表都带 user_id 列时返回 true。 */
    fun refreshV2State(ctx: Context): Boolean {
        // probeIdentity is kept, so the re-probe still runs for the same identity. UNKNOWN on
        // either table makes the result false.
        entriesProbe = null
        transactionsProbe = null
        val e = probeUserIdColumn(ctx, "entries")
        val t = probeUserIdColumn(ctx, "transactions")
        return e == ProbeResult.HAS && t == ProbeResult.HAS
    }

    /**
     * 决定本次 CRUD 是否带 user_id。未登录返回 false；
     * 已登录但列缺失时抛 CloudNeedsV2Exception。
     */
    private fun useUserId(ctx: Context, table: String): Boolean {
        // Logged-out callers skip the probe entirely: queries get no user filter and rows are sent
        // without user_id.
        if (!Auth.isLoggedIn(ctx)) return false
        val res = probeUserIdColumn(ctx, table)
        if (res == ProbeResult.MISSING) {
            // 另一张表可能还没探测到，这里先记下，时间线才能显示 v2 提示
            Config.setCloudNeedsV2(ctx, true)
            throw CloudNeedsV2Exception()
        }
        return true
    }

    /** 给每行注入 user_id（本地只存内存，不回写本地 store）。账号模式专用。 */
    private fun withUserId(ctx: Context, arr: JSONArray): JSONArray {
        // Mutates and returns the caller's array. Elements that are not JSON objects are skipped,
        // and a null user id leaves the array untouched.
        val uid = Auth.userId(ctx) ?: return arr
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.put("user_id", uid)
        }
        return arr
    }

    // ===== 通用查询 =====

    private fun fetchTable(ctx: Context, table: String, order: String): JSONArray {
        val useUid = useUserId(ctx, table)
        // For user id "abc" the filter is "&user_id=eq.abc", giving
        // "?select=*&order=event_date.desc,created_at.desc&user_id=eq.abc" for entries.
        val filter = if (useUid) "&user_id=eq.${enc(Auth.userId(ctx) ?: "")}" else ""
        val url = "${tableUrl(ctx, table)}?select=*&order=$order$filter"
        val r = request(ctx, url, "GET", null, null)
        requireOk(r, "拉取云端数据")
        // A blank 2xx body is treated as an empty result rather than a parse error.
        return JSONArray(r.body.ifBlank { "[]" })
    }

    private fun upsertRows(ctx: Context, table: String, rows: JSONArray, what: String) {
        val useUid = useUserId(ctx, table)
        val payload = if (useUid) withUserId(ctx, rows) else rows
        // merge-duplicates makes PostgREST update rows whose key already exists instead of
        // failing, and return=minimal asks for no response body.
        val r = request(ctx, tableUrl(ctx, table), "POST", payload.toString(),
            "resolution=merge-duplicates,return=minimal")
        requireOk(r, what)
    }

    private fun deleteRow(ctx: Context, table: String, id: String, what: String) {
        // Deletion filters by id alone; it does not call useUserId, so no probe runs and no
        // user_id filter is added.
        val url = "${tableUrl(ctx, table)}?id=eq.${enc(id)}"
        val r = request(ctx, url, "DELETE", null, "return=minimal")
        requireOk(r, what)
    }

    // ===== 生活记事 =====

    fun fetchEntries(ctx: Context): List<Entry> {
        val arr = fetchTable(ctx, "entries", "event_date.desc,created_at.desc")
        val out = ArrayList<Entry>()
        for (i in 0 until arr.length()) out.add(Entry.fromJson(arr.getJSONObject(i)))
        return out
    }

    fun upsertEntry(ctx: Context, e: Entry) {
        upsertRows(ctx, "entries", JSONArray().put(e.toJson()), "记事同步到云端")
    }

    fun upsertEntries(ctx: Context, list: List<Entry>) {
        // An empty list returns before any probe or network call; the same holds in upsertTxs.
        if (list.isEmpty()) return
        val arr = JSONArray()
        for (e in list) arr.put(e.toJson())
        upsertRows(ctx, "entries", arr, "记事同步到云端")
    }

    fun deleteEntry(ctx: Context, id: String) {
        deleteRow(ctx, "entries", id, "记事从云端删除")
    }

    // ===== 收支账目 =====

    fun fetchTransactions(ctx: Context): List<Tx> {
        val arr = fetchTable(ctx, "transactions", "tx_date.desc,created_at.desc")
        val out = ArrayList<Tx>()
        for (i in 0 until arr.length()) out.add(Tx.fromJson(arr.getJSONObject(i)))
        return out
    }

    fun upsertTx(ctx: Context, t: Tx) {
        upsertRows(ctx, "transactions", JSONArray().put(t.toJson()), "账目同步到云端")
    }

    fun upsertTxs(ctx: Context, list: List<Tx>) {
        if (list.isEmpty()) return
        val arr = JSONArray()
        for (t in list) arr.put(t.toJson())
        upsertRows(ctx, "transactions", arr, "账目同步到云端")
    }

    fun deleteTx(ctx: Context, id: String) {
        deleteRow(ctx, "transactions", id, "账目从云端删除")
    }

    // ===== 连通测试 =====

    fun testConnection(ctx: Context) {
        // Uses the caller's token through request, so an expired session here can also log the
        // user out. On success the re-probe updates the cached state and the Config flag, and its
        // boolean result is discarded.
        val r = request(ctx, "${tableUrl(ctx, "entries")}?select=id&limit=1", "GET", null, null)
        requireOk(r, "连接测试")
        // 顺便重新探测 v2 状态
        refreshV2State(ctx)
    }
}
