/*
 * Base for parsers that produce a QueryResult of articles. When a service is present, refineResult
 * links column articles to locally stored author articles and edits the parsed list in place.
 */
package com.bririzo.article

import android.util.Log
import com.bririzo.network.JsonParser
import com.bririzo.network.QueryResult

abstract class BaseArticleQueryResultParser(val service: ArticleService?) : JsonParser<QueryResult<Article>> {


    /**
     * Does nothing without a service, a column article or an author name. Local matches are keyed
     * by title, so of two matches with the same title the later one wins. A column takes the
     * renditions of each matched author article that has any, so the last such author decides. Any
     * exception is swallowed, and changes made before it stay.
     */
    fun refineResult(result: List<Article>) {
        service ?: return
        val columns = result.filter { it.type == Article.Type.Column }
        if (columns.isEmpty()) return

        val authors = columns.flatMap { it.authors }
        val authorTitles = authors.map { it.name }.toSet()
        if (authorTitles.isEmpty()) return
        try {
            val localQuery = ArticleService.LocalQuery(issueIds = longArrayOf(Issue.AUTHORS_ID), titles = authorTitles.toTypedArray())
            val res = service.queryLocalImmediate(localQuery)
            val articles = res.associateBy { it.title }

            for (col in columns) {
                for (author in col.authors) {
                    val targetArticle = articles[author.name]
                    if (targetArticle != null) {
                        author.article = targetArticle
                        if (targetArticle.renditions.isNotEmpty()) {
                            col.renditions = targetArticle.renditions
                            Log.i(this.javaClass.simpleName, "Replaced article renditions for ${col.title}, by ${targetArticle.title}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


}
