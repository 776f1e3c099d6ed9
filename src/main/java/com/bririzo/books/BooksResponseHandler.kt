/*
 * Syncs the local books table with a server JSON object whose keys are book ids and whose values
 * are book objects. parse runs every row change inside one database transaction. For each entry,
 * parseBook builds a Book, and parse tries an update by id, falling back to an insert when no row
 * matched. Once the whole object is read, parse deletes every row whose id was not received. It
 * returns the number of rows changed, kept in total.
 */
package com.bririzo.books

import android.content.ContentValues
import android.util.JsonReader
import android.util.Log
import androidx.collection.LongSparseArray
import com.bririzo.database.DatabaseContract
import com.bririzo.database.DatabaseHelper
import com.bririzo.extension.keys
import com.bririzo.network.JsonParser
import java.io.IOException

class BooksResponseHandler(
    val database: DatabaseHelper
) : JsonParser<Int> {

    /**
     * Count of rows updated, inserted or deleted; parse only adds to it and returns it.
     */
    var total = 0

    @Throws(IOException::class)
    override fun parse(json: JsonReader): Int {
        val before = System.currentTimeMillis()

        // Collects every id seen in the response, so the later delete can keep exactly those rows.
        val updatedBooks = LongSparseArray<Boolean>()
        val books = DatabaseContract.Books
        database.writableDatabase.run {
            beginTransaction()
            try {
                val values = ContentValues()
                val where = "${books.id.name}=?"
                // One reusable argument array; its single slot is overwritten with each book's id
                // before the update.
                val whereArgs = arrayOf("")

                json.beginObject()
                while (json.hasNext()) { // keys are book id
                    val id = json.nextName()
                    val book = parseBook(id, json)
                    updatedBooks.put(book.id, true)
                    values.clear()
                    BookDatabaseAdapter.bindContentValues(book, values)
                    whereArgs[0] = book.id.toString()
                    // When update reports 0 affected rows, the book is new. The local-only columns
                    // are added to the same values before inserting it.
                    if (update(books.tableName, values, where, whereArgs) == 0) {
                        BookDatabaseAdapter.bindContentValuesLocal(book, values)
                        // insert returns -1 on failure, so only a successful insert is counted.
                        if (insert(books.tableName, null, values) >= 0) {
                            total++
                        }
                    } else {
                        total++
                    }
                }
                json.endObject()
                val idsString = updatedBooks.keys.joinToString(",")
                // Removes books the server no longer lists. For example, if ids 3 and 7 arrived,
                // the clause is "NOT IN (3,7)", and each deleted row adds to total.
                total += delete(
                    books.tableName,
                    "${books.id.name} NOT IN ($idsString)",
                    null
                )
                // If parsing or a database call throws before this point, endTransaction runs
                // without the success mark and every change made in this pass is rolled back.
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }

        val elapsedTime = System.currentTimeMillis() - before
        Log.i(javaClass.simpleName, "Synced ${total} books in $elapsedTime ms")
        return total
    }

    @Throws(IOException::class)
    fun parseBook(fallbackId: String, json: JsonReader): Book {
        // Reads one book object field by field. Unknown keys are skipped, so extra server fields
        // do not break parsing.
        json.beginObject()
        var position = 0
        var title: String? = null
        var publisher: String? = null
        var author: String? = null
        var cover: String? = null
        var description: String? = null
        var trial: String? = null
        var path: String? = null
        var type = 0L
        var price: String? = null
        var serverIdField: Long? = null

        while (json.hasNext()) {
            when (json.nextName()) {
                "id" -> serverIdField = json.nextLong()
                "cover" -> cover = json.nextString()
                "name" -> title = json.nextString()
                "author" -> author = json.nextString()
                "book" -> path = json.nextString()
                "trial" -> trial = json.nextString()
                "description" -> description = json.nextString()
                "publisher" -> publisher = json.nextString()
                "btype" -> type = json.nextLong()
                "price" -> price = json.nextString()
                "position" -> position = json.nextInt()
                else -> json.skipValue()
            }
        }

        // A price of "0" or "0.0" is stored as null rather than as a zero string.
        if (price == "0" || price == "0.0") {
            price = null
        }
        json.endObject()
        // The "id" field wins over the object key. For example, key "17" with no "id" field gives
        // id 17; a non-numeric key with no "id" makes toLong throw.
        val bookId = serverIdField ?: fallbackId.toLong()
        return Book(
            bookId,
            title ?: "",
            type,
            publisher,
            author,
            cover,
            description,
            trial,
            path,
            position,
            price,
            false,
            0L,
            0L
        )
    }
}
