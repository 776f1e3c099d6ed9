/*
 * Holds an article section's id and title, a settable icon resource with a default drawable, and
 * an optional settable image URL.
 */
package com.bririzo.article

import com.bririzo.R
import com.bririzo.domain.Iconified
import com.bririzo.domain.Identified
import com.bririzo.domain.MaybeHasImageUrl
import com.bririzo.domain.Titled

data class Section(
    override val id: Long,
    override val title: String,
    override var iconResId: Int = R.drawable.ic_apple,
    override var imageUrl: String? = null
) : Identified, Titled, Iconified, MaybeHasImageUrl
