/*
 * Parses a JSON object into a QueryResult. Elements under "items" go through the supplied item
 * parser, "pagination" goes through PageParser, and any other key is skipped. A missing items key
 * gives an empty list, and a missing pagination key gives a null page.
 */
package com.bririzo.network

import android.util.JsonReader

class QueryResultParser<T : Any>(
    val itemParser: JsonParser<T>
) : JsonParser<QueryResult<T>> {

    override fun parse(json: JsonReader): QueryResult<T> {
        var list: List<T>? = null
        var page: Page? = null

        json.beginObject()
        while (json.hasNext()) {
            // A repeated key overwrites the earlier value, so its last occurrence wins.
            when (json.nextName()) {
                "items" -> {
                    list = parseArray(json, itemParser)
                }
                "pagination" -> {
                    page = PageParser().parse(json)
                }
                else -> json.skipValue()
            }
        }
        json.endObject()

        return QueryResult(list ?: emptyList(), page)
    }

    /**
     * Reads one JSON array and hands each element to parser in turn. The reader must be positioned
     * at the array's opening bracket.
     */
    fun <V> parseArray(json: JsonReader, parser: JsonParser<out V>): List<V> {
        val out = mutableListOf<V>()
        json.beginArray()
        while (json.hasNext()) {
            out += parser.parse(json)
        }
        json.endArray()
        return out
    }

}
