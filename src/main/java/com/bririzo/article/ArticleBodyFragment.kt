package com.bririzo.article

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.article.view.CustomWebView
import com.bririzo.network.QueryResult
import com.bririzo.view.ThreeStateLayout
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * One page of ScrollArticleActivity: the article of articleId, drawn by ArticleHtmlBuilder into a
 * CustomWebView. The activity declares two of these in its layout and moves article ids between
 * them; each page reports its loading and scrolling back to the activity.
 */
class ArticleBodyFragment : Fragment(), CustomWebView.Listener {

    lateinit var stateLayout: ThreeStateLayout
    lateinit var webView: CustomWebView

    /**
     * Assigning a new id drops the shown article and loads the article, the most read list and
     * the share counters anew. The same id again does nothing.
     */
    var articleId: Long = -1
        set(value) {
            if (value == field) return
            field = value
            requestReload()
        }
    var article: Article? = null
        private set
    private var mostRead: List<Article> = emptyList()
    private val counters = HashMap<String, Int>()
    private var articleError: Throwable? = null

    private var articleSubscription: Subscription? = null
    private var countersSubscription: Subscription? = null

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
        // Page script calls these methods through the object named "app", off the main thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun share(type: String) {
                when (type) {
                    "fb" -> shareFacebook()
                    "tw" -> shareTwitter()
                    "vk" -> shareVkontakte()
                }
            }

            @JavascriptInterface
            fun author(sectionId: String) {
                val id = sectionId.toLong()
                // Non-positive section ids are ignored.
                if (id <= 0) return
                val intent = Intent(requireContext(), SpecialActivity::class.java)
                intent.putExtra("type", SpecialFragment.CONTENT_AUTHORS)
                intent.putExtra("section", id)
                startActivity(intent)
            }

            @JavascriptInterface
            fun slideshow(slideshowId: String) {
                val id = slideshowId.toLong()
                val slideshow = article?.slideshows?.firstOrNull { it.id == id } ?: return
                val intent = Intent(requireContext(), FullScreenImageGalleryActivity::class.java)
                intent.putStringArrayListExtra(FullScreenImageGalleryActivity.KEY_IMAGES, ArrayList(slideshow.items.map { it.imageUrl }))
                startActivity(intent)
            }

            @JavascriptInterface
            fun comments() {
                article?.commentsUrl?.let {
                    val intent = Intent(requireContext(), CommentsActivity::class.java)
                    intent.data = Uri.parse(it)
                    startActivity(intent)
                }
            }

            @JavascriptInterface
            fun mostReadClick(id: String) {
                startActivity(ScrollArticleActivity.createIntent(requireContext(), id.toLong()))
            }

            @JavascriptInterface
            fun onTagClick(tag: String) {
                if (tag.isEmpty()) return
                val intent = Intent(requireContext(), SearchActivity::class.java)
                intent.putExtra(SearchActivity.EXTRA_TAG, tag)
                startActivity(intent)
            }
        }, "app")
        updateView()
    }

    override fun onDestroy() {
        super.onDestroy()
        articleSubscription?.unsubscribe()
        countersSubscription?.unsubscribe()
    }

    private fun requestReload() {
        articleSubscription?.unsubscribe()
        countersSubscription?.unsubscribe()
        article = null
        mostRead = emptyList()
        counters.clear()
        articleError = null
        scrollPart = -1
        articleHtml = null
        updateView()

        val articles = mainApp!!.articles
        // A most-read failure becomes an empty list, so only a failure of the article query
        // counts as an error.
        val mostReadQuery = articles.queryMostRead().onErrorResumeNext(Observable.just(QueryResult<Article>(emptyList())))
        articleSubscription = Observable.combineLatest(articles.queryArticle(articleId), mostReadQuery) { article, mostRead ->
            article to mostRead.items
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(
            { (article, mostRead) ->
                this.article = article
                this.mostRead = mostRead
                val url = article.url
                if (!url.isNullOrBlank()) {
                    requestReloadCounters(url, if (article.legacy) article.commentsUrl else null)
                }
                updateView()
                (activity as? ScrollArticleActivity)?.onArticleLoadSuccess(this, article)
            },
            { e ->
                articleError = e
                updateView()
                (activity as? ScrollArticleActivity)?.onArticleLoadError(this, e)
            }
        )
    }

    private fun requestReloadCounters(url: String, legacyUrl: String?) {
        countersSubscription?.unsubscribe()
        // A counter failure only leaves the counters out; the article stays shown.
        countersSubscription = mainApp!!.articles.queryCounters(url, legacyUrl).delay(2L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ counters[it.first] = it.second; updateViewCounters() }, { it.printStackTrace() })
    }

    /**
     * The Facebook counters of the modern and the legacy address are shown summed, as
     * ArticlePresenter does.
     */
    private fun mergedCounters(): Map<String, Int> {
        val merged = HashMap<String, Int>(counters)
        if (merged.isNotEmpty()) {
            merged["fb"] = (merged.remove("fb_modern") ?: 0) + (merged.remove("fb_legacy") ?: 0)
            merged["fb_comments"] = (merged.remove("fb_modern_comments") ?: 0) + (merged.remove("fb_legacy_comments") ?: 0)
        }
        return merged
    }

    private fun updateViewCounters() {
        // Counters reach a built page through script, one call each, so that a counter the page
        // has no place for does not stop the others.
        if (view == null || articleHtml.isNullOrBlank()) return
        mergedCounters().filterValues { it >= 0 }.forEach {
            webView.loadUrl("javascript:{setCounter(\"${it.key}\", \"${it.value}\");}")
        }
    }

    private fun updateView() {
        if (view == null) return
        val article = this.article
        if (articleError != null) {
            stateLayout.showError(articleError!!)
        } else if (article == null) {
            stateLayout.showLoading()
        } else {
            if (articleHtml.isNullOrBlank()) {
                val host = getString(R.string.config_host)
                articleHtml = ArticleHtmlBuilder(requireContext(),
                        article,
                        mostRead,
                        mergedCounters(),
                        contentFontScale,
                        resources.getBoolean(R.bool.wide_mode),
                        resources.getBoolean(R.bool.grid_mode),
                        "${getString(R.string.config_scheme)}://$host")
                        .build()
            }
            stateLayout.showContent()
        }
    }

    fun saveArticle() {
        val article = this.article ?: return
        mainApp!!.articles.saveLocalArticle(article).subscribe()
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
        (activity as? ScrollArticleActivity)?.pagerLayout?.onOverScrollFling(requireView(), -velocity.toInt())
    }

    fun share() {
        logAnalyticsShare("chooser")
        val articleLink = article?.url ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, articleLink)
        }
        startChooser(intent)
    }

    private fun shareFacebook() {
        logAnalyticsShare("facebook")
        val articleLink = article?.url ?: return
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, articleLink)
        }
        // The first default-category activity of a "com.facebook" package takes the link; without
        // one, or if it fails, the web sharer does.
        val info = requireContext().packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .map { it.activityInfo }
                .firstOrNull { it.applicationInfo.packageName.startsWith("com.facebook") }
        if (info != null) {
            intent.component = ComponentName(info.applicationInfo.packageName, info.name)
            try {
                startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }
        startChooser(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(articleLink))))
    }

    private fun shareTwitter() {
        logAnalyticsShare("twitter")
        val articleLink = article?.url ?: return
        startChooser(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=" + Uri.encode(articleLink))))
    }

    private fun shareVkontakte() {
        logAnalyticsShare("vkontakte")
        val articleLink = article?.url ?: return
        startChooser(Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/share.php?url=" + Uri.encode(articleLink))))
    }

    private fun startChooser(intent: Intent) {
        try {
            startActivity(Intent.createChooser(intent, null))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun logAnalyticsShare(method: String) {
        val article = this.article ?: return
        val bundle = Bundle().apply {
            putString("content_type", "article")
            putString("item_id", article.id.toString())
            putString("method", method)
        }
        analytics?.logEvent("share", bundle)
    }
}
