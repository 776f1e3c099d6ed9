/*
 * Checks the local article store of the app's articles service through three things. A full
 * article must survive saveLocalArticle and queryArticle unchanged. The column filters of
 * LocalQuery and the paging of queryByIssue must select the right rows. The author sync against
 * StubServer must keep bookmarks and drop authors the server no longer has. save blocks on the Rx
 * result, so every assertion sees the rows already written. The fields helper lists what is
 * compared, leaving out flash.
 */
package com.bririzo.article

import com.bririzo.StubServer
import com.bririzo.app.mainApp
import com.bririzo.article.ArticleService.LocalQuery
import com.bririzo.network.PageQuery
import com.bririzo.parse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArticleStoreTest {

    private val articles = RuntimeEnvironment.getApplication().mainApp.articles

    private fun parse(json: String) = ArticleParser(false, "news.example").parse(json)
    /**
     * toBlocking().single() waits for the write and fails unless exactly one value is emitted.
     */
    private fun save(article: Article) = articles.saveLocalArticle(article).toBlocking().single()
    private fun ids(query: LocalQuery) = articles.queryLocalImmediate(query).map { it.id }

    /** What the screens read of an article (its flash mark is not kept by the store). */
    private fun Article.fields() = listOf(id, title, url, published, created, updated, issue?.id, issue?.title,
        section?.id, section?.title, readCount, authors.map { it.name to it.url }, type, keywords, commentsUrl, commentsCount,
        renditions.map { listOf(it.caption, it.type, it.image.url, it.image.width, it.image.height, it.original.url, it.original.width) },
        with(content) { listOf(body, deck, announcement, respondent, titleHebrew, chapter, numberSaturday, legacy) },
        slideshows?.map { s -> listOf(s.id, s.title) + s.items.map { listOf(it.imageUrl, it.thumbnailUrl, it.title, it.type) } }, bookmarked)

    @Test
    fun articleParsedWrittenAndReadBackIsTheSame() {
        // The bookmark is set before saving so the round trip also covers that column.
        val article = parse(API_ARTICLE).apply { bookmarked = true }
        save(article)
        assertEquals(article.fields(), articles.queryArticle(5).toBlocking().single().fields())
    }

    @Test
    fun localQueriesSelectByEachColumnAndPage() {
        fun local(id: Int, issue: Int, section: Int, title: String, fields: String = "") =
            parse("""{"number": $id, "title": "$title", "issue": {"number": $issue, "title": "i"}, "section": {"number": $section, "title": "s"}, "fields": {$fields}}""")
        save(local(61, 6, 61, "Берешит", """"number_saturday": "1", "full_text": "<p>Глава</p>""""))
        save(local(62, 6, 62, "Ноах", """"number_saturday": "2""""))
        save(local(93, 3, 33, "Д'Артаньян"))
        save(local(10, 10, 101, "Закладка").apply { bookmarked = true })
        // saturdays matches number_saturday. Only 61 is in issue 6 and also in one of the listed
        // sections, and titles match exactly even with an apostrophe.
        assertEquals(listOf(62L), ids(LocalQuery(saturdays = intArrayOf(2))))
        assertEquals(listOf(61L), ids(LocalQuery(issueIds = longArrayOf(6), sectionIds = longArrayOf(61, 33))))
        assertEquals(listOf(93L), ids(LocalQuery(issueIds = longArrayOf(3), titles = arrayOf("Д'Артаньян", "Атос"))))
        // bookmarked = false returns every row that is not bookmarked.
        assertEquals(listOf(10L) to listOf(61L, 62, 93), ids(LocalQuery(bookmarked = true)) to ids(LocalQuery(bookmarked = false)))
        // With offset 1 and count 1 inside issue 6, row 61 is skipped and 62 is returned.
        assertEquals(listOf(62L), ids(LocalQuery(issueIds = longArrayOf(6), offset = 1, count = 1)))
        // One row is read whole, several as a list without bodies
        assertEquals("<p>Глава</p>", articles.queryLocalImmediate(LocalQuery(ids = longArrayOf(61))).single().content.body)
        // A query for one id returns the body, while a query for two returns both rows with empty
        // bodies.
        assertEquals(listOf("", ""), articles.queryLocalImmediate(LocalQuery(ids = longArrayOf(61, 62))).map { it.content.body })

        val page = { issue: Long, section: Long?, query: PageQuery -> articles.queryByIssue(issue, section, query).toBlocking().single().items.map { it.id } }
        // An issue of -1010 with section 101 returns the bookmarked article 10.
        assertEquals(listOf(10L), page(-1010, 101, PageQuery(1, 21)))
        assertEquals(listOf(62L), page(6, 62, PageQuery(1, 21)))
        // PageQuery(2, 1) returns only 62, the second of issue 6's two rows.
        assertEquals(listOf(62L), page(6, null, PageQuery(2, 1)))
    }

    @Test
    fun syncKeepsBookmarksDropsWhatTheServerLostAndLendsAuthorsToColumns() {
        StubServer.start()
        // Author 9301 comes from the server and is saved bookmarked, and 9399 is a local author
        // the server does not list.
        save(articles.queryArticle(9301).toBlocking().single().apply { bookmarked = true })
        save(parse("""{"number": 9399, "title": "Ушедший", "issue": {"number": 3, "title": "Авторы"}}"""))
        // The sync reports 4, meaning three authors written and 9399 deleted.
        assertEquals(4, articles.syncAuthors().toBlocking().single()) // three written, one deleted
        val authors = articles.queryLocalImmediate(LocalQuery(issueIds = longArrayOf(3)))
        // 9301 keeps its bookmark, the new authors arrive without one, and 9399 is gone.
        assertEquals(listOf(9301L to true, 9302L to false, 9303L to false), authors.map { it.id to it.bookmarked }.sortedBy { it.first })

        // Column 6001 from queryMain links its author to article 9301 and shows that author's
        // images as its renditions.
        val column = articles.queryMain(0, 20).toBlocking().single().items.single { it.id == 6001L }
        val author = authors.single { it.id == 9301L }
        assertEquals(9301L, column.authors.single().article!!.id)
        assertEquals(author.renditions.map { it.image.url }, column.renditions.map { it.image.url })
    }
}
