/*
 * TextView base that applies a typeface by name through mainApp.fonts during construction, taking
 * the name from the fontName attribute or falling back to the font_geometria string resource.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.mainApp

open class ExTextView : TextView {
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ExTextView)
        var fontName = a.getString(R.styleable.ExTextView_fontName)
        if (fontName == null)
            fontName = context.getString(R.string.font_geometria)
        a.recycle()
        // Skipped in layout editor previews, so the app object is not reached there.
        if (!isInEditMode)
            mainApp.fonts.setFont(this, fontName)
    }
}
