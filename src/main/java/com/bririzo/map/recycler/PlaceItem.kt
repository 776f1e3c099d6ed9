/*
 * Pairs a Place with its optional PlaceType and uses the place's id as its own identity.
 */
package com.bririzo.map.recycler

import com.bririzo.domain.Identified
import com.bririzo.map.Place
import com.bririzo.map.PlaceType

class PlaceItem(val place: Place, val type: PlaceType?) : Identified {

    override val id: Long
        get() = place.id
}
