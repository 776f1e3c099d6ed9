/*
 * Renders MaterialListItem entries as an icon, title and subtitle row, inflated from layoutResId,
 * and reports taps back to the owning AnyAdapter. canHandleItem accepts only MaterialListItem
 * instances, and the private ViewHolder fills its three views in bind.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bririzo.R
import com.bririzo.extension.gone

class MaterialListItemAdapter(
    override val id: Int,
    val layoutResId: Int = R.layout.item_list_two_line
) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is MaterialListItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view, adapter)
    }

    private class ViewHolder(itemView: View, val adapter: AnyAdapter) :
        AnyAdapter.BaseViewHolder(itemView), View.OnClickListener {

        val iconView: ImageView = itemView.findViewById(R.id.icon)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val subtitleView: TextView = itemView.findViewById(R.id.sub_title)

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // This cast is unchecked, so an item that is not a MaterialListItem throws
            // ClassCastException; bind relies on canHandleItem having matched the item.
            val listItem = item as MaterialListItem
            iconView.gone = listItem.icon == null
            subtitleView.gone = listItem.subtitle.isNullOrBlank()
            // When the icon is null, a recycled holder keeps its older drawable, but the icon view
            // is marked gone.
            if (listItem.icon != null) {
                iconView.setImageDrawable(listItem.icon)
            }
            titleView.text = listItem.title
            subtitleView.text = listItem.subtitle
        }

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The position is read at click time rather than bind time, so it follows any later
            // move of the item.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
