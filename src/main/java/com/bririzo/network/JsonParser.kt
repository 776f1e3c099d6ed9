package com.bririzo.network

import android.util.JsonReader
import java.io.IOException

/**
 * Interface for JSON documents parsing.
 */
interface JsonParser<out T> {
    /**
     * Reads one value from the reader. Throws IOException on malformed input.
     */
    @Throws(IOException::class)
    fun parse(json: JsonReader):T
}
