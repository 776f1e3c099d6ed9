/*
 * ImageView for tab items; its drawableStateChanged override only calls super, so it draws like a
 * plain ImageView.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class ImageTabItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)
: ImageView(context, attrs, defStyleAttr) {

    override fun drawableStateChanged() {
        super.drawableStateChanged()
    }
}
