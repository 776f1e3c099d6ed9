/*
 * Item adapter for HeaderItem entries. It inflates a configurable header layout, item_news_header
 * by default, which must contain R.id.title. It pads that layout horizontally in wide mode and
 * shows the header's title. Its holders handle no clicks.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R

/**
 * Simple adapter which accepts header models
 *
 */
class HeaderItemAdapter(override val id: Int,
                        val wideMode: Boolean = false,
                        val layoutResId: Int = R.layout.item_news_header) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean = (item is HeaderItem)

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)

        if (wideMode) {
            val padding = adapter.context.resources.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
            // Only left and right padding change, so the layout's top and bottom padding stay.
            view.setPadding(padding, view.paddingTop, padding, view.paddingBottom)
        }

        return HeaderItemAdapter.ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : AnyAdapter.BaseViewHolder(itemView) {

        val title: TextView

        init {
            title = itemView.findViewById(R.id.title)!!
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // The cast holds because canHandleItem only accepts HeaderItem.
            val header = (item as HeaderItem)

            title.text = header.title
        }
    }
}
