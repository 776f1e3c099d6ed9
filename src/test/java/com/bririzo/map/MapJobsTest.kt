/*
 * Drives the map screen end to end under Robolectric. Each test starts the home activity with a
 * fixed manual location, waits for the places sync, then reaches the map fragment through the side
 * menu and works on its child fragments: the list, the details and the sign-in dialog. The helpers
 * read state back from the live views: ids() from the list adapter, and markers() from the map
 * view's marker tags, sorted so that draw order never matters. Most checks are conditions handed
 * to idleUntil or runSync rather than plain asserts, because lists, markers and syncs settle after
 * the action that starts them. Some tests also call the stub server over HTTP, acting as a second
 * device on the same account.
 */
package com.bririzo.map

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.StubServer
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.auth.LogInDialogFragment
import com.bririzo.auth.LoginActivity
import com.bririzo.backgroundReturnAndClose
import com.bririzo.clickTarget
import com.bririzo.idle
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.location.UserLocation
import com.bririzo.map.recycler.PlaceItem
import com.bririzo.map.view.MapTabBarView
import com.bririzo.menu.recycler.MenuItem
import com.bririzo.pick
import com.bririzo.redirectOf
import com.bririzo.rowOf
import com.bririzo.runSync
import com.bririzo.stubs.maps.PlainMapView
import com.bririzo.tap
import com.bririzo.texts
import com.bririzo.view.FilterChipsView
import com.bririzo.view.SpinnerPickerView
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MapJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openMap, which every test calls before it touches the controller, main or map.
     */
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var main: MainActivity
    /**
     * Replaced each time mapFromMenu runs, so it always points at the latest map fragment.
     */
    private lateinit var map: MapFragment

    /** The user's place set by hand to Moscow; the program's start, its sync, then the map from the side menu. */
    private fun openMap() {
        // Automatic location is off so the fixed point below is used; the distance order checked
        // in j33 depends on it.
        app.mainApp.settings.autoLocation = false
        app.mainApp.settings.manualLocation = UserLocation(55.7558, 37.6173, 0)
        controller = launchHome()
        main = controller.get() as MainActivity
        // The map is opened only after the first sync has ended, so the list can reach all of its
        // places.
        runSync("the places synced") { app.mainApp.places.lastSyncTime != null }
        mapFromMenu()
        // Eight is the number of places the stub's sync gives, as the full id list in j33 shows.
        idleUntil(what = "the places list") { ids().size == 8 }
    }

    private fun mapFromMenu() {
        (main.supportFragmentManager.findFragmentById(R.id.side_menu)!!.requireView() as RecyclerView)
            .tap { (it as? MenuItem)?.title == main.getString(R.string.navigation_map) }
        // The cast fails if the menu tap did not bring up the map fragment.
        map = main.currentFragment as MapFragment
    }

    /**
     * The list is a child fragment of the map, found by its tag.
     */
    private fun list() = map.childFragmentManager.findFragmentByTag("list") as PlacesListFragment

    /**
     * Rows that are not places are dropped, such as the error row (a Throwable) in
     * placesListShowsAFailedPage.
     */
    private fun ids() = list().adapterItems.filterIsInstance<PlaceItem>().map { it.place.id }

    private fun view(id: Int) = map.requireView().findViewById<View>(id)

    /**
     * Each place marker is tagged with its place id.
     */
    private fun markers() = (view(R.id.map) as PlainMapView).markers.map { it.tag as Long }.sorted()

    /**
     * The tests use index 0 for the filters, 1 to toggle my places, and 2 to start the add-place
     * form.
     */
    private fun tab(index: Int) = (view(R.id.tab_bar) as MapTabBarView).getChildAt(index).performClick()

    private fun search(text: String) = (view(R.id.search_text) as EditText).setText(text)

    private fun chip(title: String) = (view(R.id.filters_container) as FilterChipsView).pick(title)

    /** The user's favourites on the server, as another device signed in with the token sees them, after a change. */
    private fun serverFavourites(token: String, change: String? = null, ids: String = "") =
        (URL("http://localhost:8765/api/places/favorites/" + (change?.let { "$it/" } ?: "")).openConnection() as HttpURLConnection).run {
            // The token belongs to the other device. A null change makes this a plain read of the
            // list.
            setRequestProperty("Authorization", "Bearer $token")
            if (change != null) {
                // Setting doOutput makes the request a POST, with a form body such as ids=101,102.
                doOutput = true
                outputStream.write("ids=$ids".toByteArray())
            }
            // The answer's ids array is returned as text, so checks compare strings such as
            // "[101]".
            JSONObject(inputStream.reader().readText()).getJSONArray("ids").toString()
        }

    @Test
    fun j33_mapListFiltersAndTabs() {
        openMap()
        // Nearest first from the user in Moscow, with the distance after the title.
        assertEquals(listOf(101L, 201L, 301L, 203L, 102L, 302L, 202L, 103L), ids())
        val rows = list().recyclerView
        // Near places show whole metres. Farther ones show kilometres with a decimal mark, as the
        // next line checks.
        assertTrue(rows.rowOf { (it as PlaceItem).place.id == 101L }.texts()[0].matches(Regex("Синагога «Бейт Шалом» \\d+ м")))
        assertTrue(rows.rowOf { (it as PlaceItem).place.id == 203L }.texts()[0].matches(Regex("Пекарня «Медовик» [\\d.,]+ км")))
        // The map went to the user: the places nearby, one marker each.
        idleUntil(what = "the markers nearby") { markers() == listOf(101L, 201L, 301L) }

        tab(0)
        assertTrue(view(R.id.filters_panel).isShown)
        // A lowercase partial word matches all three synagogues in the list. Only 101 lies in the
        // map's current view, so it is the only marker.
        search("синагог")
        idleUntil(what = "the search") { ids() == listOf(101L, 102L, 103L) && markers() == listOf(101L) }
        search("")
        chip("Кошерные рестораны")
        idleUntil(what = "the type filter") { ids() == listOf(201L, 203L, 202L) && markers() == listOf(201L) }
        // Second pick of the same chip: the type filter is cleared before the next step.
        chip("Кошерные рестораны")

        // My places: none yet, on the list and on the map.
        tab(1)
        idleUntil(what = "my places") { ids().isEmpty() && markers().isEmpty() }
        // Tapping the tab again turns my places off.
        tab(1)
        idleUntil(what = "all places again") { ids().size == 8 && markers() == listOf(101L, 201L, 301L) }

        // Zoomed out, the markers stand for countries, then for cities.
        val mapView = view(R.id.map) as PlainMapView
        // Zoom 1 over a wide area gives one marker per country, two here.
        mapView.moveCamera(LatLng(45.0, 35.0), 1f)
        idleUntil(what = "the country markers") { markers().size == 2 }
        mapView.moveCamera(LatLng(55.7558, 37.6173), 6f)
        // A range is checked because a city marker sits at the mean of its places, as markers(1)
        // in PlacesSyncAndQueryTest shows (55.78 and 55.70 give 55.74).
        idleUntil(what = "the city marker") { mapView.markers.singleOrNull()?.position?.latitude?.let { it > 55.76 && it < 55.77 } == true }

        tab(2)
        // nextStartedActivity also takes the intent off the queue, so later reads see only newer
        // starts.
        assertEquals(AddPlaceActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Back from the background, then closed: the list lets its presenter go
        controller.backgroundReturnAndClose()
    }

    @Test
    fun j34_placeDetailsIntentsAndFavourites() {
        // A mail app is registered with the shadow package manager as taking ACTION_SEND with
        // message/rfc822, so the email intent resolves to exactly one activity.
        val mail = ComponentName("org.example.mail", "org.example.mail.ComposeActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("message/rfc822")
            })
        }
        // The same user on another device, with no favourites yet.
        StubServer.start()
        // The stub server puts the sign-in token in the query of the URL that the login address
        // redirects to.
        val other = Uri.parse(redirectOf("http://localhost:8765/api/auth/google/login/")).getQueryParameter("token")!!
        // Every one of the eight ids is removed on the server, so the account starts with no
        // favourites.
        serverFavourites(other, "remove", "101,102,103,201,202,203,301,302")
        openMap()
        list().recyclerView.tap { (it as? PlaceItem)?.place?.id == 101L }
        val details = map.childFragmentManager.findFragmentByTag("details") as PlaceDetailsFragment
        val detailsView = details.requireView()
        idleUntil(what = "the details") {
            detailsView.isShown && detailsView.texts().containsAll(listOf("Синагоги", "ул. Садовая, 12", "+7 495 000-00-01",
                "shalom@example.org", "Добавить в избранное", "Молитвы утром и вечером, уроки по четвергам."))
        }

        detailsView.findViewById<View>(R.id.phone).performClick()
        // The started intent carries the real call intent in EXTRA_INTENT.
        val call = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse("tel:+7 495 000-00-01"), call.action to call.data)
        detailsView.findViewById<View>(R.id.email).performClick()
        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("shalom@example.org"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        // Only the registered mail app answers the send intent, so its type and action match that
        // filter.
        assertEquals(listOf(mail), app.packageManager.queryIntentActivities(send, 0).map {
            ComponentName(it.activityInfo.packageName, it.activityInfo.name)
        })
        // The address shows the place on the whole map; Back brings the details again.
        detailsView.findViewById<View>(R.id.location).performClick()
        val mapView = view(R.id.map) as PlainMapView
        idleUntil(what = "the place on the map") {
            // The panel is hidden, the camera centres on place 101, and its marker is the selected
            // one.
            !view(R.id.panel).isShown && mapView.target == LatLng(55.7612, 37.6091) && mapView.markers.single { it.tag == 101L }.selected
        }
        main.onBackPressed()
        assertTrue(detailsView.isShown)

        // Signed out, the favourite asks for sign-in, done in the browser, then it is kept.
        detailsView.findViewById<View>(R.id.bookmark).performClick()
        // Lets pending work run so the sign-in dialog has been added before the lookup by tag.
        idleUntil { true }
        val login = map.childFragmentManager.findFragmentByTag("login") as LogInDialogFragment
        login.requireView().findViewById<View>(R.id.log_in_google).performClick()
        // The log-in button starts a view intent; following its redirect gives the address the app
        // is called back on.
        val back = redirectOf(shadowOf(main).nextStartedActivity.data.toString())
        // Opening LoginActivity with that address completes sign-in, as the browser's return
        // would.
        Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup()
        // The main activity is paused and resumed, as it would be on coming back from the browser.
        controller.pause().resume()
        idleUntil(what = "the favourite") { "Убрать из избранного" in detailsView.texts() }
        main.onBackPressed()
        idleUntil(what = "the favourite in all places") {
            list().adapterItems.any { (it as? PlaceItem)?.place?.run { id == 101L && favorite } == true }
        }
        // Repeats the sync until the other device sees 101, which shows that the local favourite
        // was sent up.
        runSync("the favourite sent") { serverFavourites(other) == "[101]" }

        // One added on the other device comes down when the favourites next sync: here on removing 101.
        serverFavourites(other, "add", "102")
        // 102 is not here yet, because it only comes down on the next favourites sync.
        tab(1)
        idleUntil(what = "my places") { ids() == listOf(101L) && markers() == listOf(101L) }
        list().recyclerView.tap { (it as? PlaceItem)?.place?.id == 101L }
        idleUntil(what = "the details") { "Убрать из избранного" in detailsView.texts() }
        // Removing 101 starts that sync: the removal goes up and 102 comes down, so both sides end
        // at [102].
        detailsView.findViewById<View>(R.id.bookmark).performClick()
        main.onBackPressed()
        runSync("the favourites synced") {
            ids() == listOf(102L) && serverFavourites(other) == "[102]"
        }

        // A favourite that cannot be saved (here the database lost its table) stays as it was.
        list().recyclerView.tap { (it as? PlaceItem)?.place?.id == 102L }
        idleUntil(what = "the details") { "Убрать из избранного" in detailsView.texts() }
        // With the table gone the write fails. The toast carries the database error, which names
        // the table.
        app.mainApp.database.writableDatabase.execSQL("DROP TABLE place_favorites")
        detailsView.findViewById<View>(R.id.bookmark).performClick()
        idleUntil(what = "the favourite kept") {
            "Убрать из избранного" in detailsView.texts() && ShadowToast.getTextOfLatestToast()?.contains("place_favorites") == true
        }
    }

    @Test
    fun placeDetailsClosedWhileThePlaceLoads() {
        openMap()
        // The app is closed right after the tap; the place's query ends later and the gone details take nothing from it.
        list().recyclerView.rowOf { (it as? PlaceItem)?.place?.id == 101L }.clickTarget()!!.performClick()
        val details = map.childFragmentManager.findFragmentByTag("details") as PlaceDetailsFragment
        controller.pause().stop().destroy()
        // Gives the place's background query time to end before the main looper is drained.
        Thread.sleep(500)
        idle()
        // The destroyed details fragment never took the place.
        assertEquals(null, details.place)
    }

    @Test
    fun j35_addAPlace() {
        openMap()
        fun form(): AddPlaceActivity {
            tab(2)
            // The form is built from the intent that tab(2) started, as the system would start it.
            val form = Robolectric.buildActivity(AddPlaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val spinner = form.findViewById<Spinner>(R.id.spinner)
            idleUntil(what = "the place types") { spinner.count == 4 }
            // Position 2 picks the type with id 2, which the picker reports and which is sent as
            // ptype.
            spinner.setSelection(2)
            idleUntil(what = "the type") { form.findViewById<SpinnerPickerView>(R.id.picker).selectedItemId == 2L }
            form.findViewById<EditText>(R.id.address).setText("ул. Лесная, 20")
            return form
        }
        // An empty name is refused by the form.
        val first = form()
        first.findViewById<View>(R.id.add).performClick()
        // With no name the form refuses to send and shows only the validation toast.
        assertEquals(first.getString(R.string.add_place_validation_failed), ShadowToast.getTextOfLatestToast())

        first.findViewById<EditText>(R.id.name).setText("Кафе «Миндаль»")
        first.findViewById<View>(R.id.add).performClick()
        // A successful send finishes the form.
        idleUntil(what = "the place sent") { first.isFinishing }
        // The stub server records what it received. The new place is looked up by its name.
        val sent = StubServer.state().getJSONArray("submitted_places").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.single { it["name"] == "Кафе «Миндаль»" }
        }
        assertEquals(listOf("Кафе «Миндаль»", "ул. Лесная, 20", 2), listOf(sent["name"], sent["address"], sent["ptype"]))

        // The server refuses the same place twice: its error shows and the form can be sent again.
        val second = form()
        second.findViewById<EditText>(R.id.name).setText("Кафе «Миндаль»")
        val add = second.findViewById<View>(R.id.add)
        add.performClick()
        // The button is disabled while the request is in flight.
        assertTrue(!add.isEnabled)
        idleUntil(what = "the server error") { add.isEnabled && "409" in ShadowToast.getTextOfLatestToast() }
        // After the refusal the form stays open, so the user can send again.
        assertTrue(!second.isFinishing)
    }

    @Test
    fun placesListShowsAFailedPage() {
        openMap()
        // A page that fails (here the database lost its table) shows as an error row.
        app.mainApp.database.writableDatabase.execSQL("DROP TABLE places")
        // Opening the map again makes a new list, whose first page query hits the missing table.
        mapFromMenu()
        idleUntil(what = "the failed page") { list().adapterItems.singleOrNull() is Throwable }
        assertTrue(main.getString(R.string.error_title) in list().recyclerView.texts())
    }
}
