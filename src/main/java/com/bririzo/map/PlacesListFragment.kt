/*
 * Shows a scrolling, paged list of places and hands all loading to a PlacesListPresenter, which it
 * attaches as view only between onResume and onPause. Across recreation the presenter is parked in
 * GlobalCache under the saved Bundle and popped again in onCreate, so loaded pages survive. The
 * refresh and next-page hooks from InfiniteRecyclerFragment call into the presenter. Clicks go to
 * the parent MapFragment, and the lookup helpers read places back out of the adapter items.
 */
package com.bririzo.map

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bririzo.app.InfiniteRecyclerFragment
import com.bririzo.app.mainApp
import com.bririzo.map.recycler.PlaceItem
import com.bririzo.map.recycler.PlaceItemAdapter
import com.bririzo.util.GlobalCache
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.LoadingItemAdapter
import com.bririzo.view.recycler.MessageItemAdapter

class PlacesListFragment : InfiniteRecyclerFragment(), AnyAdapter.OnItemClickListener {
    companion object {
        /**
         * A null flag stores no key, so createPresenter passes null rather than false to the
         * presenter.
         */
        fun newInstance(favorites: Boolean?): PlacesListFragment {
            val result = PlacesListFragment()
            result.arguments = Bundle().apply {
                favorites?.let { putBoolean("favorites", it) }
            }
            return result
        }
    }

    var presenter : PlacesListPresenter ? = null
    /**
     * Non-null only between onSaveInstanceState and the next onStart; while set, the presenter
     * sits in GlobalCache for a new instance.
     */
    private var savedState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null)
            // Popping removes the entry, so the presenter is owned by one instance at a time.
            presenter = GlobalCache.pop("presenter", savedInstanceState)
        if (presenter == null)
            presenter = createPresenter()

        threshold = 10
        adapter.setHasStableIds(true)
        adapter.addItemAdapter(PlaceItemAdapter(1))
        adapter.addItemAdapter(LoadingItemAdapter(2))
        adapter.addItemAdapter(MessageItemAdapter(3))
        adapter.onItemClickListener = this
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.let {
            GlobalCache.put("presenter", it, outState)
        }
        savedState = outState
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
        // Destroying a presenter that is parked for the next instance would end its update
        // subscription, so it is left alive.
        if (savedState == null) {
            presenter?.destroy()
        }
    }

    private fun createPresenter() = PlacesListPresenter(
        mainApp!!,
        arguments?.takeIf { it.containsKey("favorites") }?.getBoolean("favorites")).apply {
        // Set after construction, so the setter's reload runs after the first page request that
        // init starts.
        location = ((parentFragment as? MapFragment)?.currentLocation)?.toLatLng()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(activity)
    }

    override fun onResume() {
        super.onResume()
        // Assigning the view also pushes the pager's current items, so a restored presenter
        // refills the list at once.
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
    }

    override fun onRefresh() {
        presenter?.requestReset()
    }

    override fun onRequestLoadNextPage() {
        presenter?.requestNextPage()
    }

    override fun canLoadNextPage(): Boolean {
        return presenter?.readyToLoadNextPage() ?: false
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Items may be bare Place objects or PlaceItem rows; any other row, such as loading or
        // message rows, is ignored.
        val place = (item as? Place)
            ?: (item as? PlaceItem)?.place
            ?: return

        (parentFragment as MapFragment).onPlaceClicked(this, place)
    }

    fun getPlace(index: Int): Place? {
        return adapter.items.let {
            // The index counts all adapter rows, so a loading or message row at that position
            // gives null.
            if (index < it.size)
                (it[index] as? PlaceItem)?.place
            else
                null
        }
    }

    fun findPlace(placeId: Long): Place? {
        return adapter.items
            .mapNotNull { (it as? PlaceItem)?.place }.firstOrNull { it.id == placeId }
    }

    fun nextPlace(placeId: Long, offset: Int): Place? {
        val allPlaces = adapter.items.asSequence().mapNotNull { (it as? PlaceItem)?.place }.toList()
        // An unknown id stays -1 and wraps to the last place. With places A, B, C: C plus 1 gives
        // 3, which wraps to A. A minus 1 gives -1, which wraps to C. An empty list gives -1 and
        // returns null.
        var nextIndex = allPlaces.indexOfFirst { it.id == placeId }.let { if (it >= 0) it + offset else it }
        // Wrap around past either end of the list
        if (nextIndex >= allPlaces.size)
            nextIndex = 0
        else if (nextIndex < 0)
            nextIndex = allPlaces.size - 1
        return allPlaces.getOrNull(nextIndex)
    }

    fun clearFavorites() {
        for (item in adapter.items) {
            val place = (item as? PlaceItem)?.place ?: continue
            // Changes only the Place objects held by the adapter items.
            place.favorite = false
        }
    }
}
