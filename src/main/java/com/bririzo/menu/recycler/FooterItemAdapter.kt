package com.bririzo.menu.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder
import java.util.Calendar

/**
 * The social links of the layout go to the listener, which tells them apart by view id; without a
 * listener (the side menu) they are hidden.
 */
class FooterItemAdapter(override val id: Int, val listener: View.OnClickListener? = null) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, itemPosition: Int) = item is FooterItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        // The year is read when the holder is created, so a holder keeps that year until a new one
        // is made.
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        val view = adapter.inflater.inflate(R.layout.item_menu_footer, parent, false)
        val copyrightView = view.findViewById<TextView>(R.id.copyright)
        copyrightView.text = copyrightView.context.getString(R.string.footer_copyright, currentYear)
        // Each of these five ids is looked up in item_menu_footer and used without a null check.
        for (linkId in arrayOf(R.id.vkontakte, R.id.twitter, R.id.facebook, R.id.telegram, R.id.youtube)) {
            view.findViewById<View>(linkId).apply {
                // When the listener is null, the links are hidden and setOnClickListener receives
                // null, so they get no handler.
                gone = listener == null
                setOnClickListener(listener)
            }
        }
        return ViewHolder(adapter, view)
    }

    private class ViewHolder(val adapter: AnyAdapter, itemView: View) : BaseViewHolder(itemView) {
        override fun bind(adapter: AnyAdapter, itemPosition: Int, item: Any) {
        }
    }
}
