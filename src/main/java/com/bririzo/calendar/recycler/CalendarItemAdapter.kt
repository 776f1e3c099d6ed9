package com.bririzo.calendar.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.calendar.view.CalendarView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class CalendarItemAdapter(override val id: Int, val listener: CalendarView.Listener?) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is CalendarItem
    }

    /**
     * The listener is attached once when the view is created; the view reports mode, date and
     * cell changes to it directly, so no row click is forwarded to the adapter.
     */
    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_calendar, parent, false) as CalendarView
        view.listener = listener
        return ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : BaseViewHolder(itemView) {

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            item as CalendarItem

            (itemView as CalendarView).setData(item.request, item.cells)
        }
    }
}
