/*
 * A horizontal tab bar whose first three child views are exposed as the filters, my places and add
 * place tabs. Once inflated, it listens to clicks on every child and reports each click to an
 * optional listener as that child's index.
 */
package com.bririzo.map.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Map tab bar view.
 */
class MapTabBarView(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener
{
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    var onTabClickListener: OnTabClickListener? = null

    val filtersTabView: View
        get() = getChildAt(0)

    val myPlacesTabView: View
        get() = getChildAt(1)

    val addPlaceTabView: View
        get() = getChildAt(2)

    override fun onFinishInflate() {
        super.onFinishInflate()

        /* Subscribe on child views clicks to handle them. */
        for (i in 0..childCount - 1) {
            // Registration has to wait for onFinishInflate, because the children from XML are not
            // attached before then.
            getChildAt(i).setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        // indexOfChild returns -1 for a view that is not a direct child, so such clicks are
        // dropped.
        val tab = indexOfChild(view)
        if (tab >= 0) {
            onTabClickListener?.onTabClick(this, tab)
        }
    }

    interface OnTabClickListener {
        fun onTabClick(view: MapTabBarView, tab: Int)
    }
}
