/*
 * Shows a MostReadItem as a single MostReadView row. wideMode and columns are set on the view once
 * at creation, and each bind only swaps the article list. Recycled views therefore keep the
 * configuration of the adapter that created them.
 */
package com.bririzo.article.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.article.view.MostReadView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class MostReadItemAdapter(
        override val id: Int,
        val wideMode: Boolean,
        val columns: Int
): AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is MostReadItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.view_most_read, parent, false) as MostReadView
        view.wideMode = wideMode
        view.columns = columns
        return MostReadViewHolder(view)
    }

    class MostReadViewHolder(itemView: View) : BaseViewHolder(itemView) {
        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // The cast throws for any other item type, so bind depends on canHandleItem having
            // matched this item first.
            item as MostReadItem

            with(itemView as MostReadView) {
                items = item.articles
            }
        }
    }
}
