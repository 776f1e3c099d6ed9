/*
 * Base fragment that shows a list of arbitrary items in a RecyclerView inside a swipe-refresh
 * layout and a three-state layout. Setting adapterItems runs the subclass hook
 * onRefineAdapterItems, pushes the result into the AnyAdapter, and picks the empty, loading, error
 * or content state from the refined list. The first visible position is saved in
 * onSaveInstanceState, read back in onCreate and applied once, the next time content is shown.
 * Views are bound in onViewCreated, so adapterItems must not be set before then. Pull-to-refresh
 * starts disabled, and onRefresh does nothing unless a subclass overrides it.
 */
package com.bririzo.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bririzo.R
import com.bririzo.view.ThreeStateLayout
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.LoadingItem

abstract class SimpleRecyclerFragment : Fragment(),
        SwipeRefreshLayout.OnRefreshListener {
    lateinit var stateLayout: ThreeStateLayout
        protected set
    lateinit var recyclerView: RecyclerView
        protected set
    lateinit var refreshLayout: SwipeRefreshLayout
        protected set
    lateinit var adapter: AnyAdapter
        protected set
    var adapterItems: List<Any>
        get() = adapter.items
        set(value) {
            // Subclasses may add, drop or reorder items here. The state chosen below depends on
            // the refined list, not the one passed in.
            var processedItems = onRefineAdapterItems(value)
            adapter.items = processedItems
            adapter.notifyDataSetChanged()
            // A single LoadingItem or Error item selects the matching layout state
            when {
                processedItems.isEmpty() -> {
                    stateLayout.showEmpty()
                }
                // For example, [LoadingItem] shows the loading state and [Error] shows that error,
                // while [LoadingItem, x] has two items and falls through to content.
                processedItems.size == 1 -> {
                    when (processedItems[0]) {
                        is LoadingItem -> stateLayout.showLoading()
                        is Error -> stateLayout.showError(processedItems[0] as Error)
                        else -> {
                            stateLayout.showContent()
                            restoreRecyclerPosition()
                        }
                    }
                }
                else -> {
                    stateLayout.showContent()
                    restoreRecyclerPosition()
                }
            }
        }
    /**
     * Position to scroll to the next time content is shown; -1 means nothing is pending.
     */
    private var firstVisiblePosition = -1


    /**
     * Only changes the layout when a refresh indicator is actually running.
     */
    fun notifyFinishRefreshing() {
        if (refreshLayout.isRefreshing) {
            refreshLayout.isRefreshing = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is saved while the fragment has no view, because recyclerView belongs to a
        // destroyed or never-created view.
        view?.let {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager != null) {
                val firstVisibleItem = when (layoutManager) {
                    is LinearLayoutManager -> layoutManager.findFirstVisibleItemPosition()
                    is GridLayoutManager -> layoutManager.findFirstCompletelyVisibleItemPosition()
                    else -> -1
                }
                // A negative result, such as -1 for an empty list, is not written, so the restore
                // step later reads the default -1.
                if (firstVisibleItem >= 0) {
                    outState.putInt("__recycler_first_visible_position", firstVisibleItem)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // activity!! throws if the fragment is not attached. The adapter is created once per
        // fragment instance and is attached again to each new RecyclerView in onViewCreated.
        adapter = AnyAdapter(activity!!)
        firstVisiblePosition = savedInstanceState?.getInt("__recycler_first_visible_position", -1) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_simple, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        stateLayout = view.findViewById(R.id.three_state)
        recyclerView = view.findViewById(R.id.recycler)
        refreshLayout = view.findViewById(R.id.swipe_refresh)
        recyclerView.adapter = adapter
        // The refresh gesture is off until a subclass enables refreshLayout and overrides
        // onRefresh.
        refreshLayout.isEnabled = false
        refreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorSecondaryAccent)
        refreshLayout.setOnRefreshListener(this)
    }

    /**
     * By default the items are returned unchanged.
     */
    protected open fun onRefineAdapterItems(items: List<Any>): List<Any> {
        return items
    }

    override fun onRefresh() { }
    /**
     * Called each time content is shown, but it scrolls only while a saved position is pending.
     */
    protected fun restoreRecyclerPosition() {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager != null) {
            if (firstVisiblePosition >= 0) {
                when (layoutManager) {
                    is LinearLayoutManager ->
                        layoutManager.scrollToPosition(firstVisiblePosition)
                    is GridLayoutManager ->
                        layoutManager.scrollToPosition(firstVisiblePosition)
                }
                // Clearing the pending position keeps later item updates from jumping the list
                // back to it.
                firstVisiblePosition = -1
            }
        }
    }
}
