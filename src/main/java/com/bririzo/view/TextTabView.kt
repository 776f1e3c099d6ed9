package com.bririzo.view

import android.content.Context
import android.util.AttributeSet

/**
 * Text label of one tab in the tab strips and the calendar mode switch. The strips mark the
 * current tab through the activated state; its look comes from the layout's state lists.
 */
class TextTabView : ExTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
