/*
 * Exposes downloaded epub files to other apps through content URIs of the form book/full/<id> and
 * book/trial/<id> under the configured authority, where match code 2 marks a trial. query looks up
 * the book and returns a one-row cursor with the display name and file size, while openFile opens
 * the file read-only without a database lookup. Insert, update and delete throw. buildUri produces
 * URIs that match the patterns registered in onCreate.
 */
package com.bririzo.books

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.bririzo.R
import com.bririzo.app.mainApp
import java.io.File
import java.io.FileNotFoundException

class BooksContentProvider : ContentProvider() {
    /**
     * Unmatched URIs make match return -1, which getMatchCode rejects along with anything other
     * than 1 or 2.
     */
    private val matcher: UriMatcher = UriMatcher(0)

    override fun onCreate(): Boolean {
        val authority = context!!.getString(R.string.config_books_authority)
        matcher.addURI(authority, "book/full/#", 1)
        matcher.addURI(authority, "book/trial/#", 2)
        return true
    }

    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException("not implemented")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // The match is checked first, so an unsupported URI throws before any database lookup.
        val trial = isTrial(getMatchCode(uri))
        val book = getBookForUri(uri) ?: throw IllegalArgumentException("Book not found")
        val file = getFileForBook(book.id, trial)

        // A null projection gives both columns, and unknown names are skipped, so a projection of
        // ["_id", "_size"] gives the single column "_size".
        val sel: Array<out String> = projection ?: COLUMNS
        val columns = ArrayList<String>()
        val values = ArrayList<Any?>()


        sel.forEach {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> {
                    columns.add(OpenableColumns.DISPLAY_NAME)
                    values.add("${book.title}.epub")
                }
                OpenableColumns.SIZE -> {
                    columns.add(OpenableColumns.SIZE)
                    // File.length returns 0 when the file does not exist, so a book that is not
                    // downloaded reports size 0.
                    values.add(file.length())
                }
            }
        }

        // The values are added in the same order as the columns, which keeps the single row
        // aligned.
        return MatrixCursor(columns.toTypedArray(), 1).also {
            it.addRow(values.toTypedArray())
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("not implemented")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * The same type is returned for every URI, even one that would not match.
     */
    override fun getType(uri: Uri): String? = "application/epub+zip"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // The mode argument is ignored and the file is always opened read-only; a missing file
        // makes ParcelFileDescriptor.open throw FileNotFoundException.
        val type = getMatchCode(uri)
        // The "#" wildcard in the patterns accepts only digits, so a matched URI always has a
        // numeric last segment.
        val id = uri.lastPathSegment!!.toLong()
        val file = getFileForBook(id, isTrial(type))

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun getFileForBook(bookId: Long, trial: Boolean): File {
        val filesDir = context!!.getExternalFilesDir(null)
        return File(filesDir, BookUtils.bookSubPath(bookId, trial))
    }

    fun getMatchCode(uri: Uri): Int {
        val code = matcher.match(uri)
        if (code == 1 || code == 2) {
            return code
        } else {
            throw UnsupportedOperationException("Unsupported match $code for uri $uri")
        }
    }

    fun getBookForUri(uri: Uri): Book? {
        val id = uri.lastPathSegment!!.toLong()

        val query = BooksService.BookQuery(bookIds = longArrayOf(id))

        return context!!.mainApp.books.queryBooksRaw(query).firstOrNull()
    }

    private fun isTrial(match: Int): Boolean {
        return match == 2
    }

    companion object {
        private val COLUMNS = arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE
        )


        fun buildUri(context: Context, id: Long, trial: Boolean): Uri {
            val authority = context.getString(R.string.config_books_authority)
            val path = if (trial) "book/trial/$id" else "book/full/$id"
            return Uri.parse("content://$authority/$path")
        }
    }

}
