/*
 * Reads one issue object from a JsonReader, taking the id from "number" and the title from "title"
 * and skipping every other field.
 */
package com.bririzo.article

import android.util.JsonReader
import com.bririzo.network.JsonParser

class IssueParser : JsonParser<Issue> {

    override fun parse(json: JsonReader): Issue {
        json.beginObject()

        // A field absent from the object keeps its default here.
        var id: Long = 0
        var title: String = ""

        while (json.hasNext()) {
            when (json.nextName()) {
                "number" -> id = json.nextLong()
                "title" -> title = json.nextString()
                else -> json.skipValue()
            }
        }

        json.endObject()

        return Issue(id, title)
    }

}
