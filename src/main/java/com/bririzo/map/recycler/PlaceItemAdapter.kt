/*
 * Shows Place and PlaceItem entries of an AnyAdapter list in the item_place layout.
 * createViewHolder inflates the row and builds a ViewHolder, which registers itself as the click
 * listener and reports clicks back to the adapter. bind fills the title through buildTitle and
 * shows the category line only for a PlaceItem whose type is present.
 */
package com.bririzo.map.recycler

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bririzo.R
import com.bririzo.map.Place
import com.bririzo.map.PlaceType
import com.bririzo.view.recycler.AnyAdapter

class PlaceItemAdapter(override val id: Int) : AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return item is PlaceItem || item is Place
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): AnyAdapter.BaseViewHolder {
        val view = adapter.inflater.inflate(R.layout.item_place, parent, false)
        return ViewHolder(adapter, view)
    }

    class ViewHolder(
        val adapter: AnyAdapter,
        itemView: View
    ) : AnyAdapter.BaseViewHolder(itemView), View.OnClickListener {

        val titleView: TextView = itemView.findViewById(R.id.title)
        val categoryView: TextView = itemView.findViewById(R.id.category)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            val context = itemView.context
            var category: String? = null

            // A bare Place carries no type, so category stays null and the category view is
            // hidden.
            if (item is Place) {
                titleView.text = buildTitle(context, item)
            } else if (item is PlaceItem) {
                titleView.text = buildTitle(context, item.place)
                category = item.type?.title
            }

            if (category != null) {
                categoryView.text = category
                categoryView.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE, so the missing category takes no space in the row.
                categoryView.visibility = View.GONE
            }
        }

        override fun onClick(v: View) {
            // adapterPosition is read when the click happens, so the reported position follows any
            // later moves of the row.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }

    companion object {

        fun buildTitle(context: Context, place: Place): CharSequence {
            val distance = place.distance
            // A distance of zero or less is treated as absent, and the bare title is returned.
            if (distance <= 0) {
                return place.title
            }

            // Below 1000 the meters string is used; otherwise the value is divided by 1000.0 for
            // kilometres, so 2500 is passed as 2.5.
            val distanceText = if (distance < 1000) {
                context.getString(R.string.distance_meters, distance)
            } else {
                context.getString(R.string.distance_kilometers, distance / 1000.0)
            }

            val titleText = SpannableString("${place.title} $distanceText")
            // The span starts at the length minus the length of distanceText, so it colours only
            // the appended distance and leaves the title and the separating space in the default
            // colour.
            titleText.setSpan(
                ForegroundColorSpan(0xff888888.toInt()),
                titleText.length - distanceText.length,
                titleText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            return titleText
        }
    }
}
