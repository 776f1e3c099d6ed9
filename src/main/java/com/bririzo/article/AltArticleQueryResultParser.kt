/*
 * Turns a query response into a QueryResult of articles. When the top-level token is an object,
 * each member is handed to one shared AltArticleParser, except the nextPageLink and result keys.
 * The member's key itself is discarded. Any other top-level token gives an empty list. In both
 * cases the list goes through refineResult before it is wrapped.
 */
package com.bririzo.article

import android.util.JsonReader
import android.util.JsonToken
import com.bririzo.network.QueryResult

class AltArticleQueryResultParser(
    listMode: Boolean,
    legacyImageHost: String,
    service: ArticleService
) : BaseArticleQueryResultParser(service) {
    private val articleParser = AltArticleParser(listMode, legacyImageHost)

    override fun parse(json: JsonReader): QueryResult<Article> {
        val articles: MutableList<Article> = mutableListOf()

        // If peek throws, for example on empty input, the token counts as NULL, so nothing is read
        // and an empty list is returned.
        val first = try {
            json.peek()
        } catch (e: Exception) {
            JsonToken.NULL
        }
        if (first == JsonToken.BEGIN_OBJECT) {
            // Articles come as values of an object; non-article bookkeeping keys are skipped here.
            json.beginObject()
            while (json.hasNext()) {
                when (json.nextName()) {
                    "nextPageLink", "result" -> json.skipValue()
                    else -> articles.add(articleParser.parse(json))
                }
            }
            json.endObject()
        }

        refineResult(articles)

        return QueryResult(articles)
    }
}
