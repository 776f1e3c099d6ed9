/*
 * Keeps a local SQLite copy of a book catalogue in step with a remote API, and starts or removes
 * book and trial file downloads through Android's DownloadManager. syncBooks reads the server's
 * last-update timestamp and compares it with the time stored in private shared preferences. Only
 * when the server is newer does it reload book types and then books, through response handlers
 * that write to the database. Queries build SQL from a BookQuery, run on the io scheduler, and can
 * merge live download statuses into the returned books. downloadBooks and deleteFiles save changed
 * download ids through saveBooks, which upserts rows in one transaction and then signals
 * booksChangedSubject so observers can reload.
 */
package com.bririzo.books

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Context.DOWNLOAD_SERVICE
import android.net.Uri
import android.os.Bundle
import androidx.collection.LongSparseArray
import com.bririzo.app.MainApplication
import com.bririzo.database.DatabaseContract
import com.bririzo.database.DatabaseHelper
import com.bririzo.extension.keys
import com.bririzo.network.ApiSession
import com.bririzo.network.MapParser
import java.io.File
import java.util.Locale
import rx.Observable
import rx.schedulers.Schedulers.io
import rx.subjects.PublishSubject

class BooksService(
    val app: MainApplication,
    val session: ApiSession,
    val database: DatabaseHelper
) {

    /**
     * This preferences file holds only the last successful sync time, in milliseconds, under
     * "books_last_updated".
     */
    private val syncPreferences = app.getSharedPreferences("sync_preferences", Context.MODE_PRIVATE)

    /**
     * Null when the key is absent, which keeps "never synced" apart from a stored 0; syncBooks
     * treats null as needing a full reload.
     */
    val lastSyncTime: Long?
        get() = if (syncPreferences.contains("books_last_updated"))
            syncPreferences.getLong("books_last_updated", 0)
        else null

    /**
     * Carries no data: it fires after every saveBooks call, even a failed one, and after a
     * completed sync, so subscribers should re-query.
     */
    val booksChangedSubject: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Emits a book id each time downloadBooks enqueues a new download for that book.
     */
    val bookDownloadStatusChanged = PublishSubject.create<Long>()

    /**
     * The server value is taken as seconds and returned in milliseconds, e.g. "1500" becomes
     * 1500000; a missing or non-numeric value makes toLong throw, which reaches subscribers as
     * onError.
     */
    fun queryBooksUpdateDate(): Observable<Long> {
        return session.get("bookslastupdate", null, MapParser())
            .map {
                val value = it["unixtimestamp"]
                val intVal = when (value) {
                    is String -> value.toLong()
                    is Number -> value.toLong()
                    else -> value.toString().toLong()
                }
                intVal * 1_000
            }
    }

    /**
     * Emits 0 when already up to date; otherwise emits the handlers' results, book types first
     * because concatWith subscribes to loadBooks only after loadBookTypes completes.
     */
    fun syncBooks(): Observable<Int> {
        return queryBooksUpdateDate()
            .flatMap { lastUpdateTime ->
                val lastSync = lastSyncTime
                // An equal timestamp counts as up to date, so a sync is skipped until the server
                // reports a strictly newer time.
                if (lastSync != null && lastSync >= lastUpdateTime)
                    Observable.just(0)
                else {
                    loadBookTypes()
                        .concatWith(loadBooks())
                        .doOnCompleted {
                            // Runs only after both loads complete without error, so a failed sync
                            // leaves the old time and the next call retries.
                            setLastSyncTime(lastUpdateTime)
                            notifyBooksChanged()
                        }
                }
            }
    }

    /**
     * Passing null removes the key, which makes lastSyncTime null again and forces the next sync.
     */
    private fun setLastSyncTime(value: Long?) {
        syncPreferences.edit().also { preferences ->
            value
                ?.let { preferences.putLong("books_last_updated", it) }
                ?: preferences.remove("books_last_updated")
        }.apply()
    }

    /**
     * Mutates the given books in place, setting bookStatus and trialStatus to DownloadManager
     * status constants; books with both ids at 0 are skipped, and with no ids at all no query is
     * made.
     */
    fun queryBooksDownloadStatus(books: List<Book>) {
        val array = LongSparseArray<Book>()
        for (book in books) {
            if (book.trialDownloadId != 0L)
                array.put(book.trialDownloadId, book)
            if (book.bookDownloadId != 0L)
                array.put(book.bookDownloadId, book)
        }

        if (array.size() == 0)
            return

        val manager = app.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().apply {
            setFilterById(*array.keys)
        }

        manager.query(query).use { cursor ->
            val columnIdIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
            val columnStatusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)

            while (cursor.moveToNext()) {
                val id = cursor.getLong(columnIdIndex)
                val status = cursor.getInt(columnStatusIndex)

                // Downloads that DownloadManager no longer knows return no row, so those books
                // keep their previous status values.
                val book = array[id]
                if (book != null) {
                    // Both checks run, so one download id matching both fields of a book updates
                    // both statuses.
                    if (id == book.bookDownloadId)
                        book.bookStatus = status

                    if (id == book.trialDownloadId)
                        book.trialStatus = status
                }
            }
        }
    }

    /**
     * Creates at most one request per book: the trial flag chooses the file, and a request is made
     * only if that file has no download yet or its last one failed. Returns the count of rows
     * saveBooks wrote.
     */
    @SuppressLint("InlinedApi")
    fun downloadBooks(booksId: LongArray, trial: Boolean): Observable<Int> {
        if (booksId.isEmpty()) {
            return Observable.just(0)
        }

        val booksPath = app.getExternalFilesDir(null)
            ?: return Observable.error(IllegalStateException("Failed to get external files directory"))

        // Count is set to the number of ids so the default LIMIT of 50 cannot drop any. The
        // query's default status lookup fills bookStatus and trialStatus, which the STATUS_FAILED
        // checks below need.
        return queryBooks(BookQuery(bookIds = booksId, count = booksId.size))
            .map { books ->
                val downloadManager = app.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val savedBooks = mutableListOf<Book>()

                for (book in books) {

                    var request: DownloadManager.Request? = null

                    if (!trial && book.bookUrl != null &&
                        (book.bookDownloadId == 0L || book.bookStatus == DownloadManager.STATUS_FAILED)) {
                        request = DownloadManager.Request(Uri.parse(book.bookUrl))
                        val subPath = BookUtils.bookSubPath(book.id, false)
                        // Creates the parent folder before enqueueing so the destination under the
                        // app's external files directory exists; the same subPath is then given
                        // relative to that directory.
                        File(booksPath, subPath).parentFile.mkdirs()
                        request.setDestinationInExternalFilesDir(app, null, subPath)
                    }

                    if (trial && book.trialUrl != null &&
                        (book.trialDownloadId == 0L || book.trialStatus == DownloadManager.STATUS_FAILED)) {
                        val subPath = BookUtils.bookSubPath(book.id, true)
                        File(booksPath, subPath).parentFile.mkdirs()
                        request = DownloadManager.Request(Uri.parse(book.trialUrl))
                        request.setDestinationInExternalFilesDir(app, null, subPath)
                    }

                    if (request != null) {
                        request.setTitle(book.title)
                        request.setVisibleInDownloadsUi(false)
                        request.setAllowedOverRoaming(false)

                        val newDownloadId = downloadManager.enqueue(request)

                        // A full download also marks the book as bought; a trial only records its
                        // new download id.
                        val newBook = if (trial)
                            book.copy(trialDownloadId = newDownloadId)
                        else
                            book.copy(bought = true, bookDownloadId = newDownloadId)

                        savedBooks.add(newBook)
                        // Emitted before saveBooks stores the new id, so a subscriber that reads
                        // the database at once may still see the old row.
                        bookDownloadStatusChanged.onNext(book.id)

                        val event = "request_download_book_${if (trial) "trial" else "full"}"
                        app.analytics.logEvent(event, Bundle().apply { putLong("book_id", book.id) })
                    }
                }

                saveBooks(savedBooks)
            }.subscribeOn(io())
    }

    /**
     * Clears only the kinds of download requested; with neither flag set it returns 0 without
     * touching the database.
     */
    fun deleteFiles(booksIds: LongArray, full: Boolean, trial: Boolean): Observable<Int> {
        if (!full && !trial)
            return Observable.just(0)

        return queryBooks(BookQuery(bookIds = booksIds, count = booksIds.size))
            .map { books ->
                val downloadManager = app.getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                val savedBooks = mutableListOf<Book>()

                var booksCount = 0
                for (book in books) {

                    // A file counts for deletion only if its download id is non-zero; books with
                    // nothing to remove are neither saved nor counted.
                    val needDeleteBook = full && book.bookDownloadId != 0L
                    val needDeleteTrial = trial && book.trialDownloadId != 0L

                    val newBook = when {
                        needDeleteBook && needDeleteTrial ->
                            book.copy(
                                bookDownloadId = 0,
                                trialDownloadId = 0)
                        needDeleteBook ->
                            book.copy(
                                bookDownloadId = 0)
                        needDeleteTrial ->
                            book.copy(
                                trialDownloadId = 0)
                        else ->
                            null
                    }

                    if (newBook != null) {
                        if (needDeleteBook && needDeleteTrial)
                            // Removing a download through DownloadManager also deletes its
                            // downloaded file; both ids go in one call when both are cleared.
                            downloadManager.remove(book.bookDownloadId, book.trialDownloadId)
                        else if (needDeleteBook)
                            downloadManager.remove(book.bookDownloadId)
                        else if (needDeleteTrial)
                            downloadManager.remove(book.trialDownloadId)

                        booksCount++
                        savedBooks.add(newBook)
                    }
                }

                saveBooks(savedBooks)
                // Returns the number of books changed, not the row count from saveBooks.
                booksCount
            }
    }

    /**
     * Upserts by id: each book first updates the row with its id, and only if no row matched is it
     * inserted. For example, three books where two rows exist give two updates plus one insert,
     * returning 3; a failed insert (-1) is not counted. An exception rolls the transaction back
     * and propagates, but notifyBooksChanged still fires.
     */
    fun saveBooks(books: List<Book>): Int {
        if (books.isEmpty())
            return 0

        val table = DatabaseContract.Books
        val db = database.writableDatabase

        var updated = 0
        var inserted = 0

        db.beginTransaction()
        try {
            // One ContentValues and one argument array are reused for every book, with the id
            // argument overwritten each pass.
            val cv = ContentValues()
            val stmt = "${table.id.name}=?"
            val args = arrayOf("")

            for (book in books) {
                BookDatabaseAdapter.bindContentValues(book, cv)
                BookDatabaseAdapter.bindContentValuesLocal(book, cv)
                args[0] = book.id.toString()

                val count = db.update(table.tableName, cv, stmt, args)
                updated += count

                if (count == 0) {
                    val result = db.insert(table.tableName, null, cv)
                    if (result >= 0)
                        inserted++
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
            notifyBooksChanged()
        }

        return updated + inserted
    }

    /**
     * Runs saveBooks on the io scheduler when subscribed instead of on the caller's thread.
     */
    fun saveBooksRx(books: List<Book>): Observable<Int> {
        return Observable.just(books)
            .map { saveBooks(it) }
            .subscribeOn(io())
    }

    private fun notifyBooksChanged() =
        booksChangedSubject.onNext(Unit)

    /** Вызывается когда завершилась закачка книги */
    fun notifyBookDownloaded() =
        notifyBooksChanged()

    /**
     * The handler gets the database and writes the response itself; the emitted Int is whatever
     * the handler produces.
     */
    fun loadBooks(): Observable<Int> {
        return session.get("books", null, BooksResponseHandler(database))
    }

    fun loadBookTypes(): Observable<Int> {
        return session.get("booktypes", null, BookTypesResponseHandler(database))
    }

    /**
     * Just(true) only triggers the work, so the query runs on the io scheduler at subscription and
     * returns every type in id order.
     */
    fun queryTypes(): Observable<List<BookType>> {
        return Observable.just(true)
            .map<List<BookType>> {
                val table = DatabaseContract.BookTypes
                val sqlQuery = StringBuilder("SELECT * FROM ${table.tableName}")
                sqlQuery.append(" ORDER BY ${table.id.name} ASC")

                database.readableDatabase.rawQuery(sqlQuery.toString(), null)
                    .use { cursor ->
                        val list = ArrayList<BookType>(cursor.count)
                        val columnId = cursor.getColumnIndex(table.id.name)
                        val columnTitle = cursor.getColumnIndex(table.title.name)
                        while (cursor.moveToNext()) {
                            val id = cursor.getLong(columnId)
                            val title = cursor.getString(columnTitle)
                            list.add(BookType(id, title))
                        }
                        list
                    }
            }.subscribeOn(io())
    }

    /**
     * Runs on the calling thread. Each non-null filter adds one clause joined with AND; with every
     * filter null there is no WHERE and it returns the first count rows by id from offset. Ids,
     * types and downloadId are written into the SQL, and only the search text is a bound argument.
     */
    fun queryBooksRaw(query: BookQuery): List<Book> {
        val table = DatabaseContract.Books

        val selection = mutableListOf<String>()
        val args = mutableListOf<String>()

        if (query.bought != null)
            // True gives "bought!=0", false gives "bought==0".
            selection.add("${table.bought.name}${if (query.bought) "!=" else "=="}0")

        if (query.inMyBooks != null) {
            if (query.inMyBooks)
                // Only the full-book download id decides membership; a book with just a trial
                // download counts as not in my books.
                selection.add("${table.bookDownloadId.name}!=0")
            else
                selection.add("${table.bookDownloadId.name}=0")
        }

        if (query.downloadId != null) {
            val downloadID = query.downloadId
            // Matches a book whose full or trial download has this id, which lets a finished
            // download be traced back to its book.
            selection.add(
                "(${table.bookDownloadId.name} = $downloadID OR ${table.trialDownloadId.name} = $downloadID)"
            )
        }

        if (query.bookIds != null) {
            val strIds = query.bookIds.joinToString(",")
            selection.add("${table.id.name} IN ($strIds)")
        }

        // Blank text adds no clause; otherwise the lowercased text matches as a substring anywhere
        // in searchText.
        query.search?.let { search ->
            if (search.isNotBlank()) {
                val lower = search.lowercase(Locale.getDefault())
                // The search text is passed as a bound argument
                selection.add("${table.searchText.name} LIKE ?")
                args.add("%$lower%")
            }
        }

        // An empty set is treated like null, so no type filter is applied.
        query.types?.takeIf { it.isNotEmpty() }?.let { types ->
            val strTypes = types.joinToString(",")
            selection.add("${table.type.name} IN ($strTypes)")
        }

        val sqlQuery = StringBuilder("SELECT * FROM ${table.tableName}")
        if (selection.isNotEmpty()) {
            sqlQuery.append(" WHERE ")
            sqlQuery.append(selection.joinToString(" AND "))
        }

        sqlQuery.append(" ORDER BY ${table.id.name} ASC")
        // Pages by id order: offset 100 with count 50 returns the 101st to the 150th matching
        // rows.
        sqlQuery.append(" LIMIT ${query.count} OFFSET ${query.offset}")

        val books = database.readableDatabase.rawQuery(sqlQuery.toString(), args.toTypedArray())
            .use { cursor ->
                BookDatabaseAdapter.parseCursor(cursor)
            }

        // Queries DownloadManager and fills in the status fields of the parsed books before
        // returning them.
        if (query.withDownloadStatus) {
            queryBooksDownloadStatus(books)
        }

        return books
    }

    fun queryBooks(query: BookQuery): Observable<List<Book>> {
        return Observable.just(query)
            .map { queryBooksRaw(it) }
            .subscribeOn(io())
    }

    /**
     * Null filters are ignored. Defaults fetch 50 rows from the start with download statuses; when
     * filtering by bookIds, count must be at least the number of ids to get them all.
     */
    class BookQuery(
        val types: Set<Long>? = null,
        val search: String? = null,
        val bookIds: LongArray? = null,
        val bought: Boolean? = null,
        val inMyBooks: Boolean? = null,
        val offset: Int = 0,
        val count: Int = 50,
        val withDownloadStatus: Boolean = true,
        val downloadId: Long? = null
    )
}
