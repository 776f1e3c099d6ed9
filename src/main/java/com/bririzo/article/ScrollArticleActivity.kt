/*
 * Shows articles one at a time in a two-page vertical pager, where the reader drags up or down to
 * move through a queue of article ids. Two ArticleBodyFragment instances alternate roles.
 * primaryFragment is always the one on screen, and secondaryFragment is preloaded with the
 * neighbouring queue entry whenever a drag preview appears or the reader scrolls to an edge.
 * currentArticleIndex points into articlesQueue, and updateScrollConstraints derives from it which
 * drag directions are allowed. For issues in pagingIssues, more ids are fetched five at a time
 * from mainApp.articles as the reader nears the end of the queue. Staying on an article for ten
 * seconds logs it as read.
 */
package com.bririzo.article

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.article.view.PagingArticleLayout
import com.bririzo.extension.visible
import com.bririzo.network.PageQuery
import com.bririzo.view.AppToolbarView

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class ScrollArticleActivity : AppCompatActivity(),
                              AppToolbarView.OnButtonClickListener,
                              View.OnClickListener,
                              PagingArticleLayout.Listener
{
    companion object {
        const val EXTRA_ISSUE_ID = "issue_id"
        const val EXTRA_SECTION_ID = "section_id"
        const val EXTRA_ARTICLE_ID = "article_id"
        const val EXTRA_ARTICLE_ID_QUEUE = "article_id_queue"

        val readArticlesIds = HashSet<Long>()

        /**
         * Only articles of these issues extend the queue from the network; for other issues the
         * queue stays as it came in the intent.
         */
        val pagingIssues = hashSetOf(Issue.NEWS_ID, Issue.EVENTS_ID, Issue.PEOPLE_ID, Issue.STORIES_ID, Issue.TRADITIONS_ID, Issue.INTERVIEW_ID, Issue.COLUMNS_ID, Issue.FOOD_ID)

        fun createIntent(context: Context, article: Article, availableArticles: List<Article>? = null): Intent =
            createIntent(context, article.id, article.issue?.id, article.section?.id, availableArticles)

        /**
         * With a list, the opened article goes first and the others follow in list order without
         * it, e.g. article 3 with [1, 2, 3, 4] gives the queue [3, 1, 2, 4], so index 0 is always
         * the opened article. Without a list only the single id is sent.
         */
        fun createIntent(context: Context, articleId: Long, issueId: Long? = null, sectionId: Long? = null, availableArticles: List<Article>? = null): Intent =
            Intent(context, ScrollArticleActivity::class.java).apply {
                if (issueId != null) {
                    putExtra(EXTRA_ISSUE_ID, issueId)
                }
                if (sectionId != null) {
                    putExtra(EXTRA_SECTION_ID, sectionId)
                }
                if (availableArticles != null) {
                    val ids = ArrayList<Long>(availableArticles.size + 1)
                    ids.add(articleId)
                    availableArticles.forEach { article ->
                        if (article.id != articleId) {
                            ids.add(article.id)
                        }
                    }
                    putExtra(EXTRA_ARTICLE_ID_QUEUE, ids.toLongArray())
                } else {
                    putExtra(EXTRA_ARTICLE_ID, articleId)
                }
            }
    }

    private lateinit var toolbarView: AppToolbarView
    lateinit var pagerLayout: PagingArticleLayout

    private lateinit var primaryFragment: ArticleBodyFragment
    private lateinit var secondaryFragment: ArticleBodyFragment

    private var articleId: Long = 187242
    private var issueId: Long? = null
    private var sectionId: Long? = null

    private var articleReadRunnable: Runnable? = null

    private var currentArticleIndex = 0

    // Ordered ids the pager walks through; it only grows, by appends, except when onCreate
    // replaces it from saved state.
    private val articlesQueue = ArrayList<Long>()
    // Non-null and still subscribed while a page of ids is in flight; queryNextArticlesIdsIfNeeded
    // uses it to allow one request at a time.
    private var articlesQueueSubscription: Subscription? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Tags are saved in role order, so after swaps the fragment tagged page_2 can come back as
        // primary.
        outState.putStringArray("fragments_order", arrayOf(primaryFragment.tag, secondaryFragment.tag))
        outState.putInt("current_article_index", currentArticleIndex)
        outState.putLongArray("articles_queue", articlesQueue.toLongArray())
        issueId?.let {
            outState.putLong("issue_id", it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_article_scroll)

        toolbarView = findViewById(R.id.app_toolbar)
        pagerLayout = findViewById(R.id.pager)
        pagerLayout.listener = this
        pagerLayout.enablePageUp = false
        pagerLayout.enablePageDown = false

        toolbarView.menuIcon?.visible = true
        toolbarView.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        toolbarView.menuIcon?.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryAccent))
        toolbarView.optionsIcon?.visible = false
        toolbarView.onButtonClickListener = this

        intArrayOf(R.id.font_decrease, R.id.font_increase, R.id.bookmark, R.id.share).forEach {
            findViewById<View?>(it)?.setOnClickListener(this)
        }

        // The queue is first filled from the extras, which gives the one-element queue or the full
        // id array; restored state below can replace it.
        intent?.extras?.let { extras ->
            if (extras.containsKey(EXTRA_ARTICLE_ID)) {
                val articleId = extras.getLong(EXTRA_ARTICLE_ID)
                this.articleId = articleId
                this.articlesQueue.add(articleId)
            } else if (extras.containsKey(EXTRA_ARTICLE_ID_QUEUE)) {
                val articlesQueueArray = extras.getLongArray(EXTRA_ARTICLE_ID_QUEUE)!!
                this.articlesQueue.addAll(articlesQueueArray.toList())
                this.articleId = articlesQueue.first()
            }
            if (extras.containsKey(EXTRA_ISSUE_ID)) {
                issueId = extras.getLong(EXTRA_ISSUE_ID)
            }
            if (extras.containsKey(EXTRA_SECTION_ID)) {
                sectionId = extras.getLong(EXTRA_SECTION_ID)
            }
        }

        val tags = (savedInstanceState?.getStringArray("fragments_order") ?: arrayOf<String?>("page_1", "page_2"))

        // The fragments are found by tag and must already exist under those tags, because casting
        // a null result to ArticleBodyFragment throws.
        primaryFragment = this.supportFragmentManager.findFragmentByTag(tags.get(0)) as ArticleBodyFragment
        secondaryFragment = this.supportFragmentManager.findFragmentByTag(tags.get(1)) as ArticleBodyFragment

        // On recreation the queue, index and issue come from the saved bundle. Only a fresh start
        // assigns the first article to the primary fragment.
        if (savedInstanceState != null) {
            this.articlesQueue.clear()
            this.articlesQueue.addAll(savedInstanceState.getLongArray("articles_queue")?.asIterable() ?: emptyList())
            this.currentArticleIndex = savedInstanceState.getInt("current_article_index")
            if (savedInstanceState.containsKey("issue_id")) {
                this.issueId = savedInstanceState.getLong("issue_id")
            }
        } else {
            primaryFragment.articleId = articlesQueue.get(currentArticleIndex)
        }
    }

    override fun onResume() {
        super.onResume()
        // If the pager has settled on the other view, it is swapped with 1 so that what is shown
        // matches primaryFragment before the constraints and toolbar are read from it.
        if (primaryFragment.view != pagerLayout.settledView) {
            pagerLayout.swapPages(1)
        }
        this.updateScrollConstraints()
        this.updateToolbarView()
        this.startArticleReadTimerIfPossible()
        queryNextArticlesIdsIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here means time spent in the background never counts, and onResume restarts
        // the full ten seconds.
        this.cancelArticleReadTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        articlesQueueSubscription?.unsubscribe()
    }

    // The preview is the next article when the dragged view is the primary one, otherwise the
    // previous one. For example, with index 2 and a queue of 4, the preview index is 3, so the
    // secondary gets queue[3], and since 3 is the last index more ids are requested. Negative or
    // out-of-range indices load nothing.
    override fun onViewAppeared(view: PagingArticleLayout) {
        val previewFragmentView = view.getChildAt(1) // preview dragged view
        val previewIndex = (if (previewFragmentView == primaryFragment.view) currentArticleIndex+1 else currentArticleIndex-1)
        if (previewIndex < 0) {
            return
        }
        if (previewIndex < articlesQueue.size) {
            secondaryFragment.articleId = articlesQueue[previewIndex]
            if (previewIndex >= articlesQueue.size -1) {
                queryNextArticlesIdsIfNeeded()
            }
            if (previewFragmentView == primaryFragment.view) {
                secondaryFragment.scrollToTop()
            } else {
                secondaryFragment.scrollToBottom()
            }
        }
    }

    // Returns early when no issue is known yet, when a request is still active, or when the issue
    // does not page. A null subscription passes the check because null == false is false.
    private fun queryNextArticlesIdsIfNeeded() {
        val issueId: Long = this.issueId ?: return

        if (this.articlesQueueSubscription?.isUnsubscribed == false) {
            return
        }
        if (!pagingIssues.contains(issueId)) {
            return
        }

        // Pages hold five ids and are counted from 1, so a queue of 7 requests page 7 / 5 + 1 = 2.
        // Dropping already queued ids on append keeps overlapping results harmless.
        val nextEntitiesPage = this.articlesQueue.size / 5 + 1

        Log.d(javaClass.simpleName, "Loading next article ids")

        this.articlesQueueSubscription = mainApp.articles.queryByIssue(issueId, sectionId, PageQuery(nextEntitiesPage, 5))
            .map { pageQueryResult -> pageQueryResult.items.map { it.id } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { articleIds ->
                    appendArticleIdsToQueue(articleIds)
                },
                { throwable ->
                    throwable.printStackTrace()
                }
            )
    }

    // Incoming ids are checked only against ids already queued. Walking backwards lets removeAt
    // run without shifting indices not yet visited. Recomputing the constraints afterwards can
    // enable paging down once the queue has grown.
    fun appendArticleIdsToQueue(articleIds: List<Long>) {
        val existingIds = this.articlesQueue.toHashSet()
        val newArticleIds = ArrayList(articleIds)
        for (i in (newArticleIds.size - 1) downTo 0) {
            if (existingIds.contains(newArticleIds[i])) {
                newArticleIds.removeAt(i)
            }
        }

        this.articlesQueue.addAll(newArticleIds)

        Log.d(javaClass.simpleName, "Appended article ids: " + newArticleIds.joinToString())

        this.updateScrollConstraints()
    }

    // When the pager settles on the other view, the two fragments trade roles so that
    // primaryFragment keeps meaning the visible one. The index is then looked up by article id,
    // and indexOf gives -1 if that id is not in the queue.
    override fun onViewSettled(view: PagingArticleLayout) {
        val settledView = view.settledView
        if (settledView != primaryFragment.view) {
            val tmpFragment = secondaryFragment
            secondaryFragment = primaryFragment
            primaryFragment = tmpFragment
        }
        currentArticleIndex = articlesQueue.indexOf(primaryFragment.articleId)
        updateScrollConstraints()
        updateToolbarView()
        startArticleReadTimerIfPossible()
    }

    // Paging up needs a previous entry. Paging down needs a next entry and a loaded current
    // article, so with index 0 and a queue of 1 both directions stay disabled.
    private fun updateScrollConstraints() {
        pagerLayout.enablePageUp = currentArticleIndex > 0
        pagerLayout.enablePageDown = currentArticleIndex < articlesQueue.size - 1 && primaryFragment.article != null
    }

    fun updateToolbarView() {
        // Nothing changes until the primary fragment has loaded its article.
        val article = primaryFragment.article ?: return
        this.updateBookmarkIcon(article)
        this.toolbarView.title = buildTitle(article)
    }

    private fun updateBookmarkIcon(article: Article) {
        val bookmarkButton = findViewById<View>(R.id.bookmark) as? ImageView ?: return
        val withBottomNavigation = resources.getBoolean(R.bool.with_bottom_navigation)
        // Bookmarked articles use the accent colour. Otherwise the tint depends on the
        // with_bottom_navigation resource flag.
        val bookmarkButtonColor = ContextCompat.getColor(this, when(article.bookmarked) {
            true -> R.color.colorAccent
            false -> if (withBottomNavigation) R.color.article_tab_tint_tablet else R.color.article_tab_tint_phone
        })
        bookmarkButton.setImageResource(when(article.bookmarked) {
            true -> R.drawable.ic_bookmark_white_active
            false -> R.drawable.ic_bookmark_white_unactive
        })
        bookmarkButton.setColorFilter(bookmarkButtonColor)
    }

    // Falls back to the article title when either the issue title or the section title is missing,
    // and shows the issue title alone when both are equal or the issue is the news issue.
    // Otherwise it shows "issue / section", with the section part accent-coloured and scaled to
    // 0.8: for issue "A" and section "BC" the text "A / BC" has length 6, so the spans cover 4 to
    // 6.
    private fun buildTitle(article: Article): CharSequence {
        val issueId = article.issue?.id
        val issueTitle = article.issue?.title
        val sectionTitle = article.section?.title
        return if (issueTitle == null || sectionTitle == null) {
            article.title
        } else if (issueTitle == sectionTitle || issueId == Issue.NEWS_ID) {
            issueTitle
        } else {
            val titleString = SpannableString(issueTitle + " / " + sectionTitle)
            val startIndex = titleString.length - sectionTitle.length
            val endIndex = titleString.length
            titleString.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)),
                startIndex,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            titleString.setSpan(
                RelativeSizeSpan(0.8f),
                startIndex,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            titleString
        }
    }

    // The menu icon is shown as a back arrow in onCreate, so tapping it closes the screen.
    // Returning false leaves other buttons unhandled.
    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        return when(id) {
            R.id.menu -> {
                finish()
                true
            }
            else -> false
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.bookmark -> {
                // The flag is flipped on the loaded article object, the icon is redrawn from it,
                // and the primary fragment saves it before the matching analytics event is logged.
                val article = primaryFragment.article ?: return
                article.bookmarked = !article.bookmarked
                updateBookmarkIcon(article)
                primaryFragment.saveArticle()
                val event = when(article.bookmarked) {
                    true -> "add_bookmark"
                    false -> "remove_bookmark"
                }
                val bundle = Bundle()
                bundle.putLong("article_id", article.id)
                analytics.logEvent(event, bundle)
            }
            R.id.font_decrease -> {
                // Steps of 0.1 down to 0.5. The secondary fragment gets the same scale so
                // the next page matches, and the value is persisted.
                primaryFragment.contentFontScale = maxOf(primaryFragment.contentFontScale - 0.1f, 0.5f)
                secondaryFragment.contentFontScale = primaryFragment.contentFontScale
                mainApp.settings.articleContentFontScale = primaryFragment.contentFontScale
            }
            R.id.font_increase -> {
                // Mirrors font_decrease: both fragments and the stored setting get the same scale.
                primaryFragment.contentFontScale += 0.1f
                secondaryFragment.contentFontScale = primaryFragment.contentFontScale
                mainApp.settings.articleContentFontScale = primaryFragment.contentFontScale
            }
            R.id.share -> {
                primaryFragment.share()
            }
        }
    }

    // When the intent carried no issue, the first loaded article supplies its issue and section,
    // which lets the queue start paging. The read timer starts only for the primary fragment, so
    // preloading the secondary one never counts as reading.
    fun onArticleLoadSuccess(fragment: ArticleBodyFragment, article: Article) {
        val issueId = this.issueId
        if (issueId == null) {
            this.issueId = article.issue?.id
            this.sectionId = article.section?.id
            this.queryNextArticlesIdsIfNeeded()
        }
        this.updateScrollConstraints()
        this.updateToolbarView()
        if (fragment == primaryFragment) {
            this.startArticleReadTimerIfPossible()
        }
    }

    private fun startArticleReadTimerIfPossible() {
        val article = primaryFragment.article ?: return
        startArticleReadTimer(article)
    }

    private fun startArticleReadTimer(article: Article) {
        // Each id is timed at most once per process once it is in ArticleActivity's shared set.
        if (ArticleActivity.readArticlesIds.contains(article.id)) {
            return
        }
        // Only one timer is pending at a time, so moving to another article restarts the count for
        // that article.
        cancelArticleReadTimer()
        // The runnable captures the article, so the event reports the article that was on screen
        // when the timer started.
        articleReadRunnable = Runnable {
            ArticleActivity.readArticlesIds.add(article.id)
            articleReadRunnable = null
            val bundle = Bundle()
            bundle.putLong("article_id", article.id)
            bundle.putString("article_title", article.title)
            analytics.logEvent("read_article", bundle)
        }
        // Posting on the toolbar view runs the runnable on the main thread and lets
        // removeCallbacks cancel it.
        toolbarView.postDelayed(articleReadRunnable, 10000) // ms
    }

    private fun cancelArticleReadTimer() {
        if (articleReadRunnable != null) {
            toolbarView.removeCallbacks(articleReadRunnable)
            articleReadRunnable = null
        }
    }

    // Scroll events from the secondary fragment are ignored. When the primary reaches an edge, the
    // neighbour on that side is loaded ahead of the drag, e.g. part 2 at index 3 loads queue[4] if
    // the queue has at least 5 ids.
    fun onScrollPartChanged(fragment: ArticleBodyFragment, part: Int) {
        if (fragment == primaryFragment) {
            // part 0 is the top of the article body, part 2 its bottom
            val articleIndex = when(part) {
                0 -> this.currentArticleIndex - 1
                2 -> this.currentArticleIndex + 1
                else -> return
            }
            if (articleIndex >= 0 && articleIndex < articlesQueue.size) {
                secondaryFragment.articleId = articlesQueue[articleIndex]
            }
        }
    }

    fun onArticleLoadError(fragment: ArticleBodyFragment, error: Throwable) {

    }
}
