/*
 * Holds arbitrary objects in a process-wide concurrent map and passes only a random UUID key
 * through a Bundle. pop removes the entry, so each value can be fetched once.
 */
package com.bririzo.util

import android.os.Bundle
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GlobalCache {

    class Item(val timestamp: Long, val value: Any)

    val items: ConcurrentHashMap<String, Item> = ConcurrentHashMap()

    fun <T> put(key: String, value: T, bundle: Bundle) {
        val keyUUID = UUID.randomUUID().toString()
        bundle.putString(key, keyUUID)
        put(keyUUID, value)
    }

    fun <T> put(key: String, value: T) {
        items[key] = Item(System.currentTimeMillis(), value as Any)
    }

    fun <T> pop(key: String, bundle: Bundle): T? {
        val value = bundle.getString(key)?.let { items.remove(it) }?.value
        // The cast is unchecked; a wrong T fails only where the caller uses the value.
        return value as T?
    }

}
