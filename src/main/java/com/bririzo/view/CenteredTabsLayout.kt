/*
 * Shows one tab per ViewPager page in a single horizontal row and scrolls its own content so the
 * tab for the current page sits in the horizontal middle. Assigning viewPager registers this view
 * as page listener, inflates tabs from the adapter's page titles and activates the tab at
 * activeIndex. During swipes onPageScrolled stores the page and fraction, and scrollToActive
 * blends the centering scroll of neighbouring tabs. onLayout reapplies that scroll once widths are
 * known, and tapping a tab asks the pager to switch to that page.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.bririzo.R

class CenteredTabsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ViewGroup(context, attrs, defStyleAttr), PagingTabsView, ViewPager.OnPageChangeListener, View.OnClickListener {
    override var viewPager: ViewPager? = null
        set(value) {
            field = value
            if (value != null) {
                value.addOnPageChangeListener(this)
                // The adapter must already be set or the !! throws; null titles become empty tabs,
                // and tabs are appended after any existing children.
                addTabs((0..value.adapter!!.count - 1).map { value.adapter!!.getPageTitle(it) ?: "" })
                activateTab(activeIndex)
            }
        }

    /**
     * Scroll values that center the first and last tab, refreshed on each layout.
     */
    var minScrollX = 0
        private set
    var maxScrollX = 0
        private set
    var activeIndex = 0
    var activeOffset = 0f

    /**
     * The index is clamped into the child range; with width 400 and a child spanning 300..500 the
     * result is 400 - 200 = 200.
     */
    fun getCenteredScrollForChild(index: Int): Int {
        if (childCount == 0)
            return 0

        var safeIndex = index
        if (safeIndex >= childCount)
            safeIndex = childCount - 1
        if (safeIndex < 0)
            safeIndex = 0

        val halfWidth = width / 2
        val child = getChildAt(safeIndex)

        return (child.left + child.right) / 2 - halfWidth
    }

    /**
     * Moves a fraction of the way toward the next tab for a positive offset or the previous tab
     * for a negative one; with current 200, next 350 and offset 0.4 it gives 260.
     */
    fun getCenteredScrollForChild(index: Int, offset: Float): Int {
        val current = getCenteredScrollForChild(index)
        if (offset > 0)
            return Math.round(
                    current + (getCenteredScrollForChild(index + 1) - current) * offset)
        else if (offset < 0)
            return Math.round(
                    current - (getCenteredScrollForChild(index - 1) - current) * offset)
        else
            return current
    }

    fun scrollToActive() {
        scrollX = getCenteredScrollForChild(activeIndex, activeOffset)
    }

    fun addTabs(titles: List<CharSequence>) {
        val inflater = LayoutInflater.from(context)
        for (title in titles) {
            // Only a title equal to "LOGO" gets the logo layout.
            val child = inflater.inflate(
                    if (title == "LOGO") R.layout.tab_logo else R.layout.tab_text_simple, this,
                    false)

            (child as? TextTabView)?.setText(title)
            child.setOnClickListener(this)
            addView(child)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0..childCount - 1) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec)
        }

        // Own size is taken straight from the spec sizes, whatever the mode.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * Children sit edge to edge from x = 0 at the top, ignoring padding.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = 0
        for (i in 0..childCount - 1) {
            val child = getChildAt(i)
            val r = left + child.measuredWidth
            child.layout(left, 0, r, child.measuredHeight)
            left = r
        }

        if (childCount != 0) {
            minScrollX = getCenteredScrollForChild(0)
            maxScrollX = getCenteredScrollForChild(childCount - 1)
        } else {
            minScrollX = 0
            maxScrollX = 0
        }

        scrollToActive()
    }

    override fun onClick(v: View) {
        val index = indexOfChild(v)
        // The index matches the page because tabs are added in page order.
        if (index != -1)
            viewPager?.setCurrentItem(index)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * The pager reports positionOffset in 0..1, so only the forward blend or the exact tab center
     * is used from here.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        activeIndex = position
        activeOffset = positionOffset
        scrollToActive()
    }

    override fun onPageSelected(position: Int) {
        activateTab(position)
    }

    fun activateTab(position: Int) {
        for (i in 0..childCount - 1) {
            getChildAt(i).isActivated = i == position
        }
    }
}
