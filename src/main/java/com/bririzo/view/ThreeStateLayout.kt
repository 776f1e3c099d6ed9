/*
 * Flips between three states: the single content child declared in XML, a loading view, and a
 * message view used for empty and error states. The loading and message views are inflated from
 * their layout ids only on first use and are then added as children, so those ids must be set
 * before the first showLoading or showMessage. Every show call goes through the private state
 * setter, which finds the child's index and switches the displayed child only when that index
 * differs.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import com.bririzo.R
import androidx.core.view.isGone

class ThreeStateLayout : ViewFlipper {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var contentView: View? = null
    var loadingView: View? = null
    var messageView: View? = null

    var loadingLayoutResId: Int = R.layout.view_state_loading

    var messageLayoutResId: Int = R.layout.view_state_message

    var state: Int = 0
        private set(value) {
            field = value
            val state = field

            // Starts at the child already shown, so an unknown state leaves the display unchanged;
            // an index of -1 from indexOfChild is also skipped below.
            var viewIndex = displayedChild

            if (state == stateContent) {
                viewIndex = indexOfChild(contentView)
            } else if (state == stateLoading) {
                if (loadingView == null) {
                    loadingView = LayoutInflater.from(context).inflate(loadingLayoutResId, this, false).also {
                        addView(it)
                    }
                }
                viewIndex = indexOfChild(loadingView)
            } else if (state == stateMessage) {
                if (messageView == null) {
                    messageView = LayoutInflater.from(context).inflate(messageLayoutResId, this, false).also {
                        addView(it)
                    }
                }
                viewIndex = indexOfChild(messageView)
            }

            if (viewIndex >= 0 && displayedChild != viewIndex)
                displayedChild = viewIndex
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The XML must declare exactly one child, which becomes the content; otherwise check
        // throws IllegalStateException.
        check(childCount == 1)
        contentView = getChildAt(0)
    }

    fun showContent() {
        state = stateContent
    }

    fun showLoading() {
        state = stateLoading
    }

    fun showEmpty(title: CharSequence? = null) {
        showMessage(title ?: context.getString(R.string.empty_content_general))
    }

    fun showError(throwable: Throwable) {
        // A throwable without a message shows only the error title.
        showMessage(title = context.getString(R.string.error_title), message = throwable.message)
    }

    fun showMessage(message:CharSequence?, title: CharSequence? = null, iconResId : Int = 0) {
        // Setting the state first inflates messageView, so the block below finds it.
        state = stateMessage
        messageView?.let { messageView ->
            messageView.findViewById<ImageView>(R.id.message_icon).apply {
                // Each part is hidden when its value is absent: an icon id of 0, a null title or a
                // null body. Each run call moves the chain on to the next view.
                isGone = iconResId == 0
                setImageResource(iconResId)
            }.run {
                messageView.findViewById<TextView>(R.id.message_title)
            }.apply {
                isGone = title == null
                text = title
            }.run {
                messageView.findViewById<TextView>(R.id.message_body)
            }.apply {
                isGone = message == null
                text = message
            }
        }
    }

    companion object {
        const val stateContent = 0
        const val stateLoading = 1
        const val stateMessage = 2
    }
}
