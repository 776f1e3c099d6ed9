/*
 * Shows a mixed list of arbitrary objects in a RecyclerView by handing each item's view type,
 * holder creation and binding to registered ItemAdapter instances. An item adapter's id doubles as
 * the RecyclerView view type. getItemViewType picks the first adapter whose canHandleItem accepts
 * the item, and onCreateViewHolder looks that adapter up again by the id. Holders call
 * notifyItemClicked or notifyItemLongClicked, which read the item at the position and pass it to
 * the optional listeners. Item adapters must be registered before RecyclerView asks for view
 * types, or getItemViewType throws.
 */
package com.bririzo.view.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.domain.Identified

/**
 * This class describes base adapter, which accepts any objects and provides method which forward
 * view creation task to item-specific adapters
 *
 */
class AnyAdapter(val context: Context) : RecyclerView.Adapter<AnyAdapter.BaseViewHolder>() {

    /**
     * Keyed by ItemAdapter.id, and valueAt walks keys in ascending order, so when adapters with
     * ids 1 and 2 both accept an item, id 1 wins.
     */
    private val adapters: SparseArrayCompat<ItemAdapter> = SparseArrayCompat()

    var onItemClickListener: OnItemClickListener? = null
    var onItemLongClickListener: OnItemLongClickListener? = null
    val inflater = LayoutInflater.from(context)

    /**
     * Assigning a new list calls no notify method, so the caller must notify RecyclerView after
     * replacing it.
     */
    var items = listOf<Any>()

    fun addItemAdapter(adapter: ItemAdapter) {
        // put replaces any adapter already registered under the same id, so each adapter needs its
        // own id.
        adapters.put(adapter.id, adapter)
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView.Adapter
    ///////////////////////////////////////////////////////////////////////////

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // viewType comes from getItemViewType, and the !! throws if no adapter is registered under
        // it.
        val adapter = adapters.get(viewType)!!

        return adapter.createViewHolder(this, parent)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(this, position, this.items[position])
    }

    override fun getItemCount() = items.count()

    override fun getItemViewType(position: Int): Int {
        // Throws rather than falling back to a default type, so every entry in items must be
        // accepted by some registered adapter.
        val adapter: ItemAdapter = findAdapterForItem(position)
                ?: throw IllegalStateException("Failed to find adapter for ${items[position]} at $position")

        return adapter.id
    }

    /**
     * Only Identified items have distinct ids; every other item reports 0.
     */
    override fun getItemId(position: Int): Long {
        val item = items[position]

        return when (item) {
            is Identified -> item.id
            else -> 0L
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal
    ///////////////////////////////////////////////////////////////////////////

    fun findAdapterForItem(position: Int): ItemAdapter? {
        val item = items[position]

        // With no adapters registered, 0..-1 is an empty range and the method returns null.
        for (index in 0..(adapters.size() - 1)) {
            val adapter = adapters.valueAt(index)

            if (adapter.canHandleItem(this, item, position)) {
                return adapter
            }
        }

        return null
    }

    fun notifyItemClicked(position: Int, view: View) {
        val item = items[position]

        onItemClickListener?.onItemClick(this, item, position, view)
    }

    fun notifyItemLongClicked(position: Int, view: View): Boolean {
        val item = items[position]

        // Without a long-click listener, returns false so the long click is not consumed.
        return onItemLongClickListener?.onItemLongClick(this, item, position, view) ?: false
    }

    ///////////////////////////////////////////////////////////////////////////
    // Classes
    ///////////////////////////////////////////////////////////////////////////

    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        abstract fun bind(adapter: AnyAdapter, position: Int, item: Any)
    }

    /**
     * Serves layouts that show no per-item data, so bind does nothing.
     */
    open class StaticViewHolder(itemView: View) : BaseViewHolder(itemView) {

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {}
    }

    interface ItemAdapter {

        val id: Int

        /**
         * Receives the position as well, so an adapter can choose items by place as well as by
         * type.
         */
        fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean

        fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder
    }

    interface OnItemClickListener {

        fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View)
    }

    interface OnItemLongClickListener {

        fun onItemLongClick(adapter: AnyAdapter, item: Any, position: Int, view: View): Boolean
    }
}
