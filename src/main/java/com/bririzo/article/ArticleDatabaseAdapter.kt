/*
 * Converts articles between Articles table rows and ContentValues, storing the whole article as a
 * JSON string in the content column. On read, each row's JSON goes through ArticleParser, and the
 * bookmarked flag is then taken from its own column. On write, bind fills the indexed columns plus
 * JSON from ArticleJsonWriter, and bindLocal adds the locally kept bookmark flag.
 */
package com.bririzo.article

import android.content.ContentValues
import android.database.Cursor
import android.util.JsonReader
import android.util.JsonWriter
import com.bririzo.database.DatabaseContract.Articles
import java.io.StringReader
import java.io.StringWriter

object ArticleDatabaseAdapter {

    fun parse(cursor: Cursor): List<Article> {
        // One parser is created per call and reused for every row.
        val parser = ArticleParser(cursor.count > 1, "news.example")
        val contentCol = cursor.getColumnIndex(Articles.content.name)
        val bookmarkedCol = cursor.getColumnIndex(Articles.bookmarked.name)
        val list = ArrayList<Article>(cursor.count)
        // moveToNext advances from the cursor's current position, so rows before that position are
        // skipped.
        while (cursor.moveToNext()) {
            val json = cursor.getString(contentCol)
            val article = JsonReader(StringReader(json)).use { parser.parse(it) }
            // The bookmark flag lives outside the JSON, so the column value always overrides
            // whatever the parser set; any nonzero value means true.
            article.bookmarked = cursor.getInt(bookmarkedCol) != 0
            list += article
        }
        return list
    }

    fun bind(article: Article, values: ContentValues, withLocal: Boolean = true) {
        values.put(Articles.id.name, article.id)
        values.put(Articles.title.name, article.title)
        // A missing issue or section is stored as 0.
        values.put(Articles.issueId.name, article.issue?.id?:0)
        values.put(Articles.sectionId.name, article.section?.id?:0)
        values.put(Articles.saturdayNumber.name, article.content.numberSaturday)

        // serialize article object
        val writer = StringWriter()
        // use returns the lambda's last value, the JSON text, which also stores; flush must come
        // first so buffered output reaches the StringWriter.
        JsonWriter(writer).use {
            ArticleJsonWriter.writeJson(article, it)
            it.flush()
            writer.toString()
        }.also {
            values.put(Articles.content.name, it)
        }

        // With withLocal false the bookmarked key is absent, so an update built from these values
        // leaves the stored bookmark as it is.
        if (withLocal) bindLocal(article, values)
    }

    fun bindLocal(article: Article, values: ContentValues) {
        values.put(Articles.bookmarked.name, article.bookmarked)
    }

}
