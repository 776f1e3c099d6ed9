package com.bririzo.network

import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException

/**
 * Pagination result JSON parser.
 */
class PageParser : JsonParser<Page> {

    @Throws(IOException::class)
    override fun parse(json: JsonReader): Page {
        // These defaults apply to missing fields: page 1, zero counts and no next page. A null
        // next-page link, as the last page may send, is no next page too.
        var number = 1
        var pageItems = 0
        var totalItems = 0
        var nextPageUrl: String? = null
        json.beginObject()
        while (json.hasNext()) {
            // Unknown fields are skipped, so extra server fields do not break parsing.
            when (json.nextName()) {
                "currentPage" -> number = json.nextInt()
                "itemsPerPage" -> pageItems = json.nextInt()
                "itemsCount" -> totalItems = json.nextInt()
                "nextPageLink" -> if (json.peek() == JsonToken.NULL) json.skipValue() else nextPageUrl = json.nextString()
                else -> json.skipValue()
            }
        }
        json.endObject()
        return Page(number, pageItems, totalItems, nextPageUrl)
    }
}
