/*
 * Replaces all stored book types with the members of one JSON object, each read as a numeric type
 * id name and a title string, inside a single transaction, and returns how many it inserted.
 */
package com.bririzo.books

import android.content.ContentValues
import android.util.JsonReader
import com.bririzo.database.DatabaseContract
import com.bririzo.database.DatabaseHelper
import com.bririzo.network.JsonParser

class BookTypesResponseHandler(
        val database: DatabaseHelper
) : JsonParser<Int> {
    override fun parse(json: JsonReader): Int {
        val typeColumns = DatabaseContract.BookTypes
        val writeable = database.getWritableDatabase()
        var count = 0

        // If parsing fails partway, for example on a non-numeric name, endTransaction runs without
        // success and rolls back the delete, so the old types remain.
        writeable.beginTransaction()
        try {
            writeable.delete(typeColumns.tableName, null, null)
            // One ContentValues is reused, and both keys are overwritten on each row.
            val values = ContentValues()
            json.beginObject()
            while (json.hasNext()) {
                count++
                val type = BookType(
                        id = json.nextName().toLong(),
                        title = json.nextString()
                )
                values.put(typeColumns.id.name, type.id)
                values.put(typeColumns.title.name, type.title)
                writeable.insert(typeColumns.tableName, null, values)
            }
            json.endObject()

            writeable.setTransactionSuccessful()

            return count
        } finally {
            writeable.endTransaction()
        }
    }
}
