/*
 * ImageView that loads imageUrl with the app's Picasso, scaled to a share of its own width, and
 * waits for layout while the width is still zero.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bririzo.R
import com.bririzo.app.mainApp

class FillWidthPicassoImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ImageView(context, attrs, defStyleAttr) {

    var imageUrl: String? = null
        set(value) {
            field = value
            loadImage()
        }
    /**
     * Share of the view width used as target width; 0.5 on a 1080 px view asks for 540 px, and the
     * height of 0 passed to resize keeps the aspect ratio.
     */
    var imageWidth = 1.0
    var waitingForLayout = true
    var placeholderResId: Int = R.drawable.placeholder_article_photo

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (waitingForLayout && imageUrl != null) {
            loadImage()
        }
    }

    private fun loadImage() {
        if (width == 0) {
            waitingForLayout = true
        } else {
            waitingForLayout = false
            mainApp.picasso.load(imageUrl)
                .resize((width * imageWidth).toInt(), 0)
                .placeholder(placeholderResId)
                .into(this)
        }
    }
}
