/*
 * Shows entries in a list. submit() replaces the whole list and triggers a redraw. getView reuses
 * or inflates a row and resets any swipe offset left from its previous use. It then attaches
 * swipe-to-delete to the card and fills in the text and star indicators. Star taps, swipe deletes
 * and row taps pass that row's Entry to the owner's callbacks, and the adapter changes no data
 * itself.
 */
package com.welnetra.app

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** 记录列表的 adapter */
class EntryListAdapter(
    private val inflater: LayoutInflater,
    private val onStarToggle: (Entry) -> Unit,
    private val onSwipeDelete: (Entry) -> Unit,
    private val onItemClick: (Entry) -> Unit
) : BaseAdapter() {

    /**
     * Only replaced as a whole by submit(), never changed in place.
     */
    private var items: List<Entry> = emptyList()

    fun submit(list: List<Entry>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): Entry = items[position]
    /**
     * Ids are just positions, so they shift whenever the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = convertView ?: inflater.inflate(R.layout.item_entry, parent, false)
        val e = items[position]
        val p = ThemeColors.current(row.context)

        // 第一个 ViewGroup 子控件是内容行，卡片是它的第二个子控件
        val frame = (0 until ((row as? ViewGroup)?.childCount ?: 0))
            .mapNotNull { (row as ViewGroup).getChildAt(it) as? ViewGroup }.firstOrNull()
        // Index 1 of the first child ViewGroup is the card. If there is no such child, card is
        // null and no swipe handler is attached.
        val card = frame?.getChildAt(1)
        val deleteBtn = row.findViewById<TextView>(R.id.deleteBtn)
        val deletePad = row.findViewById<View>(R.id.deletePad)
        // 复用格子时，卡片先弹回原位，红色按钮藏起来
        card?.translationX = 0f
        deleteBtn?.visibility = View.GONE
        deletePad?.setBackgroundColor(p.danger)
        deleteBtn?.apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(p.danger)
                // An 18dp radius is converted to pixels. The eight values are the x and y radius
                // for each of the four corners.
                val r = SwipeDelete.dp(row.context, 18).toFloat()
                cornerRadii = floatArrayOf(r, r, r, r, r, r, r, r)
            }
        }
        // Handlers are attached again on every bind, so they capture the current e and not the
        // entry the recycled row showed before.
        card?.let { c ->
            SwipeDelete.attach(row, c, deleteBtn) { onSwipeDelete(e) }
        }
        row.setOnClickListener { onItemClick(e) }

        val dateText = row.findViewById<TextView>(R.id.dateText)
        val titleText = row.findViewById<TextView>(R.id.titleText)
        val bodyText = row.findViewById<TextView>(R.id.bodyText)
        val categoryText = row.findViewById<TextView>(R.id.categoryText)
        val sourceText = row.findViewById<TextView>(R.id.sourceText)
        val starText = row.findViewById<TextView>(R.id.starText)
        val dotView = row.findViewById<View>(R.id.dotView)

        dateText.text = e.eventDate
        titleText.text = e.title
        bodyText.text = e.body
        // A blank body is hidden entirely so no empty line shows.
        bodyText.visibility = if (e.body.isBlank()) View.GONE else View.VISIBLE
        categoryText.text = e.category
        // Order matters. An auto-source entry with a txId is checked before other txId entries.
        // The assistant label applies only when there is no txId, and everything else counts as
        // user-written.
        sourceText.text = when {
            e.txId != null && e.source == Entry.SOURCE_AUTO -> "自动记账"
            e.txId != null -> "记账同步"
            e.source == Entry.SOURCE_ASSISTANT -> "助手记的"
            else -> "我记的"
        }
        starText.text = if (e.starred) "★" else "☆"
        starText.setTextColor(if (e.starred) p.accent else p.muted)
        dotView.setBackgroundResource(if (e.starred) R.drawable.dot_on else R.drawable.dot_off)
        ThemeColors.shapeColor(dotView, if (e.starred) p.accent else p.hairline)

        // Only reports the tap. The star drawn here changes only after the owner calls submit()
        // with updated data.
        starText.setOnClickListener { onStarToggle(e) }
        return row
    }
}
