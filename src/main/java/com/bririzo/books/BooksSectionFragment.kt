/*
 * Hosts a two-page ViewPager, with the user's book list on page 0 and the shop list on page 1,
 * both built from BookListFragment. newInstance can pick the starting tab through the "tab"
 * argument, which is applied only on first creation. notifyUserBooksEmpty moves to the shop page
 * once per fragment lifetime, and the flag that tracks this survives state saves. showTab uses
 * viewPager, which is set in onViewCreated, so calling it earlier throws.
 */
package com.bririzo.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class BooksSectionFragment : Fragment() {

    /**
     * Set once the empty-books switch to the shop has happened, so it is not repeated.
     */
    private var navigatedToShop: Boolean = false
    lateinit var viewPager: ViewPager
    private lateinit var adapter: Adapter

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("navigated_to_shop", navigatedToShop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            navigatedToShop = savedInstanceState.getBoolean("navigated_to_shop", false)
        }
        // Pages are built with the child fragment manager, so they are nested in this fragment and
        // live with its lifecycle.
        adapter = BooksSectionFragment.Adapter(childFragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_books, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val density = resources.displayMetrics.density

        viewPager = view.findViewById(R.id.pager)
        val toolbar = view.findViewById<AppToolbarView>(R.id.app_toolbar)

        // Converts 16 dp to pixels. For example, at density 2.0 the margin is 32 px.
        viewPager.pageMargin = (16 * density).toInt()
        viewPager.adapter = adapter
        toolbar.tabsView?.viewPager = viewPager

        val activity = activity!!
        val withBottomNavigation = activity.resources.getBoolean(R.bool.with_bottom_navigation)
        // Layouts with bottom navigation hide the toolbar's menu and options icons.
        if (withBottomNavigation) {
            toolbar.menuIcon?.visible = false
            toolbar.optionsIcon?.visible = false
        }

        // On recreation the pager restores its own page, so the argument only applies the first
        // time.
        if (savedInstanceState == null) {
            val args = arguments!!
            val tab = if (args.containsKey("tab")) {
                args.getInt("tab")
            } else {
                0
            }
            viewPager.currentItem = tab
        }
    }

    fun showTab(index: Int) {
        viewPager.currentItem = index
    }

    fun notifyUserBooksEmpty() {
        if (!navigatedToShop) {
            navigatedToShop = true
            showTab(TAB_SHOP)
        }
    }

    /**
     * getCount returns 2, so the pager only asks for positions 0 and 1, and the throwing branches
     * are not reached.
     */
    private class Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                TAB_BOOKS -> BookListFragment.newInstance(true)
                TAB_SHOP -> BookListFragment.newInstance(false)
                else -> throw IllegalStateException("Wrong position")
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                TAB_BOOKS -> "Мои книги"
                TAB_SHOP -> "Магазин"
                else -> throw IllegalStateException("wrong page number")
            }
        }

        override fun getCount(): Int {
            return 2
        }
    }

    companion object {
        const val TAB_BOOKS = 0
        const val TAB_SHOP = 1

        /**
         * A negative tabIndex, the default, stores no "tab" argument, so onViewCreated opens page
         * 0.
         */
        fun newInstance(tabIndex: Int = -1): BooksSectionFragment {
            val args = Bundle()
            if (tabIndex >= 0) {
                args.putInt("tab", tabIndex)
            }
            val fragment = BooksSectionFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
