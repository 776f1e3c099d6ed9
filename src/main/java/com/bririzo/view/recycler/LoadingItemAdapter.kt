/*
 * Item adapter for LoadingItem entries. It inflates the given layout, item_list_loading by
 * default, into a StaticViewHolder, so the row is never bound to item data.
 */
package com.bririzo.view.recycler

import android.view.ViewGroup
import com.bririzo.R

/**
 * Loading indicator adapter
 *
 */
class LoadingItemAdapter(
        override val id: Int,
        val layoutResId: Int = R.layout.item_list_loading
) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean = item is LoadingItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)

        return AnyAdapter.StaticViewHolder(view)
    }
}
