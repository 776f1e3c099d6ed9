/*
 * Builds the side navigation menu as one flat item list for a single adapter, in a phone or tablet
 * layout chosen from a boolean resource. Each layout is rebuilt from scratch by its own method,
 * which reads expansion state from expandedItems and records every article-list row in
 * articleListItemsMap. A click on an item's action icon flips its expansion and rebuilds the list,
 * and any other click is routed by item id to MainActivity. In tablet mode, sections for five
 * issues load asynchronously and trigger one more rebuild when they arrive.
 */
package com.bririzo.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.collection.LongSparseArray
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.article.Issue
import com.bririzo.article.Section
import com.bririzo.domain.Identified
import com.bririzo.menu.recycler.CalendarInformerItem
import com.bririzo.menu.recycler.CalendarInformerItemAdapter
import com.bririzo.menu.recycler.FooterItem
import com.bririzo.menu.recycler.FooterItemAdapter
import com.bririzo.menu.recycler.MenuItem
import com.bririzo.menu.recycler.MenuItemAdapter
import com.bririzo.network.PageQuery
import com.bririzo.view.SearchView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.SearchItem
import com.bririzo.view.recycler.SearchItemAdapter
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.toObservable

/**
 * Side menu fragment.
 */
class SideMenuFragment : Fragment(), AnyAdapter.OnItemClickListener, SearchView.Listener {
    /** Adapter with menu items. */
    lateinit var adapter: AnyAdapter

    /** Recycler view. */
    lateinit var recycler: RecyclerView

    /** Set `true` if this menu is located on the tablet view. */
    private var tabletMode: Boolean = false

    /** Map with expanded items. */
    private val expandedItems = LongSparseArray<Boolean>()

    /** Map with sections. */
    private var sections: Map<Long, List<Section>> = emptyMap()

    /** Map with items of ArticleList. */
    private val articleListItemsMap = LongSparseArray<ArticleListParams>()

    /** Subscription of the sections query, released with the fragment. */
    private var sectionsSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This resource fixes the layout for the fragment's lifetime, and toggleExpandedItem
        // relies on it to pick which list to rebuild.
        tabletMode = resources.getBoolean(R.bool.with_bottom_navigation)

        // The adapter is built here rather than in onViewCreated, so the item list and expansion
        // state outlive a destroyed and recreated view; onViewCreated only attaches it.
        adapter = AnyAdapter(context!!).apply {
            addItemAdapter(FooterItemAdapter(2))
            addItemAdapter(SearchItemAdapter(3, this@SideMenuFragment))
            addItemAdapter(MenuItemAdapter(5, R.layout.item_menu_section, 1))
            addItemAdapter(MenuItemAdapter(4, R.layout.item_menu_sub_section, 2))
            addItemAdapter(CalendarInformerItemAdapter(6, null))
            onItemClickListener = this@SideMenuFragment
            // Every rebuild replaces the whole list and calls notifyDataSetChanged, and stable ids
            // let RecyclerView keep rows matched across those rebuilds.
            setHasStableIds(true)
        }

        // The tablet list is shown at once without section rows, because sections is still empty;
        // querySections fills it later and rebuilds.
        if (tabletMode) {
            /* Update and show menu for a tablet mode. */
            updateItemsTablet()

            if (sections.isEmpty()) {
                querySections()
            }
        } else {
            /* Update and show the phone menu. */
            updateItems()
        }
    }

    /**
     * Rebuilds the tablet list as one top-level row per issue, each expandable into its sections,
     * followed by the calendar informer. Unlike the phone list, it has no search, fixed navigation
     * rows or footer.
     */
    private fun updateItemsTablet() {
        val items = ArrayList<Any>()

        addSection(items, Issue.EVENTS_ID, R.string.tab_issue_events)
        addSection(items, Issue.PEOPLE_ID, R.string.tab_issue_people)
        addSection(items, Issue.STORIES_ID, R.string.tab_issue_stroies)
        addSection(items, Issue.TRADITIONS_ID, R.string.tab_issue_traditions)
        // Interview and columns pass false, so until toggled they carry a null expansion flag
        // instead of false, and querySections never loads their sections.
        addSection(items, Issue.INTERVIEW_ID, R.string.tab_issue_interview, false)
        addSection(items, Issue.COLUMNS_ID, R.string.tab_issue_columns, false)
        addSection(items, Issue.FOOD_ID, R.string.tab_issue_food)

        items.add(CalendarInformerItem(70L))

        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    /**
     * Issue item ids are 10000 times the issue id, and section item ids add the section id; for
     * example, issue 3 gives 30000 and its section 12 gives 30012. When addSections is false and
     * the issue was never toggled, expanded stays null while wasExpanded is false, and MenuItem
     * receives both.
     */
    private fun addSection(items: ArrayList<Any>, issueId: Long, @StringRes titleId: Int, addSections: Boolean = true) {
        val issueItemId = 10000L * issueId
        var expanded: Boolean? = expandedItems[issueItemId]

        if (addSections && expanded == null) {
            expanded = false
        }

        val wasExpanded = expanded ?: false
        items.add(MenuItem(issueItemId, 0, getString(titleId), 1, wasExpanded, expanded))
        // A tablet issue row maps to section 0, whereas phone rows from addArticleListItem map to
        // -1.
        articleListItemsMap.put(issueItemId, ArticleListParams(issueId, 0L))

        if (wasExpanded) {
            // If this issue's sections have not been loaded, the ?: return leaves the method, so
            // an expanded issue shows no rows until querySections delivers.
            for ((sectionId, sectionName) in sections[issueId] ?: return) {
                val sectionItemId = issueItemId + sectionId
                items.add(MenuItem(sectionItemId, 0, sectionName, 2))
                articleListItemsMap.put(sectionItemId, ArticleListParams(issueId, sectionId))
            }
        }
    }

    /**
     * Rebuilds the phone list in fixed order: search, the expandable articles row with id 80,
     * bookmarks, library, map, compass, calendar informer and footer. Ids 30 to 80 are matched
     * literally in onItemClick.
     */
    private fun updateItems() {
        val items = ArrayList<Any>()

        items.add(SearchItem(10L, null))

        val wasArticlesExpanded = expandedItems[80L] ?: false
        items.add(MenuItem(80L, R.drawable.ic_articles, getString(R.string.navigation_articles),
                1, wasArticlesExpanded, wasArticlesExpanded))

        // Issue rows are added only while id 80 is expanded, and they never expand into sections.
        if (wasArticlesExpanded) {
            addArticleListItem(items, Issue.EVENTS_ID, R.string.tab_issue_events)
            addArticleListItem(items, Issue.PEOPLE_ID, R.string.tab_issue_people)
            addArticleListItem(items, Issue.STORIES_ID, R.string.tab_issue_stroies)
            addArticleListItem(items, Issue.TRADITIONS_ID, R.string.tab_issue_traditions)
            addArticleListItem(items, Issue.INTERVIEW_ID, R.string.tab_issue_interview)
            addArticleListItem(items, Issue.COLUMNS_ID, R.string.tab_issue_columns)
            addArticleListItem(items, Issue.FOOD_ID, R.string.tab_issue_food)
        }

        items.add(MenuItem(30L, R.drawable.ic_bookmarks, getString(R.string.navigation_bookmarks), 1))
        items.add(MenuItem(40L, R.drawable.ic_library, getString(R.string.navigation_library), 1))
        items.add(MenuItem(50L, R.drawable.ic_map, getString(R.string.navigation_map), 1))
        items.add(MenuItem(60L, R.drawable.ic_compass, getString(R.string.navigation_compass), 1))
        items.add(CalendarInformerItem(70L))
        items.add(FooterItem())

        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private fun addArticleListItem(items: ArrayList<Any>, issueId: Long, @StringRes titleId: Int) {
        val itemId = 10000L * issueId
        items.add(MenuItem(itemId, 0, getString(titleId), 2))
        articleListItemsMap.put(itemId, ArticleListParams(issueId, -1L))
    }

    /**
     * Unsubscribing here keeps a late section result from calling updateItemsTablet after the
     * fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        sectionsSubscription?.unsubscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_side_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.recycler)
        recycler.setLayoutManager(LinearLayoutManager(activity))
        // The adapter already holds items from onCreate, so the list appears as soon as it is
        // attached.
        recycler.setAdapter(adapter)
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Clicks are ignored when the fragment is not attached to a MainActivity or the item has
        // no id.
        val mainActivity = activity as? MainActivity

        if (item is Identified && mainActivity != null) {
            // A tap on the action icon only toggles expansion, while a tap elsewhere on the same
            // item navigates.
            if (view.id == R.id.action_icon) {
                toggleExpandedItem(item.id)
            } else {
                when (item.id) {
                    80L -> mainActivity.showArticles()
                    30L -> mainActivity.showBookmarks()
                    40L -> mainActivity.showLibrary()
                    50L -> mainActivity.showMap()
                    60L -> mainActivity.showCompass()
                    else -> articleListItemsMap[item.id]?.let {
                        mainActivity.showArticles(it.issueId, it.sectionId)
                    }
                }
            }
        }
    }

    /**
     * A missing entry counts as collapsed, so the first toggle stores true; the list is then
     * rebuilt in the mode chosen in onCreate.
     */
    private fun toggleExpandedItem(itemId: Long) {
        val wasExpanded = expandedItems[itemId] ?: false
        expandedItems.put(itemId, !wasExpanded)

        if (tabletMode) {
            updateItemsTablet()
        } else {
            updateItems()
        }
    }

    override fun onCommitSearchQuery(view: SearchView, query: String) {
        // The field is cleared before navigating so the committed query does not stay in the menu.
        view.text = ""

        (activity as? MainActivity)?.showSearch(query)
    }

    override fun onSearchQueryChanged(view: SearchView, query: String) {
    }

    /**
     * Requests the first page of up to 100 sections for five issues in parallel, leaving out
     * interview and columns.
     */
    private fun querySections() {
        val articles = mainApp!!.articles

        // Each failed query becomes an empty list, so one error still lets toMap emit a map with
        // every issue. toMap waits for all queries to finish and emits once, keyed by issue id, so
        // the order of results does not matter.
        sectionsSubscription = longArrayOf(Issue.EVENTS_ID, Issue.PEOPLE_ID, Issue.STORIES_ID, Issue.TRADITIONS_ID, Issue.FOOD_ID)
                .toObservable()
                .flatMap { id ->
                    articles.querySections(id, PageQuery(1, 100))
                            .map { it.items }
                            .onErrorReturn { emptyList<Section>() }
                            .map { Pair(id, it) }
                }
                .toMap({ it.first }, { it.second })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Map<Long, List<Section>>> {
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                    }

                    // observeOn delivers this on the main thread, where replacing sections and
                    // rebuilding the adapter must happen.
                    override fun onNext(t: Map<Long, List<Section>>) {
                        sections = t
                        updateItemsTablet()
                    }
                })
    }

    /**
     * Class with parameters of ArticleList view.
     */
    private class ArticleListParams(var issueId: Long, var sectionId: Long)
}
