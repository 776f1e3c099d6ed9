/*
 * Renders EmptyShelf items with one fixed layout: canHandleItem matches only EmptyShelf, and each
 * holder is a StaticViewHolder.
 */
package com.bririzo.books.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter

class EmptyShelfItemAdapter(override val id: Int) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is EmptyShelf
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        // attachToRoot is false because the list attaches the view itself.
        val view = adapter.inflater.inflate(R.layout.item_empty_book_shelf, parent, false)
        return AnyAdapter.StaticViewHolder(view)
    }
}
