/*
 * Runs background syncs of five app data sets as a foreground service, skipping any set synced
 * within its period unless forced. Callers go through the companion sync(), which packs per-entity
 * force flags into an intent; onStartCommand turns them into syncEntity calls, and each started
 * sync reports to a SyncObserver on the main thread. The inSync and lastSynced maps are the shared
 * state: inSync blocks duplicate runs and lets checkSyncEnded drop foreground status once nothing
 * is running. lastSynced is loaded from and written back to private SharedPreferences, so periods
 * survive restarts.
 */
package com.bririzo.sync

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.bririzo.app.mainApp
import com.bririzo.notification.NotificationManager
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Observer
import rx.android.schedulers.AndroidSchedulers

class SyncService : Service() {

    /**
     * Receives one entity's sync results; only completion stamps the sync time, so a failed entity
     * is eligible again on its next request instead of waiting out its period.
     */
    inner class SyncObserver<T>(val entity: String) : Observer<T> {

        override fun onCompleted() {
            inSync[entity] = false
            lastSynced[entity] = System.currentTimeMillis()
            // Persisted right away rather than only in onDestroy, so the stamp is kept even if the
            // process dies before the service is destroyed.
            saveLastSynced()
            Log.i(this::class.java.simpleName, "Finished syncing $entity")
            checkSyncEnded()
        }

        override fun onError(e: Throwable) {
            inSync[entity] = false
            Log.e(this::class.java.simpleName, "Failed to sync $entity", e)
            checkSyncEnded()
        }

        override fun onNext(t: T) {
            Log.i(this::class.java.simpleName, "Syncing $entity, next = $t")
        }

    }

    companion object {

        const val EXTRA_PLACES = "Places"
        const val EXTRA_BOOKS = "Books"
        const val EXTRA_TORAH = "Torah"
        const val EXTRA_AUTHORS = "Authors"
        const val EXTRA_PLACES_FAVORITES = "PlacesFavorites"
        // All known entities to sync
        val ALL_ENTITIES = listOf(EXTRA_PLACES, EXTRA_BOOKS, EXTRA_TORAH, EXTRA_AUTHORS, EXTRA_PLACES_FAVORITES)
        const val ACTION_SYNC = "com.bririzo.sync.SyncService.ACTION_SYNC"

        /**
         * Each non-null flag requests a sync of its entity; true forces it regardless of the sync period.
         * When no flag is given, all entities are synced without forcing.
         */
        fun sync(context: Context, places: Boolean? = null, books: Boolean? = null, torah: Boolean? = null, authors: Boolean? = null, placesFavorites: Boolean? = null) {
            val intent = Intent(context, SyncService::class.java)
            intent.action = ACTION_SYNC
            if (places != null) intent.putExtra(EXTRA_PLACES, places) // whether force or not
            if (books != null) intent.putExtra(EXTRA_BOOKS, books) // whether force or not
            if (torah != null) intent.putExtra(EXTRA_TORAH, torah) // whether force or not
            if (authors != null) intent.putExtra(EXTRA_AUTHORS, authors) // whether force or not
            if (placesFavorites != null) intent.putExtra(EXTRA_PLACES_FAVORITES, placesFavorites) // whether force or not

            // Any exception from starting the service is printed and swallowed, so a failed
            // request is dropped without notice to the caller.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) { // just in case
                e.printStackTrace()
            }
        }

    }

    private lateinit var syncPreferences: SharedPreferences
    /**
     * Maps each entity to the epoch millis of its last successful sync; an entity with no entry
     * counts as never synced.
     */
    private val lastSynced = HashMap<String, Long>()
    /**
     * Maps each entity to whether its sync is running; used from onStartCommand and from the
     * observers, both on the main thread.
     */
    private val inSync = HashMap<String, Boolean>()

    override fun onCreate() {
        super.onCreate()
        syncPreferences = getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        ALL_ENTITIES.forEach { entity ->
            val key = getPreferenceKey(entity)
            if (syncPreferences.contains(key)) {
                val value = syncPreferences.getLong(key, 0L)
                // Stored times at or after now are dropped, so a stamp ahead of the device clock
                // cannot hold back syncs; such an entity syncs on its next request.
                if (value < now) {
                    lastSynced[entity] = value
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        saveLastSynced()
    }

    private fun saveLastSynced() {
        val editor = syncPreferences.edit()
        lastSynced.forEach { (entity, time) -> editor.putLong(getPreferenceKey(entity), time) }
        editor.apply()
    }

    private fun getPreferenceKey(entity: String): String = "sync_service_last_sync_$entity"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Done first on every start, including intents with other actions.
        mainApp.notifications.onStartForegroundService(this, NotificationManager.SYNC_SERVICE_FOREGROUND_ID)
        if (intent.action == ACTION_SYNC) {
            val entitiesToSync = ArrayList<Pair<String, Boolean>>()
            for (entity in ALL_ENTITIES) {
                if (intent.hasExtra(entity)) {
                    // An extra's presence selects the entity and its boolean value is the force
                    // flag, so sync(context, books = false) syncs only books, subject to the
                    // period check.
                    entitiesToSync += Pair(entity, intent.getBooleanExtra(entity, false))
                }
            }
            // No recognised extras means a plain, unforced sync of every entity.
            if (entitiesToSync.isEmpty()) ALL_ENTITIES.forEach { syncEntity(it, false) }
            else entitiesToSync.forEach { syncEntity(it.first, it.second) }
        }
        // Also called here so that when every entity was skipped and nothing started, foreground
        // status ends at once.
        checkSyncEnded()
        return START_NOT_STICKY
    }

    fun syncEntity(entity: String, force: Boolean) {
        if (needSync(force, entity)) {
            // Marked before subscribing so a second request arriving while this one runs is
            // rejected by needSync.
            inSync[entity] = true
            // Callbacks are moved to the main thread, where the maps are also touched by
            // onStartCommand.
            getSyncObservable(entity).observeOn(AndroidSchedulers.mainThread()).subscribe(SyncObserver<Int>(entity))
        }
    }

    fun getSyncObservable(entity: String): Observable<Int> {
        val mainApp = this.mainApp
        return when (entity) {
            EXTRA_PLACES -> mainApp.places.syncPlaces()
            EXTRA_BOOKS -> mainApp.books.syncBooks()
            EXTRA_TORAH -> mainApp.articles.syncTorah()
            EXTRA_AUTHORS -> mainApp.articles.syncAuthors()
            EXTRA_PLACES_FAVORITES -> mainApp.places.syncFavorites()
            else -> throw IllegalStateException("Unknown entity $entity")
        }
    }

    private fun needSync(force: Boolean, entity: String): Boolean {
        // A running sync is never restarted, even when forced.
        if (inSync[entity] == true) return false
        if (force) return true
        val lastSync = lastSynced[entity]
        // Example: places synced 30 minutes ago has a one-hour period, so 1,800,000 <= 3,600,000
        // and the sync is skipped; an elapsed time exactly equal to the period also skips.
        if (lastSync != null && (System.currentTimeMillis() - lastSync) <= getSyncPeriod(entity)) return false
        return true
    }

    /**
     * Gets sync period in milliseconds
     */
    private fun getSyncPeriod(entity: String): Long {
        return when (entity) {
            // Two days is 172,800,000 ms; every other entity uses 3,600,000 ms.
            EXTRA_TORAH, EXTRA_AUTHORS -> TimeUnit.DAYS.toMillis(2)
            else -> TimeUnit.HOURS.toMillis(1)
        }
    }

    private fun checkSyncEnded() {
        // An empty map counts as ended; on releases before O nothing is done here.
        val isSyncEnded = !inSync.values.contains(true)
        if (isSyncEnded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            // Passing true also removes the foreground notification.
            stopForeground(true)
    }

}
