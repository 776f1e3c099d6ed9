/*
 * An Identified item whose id picks which static layout renders it.
 */
package com.bririzo.view.recycler

import com.bririzo.domain.Identified

class StaticLayoutItem(override val id: Long) : Identified
