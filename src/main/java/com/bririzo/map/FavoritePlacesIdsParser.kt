/*
 * Parses a JSON object and collects the numbers in its "ids" array as the keys of a sparse map,
 * then returns those keys as an array. Other fields are skipped, and a repeated id counts once, so
 * ids [5, 3, 5] yield two entries.
 */
package com.bririzo.map

import android.util.JsonReader
import androidx.collection.LongSparseArray
import com.bririzo.extension.keys
import com.bririzo.network.JsonParser

class FavoritePlacesIdsParser : JsonParser<LongArray> {

    // ========= JSON PARSER METHODS =========

    override fun parse(json: JsonReader): LongArray {
        // The map is used as a set; the stored Boolean is never read.
        val ids = LongSparseArray<Boolean>()
        json.beginObject()
        while (json.hasNext()) {
            when(json.nextName()) {
                "ids" -> {
                    json.beginArray()
                    while (json.hasNext()) {
                        ids.put(json.nextLong(), true)
                    }
                    json.endArray()
                }
                else -> json.skipValue()
            }
        }
        json.endObject()

        return ids.keys
    }
}
