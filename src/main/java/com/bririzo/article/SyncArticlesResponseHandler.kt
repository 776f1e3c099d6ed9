/*
 * Parses an issue's article sync response and mirrors it into the articles table within one
 * database transaction. Each article in "items" is updated by id. When no row matches, it is
 * inserted with its local fields bound. Articles of this issue whose ids are absent from the
 * response are then deleted. The returned count adds successful writes to deleted rows, and
 * issueArticlesSynced receives the issue id once the items are stored.
 */
package com.bririzo.article

import android.content.ContentValues
import android.util.JsonReader
import android.util.Log

import androidx.collection.LongSparseArray

import com.bririzo.app.MainApplication
import com.bririzo.database.DatabaseContract
import com.bririzo.extension.keys
import com.bririzo.network.JsonParser

class SyncArticlesResponseHandler(
    val app: MainApplication,
    val issueId: Long
) : JsonParser<Int> {

    val helper = app.database
    val articleParser = ArticleParser(listMode = false, legacyImageHost = app.articles.legacyImageHost)
    val table = DatabaseContract.Articles

    override fun parse(json: JsonReader): Int {
        // Stays 0 when the response has no "items" field.
        var updated = 0
        json.beginObject()
        while (json.hasNext()) {
            when (json.nextName()) {
                "items" -> {
                    updated = parseItems(json)
                }
                else -> {
                    json.skipValue()
                }
            }
        }
        json.endObject()
        Log.i(javaClass.simpleName, "Successfully synced issue $issueId articles: $updated items inserted")
        return updated
    }

    private fun parseItems(json: JsonReader): Int {
        var updated = 0
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Collects the ids seen in the response; only its keys are used, to build the NOT IN
            // list.
            val data = LongSparseArray<Boolean>()
            val values = ContentValues()
            val selection = "${table.id.name}=?"
            // The values and the argument array are reused for every article; the values are
            // cleared first, so one article's bookmarked flag is not written into the next.
            val selectionArgs = arrayOf("")
            json.beginArray()
            while (json.hasNext()) {
                val article = articleParser.parse(json)
                val id = article.id
                data.put(id, true)
                values.clear()
                ArticleDatabaseAdapter.bind(article, values, false)
                selectionArgs[0] = id.toString()
                val updCount = db.update(table.tableName, values, selection, selectionArgs)
                if (updCount == 0) {
                    // bindLocal is applied only when no row matched, so its values are written on
                    // insert but not on update.
                    ArticleDatabaseAdapter.bindLocal(article, values)
                    val insId = db.insert(table.tableName, null, values)
                    // A failed insert is skipped and not counted.
                    if (insId < 0) {
                        continue
                    }
                }
                updated++
            }
            json.endArray()
            val inClause = data.keys.joinToString(",")
            val where = "${table.issueId.name}=$issueId AND ${table.id.name} NOT IN ($inClause)"
            // remove all articles of this issue in the local database that are absent in the response
            updated += db.delete(table.tableName, where, null)
            // Success is marked only after the delete, so the writes and the delete commit
            // together, and an exception during parsing rolls all of them back in endTransaction.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reached only when the transaction block did not throw.
        app.articles.issueArticlesSynced.onNext(issueId)
        return updated
    }

}
