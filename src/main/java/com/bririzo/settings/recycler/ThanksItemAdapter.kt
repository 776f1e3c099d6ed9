/*
 * Shows ThanksItem entries of an AnyAdapter list as rows: canHandleItem claims them,
 * createViewHolder inflates layoutResId into a holder that looks up its two text views once, and
 * bind fills the row from the item each time it is shown.
 */
package com.bririzo.settings.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

/**
 * The layout must contain TextViews with ids title and sub_title.
 */
class ThanksItemAdapter(override val id: Int,
                        val layoutResId: Int = R.layout.item_list_thanks) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int) = item is ThanksItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.sub_title)

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // The cast holds because only items that canHandleItem accepted reach this holder.
            val thanks = item as ThanksItem
            // Visibility and background are reset on every bind because holders are recycled.
            itemView.setBackgroundColor(thanks.color)
            titleView.text = thanks.title
            subtitleView.text = thanks.subtitle
            // A blank subtitle hides its view, so a subtitle of only spaces leaves the title alone
            // in the row.
            subtitleView.gone = thanks.subtitle.isBlank()
        }
    }
}
