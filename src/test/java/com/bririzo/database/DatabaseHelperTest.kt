/*
 * Checks DatabaseHelper's schema. On a fresh database every table named in DatabaseContract must
 * exist, and a favorite row inserted without a sync state must get 1. A version-19 database must,
 * once opened through the helper, keep its favorites and give each one a sync_state of 1.
 */
package com.bririzo.database

import org.robolectric.RuntimeEnvironment
import com.bririzo.app.mainApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Skips android_metadata, the table Android adds itself. The loop ends when the cursor runs
     * out, and use closes it.
     */
    private fun tables(helper: DatabaseHelper) =
        helper.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata'", null)
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }

    @Test
    fun createsEveryTableOfTheContract() {
        val helper = context.mainApp.database
        assertEquals(DatabaseContract.tables.map { it.tableName }.toSet(), tables(helper))
        // Only id is given, so sync_state must come from the column's default.
        helper.writableDatabase.execSQL("INSERT INTO place_favorites (id) VALUES (7)")
        helper.readableDatabase.rawQuery("SELECT sync_state FROM place_favorites WHERE id = 7", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }

    @Test
    fun upgradeFrom19KeepsFavoritesAndAddsTheirSyncState() {
        context.openOrCreateDatabase("old.db", 0, null).use { db ->
            db.execSQL("CREATE TABLE place_favorites (id INTEGER PRIMARY KEY)")
            db.execSQL("INSERT INTO place_favorites (id) VALUES (5)")
            // Version 19, so opening it through DatabaseHelper runs the upgrade.
            db.version = 19
        }
        val helper = DatabaseHelper(context, "old.db")
        helper.readableDatabase.rawQuery("SELECT id, sync_state FROM place_favorites", null).use {
            it.moveToFirst()
            assertEquals(5, it.getInt(0))
            // The row written before the upgrade must now carry sync_state 1.
            assertEquals(1, it.getInt(1))
        }
    }
}
