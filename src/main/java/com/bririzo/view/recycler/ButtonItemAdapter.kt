/*
 * Item adapter for ButtonItem entries. It inflates the pill button layout, widens the horizontal
 * padding in wide mode and shows the item's title as the button text. Button taps go to the owning
 * AnyAdapter's notifyItemClicked, so its OnItemClickListener receives the ButtonItem.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bririzo.R
import com.bririzo.app.mainApp

class ButtonItemAdapter(override val id: Int, val wideMode: Boolean) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean = item is ButtonItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_pill_button, parent, false)

        if (wideMode) {
            val padding = adapter.context.resources.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
            // Only left and right padding change; top and bottom keep the layout's values.
            view.setPadding(padding, view.paddingTop, padding, view.paddingBottom)
        }

        return ButtonViewHolder(adapter, view)
    }

    private class ButtonViewHolder(val adapter: AnyAdapter, itemView: View) :
            AnyAdapter.BaseViewHolder(itemView), View.OnClickListener {

        //////////////////////////////////////////////////
        // Controls
        //////////////////////////////////////////////////

        val button: Button

        init {
            // The !! fails at holder creation if the layout has no R.id.button view.
            button = itemView.findViewById(R.id.button)!!

            val fonts = adapter.context.mainApp.fonts

            button.setOnClickListener(this)

            fonts.setFont(button, R.string.font_geometria_bold)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // The cast holds because this holder is only created for items that canHandleItem
            // accepted as ButtonItem.
            val buttonItem = item as ButtonItem

            this.button.text = buttonItem.title
        }

        override fun onClick(v: View) {
            // Reads the holder's current adapterPosition at click time, so a recycled holder
            // reports the item it now shows.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
