package com.bririzo.map

import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

/**
 * A place category, as the server's placetypes map and the place_types table hold it.
 */
class PlaceType(override val id: Long, override val title: String) : Identified, Titled
