/*
 * Renders MenuItem rows for an AnyAdapter list with a layout the caller chooses. Several instances
 * can share one list, each claiming only items of its own type, or every MenuItem when type is
 * null. The holder looks up its optional views once. It binds the title, icon, highlight and
 * expand arrow from the item and reports clicks back through the adapter by position.
 */
package com.bririzo.menu.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class MenuItemAdapter(override val id: Int, val layoutResId: Int,
                      val type: Int? = null) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any,
                               itemPosition: Int): Boolean {
        // A null type matches every MenuItem. With type 2, only items whose type is 2 match.
        return (item is MenuItem) && ((type == null) || (type == item.type))
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent,
                false)
        return ViewHolder(adapter, view)
    }

    private class ViewHolder(val adapter: AnyAdapter, itemView: View)
        : BaseViewHolder(itemView), View.OnClickListener {

        val titleView: TextView = itemView.findViewById(R.id.title)
        /**
         * The icon, action section and button are optional. A missing view, or one of another
         * class, gives null, and bind skips that part.
         */
        val iconView: ImageView? = itemView.findViewById<View>(R.id.icon) as? ImageView
        val actionView: ViewGroup? = itemView.findViewById<View>(R.id.action_section) as? ViewGroup
        val actionButton: ImageButton? = itemView.findViewById<View>(R.id.action_icon) as? ImageButton

        init {
            // Clicks go to item_main when the layout has it, otherwise to the whole row. The
            // action button reports on its own, and onClick passes the clicked view so the two can
            // be told apart.
            itemView.findViewById<View>(R.id.item_main)?.setOnClickListener(this)
                    ?: itemView.setOnClickListener(this)
            actionButton?.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, itemPosition: Int, item: Any) {
            if (item !is MenuItem) return
            itemView.isActivated = item.active
            titleView.text = item.title
            titleView.isActivated = item.active
            if (iconView != null) {
                // Resource id 0 means no icon, so the view is removed from the layout.
                if (item.iconResId == 0) {
                    iconView.visibility = View.GONE
                } else {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageResource(item.iconResId)
                }
            }
            if (actionView != null && actionButton != null) {
                val expanded = item.expanded
                // A null expanded means not expandable, so the section is hidden. True shows the
                // up arrow, false the down arrow.
                if (expanded == null) {
                    actionView.visibility = View.GONE
                } else {
                    actionView.isActivated = expanded
                    actionButton.setImageResource(if (expanded)
                        R.drawable.ic_arrow_up_menu
                    else
                        R.drawable.ic_arrow_down_menu)
                    actionView.visibility = View.VISIBLE
                }
            }
        }

        override fun onClick(v: View) {
            // adapterPosition is read at click time, so it reflects moves made since bind.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
