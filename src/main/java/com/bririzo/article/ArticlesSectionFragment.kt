/*
 * Shows a swipeable pager of article tabs, one home page plus a list page per issue, with a
 * toolbar and a calendar informer that slides out of view. onCreate builds tabItems from resource
 * flags before the view exists, and the inner Adapter reads that list to build pages and map
 * fragments back to tabs by issue id. showTab turns an issue id into a page index and stores a
 * requested section in showSectionId for pages not built yet, also passing it to an existing list
 * page. The informer moves by translationY between 0 (shown) and minus its height (hidden).
 */
package com.bririzo.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.analytics
import com.bririzo.calendar.view.CalendarInformerView
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class ArticlesSectionFragment : Fragment(), AppToolbarView.OnButtonClickListener,
        View.OnClickListener, ViewPager.OnPageChangeListener {

    companion object {
        /**
         * Only non-null ids go into the arguments; onViewCreated reads missing keys as -1, so a
         * null issue opens the home tab and a null section asks for none.
         */
        fun newInstance(issueId: Long? = null, sectionId: Long? = null): ArticlesSectionFragment {
            val args = Bundle()
            if (issueId != null) {
                args.putLong("issue_id", issueId)
            }
            if (sectionId != null) {
                args.putLong("section_id", sectionId)
            }
            val fragment = ArticlesSectionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Holds the requested section per issue id so Adapter.getItem can pass it to a list page
     * created after showTab ran; entries are added but never removed here.
     */
    private var showSectionId = LongSparseArray<Long>()
    lateinit var viewPager: ViewPager
    private lateinit var adapter : Adapter
    private var logoButton: ImageView? = null
    private var tabItems: List<TabItem> = emptyList()
    private var informerView: CalendarInformerView? = null
    private var tabletMode: Boolean = false
    private var gridMode: Boolean = false
    private var wideMode: Boolean = false

    // Issue id -1 is the home tab
    val homeDisplayed: Boolean
        get() = tabItems[viewPager.currentItem].issueId == -1L

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the issue id rather than the index so restoring goes through showTab's id lookup;
        // an out-of-range index saves nothing and restore falls back to home.
        val currentItem = viewPager.currentItem
        if (currentItem >= 0 && currentItem < tabItems.size) {
            outState.putLong("current_issue_id", tabItems[currentItem].issueId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabletMode = resources.getBoolean(R.bool.with_bottom_navigation)
        wideMode = resources.getBoolean(R.bool.wide_mode)
        gridMode = resources.getBoolean(R.bool.grid_mode)

        // The bookmarks tab exists only when tabletMode is false.
        val tabs = ArrayList<TabItem>();
        if (!tabletMode) {
            tabs.add(TabItem(Issue.BOOKMARKS_ID, getString(R.string.navigation_bookmarks)))
        }
        val navHome = if (gridMode) {
            TabItem(-1L, "")
        } else {
            TabItem(-1L, "LOGO")
        }
        val navEvents = TabItem(Issue.EVENTS_ID, getString(R.string.tab_issue_events))
        val navPeople = TabItem(Issue.PEOPLE_ID, getString(R.string.tab_issue_people))
        val navStories = TabItem(Issue.STORIES_ID, getString(R.string.tab_issue_stroies))
        val navTraditions = TabItem(Issue.TRADITIONS_ID, getString(R.string.tab_issue_traditions))
        val navInterview = TabItem(Issue.INTERVIEW_ID, getString(R.string.tab_issue_interview))
        val navColumns = TabItem(Issue.COLUMNS_ID, getString(R.string.tab_issue_columns))
        val navFood = TabItem(Issue.FOOD_ID, getString(R.string.tab_issue_food))

        val navFirst = listOf(navEvents, navPeople, navStories)
        val navSecond = listOf(navTraditions, navInterview, navColumns, navFood)
        // Example orders: tablet without grid gives Traditions, Interview, Columns, Food, Home,
        // Events, People, Stories (home at 4); without tablet mode, Bookmarks, Home, Events and so
        // on (home at 1); tablet with grid starts at Home.
        if (tabletMode && !gridMode) {
            tabs.addAll(navSecond)
            tabs.add(navHome)
            tabs.addAll(navFirst)
        } else {
            tabs.add(navHome)
            tabs.addAll(navFirst)
            tabs.addAll(navSecond)
        }
        tabItems = tabs
        // Created here, after tabItems is set, so onViewCreated can attach it.
        adapter = Adapter(childFragmentManager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_articles, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val density = resources.displayMetrics.density

        logoButton = view.findViewById(R.id.logo_view) as? ImageView
        logoButton?.setOnClickListener(this)
        viewPager = view.findViewById(R.id.pager) as ViewPager
        informerView = view.findViewById(R.id.informer_widget) as? CalendarInformerView
        val toolbarView = view.findViewById(R.id.app_toolbar) as AppToolbarView

        viewPager.pageMargin = (density * 16f).toInt()
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(this)
        // The pager does not restore its own position; the saved issue id chooses the page through
        // showTab below.
        viewPager.isSaveEnabled = false
        toolbarView.tabsView?.viewPager = viewPager

        if (tabletMode) {
            toolbarView.optionsIcon?.visible = true
            toolbarView.optionsIcon?.setImageResource(R.drawable.ic_search)
            toolbarView.onButtonClickListener = this
        }

        if (savedInstanceState == null) {
            // The arguments are dereferenced with !! and are set by newInstance; the section id is
            // used only on a fresh start, not after restore.
            showTab(arguments!!.getLong("issue_id", -1), arguments!!.getLong("section_id", -1))
        } else {
            showTab(savedInstanceState.getLong("current_issue_id", -1))
        }
        // Called directly because no page-selected callback fires when showTab leaves the pager on
        // the page it already shows.
        updateLogoButton()
    }

    override fun onResume() {
        super.onResume()
        setInformerVisible(visible = true, animated = false)
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        when (id) {
            R.id.menu -> {
                (activity as? MainActivity)?.showNavigation()
                return true
            }
            R.id.options -> {
                (activity as? MainActivity)?.showSearch("")
                return true
            }
            else -> return false
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.logo_view -> {
                showHome()
            }
        }
    }

    /**
     * Clamps to the range minus height to 0, e.g. height 100, translationY -30 and offset -90
     * gives -120, clamped to -100; offset +50 gives 20, clamped to 0.
     */
    fun scrollInformer(offset: Float) {
        val view = informerView ?: return
        var y = view.translationY + offset
        if (y > 0f) {
            y = 0f
        } else if (y < -view.height) {
            y = -view.height.toFloat()
        }
        if (y == view.translationY) return
        view.translationY = y
    }

    /**
     * Snaps a partly hidden informer: with height 100, y -70 is above -80 and it is shown, while y
     * -90 hides it.
     */
    fun stabilizeInformer() {
        val view = informerView ?: return
        val y = view.translationY
        val height = view.height.toFloat()
        if (y <= -height) return // Happy position already
        if (y == 0f) return // Happy position already
        setInformerVisible(y > -0.8f * height, true)
    }

    fun setInformerVisible(visible: Boolean, animated: Boolean) {
        val view = informerView ?: return
        val targetY = if (visible) 0f else -view.height.toFloat()
        // Returning early avoids starting a new animation toward a target already reached.
        if (view.translationY == targetY) return // Already in place
        if (animated) {
            view.animate().translationY(targetY).start()
        } else {
            view.translationY = targetY
        }
    }

    fun showHome() {
        showTab(-1L)
    }

    /**
     * Only finds pages the child manager currently holds; returns null if that page has not been
     * created, in which case showSectionId supplies the section later.
     */
    fun findArticleListFragment(issueId: Long): ArticlesListFragment? {
        for (fragment in childFragmentManager.fragments) {
            if (fragment is ArticlesListFragment && fragment.issueId == issueId) {
                return fragment
            }
        }
        return null
    }

    /**
     * A section id of zero or below means none; an issue id with no tab leaves the current page
     * unchanged.
     */
    fun showTab(issueId: Long, sectionId: Long = -1) {
        if (sectionId > 0) {
            showSectionId.put(issueId, sectionId)
        }
        val index = tabItems.indexOfFirst{ it.issueId == issueId }
        if (index >= 0) {
            viewPager.currentItem = index
        }
        if (sectionId > 0) {
            findArticleListFragment(issueId)?.sectionId = sectionId
        }
    }

    private fun updateLogoButton() {
        val index = viewPager.currentItem
        // Activated only while the home tab is current.
        logoButton?.isActivated = tabItems[index].issueId == -1L
    }

    override fun onPageSelected(position: Int) {
        updateLogoButton()
        // Each page change shows the informer again, animated.
        setInformerVisible(true, true)
        if (position < tabItems.size && position >= 0) {
            val item = tabItems[position]
            val args = Bundle()
            args.putLong("issue_id", item.issueId)
            // The event is skipped when analytics is null.
            analytics?.logEvent("articles_section_page_selected", args)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * An issueId of -1 marks the home tab.
     */
    private class TabItem(val issueId: Long, val title: String)

    private inner class Adapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        /**
         * FragmentPagerAdapter calls this only when no fragment for the item id exists yet, so the
         * section from showSectionId reaches only newly built list pages.
         */
        override fun getItem(position: Int): Fragment {
            val id = tabItems[position].issueId
            if (id == -1L) {
                return HomeFragment()
            } else {
                return ArticlesListFragment.newInstance(id, showSectionId.get(id) ?: -1)
            }
        }

        override fun getCount(): Int {
            return tabItems.size
        }

        /**
         * Using the issue id as item id lets existing fragments be found by id rather than by
         * position.
         */
        override fun getItemId(position: Int): Long {
            return tabItems[position].issueId
        }

        /**
         * Maps a fragment back to its tab by issue id; any id not found in tabItems gives
         * POSITION_NONE so the pager removes that fragment.
         */
        override fun getItemPosition(obj: Any): Int {
            val id = when(obj) {
                is HomeFragment -> -1L
                is ArticlesListFragment -> obj.issueId
                else -> 0L
            }
            val index = tabItems.indexOfFirst{ it.issueId == id }
            return if (index < 0) PagerAdapter.POSITION_NONE else index
        }

        override fun getPageTitle(position: Int): CharSequence {
            return tabItems[position].title
        }
    }

}
