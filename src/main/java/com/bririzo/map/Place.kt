/*
 * Holds one place's identity, type id, title, contacts, city, country, address and location array.
 * Distance and favorite are mutable and default to 0 and false.
 */
package com.bririzo.map

import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

class Place(
    override val id: Long,
    val type: Long,
    override val title: String,
    val description: String?,
    val phone: String?,
    val email: String?,
    val city: String,
    val country: String,
    val address: String?,
    val location: DoubleArray,
    var distance: Float = 0f,
    var favorite: Boolean = false
    ) : Identified, Titled
