package com.bririzo.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.view.CustomWebView
import com.bririzo.view.ThreeStateLayout

/**
 * One page of ScrollArticleActivity: the article of articleId, loaded by an ArticlePresenter as
 * for ArticleActivity and drawn by ArticleHtmlBuilder into a CustomWebView. The activity declares
 * two of these in its layout and moves article ids between them; each page reports its loading
 * and scrolling back to the activity.
 */
class ArticleBodyFragment : Fragment(), CustomWebView.Listener, ArticlePresenter.View {

    override lateinit var stateLayout: ThreeStateLayout
    lateinit var webView: CustomWebView
    private var presenter: ArticlePresenter? = null
    /** The page script's "app" and the share actions, as ArticleActivity has them; most read opens in the reader. */
    private val bridge by lazy { ArticleActivity.Bridge(requireActivity(), this, ScrollArticleActivity::class.java) }

    /**
     * Assigning a new id drops the shown article and its presenter and has a new presenter load
     * the article, the most read list and the share counters. The same id again does nothing.
     */
    var articleId: Long = -1
        set(value) {
            if (value == field) return
            field = value
            presenter?.view = null
            presenter?.destroy()
            article = null
            scrollPart = -1
            articleHtml = null
            presenter = ArticlePresenter(mainApp!!, value)
            if (isResumed) presenter?.view = this
        }
    override var article: Article? = null
    override var mostRead: List<Article> = emptyList()
    override var counters: Map<String, Int> = emptyMap()
        set(value) {
            field = value
            // Counters reach a built page through script, one call each, so that a counter the
            // page has no place for does not stop the others.
            if (articleHtml.isNullOrBlank()) return
            value.filterValues { it >= 0 }.forEach {
                webView.loadUrl("javascript:{setCounter(\"${it.key}\", \"${it.value}\");}")
            }
        }

    /**
     * Part of the page the web view is scrolled to: 0 top, 1 middle, 2 bottom; -1 before any
     * scroll.
     */
    private var scrollPart = -1

    private var articleHtml: String? = null
        set(value) {
            // Null clears the stored HTML without touching the WebView, as in ArticleActivity.
            if (value == null || value == field) {
                field = value
                return
            }
            field = value
            webView.loadDataWithBaseURL("file:///android_asset/", value, "text/html", Charsets.UTF_8.name(), null)
        }

    var contentFontScale: Float = 1.0f
        set(value) {
            field = value
            // Before HTML exists the scale is applied when the page is built.
            if (articleHtml != null) {
                webView.loadUrl("javascript:{setContentFontSize('${value}em');}")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentFontScale = mainApp!!.settings.articleContentFontScale
        // The activity assigns an id only on a fresh start; after recreation each page loads the
        // article it had.
        savedInstanceState?.let { articleId = it.getLong(ArticleActivity.EXTRA_ARTICLE_ID, -1) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(ArticleActivity.EXTRA_ARTICLE_ID, articleId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_article_body, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stateLayout = view.findViewById(R.id.three_state)
        webView = view.findViewById(R.id.web_view)
        webView.listener = this
        webView.settings.javaScriptEnabled = true
        // Page script calls the bridge's methods through the object named "app", off the main thread.
        webView.addJavascriptInterface(bridge, "app")
    }

    override fun onResume() {
        super.onResume()
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destroy()
    }

    /**
     * Called by the presenter once the article is there; the page is built only once per article.
     */
    override fun updateView() {
        val article = this.article ?: return
        if (articleHtml.isNullOrBlank()) {
            val host = getString(R.string.config_host)
            articleHtml = ArticleHtmlBuilder(requireContext(),
                    article,
                    mostRead,
                    counters,
                    contentFontScale,
                    resources.getBoolean(R.bool.wide_mode),
                    resources.getBoolean(R.bool.grid_mode),
                    "${getString(R.string.config_scheme)}://$host")
                    .build()
            (activity as? ScrollArticleActivity)?.onArticleLoadSuccess(this, article)
        }
    }

    fun saveArticle() {
        article?.let { presenter?.saveArticle(it) }
    }

    fun scrollToTop() {
        webView.scrollToTop()
    }

    fun scrollToBottom() {
        webView.scrollToBottom()
    }

    override fun onScrollChanged(view: CustomWebView, position: Int, oldPosition: Int, range: Int) {
        val part = when {
            position <= 0 -> 0
            position + view.height >= range -> 2
            else -> 1
        }
        if (part == scrollPart) return
        scrollPart = part
        (activity as? ScrollArticleActivity)?.onScrollPartChanged(this, part)
    }

    override fun onOverScrollClamped(view: CustomWebView, velocity: Float) {
        // The web view measures scrolling down the content as positive; the pager takes a
        // negative velocity as a move to the next page.
        (activity as? ScrollArticleActivity)?.pagerLayout?.onOverScrollFling(requireView(), (-velocity).toInt())
    }

    fun share() {
        bridge.share()
    }
}
