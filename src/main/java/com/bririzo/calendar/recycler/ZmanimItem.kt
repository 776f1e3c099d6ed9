package com.bririzo.calendar.recycler

/**
 * One zman row. An empty time hides the time column, and iconResId 0 means no icon.
 */
class ZmanimItem(
        val title: CharSequence,
        val time: CharSequence,
        val highlighted: Boolean,
        val iconResId: Int = 0
)
