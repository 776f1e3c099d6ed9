/*
 * Row model whose checked flag is mutable and read on each bind.
 */
package com.bririzo.view.recycler

import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

class CheckableItem(override val id: Long, override val title: CharSequence, var checked: Boolean) : Identified, Titled
