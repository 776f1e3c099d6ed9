/*
 * Search, place types and the favourites flag are kept in fields here. Each change is pushed to
 * the list's presenter and into a fresh marker query. Camera stops and place sync or change events
 * also re-query the markers. What the panel shows rests on two flags that updatePanels turns into
 * visibilities. Views are bound in onViewCreated before any query touches them. The change stream
 * lives from onResume to onPause, and the marker query is cancelled when the view goes.
 */
package com.bririzo.map

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.bririzo.R
import com.bririzo.app.OnBackPressedHandler
import com.bririzo.app.mainApp
import com.bririzo.extension.gone
import com.bririzo.extension.visible
import com.bririzo.location.LocationActivity
import com.bririzo.location.UserLocation
import com.bririzo.map.view.MapTabBarView
import com.bririzo.stubs.maps.PlainMapView
import com.bririzo.view.AppToolbarView
import com.bririzo.view.FilterChipsView
import com.bririzo.view.SearchView
import java.util.concurrent.TimeUnit
import kotlin.math.max
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * The map section: the map of places above a panel holding the places list or one place's
 * details. The tab bar opens the filters (search and place types), switches the list and the
 * markers to the user's own places, and starts AddPlaceActivity. Markers are queried for the
 * visible bounds, grouped per country or city until the map is zoomed in close.
 */
class MapFragment : Fragment(),
    OnBackPressedHandler,
    LocationActivity.OnUserLocationChangedListener,
    MapTabBarView.OnTabClickListener,
    SearchView.Listener,
    FilterChipsView.OnSelectionChangedListener,
    PlainMapView.OnCameraIdleListener {

    /**
     * The last location the hosting LocationActivity gave; null until the first one arrives.
     */
    var currentLocation: UserLocation? = null
        private set

    /**
     * Set in onCreate from R.bool.with_bottom_navigation. In this mode the toolbar's menu and
     * options icons are hidden.
     */
    var tabletMode = false
        private set

    /**
     * Marks the place on the map and moves the camera to it.
     */
    var selectedPlaceId: Long? = null
        set(value) {
            field = value
            // A null id only clears the field. The marker highlight follows on the next marker
            // query.
            value ?: return
            // This subscription is not kept in markersSubscription, so a later marker query does
            // not cancel it.
            mainApp!!.places.queryPlaces(PlacesService.PlacesQuery(longArrayOf(value)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ places ->
                    places.firstOrNull()?.let {
                        // location[0] is taken as latitude and [1] as longitude. The camera zooms
                        // in to at least ZOOM_PLACES: at zoom 4 it goes to 10, at 14 it stays at
                        // 14.
                        mapView.moveCamera(LatLng(it.location[0], it.location[1]), max(mapView.zoom, ZOOM_PLACES))
                    }
                }, {})
        }

    /**
     * Bound in onViewCreated; no method that reads them may run before that.
     */
    private lateinit var mapView: PlainMapView
    private lateinit var tabBarView: MapTabBarView
    private lateinit var filtersPanel: View
    private lateinit var filtersView: FilterChipsView
    private lateinit var panelView: View
    private lateinit var listContainer: View
    private lateinit var detailsContainer: View

    /**
     * These outlive the list fragment: showFavorites copies search and types into a new list, and
     * queryMarkers sends all three.
     */
    private var favorites = false
    /**
     * mapShown wins over detailsShown in updatePanels and in Back handling.
     */
    private var detailsShown = false
    private var mapShown = false
    private var search: String? = null
    private var types: Set<Long>? = null

    /**
     * Cancelled before each new marker query, so an earlier, slower answer cannot redraw markers
     * for old bounds or filters.
     */
    private var markersSubscription: Subscription? = null
    private var changesSubscription: Subscription? = null

    /**
     * Found by tag, so fragments the FragmentManager restores after recreation are found again.
     * The result is null while no fragment with that tag is attached.
     */
    private val placesList: PlacesListFragment?
        get() = childFragmentManager.findFragmentByTag("list") as? PlacesListFragment

    private val placeDetails: PlaceDetailsFragment?
        get() = childFragmentManager.findFragmentByTag("details") as? PlaceDetailsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabletMode = resources.getBoolean(R.bool.with_bottom_navigation)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_map, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<AppToolbarView>(R.id.app_toolbar)
        toolbar.title = getString(R.string.navigation_map)
        if (tabletMode) {
            toolbar.menuIcon?.visible = false
            toolbar.optionsIcon?.visible = false
        }

        mapView = view.findViewById(R.id.map)
        mapView.onCameraIdleListener = this
        tabBarView = view.findViewById(R.id.tab_bar)
        tabBarView.onTabClickListener = this
        // Shows the favourites state on the My places tab.
        tabBarView.myPlacesTabView.isActivated = favorites
        filtersPanel = view.findViewById(R.id.filters_panel)
        filtersPanel.gone = true
        view.findViewById<SearchView>(R.id.search_view).listener = this
        filtersView = view.findViewById(R.id.filters_container)
        filtersView.onSelectionChangedListener = this
        panelView = view.findViewById(R.id.panel)
        listContainer = view.findViewById(R.id.list_container)
        detailsContainer = view.findViewById(R.id.details_container)
        // Must come after listContainer and detailsContainer are bound, since it sets their
        // visibility.
        updatePanels()

        // On recreation the child fragments come back with their tags, so they are added only on a
        // fresh start.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.list_container, PlacesListFragment.newInstance(null), "list")
                .add(R.id.details_container, PlaceDetailsFragment(), "details")
                .commit()
        }
        // Fills the filter chips with the place types.
        queryTypes()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The marker callback touches mapView, so it is stopped with the view.
        markersSubscription?.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        (activity as? LocationActivity)?.addListener(this)
        // Synced or changed places refresh the markers and the type filters, 200 ms after the
        // last event.
        changesSubscription = Observable.merge(mainApp!!.places.placesSyncedSubject, mainApp!!.places.placesChangedSubject)
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Re-querying the types keeps the filter chips in line with the synced places.
                queryMarkers()
                queryTypes()
            }, {})
    }

    override fun onPause() {
        super.onPause()
        (activity as? LocationActivity)?.removeListener(this)
        changesSubscription?.unsubscribe()
    }

    override fun onUserLocationChanged(activity: LocationActivity, location: UserLocation) {
        // The camera goes to the user on the first location only, unless a place is selected.
        if (currentLocation == null && selectedPlaceId == null) {
            mapView.moveCamera(location.toLatLng(), ZOOM_PLACES)
        }
        // Stored after the check, so the check sees the previous location.
        currentLocation = location
        placesList?.presenter?.location = location.toLatLng()
    }

    /**
     * Phone mode: the map takes the whole section until Back brings the panel back.
     */
    fun showMap() {
        mapShown = true
        updatePanels()
    }

    fun onPlaceClicked(fragment: PlacesListFragment, place: Place) {
        showDetails(place.id)
    }

    fun onPlaceDetailsLoaded(fragment: PlaceDetailsFragment, place: Place, type: PlaceType?) {}

    override fun onBackPressed(): Boolean {
        // Returning false lets Back go on to the host. With both flags set, the first Back hides
        // the map, the second leaves the details, and the third falls through.
        if (view == null) return false
        when {
            mapShown -> mapShown = false
            detailsShown -> detailsShown = false
            else -> return false
        }
        updatePanels()
        return true
    }

    /**
     * Tab 0 is the filters, 1 My places, 2 adding a place.
     */
    override fun onTabClick(view: MapTabBarView, tab: Int) {
        when (tab) {
            0 -> {
                // The filters tab is activated exactly while the panel is visible.
                filtersPanel.gone = !filtersPanel.gone
                view.filtersTabView.isActivated = !filtersPanel.gone
            }
            1 -> showFavorites(!favorites)
            2 -> startActivity(Intent(activity, AddPlaceActivity::class.java))
        }
    }

    /**
     * The query is stored so that a list made later and every marker query use it too.
     */
    override fun onSearchQueryChanged(view: SearchView, query: String) {
        search = query
        placesList?.presenter?.search = query
        queryMarkers()
    }

    /**
     * Nothing more to do: each query change has already been applied.
     */
    override fun onCommitSearchQuery(view: SearchView, query: String) {}

    override fun onSelectionChanged(view: FilterChipsView, selectedItemIds: Set<Long>) {
        // types stays null until the chips first report a selection.
        types = selectedItemIds
        placesList?.presenter?.types = selectedItemIds
        queryMarkers()
    }

    override fun onCameraIdle() {
        // Each camera stop re-queries for the new bounds and zoom.
        queryMarkers()
    }

    private fun showDetails(placeId: Long) {
        placeDetails?.placeId = placeId
        detailsShown = true
        // Showing details also leaves map-only mode, so the panel is visible.
        mapShown = false
        updatePanels()
    }

    /**
     * The list's favourites filter is fixed when it is made, so the list is made anew.
     */
    private fun showFavorites(favorites: Boolean) {
        this.favorites = favorites
        tabBarView.myPlacesTabView.isActivated = favorites
        val list = PlacesListFragment.newInstance(if (favorites) true else null)
        // commitNow adds the new list at once, before its presenter is given the current filters
        // on the next lines.
        childFragmentManager.beginTransaction()
            .replace(R.id.list_container, list, "list")
            .commitNow()
        list.presenter?.search = search
        list.presenter?.types = types
        detailsShown = false
        mapShown = false
        updatePanels()
        queryMarkers()
    }

    /**
     * The panel hides when mapShown is set. Inside it, exactly one of list and details is visible.
     */
    private fun updatePanels() {
        panelView.gone = mapShown
        listContainer.gone = detailsShown
        detailsContainer.gone = !detailsShown
    }

    private fun queryTypes() {
        // The result replaces the chip items. An error leaves them as they were.
        mainApp!!.places.queryPlaceTypes()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ filtersView.items = it }, {})
    }

    private fun queryMarkers() {
        val bounds = mapView.bounds
        val zoom = mapView.zoom
        // Zoom 4 gives level 2, zoom 8 gives level 1, and zoom 10 or more gives level 0.
        val level = if (zoom < ZOOM_CITIES) 2 else if (zoom < ZOOM_PLACES) 1 else 0
        markersSubscription?.unsubscribe()
        // Bounds go as south-west latitude, longitude, then north-east latitude, longitude. A
        // false favourites flag is sent as null.
        markersSubscription = mainApp!!.places.queryPlaceMarkers(PlacesService.PlacesQuery(
            bounds = doubleArrayOf(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude),
            types = types,
            search = search,
            favorites = if (favorites) true else null,
            clusterLevel = level
        ))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ markers ->
                mapView.clear()
                // The map is cleared and redrawn in full. A marker is highlighted only at level 0
                // and only when its id equals selectedPlaceId.
                for (marker in markers) {
                    mapView.addMarker(marker.position, marker.id, level == 0 && marker.id == selectedPlaceId)
                }
            }, {})
    }

    companion object {
        // From this zoom on the markers are grouped per city, and from ZOOM_PLACES on they are
        // single places.
        private const val ZOOM_CITIES = 6f
        private const val ZOOM_PLACES = 10f
    }
}
