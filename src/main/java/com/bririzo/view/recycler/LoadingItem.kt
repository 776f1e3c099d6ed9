package com.bririzo.view.recycler

import com.bririzo.domain.Identified

/**
 * Semantics-only item for loading indicator
 *
 */
data class LoadingItem(override val id: Long = -10000L) : Identified
