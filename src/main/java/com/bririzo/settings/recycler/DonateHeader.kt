package com.bririzo.settings.recycler

import com.bririzo.domain.Identified

/**
 * The row with the donate links at the top of the donate page; it carries only its id.
 */
class DonateHeader(override val id: Long) : Identified
