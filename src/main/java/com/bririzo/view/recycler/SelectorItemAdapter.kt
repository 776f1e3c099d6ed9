/*
 * Binds SelectorItem data to a picker widget that must be the root of the inflated layout.
 * Settings that do not change per item, such as icon display and the selection listener, are
 * applied once in the holder's init. bind then pushes each item's choices and selected id.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup

import com.bririzo.view.PickerView
import com.bririzo.view.SpinnerPickerView

class SelectorItemAdapter(
    override val id: Int,
    val layoutResId: Int,
    val showIcons: Boolean,
    val listener: PickerView.OnSelectedItemChanged?
) : AnyAdapter.ItemAdapter {
    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is SelectorItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view, showIcons, listener)
    }

    private class ViewHolder(itemView: View,
                             showIcons: Boolean,
                             listener: PickerView.OnSelectedItemChanged?): AnyAdapter.BaseViewHolder(itemView) {
        /**
         * Each cast succeeds only when the root view is of that widget type; otherwise the setting
         * is skipped without error. For example, showIcons has an effect only for a
         * SpinnerPickerView root.
         */
        init {
            (itemView as? SpinnerPickerView)?.showIcons = showIcons
            (itemView as? PickerView)?.onSelectedItemChangedListener = listener
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            val picker = itemView as? PickerView
            val selectorItem = item as? SelectorItem
            if (picker != null && selectorItem != null) {
                picker.items = selectorItem.items
                picker.selectedItemId = selectorItem.selectedId
            }
        }
    }
}
