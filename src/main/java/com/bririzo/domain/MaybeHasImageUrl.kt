/*
 * Contract for types exposing an image URL string that may be null.
 */
package com.bririzo.domain

interface MaybeHasImageUrl {
    val imageUrl: String?
}
