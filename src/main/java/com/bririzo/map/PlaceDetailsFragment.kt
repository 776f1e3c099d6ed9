/*
 * Shows the details of one place, chosen by id. Setting placeId, or restoring it from saved state,
 * calls queryPlace. That call runs only while the fragment is resumed, loads the place and then
 * its type from mainApp's places service, and delivers the pair back to this fragment as its own
 * Observer. onNext stores both values, tells a parent MapFragment and fills the views through
 * updateView. While resumed, sync notifications trigger a reload. Taps on the rows open the map, a
 * dialer or mail chooser, or toggle the favorite flag, first asking the user to log in when not
 * authorized.
 */
package com.bririzo.map

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.auth.LogInDialogFragment
import com.bririzo.map.recycler.PlaceItemAdapter
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class PlaceDetailsFragment : Fragment(), LogInDialogFragment.Callback, View.OnClickListener,
    Observer<Pair<Place, PlaceType?>> {

    lateinit var titleView: TextView
    lateinit var categoryView: TextView
    lateinit var addressView: TextView
    lateinit var phoneView: TextView
    lateinit var emailView: TextView
    lateinit var bookmarkTextView: TextView
    lateinit var bookmarkIconView: ImageView
    lateinit var descriptionView: TextView

    private lateinit var locationContainer: View
    private lateinit var phoneContainer: View
    private lateinit var emailContainer: View
    private lateinit var bookmarkContainer: View

    private var changesDisposable: Subscription? = null
    private var placeDisposable: Subscription? = null

    var place: Place? = null
    var category: PlaceType? = null

    /**
     * Every assignment runs queryPlace, including the restore in onCreate. Before onResume that
     * call returns at once, so onResume loads the id because place is still null.
     */
    var placeId: Long? = null
        set(value) {
            field = value
            queryPlace()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Assigning through the property goes through the setter above; a bundle without the key
        // leaves placeId null.
        savedInstanceState?.run {
            if (containsKey("place_id")) {
                placeId = getLong("place_id")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_place_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val headerLayout = view.findViewById<View>(R.id.header)
        locationContainer = view.findViewById(R.id.location)
        phoneContainer = view.findViewById(R.id.phone)
        emailContainer = view.findViewById(R.id.email)
        bookmarkContainer = view.findViewById(R.id.bookmark)

        locationContainer.setOnClickListener(this)
        phoneContainer.setOnClickListener(this)
        emailContainer.setOnClickListener(this)
        bookmarkContainer.setOnClickListener(this)
        locationContainer.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_location)
        phoneContainer.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_phone)
        emailContainer.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_mail)

        titleView = headerLayout.findViewById(R.id.title)
        categoryView = headerLayout.findViewById(R.id.category)
        addressView = locationContainer.findViewById(R.id.title)
        phoneView = phoneContainer.findViewById(R.id.title)
        emailView = emailContainer.findViewById(R.id.title)
        bookmarkIconView = bookmarkContainer.findViewById(R.id.icon)
        bookmarkTextView = bookmarkContainer.findViewById(R.id.title)
        descriptionView = view.findViewById(R.id.description)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The id is written only when set, which is what the containsKey check in onCreate
        // expects.
        placeId?.let {
            outState.putLong("place_id", it)
        }
    }

    override fun onResume() {
        super.onResume()

        // Loads only on a resume where no place is held yet; later refreshes come from the sync
        // subscription below.
        if (place == null) {
            queryPlace()
        }

        // Debouncing turns a burst of sync events into one reload: three events 100 ms apart cause
        // a single query 500 ms after the last one. Completion and errors of the subject are
        // ignored.
        changesDisposable = mainApp!!.places.placesSyncedSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onCompleted() {}
                    override fun onError(e: Throwable) {}
                    override fun onNext(t: Long) {
                        queryPlace()
                    }
                })
    }

    override fun onPause() {
        super.onPause()

        // Ends the subscription made in onResume, so each resume creates exactly one.
        changesDisposable?.unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The place query lives until destroy, so a result that arrives while paused still reaches
        // onNext and updates the views.
        placeDisposable?.unsubscribe()
    }

    override fun onClick(view: View) {
        // Taps before a place has loaded do nothing.
        val place = this.place ?: return

        var intent: Intent? = null
        val id: Long
        when (view.id) {
            R.id.location -> {
                id = place.id
                (parentFragment as? MapFragment)?.let {
                    // In tablet mode nothing happens for the location row; otherwise the parent
                    // switches to its map and selects this place.
                    if (!it.tabletMode) {
                        it.showMap()
                        it.selectedPlaceId = id
                    }
                }
            }
            R.id.phone -> intent = Intent(Intent.ACTION_VIEW, Uri.parse("tel:${place.phone}"))
            R.id.email -> {
                intent = Intent(Intent.ACTION_SEND)
                intent.type = "message/rfc822"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(place.email))
            }
            R.id.bookmark -> {
                // The new value is the opposite of the flag currently held, so repeated taps
                // toggle it.
                savePlaceFavorite(!place.favorite)
            }
        }

        // The location and bookmark rows leave intent null, so no activity is started for them.
        intent?.let { startActivity(Intent.createChooser(intent, null)) }
    }

    override fun onLogInSuccess(fragment: LogInDialogFragment) {
        // After login the place is always marked favorite. Passing false means a
        // still-unauthorized state does not open the dialog again.
        savePlaceFavorite(true, false)
    }

    override fun onLogInError(fragment: LogInDialogFragment, error: Throwable) {
        error.localizedMessage?.let {
            Toast.makeText(activity, error.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun savePlaceFavorite(favorite: Boolean, showLogin: Boolean = true) {
        // The requested id is used first, with the loaded place's id as fallback. Without either,
        // nothing is saved.
        val placeId = placeId ?: place?.id ?: return

        if (mainApp?.auth?.authorized == true) {
            // The request runs in the background while the flag and views below are changed at
            // once. The error handler puts the flag back.
            mainApp!!.places.setPlacesFavorite(longArrayOf(placeId), favorite)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({}, { e ->
                        // Not saved: the place keeps its stored flag.
                        place?.favorite = !favorite
                        // The error can arrive after the fragment is detached, and updateView and
                        // onError need an attached activity and views.
                        if (isAdded) {
                            updateView()
                            onError(e)
                        }
                    })
            // Optimistic update, shown before the service answers.
            place?.favorite = favorite
            updateView()
        } else if (showLogin) {
            val message = getString(R.string.auth_log_in_message)
            LogInDialogFragment.createInstance(message, this).show(parentFragmentManager, "login")
        }
    }

    private fun queryPlace() {
        // Runs only while resumed; setters or sync events at other times are skipped until
        // onResume.
        if (!isResumed) return

        val places = mainApp!!.places
        placeId?.let { placeId ->
            val location = (parentFragment as? MapFragment)?.currentLocation?.let {
                doubleArrayOf(it.latitude, it.longitude)
            }

            // A newer query replaces the one still running.
            placeDisposable?.unsubscribe()
            // Results come back to this fragment through onNext and onError on the main thread.
            placeDisposable = places.queryPlaces(PlacesService.PlacesQuery(longArrayOf(placeId), location = location))
                    .flatMap {
                        // An empty result becomes Observable.empty, so onNext is not called and
                        // views keep their previous content.
                        it.firstOrNull()?.let { place ->
                            places.queryPlaceTypes(longArrayOf(place.type)).map { types -> Pair(place, types.firstOrNull()) }
                        } ?: Observable.empty<Pair<Place, PlaceType?>>()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this)
        }
    }

    override fun onNext(t: Pair<Place, PlaceType?>) {
        place = t.first
        category = t.second

        (parentFragment as? MapFragment)?.onPlaceDetailsLoaded(this, t.first, t.second)

        updateView()
    }

    override fun onCompleted() {}

    override fun onError(e: Throwable) {
        // Failures of both the place query and the favorite save end up here.
        Toast.makeText(activity, getString(R.string.error_body, e.localizedMessage), Toast.LENGTH_SHORT).show()
    }

    private fun updateView() {
        // Nothing is drawn until a place has loaded.
        val place = place ?: return

        titleView.text = PlaceItemAdapter.buildTitle(activity!!, place)
        categoryView.text = category?.title

        place.address?.let { address ->
            addressView.text = place.address
        }
        // A row is hidden when its field is null. Its text is set only when present, so a hidden
        // row keeps its old text.
        locationContainer.visibility = if (place.address != null) View.VISIBLE else View.GONE

        place.phone?.let { phone ->
            phoneView.text = place.phone
        }
        phoneContainer.visibility = if (place.phone != null) View.VISIBLE else View.GONE

        place.email?.let { email ->
            emailView.text = place.email
        }
        emailContainer.visibility = if (place.email != null) View.VISIBLE else View.GONE

        // Icon, tint and label show the current favorite state and flip with each saved toggle.
        if (place.favorite) {
            bookmarkIconView.setImageResource(R.drawable.ic_bookmark_white_active)
            bookmarkIconView.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorAccent))
            bookmarkTextView.setText(R.string.remove_place_from_favs)
        } else {
            bookmarkIconView.setImageResource(R.drawable.ic_bookmark_white_unactive)
            bookmarkIconView.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorSecondaryAccent))
            bookmarkTextView.setText(R.string.add_place_to_favs)
        }

        descriptionView.text = place.description
    }
}
