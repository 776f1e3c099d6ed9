/*
 * Lays out one chip per item in rows that wrap when the next chip would overflow the inner width,
 * and lets taps toggle item ids in a selection set. Setting items rebuilds the chips through
 * updateView. A tap reads the item from the chip's tag, toggles its id, refreshes every chip's
 * activated state and passes the listener a copy of the set. onMeasure and onLayout apply the same
 * wrap rule, so the rows they compute line up.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

class FilterChipsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr), View.OnClickListener {

    interface OnSelectionChangedListener {
        fun onSelectionChanged(view: FilterChipsView, selectedItemIds: Set<Long>)
    }

    /**
     * Kept across changes of items, so ids missing from the new list stay selected.
     */
    private val _selectedItemIds: HashSet<Long> = HashSet()
    val selectedItemsIds: Set<Long> get() = _selectedItemIds

    var items: List<Identified> = emptyList()
        set(value) {
            field = value
            updateView()
        }

    var onSelectionChangedListener: OnSelectionChangedListener? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val innerWidth = width - (paddingLeft + paddingRight)
        // A chip can be at most the inner width, so one wide chip still fits a row alone.
        val chipMeasureSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.AT_MOST)

        var rowWidth = 0
        var rowHeight = 0
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(chipMeasureSpec, heightMeasureSpec)
            rowWidth += child.measuredWidth
            // With inner width 300 and chips 120, 120 and 100, the third brings the row to 340 and
            // opens a second row, so the height is both row heights plus padding.
            if (rowWidth > innerWidth) {
                rowWidth = child.measuredWidth
                height += rowHeight
                rowHeight = child.measuredHeight
            } else {
                rowHeight = Math.max(rowHeight, child.measuredHeight)
            }
        }
        height += rowHeight
        height += paddingTop + paddingBottom
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val right = width - (paddingLeft + paddingRight)
        var rowWidth = 0
        var rowHeight = 0
        var rowTop = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // A wrapped chip starts at the left padding, below the tallest chip of the previous
            // row.
            if (rowWidth + child.measuredWidth > right) {
                rowWidth = 0
                rowTop += rowHeight
                rowHeight = child.measuredHeight
            } else {
                rowHeight = Math.max(rowHeight, child.measuredHeight)
            }

            val chipLeft = paddingLeft + rowWidth
            val chipTop = paddingTop + rowTop
            child.layout(chipLeft, chipTop, chipLeft + child.measuredWidth, chipTop + child.measuredHeight)

            rowWidth += child.measuredWidth
        }
    }

    /**
     * Views without an Identified tag are ignored.
     */
    override fun onClick(v: View) {
        (v.tag as? Identified)?.let { toggleSelection(it.id) }
    }

    /**
     * Returns true when the id is now selected.
     */
    fun toggleSelection(id: Long): Boolean {
        val selected = if (_selectedItemIds.contains(id)) {
            _selectedItemIds.remove(id)
            false
        } else {
            _selectedItemIds.add(id)
            true
        }
        updateView()
        onSelectionChangedListener?.onSelectionChanged(this, _selectedItemIds.toSet())
        return selected
    }

    /**
     * Reuses children by index, inflates only when items outnumber them and removes the chips
     * left over from a longer list.
     */
    private fun updateView() {
        for (i in 0 until items.size) {
            val item = items[i]
            val child = if (i >= childCount) {
                val newChild =
                    LayoutInflater.from(context).inflate(R.layout.item_chip_filter, this, false)
                newChild.setOnClickListener(this)
                addView(newChild)
                newChild
            } else {
                getChildAt(i)
            }
            // The tag carries the item so onClick can find its id; items that are not Titled show
            // no text.
            child.tag = item
            child.findViewById<TextView>(R.id.title).apply {
                text = (item as? Titled)?.title
                isActivated = _selectedItemIds.contains(item.id);
            }
        }
        if (childCount > items.size) removeViews(items.size, childCount - items.size)
    }
}
