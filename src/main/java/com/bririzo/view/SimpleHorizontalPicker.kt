/*
 * Picker that holds one selected item from a list and shows its title, with back and forward
 * buttons stepping through the list and wrapping at both ends. Selecting by item, id or index, or
 * replacing the list, all end in the selectedItem setter, which tells the listener the previous
 * item and redraws the title only when the id changes. onFinishInflate must run before the
 * selection changes, since updateView writes to titleView.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.bririzo.R
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

/**
 * Shows the selected item's title; back/forward buttons cycle through the items.
 */
class SimpleHorizontalPicker : LinearLayout, PickerView, View.OnClickListener {
    override var selectedItem: Identified? = null
        set(selectedItem) {
            val oldVal = field
            field = selectedItem
            // Compares ids, not objects: a different object with the same id is stored without a
            // callback or redraw.
            if (oldVal?.id != selectedItem?.id) {
                onSelectedItemChangedListener?.onSelectedItemChanged(
                    this, oldVal
                )
                updateView()
            }
        }
    override var selectedItemId: Long?
        get() = selectedItem?.id
        set(selectedItemId) {
            selectedItem = if (selectedItemId != null)
                // An id with no matching item clears the selection.
                items.find { it.id == selectedItemId } else null
        }
    var selectedItemIndex: Int?
        get() {
            return selectedItem?.let { item ->
                items.indexOfFirst { it.id == item.id }
            }?.let { if (it >= 0) it else null }
        }
        set(value) {
            // The index must be within items; an out-of-range index throws from the list lookup.
            selectedItem = if (value == null) null else items[value]
        }
    override var items: List<Identified> = listOf()
        set(items) {
            field = items
            // A non-empty new list keeps the selection by id if that id is still present, clears
            // it if not, and picks the first item when nothing was selected.
            if (items.isEmpty()) {
                this@SimpleHorizontalPicker.selectedItem = null
            } else if (this@SimpleHorizontalPicker.selectedItem != null) {
                val selectedItemId = this@SimpleHorizontalPicker.selectedItem!!.id
                this@SimpleHorizontalPicker.selectedItem = items.find { it.id == selectedItemId }
            } else {
                this@SimpleHorizontalPicker.selectedItem = items.firstOrNull()
            }
        }
    lateinit var titleView: ExTextView

    override var onSelectedItemChangedListener: PickerView.OnSelectedItemChanged? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    private fun updateView() {
        titleView.text = selectedItem?.let {
            // Items that are not Titled are shown by their toString.
            if (it is Titled) it.title else it.toString()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<View>(R.id.back).setOnClickListener(this)
        findViewById<View>(R.id.forward).setOnClickListener(this)
        titleView = findViewById(R.id.title) as ExTextView
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.back -> moveSelection(-1)
            R.id.forward -> moveSelection(1)
        }
    }

    private fun moveSelection(delta: Int) {
        if (items.isEmpty()) return
        val count = items.size
        // With no selection, stepping starts from index 0, so forward lands on 1 and back lands on
        // the last item.
        val index = selectedItemIndex ?: 0
        // Kotlin's % keeps the dividend's sign: index 0, delta -1, count 3 gives -1, and the next
        // step adds 3 to reach 2.
        var newIndex = (index + delta) % count
        if (newIndex < 0)
            newIndex += count
        else if (newIndex >= count)
            newIndex -= count
        selectedItemIndex = newIndex
    }
}
