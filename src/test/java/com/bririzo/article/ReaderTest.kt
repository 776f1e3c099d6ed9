/*
 * Drives the article reader: a card tap on the home screen gives the intent that builds
 * ScrollArticleActivity. The test then checks the loaded HTML, the page script's callbacks, the
 * bookmark, the font size, sharing, and paging between articles of an issue. Reflection handles
 * reach CustomWebView's protected scroll callbacks, so that fling can act as a finger. The page
 * and html lambdas look up the fragment whose view is the pager's settled view on each call, so
 * they follow page changes. The read count for 1001 must stay at one, even after flinging back to
 * it.
 */
package com.bririzo.article

import android.content.Intent
import android.os.Looper
import android.view.View
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.view.CustomWebView
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.texts
import com.my.tracker.MyTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReaderTest {

    /**
     * A getter, so each use takes the shadow of the main looper again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val int = Int::class.javaPrimitiveType
    /**
     * onScrollChanged is protected in View, so it is fetched by reflection and made accessible;
     * its ints are the new x, the new y, the old x and the old y.
     */
    private val scrolled = CustomWebView::class.java.getDeclaredMethod("onScrollChanged", int, int, int, int)
        .apply { isAccessible = true }
    /**
     * onOverScrolled takes scrollX, scrollY, clampedX and clampedY; fling passes clampedY true to
     * report that the vertical edge was reached.
     */
    private val overScrolled = CustomWebView::class.java.getDeclaredMethod("onOverScrolled", int, int,
        Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType).apply { isAccessible = true }

    /** Two quick scroll steps of the page's web view, then its edge, as a finger flinging it. */
    private fun fling(reader: ScrollArticleActivity, page: ArticleBodyFragment, from: Int, to: Int, article: Long) {
        // The two steps pass through the midpoint: with from 0 and to 200 the page goes 0 to 100,
        // then 100 to 200, and each call passes the previous y as the old value.
        scrolled.invoke(page.webView, 0, (from + to) / 2, 0, from)
        scrolled.invoke(page.webView, 0, to, 0, (from + to) / 2)
        overScrolled.invoke(page.webView, 0, to, false, true)
        // Each step moves the main looper 50 ms ahead, then lets the pager layout compute its
        // scroll, as a frame would.
        val step = { looper.idleFor(Duration.ofMillis(50)); reader.pagerLayout.computeScroll() }
        idleUntil(what = "article $article settled") {
            step()
            reader.fragments<ArticleBodyFragment>().single { it.view === reader.pagerLayout.settledView }.article?.id == article
        }
        // The extra steps after the target page settles let the fling run on to its end.
        repeat(100) { step() } // the rest of the fling
    }

    /**
     * The !! makes the count fail on any read_article event that has no map.
     */
    private fun reads(id: Long) = MyTracker.events.count { it.first == "read_article" && it.second!!["article_id"] == "$id" }

    @Test
    fun readerPagesThroughTheIssueKeepsBookmarksAndFontSharesAndCountsEachReadOnce() {
        val main = launchMain()
        val home = main.fragments<HomeFragment>().single()
        idleUntil(what = "the feed") { home.adapter.items.any { it is Article && it.id == 1001L } }
        home.recyclerView.tap(home.adapter.items.indexOfFirst { it is Article && it.id == 1001L }, R.id.card)
        val reader = Robolectric.buildActivity(ScrollArticleActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        val page = { reader.fragments<ArticleBodyFragment>().single { it.view === reader.pagerLayout.settledView } }
        val html = { p: ArticleBodyFragment -> shadowOf(p.webView).lastLoadDataWithBaseURL.data }
        // The page must have its article, and the pager must allow paging down, before the checks
        // start.
        idleUntil(what = "the article and the next ids of its issue") { page().article != null && reader.pagerLayout.enablePageDown }
        assertTrue(html(page()).contains("<h1>В Хайфе открылся новый общинный центр</h1>"))
        assertTrue(reader.texts().contains("События / В Израиле"))
        MyTracker.events.clear()
        // The ten seconds on the main looper come before the read count, which must be exactly one
        // for 1001.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, reads(1001))

        // The page script's calls
        val js = { name: String, arg: String -> reader.js(page().webView, name, arg)!! }
        // Comparing pairs checks that EXTRA_TAG is the key "tag" and that the tag arrives under
        // it.
        assertEquals(SearchActivity.EXTRA_TAG to "Хайфа", js("onTagClick", "Хайфа").let { "tag" to it.getStringExtra("tag") })
        assertEquals(31L, js("author", "31").getLongExtra(SpecialActivity.EXTRA_SECTION, 0))
        assertEquals(8001L, js("mostReadClick", "8001").getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        // The comments callback takes no argument; its intent carries the article's link as data.
        assertEquals("https://localhost:8765/articles/1001", reader.js(page().webView, "comments")!!.dataString)

        // Bookmark: saved, and listed in the bookmarks tab
        reader.findViewById<View>(R.id.bookmark).performClick()
        assertTrue(page().article!!.bookmarked)
        // The bookmarks list is the ArticlesListFragment with issue id -1010, found in the main
        // activity while the reader is open.
        val bookmarks = main.fragments<ArticlesListFragment>().single { it.issueId == -1010L }
        idleUntil(what = "the bookmark listed") { bookmarks.adapter.items.map { (it as? Article)?.id } == listOf(1001L) }

        // Font size: pushed to the page, kept in the settings, taken by the next page
        reader.findViewById<View>(R.id.font_increase).performClick()
        // One click gives 1.1em, pushed to the page as a javascript: URL and stored as the scale
        // 1.1 in the settings.
        assertEquals("javascript:{setContentFontSize('1.1em');}", shadowOf(page().webView).lastLoadedUrl)
        assertEquals(1.1f, main.mainApp.settings.articleContentFontScale, 0.001f)

        // Share: the chooser with the article's link
        reader.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://localhost:8765/articles/1001",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The events recorded since the clear are exactly these three, in this order; the script
        // callbacks above recorded none.
        assertEquals(listOf("read_article", "add_bookmark", "share"), MyTracker.events.map { it.first })

        // Flung down past the end: the next article of the issue; up past the top: back again
        fling(reader, page(), 0, 200, 1005)
        assertTrue(html(page()).contains(".__content { font-size: 1.1em;"))
        // Flinging from 100 up to 0 returns to 1001; the count below shows that returning records
        // no second read.
        fling(reader, page(), 100, 0, 1001)
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, reads(1001))
    }
}
