/*
 * Checks that ArticleParser maps every field of the API JSON into Article, in full mode and in
 * list mode. Articles of the old site get their image and comments addresses built from their old
 * ids. AltArticleQueryResultParser reads the numbered entries of its other form and skips the keys
 * beside them. The first constructor argument true selects list mode, and the second is the host
 * placed in image addresses built from old ids. API_ARTICLE is shared with the package's other
 * tests, which alter it with string replaces.
 */
package com.bririzo.article

import com.bririzo.app.mainApp
import com.bririzo.parse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.GregorianCalendar

/** An article in the API form with every field the app reads. */
const val API_ARTICLE = """{"number": 5, "title": "Заголовок", "url": "http://localhost:8765/articles/5.htm", "type": "interview",
    "published": 1600000000000, "created": "2015-03-04T10:00:00+0300", "updated": "не дата",
    "issue": {"number": 50, "title": "Интервью"}, "section": {"number": 501, "title": "Беседы"},
    "reads": 7, "comments": "x", "comments_count": 2, "keywords": "музыка, интервью",
    "authors": [{"name": "Мирьям Кац", "link": "http://localhost:8765/articles/9301"}],
    "renditions": [{"caption": "mobile_article_image", "type": "image", "link": "localhost%3A8765%2Fimages%2Fa.png",
        "details": {"width": 640, "height": 360, "original": {"src": "https://localhost:8765/images/o.png", "width": 1280, "height": 720}}}],
    "fields": {"full_text": "<p>Текст</p>", "deck": "Подзаголовок", "announcement": null, "respondent": "Скрипач",
        "number_saturday": "7", "title_hebrew": "בראשית", "code_chapter": "1.1", "ziper": "1", "extra": 3},
    "slideshow": [{"id": 51, "title": "Фото", "items": [{"link": "http://localhost:8765/g1.png", "type": "image",
        "caption": "Кадр", "thumbnail": "http://localhost:8765/t1.png"}]}]}"""

@RunWith(RobolectricTestRunner::class)
class ArticleParserTest {

    private val march12 = 1426154400000L // 2015-03-12 10:00 UTC, mid-month in any time zone

    @Test
    fun apiFormInFullAndListModes() {
        val a = ArticleParser(false, "news.example").parse(API_ARTICLE)
        assertEquals("https://localhost:8765/articles/5", a.url) // ".htm" dropped, https after the 2018 cutoff
        // created is parsed with its offset into epoch milliseconds. The unparseable updated
        // becomes 0 instead of failing the parse.
        assertEquals(listOf(1600000000000L, 1425452400000L, 0L), listOf(a.published, a.created, a.updated))
        assertEquals(Article.Type.Interview, a.type)
        assertEquals(listOf(50L, 501L), listOf(a.issue!!.id, a.section!!.id))
        assertEquals(listOf("музыка", "интервью"), a.keywords)
        // With comments set to "x", the comments address is the article's own url, and the count
        // comes from comments_count.
        assertEquals(a.url to 2, a.commentsUrl to a.commentsCount)
        val r = a.renditions.single()
        // The rendition link is percent-decoded and given an http scheme. The original keeps its
        // own https src.
        assertEquals(listOf("mobile_article_image", "http://localhost:8765/images/a.png", 640, 360, "https://localhost:8765/images/o.png", 1280),
            listOf(r.caption, r.image.url, r.image.width, r.image.height, r.original.url, r.original.width))
        with(a.content) {
            // number_saturday arrives as the string "7" and becomes 7, ziper "1" sets flash, and
            // the unknown "extra" field is ignored. legacy stays false because no old ids are
            // present.
            assertEquals(listOf("<p>Текст</p>", "Подзаголовок", null, "Скрипач", "בראשית", "1.1", 7, true, false),
                listOf(body, deck, announcement, respondent, titleHebrew, chapter, numberSaturday, flash, legacy))
        }
        val image = a.slideshows!!.single().items.single()
        assertEquals(listOf("http://localhost:8765/g1.png", "http://localhost:8765/t1.png", "Кадр"), listOf(image.imageUrl, image.thumbnailUrl, image.title))

        val listed = ArticleParser(true, "news.example").parse(API_ARTICLE)
        // List mode leaves the body empty and slideshows null.
        assertEquals("" to null, listed.content.body to listed.slideshows)
        // ziper "0" clears flash, and an object with little beyond number still parses.
        assertEquals(false, ArticleParser(true, "h").parse("""{"number": 1, "fields": {"ziper": "0"}}""").content.flash)
    }

    @Test
    fun legacyImagesAndCommentsPagesComeFromTheOldSiteIds() {
        // Only published and fields vary. published supplies the year and month segments seen in
        // the built paths.
        fun legacy(fields: String) = ArticleParser(true, "news.example").parse("""{"number": 6, "published": $march12, "fields": {$fields}}""")
        val story = legacy(""""idparent": 185, "idsubparent": 185, "idmenu": 69, "imgsection": "p.jpg", "news_id": 77""")
        // The ids 185, 185 and 69 build a stories path for the image. news_id 77 names the
        // comments page news77.php on the portal host, and the article is marked legacy.
        assertEquals("http://news.example/stories/stories/story/2015/03/p.jpg", story.renditions.single().image.url)
        assertEquals("http://www.portal.example/stories/stories/story/2015/03/news77.php", story.commentsUrl)
        assertTrue(story.legacy)
        // The ids 22 and 22 build a news path, and the rendition is captioned "legacy". Without
        // news_id, commentsUrl stays null.
        val news = legacy(""""idparent": 22, "idmenu": 22, "imgsection": "l.jpg"""")
        assertEquals("legacy" to "http://news.example/news/2015/03/l.jpg", news.renditions.single().let { it.caption to it.image.url })
        assertNull(news.commentsUrl)
        // Empty-string parents and a non-numeric idmenu give no comments address, even with
        // news_id present.
        assertNull(legacy(""""idparent": "", "idsubparent": "", "idmenu": "x", "news_id": 78""").commentsUrl)
        // The ids 25 and 33 build another path prefix from the same image name.
        assertEquals("http://news.example/world/history/2015/03/x.jpg",
            legacy(""""idparent": 25, "idmenu": 33, "imgsection": "x.jpg"""").renditions.single().image.url)
        // Renditions of the server win over the old ids
        assertEquals("mobile_article_image", ArticleParser(true, "h").parse(API_ARTICLE.replace("\"extra\": 3", "\"idparent\": 22, \"idmenu\": 22, \"imgsection\": \"l.jpg\""))
            .renditions.single().caption)
    }

    @Test
    fun altFormReadsArticlesBesideItsBookkeepingKeys() {
        val parser = AltArticleQueryResultParser(true, "news.example", RuntimeEnvironment.getApplication().mainApp.articles)
        // Keys "0" and "1" hold articles, while nextPageLink and result are skipped. published may
        // be a local time without an offset or epoch milliseconds, and section and issue are
        // arrays beginning with id and title.
        val (a, b) = parser.parse("""{"0": {"number": 1, "title": "Альт", "published": "2015-03-04T10:00:00", "url": "http://h/a",
            "deck": "d", "announcement": null, "image": ["http://h/i.png"], "author": ["Лев Гринберг"],
            "section": [101, "В Израиле", 5], "issue": [10, "События"], "type": "column", "respondent": "r"},
            "nextPageLink": "http://h/?p=2", "result": {"count": 2},
            "1": {"number": 2, "title": "Без картинки", "published": $march12, "idparent": 22, "idmenu": 22, "imgsection": "l.jpg", "issue": [0, "x"]}}""").items
        // A published value without an offset is read in the default zone, which is why the
        // expected value comes from a GregorianCalendar.
        assertEquals(GregorianCalendar(2015, 2, 4, 10, 0).timeInMillis, a.published)
        assertEquals(listOf(101L, "В Израиле", 10L, Article.Type.Column, "Лев Гринберг"),
            listOf(a.section!!.id, a.section!!.title, a.issue!!.id, a.type, a.authors.single().name))
        assertEquals(listOf("legacy", "http://h/i.png", false), a.renditions.single().let { listOf(it.caption, it.image.url, a.legacy) })
        // Unlike ArticleParser, a null announcement becomes an empty string here, and no comments
        // address is set.
        assertEquals(listOf("d", "", "r", null), listOf(a.content.deck, a.content.announcement, a.content.respondent, a.commentsUrl))
        // An issue array with id 0 gives a null issue. The old ids still build the image path and
        // set legacy.
        assertEquals(listOf("http://news.example/news/2015/03/l.jpg", true, null),
            listOf(b.renditions.single().image.url, b.legacy, b.issue))
        // A top-level array or string yields no items instead of an error.
        assertEquals(0, parser.parse("[]").items.size + parser.parse("\"x\"").items.size)
    }
}
