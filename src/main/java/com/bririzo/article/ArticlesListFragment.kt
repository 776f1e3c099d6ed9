/*
 * Shows an issue's articles in an endlessly loading list, or in a three-column grid in grid mode,
 * with one item adapter per row kind. An ArticleListPresenter is created in onResume, set as the
 * presenter's view while resumed and cleared in onPause; page loads, refreshes and section changes
 * are forwarded to it. Across recreation the presenter is parked in GlobalCache under the saved
 * Bundle and popped in onCreate, onStart pops it again when the same instance returns, and
 * onDestroy destroys it only when no state was saved.
 */
package com.bririzo.article

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bririzo.R
import com.bririzo.app.InfiniteRecyclerFragment
import com.bririzo.app.mainApp
import com.bririzo.article.recycler.ArticleItemAdapter
import com.bririzo.article.recycler.AuthorItemAdapter
import com.bririzo.domain.Identified
import com.bririzo.util.GlobalCache
import com.bririzo.view.PickerView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.HeaderItem
import com.bririzo.view.recycler.HeaderItemAdapter
import com.bririzo.view.recycler.LoadingItem
import com.bririzo.view.recycler.LoadingItemAdapter
import com.bririzo.view.recycler.MessageItem
import com.bririzo.view.recycler.MessageItemAdapter
import com.bririzo.view.recycler.SelectorItem
import com.bririzo.view.recycler.SelectorItemAdapter

class ArticlesListFragment : InfiniteRecyclerFragment(), PickerView.OnSelectedItemChanged, AnyAdapter.OnItemClickListener {

    /**
     * Defaults to -1; each assignment also pushes the value into the presenter when one exists, so
     * picker changes reach it at once.
     */
    var sectionId: Long = -1
        set(value) {
            field = value
            presenter?.sectionId = value
        }

    /**
     * Read from the arguments on every access; arguments!! throws if the fragment has no
     * arguments, and getLong gives 0 when the key is absent.
     */
    val issueId: Long
        get() = arguments!!.getLong("issue_id")

    private var wideMode = false
    private var gridMode = false

    /**
     * True only for the ten issue ids listed below; every other issue, including TORAH_ID, gives
     * false.
     */
    fun isAdsAllowed(): Boolean {
        val issueId = issueId
        return (issueId == Issue.AUTHORS_ID ||
                issueId == Issue.HOLIDAYS_ID ||
                issueId == Issue.NEWS_ID ||
                issueId == Issue.EVENTS_ID ||
                issueId == Issue.PEOPLE_ID ||
                issueId == Issue.STORIES_ID ||
                issueId == Issue.TRADITIONS_ID ||
                issueId == Issue.INTERVIEW_ID ||
                issueId == Issue.COLUMNS_ID ||
                issueId == Issue.FOOD_ID)
    }

    /**
     * Only installed when a GridLayoutManager is used; pickers, loading and message rows,
     * exceptions and headers span the full width, other non-article items take one cell.
     */
    private val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int =
            when (adapter.items[position]) {
                is Article -> getArticleSpanSize(position, adapter.items[position] as Article)
                is SelectorItem, is LoadingItem, is MessageItem, is Exception, is HeaderItem -> columns
                else -> 1
            }
    }

    /**
     * With columns = 3, an author takes all 3 cells, a featured article 2 and any other article 1.
     */
    private fun getArticleSpanSize(position: Int, article: Article): Int {
        return if (article.type == Article.Type.Author) columns else if (article.featured) 2 else 1
    }

    /**
     * Set in onCreate to 3 in grid mode and 1 otherwise; onViewCreated reads it to choose the
     * layout manager, so it must be set first.
     */
    private var columns = 1
    /**
     * Non-null from onSaveInstanceState until the next onStart; onDestroy reads it to tell whether
     * the presenter was handed to GlobalCache.
     */
    private var stateSaved: Bundle? = null
    private var presenter: ArticleListPresenter? = null


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let {
            GlobalCache.put("presenter", it, outState)
        }
        stateSaved = outState
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        with(resources) {
            // Goes through the setter, but the presenter is still null unless restored later in
            // this method; without a section_id argument the value stays -1.
            sectionId = arguments!!.getLong("section_id", sectionId)
            wideMode = getBoolean(R.bool.wide_mode)
            gridMode = getBoolean(R.bool.grid_mode)
            val bottomNavigation = getBoolean(R.bool.with_bottom_navigation)

            columns = if (gridMode) 3 else 1

            // View types registered below: 0 authors, 1 featured articles, 2 upward one per
            // Article.Type, 30 picker, 40 loading, 50 message, 70 header.
            adapter.setHasStableIds(true)
            adapter.addItemAdapter(AuthorItemAdapter(0))
            adapter.addItemAdapter(
                ArticleItemAdapter(
                    1,
                    null,
                    true,
                    wideMode,
                    gridMode,
                    if (gridMode) R.layout.item_article_feature_big else R.layout.item_article_feature))

            // Type ids run from 2 in declaration order, so with fewer than 28 types they stay
            // clear of the picker's 30.
            Article.Type.values().mapIndexed { index, type ->

                ArticleItemAdapter(
                    2 + index,
                    type,
                    null,
                    wideMode,
                    gridMode
                )


            }.forEach { adapter.addItemAdapter(it) }

            // Only the authors, holidays, Torah and food issues use icon tabs; other grid issues
            // use text tabs, and non-grid layouts always use a spinner.
            val useIcons = isUsingIconsSectionPicker(issueId)
            val selectorItemLayout =
                if (gridMode) {
                    if (useIcons) R.layout.item_icon_tabs_picker else R.layout.item_text_tabs_picker
                }
                else R.layout.item_spinner_picker

            adapter.addItemAdapter(SelectorItemAdapter(30, selectorItemLayout, useIcons, this@ArticlesListFragment))

            adapter.addItemAdapter(LoadingItemAdapter(40))
            adapter.addItemAdapter(MessageItemAdapter(50))
            adapter.addItemAdapter(HeaderItemAdapter(70, false, R.layout.item_issue_tablet_header))

            adapter.onItemClickListener = this@ArticlesListFragment

            // The restored presenter's section overrides the section_id argument read above.
            if (savedInstanceState != null) {
                presenter = GlobalCache.pop("presenter", savedInstanceState) as ArticleListPresenter?
                presenter?.let {
                    sectionId = it.sectionId
                }
            }
        }
    }

    companion object {
        fun newInstance(issueId: Long, sectionId: Long = -1): ArticlesListFragment {
            val args: Bundle = Bundle()

            args.putLong("issue_id", issueId)
            // Zero or negative ids are left out, so onCreate keeps the default -1.
            if (sectionId > 0) {
                args.putLong("section_id", sectionId)
            }
            val fragment = ArticlesListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        // Back from the background: the presenter parked in onSaveInstanceState stays with this
        // instance, so it leaves GlobalCache and onDestroy destroys it again.
        stateSaved?.let { GlobalCache.pop<Any>("presenter", it) }
        stateSaved = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // With state saved the presenter is owned by GlobalCache for the next instance, so
        // destroying it here would break the restored fragment.
        if (stateSaved == null) {
            presenter?.destroy()
        }
    }

    /**
     * mainApp!! throws if the application is not available.
     */
    private fun createPresenter(issueId: Long,  sectionId: Long): ArticleListPresenter {
        return ArticleListPresenter(mainApp!!, issueId, sectionId)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.layoutManager =
            if (columns > 1) {
                GridLayoutManager(activity, columns).apply {

                    spanSizeLookup = this@ArticlesListFragment.spanSizeLookup
                }
            } else {
                LinearLayoutManager(activity)
            }

        // Pull-to-refresh ends in onRefresh, which asks the presenter to reload.
        refreshLayout.isEnabled = true

        val fragment = parentFragment as? ArticlesSectionFragment

        // In grid mode the list starts below the parent's informer, which follows the scrolling
        if (gridMode && fragment != null) {
            view.context.resources.let {

                val informerHeight = it.getDimensionPixelSize(R.dimen.horizontal_informer_height)
                // For example, a 48 px informer at density 2 gives 48 + 32 = 80 px as the refresh
                // spinner's end offset.
                val extraPadding = (informerHeight + 16 * it.displayMetrics.density)

                refreshLayout.setProgressViewOffset(true, 0, extraPadding.toInt())
                // Top padding keeps the first rows below the informer.
                recyclerView.setPadding(0, informerHeight, 0, 0)
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // The delta is negated, so scrolling the content up by 10 px moves the
                        // informer by -10.
                        fragment.scrollInformer(-dy.toFloat())
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            fragment.stabilizeInformer()
                        }
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Created on first resume with the current issue and section unless onCreate restored one.
        if (presenter == null) {
            presenter = createPresenter(issueId, sectionId)
        }
        // Cleared again in onPause.
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
    }

    override fun canLoadNextPage(): Boolean {
        // No page can load before onResume creates the presenter.
        return if(presenter != null) {
            presenter!!.readyToLoadNextPage()
        }
        else {
            false
        }
    }

    override fun onRequestLoadNextPage() {
        presenter?.requestNextPage()
    }

    override fun onRefresh() {
        presenter?.requestReload()
    }

    override fun onSelectedItemChanged(view: PickerView, oldItem: Identified?) {

        // A cleared selection maps back to -1, which the setter forwards to the presenter.
        sectionId = view.selectedItemId ?: -1
    }

    override fun onRefineAdapterItems(items: List<Any>): List<Any> {
        val list = ArrayList(items)
        // True only once onViewCreated installed a grid, that is when columns is above 1.
        val tabletMode = recyclerView.layoutManager is GridLayoutManager
        val escapeIndex: Int = if (tabletMode) columns * 2 else 3
        if (tabletMode && list.isNotEmpty()) {
            val titleResId = Issue.getTitleResId(issueId)
            if (titleResId > 0) {
                // The header goes first, and only for a non-empty list whose issue has a title
                // resource.
                list.add(0, HeaderItem(-11, getString(titleResId)))
            }
        }
        var count = 0
        list.forEachIndexed { position, item ->
            if (item is Article) {
                count += if (tabletMode) {
                    getArticleSpanSize(position, item)
                } else {
                    1
                }
            }
            if (count >= escapeIndex && (count - 1) % escapeIndex == 0) {
                return list
            }
        }
        return list
    }

    private fun isUsingIconsSectionPicker(issueId: Long): Boolean = issueId == Issue.AUTHORS_ID || issueId == Issue.HOLIDAYS_ID || issueId == Issue.TORAH_ID || issueId == Issue.FOOD_ID

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
    }
}
