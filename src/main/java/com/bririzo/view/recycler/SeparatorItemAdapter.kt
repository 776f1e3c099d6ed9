/*
 * Draws SeparatorItem rows as plain Views built in code and sizes and colors them during bind.
 * Screen density is read once per holder and turns the dp height into pixels.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class SeparatorItemAdapter(override val id: Int): AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is SeparatorItem
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        return ViewHolder(View(adapter.context), adapter.context.resources.displayMetrics.density)
    }

    private class ViewHolder(itemView: View, val density: Float) : AnyAdapter.BaseViewHolder(itemView) {

        /**
         * The conversion truncates toward zero: 1.5 dp at density 2.0 gives 3 px, while 0.5 dp at
         * density 1.5 gives 0 px.
         */
        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            (item as? SeparatorItem)?.let { separatorItem ->
                itemView.apply {
                    // Height is given in dp
                    val height = (separatorItem.height * density).toInt()
                    val layoutParams = layoutParams
                    // A fresh View has no layout params, so the first bind creates full-width
                    // RecyclerView params. Later binds reassign them only when the height changed,
                    // which avoids a needless layout request.
                    if (layoutParams == null) {
                        setLayoutParams(RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
                    } else {
                        if (layoutParams.height != height) {
                            layoutParams.height = height
                            setLayoutParams(layoutParams)
                        }
                    }
                    setBackgroundColor(separatorItem.color)
                }
            }
        }
    }
}
