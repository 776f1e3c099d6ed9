/*
 * Android helper extensions for nullable cursor reads, view visibility flags, hiding the keyboard
 * and walking JSON with JsonReader. The JSON helpers must start on the matching token and leave
 * the reader just past that value. This lets nextMap and nextArray recurse into each other for
 * nested data.
 */
package com.bririzo.extension

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.location.Location
import android.util.JsonReader
import android.util.JsonToken
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.collection.LongSparseArray
import com.google.android.gms.maps.model.LatLng
import java.text.SimpleDateFormat

/**
 * Copies the keys, in index order, into a new array.
 */
val <E> LongSparseArray<E>.keys: LongArray
    get() = LongArray(size()) { index ->
        keyAt(index)
    }

val <E> LongSparseArray<E>.values: List<E>
    get() = (0 until size()).map { index ->
        valueAt(index)
    }

fun Location.toLatLng() = LatLng(latitude, longitude)

/**
 * Each opt reader returns null for an SQL NULL column instead of a default such as 0.
 */
fun Cursor.optString(index: Int) = if (this.isNull(index)) null else this.getString(index)

fun Cursor.optLong(index: Int) = if (this.isNull(index)) null else this.getLong(index)

fun Cursor.optInt(index: Int) = if (this.isNull(index)) null else this.getInt(index)

fun Cursor.optDouble(index: Int) = if (this.isNull(index)) null else this.getDouble(index)

fun Cursor.optFloat(index: Int) = if (this.isNull(index)) null else this.getFloat(index)

var View.visible
    get() = visibility == View.VISIBLE
    set(value) {
        // Setting false uses INVISIBLE, so the view still takes layout space.
        visibility = if (value) View.VISIBLE else View.INVISIBLE
    }

var View.gone
    get() = visibility == View.GONE
    set(value) {
        // Setting false always makes the view VISIBLE, even if it was INVISIBLE before.
        visibility = if (value) View.GONE else View.VISIBLE
    }

fun Cursor.getBoolean(index: Int): Boolean? {
    return if (isNull(index)) null else getInt(index) != 0
}

fun Activity.hideSoftInput() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    currentFocus?.apply {
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
}

fun JsonReader.nextMap(): Map<String, Any> {
    val result = HashMap<String, Any>()
    beginObject()
    while (hasNext()) {
        val name = nextName()
        val value = when (peek()) {
            JsonToken.BEGIN_ARRAY -> nextArray()
            JsonToken.BEGIN_OBJECT -> nextMap()
            JsonToken.BOOLEAN -> nextBoolean()
            // Every number becomes a Double, so 3 is stored as 3.0.
            JsonToken.NUMBER -> nextDouble()
            JsonToken.STRING -> nextString()
            else -> {
                // Other tokens, such as JSON null, are skipped, and their key is left out of the
                // map.
                skipValue()
                null
            }
        }
        value?.let {
            result[name] = it
        }
    }
    endObject()
    return result
}

fun JsonReader.nextArray(): List<Any> {
    val result = ArrayList<Any>()
    beginArray()
    while (hasNext()) {
        when (peek()) {
            JsonToken.BEGIN_ARRAY -> result.add(nextArray())
            JsonToken.BEGIN_OBJECT -> result.add(nextMap())
            JsonToken.BOOLEAN -> result.add(nextBoolean())
            JsonToken.NUMBER -> result.add(nextDouble())
            JsonToken.STRING -> result.add(nextString())
            else -> skipValue()
        }
    }
    endArray()
    return result
}

fun JsonReader.nextRFC3339Date(withTimeZone: Boolean = true): Long {
    // A numeric value is returned unchanged as a Long.
    if(peek() == JsonToken.NUMBER) {
        return nextLong()
    }
    val str = nextString()
    val format = if (withTimeZone) "yyyy-MM-dd'T'HH:mm:ssz" else "yyyy-MM-dd'T'HH:mm:ss"
    return try {
        val date = SimpleDateFormat(format).parse(str)
        date!!.time
    } catch (e: Exception) {
        // Strings that don't match the pattern yield 0 rather than an exception.
        0L
    }
}

/**
 * The handler must consume each name's value, for example with skipValue, before the loop asks for
 * the next name.
 */
fun JsonReader.parseObject(handler: (name: String) -> Unit) {
    beginObject()
    while (hasNext()) {
        handler(nextName())
    }
    endObject()
}

/**
 * The handler receives a zero-based index and must consume exactly one element per call.
 */
fun JsonReader.parseArray(handler: (i: Int) -> Unit) {
    beginArray()
    var i = 0
    while (hasNext()) {
        handler(i++)
    }
    endArray()
}
