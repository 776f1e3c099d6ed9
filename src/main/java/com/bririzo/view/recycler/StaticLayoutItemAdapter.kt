/*
 * Renders one fixed layout for the StaticLayoutItem whose id equals itemId, so several such
 * adapters can each claim a different static row.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup

class StaticLayoutItemAdapter(override val id: Int,
                              val itemId: Long,
                              val layoutResId: Int) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is StaticLayoutItem && item.id == itemId
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return AnyAdapter.StaticViewHolder(view)
    }
}
