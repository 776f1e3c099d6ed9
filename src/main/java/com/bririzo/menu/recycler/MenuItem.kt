/*
 * Menu row data. A null expanded means the row has no expand arrow.
 */
package com.bririzo.menu.recycler

import com.bririzo.domain.Identified

class MenuItem(override val id: Long, val iconResId: Int,
               val title: CharSequence,
               val type: Int = 0,
               var active: Boolean = false,
               var expanded: Boolean? = null): Identified
