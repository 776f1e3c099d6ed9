/*
 * Keeps a local SQLite copy of places, place types and favourite marks in step with a remote API,
 * and answers map and list queries from that copy. syncPlaces compares the server's update stamp
 * with the one kept in shared preferences and downloads types, then places, only when the server
 * is newer. syncFavorites first merges the server's favourite ids into the table, then uploads
 * local additions and removals flagged by sync_state. setPlacesFavorite only flags rows, publishes
 * the changed ids and pushes a request through a three-second debounce that starts SyncService.
 * Every query runs on the io scheduler, and PlacesQuery supplies its WHERE terms.
 */
package com.bririzo.map

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.location.Location
import android.os.Bundle
import android.util.Log
import androidx.collection.LongSparseArray
import com.google.android.gms.maps.model.LatLng
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.database.DatabaseContract
import com.bririzo.database.DatabaseHelper
import com.bririzo.domain.Identified
import com.bririzo.extension.keys
import com.bririzo.network.ApiSession
import com.bririzo.network.MapParser
import com.bririzo.sync.SyncService
import org.jsoup.HttpStatusException
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/** Whether a place is a favourite; one with a pending removal (state 2) reads as not. */
private const val FAVORITE_COLUMN = "places.id IN (SELECT f.id FROM place_favorites f WHERE f.sync_state != 2) favorite"

/**
 * Owns the shared preferences, the subjects and the debounced sync pipeline. Create one instance
 * per database so that all change notifications pass through the same subjects.
 */
class PlacesService(
		val context: Context,
		val session: ApiSession,
		val database: DatabaseHelper
	) {

	/**
	 * Holds only the last server update stamp, in milliseconds, under places_last_updated.
	 */
	private val syncPreferences = context.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)
	/**
	 * Emits the server stamp once both types and places have downloaded without error.
	 */
	val placesSyncedSubject = PublishSubject.create<Long>()
	/**
	 * Emits the ids whose favourite state changed. clearFavorites sends an empty set after
	 * deleting every row.
	 */
	val placesChangedSubject = PublishSubject.create<Set<Long>>()
	private val syncFavoritesRequestSubject = PublishSubject.create<Unit>()

	init {
		// Requests that arrive within three seconds of each other collapse into one
		// SyncService.sync call. The call sits in map, so it runs only because this chain is
		// subscribed here.
		syncFavoritesRequestSubject
			.debounce(3, TimeUnit.SECONDS)
			.map {
				SyncService.sync(context = context, placesFavorites = true)
			}
			.subscribe()
	}

	/**
	 * Null means no sync has been recorded yet. Setting null removes the key, so the next
	 * syncPlaces downloads regardless of the server date.
	 */
	var lastSyncTime : Long?
		get() {
			// The contains check is needed because getLong would return its default 0, which could
			// not be told apart from a stored 0.
			if (syncPreferences.contains("places_last_updated"))
				return syncPreferences.getLong("places_last_updated", 0)
			return null
		}
		set(value) {
			with (syncPreferences.edit()) {
				if (value != null) {
					putLong("places_last_updated", value)
				} else {
					remove("places_last_updated")
				}
				apply()
			}
		}

	/**
	 * Coordinates are sent as 0.0 and the contact fields as empty strings. Only the type, name and
	 * address come from the caller.
	 */
	fun submitPlace(type: Long, name: String, address: String): Observable<Boolean> {
		val params = mapOf(
			"ptype" to type,
			"name" to name,
			"address" to address,
			"longitude" to 0.0,
			"latitude" to 0.0,
			"county" to "",
			"city" to "",
			"phone" to "",
			"email" to "",
			"description" to ""
		)

		return session.post("api/place/add/", params)
			.map { response ->
				response.body()?.use { body ->
					body.string()
				}
				// The body is read and closed before the status check. A non-success code throws,
				// which reaches subscribers as onError; otherwise the stream emits true.
				if (!response.isSuccessful)
					throw HttpStatusException(response.message(), response.code(), response.request().url().toString())
				true
			}
	}

	/**
	 * Example: if the stored stamp is 1700000000000 and the server returns the same value, the
	 * stream emits 0 and nothing is downloaded. concatWith subscribes to places only after types
	 * complete.
	 */
	fun syncPlaces(): Observable<Int> {
		return loadPlacesUpdateDate().flatMap { date ->
			val currentLastSyncTime = lastSyncTime
			if (currentLastSyncTime != null && date <= currentLastSyncTime)
				return@flatMap Observable.just(0)
			(loadPlacesTypes().concatWith(loadPlaces()))
				.doOnCompleted {
					// This runs only after both downloads complete, so a failure leaves the old
					// stamp in place and the next call tries again.
					lastSyncTime = date
					placesSyncedSubject.onNext(date)
				}
		}
	}

	/**
	 * Downloading first lets the merge keep rows still waiting for upload. The stream emits the
	 * downloaded count plus the uploaded count, and 0 when there is no auth token.
	 */
	fun syncFavorites(): Observable<Int> {
		return downloadFavorites()
			.flatMap { downloaded ->
				uploadFavorites().map { uploaded -> uploaded + downloaded }
			}
	}

	private fun downloadFavorites(): Observable<Int> {
		// Without a token no request is made.
		val authToken = context.mainApp.auth.token.value ?: return Observable.just(0)
		return session
			.get("api/places/favorites", null, FavoritePlacesIdsParser(), authToken)
			.map { ids ->
				mergeFavoritePlaces(ids)
			}
	}

	/**
	 * Example: the server returns [5,7] and the local table holds 5 and 9 as synced and 7 as state
	 * 2. Row 9 is deleted, nothing is inserted, and the result is 1.
	 */
	private fun mergeFavoritePlaces(ids: LongArray): Int {
		val table = DatabaseContract.PlaceFavorites
		val db = database.writableDatabase

		var result = 0

		// Rows waiting for upload (state 1) survive even when the server does not list them yet.
		val outdatedWhere = (table.syncState.name + "!=1")	// not waiting for upload
			.plus(" AND ")
			.plus(table.id.name + " NOT IN (${ids.joinToString(",")})")	// old favorite not in downloaded collection
		result += db.delete(table.tableName, outdatedWhere, null)

		// All states are read here, so an id that is already present, even one pending removal, is
		// not inserted again.
		val localFavorites = queryFavorites()
		val newFavorites = LongSparseArray<Boolean>()
		for (id in ids) {
			if (localFavorites.get(id, false))
				continue
			newFavorites.put(id, true)
		}

		val values = ContentValues()
		// The same ContentValues is reused; only the id changes on each pass.
		values.put(table.syncState.name, DatabaseContract.SYNC_STATE_SYNCED)	// synced
		for (id in newFavorites.keys) {
			values.put(table.id.name, id)
			db.insertWithOnConflict(table.tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE)
		}
		// This counts every new id, even if the ignore-conflict insert skipped it.
		result += newFavorites.size()

		// Only newly inserted ids are announced; ids deleted above are not.
		notifyPlacesChanged(newFavorites.keys.toSet())
		return result
	}

	/**
	 * The sparse array serves as a set of ids. A null syncStates means every row, and a missing id
	 * column gives an empty result.
	 */
	private fun queryFavorites(syncStates: IntArray? = null): LongSparseArray<Boolean> {
		val table = DatabaseContract.PlaceFavorites
		val db = database.writableDatabase

		var filter: String? = null
		if (syncStates != null) {
			filter = "${table.syncState.name} IN (${syncStates.joinToString(",")})"
		}
		return db.query(table.tableName, null, filter, null, null, null, null).use { cursor ->
			val result = LongSparseArray<Boolean>()
			val idIndex = cursor.getColumnIndex(table.id.name)
			if (idIndex >= 0) {
				while (cursor.moveToNext()) {
					val id = cursor.getLong(idIndex)
					result.put(id, true)
				}
			}
			result
		}
	}

	/**
	 * Both id lists are read when this method is called, not on subscription. Rows are updated or
	 * deleted by those ids, not by the ids the server returns.
	 */
	private fun uploadFavorites(): Observable<Int> {
		val authToken = context.mainApp.auth.token.value ?: return Observable.just(0)

		val table = DatabaseContract.PlaceFavorites
		val db = database.writableDatabase

		val markLocal: Observable<Int>
		// Once the server accepts these additions, the rows are marked synced.
		val added = queryFavorites(intArrayOf(DatabaseContract.SYNC_STATE_UPLOAD))	// place_favorites: sync_state = 1 (added)
		if (added.size() != 0) {
			val addedIds = added.keys.joinToString(",")
			val params = mapOf("ids" to addedIds)
			markLocal = session
				.post("api/places/favorites/add/", params, FavoritePlacesIdsParser(), authToken)
				.map { responseIds ->
					val filter = table.id.name + " IN (${addedIds})"
					val values = ContentValues()
					values.put(table.syncState.name, DatabaseContract.SYNC_STATE_SYNCED)
					db.update(table.tableName, values, filter, null)
				}
		} else {
			markLocal = Observable.just(0)
		}

		val removeLocal: Observable<Int>
		// Once the server accepts these removals, the rows are deleted locally.
		val removed = queryFavorites(intArrayOf(DatabaseContract.SYNC_STATE_DELETE)) // place_favorites: sync_state = 2 (removed)
		if (removed.size() != 0) {
			val removedIds = removed.keys.joinToString(",")
			val params = mapOf("ids" to removedIds)
			removeLocal = session
				.post("api/places/favorites/remove/", params, FavoritePlacesIdsParser(), authToken)
				.map { responseIds ->
					val filter = table.id.name + " IN (${removedIds})"
					db.delete(table.tableName, filter, null)
				}
		} else {
			removeLocal = Observable.just(0)
		}

		// concat runs the add request before the remove request, and reduce emits the sum of the
		// affected row counts.
		return Observable.concat(markLocal, removeLocal).reduce { count1, count2 -> count1 + count2 }
	}

	fun clearFavorites(): Int {
		// Deletes every row in any sync state and makes no server call.
		val count = database.writableDatabase.delete(DatabaseContract.PlaceFavorites.tableName, null, null)
		notifyPlacesChanged(setOf())
		return count
	}

	/**
	 * The stamp may arrive as a string, a number or anything else with a numeric text form. For
	 * example, "1700000000" becomes 1700000000000. A non-numeric value throws
	 * NumberFormatException into onError.
	 */
	fun loadPlacesUpdateDate(): Observable<Long> {
		return session.get("placeslastupdate", null, MapParser())
			.map { response ->
				when (val ts = response["unixtimestamp"]) {
					is String -> ts.toLong()
					is Number -> ts.toLong()
					else -> "$ts".toLong()
				} * 1000	// convert to milliseconds
			}
	}

	fun loadPlaces(): Observable<Int> {
		// The given handler parses the response and receives the database.
		return session.get("places", null, PlacesResponseHandler(database))
	}

	fun loadPlacesTypes(): Observable<Int> {
		return session.get("placetypes", null, PlaceTypesResponseHandler(database))
	}

	/**
	 * Analytics failures are logged and swallowed, so they never block the change. Database work
	 * is deferred until subscription and runs on the io scheduler.
	 */
	fun setPlacesFavorite(placeIds: LongArray, favorite: Boolean): Observable<Int> {
		try {
			val event = (if (favorite) "add" else "remove") + "_favorite_place"
			val logParams = Bundle()
			logParams.putString("place_ids", placeIds.joinToString(", "))
			context.analytics.logEvent(event, logParams)
		} catch (e: Exception) {
			Log.e("PlacesService", "Analytics error", e)
		}

		return Observable.create<Int> { subscriber ->
			try {
				val table = DatabaseContract.PlaceFavorites
				val db = database.writableDatabase

				var count = 0
				if (favorite) {
					// Each id is first updated to state 1, whatever its current state. It is
					// inserted only when no row matched, so an existing row never becomes a
					// duplicate.
					val where = "${table.id.name}=?"
					val whereArgs = arrayOfNulls<String>(1)

					val values = ContentValues()
					values.put(table.syncState.name, DatabaseContract.SYNC_STATE_UPLOAD)	// added
					for (placeId in placeIds) {
						values.put(table.id.name, placeId)
						whereArgs[0] = placeId.toString()
						if (db.update(table.tableName, values, where, whereArgs) != 0) {
							++count
							continue
						}
						if (db.insert(table.tableName, null, values) != -1L)
							++count
					}
				} else {
					val where = "${table.id.name} IN (${placeIds.joinToString(",")})"
					// A signed-in user's rows are flagged state 2 so that the next upload reports
					// the removal. Otherwise they are deleted outright, since there is nothing to
					// sync. The count is the number of affected rows.
					count += if (context.mainApp.auth.authorized) {
						val values = ContentValues()
						values.put(table.syncState.name, DatabaseContract.SYNC_STATE_DELETE)	// removed
						db.update(table.tableName, values, where, null)
					} else {
						db.delete(table.tableName, where, null)
					}
				}

				// The result is emitted before listeners are notified and before the sync is
				// queued.
				subscriber.onNext(count)
				subscriber.onCompleted()

				notifyPlacesChanged(placeIds.toSet())

				// Despite its name, requestSyncPlaces triggers the favourites sync.
				requestSyncPlaces()	// schedule a debounced sync
			} catch (e: Throwable) {
				subscriber.onError(e)
			}
		}.subscribeOn(Schedulers.io())
	}

	private fun notifyPlacesChanged(placeIds: Set<Long>) {
		placesChangedSubject.onNext(placeIds)
	}

	/**
	 * Feeds the debounce set up in init; the sync starts three seconds after the last call.
	 */
	fun requestSyncPlaces() {
		syncFavoritesRequestSubject.onNext(Unit)
	}

	/**
	 * clusterLevel 0 returns one marker per place, level 1 averages the coordinates per city, and
	 * any higher level averages them per country. In a group, the id comes from one of the group's
	 * rows.
	 */
	fun queryPlaceMarkers(params: PlacesQuery): Observable<List<Marker>> {
		return Observable.create<List<Marker>> { subscriber ->
			try {
				val table = DatabaseContract.Places
				val db = database.readableDatabase

				var columns: Array<String>
				if (params.clusterLevel == 0) {
					columns = arrayOf(
						"id",
						"location_lat",
						"location_lon"
					)
				} else {
					columns = arrayOf(
						"id",
						"avg(location_lat) as location_lat",
						"avg(location_lon) as location_lon"
					)
				}
				// The favorites filter in PlacesQuery refers to this alias, as in queryPlaces.
				columns += FAVORITE_COLUMN
				var groupBy: String? = null
				when (params.clusterLevel) {
					0 -> groupBy = null
					1 -> groupBy = table.city.name
					else -> groupBy = table.country.name
				}

				val whereParts = ArrayList<String>()
				params.appendWhereParams(whereParts)
				val where = whereParts.joinToString(" AND ")

				// When PlacesQuery adds no terms, an empty where string is passed.
				val cursor = db.query(table.tableName, columns, where, null, groupBy, null, null)
				cursor.use {
					val colIdIndex = cursor.getColumnIndex(table.id.name)
					val colLatIndex = cursor.getColumnIndex(table.locationLat.name)
					val colLonIndex = cursor.getColumnIndex(table.locationLon.name)
					val result = ArrayList<Marker>()
					while (cursor.moveToNext()) {
						val placeLocation = LatLng(
							cursor.getDouble(colLatIndex),
							cursor.getDouble(colLonIndex)
						)
						result.add(
							Marker(
								cursor.getLong(colIdIndex),
								placeLocation
							)
						)
					}
					subscriber.onNext(result)
				}
				subscriber.onCompleted()
			} catch (e: Throwable) {
				subscriber.onError(e)
			}
		}.subscribeOn(Schedulers.io())
	}

	/**
	 * The squared-degree distance in SQL only orders the rows, so that LIMIT keeps the nearest
	 * ones. Each row then gets its metre distance from Location.distanceBetween, and the list is
	 * re-sorted by that value.
	 */
	fun queryPlaces(params: PlacesQuery): Observable<List<Place>> {
		return Observable.create<List<Place>> { subscriber ->
			try {
				/** `columns` sql SELECT projection */
				val columns = arrayListOf<String>(
					"id",
					"type",
					"title",
					"description",
					"phone",
					"email",
					"city",
					"country",
					"address",
					"location_lat",
					"location_lon"
				)
				columns.add(FAVORITE_COLUMN)
				// 0 = false (no favorite), 1 = true (favorite)

				/** `orderBy` sql ORDER BY */
				var orderBy: String?
				if (params.location != null) {
					val deltaLat = "(${params.location[0]} - location_lat)"
					val deltaLon = "(${params.location[1]} - location_lon)"
					val distanceSqr = "($deltaLat * $deltaLat + $deltaLon * $deltaLon)"
					// Example: a search point (1,2) and a place at (2,4) give (1-2)²+(2-4)² = 5.
					columns.add("$distanceSqr distance")

					orderBy = "distance ASC"
				} else {
					orderBy = "id"
				}
				val columnsExpr = columns.joinToString(", ")

				val whereParts = ArrayList<String>()
				params.appendWhereParams(whereParts)

				val limit = params.buildLimit()

				/** [1] whole SQL */
				val query_sql = StringBuilder()
					.append("SELECT $columnsExpr FROM places")
				if (whereParts.isNotEmpty())
					query_sql.append(" WHERE ${whereParts.joinToString(" AND ")}")
				// The limit follows ORDER BY, so offset paging steps through the chosen order.
				query_sql.append(" ORDER BY $orderBy $limit")

				val db = database.readableDatabase

				/** [2] execute and return result */
				db.rawQuery(query_sql.toString(), null).use { cursor ->
					val indexId = cursor.getColumnIndex("id")
					val indexPlaceTypeId = cursor.getColumnIndex("type")
					val indexTitle = cursor.getColumnIndex("title")
					val indexDescription = cursor.getColumnIndex("description")
					val indexPhone = cursor.getColumnIndex("phone")
					val indexEmail = cursor.getColumnIndex("email")
					val indexCity = cursor.getColumnIndex("city")
					val indexCountry = cursor.getColumnIndex("country")
					val indexAddress = cursor.getColumnIndex("address")
					val indexLocationLat = cursor.getColumnIndex("location_lat")
					val indexLocationLon = cursor.getColumnIndex("location_lon")
					val indexFavorite = cursor.getColumnIndex("favorite")

					val result = ArrayList<Place>(cursor.count)

					// This one-element array is the output buffer for distanceBetween. Without a
					// location it stays 0f for every place, and the stable sort keeps id order.
					val distance = floatArrayOf(0f)
					while (cursor.moveToNext()) {
						val location_lat = cursor.getDouble(indexLocationLat)
						val location_lon = cursor.getDouble(indexLocationLon)
						if (params.location != null) {
							Location.distanceBetween(
								params.location[0], params.location[1],
								location_lat, location_lon,
								distance
							)
						}
						result.add(Place(
							cursor.getLong(indexId),
							cursor.getLong(indexPlaceTypeId),
							cursor.getString(indexTitle),
							cursor.getString(indexDescription),
							cursor.getString(indexPhone),
							cursor.getString(indexEmail),
							cursor.getString(indexCity),
							cursor.getString(indexCountry),
							cursor.getString(indexAddress),
							doubleArrayOf(location_lat, location_lon),
							distance[0],
							cursor.getInt(indexFavorite) != 0
						))
					}

					// sort by distance
					val resultSorted = result.sortedBy { place -> place.distance }

					subscriber.onNext(resultSorted)
				}
				subscriber.onCompleted()
			} catch (e: Throwable) {
				subscriber.onError(e)
			}
		}.subscribeOn(Schedulers.io())
	}

	/**
	 * Null or empty ids return all types.
	 */
	fun queryPlaceTypes(ids: LongArray? = null): Observable<List<PlaceType>> {
		return Observable.create<List<PlaceType>> { subscriber ->
			try {
				val db = database.readableDatabase

				var selection: String? = null
				if (ids != null && ids.isNotEmpty()) {
					selection = "id IN (${ids.joinToString(",")})"
				}
				val cursor = db.query("place_types", null, selection, null, null, null, null)
				cursor.use {
					val colIdIndex = cursor.getColumnIndex("id")
					val colTitleIndex = cursor.getColumnIndex("title")
					val result = ArrayList<PlaceType>(cursor.count)
					while (cursor.moveToNext()) {
						result.add(
							PlaceType(
								cursor.getLong(colIdIndex),
								cursor.getString(colTitleIndex)
							)
						)
					}
					subscriber.onNext(result)
				}
				subscriber.onCompleted()
			} catch (e: Throwable) {
				subscriber.onError(e)
			}
		}.subscribeOn(Schedulers.io())
	}

	/**
	 * Carries only the id and position needed to draw a map pin.
	 */
	class Marker(
		override val id: Long,
		val position: LatLng
	) : Identified

	/**
	 * bounds is [minLat, minLon, maxLat, maxLon], and location is [lat, lon]. count defaults to 50
	 * and offset to 0.
	 */
	class PlacesQuery(
		val placesIds: LongArray? = null,
		val bounds: DoubleArray? = null,
		val location: DoubleArray? = null,
		val types: Set<Long>? = null,
		val search: String? = null,
		val favorites: Boolean? = null,
		val offset: Int = 0,
		val count: Int = 50,
		val clusterLevel: Int = 0
	) {

		/**
		 * Append appropriate sql WHERE terms into `where` as separate strings
		 */
		fun appendWhereParams(where: java.util.ArrayList<String>) {
			val table = DatabaseContract.Places

			// Lower bounds are exclusive and upper bounds are inclusive.
			if (bounds != null) {
				val lat = table.locationLat.name
				val lon = table.locationLon.name
				where.add("$lat > ${bounds[0]}")
				where.add("$lon > ${bounds[1]}")
				where.add("$lat <= ${bounds[2]}")
				where.add("$lon <= ${bounds[3]}")
			}

			// The search text is lower-cased with the default locale and matched anywhere inside
			// searchText.
			if (search != null && !search.isBlank()) {
				// single quotes are doubled so the text stays inside the SQL literal
				val searchLower = search.lowercase(java.util.Locale.getDefault()).replace("'", "''")
				where.add("${table.searchText.name} LIKE '%$searchLower%'")
			}

			if (placesIds != null && placesIds.isNotEmpty()) {
				val placesIdsStr = placesIds.joinToString(",")
				where.add("id IN (${placesIdsStr})")
			}

			if (types != null && types.isNotEmpty()) {
				val typesStr = types.joinToString(",")
				where.add("type IN (${typesStr})")
			}

			// This refers to the favorite alias, so it works only in queries that select
			// FAVORITE_COLUMN. A null value applies no filter.
			if (favorites != null) {
				where.add("favorite ${if (favorites) "!= 0" else "= 0"}")
			}
		}

		/**
		 * Return sql limit for sql query
		 */
		fun buildLimit(): String {
			// With the defaults this gives "LIMIT 50 OFFSET 0".
			return "LIMIT $count OFFSET $offset"
		}

	}

}
