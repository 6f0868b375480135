/*
 * Unit checks for the rules the screens rely on: money text to cents and back, the payment
 * notification parser, the bill importer's WeChat CSV and zipped Alipay paths, the dedupe key for
 * automatically booked transactions, and picking a theme and painting it by view tags.
 * autoTxDedupe and themeChoiceAndPainting use the Robolectric context for a database and for
 * views.
 */
package com.welnetra.app

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx get() = TestSupport.ctx

    @Test fun amountRules() {
        assertEquals(1250L, Tx.parseToCents(" 12.5 "))
        // Half-cent rounding goes up: 1.005 gives 101 cents, and 12.345 from JSON gives 1235.
        assertEquals(101L, Tx.parseToCents("1.005"))
        assertNull(Tx.parseToCents("  "))
        // A comma as decimal separator is rejected, as is a value too large for cents such as
        // 1e30.
        assertNull(Tx.parseToCents("12,5"))
        assertNull(Tx.parseToCents("1e30"))
        assertEquals("-0.05", Tx.fmt(-5))
        assertEquals("1234.56", Tx.fmt(123456))
        assertEquals(1235L, Tx.fromJson(JSONObject("""{"amount":"12.345"}""")).amountCents)
        // Unreadable fields fall back: the amount becomes 0, an empty source becomes manual, and a
        // JSON null user_id stays null.
        val bad = Tx.fromJson(JSONObject("""{"amount":"x","source":"","user_id":null}"""))
        assertEquals(0L, bad.amountCents)
        assertEquals(Tx.SOURCE_MANUAL, bad.source)
        assertNull(bad.userId)
        // Whole yuan drop the decimals; otherwise two decimals are kept.
        assertEquals("12", Store.moneyShort(1200))
        assertEquals("12.50", Store.moneyShort(1250))
    }

    @Test fun payParserBranches() {
        val w = PayParser.PKG_WECHAT
        val a = PayParser.PKG_ALIPAY
        assertEquals(PayParser.Result.NotPayment, PayParser.parse("微信", "晚上一起吃饭", w))
        // A notification that cannot be read as a payment returns Failed carrying the title and
        // the text joined by a newline.
        assertEquals(PayParser.Result.Failed("支付宝\n你有一笔交易"), PayParser.parse("支付宝", "你有一笔交易", a))
        fun p(t: String, s: String) = PayParser.parse(t, s, w) as PayParser.Result.Parsed
        // Thousands separators are stripped, so ¥1,234.5 is 123450 cents; this text gives income
        // with a certain direction and the named counterparty.
        p("微信收款", "来自 张三 的转账到账 ¥1,234.5").run {
            assertEquals(listOf<Any>(123450L, "income", true, "张三"), listOf(amountCents, type, directionCertain, counterparty))
        }
        p("支付宝", "在 星巴克 消费 12.50元").run {
            assertEquals(listOf<Any>(1250L, "expense", true, "星巴克"), listOf(amountCents, type, directionCertain, counterparty))
        }
        // A refund is booked as income with an uncertain direction and no counterparty.
        p("支付宝", "支付退款 金额：8.8").run {
            assertEquals(listOf<Any>(880L, "income", false, ""), listOf(amountCents, type, directionCertain, counterparty))
        }
        // The ¥0.00 figure is passed over in favour of 5元, giving 500 cents, and the direction
        // stays uncertain.
        val mixed = p("交易提醒", "商户：便利店 ¥0.00 共 5元")
        assertEquals(listOf<Any>(500L, "expense", false, "便利店"), listOf(mixed.amountCents, mixed.type, mixed.directionCertain, mixed.counterparty))
        // With no counterparty in the text, the title is used instead.
        assertEquals("小卖部", p("小卖部", "转账 ¥3").counterparty)
        val tx = PayParser.toTx(mixed, a, "2024-01-02")
        // The note joins the counterparty, the title with the text, and an uncertain-direction
        // marker with " · "; the account and source come from the Alipay package passed in, not
        // from the text.
        assertEquals("便利店 · 交易提醒 商户：便利店 ¥0.00 共 5元 · 方向待确认", tx.note)
        assertEquals(listOf("支付宝", Tx.SOURCE_AUTO_ALIPAY, "2024-01-02"), listOf(tx.account, tx.source, tx.txDate))
    }

    /**
     * Casts to Failure, so a parse that succeeds throws ClassCastException.
     */
    private fun fail(csv: String) = (BillImporter.parse(csv.toByteArray(), "a.csv") as BillImporter.Outcome.Failure).reason

    @Test fun billImporterPaths() {
        assertTrue(fail("你好,世界\n1,2\n").startsWith("没找到账单表头行"))
        val head = "交易时间,交易类型,交易对方,商品,收/支,金额(元),当前状态\n"
        // A header row is found, but an unreadable amount fails the whole file.
        assertTrue(fail(head + "2024-01-01 10:00:00,商户消费,店,/,支出,¥abc,支付成功\n").startsWith("表头找到了"))

        // The lines before the header are skipped. The four rows give two imports, one skipped as
        // failed, and one unknown whose 收/支 column is "/".
        val wx = "微信支付账单明细\n共4笔\n\n" + head +
            "2024/03/05 12:30:00,商户消费,\"麦当劳\",汉堡,支出,\"¥1,025.50\",支付成功\n" +
            "2024-03-06 08:00:00,微信红包,老妈,/,收入,¥8.88,已存入零钱\n" +
            "2024-03-07 09:00:00,商户消费,店,/,支出,¥3.00,支付失败\n" +
            "2024-03-08 09:00:00,其他,某人,/,/,¥1.00,已完成\n"
        val ok = BillImporter.parse(wx.toByteArray(), "wx.csv") as BillImporter.Outcome.Success
        assertEquals(listOf<Any>("wechat", 2, 1, 1), listOf(ok.platform, ok.rows.size, ok.skippedFiltered, ok.skippedUnknown))
        // The slash date becomes a dash date, the quoted "¥1,025.50" becomes 102550 cents, and the
        // note joins counterparty and item.
        ok.rows[0].run { assertEquals(listOf<Any>("2024-03-05", 102550L, "expense", "麦当劳 · 汉堡", "微信", "import_wechat"), listOf(txDate, amountCents, type, note, account, source)) }
        // With an item of "/", the note is just the counterparty, and the red-packet type maps to
        // the 红包 category.
        ok.rows[1].run { assertEquals(listOf("income", "红包", "老妈"), listOf(type, category, note)) }

        val ali = "交易时间,交易分类,交易对方,对方账号,商品说明,收/支,金额,交易状态\n" +
            "2024-03-09 09:00:00,交通出行,滴滴出行,d***@x.com,打车,支出,18.00,交易成功\n"
        // The ZIP holds a non-CSV file first, so the importer must look past it to the GBK-encoded
        // CSV.
        val zip = ByteArrayOutputStream().also { bo ->
            ZipOutputStream(bo).use { z ->
                z.putNextEntry(ZipEntry("说明.txt")); z.write("x".toByteArray()); z.closeEntry()
                z.putNextEntry(ZipEntry("alipay.csv")); z.write(ali.toByteArray(charset("GBK"))); z.closeEntry()
            }
        }.toByteArray()
        val al = BillImporter.parse(zip, "bill.zip") as BillImporter.Outcome.Success
        assertEquals("alipay", al.platform)
        al.rows.single().run { assertEquals(listOf<Any>(1800L, "交通", "支付宝", "import_alipay"), listOf(amountCents, category, account, source)) }
    }

    @Test fun autoTxDedupe() {
        val t = Tx(txDate = "2024-01-01", amountCents = 990, account = "微信", note = " Coffee\t Shop ")
        // The key ignores case and surrounding or repeated whitespace, tabs included, in the note,
        // but it does include the account.
        assertEquals(Store.dedupeKey(t), Store.dedupeKey(t.copy(note = "coffee shop")))
        assertNotEquals(Store.dedupeKey(t), Store.dedupeKey(t.copy(account = "支付宝")))
        val db = LocalDb(ctx)
        assertTrue(Store.insertAutoTx(ctx, db, t))
        // A second insert with another id but the same key is refused; the first one also created
        // a timeline entry linked by txId.
        assertFalse(Store.insertAutoTx(ctx, db, t.copy(id = "other", note = "COFFEE SHOP")))
        assertEquals(1, db.txCount())
        assertEquals(t.id, db.getAllEntries("").single().txId)
    }

    @Test fun themeChoiceAndPainting() {
        // An unknown theme name falls back to warm.
        Config.setThemeName(ctx, "neon")
        assertEquals(ThemeColors.WARM.palette, ThemeColors.current(ctx))
        assertEquals("warm", ThemeColors.currentId(ctx))
        Config.setThemeName(ctx, "pink")
        assertEquals("pink", ThemeColors.currentId(ctx))
        val p = ThemeColors.current(ctx)
        val root = LinearLayout(ctx).apply { tag = "bg_page" }
        val text = TextView(ctx).apply { tag = "text_primary" }
        val chip = TextView(ctx).apply { tag = "bg_chip"; background = GradientDrawable() }
        val edit = EditText(ctx).apply { tag = "bg_input" }
        // A tag may hold several names separated by spaces; with muted and danger both present,
        // the danger colour is expected to win.
        val danger = TextView(ctx).apply { tag = "text_muted  text_danger" }
        listOf(text, chip, edit, danger).forEach { root.addView(it) }
        ThemeColors.applyTree(root, p)
        assertEquals(p.bg, (root.background as ColorDrawable).color)
        assertEquals(p.ink, text.currentTextColor)
        // A chip keeps its GradientDrawable and only its fill is recoloured, with text in the dark
        // accent.
        assertEquals(p.accentSoft, (chip.background as GradientDrawable).color!!.defaultColor)
        assertEquals(p.accentDark, chip.currentTextColor)
        // Inputs are tinted rather than given a new background, and their hint uses the soft ink.
        assertEquals(p.card, edit.backgroundTintList!!.defaultColor)
        assertEquals(p.inkSoft, edit.currentHintTextColor)
        assertEquals(p.danger, danger.currentTextColor)
    }
}
