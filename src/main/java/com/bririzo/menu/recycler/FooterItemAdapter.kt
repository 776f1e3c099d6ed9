package com.bririzo.menu.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder
import java.util.Calendar

class FooterItemAdapter(override val id: Int) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, itemPosition: Int) = item is FooterItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        // The year is read when the holder is created, not on bind, so a holder that outlives a
        // year change keeps showing the earlier year.
        val currentYear = Calendar.getInstance()[Calendar.YEAR]
        val view = adapter.inflater.inflate(R.layout.item_menu_footer, parent, false)
        val copyrightView = view.findViewById<TextView>(R.id.copyright)
        copyrightView.text = copyrightView.context.getString(R.string.footer_copyright, currentYear)
        return ViewHolder(adapter, view)
    }

    private class ViewHolder(val adapter: AnyAdapter, itemView: View) : BaseViewHolder(itemView) {
        override fun bind(adapter: AnyAdapter, itemPosition: Int, item: Any) {
        }
    }
}
