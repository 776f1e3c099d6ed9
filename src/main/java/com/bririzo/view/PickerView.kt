/*
 * Contract for a selector over Identified items that exposes the choice as item or id, with a
 * callback receiving the previous item.
 */
package com.bririzo.view

import com.bririzo.domain.Identified

interface PickerView {
    interface OnSelectedItemChanged {
        fun onSelectedItemChanged(view: PickerView, oldItem: Identified?)
    }

    var items: List<Identified>
    var selectedItem: Identified?
    var selectedItemId: Long?
    var onSelectedItemChangedListener: OnSelectedItemChanged?
}
