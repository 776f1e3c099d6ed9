package com.bririzo.settings.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

/**
 * The layout holds one view per social link (vkontakte, twitter, facebook, telegram, youtube).
 * Their taps go straight to the listener, which tells them apart by view id.
 */
class FooterItemAdapter(override val id: Int,
                        val listener: View.OnClickListener?,
                        val layoutResId: Int = R.layout.item_settings_footer) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int) = item is FooterItem

    /**
     * The listener is attached once when the view is created, so recycled holders keep it without
     * rebinding.
     */
    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        for (linkId in arrayOf(R.id.vkontakte, R.id.twitter, R.id.facebook, R.id.telegram, R.id.youtube)) {
            view.findViewById<View>(linkId).setOnClickListener(listener)
        }
        return AnyAdapter.StaticViewHolder(view)
    }
}
