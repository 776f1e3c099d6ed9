/*
 * Robolectric tests of the main screen at tablet sizes, upright by default and on its side where a
 * test's Config or setQualifiers asks for it. tab clicks a bottom bar child by position and idles.
 * item builds a matcher on MenuItem ids for the side menu and the settings list. The tests check
 * that the bar and the menu over the screen open their sections, that the month on its side shows
 * a day in a dialog, and that every section and the screens it leads to come up in both
 * orientations.
 */
package com.bririzo.app

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.article.Article
import com.bririzo.article.ArticleActivity
import com.bririzo.article.ArticleBodyFragment
import com.bririzo.article.ArticlesSectionFragment
import com.bririzo.article.HomeFragment
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.SearchActivity
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.article.fragments
import com.bririzo.article.syncAsAtStart
import com.bririzo.article.tap
import com.bririzo.books.Book
import com.bririzo.books.BookDetailsActivity
import com.bririzo.books.BookListFragment
import com.bririzo.books.BooksSectionFragment
import com.bririzo.calendar.CalendarFragment
import com.bririzo.calendar.CalendarSectionFragment
import com.bririzo.calendar.DayInfoDialogFragment
import com.bririzo.calendar.HolidaysFragment
import com.bririzo.calendar.ZmanimFragment
import com.bririzo.calendar.all
import com.bririzo.calendar.hhmm
import com.bririzo.calendar.jerusalem
import com.bririzo.calendar.row
import com.bririzo.calendar.startedActivity
import com.bririzo.calendar.useManual
import com.bririzo.calendar.view.CalendarCellView
import com.bririzo.calendar.view.CalendarInformerView
import com.bririzo.calendar.zmanim
import com.bririzo.idle
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.location.CompassFragment
import com.bririzo.map.MapFragment
import com.bririzo.menu.SideMenuFragment
import com.bririzo.menu.recycler.MenuItem
import com.bririzo.opened
import com.bririzo.rowOf
import com.bririzo.runSync
import com.bririzo.settings.LocationFragment
import com.bririzo.settings.MainSettingsFragment
import com.bririzo.settings.NotificationsFragment
import com.bririzo.settings.SettingsActivity
import com.bririzo.tap
import com.bririzo.texts
import com.bririzo.util.ComplexDateFormatter
import com.bririzo.view.recycler.AnyAdapter
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar

/** A tablet held upright: the bottom bar, the side menu over the screen, wide cards. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
class TabletTest {

    /**
     * Bar children keep a fixed order, as the tests below check: 0 bookmarks, 1 books, 2 calendar,
     * 3 articles home, 4 map, 5 compass, 6 settings.
     */
    private fun MainActivity.tab(index: Int) {
        navigationBar!!.getChildAt(index).performClick()
        idle()
    }

    /**
     * Gives a predicate, not a Boolean. Anything that is not a MenuItem fails it through as?.
     */
    private fun item(id: Long) = { it: Any -> (it as? MenuItem)?.id == id }

    @Test
    fun bottomBarTabsOpenTheirSectionsAndTheSettingsScreen() {
        val main = launchMain()
        val shown = listOf<(MainActivity) -> Boolean>(
            { (it.currentFragment as? SpecialFragment)?.type == SpecialFragment.CONTENT_BOOKMARKS },
            { it.currentFragment is BooksSectionFragment },
            { it.currentFragment is CalendarSectionFragment },
            { (it.currentFragment as? ArticlesSectionFragment)?.homeDisplayed == true },
            { it.currentFragment is MapFragment },
            { it.currentFragment is CompassFragment })
        // Each tab must both show its section and become the bar's active tab.
        for ((index, check) in shown.withIndex()) {
            main.tab(index)
            assertTrue("tab $index", check(main))
            assertEquals(index, main.navigationBar!!.activeTabIndex)
        }
        // No drawer holds the settings: they are a screen of their own, the pages listed beside the page
        main.tab(6)
        // Tab 6 starts SettingsActivity instead of showing a fragment, and opened builds the
        // activity from that start request.
        val settings = main.opened().get() as SettingsActivity
        // Detail pages are tagged details_ plus their page id, and page 1, a LocationFragment,
        // shows first.
        assertTrue(settings.supportFragmentManager.findFragmentByTag("details_1") is LocationFragment)
        settings.masterFragment!!.recyclerView.tap(item(MainSettingsFragment.PAGE_NOTIFICATIONS))
        assertTrue(settings.supportFragmentManager.findFragmentByTag("details_2") is NotificationsFragment)
        // The tapped row is also marked active in the master list.
        assertTrue((settings.masterFragment!!.adapterItems.first(item(MainSettingsFragment.PAGE_NOTIFICATIONS)) as MenuItem).active)
    }

    @Test
    fun sideMenuOverTheScreenUnfoldsIssuesIntoTheirSectionsAndBackOrATapBesideClosesIt() {
        val main = launchMain()
        // At this size the menu lies over the screen, and the scrim behind it is shown only while
        // the menu is open.
        val scrim = main.navigationScrim!!
        val openMenu = { main.findViewById<View>(R.id.menu).performClick(); idle() }
        openMenu()
        assertTrue(scrim.isShown)
        // The side menu fragment's view is its RecyclerView. items reads the adapter afresh each
        // time, because unfolding adds rows.
        val menu = main.fragments<SideMenuFragment>().single().requireView() as RecyclerView
        val items = { (menu.adapter as AnyAdapter).items }
        assertEquals(listOf("События", "Люди", "Истории", "Традиции", "Интервью", "Колонки", "Кухня"),
            items().filterIsInstance<MenuItem>().map { it.title.toString() })
        // An issue unfolds into its sections from the server; a section opens in its issue's list
        menu.rowOf(item(200000)).findViewById<View>(R.id.action_icon).performClick()
        idleUntil(what = "the sections of Люди") { items().any(item(200202)) }
        assertEquals(listOf("Портреты", "Судьбы"), items().filterIsInstance<MenuItem>().filter { it.type == 2 }.map { it.title.toString() })
        // A section row closes the menu and opens its issue's tab, 20, whose list then switches to
        // section 202.
        menu.tap(item(200202))
        assertFalse(scrim.isShown)
        assertEquals(20L, main.issueTab)
        idleUntil(what = "the section's list") {
            (main.currentFragment as ArticlesSectionFragment).findArticleListFragment(20L)?.sectionId == 202L
        }

        // Back closes the menu and stays; so does a tap beside it; an issue row opens the issue
        openMenu()
        // Back only closes the menu; the activity must not finish.
        main.onBackPressed()
        assertFalse(scrim.isShown || main.isFinishing)
        openMenu()
        scrim.performClick()
        assertFalse(scrim.isShown)
        openMenu()
        // Tapping an issue row itself, not its fold icon, opens that issue's tab.
        menu.tap(item(500000))
        assertFalse(scrim.isShown)
        assertEquals(50L, main.issueTab)
    }

    /** On its side the month keeps to the grid and shows a tapped day in a dialog, whose rows open the day's articles. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    fun aDayTappedOnItsSideShowsItsDetailsInADialog() {
        // The place is set by hand, so the test can compute the day's times with the same zmanim
        // helper and compare them.
        val place = jerusalem()
        useManual(place)
        val main = launchMain()
        // The sync runs as it does at start, so the month's cells can carry Torah articles, which
        // the wait below needs.
        syncAsAtStart()
        // Tab 2 is the calendar; its pager is then moved to page 1, the month.
        main.tab(2)
        (main.currentFragment as CalendarSectionFragment).viewPager.currentItem = 1
        lateinit var saturday: CalendarCellView
        // Waits for a Saturday of the shown month that has Torah articles. It keeps that cell
        // through also, because the lambda can only return a Boolean.
        idleUntil(what = "the month") {
            main.fragments<CalendarFragment>().singleOrNull()?.view?.all<CalendarCellView>()
                ?.firstOrNull { it.cell?.run { sameMonth && dayOfWeek == Calendar.SATURDAY && torahArticles != null } == true }?.also { saturday = it } != null
        }
        val page = main.fragments<CalendarFragment>().single()
        val day = saturday.cell!!
        saturday.performClick()
        lateinit var dialog: DayInfoDialogFragment
        // The dialog counts as shown once its view exists and its list has laid out rows.
        idleUntil(what = "the day dialog") {
            (page.childFragmentManager.findFragmentByTag("day_info") as? DayInfoDialogFragment)
                ?.takeIf { it.view != null && it.recycler.childCount > 0 }?.also { dialog = it } != null
        }
        // The page's list still holds one item: on its side the day's details go to the dialog and
        // are not added under the grid.
        assertEquals(1, page.adapter.items.size)
        // The expected date is built in the place's time zone from the cell's Gregorian fields.
        // This way the Hebrew date and the tzais time are computed for the same day as the cell.
        val date = Calendar.getInstance(place.timeZone).apply { set(day.gregorYear, day.gregorMonth, day.gregorDay) }
        assertTrue(dialog.requireView().texts().containsAll(listOf(ComplexDateFormatter(main).format(JewishDate(date), false).toString(),
            main.getString(R.string.exodus_time, hhmm(zmanim(place, date).tzais, place.timeZone)))))
        // The Torah row starts the reader on the day's first Torah article.
        dialog.recycler.row(main.getString(R.string.title_torah)).performClick()
        assertEquals(day.torahArticles!!.first().id,
            startedActivity(ScrollArticleActivity::class.java).getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        // After the tap and an idle, the dialog is gone from the page's fragments.
        idle()
        assertTrue(page.childFragmentManager.findFragmentByTag("day_info") == null)
    }

    /** Each section from the bottom bar and each screen it leads to opens, upright (wide cards) and on its side (grids). */
    @Test
    fun everySectionAndScreenOpensUprightAndOnItsSide() {
        // Both passes use the same manual place. The first pass runs upright; the second switches
        // the qualifiers to landscape before launching again.
        useManual(jerusalem())
        for (grid in listOf(false, true)) {
            if (grid) RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land")
            val main = launchMain()
            // grid_mode follows the orientation: false upright, true on its side.
            assertEquals(grid, main.resources.getBoolean(R.bool.grid_mode))
            val articles = main.currentFragment as ArticlesSectionFragment
            val pager = articles.viewPager
            // Every issue tab must load articles. The tab with id -1 is the home, whose articles
            // live in HomeFragment rather than in a list fragment.
            for (index in 0 until pager.adapter!!.count) {
                pager.currentItem = index
                val issue = (pager.adapter as FragmentPagerAdapter).getItemId(index)
                idleUntil(what = "the articles of $issue") {
                    (if (issue == -1L) main.fragments<HomeFragment>().single().adapter
                        else articles.findArticleListFragment(issue)?.adapter)?.items?.any { it is Article } == true
                }
            }
            main.tab(3)
            val home = main.fragments<HomeFragment>().single()
            // Taps the card of the first article on the home and expects the reader to load an
            // article into a body fragment.
            home.recyclerView.tap(home.adapter.items.indexOfFirst { it is Article }, R.id.card)
            val reader = main.opened().get() as ScrollArticleActivity
            idleUntil(what = "the reader") { reader.fragments<ArticleBodyFragment>().any { it.article != null } }
            // ArticleActivity is built directly with article 1001 and must load it.
            val page = Robolectric.buildActivity(ArticleActivity::class.java,
                Intent(main, ArticleActivity::class.java).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, 1001L)).setup().get()
            idleUntil(what = "the article screen") { page.article != null }
            // The options button of the articles section opens search.
            articles.requireView().findViewById<View>(R.id.options).performClick()
            assertTrue(main.opened().get() is SearchActivity)

            main.tab(0)
            assertTrue(main.currentFragment is SpecialFragment)
            main.tab(1)
            // The shop's books come through SyncService, so runSync runs each service start while
            // it waits for a list with books.
            runSync("the shop") { main.fragments<BookListFragment>().any { list -> list.adapterItems.any { it is Book } } }
            main.fragments<BookListFragment>().first { list -> list.adapterItems.any { it is Book } }.recyclerView.tap { it is Book }
            val book = main.opened().get() as BookDetailsActivity
            idleUntil(what = "the book") { book.texts().contains("Скачать") }

            // The calendar: on its side from the informer over the articles, upright from the bar
            if (grid) {
                main.tab(3)
                (main.currentFragment as ArticlesSectionFragment).requireView().findViewById<CalendarInformerView>(R.id.informer_widget).findViewById<View>(R.id.date).performClick()
                idle()
            } else main.tab(2)
            val calendar = main.currentFragment as CalendarSectionFragment
            // One check per calendar page, in pager order: zmanim, month, holidays. Each page
            // counts as ready once it has content.
            val shows = listOf<(Fragment) -> Boolean>({ it is ZmanimFragment && it.adapter.itemCount > 0 },
                { it is CalendarFragment && it.view != null && it.recycler.childCount > 0 },
                { it is HolidaysFragment && it.view != null && it.recycler.childCount > 0 })
            for (tab in 0..2) {
                calendar.viewPager.currentItem = tab
                idleUntil(what = "calendar tab $tab") { calendar.childFragmentManager.fragments.any(shows[tab]) }
            }
            // The first holiday row opens SpecialActivity.
            main.fragments<HolidaysFragment>().single().recycler.getChildAt(0).performClick()
            assertTrue(main.opened().get() is SpecialActivity)

            main.tab(4)
            assertTrue(main.currentFragment is MapFragment)
            main.tab(5)
            assertTrue(main.currentFragment is CompassFragment)
            main.tab(6)
            val settings = main.opened().get() as SettingsActivity
            // Settings pages 1 to 6 each open a details fragment tagged with their id.
            for (p in 1L..6L) {
                settings.masterFragment!!.recyclerView.tap(item(p))
                assertTrue(settings.supportFragmentManager.findFragmentByTag("details_$p")!!.isAdded)
            }
        }
    }
}
