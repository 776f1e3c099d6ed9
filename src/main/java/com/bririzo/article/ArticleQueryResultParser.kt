/*
 * Parses a JSON query result into articles by handing the reader to a QueryResultParser built
 * around an ArticleParser, then passes the parsed items to refineResult before returning that
 * result.
 */
package com.bririzo.article

import android.util.JsonReader

import com.bririzo.network.QueryResult
import com.bririzo.network.QueryResultParser

class ArticleQueryResultParser(
    listMode: Boolean,
    legacyImageHost: String,
    service: ArticleService
): BaseArticleQueryResultParser(service) {

    val parser = QueryResultParser(ArticleParser(listMode, legacyImageHost))

    override fun parse(json: JsonReader): QueryResult<Article> =
            parser.parse(json).apply {
                refineResult(items)
            }
}
