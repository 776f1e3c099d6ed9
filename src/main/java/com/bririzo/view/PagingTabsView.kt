/*
 * Contract for tab views bound to a ViewPager through a settable property.
 */
package com.bririzo.view

import androidx.viewpager.widget.ViewPager

interface PagingTabsView {
    var viewPager: ViewPager?
}
