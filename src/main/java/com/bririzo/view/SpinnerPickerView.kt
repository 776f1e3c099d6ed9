/*
 * Wraps a Spinner so that a list of Identified items can be picked, and keeps the selectedItem
 * property and the spinner's own selection in step in both directions. Setting items refreshes the
 * inner adapter. Setting selectedItem or selectedItemId moves the spinner and notifies
 * onSelectedItemChangedListener, and the spinner's callbacks write back into selectedItem. The
 * spinner and adapter exist only after onFinishInflate, so items and the selection must not be set
 * before then.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.domain.Iconified
import com.bririzo.domain.Identified
import com.bririzo.domain.MaybeHasImageUrl
import com.bririzo.domain.Titled
import androidx.core.view.isGone
import com.bririzo.graphics.transformations.CircleTransformation

class SpinnerPickerView : FrameLayout, PickerView, AdapterView.OnItemSelectedListener {

    override var items: List<Identified> = emptyList()
        set(value) {
            field = value
            // The adapter reads items directly, so the rows rebuild from the new list; the current
            // selection is left as it is.
            adapter.notifyDataSetChanged()
        }

    override var selectedItem: Identified? = null
        set(value) {
            // Returning on an equal value ends the loop in which setSelection leads to
            // onItemSelected, which assigns the same item back here.
            if (value == field)
                return
            val oldValue = field
            field = value

            if (value != null) {
                val position = items.indexOf(value)
                spinner.setSelection(position)
            } else {
                spinner.setSelection(AdapterView.INVALID_POSITION)
            }

            selectedItemId = value?.id

            // The listener receives the previous item; the new one is read from this view.
            onSelectedItemChangedListener?.onSelectedItemChanged(this, oldValue)
        }

    override var onSelectedItemChangedListener: PickerView.OnSelectedItemChanged? = null

    /**
     * Derived from selectedItem rather than stored. Setting it looks the id up in items: with ids
     * 5 and 7, the value 7 selects the second item, while an id not in items, or null, clears the
     * selection.
     */
    override var selectedItemId: Long?
        get() = selectedItem?.id
        set(value) {
            if (value != selectedItemId)
                selectedItem = items.firstOrNull { it.id == value }
        }

    lateinit var spinner: Spinner
    private lateinit var adapter: Adapter
    var showIcons = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * In wide mode the side padding is replaced with the card padding, and top and bottom keep
     * their values.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        if (resources.getBoolean(R.bool.wide_mode)) {
            val sidePadding = resources.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
            setPadding(sidePadding, paddingTop, sidePadding, paddingBottom)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        adapter = Adapter()
        // The content placed inside this view must contain a Spinner with this id.
        spinner = findViewById(R.id.spinner)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        selectedItem = null
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedItem = items[position]
    }

    private inner class Adapter : BaseAdapter() {

        val inflater = LayoutInflater.from(context)

        /**
         * getView and getDropDownView share the same row layout and binding, and reuse convertView
         * when the spinner supplies one.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val resultView = convertView ?: inflater.inflate(R.layout.item_spinner_simple, parent, false)
            bindView(position, resultView)
            return resultView
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val resultView = convertView ?: inflater.inflate(R.layout.item_spinner_simple, parent, false)
            bindView(position, resultView)
            return resultView
        }

        private fun bindView(position: Int, convertView: View) {
            val item = items[position]

            val titleTextView = convertView.findViewById<TextView>(android.R.id.text1)
            // The icon view is optional in the item layout
            val iconImageView = convertView.findViewById<View>(R.id.icon) as? ImageView

            if (item is Titled)
                titleTextView.text = item.title

            if (iconImageView == null)
                return

            // An image URL takes priority over an icon resource; with icons switched off, or with
            // neither present, the icon is hidden.
            if (!showIcons) {
                iconImageView.isGone = true
            } else if (item is MaybeHasImageUrl && item.imageUrl != null) {
                // The URL image is cropped to a circle, with a placeholder shown until it loads.
                mainApp.picasso.load(item.imageUrl)
                        .placeholder(R.drawable.placeholder_author)
                        .transform(CircleTransformation())
                        .into(iconImageView)
                iconImageView.isGone = false
            } else if (item is Iconified && item.iconResId != 0) {
                // A load started for the row's earlier item would overwrite the icon.
                mainApp.picasso.cancelRequest(iconImageView)
                iconImageView.setImageResource(item.iconResId)
                iconImageView.isGone = false
            } else {
                iconImageView.isGone = true
            }
        }

        override fun getItem(position: Int): Any = items[position]

        override fun getItemId(position: Int): Long = items[position].id

        override fun getCount(): Int = items.size
    }
}
