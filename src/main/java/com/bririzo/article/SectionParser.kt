/*
 * Reads one JSON object into a Section, taking its id from "number" and its title from "title" and
 * skipping every other field.
 */
package com.bririzo.article

import android.util.JsonReader

import com.bririzo.network.JsonParser

class SectionParser : JsonParser<Section> {
    override fun parse(json: JsonReader): Section {
        json.beginObject()
        var id = 0L
        var title = ""
        while (json.hasNext()) {
            when (json.nextName()) {
                "number" -> {
                    id = json.nextLong()
                }
                "title" -> {
                    title = json.nextString()
                }
                else -> {
                    json.skipValue()
                }
            }
        }
        json.endObject()
        // A missing field keeps its initial value (id 0), and the icon and image keep their
        // defaults.
        return Section(id, title)
    }
}
