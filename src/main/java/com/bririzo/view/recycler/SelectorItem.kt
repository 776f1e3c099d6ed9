/*
 * Holds choices and a mutable, nullable selected id; equality covers all three fields.
 */
package com.bririzo.view.recycler

import com.bririzo.domain.Identified

data class SelectorItem(
    val id: Long,
    val items: List<Identified>,
    var selectedId: Long?
)
