package com.bririzo.settings.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

/**
 * The layout must contain a TextView with id title and a View with id divider.
 */
class ThanksHeaderAdapter(override val id: Int,
                          val layoutResId: Int = R.layout.item_list_thanks_header) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int) = item is ThanksHeader

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : BaseViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val dividerView: View = itemView.findViewById(R.id.divider)

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            val header = item as ThanksHeader
            titleView.text = header.title
            // Holders are recycled, so the divider is set on every bind.
            dividerView.gone = !header.divider
        }
    }
}
