/*
 * Displays MessageItem entries, and Throwables converted into them, as an icon, title and body
 * row. bind turns a Throwable into a MessageItem through MessageItem.fromError using the adapter's
 * context, then hides each view whose value is missing.
 */
package com.bririzo.view.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bririzo.R
import com.bririzo.extension.gone

class MessageItemAdapter(override val id: Int,
                         val layoutResId: Int = R.layout.item_list_message) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is MessageItem || item is Throwable
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false)
        return ViewHolder(view)
    }

    private class ViewHolder(itemView: View) : AnyAdapter.BaseViewHolder(itemView) {
        var messageItem: MessageItem? = null

        val imageView: ImageView = itemView.findViewById(R.id.message_icon)
        val titleView: TextView = itemView.findViewById(R.id.message_title)
        val messageView: TextView = itemView.findViewById(R.id.message_body)

        /**
         * An item that is neither a MessageItem nor a Throwable makes bind return early, leaving
         * the views as they were last bound.
         */
        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            // Throwables are shown as error messages
            val messageItem = item as? MessageItem ?: (item as? Throwable)?.let { exception ->
                MessageItem.fromError(adapter.context, exception)
            } ?: return
            this.messageItem = messageItem

            // An imageResId of 0 marks the image gone. The resource is still applied, so a
            // recycled holder does not keep an older icon.
            imageView.gone = messageItem.imageResId == 0
            imageView.setImageResource(messageItem.imageResId)

            // Title and body are hidden when they are null, empty or only whitespace; for example,
            // a throwable with no message shows only the title.
            titleView.gone = messageItem.title.isNullOrBlank()
            titleView.text = messageItem.title

            messageView.gone = messageItem.message.isNullOrBlank()
            messageView.text = messageItem.message
        }
    }
}
