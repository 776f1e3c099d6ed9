/*
 * Shows Book items in an AnyAdapter list. canHandleItem claims only Book items, createViewHolder
 * inflates the configurable layout, and each holder sends clicks on the book view and its buttons
 * back to the adapter with the holder's current position.
 */
package com.bririzo.books.recycler

import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.books.Book
import com.bririzo.books.view.BookView
import com.bririzo.extension.gone
import com.bririzo.view.recycler.AnyAdapter

class BookItemAdapter(
    override val id: Int,
    val showPrimaryButton: Boolean = true,
    val layoutResId: Int = R.layout.item_list_book_shop
) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is Book
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        return ViewHolder(adapter.inflater.inflate(layoutResId, parent, false), showPrimaryButton, adapter)
    }

    private class ViewHolder(itemView: View, showPrimaryButton: Boolean, val adapter: AnyAdapter)
        : AnyAdapter.BaseViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {

        /**
         * Every layout given as layoutResId must contain a BookView with the id book.
         */
        val bookView: BookView = itemView.findViewById(R.id.book)

        init {
            bookView.primaryButton?.gone = !showPrimaryButton
            bookView.setOnClickListener(this)
            // The long-click listener is attached only if the adapter has one when the holder is
            // built.
            if (adapter.onItemLongClickListener != null) bookView.setOnLongClickListener(this)
            bookView.primaryButton?.setOnClickListener(this)
            bookView.secondaryButton?.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            bookView.book = item as? Book
        }

        override fun onClick(v: View) {
            // adapterPosition is read at click time, so the reported position reflects any item
            // moves.
            adapter.notifyItemClicked(adapterPosition, v)
        }

        override fun onLongClick(v: View) = adapter.notifyItemLongClicked(adapterPosition, v)
    }
}
