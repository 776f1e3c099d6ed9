/*
 * Contract for types that expose an integer icon resource ID as iconResId.
 */
package com.bririzo.domain

interface Iconified {
    val iconResId: Int
}
