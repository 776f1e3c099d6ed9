/*
 * Loads four article lists for the home screen (featured, news, most read and main articles), each
 * through its own BasicQueryResultPager subclass, and hands their results to an attached
 * HomeFragment. Each pager starts loading its first page when the presenter is built. Each pager's
 * onResultChanged then pushes its fresh result to the view and calls updateView. Attaching a view
 * copies all four current results at once, so a fragment attached late still sees what was loaded
 * while it was away. Only the news and main lists can load more pages on request, and destroy
 * clears all four pagers.
 */
package com.bririzo.article

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.article.recycler.NewsItem
import com.bririzo.network.PageQuery
import com.bririzo.network.QueryResult
import com.bririzo.util.BasicQueryResultPager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import rx.Observable

class HomePresenter(val app: MainApplication) : Presenter<HomeFragment> {

    private var featuredPager = FeaturedPager()
    private var newsPager = NewsPager()
    private var mostReadPager = MostReadPager()
    private var articlesPager = ArticlesPager()

    /**
     * Loading starts in the constructor, before any view can be attached; results that arrive
     * earlier reach no view and are delivered later by the view setter.
     */
    init {
        featuredPager.getPage(0).load(true)
        newsPager.getPage(0).load(true)
        mostReadPager.getPage(0).load(true)
        articlesPager.getPage(0).load(true)
    }

    /**
     * True while any of the four pagers is still loading.
     */
    val loading: Boolean
        get() = featuredPager.loading || newsPager.loading || mostReadPager.loading || articlesPager.loading

    override var view: HomeFragment? = null
        set(value) {
            field = value
            // Setting null only drops the reference; a non-null view receives all four results
            // followed by one updateView call.
            if (value != null) {
                value.newsItems = newsPager.result
                value.articleItems = articlesPager.result
                value.featuredItems = featuredPager.result
                value.mostReadItems = mostReadPager.result
                value.updateView()
            }
        }

    override fun destroy() {
        featuredPager.clear()
        newsPager.clear()
        mostReadPager.clear()
        articlesPager.clear()
    }

    override fun requestReload() {
        featuredPager.reloadAllPages()
        newsPager.reloadAllPages()
        mostReadPager.reloadAllPages()
        articlesPager.reloadAllPages()
    }

    fun canLoadNextNewsPage(): Boolean {
        return newsPager.canLoadNextPage()
    }

    fun canLoadNextArticlePage(): Boolean {
        return articlesPager.canLoadNextPage()
    }

    /**
     * Does nothing when the news pager reports that it cannot load further, so callers may invoke
     * it without checking first.
     */
    fun requestLoadNextNewsPage() {
        if (canLoadNextNewsPage()) {
            newsPager.loadNextPage()
        }
    }

    fun requestLoadNextArticlesPage() {
        if (canLoadNextArticlePage()) {
            articlesPager.loadNextPage()
        }
    }

    /**
     * Each update helper is a no-op while no view is attached, because both calls go through
     * view?.
     */
    private fun updateNews() {
        view?.newsItems = newsPager.result
        view?.updateView()
    }

    private fun updateArticles() {
        view?.articleItems = articlesPager.result
        view?.updateView()
    }

    private fun updateFeatured() {
        view?.featuredItems = featuredPager.result
        view?.updateView()
    }

    private fun updateMostRead() {
        view?.mostReadItems = mostReadPager.result
        view?.updateView()
    }

    private inner class NewsPager : BasicQueryResultPager<Article>() {

        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> {
            // Pager pages count from 0, but page + 1 goes into PageQuery, so page 0 requests
            // PageQuery(1, 20).
            return app.articles.queryByIssue(Issue.NEWS_ID, null, PageQuery(page + 1, 20))
        }

        override fun onMapPagesToResult(pages: List<Page>): List<Any> {
            // Applies the news formatting on top of the base result for the loaded pages.
            return transformToNewsItems(super.onMapPagesToResult(pages))
        }

        /**
         * Turns each Article into a NewsItem whose title starts with its bold HH:mm time and which
         * carries a "d MMMM" date only when its publication day differs from the previous
         * article's; other items pass through unchanged. The Russian locale gives Russian month
         * names.
         */
        fun transformToNewsItems(items: List<Any>): List<Any> {
            val calendar = Calendar.getInstance()
            val locale = Locale("ru", "RU")
            val timeFormat = SimpleDateFormat("HH:mm", locale)
            val dateFormat = SimpleDateFormat("d MMMM", locale)
            var date: String?
            var time: String
            var prevYear = 0
            var prevDayOfYear = 0
            var day: Int
            var year: Int
            return items.map {
                if (it is Article) {
                    calendar.timeInMillis = it.published
                    year = calendar.get(Calendar.YEAR)
                    day = calendar.get(Calendar.DAY_OF_YEAR)
                    val publication = Date(it.published)
                    // A day change is detected by year plus day of year, with tracking starting at
                    // year 0, so the first article gets a date. Example: articles at 18:30 and
                    // 09:10 on one day, then 22:00 on the day before, get a date, then null, then
                    // a date.
                    if (prevYear != year || prevDayOfYear != day) {
                        date = dateFormat.format(publication)
                        prevYear = year
                        prevDayOfYear = day
                    } else {
                        date = null
                    }
                    time = timeFormat.format(publication)
                    val title = SpannableString("$time ${it.title}")
                    // Only the time prefix is bold; for "09:10 Title" the span covers characters 0
                    // to 5.
                    title.setSpan(StyleSpan(Typeface.BOLD), 0, time.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    NewsItem(it.id,  title, date, it.content.flash, true)
                } else {
                    it
                }
            }
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateNews()
        }

    }

    private inner class MostReadPager : BasicQueryResultPager<Article>() {

        /**
         * The page argument is ignored because the query takes no paging arguments.
         */
        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> {
            return app.articles.queryMostRead()
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateMostRead()
        }

    }

    private inner class ArticlesPager : BasicQueryResultPager<Article>() {

        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> {
            // Unlike the news pager, page is passed to queryMain unchanged.
            return app.articles.queryMain(page, 20)
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateArticles()
        }

    }

    inner class FeaturedPager : BasicQueryResultPager<Article>() {

        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> {
            // Calls queryList(1) whatever the page, and flags every returned item as featured
            // before it reaches the result.
            return app.articles.queryList(1)
                    .map {
                        it.items.forEach { it.featured = true }
                        it
                    }
        }

        override fun onMapPagesToResult(pages: List<Page>): List<Any> {
            // Drops Throwable entries from the base result, so a failed load leaves no error
            // element in the featured list.
            return super.onMapPagesToResult(pages).filterNot { it is Throwable }
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateFeatured()
        }

    }

}
