/*
 * Turns an exported WeChat or Alipay bill into Tx rows, returning Success with skip counts or
 * Failure with the first 20 records as a preview. parse unwraps a zip when the bytes carry the zip
 * signature, then decodes the text as UTF-8 or GB18030 and splits it into quote-aware records. It
 * finds the header row by keyword and maps each later record through status filtering, date and
 * amount parsing, and direction and category resolution. The helpers keep no state.
 */
package com.welnetra.app

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.util.zip.ZipInputStream

/**
 * 微信 / 支付宝 账单识别，解析结果直接转 Tx。
 *
 * 拿不准就报错，绝不猜测（"宁缺毋滥"）。
 */
object BillImporter {

    /**
     * skippedFiltered counts rows dropped on status; skippedUnknown counts rows whose date, amount
     * or direction could not be read.
     */
    sealed class Outcome {
        data class Success(val platform: String, val rows: List<Tx>,
                           val skippedFiltered: Int, val skippedUnknown: Int) : Outcome()
        data class Failure(val reason: String, val firstLines: List<String>) : Outcome()
    }

    fun parse(bytes: ByteArray, fileName: String): Outcome {
        val rawBytes = unwrapZip(bytes) ?: bytes
        val text = decode(rawBytes)
        val records = splitRecords(text)
        // Newlines inside quoted fields are flattened, so each preview entry is one line.
        val firstLines = records.take(20).map { it.replace("\n", " ") }

        // Any preamble rows above the first record that mentions time, amount and income/expense
        // are ignored.
        val headerIdx = records.indexOfFirst { rec ->
            val cells = splitCsvLine(rec)
            cells.any { it.contains("交易时间") } &&
                    cells.any { it.contains("金额") } &&
                    cells.any { it.contains("收/支") || it.contains("收支") }
        }
        if (headerIdx < 0) return Outcome.Failure("没找到账单表头行，这可能不是微信/支付宝导出的账单 CSV", firstLines)

        val header = splitCsvLine(records[headerIdx]).map { it.trim() }
        // Each lookup returns the first header cell containing any of its keys, so column order,
        // not key order, decides ties. A missing column gives -1, which cell turns into an empty
        // string.
        val cTime = parseCol(header, "交易时间", "付款时间")
        val cType = parseCol(header, "交易分类", "交易类型")
        val cParty = parseCol(header, "交易对方")
        val cPartyAccount = parseCol(header, "对方账号")
        val cProduct = parseCol(header, "商品")
        val cDirection = parseCol(header, "收/支", "收支")
        val cAmount = parseCol(header, "金额")
        val cStatus = parseCol(header, "交易状态", "当前状态", "状态")

        if (cTime < 0 || cDirection < 0 || cAmount < 0)
            return Outcome.Failure("表头列不齐（缺时间/收支/金额列），识别不了这个文件", firstLines)

        // An opposite-account column alone is enough to mark the file as Alipay.
        val platform = if (cPartyAccount >= 0 || fileName.contains("支付宝")) "alipay" else "wechat"
        val rows = mutableListOf<Tx>()
        var fSkipped = 0; var uSkipped = 0

        for (i in (headerIdx + 1) until records.size) {
            val rec = records[i]
            if (rec.isBlank()) continue
            val cells = splitCsvLine(rec)
            // Strips whitespace, then surrounding '=' and quote characters, so ="123" becomes 123.
            fun cell(idx: Int) = if (idx in cells.indices) cells[idx].trim().trim('=', '"') else ""

            val status = cell(cStatus)
            // Failed, closed or cancelled rows count as filtered rather than unknown.
            if (status.contains("失败") || status.contains("关闭")) { fSkipped++; continue }
            if (status.contains("取消")) { fSkipped++; continue }

            val date = normalizeDate(cell(cTime)) ?: run { uSkipped++; continue }
            val cents = parseAmount(cell(cAmount)) ?: run { uSkipped++; continue }
            // Direction never comes from the sign, so zero or negative amounts are dropped as
            // unknown.
            if (cents <= 0) { uSkipped++; continue }

            val direction = cell(cDirection)
            val typeText = cell(cType)
            val isIncome = resolveDirection(direction, typeText) ?: run { uSkipped++; continue }

            val category = mapCategory(typeText, isIncome)
            // Blank and "/" parts are dropped before joining: party A with product "/" gives just
            // A.
            val note = listOf(cell(cParty), cell(cProduct).takeIf { it.isNotBlank() && it != "/" } ?: "")
                .filter { it.isNotBlank() && it != "/" }.joinToString(" · ")

            rows += Tx(
                txDate = date,
                type = if (isIncome) Tx.TYPE_INCOME else Tx.TYPE_EXPENSE,
                amountCents = cents,
                category = category,
                account = if (platform == "alipay") "支付宝" else "微信",
                note = note,
                source = if (platform == "alipay") Tx.SOURCE_IMPORT_ALIPAY else Tx.SOURCE_IMPORT_WECHAT
            )
        }

        // A header with no usable rows is reported as a Failure, not an empty Success.
        if (rows.isEmpty()) return Outcome.Failure("表头找到了，但没有解析出任何有效账目行", firstLines)
        return Outcome.Success(platform, rows, fSkipped, uSkipped)
    }

    // ── 工具 ──
    private fun parseCol(header: List<String>, vararg keys: String): Int =
        header.indexOfFirst { h -> keys.any { k -> h.contains(k) } }

    /**
     * An explicit income or expense value wins. Otherwise income hints are checked first, so type
     * text holding both 退款 and 付款 resolves to income. null makes the row unknown.
     */
    private fun resolveDirection(direction: String, typeText: String): Boolean? = when {
        direction == "收入" -> true
        direction == "支出" -> false
        else -> {
            val incomeHints = listOf("收款","转入","充值","退款","入账","利息","工资","红包")
            val expenseHints = listOf("付款","消费","转出","提现","支出","还款","缴费")
            when {
                incomeHints.any { typeText.contains(it) } -> true
                expenseHints.any { typeText.contains(it) } -> false
                else -> null
            }
        }
    }

    /**
     * The first matching rule wins. The single character 书 sends any type text containing it to 学习
     * unless an earlier rule matched.
     */
    private fun mapCategory(typeText: String, income: Boolean): String {
        if (income) return when {
            typeText.contains("工资") -> "工资"
            typeText.contains("红包") -> "红包"
            typeText.contains("兼职") || typeText.contains("劳务") -> "兼职"
            else -> "其他"
        }
        return when {
            typeText.contains("餐饮") || typeText.contains("美食") || typeText.contains("外卖") -> "餐饮"
            typeText.contains("交通") || typeText.contains("出行") || typeText.contains("打车") -> "交通"
            typeText.contains("医疗") || typeText.contains("健康") || typeText.contains("药品") -> "医疗"
            typeText.contains("学习") || typeText.contains("教育") || typeText.contains("书") || typeText.contains("培训") -> "学习"
            typeText.contains("娱乐") || typeText.contains("电影") || typeText.contains("游戏") || typeText.contains("会员") -> "娱乐"
            typeText.contains("居住") || typeText.contains("房租") || typeText.contains("水电") || typeText.contains("物业") -> "居住"
            typeText.contains("购物") || typeText.contains("百货") || typeText.contains("服饰") || typeText.contains("日用") -> "购物"
            else -> "其他"
        }
    }

    /**
     * Keeps only the first ten characters, so yyyy/MM/dd HH:mm becomes yyyy-MM-dd. Unpadded months
     * or days fail the pattern.
     */
    private fun normalizeDate(raw: String): String? {
        val t = raw.trim().replace("/", "-")
        if (t.length < 10) return null
        val d = t.substring(0, 10)
        return if (d.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) d else null
    }

    /**
     * Rounds half-up to two decimals and then shifts to cents: "1,234.565" gives 1234.57, which
     * gives 123457. Unparseable or overflowing text gives null.
     */
    private fun parseAmount(raw: String): Long? {
        val t = raw.replace("¥", "").replace("￥", "").replace(",", "").replace("元", "").trim()
        if (t.isEmpty()) return null
        return try { BigDecimal(t).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact() }
        catch (e: Exception) { null }
    }

    /**
     * Reads only the first non-directory .csv entry. The result is null for non-zip input, a zip
     * with no CSV, or a corrupt archive, so parse falls back to the raw bytes.
     */
    private fun unwrapZip(bytes: ByteArray): ByteArray? {
        if (bytes.size < 2 || bytes[0] != 0x50.toByte() || bytes[1] != 0x4B.toByte()) return null
        return try {
            ZipInputStream(bytes.inputStream()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory && entry.name.lowercase().endsWith(".csv")) {
                        return zis.readBytes()
                    }
                    entry = zis.nextEntry
                }
            }
            null
        } catch (e: Exception) { null }
    }

    /**
     * More than two replacement characters after UTF-8 decoding is taken as GB18030 text. If that
     * charset is unavailable, the UTF-8 result is kept.
     */
    private fun decode(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        val replacements = utf8.count { it == '\uFFFD' }
        if (replacements <= 2) return utf8
        return try { String(bytes, Charset.forName("GB18030")) } catch (e: Exception) { utf8 }
    }

    /**
     * Splits on newlines outside quotes, so a quoted field may span lines. Quotes stay in the
     * record so splitCsvLine can parse it again. A trailing newline adds no record, but inner
     * blank lines add empty ones.
     */
    private fun splitRecords(text: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        val clean = text.replace("\r\n", "\n").replace("\r", "\n")
        while (i < clean.length) {
            val ch = clean[i]
            if (ch == '"') {
                sb.append(ch)
                // A doubled quote inside quotes is an escape, so both characters are kept and the
                // quote state does not flip.
                if (inQuotes && i + 1 < clean.length && clean[i + 1] == '"') { sb.append('"'); i++ }
                else inQuotes = !inQuotes
            } else if (ch == '\n' && !inQuotes) {
                out.add(sb.toString()); sb.setLength(0)
            } else sb.append(ch)
            i++
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }

    /**
     * Removes quote characters and collapses doubled quotes to one. The last field is always
     * added, so "a," yields two cells and an empty line yields one.
     */
    private fun splitCsvLine(line: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            if (ch == '"') {
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') { sb.append('"'); i++ }
                else inQuotes = !inQuotes
            } else if (ch == ',' && !inQuotes) {
                out.add(sb.toString()); sb.setLength(0)
            } else sb.append(ch)
            i++
        }
        out.add(sb.toString())
        return out
    }
}
