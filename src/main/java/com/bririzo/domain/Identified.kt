/*
 * Contract for types that expose a Long identifier through id.
 */
package com.bririzo.domain

interface Identified {
    val id: Long
}
