/*
 * Holds a title, a message and an image resource for a message row, and builds one from a
 * Throwable.
 */
package com.bririzo.view.recycler

import android.content.Context

import com.bririzo.R

import java.net.UnknownHostException

class MessageItem(val title: CharSequence?, val message: CharSequence?, val imageResId: Int) {
    companion object {
        /**
         * UnknownHostException maps to the no-network strings, and any other throwable gets the
         * generic error title and its own message, which may be null. Both use 0 as imageResId, so
         * no icon shows.
         */
        fun fromError(context: Context, throwable: Throwable): MessageItem {
            return when (throwable) {
                is UnknownHostException -> MessageItem(
                    context.getString(R.string.error_no_network_connection),
                    context.getString(R.string.error_no_network_connection_description),
                    0
                )
                else -> MessageItem(
                    context.getString(R.string.error_title),
                    throwable.message,
                    0
                )
            }
        }
    }
}
