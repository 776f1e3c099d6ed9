/*
 * Maps Book objects to and from rows of the Books table. parseCursor turns the cursor's remaining
 * rows into Books. bindContentValues writes the catalogue columns plus a derived lowercased search
 * column. bindContentValuesLocal writes only the bought flag and download ids, so catalogue data
 * and local state are written through separate calls.
 */
package com.bririzo.books

import android.content.ContentValues
import android.database.Cursor
import com.bririzo.database.DatabaseContract.Books
import com.bririzo.extension.getBoolean
import com.bririzo.extension.optString

object BookDatabaseAdapter {
    /**
     * Column indexes are looked up once before the loop; getColumnIndex gives -1 for a column
     * missing from the projection, so the query must select every Books column read here.
     */
    fun parseCursor(cursor: Cursor): List<Book> {
        val colId = cursor.getColumnIndex(Books.id.name)
        val colTitle = cursor.getColumnIndex(Books.title.name)
        val colType = cursor.getColumnIndex(Books.type.name)
        val colDescription = cursor.getColumnIndex(Books.description.name)
        val colPublisher = cursor.getColumnIndex(Books.publisher.name)
        val colAuthor = cursor.getColumnIndex(Books.author.name)
        val colPosition = cursor.getColumnIndex(Books.position.name)
        val colCover = cursor.getColumnIndex(Books.cover.name)
        val colTrial = cursor.getColumnIndex(Books.trial.name)
        val colBook = cursor.getColumnIndex(Books.book.name)
        val colPrice = cursor.getColumnIndex(Books.price.name)
        val colBought = cursor.getColumnIndex(Books.bought.name)
        val colBookDownloadId = cursor.getColumnIndex(Books.bookDownloadId.name)
        val colTrialDownloadId = cursor.getColumnIndex(Books.trialDownloadId.name)

        // Reading starts from the cursor's current position: a fresh cursor sits before the first
        // row and yields every row, and an empty one yields an empty list.
        val books = ArrayList<Book>(cursor.count)
        while (cursor.moveToNext()) {
            // Arguments follow the Book constructor order, not the lookup order above; e.g.
            // description comes after cover. A null bought value becomes false.
            books.add(
                Book(
                    cursor.getLong(colId),
                    cursor.getString(colTitle),
                    cursor.getLong(colType),
                    cursor.optString(colPublisher),
                    cursor.optString(colAuthor),
                    cursor.optString(colCover),
                    cursor.getString(colDescription),
                    cursor.optString(colTrial),
                    cursor.optString(colBook),
                    cursor.getInt(colPosition),
                    cursor.optString(colPrice),
                    cursor.getBoolean(colBought) ?: false,
                    cursor.getLong(colBookDownloadId),
                    cursor.getLong(colTrialDownloadId)
                )
            )
        }
        return books
    }

    /**
     * Leaves out bought and both download ids, so an update built from these values keeps those
     * columns unchanged.
     */
    fun bindContentValues(it: Book, values: ContentValues) {
        values.put(Books.id.name, it.id)
        values.put(Books.type.name, it.type)
        values.put(Books.title.name, it.title)
        values.put(Books.description.name, it.description)
        values.put(Books.publisher.name, it.publisher)
        values.put(Books.author.name, it.author)
        values.put(Books.position.name, it.position)
        values.put(Books.cover.name, it.coverUrl)
        values.put(Books.trial.name, it.trialUrl)
        values.put(Books.book.name, it.bookUrl)
        values.put(Books.price.name, it.price)

        // Search text: title plus any non-blank description, author and publisher, lowercased
        val builder = StringBuilder(it.title)
        // Each present field follows a newline; e.g. title "Atlas", author "Ann" and blank
        // description and publisher give "atlas\nann".
        if (!it.description.isNullOrBlank()) {
            builder.append('\n')
            builder.append(it.description)
        }
        if (!it.author.isNullOrBlank()) {
            builder.append('\n')
            builder.append(it.author)
        }
        if (!it.publisher.isNullOrBlank()) {
            builder.append('\n')
            builder.append(it.publisher)
        }
        // toLowerCase without a locale argument uses the default locale, so the stored text
        // follows the device's case rules.
        @Suppress("DEPRECATION", "DEPRECATION_ERROR")
        values.put(Books.searchText.name, builder.toString().toLowerCase())
    }

    /**
     * Writes exactly the three columns that bindContentValues skips, keeping purchase and download
     * state apart from catalogue fields.
     */
    fun bindContentValuesLocal(it: Book, values: ContentValues) {
        values.put(Books.bought.name, it.bought)
        values.put(Books.bookDownloadId.name, it.bookDownloadId)
        values.put(Books.trialDownloadId.name, it.trialDownloadId)
    }
}
