package com.bririzo.view.recycler

import android.graphics.drawable.Drawable
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

/**
 * This class reflects list item which uses for Material design styled list with two lines and icon
 *
 */
class MaterialListItem(
        override val id: Long,
        override val title: CharSequence,
        val subtitle: CharSequence?,
        val icon: Drawable?
) : Identified, Titled
