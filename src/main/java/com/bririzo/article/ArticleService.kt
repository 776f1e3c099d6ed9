/*
 * Serves articles, issues and sections to the app from two sources: a local SQLite articles table
 * and remote API calls made through ApiSession, with every result returned as an RxJava
 * Observable. Local reads turn a LocalQuery into a SELECT statement and run on the IO scheduler.
 * Remote reads build a parameter map and pass it to session.get together with a parser. A week
 * number, worked out from the calendar and the nightfall time, drives a query that keeps
 * currentTorahArticles filled; section lists are cached per issue id; share counters from two
 * external endpoints are merged.
 */
package com.bririzo.article

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.JsonReader
import android.util.Log
import com.bririzo.R
import com.bririzo.app.MainApplication
import com.bririzo.calendar.YearHolidays
import com.bririzo.database.DatabaseContract
import com.bririzo.location.LocationActivity
import com.bririzo.location.UserLocation
import com.bririzo.network.ApiSession
import com.bririzo.network.JsonParser
import com.bririzo.network.PageQuery
import com.bririzo.network.QueryResult
import com.bririzo.network.QueryResultParser
import com.bririzo.network.rxCall
import com.kosherjava.zmanim.ZmanimCalendar
import okhttp3.Request
import rx.Observable
import rx.lang.kotlin.toObservable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class ArticleService(
        val app: MainApplication,
        val session: ApiSession) {

    /**
     * Host string read from config; it is handed to every article parser built below.
     */
    val legacyImageHost = app.getString(R.string.config_host)

    /**
     * Filters for queryLocalImmediate: each non-null field adds one AND-ed condition and null
     * means no filter on that column. count 0 means no LIMIT, and offset is applied only together
     * with count.
     */
    class LocalQuery(
            val ids: LongArray? = null,
            val issueIds: LongArray? = null,
            val sectionIds: LongArray? = null,
            val saturdays: IntArray? = null,
            val bookmarked: Boolean? = null,
            val titles: Array<String>? = null,
            val offset: Int = 0,
            val count: Int = 0
    )

    /**
     * Carries an issue id; the init block only reacts to emissions equal to Issue.TORAH_ID.
     */
    val issueArticlesSynced = PublishSubject.create<Long?>()!!
    /**
     * Emitted after saveLocalArticle writes a row successfully.
     */
    val localArticlesChanged = PublishSubject.create<Unit>()!!

    /**
     * Starts as an empty list and then holds the latest local Torah articles for the current week.
     */
    val currentTorahArticles: BehaviorSubject<List<Article>> =
            BehaviorSubject.create(emptyList())

    /**
     * Keyed by issue id only; concurrent because writes happen in doOnNext on whatever thread the
     * query emits on, such as the IO scheduler.
     */
    private val sectionsCache = ConcurrentHashMap<Long, List<Section>>()

    /**
     * Seeded with a value computed without a location, so the device time zone is used and the
     * Saturday nightfall step is skipped.
     */
    private val currentWeekSubject: BehaviorSubject<Int> =
            BehaviorSubject.create(calculateCurrentWeek(null))

    /**
     * Pushes a new week only when it differs from the stored one, so the init pipeline does not
     * re-query the database for an unchanged week.
     */
    fun updateCurrentWeek(locationSource: LocationActivity?) {
        val currentWeek = calculateCurrentWeek(locationSource)
        if (currentWeekSubject.value == null || currentWeek != currentWeekSubject.value) {
            currentWeekSubject.onNext(currentWeek)
        }
    }

    /**
     * Uses Sunday-to-Saturday weeks built on the ru_RU calendar's week numbering, and counts
     * Saturday after nightfall as the next week when a location is known.
     */
    private fun calculateCurrentWeek(locationSource: LocationActivity?): Int {
        val location = locationSource?.let(UserLocation.Companion::fromContext)
        val timeZone = location?.timeZone ?: TimeZone.getDefault()
        val calendar = Calendar.getInstance(timeZone, Locale("ru", "RU"))
        val dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        var currentWeek = calendar[Calendar.WEEK_OF_YEAR]
        // Sunday is counted with the following week; for example, a Sunday that the calendar puts
        // in week 10 becomes 11.
        if (dayOfWeek == Calendar.SUNDAY) {
            currentWeek++
        }
        val year = calendar[Calendar.YEAR]
        // This mutates the calendar, so dayOfWeek and WEEK_OF_YEAR have to be read before this
        // line.
        calendar.set(year, Calendar.FEBRUARY, 1, 12, 0)
        val firstDayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        if (firstDayOfWeek == Calendar.SUNDAY) {
            currentWeek--
        }
        if (location != null && dayOfWeek == Calendar.SATURDAY) {
            // tzais is nightfall for the location and can be null when the library cannot compute
            // it, in which case the week stays unchanged.
            val sunset = ZmanimCalendar(location.toGeoLocation()).tzais
            if (sunset != null && System.currentTimeMillis() - sunset.time >= 0) {
                currentWeek++
            }
        }
        // Clamped so that the Sunday/February adjustments never yield a negative week.
        return max(0, currentWeek)
    }

    /**
     * Runs after the properties above are initialised, and it needs currentWeekSubject and
     * issueArticlesSynced to exist, so it must stay below their declarations.
     */
    init {
        // combineLatest waits for both sources; startWith supplies an initial Torah id so the
        // first query runs at once, and later it re-runs on each week change or Torah sync.
        Observable.combineLatest(
                currentWeekSubject
                        .map { week -> ArticleService.LocalQuery(saturdays = intArrayOf(week)) },
                issueArticlesSynced.startWith(Issue.TORAH_ID)
                        .filter({ it == Issue.TORAH_ID }),
                { localQuery, synced -> localQuery })
                .flatMap { queryLocal(it).onErrorResumeNext(Observable.empty<QueryResult<Article>>()) }
                .map { it.items }
                .subscribe(currentTorahArticles)
    }

    fun syncTorah() = syncArticles(Issue.TORAH_ID)

    fun syncAuthors() = syncArticles(Issue.AUTHORS_ID)

    /**
     * Requests only the first page of 150 articles for the issue; everything after the request is
     * left to SyncArticlesResponseHandler.
     */
    private fun syncArticles(issueId: Long): Observable<Int> {
        val params = hashMapOf<String, Any>(
                "issue" to issueId,
                "page" to 1L,
                "items_per_page" to 150L)
        return session.get("articles", params, SyncArticlesResponseHandler(app, issueId))
    }

    fun saveLocalArticle(article: Article): Observable<Long> = Observable.just(article)
            .map {
                val values = ContentValues()
                ArticleDatabaseAdapter.bind(article, values)
                // CONFLICT_REPLACE overwrites an existing row with the same key; a result of -1
                // means the insert failed.
                val itemId = app.database.writableDatabase.insertWithOnConflict(
                        DatabaseContract.Articles.tableName,
                        null, values, SQLiteDatabase.CONFLICT_REPLACE)
                // Listeners are notified only when the write succeeded.
                if (itemId >= 0) {
                    localArticlesChanged.onNext(Unit)
                }
                itemId
            }
            .subscribeOn(Schedulers.io())

    fun queryIssues(page: PageQuery): Observable<QueryResult<Issue>> {
        val params = page.toParams()
        return session.get("issues", params, QueryResultParser<Issue>(IssueParser()))
    }

    /**
     * Holiday sections come from YearHolidays, author sections from local author articles,
     * bookmarks get an empty list, and any other id is fetched remotely; results for a non-null id
     * are cached.
     */
    fun querySections(issueId: Long?, page: PageQuery): Observable<QueryResult<Section>> {
        if (issueId != null) {
            val sections = sectionsCache[issueId]
            // An empty cached list counts as a miss, so that issue is fetched again. A hit returns
            // the stored list whatever page is asked for.
            if (!sections.isNullOrEmpty()) {
                Log.d(javaClass.simpleName, "Sections cache hit (issueId = $issueId)")
                return Observable.just(QueryResult(sections))
            }
        }
        var query = when (issueId) {
            Issue.BOOKMARKS_ID -> Observable.just(QueryResult<Section>(emptyList()))

            Issue.HOLIDAYS_ID -> {
                val sections = YearHolidays.articleSections.map { key ->
                    val sectionId = YearHolidays.getSectionId(key)
                    val title = app.getString(YearHolidays.getTitleResId(key, false))
                    Section(sectionId, title)
                }
                Observable.just(QueryResult(sections))
            }

            Issue.AUTHORS_ID -> {
                val url = app.getString(R.string.config_host)
                queryLocal(ArticleService.LocalQuery(issueIds = longArrayOf(Issue.AUTHORS_ID)))
                        .map {
                            val sections = it.items.map {
                                // Each author article becomes a section: its own section id (or 0
                                // when absent), its title, a placeholder image and a page URL
                                // built from the article id.
                                val sectionId = it.section?.id ?: 0L
                                Section(sectionId, it.title, R.drawable.placeholder_author,
                                        "http://$url?tpl=40&author=${it.id}")
                            }
                            QueryResult<Section>(sections)
                        }
            }

            else -> {
                val params = hashMapOf<String, Any>().apply {
                    putAll(page.toParams())
                    if (issueId != null) {
                        put("issue", issueId)
                    }
                }
                session.get("sections", params, QueryResultParser<Section>(SectionParser()))
            }
        }
        // The cache write is attached per emission, so a result is stored only once a subscriber
        // actually receives it.
        if (issueId != null) {
            query = query.doOnNext {
                sectionsCache[issueId] = it.items
                Log.d(javaClass.simpleName, "Cached sections query response (issueId = $issueId)")
            }
        }
        return query
    }

    fun queryMostRead(): Observable<QueryResult<Article>> {
        val params = mapOf<String, Any>(
                "tpl" to 35
        )
        return session.get("alt", params,
                AltArticleQueryResultParser(true, legacyImageHost, this))
    }

    /**
     * page is zero-based here: page 2 with 20 items per page sends an offset of 40.
     */
    fun queryMain(page: Int, itemsPerPage: Int): Observable<QueryResult<Article>> {
        val params = mapOf<String, Any>(
                "tpl" to 29,
                "ls-art0" to page * itemsPerPage,
                "items_per_page" to itemsPerPage
        )
        return session.get("alt", params,
                AltArticleQueryResultParser(true, legacyImageHost, this))
    }

    fun queryList(listId: Int): Observable<QueryResult<Article>> {
        return session.get("articles-lists/$listId/articles", null,
                ArticleQueryResultParser(true, legacyImageHost, this))
    }

    fun queryByTopic(topicId: Long, page: PageQuery, language: String = "ru"): Observable<QueryResult<Article>> {
        val params = page.toParams()
        return session.get("topics/$topicId/$language/articles", params,
                ArticleQueryResultParser(true, legacyImageHost, this))
    }

    /**
     * Torah and bookmarks are read from the local table, holidays and authors go through template
     * queries, and any other issue is fetched remotely, newest first.
     */
    fun queryByIssue(issueId: Long, sectionId: Long?, page: PageQuery): Observable<QueryResult<Article>> {
        return if (issueId == Issue.TORAH_ID || issueId == Issue.BOOKMARKS_ID) {
            // Pages are one-based: page 3 with count 20 gives offset 40. Bookmarks filter only on
            // the bookmarked flag and ignore sectionId.
            queryLocal(ArticleService.LocalQuery(
                    issueIds = if (issueId == Issue.TORAH_ID) longArrayOf(issueId) else null,
                    bookmarked = if (issueId == Issue.BOOKMARKS_ID) true else null,
                    sectionIds = if (issueId != Issue.BOOKMARKS_ID && sectionId != null) longArrayOf(sectionId) else null,
                    offset = (page.page - 1) * page.count, count = page.count))
        } else if (issueId == Issue.HOLIDAYS_ID) {
            // A holiday section id is shifted down by 9000 to get the topic id; with no section,
            // all holiday articles are requested.
            queryHolidayArticles(sectionId?.let { it - 9000 }, page)
        } else if (issueId == Issue.AUTHORS_ID && sectionId != null) {
            queryAuthorArticles(sectionId, page)
        } else if (issueId == Issue.AUTHORS_ID && sectionId == null) {
            // The author list without a chosen author has no articles to show.
            Observable.just(QueryResult(emptyList()))
        } else {
            val params = hashMapOf<String, Any>(
                    "sort[published]" to "desc",
                    "issue" to issueId
            ).apply {
                putAll(page.toParams())
                if (sectionId != null) {
                    put("section", sectionId)
                }
            }
            session.get("articles", params,
                    ArticleQueryResultParser(true, legacyImageHost, this))
        }
    }

    /**
     * sectionId is sent as the author parameter; the first page gets the author's own local
     * article placed in front of the remote results.
     */
    private fun queryAuthorArticles(
            sectionId: Long,
            page: PageQuery
    ): Observable<QueryResult<Article>> {
        val itemsPerPage = page.count
        val itemOffset = (page.page - 1) * itemsPerPage
        val params = hashMapOf<String, Any>(
                "tpl" to 39,
                "author" to sectionId,
                "ls-art0" to itemOffset,
                "items_per_page" to itemsPerPage
        )
        var query = session.get("alt", params,
                AltArticleQueryResultParser(true, legacyImageHost, this))
        // Only the first page is prepended to, so the author entry appears once across pages.
        if (itemOffset == 0) {
            query = query.flatMap { queryResult ->
                queryLocal(LocalQuery(issueIds = longArrayOf(Issue.AUTHORS_ID), sectionIds = longArrayOf(sectionId)))
                        .map {
                            val author = it.items.firstOrNull()
                            if (author != null) {
                                val items = listOf(author) + queryResult.items
                                queryResult.copy(items = items)
                            } else {
                                queryResult
                            }
                        }
            }
        }
        return query
    }

    private fun queryHolidayArticles(topicId: Long?, page: PageQuery): Observable<QueryResult<Article>> {
        val itemsPerPage = page.count
        val itemOffset = (page.page - 1) * itemsPerPage
        val params = hashMapOf<String, Any>(
                "tpl" to 38,
                "ls-art0" to itemOffset,
                "items_per_page" to itemsPerPage
        )
        // Without a topic id, no tpid parameter is sent at all.
        if (topicId != null) {
            params["tpid"] = topicId
        }
        return session.get("alt", params,
                AltArticleQueryResultParser(true, legacyImageHost, this))
    }

    fun querySearch(query: String, pageQuery: PageQuery): Observable<QueryResult<Article>> {
        // A blank query returns an empty result without any network call.
        if (query.isBlank()) {
            return Observable.just(QueryResult(emptyList()))
        }
        val itemsPerPage = pageQuery.count
        val itemOffset = (pageQuery.page - 1) * itemsPerPage
        val params = hashMapOf<String, Any>(
                "q" to query,
                "request" to "app",
                "start" to itemOffset,
                "items_per_page" to itemsPerPage)
        // Keys from pageQuery.toParams() are added last, so they replace any entries above that
        // have the same name.
        params.putAll(pageQuery.toParams())

        return session.get("articles/search", params,
                AltArticleQueryResultParser(true, legacyImageHost, this))
    }

    /**
     * Prefers the stored copy and falls back to the API only when no local row has this id; either
     * way, author links are filled in afterwards.
     */
    fun queryArticle(id: Long): Observable<Article> {
        return queryLocal(ArticleService.LocalQuery(ids = longArrayOf(id)))
                .flatMap {
                    val localArticle = it.items.firstOrNull()
                    if (localArticle != null) {
                        Observable.just(localArticle)
                    } else {
                        session.get("articles/$id", null,
                                ArticleParser(false, legacyImageHost))
                    }
                }
                .flatMap { injectArticleAuthors(it) }
    }

    fun injectArticleAuthors(article: Article): Observable<Article> =
            injectArticlesAuthors(listOf(article)).map { it.first() }

    /**
     * Collects the names of authors not yet linked to an article into a set (duplicates dropped),
     * looks up local author articles with those titles, and links each match in place. On error
     * the articles are returned unchanged.
     */
    private fun injectArticlesAuthors(articles: List<Article>) =
            queryLocal(LocalQuery(issueIds = longArrayOf(Issue.AUTHORS_ID), titles = articles.fold(hashSetOf<String>(), {
                acc, item -> item.authors.filter { it.article == null }.mapTo(acc) { it.name }
            }).toTypedArray()))
            .map {
                // If two author articles share a title, associateBy keeps the last one.
                val localAuthorsMap = it.items.associateBy { it.title }
                articles.forEach { article ->
                    article.authors.forEach {
                        localAuthorsMap[it.name]?.let { author ->
                            it.article = author
                            // Column articles take their renditions from the matched author
                            // article.
                            if (article.type == Article.Type.Column) {
                                article.renditions = author.renditions
                            }
                        }
                    }
                }
                articles
            }
            .onErrorResumeNext(Observable.just(articles))

    /**
     * Runs synchronously on the caller's thread; with no filters set, it selects the whole table.
     */
    fun queryLocalImmediate(query: LocalQuery): List<Article> {
        val tableName = DatabaseContract.Articles.tableName
        with(DatabaseContract.Articles) {
            val expressions = ArrayList<String>()
            query.ids?.apply {
                expressions.add("${id.name} IN (${joinToString(",")})")
            }
            query.issueIds?.apply {
                expressions.add("${issueId.name} IN (${joinToString(",")})")
            }
            if (query.sectionIds != null) {
                expressions.add("${sectionId.name} IN (${query.sectionIds.joinToString(",")})")
            }
            if (query.saturdays != null) {
                expressions.add("${saturdayNumber.name} IN (${query.saturdays.joinToString(",")})")
            }
            if (query.bookmarked != null) {
                // SQLite stores booleans as integers, so true matches any non-zero value.
                expressions.add(bookmarked.name + if (query.bookmarked) "!=0" else "==0")
            }
            if (query.titles != null) {
                // Titles are free text, so each one is quoted with sqlEscapeString; the numeric id
                // lists are joined without quoting.
                expressions.add(title.name + " IN (" + query.titles.joinToString(",") { DatabaseUtils.sqlEscapeString(it) } + ")" )
            }
            val sqlBuilder = StringBuilder("SELECT * FROM $tableName")
            if (!expressions.isEmpty()) {
                sqlBuilder.append(" WHERE ").append(expressions.joinToString(" AND "))
            }
            // A lookup by ids ignores paging; otherwise a non-zero count adds LIMIT count OFFSET
            // offset.
            if (query.ids == null && query.count != 0) {
                sqlBuilder.append(" LIMIT ${query.count} OFFSET ${query.offset}")
            }
            // use closes the cursor once ArticleDatabaseAdapter.parse has read it.
            return app.database.readableDatabase.rawQuery(sqlBuilder.toString(), null)
                    .use(ArticleDatabaseAdapter::parse)
        }
    }

    /**
     * The database read happens on the IO scheduler, and only when the Observable is subscribed.
     */
    fun queryLocal(q: LocalQuery): Observable<QueryResult<Article>> {
        return Observable.just(q)
                .map { query ->
                    val items = queryLocalImmediate(query)
                    QueryResult<Article>(items)
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Emits (key, count) pairs as each source answers, in no fixed order. A failing source is
     * dropped instead of failing the whole stream.
     */
    fun queryCounters(url: String, legacyUrl: String?): Observable<Pair<String, Int>> {
        val vk = queryVKShares(url).onErrorResumeNext(Observable.empty<Pair<String, Int>>())
        var fb = queryFaceBookShares(url, false).onErrorResumeNext(Observable.empty<Pair<String, Int>>())
        if (legacyUrl != null) {
            fb = Observable.merge(fb,
                    queryFaceBookShares(legacyUrl, true).onErrorResumeNext(Observable.empty<Pair<String, Int>>()))
        }
        return Observable.merge(fb, vk)
    }

    private fun queryFaceBookShares(url: String, isLegacy: Boolean): Observable<Pair<String, Int>> {
        val request = Request.Builder()
                .get()
                .url("${app.getString(R.string.config_facebook_graph_url)}?fields=share&id=${Uri.encode(url)}")
                .build()
        // Each response becomes two pairs, shares and comments, keyed as legacy or modern; flatMap
        // emits them one at a time.
        return session.httpClient.rxCall(request, object : JsonParser<List<Pair<String, Int>>> {
            override fun parse(json: JsonReader): List<Pair<String, Int>> =
                    with(json) {
                        beginObject()
                        var commentCount = 0
                        var shareCount = 0
                        while (hasNext()) {
                            val name = nextName()
                            // Only comment_count and share_count inside "share" are read; every
                            // other field is skipped, and a missing count stays 0.
                            if (name == "share") {
                                beginObject()
                                while (hasNext()) {
                                    val shareName = nextName()
                                    if (shareName == "comment_count") {
                                        commentCount = nextInt()
                                    } else if (shareName == "share_count") {
                                        shareCount = nextInt()
                                    } else {
                                        json.skipValue()
                                    }
                                }
                                endObject()
                            } else {
                                json.skipValue()
                            }
                        }
                        endObject()
                        val commentType = if (isLegacy) "fb_legacy_comments" else "fb_modern_comments"
                        listOf(
                                Pair(if (isLegacy) "fb_legacy" else "fb_modern", shareCount),
                                Pair(commentType, commentCount))
                    }
        }, null).flatMap { it.toObservable() }
    }

    private fun queryVKShares(url: String): Observable<Pair<String, Int>> {
        val request = Request.Builder()
                .get()
                .url("${app.getString(R.string.config_vk_share_url)}?act=count&url=${Uri.encode(url)}")
                .build()
        // A null response yields 0.
        return session.httpClient.rxCall(request, null).map {
            it?.body()?.use {
                // Keeps the digits of the last comma-separated piece: a body "a,b,12)" gives 12.
                // With no digits, toInt throws, and queryCounters then drops the VK result.
                it.string().split(',').last().filter { it.isDigit() }.toInt()
            } ?: 0
        }.map { Pair("vk", it) }
    }

}
