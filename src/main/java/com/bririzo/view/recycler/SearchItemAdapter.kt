/*
 * Shows a SearchItem as a row holding a SearchView inflated from a fixed layout. The listener
 * given to the adapter is attached once, when each holder is created, and bind only updates the
 * view's text.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup

import com.bririzo.R
import com.bririzo.view.SearchView

class SearchItemAdapter(override val id: Int,
                        val listener: SearchView.Listener) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is SearchItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_search, parent, false)
        return ViewHolder(view, listener)
    }

    private class ViewHolder(itemView: View, listener: SearchView.Listener) : AnyAdapter.BaseViewHolder(itemView) {
        val searchView: SearchView = itemView.findViewById(R.id.search_view)

        init {
            searchView.listener = listener
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // A missing query, or an item that is not a SearchItem, falls back to an empty string,
            // so a recycled row never shows an older query.
            searchView.text = (item as? SearchItem)?.query ?: ""
        }
    }
}
