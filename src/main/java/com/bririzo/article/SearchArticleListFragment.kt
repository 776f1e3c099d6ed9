/*
 * Shows article search results in an infinite list backed by a SearchArticleListPresenter, either
 * for a typed query or, in tag mode, for a fixed tag with the search box hidden. The presenter
 * survives recreation by being parked in GlobalCache with the saved bundle and popped back in
 * onCreate. savedState records that it is parked, so onStart can reclaim it and onDestroy destroys
 * it only when it is not parked. The presenter holds this fragment as its view only between
 * onResume and onPause. Typed text updates the presenter query at once and is logged to analytics
 * after two seconds without further changes.
 */
package com.bririzo.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.bririzo.R
import com.bririzo.app.InfiniteRecyclerFragment
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.article.recycler.ArticleItemAdapter
import com.bririzo.extension.gone
import com.bririzo.extension.visible
import com.bririzo.util.GlobalCache
import com.bririzo.view.AppToolbarView
import com.bririzo.view.SearchView
import com.bririzo.view.recycler.LoadingItemAdapter
import com.bririzo.view.recycler.MessageItemAdapter

class SearchArticleListFragment : InfiniteRecyclerFragment(), SearchView.Listener, AppToolbarView.OnButtonClickListener {

    var presenter: SearchArticleListPresenter? = null
    lateinit var searchView: SearchView
    lateinit var appToolbar: AppToolbarView
    /**
     * Non-null from onSaveInstanceState until the next onStart; while it is set, the presenter
     * belongs to GlobalCache rather than to this instance.
     */
    private var savedState: Bundle? = null
    /**
     * The pending delayed analytics post, kept so that a newer query can cancel it.
     */
    private var logSearchQueryRunnable: Runnable? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let { GlobalCache.put("presenter", it, outState) }
        savedState = outState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // pop removes the parked presenter; if it yields nothing, a fresh one is created
            // below.
            presenter = GlobalCache.pop<SearchArticleListPresenter>("presenter", savedInstanceState)
        }
        if (presenter == null) {
            presenter = createPresenter()
        }
        // Wide layout is used when either resource flag is true.
        val wideMode = resources.getBoolean(R.bool.wide_mode) || resources.getBoolean(R.bool.grid_mode)
        adapter.addItemAdapter(ArticleItemAdapter(1, null, null, wideMode,false, layoutResId = R.layout.item_article_search))
        adapter.addItemAdapter(LoadingItemAdapter(2))
        adapter.addItemAdapter(MessageItemAdapter(3))
    }

    val initialQuery: String
        get() = arguments!!.getString(EXTRA_QUERY) ?: ""

    val tagMode: Boolean
        get() = arguments!!.getBoolean(EXTRA_TAG_MODE)

    fun createPresenter(): SearchArticleListPresenter {
        val presenter = SearchArticleListPresenter(mainApp!!, 20)
        // Only a fresh presenter takes the argument query; a restored one keeps whatever query it
        // had.
        presenter.query = initialQuery
        return presenter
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
        // A presenter parked in GlobalCache is still needed by the recreated fragment, so it is
        // destroyed only when nothing was saved.
        if (savedState == null) {
            presenter?.destroy()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_article_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(activity)

        appToolbar = view.findViewById(R.id.app_toolbar)
        appToolbar.menuIcon?.let { it.visible = true }
        appToolbar.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        appToolbar.optionsIcon?.let { it.visible = false }
        appToolbar.onButtonClickListener = this
        appToolbar.title = if (tagMode) initialQuery else getString(R.string.hint_search)

        searchView = view.findViewById(R.id.search_view)
        if (tagMode) {
            searchView.gone = true
        } else {
            // Prefilled from the presenter, so a restored presenter's query reappears in the box.
            searchView.text = presenter?.query ?: ""
            searchView.listener = this
        }
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        var result = false
        // Only the menu button is handled: it finishes the activity and reports the click as
        // consumed; every other id returns false.
        if (id == R.id.menu) {
            activity!!.finish()
            result = true
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
    }

    override fun canLoadNextPage(): Boolean {
        // Reports false when no presenter exists.
        return presenter?.readyToLoadNextPage() ?: false
    }

    override fun onRequestLoadNextPage() {
        presenter?.requestNextPage()
    }

    /**
     * Commits are ignored because the query is already applied on every change.
     */
    override fun onCommitSearchQuery(searchView: SearchView, query: String) {
    }

    override fun onSearchQueryChanged(searchView: SearchView, query: String) {
        presenter?.query = query
        logSearchQuery(query)
    }

    private fun logSearchQuery(query: String) {
        val view = view ?: return
        // Cancels the previous pending log, so typing "a", "ab", "abc" within two seconds logs
        // only "abc". A blank query cancels the pending log but schedules nothing.
        logSearchQueryRunnable?.let {
            view.removeCallbacks(it)
            logSearchQueryRunnable = null
        }
        val analytics = this.analytics
        if (analytics != null && !query.isBlank()) {
            val runnable = Runnable {
                val params = Bundle()
                params.putString("search_term", query)
                analytics.logEvent("search", params)
            }
            logSearchQueryRunnable = runnable
            view.postDelayed(runnable, 2000L)
        }
    }

    companion object {

        const val EXTRA_QUERY = "query"
        const val EXTRA_TAG_MODE = "tag_mode"

        fun newInstance(query: String?, tag: String?): SearchArticleListFragment {
            val args = Bundle()
            // A query takes priority over a tag; if both are null, the bundle stays empty, giving
            // initialQuery "" and tagMode false.
            if (query != null) {
                args.putString(EXTRA_QUERY, query)
            } else if (tag != null) {
                args.putString(EXTRA_QUERY, tag)
                args.putBoolean(EXTRA_TAG_MODE, true)
            }
            val fragment = SearchArticleListFragment()
            fragment.arguments = args
            return fragment
        }

    }

}
