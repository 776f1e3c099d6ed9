/*
 * Checks the places store below the UI: the handlers that write sync JSON into the database, and
 * the queries that read places, types and markers back. Each query is taken at once with
 * toBlocking().single(). The fixture has four places keyed "1" to "4". Place "2" carries its own
 * id 22, which is the id it is stored under, as the tests show.
 */
package com.bririzo.map

import com.bririzo.app.mainApp
import com.bririzo.map.PlacesService.PlacesQuery
import com.bririzo.parse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlacesSyncAndQueryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val places = app.mainApp.places
    private val db = app.mainApp.database

    /**
     * Two places are in Moscow, one in Tver and one in Haifa, across two countries. The null phone
     * and the empty email both come back as null.
     */
    private val response = """{
        "1": {"type": 1, "name": "Синагога «Север»", "city": "Москва", "country": "Россия", "lat": 55.78, "lon": 37.60, "phone": null},
        "2": {"id": 22, "type": 2, "name": "Кафе «Д'Артаньян»", "city": "Москва", "country": "Россия", "description": "Бублики",
              "lat": 55.70, "lon": 37.60},
        "3": {"type": 1, "name": "Синагога «Юг»", "city": "Тверь", "country": "Россия", "lat": 56.86, "lon": 35.90},
        "4": {"type": 2, "name": "Кафе «Море»", "city": "Хайфа", "country": "Израиль", "lat": 32.80, "lon": 34.99, "email": ""}}"""

    private fun query(query: PlacesQuery) = places.queryPlaces(query).toBlocking().single()

    private fun ids(query: PlacesQuery) = query(query).map { it.id }

    /**
     * The bounds cover the whole globe. Cluster level 0 gives one marker per place, 1 one per
     * city, and 2 one per country.
     */
    private fun markers(level: Int, favorites: Boolean? = null) = places.queryPlaceMarkers(PlacesQuery(
        bounds = doubleArrayOf(-90.0, -180.0, 90.0, 180.0), favorites = favorites, clusterLevel = level)).toBlocking().single()

    @Test
    fun syncParsersReplaceTheTablesAndSkipNulls() {
        // parse returns the number of rows written. The second parse replaces the table, so type 7
        // is gone and only 1 and 2 remain.
        assertEquals(1, PlaceTypesResponseHandler(db).parse("""{"7": "Прежний"}"""))
        assertEquals(2, PlaceTypesResponseHandler(db).parse("""{"1": "Синагоги", "2": "Кафе"}"""))
        assertEquals(listOf(1L, 2L), places.queryPlaceTypes().toBlocking().single().map { it.id })
        PlacesResponseHandler(db).parse("""{"9": {"name": "Прежнее"}}""")
        // The earlier place 9 is replaced by the four fixture places.
        assertEquals(4, PlacesResponseHandler(db).parse(response))

        val byId = query(PlacesQuery()).associateBy { it.id }
        assertEquals(listOf(1L, 3L, 4L, 22L), byId.keys.sorted())
        assertEquals(listOf(null, "Москва", 55.78), byId.getValue(1).run { listOf(phone, city, location[0]) })
        assertEquals(null, byId.getValue(4).email)
        // Each id comes out once, in ascending order: [4, 1, 3, 1] gives [1, 3, 4].
        assertEquals(listOf(1L, 3L, 4L), FavoritePlacesIdsParser().parse("""{"user": 5, "ids": [4, 1, 3, 1]}""").toList())
    }

    @Test
    fun placeQueryFiltersAndMarkers() {
        PlacesResponseHandler(db).parse(response)
        // Sync states 0 and 1 count as favourites. State 2 counts as removed, as the existing
        // comment below says.
        db.writableDatabase.execSQL("INSERT INTO place_favorites (id, sync_state) VALUES (1, 0), (22, 2), (4, 1)")

        val near = query(PlacesQuery(location = doubleArrayOf(55.7558, 37.6173)))
        // Nearest first from the centre of Moscow: place 1 at 55.78 is roughly 2.7 km away, within
        // the range checked next.
        assertEquals(listOf(1L, 22L, 3L, 4L), near.map { it.id })
        assertTrue(near[0].distance in 2000f..3500f)
        // A favourite waiting for its removal (sync state 2) is none.
        assertEquals(listOf(1L, 4L), ids(PlacesQuery(favorites = true)))
        assertEquals(listOf(3L, 22L), ids(PlacesQuery(favorites = false)))
        // Search ignores case, Cyrillic included, and looks in the description as well as the
        // name.
        assertEquals(listOf(22L), ids(PlacesQuery(search = "д'артаньян")))
        assertEquals(listOf(22L), ids(PlacesQuery(search = "БУБЛИКИ")))
        // A blank search is no filter, so the type filter alone gives the two synagogues.
        assertEquals(listOf(1L, 3L), ids(PlacesQuery(types = setOf(1), search = " ")))
        assertEquals(listOf(3L), ids(PlacesQuery(placesIds = longArrayOf(3))))
        // The lower edges of the bounds are left out, the upper ones kept.
        assertEquals(listOf(1L), ids(PlacesQuery(bounds = doubleArrayOf(55.70, 37.0, 55.78, 38.0))))
        // With no location the order is 1, 3, 4, 22. Offset 1 and count 2 give 3 and 4.
        assertEquals(listOf(3L, 4L), ids(PlacesQuery(offset = 1, count = 2)))

        // Markers: each place, then one per city, then one per country; the favourites alone.
        assertEquals(4, markers(0).size)
        // Moscow's city marker is the mean of 55.78 and 55.70, which is 55.74. Tver and Haifa each
        // keep their single place's latitude.
        assertEquals(listOf(32.80, 55.74, 56.86), markers(1).map { Math.round(it.position.latitude * 100) / 100.0 }.sorted())
        assertEquals(2, markers(2).size)
        assertEquals(listOf(1L, 4L), markers(0, favorites = true).map { it.id }.sorted())
    }
}
