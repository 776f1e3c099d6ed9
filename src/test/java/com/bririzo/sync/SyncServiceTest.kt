/*
 * Runs a full sync against the stub server while signed in. It checks the rows stored for each
 * entity, that favourites made on both sides end up on the server, and that sync skips an entity
 * whose period has not passed unless forced.
 */
package com.bririzo.sync

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.bririzo.StubServer
import com.bririzo.app.MainApplication
import com.bririzo.auth.model.Token
import com.bririzo.redirectOf
import com.bririzo.runSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * count reads the first column of the first row of an aggregate query.
     */
    private fun count(sql: String) = app.database.readableDatabase.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun syncFillsTheDatabaseKeepsItsPeriodsAndSyncsFavouritesWhenSignedIn() {
        StubServer.start()
        // Signed in with the token of the server's sign-in redirect; a favourite kept on the
        // server (103) and one chosen here (201)
        val redirect = Uri.parse(redirectOf("http://localhost:8765/api/auth/google/login/"))
        // The token and user id come from the redirect's query, so the session belongs to a user
        // the server knows.
        app.auth.logIn(Token(redirect.getQueryParameter("token")!!, redirect.getQueryParameter("user_id")!!, "Давид"))
        app.session.post("api/places/favorites/add/", mapOf("ids" to 103), app.auth.token.value).toBlocking().single().close()
        app.places.setPlacesFavorite(longArrayOf(201), true).toBlocking().single()

        SyncService.sync(app)
        // Other tests may have left favourites of the same user on the server: all come down
        val onServer = { StubServer.state().getJSONObject("favorites").getJSONArray("501").let { a -> (0 until a.length()).map { a.getLong(it) } } }
        val prefs = app.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)
        val synced = { prefs.all.keys.filter { it.startsWith("sync_service") }.toSet() }
        // Each entity's time is stored as it ends, after its rows are written
        runSync("the synced database") {
            synced().size == SyncService.ALL_ENTITIES.size &&
                count("SELECT count(*) FROM place_favorites WHERE sync_state = 0") == onServer().size &&
                count("SELECT count(*) FROM articles WHERE issue_id = 3") == 3 &&
                count("SELECT count(*) FROM articles WHERE issue_id = 6") == 54
        }
        assertEquals(8, count("SELECT count(*) FROM places"))
        assertEquals(3, count("SELECT count(*) FROM place_types"))
        assertEquals(6, count("SELECT count(*) FROM books"))
        assertEquals(2, count("SELECT count(*) FROM book_types"))
        assertTrue(onServer().containsAll(listOf(103L, 201L)))

        // Within its period an entity is not synced again unless forced
        assertEquals(SyncService.ALL_ENTITIES.map { "sync_service_last_sync_$it" }.toSet(), synced())
        // With issue 3's rows deleted, a sync with authors = false must not bring them back within
        // the period; the later call with authors = true must restore all 3.
        app.database.writableDatabase.delete("articles", "issue_id = 3", null)
        SyncService.sync(app, authors = false)
        runSync("the unforced request") { true }
        // These rounds of idling and sleeping give any sync work time to write, so the zero count
        // below means nothing was restored.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertEquals(0, count("SELECT count(*) FROM articles WHERE issue_id = 3"))
        SyncService.sync(app, authors = true)
        runSync("the forced sync") { count("SELECT count(*) FROM articles WHERE issue_id = 3") == 3 }
    }
}
