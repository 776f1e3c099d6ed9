/*
 * Shows three pages (zmanim, calendar and holidays) in one ViewPager inside this fragment and
 * links the pager to the toolbar's tab strip. newInstance stores the starting page in the "tab"
 * argument, and onViewCreated applies it only on a fresh start, so a restored pager keeps its own
 * page. The adapter is made in onCreate on the child fragment manager, so the page fragments
 * belong to this fragment rather than to the activity. Every page selection logs an analytics
 * event that carries the page index.
 */
package com.bririzo.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.view.AppToolbarView

class CalendarSectionFragment : Fragment() {
    private lateinit var adapter: Adapter
    lateinit var viewPager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = Adapter(childFragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val scaleFactor = resources.displayMetrics.density
        viewPager = view.findViewById(R.id.pager)
        val toolbar: AppToolbarView = view.findViewById(R.id.app_toolbar)
        // Converts the 16 dp gap between pages to pixels: at density 2.0 this is 32 px, and toInt
        // drops any fraction.
        viewPager.pageMargin = (16 * scaleFactor).toInt()
        viewPager.adapter = adapter

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageSelected(position: Int) {
                val bundle = Bundle()
                bundle.putInt("page_index", position)
                // If analytics is null, no event is logged.
                this@CalendarSectionFragment.analytics?.logEvent("calendar_section_page_selected", bundle)
            }
            override fun onPageScrollStateChanged(state: Int) { }
        })

        // This is a safe call: when the toolbar has no tabs view, the pager is not linked to any
        // tabs.
        toolbar.tabsView?.viewPager = viewPager

        if(savedInstanceState == null) {
            // This throws if the fragment was created without arguments; newInstance always sets
            // them. On restore, the page the pager saved is kept instead.
            viewPager.currentItem = arguments!!.getInt("tab")
        }
    }

    /**
     * Works only after onViewCreated, because viewPager is lateinit and an earlier call throws.
     */
    fun showTab(index: Int) {
        viewPager.currentItem = index
    }

    /**
     * Builds each page when it is first asked for. A count of 3 matches the TAB_* constants 0 to
     * 2, and any other position throws.
     */
    private inner class Adapter(
            fm: FragmentManager
    ): FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return 3
        }

        override fun getPageTitle(position: Int): CharSequence = when(position) {
            TAB_ZMANIM -> getString(R.string.tab_zmanim)
            TAB_CALENDAR -> getString(R.string.tab_calendar)
            TAB_HOLIDAYS -> getString(R.string.tab_holidays)
            else -> throw IllegalStateException("wrong page number")
        }

        override fun getItem(position: Int): Fragment = when(position) {
            TAB_ZMANIM -> ZmanimFragment()
            TAB_CALENDAR -> CalendarFragment()
            TAB_HOLIDAYS -> HolidaysFragment()
            else -> throw IllegalStateException("Wrong position")
        }
    }

    companion object {
        const val TAB_ZMANIM = 0
        const val TAB_CALENDAR = 1
        const val TAB_HOLIDAYS = 2

        /**
         * Fragments are recreated through their no-argument constructor, so the starting tab
         * travels in the arguments bundle rather than in a constructor parameter.
         */
        fun newInstance(tabIndex: Int): CalendarSectionFragment {
            val bundle = Bundle()
            bundle.putInt("tab", tabIndex)
            val fragment = CalendarSectionFragment()
            fragment.arguments = bundle
            return fragment
        }

    }
}
