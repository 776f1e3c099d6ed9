/*
 * Starts the program at its home screen and checks the section tabs, the featured cards, the news
 * block, the most-read carousel and the feed in the home fragment's adapter. It then taps cards
 * and reads the activity each tap starts. The lambdas items and feed read home.adapter.items again
 * on every call, so each check sees the list as it stands after the latest load. The steps run in
 * order: the lists load, "More" and the last row extend them, the tracker is cleared before the
 * taps, and the list of article types is swapped in last.
 */
package com.bririzo.article

import android.view.View
import com.bririzo.R
import com.bririzo.article.recycler.MostReadItem
import com.bririzo.article.recycler.NewsItem
import com.bririzo.article.view.MostReadView
import com.bririzo.app.MainActivity
import com.bririzo.backgroundReturnAndClose
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.show
import com.bririzo.view.recycler.ButtonItem
import com.my.tracker.MyTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun homeShowsFeaturedNewsMostReadAndFeedAndItsCardsOpenTheReader() {
        val start = launchHome()
        val main = start.get() as MainActivity
        val section = main.fragments<ArticlesSectionFragment>().single()
        val home = main.fragments<HomeFragment>().single()
        val items = { home.adapter.items }
        // feed keeps only non-featured articles, so the featured ids are checked apart from it.
        val feed = { items().filter { it is Article && !it.featured }.map { (it as Article).id } }
        idleUntil(what = "the home lists") { items().any { it is MostReadItem } && feed().isNotEmpty() }

        val tabs = section.viewPager.adapter!!
        assertEquals(listOf("Закладки", "LOGO", "События", "Люди", "Истории", "Традиции", "Интервью", "Колонки", "Кухня"),
            (0 until tabs.count).map { tabs.getPageTitle(it).toString() })
        // Index 1 is the second title in the list above, so the pager opens on that tab and not on
        // the first.
        assertEquals(1, section.viewPager.currentItem)

        val featured = listOf(1005L, 2001, 5001, 3003, 7003)
        assertEquals(featured, items().filter { it is Article && it.featured }.map { (it as Article).id })
        assertEquals(listOf(8002L, 8001, 8004, 8003), items().filterIsInstance<NewsItem>().map { it.articleId })
        assertEquals(listOf(8001L, 1005, 7001), items().filterIsInstance<MostReadItem>().single().articles.take(3).map { it.id })
        val feedIds = listOf(1005L, 3003, 6001, 1001, 5001, 2001, 3001, 1002, 4001, 7001, 1003, 6002, 7003, 2002, 5002, 4002,
            3002, 6003, 2003, 7002, 1004, 4003, 5003, 7004, 2004, 6004, 4004, 3004)
        // The feed before paging is the first 20 of feedIds minus the featured ids; all five
        // featured ids (1005, 3003, 5001, 2001, 7003) are among those 20, so 15 ids remain.
        assertEquals(feedIds.take(20) - featured, feed())

        // "More" shows the rest of the news, the end of the feed loads its next page
        home.recyclerView.tap(items().indexOfFirst { it is ButtonItem }, R.id.button)
        idleUntil(what = "all news") { items().filterIsInstance<NewsItem>().size == 6 }
        home.recyclerView.show(items().size - 1)
        // After the next page the feed is all 28 ids minus the five featured ones, 23 in all.
        idleUntil(what = "the next feed page") { feed() == feedIds - featured }

        // Each card opens the reader: a featured one is counted, news and most read name their issue
        MyTracker.events.clear()
        home.recyclerView.tap(items().indexOfFirst { it is Article && it.id == 2001L }, R.id.card)
        val reader = shadowOf(main).nextStartedActivity
        assertEquals(ScrollArticleActivity::class.java.name, reader.component!!.className)
        assertEquals(2001L, reader.getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        assertEquals("tap_home_featured" to mapOf("article_id" to "2001"), MyTracker.events.single())
        // nextStartedActivity takes the intent off the shadow's queue, so each call of opened
        // reads only the intent of the latest tap.
        val opened = { shadowOf(main).nextStartedActivity.let { it.getLongExtra("article_id", 0) to it.getLongExtra("issue_id", 0) } }
        home.recyclerView.tap(items().indexOfFirst { it is NewsItem }, R.id.touch_area)
        // The first news row is 8002, the first id in the NewsItem order asserted above, and it
        // opens with issue 5.
        assertEquals(8002L to 5L, opened())
        val carousel = home.recyclerView.show(items().indexOfFirst { it is MostReadItem }) as MostReadView
        carousel.viewPager.getChildAt(0).findViewById<View>(R.id.card).performClick()
        assertEquals(8001L to 5L, opened())

        // A card of every article type has its own view type
        home.articleItems = Article.Type.values().mapIndexed { i, type -> article(i + 1L, type) }
        home.updateView()
        // getItemViewType is called for every position so that every article type must map to a
        // view type without throwing; the values are not compared.
        items().indices.forEach { home.adapter.getItemViewType(it) }

        // Back from the background, then closed: the home and its lists let their presenters go
        start.backgroundReturnAndClose()
    }
}
