/*
 * Loads places page by page from PlacesService, filtered by location, search text, type ids and
 * the favorites flag. Each page query is chained with a query for that page's place types, so rows
 * carry their type. The inner pager flattens all pages into one list of items, loading
 * placeholders and errors, and pushes it to whichever fragment is attached. Sync and change events
 * from the service trigger a reload until destroy unsubscribes.
 */
package com.bririzo.map

import com.google.android.gms.maps.model.LatLng
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.map.recycler.PlaceItem
import com.bririzo.util.Pager
import com.bririzo.view.recycler.LoadingItem
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class PlacesListPresenter(val app: MainApplication,
                          val favorites: Boolean? = null,
                          val pageSize: Int = 50) : Presenter<PlacesListFragment> {
    var location: LatLng? = null
        set(value) {
            // A new location reloads the pages already loaded, while new search text or type
            // filters reset to page 0.
            if (value != field) {
                field = value
                requestReload()
            }
        }
    var search: String? = null
        set(value) {
            if (value != field) {
                field = value
                requestReset()
            }
        }
    var types: Set<Long>? = null
        set(value) {
            if (value != field) {
                field = value
                requestReset()
            }
        }

    override var view: PlacesListFragment? = null
        set(value) {
            field = value
            // pager.result is null until a page has loaded, and the view then gets an empty list.
            value?.adapterItems = pager.result ?: emptyList()
        }

    private inner class PlacesPager(val places: PlacesService) : Pager<List<PlaceItem>, List<Any>>() {
        override fun buildQueryObservable(page: Int): Observable<List<PlaceItem>> {
            // For example, page 2 with pageSize 50 asks for offset 100, count 50.
            return places.queryPlaces(PlacesService.PlacesQuery(
                location = location?.let { doubleArrayOf(it.latitude, it.longitude) },
                search = search,
                types = types,
                favorites = favorites,
                offset = page * pageSize,
                count = pageSize
            )).flatMap { items ->
                items.map { it.type }.distinct().toLongArray().let {
                    // Only the distinct type ids on this page are queried; a place whose type is
                    // not returned gets a null type.
                    places.queryPlaceTypes(it).map { types ->
                        types.associateBy { it.id }.let { typeMap ->
                            items.map {
                                PlaceItem(it, typeMap[it.type])
                            }
                        }
                    }
                }
            }
        }

        override fun onMapPagesToResult(pages: List<Page>) = pages.map {
            // Each page contributes its loaded items, or one LoadingItem while loading, or its
            // error object as a single row, or nothing. Pages are joined in order.
            it.result ?: (
                    if(it.loading)
                        listOf(LoadingItem())
                    else it.error?.let { listOf(it) } ?: emptyList()
                    )
        }.flatten()

        override fun onResultChanged() {
            super.onResultChanged()
            view?.adapterItems = result ?: emptyList()
            // Refreshing is reported finished only once no page is loading.
            if (!loading) view?.notifyFinishRefreshing()
        }
    }

    private val pager = PlacesPager(app.places)
    private var updateSubscription: Subscription? = null

    init {
        // Debouncing turns a burst of events into one reload after 200 ms of quiet, run on the
        // main thread.
        updateSubscription = Observable.merge(app.places.placesSyncedSubject,
                    app.places.placesChangedSubject)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requestReload() })
        // Page 0 starts loading at construction, before any view is attached.
        requestReset()
    }

    override fun destroy() {
        updateSubscription?.unsubscribe()
    }

    override fun requestReload() {
        pager.reloadAllPages(true)
    }

    fun requestReset() {
        pager.clear()
        pager.getPage(0).load(true)
    }

    fun requestNextPage() {
        // With pages 0 to 2 present, this requests page 3.
        pager.getPage(pager.pages.size).load(true)
    }

    fun readyToLoadNextPage(): Boolean {
        return pager.pages.lastOrNull()?.let {
            // An empty or missing last page stops paging; a short but non-empty page still allows
            // one more request.
            !it.loading && it.error == null && !it.result.isNullOrEmpty()
        } ?: false
    }
}
