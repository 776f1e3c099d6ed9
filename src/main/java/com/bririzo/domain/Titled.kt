/*
 * Contract for types exposing a title as a nullable CharSequence.
 */
package com.bririzo.domain

interface Titled {
    val title: CharSequence?
}
