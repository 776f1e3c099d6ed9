/*
 * Checks the issue lists of the main screen and of SpecialActivity through their real fragments
 * and StubServer. Fragments are found with the fragments helper, adapter contents are awaited with
 * idleUntil, and scrolling with show triggers paging. The Torah and author lists read the local
 * database, so syncAsAtStart must fill it after launchMain and before those lists are opened. The
 * offline helper cuts the network through system properties, so a list's failure and later
 * recovery can be watched.
 */
package com.bririzo.article

import android.app.NotificationManager
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.app.mainApp
import com.bririzo.calendar.YearHolidays
import com.bririzo.domain.Titled
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.show
import com.bririzo.texts
import com.bririzo.view.SpinnerPickerView
import com.bririzo.view.recycler.LoadingItem
import com.bririzo.view.recycler.SelectorItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleListsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Assumes the first adapter item is the SelectorItem holding the section choices; the cast
     * throws for a list that does not start with one.
     */
    private fun ArticlesListFragment.titles() = (adapter.items.first() as SelectorItem).items.map { (it as Titled).title }

    @Test
    fun issueListPicksItsSectionsAndTorahPagesThroughTheLocalDatabase() {
        val main = launchMain()
        // Moving the section pager to page 2 creates the issue-10 list fragment that is looked up
        // on the next line.
        main.fragments<ArticlesSectionFragment>().single().viewPager.currentItem = 2
        val events = main.fragments<ArticlesListFragment>().single { it.issueId == 10L }
        // Six items are the selector plus the five articles asserted two lines below.
        idleUntil(what = "the events") { events.adapter.items.size == 6 }
        assertEquals(listOf("Все", "В Израиле", "В мире"), events.titles())
        assertEquals(listOf(1005L, 1001, 1002, 1003, 1004), events.adapter.items.articleIds())
        (events.recyclerView.show(0) as SpinnerPickerView).spinner.setSelection(2)
        // Picking the spinner's third entry narrows the list to one section, which leaves articles
        // 1003 and 1004.
        idleUntil(what = "the section's articles") { events.adapter.items.articleIds() == listOf(1003L, 1004) }

        syncAsAtStart()
        main.showTorah()
        val torah = { main.fragments<ArticlesListFragment>().singleOrNull { it.issueId == 6L } }
        // A first page gives 21 items. Showing position 20 reaches the end and loads a second
        // page, giving 42, and showing 41 loads the rest. The ids are counted as a set, so an id
        // repeated across pages is not counted twice, and the total of 54 matches the Torah count
        // syncAsAtStart waits for.
        idleUntil(what = "the Torah list") { torah()?.adapter?.items?.size == 21 }
        val list = torah()!!
        assertTrue(list.adapter.items.all { it is Article && it.type == Article.Type.Thorah })
        list.recyclerView.show(20)
        idleUntil(what = "the second page") { list.adapter.items.size == 42 }
        list.recyclerView.show(41)
        idleUntil(what = "the last page") { list.adapter.items.articleIds().toSet().size == 54 }
    }

    @Test
    fun specialScreensShowAHolidaysArticlesFromItsNotificationAndAnAuthorsColumns() {
        launchMain()
        syncAsAtStart()
        app.mainApp.notifications.showHoliday("Завтра Ханука", YearHolidays.HANUKA)
        // The notification with id 10 is read back from the shadow NotificationManager. The Intent
        // saved in its contentIntent launches SpecialActivity as a tap would.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10)
        val holiday = Robolectric.buildActivity(SpecialActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
            .setup().get()
        val holidays = holiday.fragments<ArticlesListFragment>().single()
        idleUntil(what = "the holiday's articles") { holidays.adapter.items.articleIds() == listOf(4419L) }
        // The holiday screen opens with entry 9019 selected among 11 choices, and only article
        // 4419 listed.
        assertEquals(9019L, (holidays.adapter.items.first() as SelectorItem).selectedId)
        assertEquals(11, holidays.titles().size)
        assertTrue(holiday.texts().contains("Праздники"))

        // An author's link in an article: the author's card, then the columns from the server
        val intent = Intent(app, SpecialActivity::class.java).putExtra(SpecialActivity.EXTRA_CONTENT_TYPE, SpecialFragment.CONTENT_AUTHORS)
            .putExtra(SpecialActivity.EXTRA_SECTION, 31L)
        // CONTENT_AUTHORS with section 31 opens the author's card first. The columns then come
        // from the server: 9301 followed by 6001, 1001 and 6004.
        val author = Robolectric.buildActivity(SpecialActivity::class.java, intent).setup().get()
        val columns = author.fragments<ArticlesListFragment>().single()
        idleUntil(what = "the author's columns") { columns.adapter.items.articleIds() == listOf(9301L, 6001, 1001, 6004) }
        assertEquals(listOf("Мирьям Кац", "Лев Гринберг", "Ханна Фельдман"), columns.titles())
        assertEquals(listOf("Авторы", "Мирьям Кац", "Мирьям Кац"), author.texts().take(3))
        assertTrue(author.texts()[3].startsWith("Родилась в Одессе, живёт в Иерусалиме. Ведёт колонку"))
    }

    /**
     * Runs the block with no network: every new connection, the stand-in server's too, goes to a
     * proxy that is not there, and the app's open ones are closed.
     */
    private fun <T> offline(block: () -> T): T {
        // http.nonProxyHosts is set empty so that even the local server's host goes through the
        // proxy. The pool is emptied so that no connection opened earlier can skip it.
        val proxy = mapOf("http.proxyHost" to "127.0.0.1", "http.proxyPort" to "9", "http.nonProxyHosts" to "")
        proxy.forEach { (key, value) -> System.setProperty(key, value) }
        app.mainApp.session.httpClient.connectionPool().evictAll()
        try {
            return block()
        } finally {
            // Clearing the properties in finally keeps later tests online even if the block
            // throws. It also drops any value these keys had before the call.
            proxy.keys.forEach { System.clearProperty(it) }
        }
    }

    @Test
    fun anIssueListThatFailedOfflineEndsItsRefreshAndPagesOnceAPullLoadsIt() {
        val main = launchMain()
        // The tab of the issue "Люди" is two tabs away from the home, so its list is made and loads only now.
        val people = offline {
            main.fragments<ArticlesSectionFragment>().single().viewPager.currentItem = 3
            val list = main.fragments<ArticlesListFragment>().single { it.issueId == 20L }
            // A failed load shows up as a Throwable item in the adapter.
            idleUntil(what = "the failure") { list.adapter.items.any { it is Throwable } }
            // A pull that fails too ends its refresh
            list.refreshLayout.isRefreshing = true
            list.onRefresh()
            idleUntil(what = "the failed refresh's end") { !list.refreshLayout.isRefreshing }
            list
        }
        // Back online a pull shows the articles, and their end asks for the page after them
        var nextPageAsked = false
        // The observer latches true once any change shows articles followed by a trailing
        // LoadingItem. That state can pass quickly as the next page arrives, so a single later
        // check could miss it.
        people.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                nextPageAsked = nextPageAsked || people.adapter.items.let { it.articleIds().isNotEmpty() && it.last() is LoadingItem }
            }
        })
        people.refreshLayout.isRefreshing = true
        people.onRefresh()
        idleUntil(what = "the next page asked for") { nextPageAsked }
        // After the pull, four articles of the issue are listed.
        assertEquals(4, people.adapter.items.articleIds().size)
    }
}
