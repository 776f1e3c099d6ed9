/*
 * Replaces every row of the place-type table with a JSON object whose keys are numeric ids and
 * whose values are titles, and returns the number of rows inserted. The delete and all inserts
 * share one transaction, so a bad key or malformed JSON throws before it is marked successful, and
 * the old rows stay.
 */
package com.bririzo.map

import android.content.ContentValues
import android.util.JsonReader
import com.bririzo.database.DatabaseContract.PlaceTypes
import com.bririzo.database.DatabaseHelper
import com.bririzo.network.JsonParser

class PlaceTypesResponseHandler(val database: DatabaseHelper) : JsonParser<Int> {
    override fun parse(json: JsonReader): Int {
        val db = database.writableDatabase
        db.beginTransaction()

        try {
            db.delete(PlaceTypes.tableName, null, null)

            var result = 0
            json.beginObject()
            // Reused for every row; each pass overwrites both the id and the title put in the row
            // before.
            val values = ContentValues()
            while (json.hasNext()) {
                val id = json.nextName().toLong()
                val type = PlaceType(id, json.nextString())
                values.put(PlaceTypes.id.name, type.id)
                values.put(PlaceTypes.title.name, type.title)
                db.insert(PlaceTypes.tableName, null, values)
                result++
            }
            json.endObject()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}
