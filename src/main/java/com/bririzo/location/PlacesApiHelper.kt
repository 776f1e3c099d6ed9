package com.bririzo.location

import com.bririzo.R
import com.bririzo.app.MainApplication
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import rx.Observable
import rx.schedulers.Schedulers

/**
 * Handles blocking GETs to the Google Maps web services for autocomplete, location & timezone
 * @param app the application containing the API key to use
 */
class PlacesApiHelper(val app: MainApplication) {
    private val httpClient = OkHttpClient.Builder().build()
    private val serverApiKey = app.getString(R.string.config_google_maps_server_key)
    private val apiUrl = app.getString(R.string.config_google_maps_api_url)

    /**
     * Query Places API for an autocomplete list based on a partial city name
     * @param input The current state of the query
     * @return A pair with first=place ID & second=full place name
     */
    private fun queryAutocompleteInternal(input: String): List<Pair<String, String>> {
        // Blank input skips the network call entirely.
        if (input.isBlank())
            return emptyList()

        // Sends only the language code, such as "en", without the country.
        val preferredLocale = Locale.getDefault().language

        val params = mapOf(
                "input" to input,
                "types" to "(cities)",
                "language" to preferredLocale,
                "key" to serverApiKey
        )

        val url = "${apiUrl}place/autocomplete/json?${
            params.map { entry -> "${entry.key}=${URLEncoder.encode(entry.value, "UTF-8")}" }.joinToString("&")
        }"
        val request = Request.Builder().url(url).get().build()
        // execute() blocks the calling thread, so the public wrappers subscribe on
        // Schedulers.io(). use() closes the response body.
        httpClient.newCall(request).execute().use { response ->
            val responseBody = JSONObject(response.body()?.string())
            val predictionsArray = responseBody.getJSONArray("predictions")
            return (0 until predictionsArray.length()).map {
                val prediction = predictionsArray.getJSONObject(it)
                val description = prediction.optString("description")
                // A missing place_id throws and fails the whole list. A missing description
                // becomes an empty string.
                prediction.getString("place_id") to description
            }
        }
    }

    /**
     * Find the full location information given a place's ID
     * Gets address components & base latitude/longitude
     * @param placeId The Places API ID of the place
     * @return User location
     */
    private fun queryPlaceLocationInternal(placeId: String): UserLocation {
        fun parseAddressComponent(jsonAddressComponent: JSONObject): AddressComponent {
            val name = jsonAddressComponent.optString("long_name")
            val shortName = jsonAddressComponent.optString("short_name")
            val jsonTypes = jsonAddressComponent.getJSONArray("types")
            // Skip "political", which often rides along with the real type. For example,
            // ["locality", "political"] gives "locality". When no other type is present, the
            // component gets "empty".
            val type = (0 until jsonTypes.length())
                    .map { jsonTypes.optString(it) }
                    .firstOrNull { it.isNotBlank() && it != "political" } ?: "empty"
            return AddressComponent(name, shortName, type)
        }

        val url = "${apiUrl}place/details/json?placeid=$placeId&language=${Locale.getDefault().language}&key=$serverApiKey"
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            val responseBody = JSONObject(response.body()?.string())
            val result = responseBody.getJSONObject("result")
            val jsonAddressComponents = result.getJSONArray("address_components")
            val jsonGeometry = result.getJSONObject("geometry")
            val jsonLocation = jsonGeometry.getJSONObject("location")

            val addressComponents = (0 until jsonAddressComponents.length())
                    .map { parseAddressComponent(jsonAddressComponents.getJSONObject(it)) }
            // If several components share a type, only the last one is kept.
            val componentByType = addressComponents.associateBy { it.type }
            val latitude = jsonLocation.getDouble("lat")
            val longitude = jsonLocation.getDouble("lng")
            // Prefer the locality and fall back to the second-level administrative area, so places
            // with no locality still get a city name.
            val city = (componentByType["locality"] ?: componentByType["administrative_area_level_2"])
            val state = componentByType["administrative_area_level_1"]
            val country = componentByType["country"]

            // The timestamp is the time of the lookup, not of the place data.
            return UserLocation(latitude, longitude, System.currentTimeMillis(), 0.0, city?.name,
                    state?.name, country?.name, country?.shortName, null)
        }
    }

    /**
     * Get the time zone for a latitude/longitude
     * @param latitude latitude of the location to query
     * @param longitude longitude of the location to query
     * @return the related time zone
     */
    private fun queryTimeZoneInternal(latitude: Double, longitude: Double): TimeZone {
        // The time zone API expects seconds, not milliseconds. For example, 1_700_000_000_123 ms
        // becomes 1_700_000_000.
        val epochSecond = System.currentTimeMillis() / 1000
        val url = "${apiUrl}timezone/json?location=$latitude,$longitude&timestamp=$epochSecond&key=$serverApiKey"
        val request = Request.Builder().url(url).get().build()
        httpClient.newCall(request).execute().use { response ->
            val responseBody = JSONObject(response.body()?.string())
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise rather than
            // throwing. A missing "timeZoneId" key does throw a JSONException.
            return TimeZone.getTimeZone(responseBody.getString("timeZoneId"))
        }
    }

    fun queryTimeZone(lat: Double, lon: Double): Observable<TimeZone> = Observable
            .just(Pair(lat, lon))
            .map { queryTimeZoneInternal(it.first, it.second) }
            .subscribeOn(Schedulers.io())

    fun queryAutocomplete(query: String): Observable<List<Pair<String, String>>> = Observable.just(query)
            .map { queryAutocompleteInternal(it) }
            .subscribeOn(Schedulers.io())

    /** Falls back to the location without a time zone if the time zone lookup fails. */
    fun queryPlaceLocation(placeId: String): Observable<UserLocation> = Observable.just(placeId)
            .map { queryPlaceLocationInternal(placeId) }
            .flatMap { location ->
                queryTimeZone(location.latitude, location.longitude)
                        .map { location.copy(timeZone = it) }
                        .onErrorReturn { location }
            }
            .subscribeOn(Schedulers.io())

    private class AddressComponent(val name: String, val shortName: String, val type: String)
}
