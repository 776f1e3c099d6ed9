/*
 * Lets the user search places by name and pick one as a manual location. Keystrokes go into
 * querySubject, and the pipeline subscribed in onResume turns them into autocomplete lookups whose
 * results fill the list and set the state layout. Tapping a row looks up that place's location by
 * its key, stores it in settings, logs an analytics event and closes the screen. The search
 * subscription lives from onResume to onPause, and the place lookup is dropped in onDestroy.
 */
package com.bririzo.location

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.extension.hideSoftInput
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView
import com.bririzo.view.SearchView
import com.bririzo.view.ThreeStateLayout
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.MaterialListItem
import com.bririzo.view.recycler.MaterialListItemAdapter
import java.util.concurrent.TimeUnit
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subjects.BehaviorSubject

class LocationPickerActivity : AppCompatActivity(), AppToolbarView.OnButtonClickListener,
        SearchView.Listener, AnyAdapter.OnItemClickListener {

    private lateinit var placesHelper: PlacesApiHelper
    private lateinit var searchView: SearchView
    private lateinit var stateLayout: ThreeStateLayout
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: AnyAdapter

    /**
     * Seeded with an empty query. A BehaviorSubject replays its latest value to each new
     * subscriber, so every onResume searches again for the last text typed.
     */
    private val querySubject: BehaviorSubject<String> = BehaviorSubject.create("")
    private var searchSubscription: Subscription? = null
    private var placeSubscription: Subscription? = null
    /**
     * Each pair holds the key passed to queryPlaceLocation and the text shown in its row.
     */
    private var places: List<Pair<String, String>> = listOf()
        set(value) {
            field = value
            // The setter rebuilds every row and redraws the whole list, keying each row by the
            // hash of its place key.
            adapter.items = value.map { MaterialListItem(it.first.hashCode().toLong(), it.second, null, null) }
            adapter.notifyDataSetChanged()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_picker)

        placesHelper = PlacesApiHelper(mainApp)
        adapter = AnyAdapter(this)
        adapter.addItemAdapter(MaterialListItemAdapter(1))
        adapter.onItemClickListener = this

        val appToolbarView = findViewById<AppToolbarView>(R.id.app_toolbar)
        appToolbarView.title = getString(R.string.title_settings_location)
        appToolbarView.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        appToolbarView.optionsIcon?.visible = false
        appToolbarView.onButtonClickListener = this

        stateLayout = findViewById(R.id.state_layout)

        searchView = findViewById(R.id.search_view)
        searchView.textView.hint = getString(R.string.search_location_hint)
        // Focuses the search field so typing can start at once.
        searchView.textView.requestFocus()
        searchView.listener = this

        recycler = findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // A query runs only after 1000 ms without a new keystroke. Each keystroke restarts the
        // wait, and a newer query drops the answer to an older one still running.
        this.searchSubscription = querySubject
                .debounce(1000, TimeUnit.MILLISECONDS)
                .switchMap(placesHelper::queryAutocomplete)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<List<Pair<String, String>>> {
                    override fun onCompleted() {}
                    // In RxJava an error ends the subscription, so further typing does nothing
                    // until the next onResume subscribes again.
                    override fun onError(error: Throwable) {
                        stateLayout.showError(error)
                    }

                    override fun onNext(t: List<Pair<String, String>>) {
                        places = t
                        if (t.isNotEmpty()) {
                            stateLayout.showContent()
                        } else {
                            // Empty results show a fixed message rather than an empty list.
                            stateLayout.showEmpty("Для данного запроса города не найдены")
                        }
                    }
                })
    }

    override fun onPause() {
        super.onPause()
        // Stops the search pipeline; onResume rebuilds it, and the subject replays the last query.
        searchSubscription?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A place still being looked up when the screen goes is neither saved nor closes it.
        placeSubscription?.unsubscribe()
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        // The options icon is hidden in onCreate, so only the back arrow reaches this, and it
        // closes the screen.
        finish()
        return true
    }

    override fun onCommitSearchQuery(view: SearchView, query: String) {
        // Committing only hides the keyboard, since searching already follows every text change.
        hideSoftInput()
    }

    override fun onSearchQueryChanged(view: SearchView, query: String) {
        querySubject.onNext(query)
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        stateLayout.showLoading()
        // The tapped position indexes places, which matches the adapter's rows because the setter
        // rebuilds both together.
        placeSubscription = placesHelper.queryPlaceLocation(places[position].first)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserLocation> {
                    override fun onNext(t: UserLocation) {
                        val app = this@LocationPickerActivity.mainApp
                        app.settings.manualLocation = t
                        val bundle = Bundle()
                        // Analytics gets "unknown" when the place has no city name.
                        bundle.putString("city", t.cityName ?: "unknown")
                        this@LocationPickerActivity.analytics.logEvent("set_manual_user_location", bundle)
                        finish()
                    }

                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {
                        // On failure the screen stays open and shows the error in place of the
                        // list.
                        stateLayout.showError(e)
                    }
                })
    }
}
