/*
 * Shows one Book as a card. onFinishInflate looks up the child views, and each assignment to book
 * refreshes the texts, the button labels and the cover preview. The cover loads through Picasso
 * with this view as its callback. When there is no cover URL, or the load fails, the preview falls
 * back to a coloured block showing the title and author. book must only be set after inflation has
 * finished, because the preview views are lateinit.
 */
package com.bririzo.books.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.books.Book
import com.bririzo.extension.gone
import com.bririzo.extension.visible
import com.squareup.picasso.Callback

class BookView : RelativeLayout, Callback {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    var book: Book? = null
        set(value) {
            field = value
            updateView()
        }

    /**
     * Each layout using this view must provide these views; they are assigned in onFinishInflate.
     */
    lateinit var previewView: View
    lateinit var previewTitleView: TextView
    lateinit var previewAuthorView: TextView
    lateinit var previewInfoView: View
    lateinit var previewCoverView: ImageView

    /**
     * These views are optional: the as? casts leave them null when a layout lacks them, and
     * updates then skip them.
     */
    var titleView: TextView? = null
    var authorView: TextView? = null
    var primaryButton: Button? = null
    var secondaryButton: Button? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        previewView = findViewById(R.id.book_preview)
        previewTitleView = previewView.findViewById(R.id.preview_title)
        previewAuthorView = previewView.findViewById(R.id.preview_author)
        previewInfoView = previewView.findViewById(R.id.info)
        previewCoverView = previewView.findViewById(R.id.cover)

        titleView = findViewById(R.id.title) as? TextView
        authorView = findViewById(R.id.author) as? TextView
        primaryButton = findViewById(R.id.button_primary) as? Button
        secondaryButton = findViewById(R.id.button_secondary) as? Button

        // mainApp is not called in the layout editor, so fonts apply only at runtime.
        if (!isInEditMode) {
            val app = mainApp
            app.fonts.setFont(primaryButton, R.string.font_geometria)
            app.fonts.setFont(secondaryButton, R.string.font_geometria)
        }
    }

    private fun updateView() {
        // Setting book to null returns here and leaves the current content unchanged.
        val book = this.book ?: return

        titleView?.text = book.title
        authorView?.text = book.author

        titleView?.gone = book.title.isBlank()
        authorView?.gone = book.author.isNullOrBlank()
        // Downloading takes precedence over every other state. A bought book that is not yet
        // downloaded shows download, and a free downloaded one shows read. A book that is neither
        // bought nor free shows its price followed by the ruble sign.
        primaryButton?.text = when {
            book.bookDownloading -> context.getString(R.string.book_downloading)
            book.bought || book.free -> if (book.bookDownloaded) context.getString(R.string.book_read) else
                context.getString(R.string.book_download)
            else -> "${book.price} \u20bd"
        }
        secondaryButton?.gone = book.bought || book.free
        secondaryButton?.text = if (book.trialDownloading) context.getString(R.string.book_downloading) else
            context.getString(R.string.book_fragment)

        val picasso = mainApp.picasso

        if (!book.coverUrl.isNullOrBlank()) {
            val width = previewCoverView.context.resources.getDimensionPixelSize(R.dimen.book_preview_width)
            // A height of 0 makes Picasso keep the aspect ratio at the preview width. This view
            // then receives onSuccess or onError.
            picasso.load(book.coverUrl).resize(width, 0).into(previewCoverView, this)

            previewCoverView.visible = true
            previewInfoView.gone = true
            previewView.setBackgroundColor(Color.TRANSPARENT)
        } else {
            // Cancels any load still pending on this reused view, so an earlier book's cover
            // cannot land over the fallback.
            picasso.cancelRequest(previewCoverView)
            bindSimpleBookInfo(book)
        }
    }

    override fun onSuccess() {
    }

    override fun onError(e: Exception) {
        val book = this.book ?: return

        // The fallback is posted to the view's queue and uses the book that was current when the
        // error arrived.
        previewCoverView.post { bindSimpleBookInfo(book) }
    }

    /**
     * Hides the cover and shows the title and author on a fixed background colour instead.
     */
    private fun bindSimpleBookInfo(book: Book) {
        previewCoverView.visible = false
        previewInfoView.gone = false
        previewTitleView.text = book.title
        previewAuthorView.text = book.author
        previewView.setBackgroundColor(0xff3d8075.toInt())
    }
}
