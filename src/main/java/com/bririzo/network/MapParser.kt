/*
 * Reads the next JSON object into a plain Map through the nextMap extension.
 */
package com.bririzo.network

import android.util.JsonReader
import com.bririzo.extension.nextMap
import java.io.IOException

/**
 * Primitive map parser.
 */
class MapParser: JsonParser<Map<String, Any>> {
    @Throws(IOException::class)
    override fun parse(json: JsonReader): Map<String, Any> {
        return json.nextMap()
    }
}
