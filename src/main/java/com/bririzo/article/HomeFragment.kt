/*
 * Builds a home feed: one main list mixing featured articles, news, a most-read block and further
 * articles, plus a separate news column when the layout has one. onCreate registers item adapters
 * by view type on two AnyAdapters and restores or creates a HomePresenter. onResume and onPause
 * attach and detach the fragment as the presenter's view. updateView turns the four public item
 * lists into adapter contents. One scroll listener, shared by both lists, moves the parent's
 * informer, keeps the columns scrolling together and asks the presenter for the next page near the
 * end.
 */
package com.bririzo.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.recycler.ArticleItemAdapter
import com.bririzo.article.recycler.MostReadItem
import com.bririzo.article.recycler.MostReadItemAdapter
import com.bririzo.article.recycler.NewsItem
import com.bririzo.article.recycler.NewsItemAdapter
import com.bririzo.util.GlobalCache
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.ButtonItem
import com.bririzo.view.recycler.ButtonItemAdapter
import com.bririzo.view.recycler.HeaderItem
import com.bririzo.view.recycler.HeaderItemAdapter
import com.bririzo.view.recycler.LoadingItem
import com.bririzo.view.recycler.LoadingItemAdapter
import com.bririzo.view.recycler.MessageItem
import com.bririzo.view.recycler.MessageItemAdapter
import com.bririzo.view.recycler.SeparatorItem
import com.bririzo.view.recycler.SeparatorItemAdapter

class HomeFragment : Fragment(), AnyAdapter.OnItemClickListener {
    companion object {
        /**
         * Id of the load-more ButtonItem that updateView appends under the news in one-column
         * mode; onItemClick matches it by this id.
         */
        const val LOAD_MORE_ID = -341L
    }

    /**
     * Two-column mode depends only on whether the inflated layout holds R.id.news_recycler, so it
     * is false until onViewCreated has found that view.
     */
    private val twoColumn get() = newsRecyclerView != null

    /**
     * adapter feeds the main list; newsAdapter feeds the news column, which only exists in
     * two-column mode.
     */
    lateinit var adapter: AnyAdapter
    lateinit var newsAdapter: AnyAdapter

    private var articleSectionFragment: ArticlesSectionFragment? = null
    private var presenter: HomePresenter? = null
    /**
     * The Bundle last given to onSaveInstanceState, cleared again in onStart; while it is set,
     * onDestroy leaves the presenter alive because the presenter sits in GlobalCache under that
     * Bundle.
     */
    private var savedState: Bundle? = null

    lateinit var recyclerView: RecyclerView
    var newsRecyclerView: RecyclerView? = null

    private var wideMode: Boolean = false
    private var gridMode: Boolean = false
    private var showAds: Boolean = true

    /**
     * Inputs for updateView, where null counts as empty; besides content items they may hold
     * LoadingItem, MessageItem or Throwable entries, which are shown as-is.
     */
    var featuredItems: List<Any>? = null
    var newsItems: List<Any>? = null
    var mostReadItems: List<Any>? = null
    var articleItems: List<Any>? = null

    /**
     * How many news entries the one-column list shows; each load-more tap adds 5.
     */
    private var visibleNewsItems = 5

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let { GlobalCache.put("presenter", it, outState) }
        savedState = outState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        articleSectionFragment = parentFragment as? ArticlesSectionFragment
        wideMode = resources.getBoolean(R.bool.wide_mode)
        gridMode = resources.getBoolean(R.bool.grid_mode)
        // Passed to MostReadItemAdapter: 2 in grid mode, otherwise 1.
        val scrollSpacing = if (gridMode) 2 else 1

        adapter = AnyAdapter(activity!!)
        newsAdapter = AnyAdapter(activity!!)

        // The integers are view type ids. newsAdapter gets no button, separator or article types,
        // and its news items are built with wide mode off.
        newsAdapter.addItemAdapter(NewsItemAdapter(1, false))
        newsAdapter.addItemAdapter(LoadingItemAdapter(2))
        newsAdapter.addItemAdapter(MessageItemAdapter(3))
        newsAdapter.addItemAdapter(HeaderItemAdapter(4, wideMode, R.layout.item_news_header))
        newsAdapter.onItemClickListener = this

        adapter.addItemAdapter(NewsItemAdapter(1, wideMode))
        adapter.addItemAdapter(LoadingItemAdapter(2))
        adapter.addItemAdapter(MessageItemAdapter(3))
        adapter.addItemAdapter(HeaderItemAdapter(4, wideMode, R.layout.item_news_header))
        adapter.addItemAdapter(ButtonItemAdapter(5, wideMode))
        adapter.addItemAdapter(SeparatorItemAdapter(8))
        adapter.onItemClickListener = this

        // The big-feature article adapter (type 11) is registered only in grid mode, ahead of the
        // general type 12.
        if (gridMode) {
            adapter.addItemAdapter(ArticleItemAdapter(11, null, true, wideMode, gridMode, R.layout.item_article_feature_big, 0))
        }
        adapter.addItemAdapter(ArticleItemAdapter(12, null, true, wideMode, gridMode))
        // Each Article.Type gets view type 13 plus its index (13..21 for the nine types), below
        // the most-read type 22.
        Article.Type.values().mapIndexed { index, type ->
            ArticleItemAdapter(index + 13, type, null, wideMode, gridMode)
        }.forEach { adapter.addItemAdapter(it) }
        adapter.addItemAdapter(MostReadItemAdapter(22, wideMode, scrollSpacing))
        // pop takes the presenter out of GlobalCache; when nothing was cached under this Bundle, a
        // new presenter is created below.
        if (savedInstanceState != null) {
            presenter = GlobalCache.pop("presenter", savedInstanceState) as HomePresenter?
        }

        if (presenter == null) {
            presenter = createPresenter()
        }
    }

    private fun createPresenter(): HomePresenter {
        // Throws if mainApp is null.
        return HomePresenter(mainApp!!)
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
        // A set savedState means state was saved and onStart has not run since, so this instance
        // is going away for recreation and the next onCreate will pop the cached presenter; only
        // otherwise is the presenter destroyed.
        if (savedState == null) {
            presenter?.destroy()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe cast gives null when the layout has no news column, which puts the fragment in
        // one-column mode.
        newsRecyclerView = view.findViewById<View>(R.id.news_recycler) as? RecyclerView
        newsRecyclerView?.layoutManager = LinearLayoutManager(activity)
        newsRecyclerView?.adapter = newsAdapter
        newsRecyclerView?.addOnScrollListener(recyclerScrollListener)

        recyclerView = view.findViewById<View>(R.id.recycler) as RecyclerView
        recyclerView.adapter = adapter
        // Grid mode uses two spans, with spanSizeLookup choosing full-width rows.
        recyclerView.layoutManager = if (gridMode) {
            GridLayoutManager(activity, 2).also {
                it.spanSizeLookup = spanSizeLookup
            }
        } else {
            LinearLayoutManager(activity)
        }
        recyclerView.addOnScrollListener(recyclerScrollListener)

        // Top padding the height of the informer is added only in grid mode inside an
        // ArticlesSectionFragment.
        if (gridMode && articleSectionFragment != null) {
            val paddingTop = view.context.resources.getDimensionPixelSize(R.dimen.horizontal_informer_height)
            recyclerView.setPadding(0, paddingTop, 0, 0)
            newsRecyclerView?.setPadding(0, paddingTop, 0, 0)
        }
    }

    override fun onDestroyView() {
        // recyclerView is lateinit and set in onViewCreated, so the listeners are cleared only
        // when a view exists.
        if (view != null) {
            newsRecyclerView?.clearOnScrollListeners()
            recyclerView.clearOnScrollListeners()
        }
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        // The presenter has a view only between onResume and onPause.
        presenter?.view = null
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Example: 8 news loaded, visibleNewsItems goes from 5 to 10, and 8 < 10, so the next page
        // is requested; with 12 loaded, updateView simply shows 10.
        if (item is ButtonItem && item.id == LOAD_MORE_ID) {
            visibleNewsItems += 5
            val newsItems = newsItems
            if (newsItems != null && newsItems.size < visibleNewsItems) {
                presenter?.requestLoadNextNewsPage()
            } else {
                updateView()
            }
        } else if (item is NewsItem) {
            // Opens the tapped news article in ScrollArticleActivity under Issue.NEWS_ID.
            val intent = ScrollArticleActivity.createIntent(activity!!, item.articleId, Issue.NEWS_ID)
            activity!!.startActivity(intent)
        }
    }

    /**
     * Main list order: featured items, a separator in two-column mode, news with load-more in
     * one-column mode, the most-read block, then the other articles; runs of markers are merged
     * last.
     */
    fun updateView() {
        val featuredKeepItems = featuredItems ?: emptyList()
        // Ids of featured Articles, used below to drop the same articles from articleItems so none
        // appears twice.
        val featuredArticleIds = featuredKeepItems.filterIsInstance<Article>().map { it.id }.toSet()

        val newItems = newsItems.orEmpty().toMutableList()
        val expandedItems = mostReadItems.orEmpty()
        val articleItems = articleItems
            .orEmpty()
            .filter { it !is Article || !featuredArticleIds.contains(it.id) }
            .toMutableList()

        val firstFeatured = featuredKeepItems.firstOrNull()
        val featuredExists = firstFeatured is Article
        val newsExists = newItems.firstOrNull() is NewsItem

        val articlesExists = articleItems.firstOrNull() is Article

        // The news header (id -123) is added only when the first news entry is a real NewsItem,
        // not a marker.
        if (newsExists) {
            newItems.add(0, HeaderItem(-123L, getString(R.string.news_header_title)))
        }

        val showItems = mutableListOf<Any>()
        showItems.addAll(featuredKeepItems)

        if (featuredExists && twoColumn) {
            showItems.add(SeparatorItem(24f, 0))
        }

        // In two-column mode the whole news list goes to the news column, with no visibleNewsItems
        // cap and no load-more button.
        if (twoColumn) {
            newsAdapter.items = newItems
            newsAdapter.notifyDataSetChanged()
            if (articlesExists) {
                articleItems.size
            }
        } else {
            val showNewsItems = newItems.take(visibleNewsItems)
            showItems.addAll(showNewsItems)

            // The last shown NewsItem gets no divider; every other one gets a divider unless the
            // next entry is a NewsItem carrying a dateHeader.
            for (i in showNewsItems.indices) {
                ((showNewsItems[i] as? NewsItem) ?: continue).apply {
                    if (i == showNewsItems.count() - 1) {
                        divider = false
                    } else {
                        divider = (showNewsItems[i + 1] as? NewsItem)?.dateHeader == null
                    }
                }
            }

            // The button appears only when the last shown entry is a NewsItem, so a trailing
            // loading or message marker hides it.
            val hasMore = showNewsItems.lastOrNull() is NewsItem
            if (hasMore) {
                showItems.add(ButtonItem(LOAD_MORE_ID, getString(R.string.action_load_more)))
                showItems.add(SeparatorItem(16f, 0))
            }
        }

        // A Throwable or LoadingItem first entry is shown alone; otherwise every Article in the
        // list is wrapped into one MostReadItem.
        if (expandedItems.isNotEmpty()) {
            val firstItem = expandedItems.first()
            if (firstItem is Throwable || firstItem is LoadingItem) {
                showItems.add(firstItem)
            } else {
                val expandedArticleItems = expandedItems.filterIsInstance<Article>()
                showItems.add(MostReadItem(expandedArticleItems))
            }
        }

        showItems.addAll(articleItems)

        // Collapse consecutive loading, message or error items into one
        var i = 1
        // Example: [Loading, Loading, Article] removes index 1 and rechecks index 1 without
        // advancing, now comparing Loading with Article; only adjacent entries of the same kind
        // merge.
        while (i < showItems.size) {
            if ((showItems[i - 1] is LoadingItem && showItems[i] is LoadingItem) || (showItems[i - 1] is MessageItem && showItems[i] is MessageItem) || (showItems[i - 1] is Throwable && showItems[i] is Throwable)) {
                showItems.removeAt(i)
                continue
            }
            i++
        }

        adapter.items = showItems
        adapter.notifyDataSetChanged()
    }

    /**
     * Full width for the Article at position 0 and for loading, most-read and message rows; every
     * other item takes one of the two spans.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val item = adapter.items[position]
            val twoSpan = when (item) {
                is Article -> position == 0
                is LoadingItem, is MostReadItem, is MessageItem -> true
                else -> false
            }
            return if (twoSpan) 2 else 1
        }
    }

    private var infiniteLoadThreshold = 5

    private val recyclerScrollListener = object : RecyclerView.OnScrollListener() {
        // Both lists share this listener, so the scrollBy on the other list would call back into
        // onScrolled; this flag drops that nested call.
        var ignoreOnScrolled = false

        // Top of the view at adapter position 0, or 0 when that view is not laid out because it
        // has scrolled away.
        fun getFirstItemOffset(rv: RecyclerView): Int {
            val llm = rv.layoutManager!!
            val view = llm.findViewByPosition(0) ?: return 0
            return view.top - 0
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (ignoreOnScrolled) {
                return
            }

            // The informer moves opposite to the scroll delta.
            articleSectionFragment?.scrollInformer(-dy.toFloat())

            val newsRecyclerView = newsRecyclerView
            val mainRecyclerView = this@HomeFragment.recyclerView
            // Synchronize scrolling in two column
            if (twoColumn && newsRecyclerView != null) {
                val newsOffset = getFirstItemOffset(newsRecyclerView)
                val mainOffset = getFirstItemOffset(mainRecyclerView)
                // The other column follows only while its first item still starts below the top
                // edge (positive offset); once that item reaches the edge or leaves the screen,
                // each column scrolls on its own.
                if (recyclerView === newsRecyclerView && mainOffset > 0) {
                    ignoreOnScrolled = true
                    mainRecyclerView.scrollBy(0, dy)
                    ignoreOnScrolled = false
                } else if (recyclerView === mainRecyclerView && newsOffset > 0) {
                    ignoreOnScrolled = true
                    newsRecyclerView.scrollBy(0, dy)
                    ignoreOnScrolled = false
                }
            }

            val presenter = presenter ?: return
            val layoutManager = recyclerView.layoutManager!!
            if (layoutManager.itemCount == 0) {
                return
            }

            // Each list stops here when the presenter reports no further page of its own kind.
            if (recyclerView === newsRecyclerView && !presenter.canLoadNextNewsPage()) {
                return
            }

            if (recyclerView === this@HomeFragment.recyclerView && !presenter.canLoadNextArticlePage()) {
                return
            }

            val lastPosition = when (layoutManager) {
                is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
                is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
                else -> RecyclerView.NO_POSITION
            }
            // Example: 40 items and threshold 5 give 35, so last position 36 or more triggers a
            // load. Posting moves the request out of the scroll callback, where RecyclerView does
            // not allow adapter changes.
            if (lastPosition > layoutManager.itemCount - infiniteLoadThreshold) {
                recyclerView.post {
                    if (recyclerView === newsRecyclerView) {
                        presenter.requestLoadNextNewsPage()
                    } else {
                        presenter.requestLoadNextArticlesPage()
                    }
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Once scrolling stops, the parent settles the informer.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                articleSectionFragment?.stabilizeInformer()
            }
        }
    }
}
