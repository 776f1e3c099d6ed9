/*
 * Rebuilds the local places table from a JSON object whose keys are place ids and whose values are
 * place objects, then reports how many rows were written. parse runs inside one database
 * transaction: it deletes all rows, reads each entry through parsePlace, and hands batches to
 * savePlaces. savePlaces fills one reused ContentValues through bind and adds each batch size to
 * total. bind also builds a lowercased search column from the title, description and address.
 */
package com.bririzo.map

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log

import com.bririzo.database.DatabaseContract.Places
import com.bririzo.database.DatabaseHelper
import com.bririzo.network.JsonParser

import java.util.Locale

class PlacesResponseHandler(val database: DatabaseHelper) : JsonParser<Int> {
    /**
     * Count of rows passed to savePlaces, which parse logs and returns; nothing here resets it to
     * zero.
     */
    var total = 0

    override fun parse(json: JsonReader): Int {
        val places = ArrayList<Place>()
        val start = System.currentTimeMillis()

        database.writableDatabase.let { db ->
            db.beginTransaction()
            // The delete runs inside the transaction, so a parse that throws rolls back to the old
            // rows instead of leaving the table empty.
            db.delete(Places.tableName, null, null)

            try {
                json.beginObject()
                while (json.hasNext()) {
                    // Each top-level key is passed on as the id to use when the place object has
                    // no id field of its own.
                    val name = json.nextName()
                    places.add(parsePlace(name, json))
                    // Batches cap the list at 50 places; for example, 120 places are written as
                    // 50, 50 and then a tail of 20.
                    if (places.size >= 50) {
                        db.savePlaces(places)
                        places.clear()
                    }
                }
                json.endObject()

                // save tail of collection:
                if (places.isNotEmpty()) {
                    db.savePlaces(places)
                }

                // Without this call, endTransaction in the finally block rolls back the delete and
                // every insert.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        val finish = System.currentTimeMillis()
        Log.i(javaClass.simpleName, "Synced $total places in ${finish - start} ms")

        return total
    }

    /**
     * One ContentValues is reused, and bind puts all eleven columns for every place, so no value
     * carries over from the previous place; total grows by the batch size whatever insert returns.
     */
    private fun SQLiteDatabase.savePlaces(places: List<Place>) {
        val values = ContentValues()

        for (place in places) {
            values.bind(place)
            insert(Places.tableName, null, values)
        }

        total += places.size
    }

    private fun ContentValues.bind(place: Place) {
        put(Places.id.name, place.id)
        put(Places.type.name, place.type)
        put(Places.title.name, place.title)
        put(Places.description.name, place.description)
        put(Places.phone.name, place.phone)
        put(Places.email.name, place.email)
        put(Places.address.name, place.address)
        put(Places.city.name, place.city)
        put(Places.country.name, place.country)
        put(Places.locationLat.name, place.location[0])
        put(Places.locationLon.name, place.location[1])

        // Search text is the title, then the description and address on new lines if they are not
        // blank, lowercased in the default locale; for example, "Cafe" with a blank description
        // and "Main St" gives "cafe\nmain st".
        val text = StringBuilder()
        text.append(place.title)
        if (!place.description.isNullOrBlank()) text.append('\n').append(place.description)
        if (!place.address.isNullOrBlank()) text.append('\n').append(place.address)
        put(Places.searchText.name, text.toString().lowercase(Locale.getDefault()))
    }

    fun parsePlace(fallbackId: String, json: JsonReader): Place {
        var id: Long? = null
        var typeId = 0L
        val location = DoubleArray(2)
        var title = ""
        var city = ""
        var country = ""
        var description: String? = null
        var phone: String? = null
        var email: String? = null
        var address: String? = null

        json.beginObject()

        while (json.hasNext()) {
            val name = json.nextName()
            // JSON nulls are skipped, so the field keeps its default: an empty string, null, 0 or
            // 0.0.
            if (json.peek() == JsonToken.NULL) {
                json.skipValue()
                continue
            }

            when (name) {
                "id" -> id = json.nextLong()
                "type" -> typeId = json.nextLong()
                "name" -> title = json.nextString()
                "city" -> city = json.nextString()
                "country" -> country = json.nextString()
                "description" -> description = json.nextString()
                "phone" -> phone = json.nextString()
                "email" -> email = json.nextString()
                "address" -> address = json.nextString()
                "lat" -> location[0] = json.nextDouble()
                "lon" -> location[1] = json.nextDouble()
                else -> json.skipValue()
            }
        }
        json.endObject()

        // If no id was read and the key is not numeric, fallbackId.toLong() throws
        // NumberFormatException. A blank description, phone or email becomes null, while the
        // address is kept as read.
        return Place(
            id = id ?: fallbackId.toLong(),
            type = typeId,
            title = title,
            description = description.takeUnless { it.isNullOrBlank() },
            phone = phone.takeUnless { it.isNullOrBlank() },
            email = email.takeUnless { it.isNullOrBlank() },
            city = city,
            country = country,
            address = address,
            location = location
        )
    }
}
