/*
 * Drives the article and comments screens against StubServer and checks the HTML each screen
 * passes to its WebView, not a rendered page. The open helper starts the server, launches
 * ArticleActivity with an article id extra and waits until the article is loaded. The js extension
 * calls a method of the page's "app" bridge and returns the Intent it started, so one test can
 * follow a screen into the next. The test ends by building a page with ArticleHtmlBuilder from a
 * parsed API_ARTICLE, with no activity involved.
 */
package com.bririzo.article

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.bririzo.R
import com.bririzo.StubServer
import com.bririzo.idleUntil
import com.bririzo.parse
import com.bririzo.texts
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The server is started before the activity is built so that its first request is answered.
     * The activity's article stays null until the load finishes, so a caller may read the page
     * only after idleUntil returns.
     */
    private fun open(id: Long): ArticleActivity {
        StubServer.start()
        val intent = Intent(context, ArticleActivity::class.java).putExtra(ArticleActivity.EXTRA_ARTICLE_ID, id)
        return Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().get()
            .also { a -> idleUntil(what = "article $id") { a.article != null } }
    }

    /**
     * The !! makes the test fail at the call when a bridge method starts no activity, rather than
     * later on a null Intent.
     */
    private fun ArticleActivity.js(name: String, vararg args: String) = js(webView, name, *args)!!

    @Test
    fun articleScreenShowsPageCountersMostReadAndOpensCommentsTagsAndGallery() {
        // A legacy article: its image and comments page come from the old site's ids, and its
        // Facebook counters add those of the old address to those of the new one.
        val legacy = open(1004)
        // lastLoadDataWithBaseURL holds the last HTML given to loadDataWithBaseURL, so these
        // checks read the generated markup.
        val page = shadowOf(legacy.webView).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h1>В Риге отреставрировали старую библиотеку</h1>"))
        assertTrue(page.contains("<img src=\"http://localhost:8765/news/2026/11/library.jpg\" class=\"__header_image\">"))
        assertTrue(page.contains("<h2>Самое читаемое</h2>") && page.contains("app.mostReadClick('1005')"))
        assertTrue(legacy.texts().contains("События / В мире"))
        val counters = listOf("fb" to 40, "fb_comments" to 4, "vk" to 0).map { "setCounter(\"${it.first}\", \"${it.second}\");" }
        // The counters come after the page and reach the WebView as a loaded URL, so the test
        // polls until the last loaded URL carries all three setCounter calls. The fb value of 40
        // is the sum the comment above describes.
        idleUntil(what = "the share counters") { counters.all { shadowOf(legacy.webView).lastLoadedUrl?.contains(it) == true } }

        assertEquals("http://www.portal.example/news/2026/11/news5120.php", legacy.js("comments").dataString)
        assertEquals("библиотека", legacy.js("onTagClick", "библиотека").getStringExtra(SearchActivity.EXTRA_TAG))

        // A most-read card opens its article, whose slideshow opens the gallery
        val next = legacy.js("mostReadClick", "1005")
        // The Intent from mostReadClick is built into a new ArticleActivity, so the card is
        // followed to article 1005 without a real activity stack.
        val gallery = Robolectric.buildActivity(ArticleActivity::class.java, next).setup().get()
        idleUntil(what = "article 1005") { gallery.article != null }
        assertTrue(shadowOf(gallery.webView).lastLoadDataWithBaseURL.data.contains("app.slideshow('10051');"))
        val images = gallery.js("slideshow", "10051")
        assertEquals((1..3).map { "http://localhost:8765/images/a1005-g$it-1280x853.png" },
            images.getStringArrayListExtra(FullScreenImageGalleryActivity.KEY_IMAGES))
        // The image list in KEY_IMAGES becomes the gallery pager's pages: three images give an
        // adapter count of 3.
        val pager = Robolectric.buildActivity(FullScreenImageGalleryActivity::class.java, images).setup().get().pager
        assertEquals(3, pager.adapter!!.count)

        // A slideshow with no items is left out of the page
        val empty = ArticleParser(false, "h").parse(API_ARTICLE.replace("\"slideshow\": [", "\"slideshow\": [{\"id\": 52, \"items\": []}, "))
        val html = ArticleHtmlBuilder(context, empty, emptyList(), emptyMap(), 1f, false, false, "http://localhost:8765").build()
        assertTrue(html.contains("app.slideshow('51');") && !html.contains("app.slideshow('52');"))
    }

    @Test
    fun commentsScreenLoadsTheCommentsDocumentOfTheArticle() {
        // The comments page embeds the address from the Intent data unchanged, https scheme
        // included, as the data-href. Its base URL and script source point at the local http
        // server.
        val url = "https://localhost:8765/articles/1001"
        val intent = Intent(context, CommentsActivity::class.java).setData(Uri.parse(url))
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
        val web = comments.findViewById<ViewGroup>(R.id.container).getChildAt(0) as WebView
        val document = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("http://localhost:8765/", document.baseUrl)
        assertTrue(document.data.contains("<div class=\"fb-comments\" data-href=\"$url\""))
        assertTrue(document.data.contains("js.src = \"http://localhost:8765/facebook/ru_RU/sdk.js#xfbml=1&version=v2.6&appId=0\""))
        assertTrue(comments.texts().contains("Комментарии"))
    }
}
