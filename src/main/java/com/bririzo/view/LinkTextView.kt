/*
 * ExTextView with LinkMovementMethod, so clickable spans in its text respond to taps while keeping
 * ExTextView's font.
 */
package com.bririzo.view

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet

class LinkTextView : ExTextView {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : super(context, attrs, defStyleAttr) {
        movementMethod = LinkMovementMethod.getInstance()
    }
}
