/*
 * A WebView that estimates the vertical scroll speed on every scroll change and reports scroll
 * positions and vertically clamped overscrolls to an optional listener. onScrollChanged stores the
 * speed. onOverScrolled then forwards the speed left by the most recent scroll event.
 */
package com.bririzo.article.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebView

class CustomWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)  {
    /**
     * Wall-clock time of the previous scroll callback. Starting at 0 makes the first elapsed time
     * huge, so the first speed is 0.
     */
    private var lastScrollTime = 0L
    private var scrollSpeed = 0f

    interface Listener {
        fun onScrollChanged(view: CustomWebView, position: Int, oldPosition: Int, range: Int)
        fun onOverScrollClamped(view: CustomWebView, velocity: Float)
    }

    var listener: Listener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Compute scroll speed
        val time = System.currentTimeMillis()
        val elapsed = time - lastScrollTime
        lastScrollTime = time

        // If elapsed time is larger than some threshold, ignore the scroll speed for next frame
        if (elapsed < 50L) {
            val deltaY = t - oldt
            scrollSpeed = deltaY.toFloat() / (elapsed.toFloat() / 1000f)
        } else {
            scrollSpeed = 0f
        }

        super.onScrollChanged(l, t, oldl, oldt)

        // The range lets the listener relate `t` to the total scrollable height.
        listener?.onScrollChanged(this, t, oldt, computeVerticalScrollRange())
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        if (clampedY) {
            Log.d(javaClass.simpleName, "onOverScrolled: ClampedY == true, speed = $scrollSpeed")
            listener?.onOverScrollClamped(this, scrollSpeed)
        }
    }

    fun scrollToTop() {
        scrollTo(0, 0)
    }

    fun scrollToBottom() {
        // Targets the full content range, not range minus the view height.
        scrollTo(0, computeVerticalScrollRange())
    }
}
