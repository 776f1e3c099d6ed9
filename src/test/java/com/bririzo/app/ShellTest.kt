/*
 * Robolectric tests of the main screen's shell. Most start from launchMain, which brings up the
 * local server and goes from SplashActivity to MainActivity. They drive the side menu, the
 * drawers, back presses, the show actions and an article link as a user or Android would, then
 * check which fragment or activity follows. issueTab reads the id of the shown articles tab from
 * the pager's FragmentPagerAdapter, while settle waits for drawer slides and unfoldArticles opens
 * the issue rows of the menu.
 */
package com.bririzo.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.StubServer
import com.bririzo.article.ArticlesListFragment
import com.bririzo.article.ArticlesSectionFragment
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.SearchActivity
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.books.BooksSectionFragment
import com.bririzo.calendar.CalendarSectionFragment
import com.bririzo.find
import com.bririzo.idle
import com.bririzo.idleUntil
import com.bririzo.launch
import com.bririzo.launchMain
import com.bririzo.location.CompassFragment
import com.bririzo.map.MapFragment
import com.bririzo.notification.SchedulerService
import com.bririzo.sync.SyncService
import com.bririzo.tap
import com.bririzo.view.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The issue id of the articles tab on screen. */
internal val MainActivity.issueTab: Long
    get() = (currentFragment as ArticlesSectionFragment).viewPager.let {
        (it.adapter as FragmentPagerAdapter).getItemId(it.currentItem)
    }

@RunWith(RobolectricTestRunner::class)
class ShellTest {

    /** Lets the drawers slide to their end: they move as the window is drawn. */
    private fun MainActivity.settle() = repeat(3) {
        // Each round idles the looper and then draws the whole window into a throwaway bitmap.
        // Three rounds let an opening or closing drawer reach its end before isDrawerOpen is
        // asked.
        idle()
        window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    /** Taps the fold button of the articles row. */
    private fun MainActivity.unfoldArticles(menu: View) {
        val label = menu.find { it is TextView && it.text.toString() == getString(R.string.navigation_articles) }!!
        var row = label
        // Climbs from the label to the direct child of the menu's RecyclerView, which is the whole
        // row, so the fold button of that row is the one found. The label must sit inside a
        // RecyclerView for the climb to stop.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.find { it.id == R.id.action_icon }!!.performClick()
        idle()
    }

    @Test
    fun startShowsTheArticlesHomeAndStartsSyncAndReminders() {
        val main = launchMain()
        assertTrue((main.currentFragment as ArticlesSectionFragment).homeDisplayed)
        val app = shadowOf(main.application)
        // Drains every recorded service start, since nextStartedService gives null once none is
        // left, and keeps class and action together so both must match.
        val started = generateSequence { app.nextStartedService }.map { it.component!!.className to it.action }.toList()
        assertTrue("$started", SyncService::class.java.name to SyncService.ACTION_SYNC in started)
        assertTrue("$started", SchedulerService::class.java.name to SchedulerService.ACTION_UPDATE in started)
    }

    @Test
    fun sideMenuRowsOpenTheirSections() {
        val main = launchMain()
        val menu = main.findViewById<View>(R.id.side_menu)
        menu.tap(main.getString(R.string.navigation_library))
        assertTrue(main.currentFragment is BooksSectionFragment)
        menu.tap(main.getString(R.string.navigation_map))
        assertTrue(main.currentFragment is MapFragment)
        menu.tap(main.getString(R.string.navigation_compass))
        assertTrue(main.currentFragment is CompassFragment)
        menu.tap(main.getString(R.string.navigation_bookmarks))
        // The bookmarks row lands on the articles pager, on the tab whose id is -1010.
        assertEquals(-1010L, main.issueTab)
        // The articles row unfolds the issues; an issue row opens its tab
        main.unfoldArticles(menu)
        // The people issue row appears only once the articles row is unfolded, and it selects the
        // tab with id 20.
        menu.tap(main.getString(R.string.tab_issue_people))
        assertEquals(20L, main.issueTab)
        menu.tap(main.getString(R.string.navigation_articles))
        assertTrue((main.currentFragment as ArticlesSectionFragment).homeDisplayed)
        main.unfoldArticles(menu)

        // The calendar informer: the date opens the calendar, the holiday its articles
        menu.find { it.id == R.id.date }!!.performClick()
        idle()
        // The date in the informer opens the calendar section on its second page, index 1.
        assertEquals(1, (main.currentFragment as CalendarSectionFragment).viewPager.currentItem)
        menu.find { it.id == R.id.holiday }!!.performClick()
        // The holiday row starts SpecialActivity at once, and the started intent must name a
        // holiday.
        val holiday = shadowOf(main).nextStartedActivity
        assertEquals(SpecialActivity::class.java.name, holiday.component!!.className)
        assertTrue(holiday.getStringExtra("holiday")!!.isNotEmpty())
        // and the week's portion, with none of its articles synced yet, all Torah articles
        menu.find { it.id == R.id.chapter }!!.performClick()
        idle()
        // The portion opens inside the main screen as a SpecialFragment of Torah type.
        assertEquals(SpecialFragment.CONTENT_TORAH, (main.currentFragment as SpecialFragment).type)

        // The search field
        val search = menu.find { it is SearchView } as SearchView
        // Setting the text and firing IME_ACTION_SEARCH on the inner text view takes the path of
        // the keyboard's search key. The query extra must carry the exact text.
        search.text = "Хануке"
        search.textView.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val searchIntent = shadowOf(main).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, searchIntent.component!!.className)
        assertEquals("Хануке", searchIntent.getStringExtra("query"))

        // A section asked for from another screen is the one the issue's list shows
        main.showLibrary()
        idle()
        main.showArticles(20L, 202L)
        // The list fragment for issue 20 appears only after the switch runs, so the test waits for
        // it rather than reading it at once.
        idleUntil { (main.currentFragment as? ArticlesSectionFragment)?.findArticleListFragment(20L) != null }
        assertEquals(20L, main.issueTab)
        val list = (main.currentFragment as ArticlesSectionFragment).findArticleListFragment(20L) as ArticlesListFragment
        assertEquals(202L, list.sectionId)
        // One title is awaited and another is checked absent, so the list must be narrowed to
        // section 202 rather than showing the whole issue.
        idleUntil { list.view!!.find { it is TextView && it.text.toString() == "Письма, найденные на чердаке" } != null }
        assertTrue(list.view!!.find { it is TextView && it.text.toString() == "Часовщик из Тель-Авива" } == null)
    }

    @Test
    fun backClosesDrawersThenAsksTheScreenThenReturnsToArticlesThenLeaves() {
        val main = launchMain()
        val drawer = main.navigationDrawer!!
        main.findViewById<View>(R.id.menu).performClick()
        main.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // Each drawer, start side and then end side, is settled before its state is asserted, and
        // back must close it before doing anything else.
        main.onBackPressed()
        main.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        main.findViewById<View>(R.id.options).performClick()
        main.settle()
        assertTrue(drawer.isDrawerOpen(Gravity.END))
        main.onBackPressed()
        main.settle()
        assertFalse(drawer.isDrawerOpen(Gravity.END))

        main.showMap()
        idle()
        val map = main.currentFragment as MapFragment
        // Opening the map view inside the fragment gives the first back something to undo. ===
        // checks that the same fragment instance is still shown.
        map.showMap()
        main.onBackPressed()
        idle()
        assertTrue(main.currentFragment === map)
        // The second back returns to the articles home, and only a back from there finishes the
        // activity.
        main.onBackPressed()
        idle()
        assertTrue((main.currentFragment as ArticlesSectionFragment).homeDisplayed)
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun zmanimAndBooksActionsOpenTheirSections() {
        // These activities are built directly rather than through launch, so the server is started
        // by hand.
        StubServer.start()
        val zmanim = Robolectric.buildActivity(MainActivity::class.java,
            Intent(MainActivity.ACTION_SHOW_ZMANIM).setClassName("com.bririzo", MainActivity::class.java.name)).setup()
        idle()
        // ACTION_SHOW_ZMANIM opens the calendar on its first page, index 0.
        assertEquals(0, (zmanim.get().currentFragment as CalendarSectionFragment).viewPager.currentItem)
        // newIntent checks that an action also works on a running activity. The second activity
        // tries the two actions in the other order.
        zmanim.newIntent(Intent(MainActivity.ACTION_SHOW_BOOKS))
        idle()
        assertTrue(zmanim.get().currentFragment is BooksSectionFragment)

        val books = Robolectric.buildActivity(MainActivity::class.java,
            Intent(MainActivity.ACTION_SHOW_BOOKS).setClassName("com.bririzo", MainActivity::class.java.name)).setup()
        idle()
        assertTrue(books.get().currentFragment is BooksSectionFragment)
        books.newIntent(Intent(MainActivity.ACTION_SHOW_ZMANIM))
        idle()
        assertEquals(0, (books.get().currentFragment as CalendarSectionFragment).viewPager.currentItem)
    }

    @Test
    fun articleLinkOpensTheReaderOnThatArticle() {
        val link = Uri.parse("https://articles.example/articles/1002")
        // Asks the package manager which activities take a browsable VIEW of the link; only
        // SplashActivity may.
        val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(listOf(SplashActivity::class.java.name), handlers.map { it.activityInfo.name })

        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup().get()
        // The splash forwards straight to the reader with the id 1002 from the link's path, then
        // finishes itself.
        val reader = shadowOf(splash).nextStartedActivity
        assertEquals(ScrollArticleActivity::class.java.name, reader.component!!.className)
        assertEquals(1002L, reader.getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        assertTrue(splash.isFinishing)

        // A link to no article opens the app as usual
        assertTrue(launch(Uri.parse("https://articles.example/about")).get() is MainActivity)
    }
}
