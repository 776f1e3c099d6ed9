/*
 * Supplies the calendar informer row for an AnyAdapter list. canHandleItem claims any
 * CalendarInformerItem, and createViewHolder inflates the layout and hands this adapter's listener
 * to the new view.
 */
package com.bririzo.menu.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.calendar.view.CalendarInformerView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class CalendarInformerItemAdapter(override val id: Int, val listener: CalendarInformerView.Listener?): AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, itemPosition: Int) =
            item is CalendarInformerItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        // The cast expects the layout's root to be a CalendarInformerView; any other root throws
        // ClassCastException.
        val view = adapter.inflater.inflate(R.layout.item_calendar_informer, parent,
                false) as CalendarInformerView
        view.listener = listener
        return ViewHolder(adapter, view)
    }

    private class ViewHolder(val adapter: AnyAdapter, itemView: View) : BaseViewHolder(itemView) {

        /**
         * The item carries only an id, so there is nothing to bind.
         */
        override fun bind(adapter: AnyAdapter, itemPosition: Int, item: Any) {
        }
    }
}
