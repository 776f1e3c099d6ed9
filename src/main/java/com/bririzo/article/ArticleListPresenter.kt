/*
 * Drives an article list fragment for one issue by combining two data sources. A pager loads
 * articles by issue and optional section a page at a time, while a separate subscription loads the
 * section tabs. Both end in updateView, which builds the adapter items only while a view is
 * attached. requestReload refreshes in place, whereas requestReset discards loaded pages; for the
 * bookmarks issue, local article changes trigger a debounced reload. destroy must be called to
 * drop the presenter's subscriptions.
 */
package com.bririzo.article

import com.bririzo.R
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.network.PageQuery
import com.bririzo.network.QueryResult
import com.bririzo.util.Pager
import com.bririzo.view.recycler.LoadingItem
import com.bririzo.view.recycler.SelectorItem
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * A sectionId of zero or below means no section filter, since buildQueryObservable then passes
 * null.
 */
class ArticleListPresenter(
    val app: MainApplication,
    val issueId: Long,
    sectionId: Long = -1,
    val pageSize: Int = 21
) : Presenter<ArticlesListFragment> {

    private val pager: ArticlesPager
    /**
     * The setter reloads only on a real change, so assigning the current id does nothing; the
     * constructor initializer does not run the setter.
     */
    var sectionId: Long = sectionId
        set(value) {
            if (value != field) {
                field = value
                requestReload()
            }
        }

    /**
     * Attaching a view pushes the current state at once; setting null only detaches.
     */
    override var view: ArticlesListFragment? = null
        set(value) {
            field = value
            if (value != null)
                updateView()
        }

    private var changesSubscription: Subscription? = null
    private var sectionsSubscription: Subscription? = null
    private var sectionsItems: List<Section>? = null
    private var sectionsError: Throwable? = null

    private var featureFirst = false

    /**
     * pager must be assigned before requestReset, which uses it. The debounce turns a burst of
     * local changes within one second into a single reload, delivered on the main thread.
     */
    init {
        pager = ArticlesPager(app.articles)
        requestReset()
        if (issueId == Issue.BOOKMARKS_ID) {
            changesSubscription = app.articles.localArticlesChanged
                    .debounce(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { requestReload() }
        }
    }

    override fun destroy() {
        changesSubscription?.unsubscribe()
        sectionsSubscription?.unsubscribe()
    }

    /**
     * Refreshes sections and reloads the pages already loaded without clearing them, so the list
     * keeps its length.
     */
    override fun requestReload() {
        querySections()
        pager.reloadAllPages()
    }

    /**
     * Drops all pages, starts again from page 0 and clears section state, so tabs stay hidden
     * until new sections arrive.
     */
    fun requestReset() {
        pager.clear()
        pager.getPage(0).load(true)
        sectionsError = null
        sectionsItems = null
        querySections()
    }


    /**
     * The next page index equals the number of pages held, e.g. with pages 0 and 1 present it
     * requests page 2.
     */
    fun requestNextPage() {
        pager.getPage(pager.pages.size).load(true)
    }

    /**
     * True only if the last page finished without error and returned items; an empty last page
     * marks the end of the list, and no pages gives false.
     */
    fun readyToLoadNextPage(): Boolean {
        val lastPage = pager.pages.lastOrNull()
        return lastPage != null &&
                !lastPage.loading &&
                lastPage.error == null &&
                (lastPage.result?.items?.isNotEmpty() ?: false)
    }

    /**
     * An inner class, so each query reads the presenter's current issueId, sectionId and pageSize.
     */
    private inner class ArticlesPager(val articles: ArticleService) : Pager<QueryResult<Article>, List<Any>>() {

        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> {
            // Pager pages count from 0 and PageQuery from 1, e.g. page 0 becomes PageQuery(1, 21)
            // with the default size.
            val sectionId = if (sectionId > 0) sectionId else null
            return articles.queryByIssue(issueId, sectionId, PageQuery(page + 1, pageSize))
        }

        /**
         * Flattens pages in order: a page with a result contributes its items, a loading page a
         * LoadingItem, and a failed page its Throwable as an item. A result wins over the loading
         * and error states.
         */
        override fun onMapPagesToResult(pages: List<Pager<QueryResult<Article>, List<Any>>.Page>): List<Any> {
            val itemList = this@ArticleListPresenter.pager.pages.map { p ->
                when {
                    p.result != null -> p.result!!.items
                    p.loading -> listOf(LoadingItem())
                    p.error != null -> listOf(p.error!!)
                    else -> emptyList<Any>()
                }
            }
            return itemList.flatten().also { list ->
                val first = list.firstOrNull()
                if (first is Article && featureFirst) {
                    first.featured = true
                }
            }
        }

        /**
         * Every change in the pager's result is pushed to the view.
         */
        override fun onResultChanged() {
            super.onResultChanged()
            updateView()
        }

    }

    /**
     * The earlier request is cancelled first, so a slow older response cannot overwrite newer
     * tabs. Up to 100 sections are requested in one page.
     */
    private fun querySections() {
        sectionsSubscription?.unsubscribe()
        sectionsSubscription = app.articles.querySections(issueId, PageQuery(1, 100))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<QueryResult<Section>> {
                    override fun onNext(t: QueryResult<Section>) {
                        // Except for the authors issue, a synthetic section with id -1 is put
                        // first; it matches the all-sections value that turns off filtering.
                        val items = when {
                            issueId == Issue.AUTHORS_ID -> t.items
                            else -> listOf(Section(-1, "Все")) + t.items
                        }
                        refineSections(items)
                        sectionsItems = items
                        updateView()
                    }

                    override fun onCompleted() = Unit

                    // On error the previous sectionsItems are kept.
                    override fun onError(e: Throwable) {
                        sectionsError = e
                        updateView()
                    }
                })
    }

    /**
     * Sets each section's icon; it is 0 where no drawable is mapped.
     */
    private fun refineSections(sectionsItems: List<Section>) {
        for (section in sectionsItems) {
            section.iconResId = getSectionIconResId(issueId, section.id)
        }
    }

    private fun updateView() {
        val view = this.view ?: return

        val tabs = sectionsItems
        val articles = pager.result ?: emptyList()

        // The refresh indicator is stopped only once no page is loading.
        if (!pager.loading) {
            view.notifyFinishRefreshing()
        }

        // The selector appears only with more than two tabs, e.g. the synthetic entry plus two
        // sections gives 3 and shows it, while one real section gives 2 and shows articles only.
        // The current sectionId marks the selected tab.
        view.adapterItems = when {
            tabs != null && tabs.size > 2 -> listOf(SelectorItem(-1001L, tabs, sectionId)) + articles
            else -> articles
        }
    }

    /**
     * Maps an issue and section id to a drawable, with -1 as the all-sections entry. Unknown
     * issues or sections give 0, and several holiday sections share the all-holidays icon.
     */
    private fun getSectionIconResId(issueId: Long, sectionId: Long): Int {
        return when (issueId) {
            Issue.TORAH_ID -> when (sectionId) {
                -1L -> R.drawable.ic_torah_all
                61L -> R.drawable.ic_torah_bereshit
                62L -> R.drawable.ic_torah_shmot
                63L -> R.drawable.ic_torah_vaikra
                64L -> R.drawable.ic_torah_bemidbar
                65L -> R.drawable.ic_torah_dvarim
                else -> 0
            }
            Issue.FOOD_ID -> when (sectionId) {
                -1L -> R.drawable.ic_food_all
                720L -> R.drawable.ic_food_appetizer
                730L -> R.drawable.ic_food_soup
                740L -> R.drawable.ic_food_fish
                750L -> R.drawable.ic_food_bird
                760L -> R.drawable.ic_food_meat
                770L -> R.drawable.ic_food_side_dish
                780L -> R.drawable.ic_food_hala
                790L -> R.drawable.ic_food_dessert
                795L -> R.drawable.ic_food_drinks
                else -> 0
            }
            Issue.HOLIDAYS_ID -> when (sectionId) {
                -1L -> R.drawable.ic_holiday_all
                9012L -> R.drawable.ic_holiday_rosh_a_shana
                9014L -> R.drawable.ic_holiday_yom_kippur
                9015L -> R.drawable.ic_holiday_sukkot
                9018L -> R.drawable.ic_holiday_simchat_torah
                9019L -> R.drawable.ic_holiday_chanukah
                9020L -> R.drawable.ic_holiday_tu_bi_shevat
                9021L -> R.drawable.ic_holiday_purim
                9023L -> R.drawable.ic_holiday_pesach
                9024L -> R.drawable.ic_holiday_shavuot
                9025L -> R.drawable.ic_holiday_ninth_ava
                9026L,
                9027L,
                9028L,
                9029L,
                9030L,
                9031L,
                9022L -> R.drawable.ic_holiday_all
                else -> 0
            }
            else -> 0
        }
    }

}
