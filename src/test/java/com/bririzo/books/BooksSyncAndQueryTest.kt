/*
 * Tests BooksService queries and the response handlers that sync book types and books from JSON
 * into the app's database, with no screen involved. sync parses a books response with
 * BooksResponseHandler. saveBooks then sets device fields such as bought and the download ids,
 * which a later sync must keep. Queries go through queryBooksRaw with BookQuery filters and are
 * checked by the order of the ids they return.
 */
package com.bririzo.books

import android.app.DownloadManager
import android.net.Uri
import com.bririzo.app.mainApp
import com.bririzo.books.BooksService.BookQuery
import com.bririzo.parse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BooksSyncAndQueryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val books = app.mainApp.books
    private val db = app.mainApp.database

    private fun ids(query: BookQuery) = books.queryBooksRaw(query).map { it.id }

    private fun sync(response: String) = BooksResponseHandler(db).parse(response)

    @Test
    fun syncParsersKeepTheDeviceStateAndDropWhatTheServerLeftOut() {
        // parse returns the number of types in the response; the second response leaves out type
        // 1, so only type 2 remains.
        assertEquals(2, BookTypesResponseHandler(db).parse("""{"1": "Проза", "2": "Традиция"}"""))
        assertEquals(1, BookTypesResponseHandler(db).parse("""{"2": "Традиция"}"""))
        assertEquals(listOf(2L to "Традиция"), books.queryTypes().toBlocking().single().map { it.id to it.title })

        // The key "6" holds "id": 7, and the book is listed as 7, so the id inside the object wins
        // over the key.
        sync("""{"5": {"name": "Пять", "price": "0.0", "btype": 1}, "6": {"id": 7, "name": "Семь", "price": "0.00"},
            "8": {"name": "Восемь", "price": 120, "author": "Автор"}}""")
        assertEquals(listOf(5L, 7L, 8L), ids(BookQuery()))
        // Marks book 7 as bought with download id 4, the device state that the next sync must
        // keep.
        books.saveBooks(books.queryBooksRaw(BookQuery(bookIds = longArrayOf(7))).map { it.copy(bought = true, bookDownloadId = 4) })

        // A new book ahead of a downloaded one, which keeps its device state; 8 is gone.
        sync("""{"3": {"name": "Три"}, "5": {"name": "Пять, второе издание", "price": "0"}, "7": {"name": "Семь", "price": "0.00"}}""")
        val byId = books.queryBooksRaw(BookQuery()).associateBy { it.id }
        assertEquals(listOf(3L, 5L, 7L), byId.keys.toList())
        // Book 5 takes its new title from the second sync.
        assertEquals("Пять, второе издание", byId.getValue(5).title)
        assertEquals(listOf(true, false), listOf(byId.getValue(5).free, byId.getValue(7).free))
        // Book 7 keeps bought and download id 4, although the server sent it again.
        assertEquals(true to 4L, byId.getValue(7).let { it.bought to it.bookDownloadId })
    }

    @Test
    fun bookQueryFilters() {
        sync("""{"1": {"name": "Утро", "btype": 1, "author": "Ханна"}, "2": {"name": "День", "btype": 2, "description": "Утренние главы"},
            "3": {"name": "Вечер", "btype": 2}, "4": {"name": "Ночь", "btype": 1}}""")
        // Book 2 is bought with book download 11 and book 3 gets trial download 12, so the
        // my-books, bought and download filters each have something to tell apart.
        books.saveBooks(books.queryBooksRaw(BookQuery(bookIds = longArrayOf(2, 3))).map {
            if (it.id == 2L) it.copy(bought = true, bookDownloadId = 11) else it.copy(trialDownloadId = 12)
        })
        assertEquals(listOf(2L, 3L), ids(BookQuery(types = setOf(2))))
        // An empty set of types and a blank search act as no filter.
        assertEquals(listOf(1L, 2L, 3L, 4L), ids(BookQuery(types = emptySet(), search = " ")))
        // The search ignores case and also looks at the description: "УТР" finds book 1 by its
        // title and book 2 by its description.
        assertEquals(listOf(1L, 2L), ids(BookQuery(search = "УТР")))
        assertEquals(listOf(1L), ids(BookQuery(search = "ханна")))
        // Only the bought book counts as in my books; book 3, with just a trial download, does
        // not.
        assertEquals(listOf(2L), ids(BookQuery(inMyBooks = true)))
        assertEquals(listOf(1L, 3L, 4L), ids(BookQuery(inMyBooks = false)))
        assertEquals(listOf(1L, 3L, 4L), ids(BookQuery(bought = false)))
        // downloadId also matches a trial download id.
        assertEquals(listOf(3L), ids(BookQuery(downloadId = 12)))
        assertEquals(listOf(2L), ids(BookQuery(downloadId = 11, types = setOf(1, 2))))
        // With offset 2 and count 2 over four books in id order, the result is 3 and 4.
        assertEquals(listOf(3L, 4L), ids(BookQuery(offset = 2, count = 2)))
        // The unknown id 9 is left out of the result.
        assertEquals(listOf(4L), ids(BookQuery(bookIds = longArrayOf(4, 9))))
    }

    @Test
    fun downloadsAndDeletionsTakeEveryBookAsked() {
        // Builds a JSON object of 60 books, keys 1 to 60, each with an epub link.
        sync((1..60).joinToString(",", "{", "}") { """"$it": {"name": "Книга $it", "book": "http://localhost:8765/books/$it.epub"}""" })
        // Robolectric numbers downloads from 0, which the app reads as none, so some other download takes it.
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("http://localhost:8765/")))
        val all = LongArray(60) { it + 1L }
        // Both calls return the number of books handled; 60 for 60 ids shows that none of them is
        // skipped.
        assertEquals(60, books.downloadBooks(all, false).toBlocking().single())
        assertEquals(60, books.deleteFiles(all, true, false).toBlocking().single())
    }
}
