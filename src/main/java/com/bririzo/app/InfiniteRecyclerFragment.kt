/*
 * Asks subclasses for the next page as the list nears its end. A scroll listener, added in
 * onViewCreated and cleared in onDestroyView, compares the last visible position with threshold.
 * It calls onRequestLoadNextPage only while canLoadNextPage returns true.
 */
package com.bririzo.app

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class InfiniteRecyclerFragment : SimpleRecyclerFragment() {
    protected var threshold = 3

    open fun canLoadNextPage(): Boolean = false

    abstract fun onRequestLoadNextPage()

    private val onRecyclerScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager!!
            if (layoutManager.itemCount == 0)
                return
            if (!canLoadNextPage())
                return
            // Layout managers other than grid or linear give -1, so they never trigger a load.
            val lastVisible = when (layoutManager) {
                is GridLayoutManager -> layoutManager.findLastVisibleItemPosition()
                is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
                else -> -1
            }
            // With 20 items and threshold 3, a load starts once position 18 or later is visible.
            if (lastVisible > layoutManager.itemCount - threshold) {
                // The request runs after the scroll callback returns. canLoadNextPage is checked
                // again because the state may change before the posted block runs.
                recyclerView.post {
                    if (canLoadNextPage())
                        onRequestLoadNextPage()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.addOnScrollListener(onRecyclerScrollListener)
    }

    override fun onDestroyView() {
        if (view != null) {
            recyclerView.clearOnScrollListeners()
        }
        super.onDestroyView()
    }
}
