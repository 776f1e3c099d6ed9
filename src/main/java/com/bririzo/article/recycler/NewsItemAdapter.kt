/*
 * Displays NewsItem rows. The holder finds the header, body, flash icon and divider once, and in
 * wide mode it applies padding and larger text in init. bind then shows or hides each part from
 * the item's fields. Taps on the touch_area child go to adapter.notifyItemClicked with the
 * holder's current position.
 */
package com.bririzo.article.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class NewsItemAdapter(
        override val id: Int,
        val wideMode: Boolean,
        val layoutResId: Int = R.layout.item_news
) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is NewsItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        return NewsViewHolder(adapter, adapter.inflater.inflate(layoutResId, parent, false), wideMode)
    }

    class NewsViewHolder(val adapter: AnyAdapter, view: View, wideMode: Boolean) : BaseViewHolder(view), View.OnClickListener {
        val header = view.findViewById<TextView>(R.id.header)
        val body = view.findViewById<TextView>(R.id.body)
        val flash = view.findViewById<ImageView>(R.id.flash)
        val divider = view.findViewById<View>(R.id.divider)

        init {
            // The layout must contain R.id.touch_area; the lookup result is used without a null
            // check.
            view.findViewById<View>(R.id.touch_area).setOnClickListener(this)

            // Wide mode is applied only at creation, so a holder never changes mode afterwards.
            if (wideMode) {
                val padding = view.context.resources.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
                view.setPadding(padding, 0, padding, 0)
                scaleTextSize(header, 1.2f)
                scaleTextSize(body, 1.2f)
            }
        }

        private fun scaleTextSize(textView: TextView?, scale: Float) {
            if (textView == null) return
            // The textSize getter returns pixels and the setter takes sp, so dividing by
            // scaledDensity converts back. For example, 14sp at scaledDensity 2 reads 28px, and 28
            // * 1.2 / 2 = 16.8sp.
            textView.textSize = textView.textSize * scale / textView.resources.displayMetrics.scaledDensity
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            item as NewsItem

            // A null dateHeader hides the header with GONE so it takes no space; otherwise the
            // text is set and the header is made visible again, since a recycled view may have
            // hidden it.
            if (item.dateHeader != null) {
                header.text = item.dateHeader
                header.visibility = View.VISIBLE
            } else {
                header.visibility = View.GONE
            }
            body.text = item.body
            flash.visible = item.flash
            divider.visible = item.divider
        }

        override fun onClick(v: View) {
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }

}
