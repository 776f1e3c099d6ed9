/*
 * Loads one article together with the most-read list, pushes both into an attached View, then
 * fetches counters for the article's URL. requestReload runs at construction and combines the two
 * queries. Each article result calls requestReloadCounters, whose results are merged before they
 * reach the view. State is kept in the presenter, so a view attached at any time receives the
 * current article, error or loading state through the view setter. destroy ends every
 * subscription.
 */
package com.bririzo.article

import android.util.Log
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.network.QueryResult
import com.bririzo.view.ThreeStateLayout
import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Loading starts as soon as the object is built, before any view is attached.
 */
class ArticlePresenter(val app: MainApplication, val articleId: Long) : Presenter<ArticlePresenter.View> {

    /**
     * What the presenter fills: ArticleActivity and each page of ScrollArticleActivity.
     */
    interface View {
        var article: Article?
        var mostRead: List<Article>
        var counters: Map<String, Int>
        val stateLayout: ThreeStateLayout
        fun updateView()
    }

    var article: Article? = null
    var articleError: Throwable? = null
    override var view: View? = null
        /**
         * Assigning a view replays the current state into it. While the view is null, updates are
         * dropped.
         */
        set (value) {
            field = value
            updateView()
        }
    var mostRead: List<Article> = emptyList()
    val counters = HashMap<String, Int>()
    /**
     * Must stay above the init block. Kotlin runs initializers in source order, and requestReload
     * adds to this.
     */
    private val subscriptions = CompositeSubscription()

    init {
        requestReload()
    }

    fun saveArticle(article: Article) {
        // Fire-and-forget: a failed save is only logged.
        app.articles.saveLocalArticle(article).subscribe({}, { Log.w(javaClass.simpleName, "Failed to save article", it) })
    }

    override fun requestReload() {
        val articleQuery = app.articles.queryArticle(articleId)
        // A most-read failure becomes an empty list, so it cannot fail the combined stream and
        // hide the article.
        val mostReadQuery = app.articles.queryMostRead().onErrorResumeNext(Observable.just(QueryResult<Article>(emptyList())))

        // Emits once both queries have emitted, then again whenever either one emits, each time
        // with the latest pair.
        subscriptions.add(Observable.combineLatest(articleQuery, mostReadQuery) { article, mostRead ->
            article to mostRead.items
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Pair<Article, List<Article>>> {
            override fun onCompleted() {
            }

            // An article error ends this stream. Only another requestReload brings the article
            // back.
            override fun onError(e: Throwable) {
                articleError = e
                updateView()
            }

            override fun onNext(t: Pair<Article, List<Article>>) {
                val (article, mostRead) = t
                articleError = null
                this@ArticlePresenter.article = article
                this@ArticlePresenter.mostRead = mostRead
                val url = article.url
                if (!url.isNullOrBlank()) {
                    // Every article emission starts another counters request. The legacy comments
                    // URL is sent only for legacy articles.
                    requestReloadCounters(url, if (article.legacy) article.commentsUrl else null)
                }
                updateView()
            }
        }))
    }

    fun requestReloadCounters(url: String, legacyUrl: String?) {
        // Results arrive 2 seconds late on the main thread, and each pair overwrites the counter
        // with the same key.
        subscriptions.add(app.articles.queryCounters(url, legacyUrl).delay(2L, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Pair<String, Int>> {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                // A counter failure leaves the article shown with the counters it has.
                Log.w(javaClass.simpleName, "Failed to get counters", e)
            }

            override fun onNext(t: Pair<String, Int>) {
                Log.i(javaClass.simpleName, "Got counter $t")
                counters[t.first] = t.second
                updateViewCounters()
            }
        }))
    }

    private fun updateViewCounters() {
        // Works on a copy so the raw modern and legacy keys stay in counters for later merges. For
        // example, fb_modern 3 and fb_legacy 2 give fb 5. Once any counter exists, fb and
        // fb_comments are always set, as 0 when their parts are missing.
        val countersMerged = HashMap<String, Int>(counters)
        if (!countersMerged.isEmpty()) {
            val fb_modern = countersMerged["fb_modern"] ?: 0
            val fb_legacy = countersMerged["fb_legacy"] ?: 0
            countersMerged["fb"] = fb_modern + fb_legacy
            val fbcomm_modern = countersMerged["fb_modern_comments"] ?: 0
            val fbcomm_legacy = countersMerged["fb_legacy_comments"] ?: 0
            countersMerged["fb_comments"] = fbcomm_modern + fbcomm_legacy
            countersMerged.remove("fb_modern")
            countersMerged.remove("fb_legacy")
            countersMerged.remove("fb_modern_comments")
            countersMerged.remove("fb_legacy_comments")
        }

        view?.counters = countersMerged
    }

    private fun updateView() {
        val view = view ?: return
        updateViewCounters()
        // An article that arrives later clears articleError.
        if (articleError != null) {
            // An error takes priority over a loaded article. The loading state shows only when
            // there is neither.
            view.stateLayout.showError(articleError!!)
        } else {
            article?.let {
                view.article = it
                view.mostRead = mostRead
                view.updateView()
                view.stateLayout.showContent()
            } ?: apply {
                view.stateLayout.showLoading()
            }
        }
    }

    override fun destroy() {
        // After this, a CompositeSubscription unsubscribes anything added to it, so a later reload
        // delivers nothing.
        subscriptions.unsubscribe()
    }
}
