/*
 * Hosts the app's top-level sections in one content container and moves between them. Section
 * fragments (articles, calendar, library, map, compass, bookmarks, torah) are swapped in through
 * tagged fragment transactions, while settings, search, holiday content and single articles open
 * as separate activities. Navigation is either a drawer layout or, when the layout has no drawer,
 * a scrim view whose visibility is toggled, and each show or hide method branches on which one
 * onCreate found. currentFragment is the shared state: show methods reuse it when it already has
 * the right type and otherwise replace it. Its tag survives recreation so the bottom tab bar stays
 * in step, and the two action constants pick the first section on launch.
 */
package com.bririzo.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.article.ArticlesSectionFragment
import com.bririzo.article.Issue
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.SearchActivity
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.books.BooksSectionFragment
import com.bririzo.calendar.CalendarSectionFragment
import com.bririzo.extension.visible
import com.bririzo.extension.hideSoftInput
import com.bririzo.location.CompassFragment
import com.bririzo.location.LocationActivity
import com.bririzo.map.MapFragment
import com.bririzo.notification.SchedulerService
import com.bririzo.settings.SettingsActivity
import com.bririzo.sync.SyncService
import com.bririzo.util.ActivityUtil
import com.bririzo.view.BottomTabBarView

class MainActivity : LocationActivity(), View.OnClickListener {

    /**
     * Null when the inflated layout has no drawer; the navigation methods then fall back to the
     * scrim, or to starting SettingsActivity for options.
     */
    var navigationDrawer: DrawerLayout? = null
    var navigationBar: BottomTabBarView? = null
    /**
     * Stands in for the drawer in layouts without one: its visibility alone means the navigation
     * is open.
     */
    var navigationScrim: ViewGroup? = null
    /**
     * Last fragment passed to replaceFragment or restored by tag; the show methods test its type
     * to decide between reusing it and replacing it.
     */
    var currentFragment: Fragment? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the tag is saved; onCreate looks the fragment up again in the fragment manager,
        // which restores the instance itself.
        outState.putString("current_fragment_tag", currentFragment?.tag)
    }

    override fun onCreate(savedInstance: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_main)

        navigationDrawer = findViewById(R.id.drawer_layout)
        
        navigationBar = findViewById(R.id.bottom_navigation)
        
        navigationScrim = findViewById(R.id.navigation_scrim)
        // Any of these views may be absent from a given layout, hence the nullable lookups; this
        // activity handles all their clicks in onClick.
        findViewById<View?>(R.id.ic_close_start)?.setOnClickListener(this)
        findViewById<View?>(R.id.ic_close_end)?.setOnClickListener(this)
        findViewById<View?>(R.id.menu_logo)?.setOnClickListener(this)
        navigationScrim?.setOnClickListener(this)

        navigationDrawer?.addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            // The soft keyboard is hidden whenever a drawer finishes opening or closing.
            override fun onDrawerOpened(drawerView: View) {
                hideSoftInput()
            }

            override fun onDrawerClosed(drawerView: View) {
                hideSoftInput()
            }

            override fun onDrawerStateChanged(newState: Int) {
            }

        })

        val tagTag = "current_fragment_tag"
        // On recreation the saved tag is resolved back to the fragment the manager restored; a
        // missing bundle, tag or fragment gives null and falls through to fresh navigation.
        var fragment: Fragment? = savedInstance?.getString(tagTag)?.let {
            supportFragmentManager.findFragmentByTag(it)
        }
        if (fragment != null) {
            currentFragment = fragment
            // The restored tag is mapped to its tab index, so a restored "calendar" fragment
            // selects tab 2.
            navigationBar?.activeTabIndex = getFragmentTagPosition(fragment.tag)
        } else {
            // On a fresh start a launch action picks the section, and the early returns keep
            // showArticles from replacing it. Any other action, or none, opens the articles.
            when (intent.action) {
                ACTION_SHOW_ZMANIM -> {
                    showZmanim()
                    return
                }
                ACTION_SHOW_BOOKS -> {
                    showLibrary()
                    return
                }
            }
            showArticles()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // For an instance that is already running; unknown actions leave the current screen as it
        // is.
        when (intent.action) {
            ACTION_SHOW_ZMANIM -> {
                showZmanim()
            }
            ACTION_SHOW_BOOKS -> {
                showLibrary()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the current week, the sync and the notification schedule are
        // refreshed each time the activity returns to the foreground.
        mainApp.articles.updateCurrentWeek(this)
        SyncService.sync(this)
        SchedulerService.updateNotifications(this, false)
    }

    /**
     * Back is handled in priority order. An open drawer on either side is closed first, then a
     * visible scrim is hidden. Next the current fragment may consume the event. The activity's
     * default back runs only from the articles home, and anything else returns to the articles.
     */
    public override fun onBackPressed() {
        val drawer = navigationDrawer
        val scrim = navigationScrim
        if (drawer != null
                && (drawer.isDrawerOpen(Gravity.START) || drawer.isDrawerOpen(Gravity.END))) {
            drawer.closeDrawers()
        } else if (scrim != null && scrim.visible) {
            hideNavigation()
        } else if (currentFragment.let { if (it is OnBackPressedHandler) it.onBackPressed() else null } == true) {
            return
        } else if ((currentFragment as? ArticlesSectionFragment)?.homeDisplayed == true) {
            super.onBackPressed()
        } else {
            showArticles()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.menu_logo -> {
                analytics.logEvent("tap_menu_logo", null)
                showArticles()
            }
            R.id.ic_close_start -> navigationDrawer?.closeDrawer(Gravity.START)
            R.id.ic_close_end -> navigationDrawer?.closeDrawer(Gravity.END)
            R.id.navigation_scrim -> hideNavigation()
        }
    }

    /**
     * Reveal the navigation
     */
    fun showNavigation() {
        val drawer = navigationDrawer
        val scrim = navigationScrim
        // The drawer takes precedence and the scrim is used only without one. Navigation lives on
        // the START side and options on the END side.
        if (drawer != null) {
            drawer.openDrawer(Gravity.START)
        } else {
            scrim?.visible = true
        }
    }

    /**
     * Hide the navigation
     */
    fun hideNavigation() {
        val drawer = navigationDrawer
        val scrim = navigationScrim
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START)
        } else {
            scrim?.visible = false
        }
    }

    /**
     * Display the options sliding drawer
     */
    fun showOptions() {
        val drawer = navigationDrawer
        if (drawer != null) {
            drawer.openDrawer(Gravity.END)
        } else {
            // Without a drawer there is no options panel, so settings opens as its own activity
            // instead.
            startActivity(Intent(this, SettingsActivity :: class.java))
        }
    }

    /**
     * Hide the options sliding drawer
     */
    fun hideOptions() {
        val drawer = navigationDrawer
        // Does nothing without a drawer, because options were then shown as a separate activity.
        if (drawer != null) {
            drawer.closeDrawer(Gravity.END)
        }
    }

    /**
     * Display options settings page
     */
    fun showOptionsPage(extra: Long) {
        val intent = Intent(this, SettingsActivity :: class.java)
        // The page is put as a Long extra, so SettingsActivity must read it as a Long.
        intent.putExtra("page", extra)
        startActivity(intent)
    }

    /**
     * Display the search activity
     */
    fun showSearch(query: String) {
        val intent = Intent(this, SearchActivity :: class.java)
        intent.putExtra("query", query)
        startActivity(intent)
    }

    /**
     * Display the calendar (0 - zmanim, 1 - calendar, 2 - holidays)
     */
    fun showCalendar(tab: Int = CalendarSectionFragment.TAB_CALENDAR) {
        val bundle = Bundle()
        // The name is used only for the analytics event; an unrecognised tab is logged as
        // "unknown" but is still passed on to showTab or newInstance.
        val tabString = when (tab) {
            CalendarSectionFragment.TAB_ZMANIM -> "zmanim"
            CalendarSectionFragment.TAB_CALENDAR -> "calendar"
            CalendarSectionFragment.TAB_HOLIDAYS -> "holidays"
            else -> "unknown"
        }
        bundle.putString("tab", tabString)
        analytics.logEvent("navigate_to_calendar", bundle)

        // A calendar already on screen just switches tab and closes the navigation. The replace
        // path needs no hideNavigation call because replaceFragment hides it first.
        val fragment = currentFragment as? CalendarSectionFragment
        if (fragment != null) {
            fragment.showTab(tab)
            hideNavigation()
        } else {
            replaceFragment(CalendarSectionFragment.newInstance(tab), "calendar")
        }
    }

    /**
     * Display the holidays tab of the calendar
     */
    fun showHolidays() {
        showCalendar(CalendarSectionFragment.TAB_HOLIDAYS)
    }

    /**
     * Display all articles related to a specific holiday
     */
    fun showHolidaysArticles(holiday: String) {
        val intent = Intent(this, SpecialActivity :: class.java)
        intent.putExtra("type", SpecialFragment.CONTENT_HOLIDAYS)
        intent.putExtra("holiday", holiday)
        startActivity(intent)

        hideNavigation()
    }

    /**
     * Display the zmanim tab of the calendar
     */
    fun showZmanim() {
        return showCalendar(CalendarSectionFragment.TAB_ZMANIM)
    }

    /**
     * Display the articles
     */
    fun showArticles(issue: Long? = null, section: Long = -1) {
        // Analytics is logged only when a specific issue is requested; the menu logo path passes
        // no issue and logs its own event.
        if (issue != null) {
            val bundle = Bundle()
            bundle.putLong("issue_id", issue)
            bundle.putLong("section_id", section)
            analytics.logEvent("navigate_to_articles_from_menu", bundle)
        }
        val fragment = currentFragment as? ArticlesSectionFragment
        if (fragment != null) {
            // A null issue means return to the articles home; the section, -1 by default, is
            // passed through unchanged.
            if (issue != null) {
                fragment.showTab(issue, section)
            } else {
                fragment.showHome()
            }
            hideNavigation()
        } else {
            replaceFragment(ArticlesSectionFragment.newInstance(issue, section), "articles")
        }
    }

    private fun replaceFragment(fragment: Fragment, tag: String) {
        hideNavigation()

        val grid = resources.getBoolean(R.bool.grid_mode)
        val animateIn: Int
        val animateOut: Int
        // The first fragment appears without animation, and both ids stay 0 so setCustomAnimations
        // is skipped.
        if (currentFragment == null) {
            animateOut = 0
            animateIn = 0
        } else if (grid) {
            // Moving to a higher tab position slides in from the right, so library (1) to map (4)
            // uses slide_right_in. A lower or equal position slides from the left, and a null
            // current tag counts as position 0.
            if (getFragmentTagPosition(currentFragment?.tag ?: "") < getFragmentTagPosition(tag)) {
                animateIn = R.anim.slide_right_in_fade_in
            } else {
                animateIn = R.anim.slide_left_in_fade_in
            }
            animateOut = R.anim.fade_out
        } else {
            animateIn = R.anim.slide_bottom_in_fade_in
            animateOut = R.anim.fade_out
        }
        // Set before the asynchronous commit, so show methods called right afterwards already see
        // the new fragment's type.
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()
        if (animateIn != 0 || animateOut != 0) {
            transaction.setCustomAnimations(animateIn, animateOut)
        }
        transaction
                .replace(R.id.content, currentFragment!!, tag)
                .commit()
        // Tags without a tab position, such as "bookmarks" and "torah", select index 0.
        navigationBar?.activeTabIndex = getFragmentTagPosition(fragment.tag)
    }

    /**
     * Display bookmarked articles
     */
    fun showBookmarks() {
        analytics.logEvent("navigate_to_bookmarks", null)
        // Wide or grid layouts show bookmarks as their own SpecialFragment, while other layouts
        // show them as a tab inside the articles section.
        val wide = resources.getBoolean(R.bool.wide_mode)
        val grid = resources.getBoolean(R.bool.grid_mode)
        if (wide || grid) {
            val fragment = currentFragment as? SpecialFragment
            // Bookmarks are already on screen, so only the navigation closes and no new
            // transaction is made.
            if (fragment != null && fragment.type == SpecialFragment.CONTENT_BOOKMARKS) {
                hideNavigation()
            } else {
                replaceFragment(SpecialFragment.newInstance(SpecialFragment.CONTENT_BOOKMARKS), "bookmarks")
            }
        } else {
            val fragment = currentFragment as? ArticlesSectionFragment
            if (fragment != null) {
                fragment.showTab(Issue.BOOKMARKS_ID)
                hideNavigation()
            } else {
                replaceFragment(ArticlesSectionFragment.newInstance(Issue.BOOKMARKS_ID), "articles")
            }
        }
    }

    /**
     * Display torah related articles
     */
    fun showTorah() {
        analytics.logEvent("navigate_to_torah", null)
        // Always replaces the fragment, even when the torah content is already shown.
        replaceFragment(SpecialFragment.newInstance(SpecialFragment.CONTENT_TORAH), "torah")
    }

    /**
     * Display books collection
     */
    fun showLibrary() {
        analytics.logEvent("navigate_to_library", null)
        replaceFragment(BooksSectionFragment.newInstance(), "library")
    }

    /**
     * Display the map
     */
    fun showMap() {
        analytics.logEvent("navigate_to_map", null)
        replaceFragment(MapFragment(), "map")
    }

    /**
     * Display the compass
     */
    fun showCompass() {
        analytics.logEvent("navigate_to_compass", null)
        replaceFragment(CompassFragment(), "compass")
    }

    /**
     * Display the torah articles selection dialog
     */
    fun showTorahArticles(ids: List<Long>, titles: List<String>? = null) {
        // Falls back to the full torah list when there are no ids, no titles, or the two lists
        // differ in size, since titles must line up with ids by position.
        if (ids.isEmpty() || titles == null || titles.size != ids.size) {
            showTorah()
        } else {
            // Entry 0 is the "see all" item, so article entries are shifted by one: tapping item 2
            // opens ids[1].
            val items = arrayOf(getString(R.string.see_all_torah_articles)) + titles
            AlertDialog.Builder(this)
                    .setTitle(R.string.calendar_informer_torah_articles)
                    .setItems(items) { _, index ->
                        if (index == 0) showTorah() else showTorahArticle(ids[index - 1])
                    }.show()
        }
    }

    /**
     * Display a torah related article
     */
    fun showTorahArticle(article: Long) {
        val bundle = Bundle()
        bundle.putLong("article_id", article)
        analytics.logEvent("navigate_to_torah_article", bundle)
        hideNavigation()
        startActivity(ScrollArticleActivity.createIntent(this, article))
    }

    /**
     * Maps section tags to bottom tab positions; any other tag, including null, "bookmarks" and
     * "torah", gives 0. replaceFragment also compares these values to choose the slide direction.
     */
    fun getFragmentTagPosition(tag: String?): Int {
        return when (tag) {
            "library" -> 1
            "calendar" -> 2
            "articles" -> 3
            "map" -> 4
            "compass" -> 5
            else -> 0
        }
    }

    companion object {
        /**
         * Matched against the intent action in both onCreate and onNewIntent.
         */
        const val ACTION_SHOW_ZMANIM = "com.bririzo.app.MainActivity.ACTION_SHOW_ZMANIM"
        const val ACTION_SHOW_BOOKS = "com.bririzo.app.MainActivity.ACTION_SHOW_BOOKS"
    }
}
