package com.bririzo.calendar.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter

/**
 * The layout must contain TextViews with ids title and date and an ImageView with id icon. Clicks
 * on the icon and on the rest of the row are reported with the clicked view, so the listener can
 * tell them apart by id.
 */
class HolidayItemAdapter(override val id: Int) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is HolidayItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_holiday, parent, false)
        return ViewHolder(view, adapter)
    }

    private class ViewHolder(itemView: View, val adapter: AnyAdapter) :
        AnyAdapter.BaseViewHolder(itemView), View.OnClickListener {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val dateView: TextView = itemView.findViewById(R.id.date)
        val iconView: ImageView = itemView.findViewById(R.id.icon)

        init {
            itemView.setOnClickListener(this)
            iconView.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            val holidayItem = item as HolidayItem

            titleView.text = holidayItem.title
            dateView.text = holidayItem.date
            // The reminder icon is coloured when on and grey when off.
            iconView.isActivated = holidayItem.notificationEnabled
            iconView.setColorFilter(
                if (holidayItem.notificationEnabled) ContextCompat.getColor(itemView.context, R.color.colorAccent)
                else 0xffd6d6d6.toInt()
            )
        }

        override fun onClick(v: View) {
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
