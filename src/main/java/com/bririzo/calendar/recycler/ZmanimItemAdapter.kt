package com.bririzo.calendar.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter

/**
 * The layout must contain a TextView with id title; a TextView time and an ImageView icon are
 * optional. The rows are not clickable.
 */
class ZmanimItemAdapter(
        override val id: Int,
        val layoutResId: Int = R.layout.item_zmanim
) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is ZmanimItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : AnyAdapter.BaseViewHolder(itemView) {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val timeView: TextView? = itemView.findViewById(R.id.time)
        val iconView: ImageView? = itemView.findViewById(R.id.icon)

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            val zmanimItem = item as ZmanimItem
            // Visibility is reset on every bind because holders are recycled.
            titleView.text = zmanimItem.title
            timeView?.text = zmanimItem.time
            timeView?.gone = zmanimItem.time.isBlank()
            iconView?.gone = zmanimItem.iconResId == 0
            if (zmanimItem.iconResId != 0) {
                iconView?.setImageResource(zmanimItem.iconResId)
            }
            itemView.isActivated = zmanimItem.highlighted
        }
    }
}
