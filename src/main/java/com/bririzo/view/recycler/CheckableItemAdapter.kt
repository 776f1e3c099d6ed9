/*
 * Item adapter for CheckableItem rows. The caller supplies the layout, which must contain
 * R.id.title and R.id.checkable views. Tapping the row reports a click to AnyAdapter and then
 * toggles the check view. Check changes go to the optional OnCheckedChangedListener, but changes
 * made while binding are muted. This code never writes CheckableItem.checked, so unless the
 * listener updates it, a rebind restores the stored value.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.bririzo.R

class CheckableItemAdapter(override val id: Int,
                           val layoutResId: Int,
                           val onCheckedListener: OnCheckedChangedListener?) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean = item is CheckableItem

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)

        return CheckableItemAdapter.ViewHolder(view, adapter, onCheckedListener)
    }

    private class ViewHolder(itemView: View,
                             val adapter: AnyAdapter,
                             val listener: OnCheckedChangedListener?) : AnyAdapter.BaseViewHolder(itemView),
            CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        val titleView: TextView
        val checkView: CompoundButton
        // Suppresses checked-change notifications while the checked value is set from bind()
        var muted = false

        init {
            titleView = itemView.findViewById(R.id.title)!!
            checkView = itemView.findViewById(R.id.checkable)!!

            checkView.setOnCheckedChangeListener(this)
            itemView.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // Any item that is not a CheckableItem leaves the views as they were.
            val checkable = (item as? CheckableItem) ?: return

            titleView.text = checkable.title

            // Do not send notifications
            muted = true
            // Suppose a recycled holder shows checked and the new item is unchecked. Setting
            // isChecked then fires onCheckedChanged, which returns early because muted is true.
            checkView.isChecked = checkable.checked
            muted = false
        }

        override fun onClick(v: View) {
            adapter.notifyItemClicked(adapterPosition, v)
            // Runs after the click notification. With muted false, the toggle reaches the listener
            // with the new state.
            checkView.toggle()
        }

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (muted) return

            // Looks the item up by its current position; the cast throws if that entry is not a
            // CheckableItem.
            val item = adapter.items[adapterPosition] as CheckableItem

            listener?.OnCheckedChanged(item, adapterPosition, isChecked)
        }
    }

    interface OnCheckedChangedListener {

        fun OnCheckedChanged(item: CheckableItem, position: Int, isChecked: Boolean)
    }
}
