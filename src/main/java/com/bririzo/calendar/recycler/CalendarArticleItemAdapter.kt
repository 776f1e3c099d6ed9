/*
 * Turns CalendarArticleItem rows into views for an AnyAdapter. canHandleItem claims those items,
 * createViewHolder inflates item_calendar_article, and bind fills the three texts and colours the
 * title by remark. Clicks go back through the AnyAdapter with the holder's position, so the list's
 * own listener decides what to open.
 */
package com.bririzo.calendar.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter

/**
 * The layout must contain TextViews with ids header, title and description.
 */
class CalendarArticleItemAdapter(override val id: Int) : AnyAdapter.ItemAdapter {

    /**
     * Chosen by type alone, whatever the position.
     */
    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is CalendarArticleItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_calendar_article, parent, false)
        return ViewHolder(view, adapter)
    }

    private class ViewHolder(itemView: View, val adapter: AnyAdapter) :
        AnyAdapter.BaseViewHolder(itemView), View.OnClickListener {

        val headerView: TextView = itemView.findViewById(R.id.header)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val descriptionView: TextView = itemView.findViewById(R.id.description)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // A holder is reused for other rows, so every bind sets each view's visibility, text
            // and colour again.
            val articleItem = item as CalendarArticleItem
            val context = itemView.context

            headerView.gone = articleItem.header == null
            headerView.text = articleItem.header
            titleView.text = articleItem.title
            descriptionView.gone = articleItem.description.isBlank()
            descriptionView.text = articleItem.description

            // The title takes the colours the calendar cells give the same remark.
            titleView.setTextColor(when (articleItem.remark) {
                // Remark 0 and any value outside 1 to 3 fall to the fixed default colour.
                1 -> ContextCompat.getColor(context, R.color.colorAccent)
                2 -> 0xFF696D70.toInt()
                3 -> ContextCompat.getColor(context, R.color.colorSecondaryAccent)
                else -> 0xff3f3f3f.toInt()
            })

            // A row with nothing to open takes no clicks.
            itemView.isClickable = articleItem.hasArticle
        }

        override fun onClick(v: View) {
            // adapterPosition is the holder's current position. The clicked view is passed on with
            // it.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
