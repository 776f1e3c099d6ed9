/*
 * Creates every table from DatabaseContract and upgrades it one step at a time. A start version
 * without a known step drops and rebuilds all tables.
 */
package com.bririzo.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

class DatabaseHelper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, DatabaseContract.version) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in DatabaseContract.tables) {
            // For PlaceFavorites this builds CREATE TABLE place_favorites (id INTEGER PRIMARY KEY,
            // sync_state INTEGER DEFAULT 1).
            db.execSQL("CREATE TABLE ${table.tableName} ("
                 + table.columns.joinToString(separator = ", ") {
                "${it.name} ${it.type.sql}" +
                        (if (it.default != null) " DEFAULT ${it.default}" else "") +
                        (if (it.primaryKey) " PRIMARY KEY" else "")
            }
                 + ")")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        Log.i(javaClass.simpleName, "Migrating from version $oldV to $newV")

        // migrate known versions, otherwise drop tables and recreate
        var v = oldV
        while (v < newV) {
            // From 19 only the sync_state column is added and data is kept; any other start
            // version drops every table, losing its rows, and jumps straight to newV.
            when (v) {
                19 -> {
                    db.execSQL("ALTER TABLE place_favorites ADD COLUMN sync_state INTEGER DEFAULT 1")
                    v = 20
                }
                else -> {
                    for (table in DatabaseContract.tables)
                        db.execSQL("DROP TABLE IF EXISTS ${table.tableName}")
                    onCreate(db)
                    v = newV
                }
            }
        }
    }
}
