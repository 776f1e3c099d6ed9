/*
 * Shows one article as HTML in a WebView, with toolbar buttons for font size, bookmarking and
 * sharing, and a JavaScript bridge that lets the page open authors, slideshows, comments, tags and
 * other articles. ArticlePresenter fills article, mostRead and counters through the View interface
 * and then calls updateView, which builds the HTML once; later counter and font changes reach the
 * page as JavaScript calls instead of a reload. The presenter is attached in onResume and detached
 * in onPause, and it is parked in GlobalCache across recreation, so it is destroyed only when no
 * saved state is pending. A read event is logged after ten uninterrupted seconds on an article, at
 * most once per article id per process.
 */
package com.bririzo.article

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.etiennelawlor.imagegallery.library.activities.FullScreenImageGalleryActivity
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.extension.visible
import com.bririzo.util.ActivityUtil
import com.bririzo.util.GlobalCache
import com.bririzo.view.AppToolbarView
import com.bririzo.view.ThreeStateLayout

class ArticleActivity : AppCompatActivity(), AppToolbarView.OnButtonClickListener, View.OnClickListener, ArticlePresenter.View {

    lateinit var toolbarView: AppToolbarView
    override lateinit var stateLayout: ThreeStateLayout
    lateinit var webView: WebView

    var presenter: ArticlePresenter? = null
    private val bridge = Bridge(this, this, ArticleActivity::class.java)
    override var article: Article? = null
    override var mostRead: List<Article> = emptyList()
    /**
     * Only stored until the page exists, since updateView hands counters to the HTML builder.
     * After that, each non-negative entry becomes one setCounter call, e.g. {"views": 12, "likes":
     * -1} runs only setCounter("views", "12"); an empty or all-negative map sends nothing.
     */
    override var counters: Map<String, Int> = emptyMap()
        set(value) {
            field = value
            if (articleHtml.isNullOrBlank()) return

            val filteredValue = value.filterValues { it >= 0 }

            val buffer = filteredValue.map { "setCounter(\"${it.key}\", \"${it.value}\");" }
                    .joinToString("")
            if (buffer.isNotEmpty()) {
                webView.loadUrl("javascript:{$buffer}")
            }
        }
    var articleHtml: String? = null
        set(value) {
            if (value == null) {
                field = value
                return
            }
            if (value == field) return
            field = value
            webView.loadDataWithBaseURL("file:///android_asset/", value, "text/html", Charsets.UTF_8.name(), null)
        }
    private var articleReadRunnable: Runnable? = null

    /**
     * Once a page is loaded, setting the scale resizes it in place through setContentFontSize,
     * e.g. 1.1 becomes '1.1em'. onCreate sets it before webView is assigned; that is only allowed
     * because articleHtml is still null then.
     */
    private var contentFontScale: Float = 1.0f
        set(value) {
            field = value
            if (articleHtml != null) {
                webView.loadUrl("javascript:{setContentFontSize('${value}em');}")
            }
        }

    /**
     * The presenter goes to GlobalCache and not into the Bundle. savedState marks that a handover
     * is pending, which stops onDestroy from destroying a presenter the next instance will take
     * over.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Store State into memory for later use after OS recreate activity, do not store in Bundle
        if (presenter != null) {
            GlobalCache.put("presenter", presenter!!, outState)
        }

        savedState = outState
    }

    private var savedState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)

        contentFontScale = mainApp.settings.articleContentFontScale

        arrayOf(R.id.font_decrease, R.id.font_increase, R.id.bookmark, R.id.share).forEach { id ->
            findViewById<View>(id)?.setOnClickListener(this)
        }

        toolbarView = findViewById(R.id.app_toolbar) as AppToolbarView
        stateLayout = findViewById(R.id.three_state) as ThreeStateLayout
        webView = findViewById(R.id.web_view) as WebView

        // Toolbar
        toolbarView.menuIcon?.visible = true
        toolbarView.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        toolbarView.menuIcon?.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryAccent))
        toolbarView.optionsIcon?.visible = false
        toolbarView.onButtonClickListener = this

        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(bridge, "app")

        if (savedInstanceState != null) {
            // Takes over the presenter of the instance that was destroyed after
            // onSaveInstanceState; a new one is created only when none was parked.
            presenter = GlobalCache.pop("presenter", savedInstanceState) as ArticlePresenter?
        }
        if (presenter == null) {
            presenter = createPresenter()
        }
    }

    /**
     * The page script's object "app", of this screen and of the pages of ScrollArticleActivity;
     * a most read article opens in articleActivity.
     */
    class Bridge(base: Activity, page: ArticlePresenter.View, private val articleActivity: Class<out Activity>) : Sharer(base, page) {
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
            // Ids of zero or below, such as "0", open nothing.
            if (id <= 0) return

            navigateToAuthor(id)
        }

        private fun navigateToAuthor(sectionId: Long) {
            val intent = Intent(this, SpecialActivity::class.java)
            intent.putExtra("type", SpecialFragment.CONTENT_AUTHORS)
            intent.putExtra("section", sectionId)

            startActivity(intent)
        }

        @JavascriptInterface
        fun slideshow(slideshowId: String) {
            val id = slideshowId.toLong()

            // An id that matches none of the article's slideshows, or a missing article, does
            // nothing.
            val slideshow = article?.slideshows?.firstOrNull { it.id == id } ?: return
            val slideshowItems = slideshow.items

            // The gallery gets only the image URLs, in slideshow order, under the KEY_IMAGES key.
            val images = slideshowItems.map { it.imageUrl }
            val intent = Intent(this, FullScreenImageGalleryActivity::class.java).apply {
                Bundle().let {
                    it.putStringArrayList("KEY_IMAGES", ArrayList(images))
                    it.putString("KEY_TITLE", "Unsplash Images")
                    this.putExtras(it)
                }
            }

            startActivity(intent)
        }


        @JavascriptInterface
        fun comments() {
            article?.commentsUrl?.let {
                val intent = Intent(this, CommentsActivity::class.java)
                intent.data = Uri.parse(it)
                startActivity(intent)
            }
        }

        @JavascriptInterface
        fun scrollMostRead(direction: String) {
            when (direction) {
                "left" -> {
                }
                "right" -> {
                }
            }
        }

        @JavascriptInterface
        fun mostReadClick(id: String) {
            // The id goes under EXTRA_ARTICLE_ID, where createPresenter of the opened activity
            // reads it.
            Intent(this, articleActivity).apply {
                putExtra(EXTRA_ARTICLE_ID, id.toLong())
                startActivity(this)
            }
        }

        @JavascriptInterface
        fun onTagClick(tag: String) {
            if (tag.isEmpty()) return
            Intent(this, SearchActivity::class.java).apply {
                putExtra("tag", tag)
                startActivity(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Back from the background: the presenter parked in onSaveInstanceState stays with this
        // instance, so it leaves GlobalCache and onDestroy destroys it again.
        savedState?.let { GlobalCache.pop<Any>("presenter", it) }
        savedState = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // While savedState is set, the presenter is still parked in GlobalCache for a recreated
        // instance, so it is left alive.
        if (savedState == null) {
            presenter?.destroy()
        }
    }

    fun createPresenter(): ArticlePresenter {
        // A missing extra gives -1, which is passed to the presenter unchanged.
        val articleId = intent.getLongExtra(EXTRA_ARTICLE_ID, -1)
        return ArticlePresenter(mainApp, articleId)
    }

    override fun onResume() {
        super.onResume()
        // The presenter reports only to a resumed activity. Resuming restarts the read timer that
        // onPause cancelled, so the ten seconds count only visible time.
        presenter?.view = this

        article?.let { startArticleReadTimer(it) }
    }

    override fun onPause() {
        super.onPause()
        cancelArticleReadTimer()
        presenter?.view = null
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean = when (id) {
        R.id.menu -> {
            finish()
            true
        }
        else -> false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.font_decrease -> {
                // Each tap changes the scale by 0.1, down to 0.5, and persists it for later articles.
                contentFontScale = maxOf(contentFontScale - .1f, .5f)
                mainApp.settings.articleContentFontScale = contentFontScale
            }

            R.id.font_increase -> {
                // No upper bound is applied here; each tap adds 0.1 and saves it for later
                // articles.
                contentFontScale += .1f
                mainApp.settings.articleContentFontScale = contentFontScale
            }

            R.id.bookmark -> {
                // The flag is flipped in memory first, then the presenter saves it, the icon is
                // redrawn from the new value, and the event name follows the new state.
                article?.let { article ->
                    article.bookmarked = !article.bookmarked

                    presenter?.saveArticle(article)
                    updateBookmarkIcon()

                    val eventName = if (article.bookmarked) "add_bookmark" else "remove_bookmark"
                    val bundle = Bundle().apply {
                        putLong("article_id", article.id)
                    }
                    analytics.logEvent(eventName, bundle)
                }
            }

            R.id.share -> bridge.share()
        }
    }

    override fun updateView() {
        val article = this.article ?: return
        // updateView may run many times; the timer ignores articles already read and a timer
        // already pending.
        startArticleReadTimer(article)

        val isWideMode = resources.getBoolean(R.bool.wide_mode)
        val isGridMode = resources.getBoolean(R.bool.grid_mode)

        val host = getString(R.string.config_host)

        updateBookmarkIcon()
        toolbarView.title = buildTitle(article)

        // Article html
        if (articleHtml.isNullOrBlank()) {
            articleHtml = ArticleHtmlBuilder(this,
                    article,
                    mostRead,
                    counters,
                    contentFontScale,
                    isWideMode,
                    isGridMode,
                    "http://$host")
                    .build()
        }


    }

    private fun startArticleReadTimer(article: Article) {
        // readArticlesIds lives in the companion object, so an article counts as read at most once
        // per process.
        if (article.id in readArticlesIds) return

        // Only one runnable is pending at a time. If it is still pending, a second call does not
        // add another.
        if (articleReadRunnable == null) {
            val analytics = this.analytics
            articleReadRunnable = Runnable {
                // The runnable marks the article as read and clears its own reference, so a later
                // call can start a timer for another article.
                readArticlesIds.add(article.id)
                articleReadRunnable = null

                val bundle = Bundle().apply {
                    putLong("article_id", article.id)
                    putString("article_title", article.title)
                }
                analytics.logEvent("read_article", bundle)
            }
            // Posted on the toolbar's handler, so removeCallbacks on that same view in
            // cancelArticleReadTimer can withdraw it.
            toolbarView.postDelayed(articleReadRunnable, 10000) // 10 sec
        }
    }

    private fun cancelArticleReadTimer() {
        if (articleReadRunnable != null) {
            toolbarView.removeCallbacks(articleReadRunnable)
            articleReadRunnable = null
        }
    }

    private fun updateBookmarkIcon() {
        val article = this.article ?: return
        // Layouts without an ImageView bookmark button skip the icon update.
        val bookmarkImageView: ImageView? = findViewById(R.id.bookmark) as? ImageView
        if (bookmarkImageView == null) return

        val withBottomNavigation = resources.getBoolean(R.bool.with_bottom_navigation)
        // A bookmarked article always uses the accent tint; otherwise the tint depends on whether
        // the layout has bottom navigation.
        val tint = ContextCompat.getColor(this, when {
            article.bookmarked -> R.color.colorAccent
            withBottomNavigation -> R.color.article_tab_tint_tablet
            else -> R.color.article_tab_tint_phone
        })

        bookmarkImageView.setImageResource(when {
            article.bookmarked -> R.drawable.ic_bookmark_white_active
            else -> R.drawable.ic_bookmark_white_unactive
        })
        bookmarkImageView.setColorFilter(tint)
    }

    private fun buildTitle(article: Article): CharSequence {
        val issueId = article.issue?.id
        val issueTitle = article.issue?.title
        val sectionTitle = article.section?.title

        // Without both an issue title and a section title, the article's own title is used.
        if (issueTitle == null || sectionTitle == null) {
            return article.title
        }

        // The issue title alone is used when it equals the section title or when the issue is the
        // news issue.
        if (issueTitle == sectionTitle || issueId != null && issueId == Issue.NEWS_ID) {
            return issueTitle
        }

        // For issue "Weekly" and section "Culture", the text is "Weekly / Culture" with length 16.
        // Both spans cover 9 until 16, the section part, which is drawn in the accent colour at
        // 0.8 size.
        return SpannableString("$issueTitle / $sectionTitle").apply {
            setSpan(ForegroundColorSpan(ContextCompat.getColor(this@ArticleActivity, R.color.colorAccent)),
                    length - sectionTitle.length, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            setSpan(RelativeSizeSpan(.8f),
                    length - sectionTitle.length, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * The share actions of an article page, on the article the page shows, started from the
     * page's activity.
     */
    open class Sharer(base: Activity, private val page: ArticlePresenter.View) : ContextWrapper(base) {
        /**
         * Always read from the page view, so sharing uses whatever article the presenter last set.
         */
        val article: Article?
            get() = page.article

        fun share() {
            // Logged before the checks; logAnalyticsShare skips itself when there is no article,
            // but it still logs when the article has no URL.
            logAnalyticsShare("chooser")
            val article = this.article ?: return
            val articleLink = article.url ?: return

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, articleLink)
            }

            try {
                startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                // Shows the exception text when no activity can handle the chooser.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        protected fun shareFacebook() {
            logAnalyticsShare("facebook")
            val article = this.article ?: return
            val articleLink = article.url ?: return

            // Try app
            if (shareFacebookApp(articleLink)) return

            // Try web
            shareFacebookWeb(articleLink)
        }

        private fun shareFacebookApp(url: String): Boolean {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
            }
            // The plain-text share targets are found and only those from packages starting with
            // "com.facebook" are kept.
            val resolved = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    .map { it.activityInfo }
                    .filter { it.applicationInfo.packageName.startsWith("com.facebook") }

            if (resolved.isEmpty()) return false

            val info = resolved.first()
            // Pinning the first match's component makes the intent skip the chooser and go
            // straight to that app.
            intent.component = ComponentName(info.applicationInfo.packageName, info.name)

            return try {
                startActivity(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        private fun shareFacebookWeb(url: String) {
            // The link is added to the query string as it is, without encoding.
            val facebookUrl = "https://www.facebook.com/sharer/sharer.php?u=$url"
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
                startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        protected fun shareTwitter() {
            logAnalyticsShare("twitter")
            val article = this.article ?: return
            val articleLink = article.url ?: return

            // Opens the tweet intent page in whatever app the user picks from the chooser.
            val twitterUrl = "https://twitter.com/intent/tweet?url=$articleLink"
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl))
                startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        protected fun shareVkontakte() {
            logAnalyticsShare("vkontakte")
            val article = this.article ?: return
            val articleLink = article.url ?: return

            // Opens the VK share page with the article link through the chooser.
            val vkontakteUrl = "http://vk.com/share.php?url=$articleLink"
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(vkontakteUrl))
                startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show()
            }
        }

        private fun logAnalyticsShare(method: String) {
            // A missing article logs nothing. Otherwise the event carries the article id as text
            // and the share method name.
            val article = this.article ?: return
            val bundle = Bundle().apply {
                putString("content_type", "article")
                putString("item_id", article.id.toString())
                putString("method", method)
            }
            analytics.logEvent("share", bundle)
        }
    }

    companion object {
        const val EXTRA_ARTICLE_ID = "article_id"

        /**
         * Shared by every instance in the process and only added to, so the set keeps growing
         * until the process ends.
         */
        var readArticlesIds: HashSet<Long> = HashSet()
    }
}
