package com.bririzo.settings.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

/**
 * The layout must contain the views donate_yandex and donate_paypal. A tap on either is passed on
 * with the tapped view, so the listener tells them apart by view id.
 */
class DonateHeaderAdapter(override val id: Int,
                          val layoutResId: Int = R.layout.item_list_donate_header) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int) = item is DonateHeader

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view, adapter)
    }

    private class ViewHolder(itemView: View, val adapter: AnyAdapter) : BaseViewHolder(itemView),
            View.OnClickListener {

        init {
            itemView.findViewById<View>(R.id.donate_yandex).setOnClickListener(this)
            itemView.findViewById<View>(R.id.donate_paypal).setOnClickListener(this)
        }

        /**
         * The header shows fixed content, so binding has nothing to update.
         */
        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
        }

        override fun onClick(v: View) {
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
