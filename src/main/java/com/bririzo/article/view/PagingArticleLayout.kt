package com.bririzo.article.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Scroller

/**
 * This layout holds two views, only one of which is visible (fully).
 *
 * The upper view may be scrolled or flung down (other view becomes visible in the same way). If the upper view
 * overscrolls, the flip to another page is performed and the upper view hides itself (the other is shown now).
 */
class PagingArticleLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Callbacks pass this layout, not the child; read settledView to find which child is meant.
     */
    interface Listener {
        fun onViewAppeared(view: PagingArticleLayout)
        fun onViewSettled(view: PagingArticleLayout)
    }

    private val firstTouchPoint = PointF()
    private val lastTouchPoint = PointF()
    private val viewConfiguration = ViewConfiguration.get(context)
    private var velocityTracker: VelocityTracker? = null

    // scroller is used to animate scrolling of the top view
    private var scroller = Scroller(context)

    // whether vertical scrolling is blocked for this gesture (a horizontal move was detected first)
    private var blockScrolling = false

    // whether there was a Y-scrolling for this gesture before
    private var scrollingY = false

    // whether the event should be intercepted from inner web-views
    private var interceptTouch = false

    // web view under the touch point
    private var touchView: WebView? = null

    // "y"-value of the top view (getChildAt(1)) in the container
    // this value also used on each view as "onViewAppeared/onViewSettled" event identifier
    private var topViewOffset: Int = 0

    // paint for drawing scrim when the top view isn't attached to the bottom
    private val scrimPaint = Paint()

    var enablePageUp = true
    var enablePageDown = true

    var listener: Listener? = null

    /**
     * Offset 0 means the top child covers the layout. Any other offset, including a partial drag,
     * reports the lower child (index 0).
     */
    val settledView: View
        get() =
            if (topViewOffset == 0)
                getChildAt(1) // the last view
            else
                getChildAt(0)  // the first view

    /**
     * Sets the specified top view offset
     * and fires the specified transition events:
     * - changing from 0: "onViewAppeared"
     * - otherwise changing to 0 or to -getHeight(): "onViewSettled"
     */
    private fun setTopViewOffset(value: Int) {

        val prevValue = topViewOffset
        // Repeated values return here, so each listener event fires once per transition.
        if (value == prevValue) return

        // Assigned before notifying, so listeners reading settledView already see the new offset.
        topViewOffset = value

        if (prevValue == 0) {
            // when the top view is going away, we'll notify the new appeared view
            Log.d(this.javaClass.simpleName, "onViewAppeared($value, $prevValue)")
            listener?.onViewAppeared(this)
        } else if (value == 0 || value == -height) {
            // otherwise notify the settled view when the current view is fully appeared or fully disappeared
            Log.d(this.javaClass.simpleName, "onViewSettled($value, $prevValue)")
            listener?.onViewSettled(this)
        }
    }

    init {
        // A ViewGroup skips its own drawing by default, and then the draw() override below, which
        // paints the scrim, would not run.
        setWillNotDraw(false)
        scrimPaint.color = Color.BLACK
    }

    private fun getTopView(): View = getChildAt(1)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // our layout algorithm resets top view offset, so correct it here
        val topView = getTopView()
        // Example: offset is -300 and super.onLayout put the top view back at 0, so dy = -300
        // restores it.
        val dy = topViewOffset - topView.top
        topView.offsetTopAndBottom(dy)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // ACTION_DOWN was already handled in onInterceptTouchEvent. Handling it again would reset
        // the flags and obtain a second tracker. Returning true keeps the rest of the gesture
        // coming here.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            return true
        }
        handleTouchEvent(ev)
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        handleTouchEvent(ev)
        // Once this returns true, later events of the gesture go to onTouchEvent instead.
        return interceptTouch
    }

    private fun handleTouchEvent(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true) // stop any previous scrolling

                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain()

                // reset flags
                blockScrolling = false
                scrollingY = false
                interceptTouch = false

                firstTouchPoint.set(ev.x, ev.y)
                lastTouchPoint.set(firstTouchPoint)

                // find touch view
                touchView = findWebView(this, firstTouchPoint.x.toInt(), firstTouchPoint.y.toInt())
            }
            MotionEvent.ACTION_MOVE -> {
                // track fling event
                velocityTracker?.addMovement(ev)

                // compute deltas
                val dx = ev.x - lastTouchPoint.x
                val dy = ev.y - lastTouchPoint.y

                // if the event's X-component is not small enough, we think this is a horizontal gesture
                if (!scrollingY && Math.abs(dx) >= viewConfiguration.scaledTouchSlop)
                    blockScrolling = true

                // if the event's Y-component is not small enough, we think this is the scrolling gesture
                if (!scrollingY && !blockScrolling && Math.abs(dy) >= viewConfiguration.scaledTouchSlop)
                    scrollingY = true

                if (scrollingY) {
                    // intercept the event unless the webview may scroll itself while the top view is settled
                    interceptTouch = !webViewCanScrollVertically(touchView, dy.toInt())
                            || topViewOffset < 0 && topViewOffset > -height

                    if (interceptTouch) {
                        scrollTopLayer(dy)
                    }
                }

                // Before scrolling starts, lastTouchPoint stays at the down point, so the slop is
                // measured over the whole move rather than per event.
                if (scrollingY)
                    lastTouchPoint.set(ev.x, ev.y)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                val velocityTracker = this.velocityTracker
                if (velocityTracker != null) {
                    if (scrollingY && interceptTouch) {
                        // settle the top view
                        val scrollDistance = height

                        // compute the fling velocity
                        velocityTracker.computeCurrentVelocity(1000, viewConfiguration.scaledMaximumFlingVelocity.toFloat())
                        val yVelocity = velocityTracker.getYVelocity().toInt()

                        val finish: Int =
                                if (Math.abs(yVelocity) > viewConfiguration.scaledMinimumFlingVelocity)
                                    // With height 1000 and a slow release, offset -300 (past a
                                    // quarter) goes to -1000 and -200 returns to 0. An upward
                                    // fling (negative velocity) always hides the top view.
                                    if (yVelocity <= 0) -scrollDistance else 0 // finish by direction
                                else if (topViewOffset < -scrollDistance / 4) -scrollDistance else 0 // finish by gravity

                        // compute scroll delta
                        val dy = finish - topViewOffset

                        // start the scrolling
                        scroller.startScroll(0, topViewOffset, 0, dy)
                        this.invalidate()
                    }

                    // recycle the velocity tracker
                    velocityTracker.recycle()
                    this.velocityTracker = null
                }
            }
        }
    }

    override fun computeScroll() {
        super.computeScroll()

        if (!scroller.isFinished) {
            scroller.computeScrollOffset()
            val scrollY = scroller.currY
            // currY is absolute, but scrollTopLayer takes a relative delta.
            scrollTopLayer(scrollY - topViewOffset.toFloat())
            this.invalidate()
        }
    }

    private fun webViewCanScrollVertically(view: WebView?, direction: Int): Boolean {
        return if (view == null) false
        else view.canScrollVertically(-direction)
    }

    /**
     * Scrolls to the specified relative position.
     * @param dy   scroll delta (relative change, not absolute)
     * @return     actually scrolled pixels
     */
    private fun scrollTopLayer(dy: Float): Int {
        val topView = getChildAt(1)

        val topViewTop = topView.top
        val topViewHeight = topView.height

        // compute bounded delta
        val dyBounded =
                if (dy < 0)
                    // The top view's bottom may not pass above the container top. Example: top
                    // -800 and height 1000 limit dy to -200. Downward moves stop at top 0.
                    if (topViewOffset == 0 && !enablePageDown) 0 else Math.max(-(topViewTop + topViewHeight), dy.toInt())
                else
                    Math.min(-topViewTop, dy.toInt())

        if (dyBounded != 0) {
            topView.offsetTopAndBottom(dyBounded)
        }

        setTopViewOffset(topView.top)

        // A zero bounded delta means the top view sits at a limit. A further push in an allowed
        // direction flips the page.
        if (dyBounded != 0) {
            this.invalidate()
        } else
        // attempt to swap pages when the top view wants to go beyond the current range
            if (topViewOffset == 0) {
                if (dy > 0 && enablePageUp)
                    swapPages(1)
            } else if (topViewOffset == -topViewHeight) { // the second view is shown
                if (dy < 0 && enablePageDown)
                    swapPages(-1)
            }

        return dyBounded
    }

    /**
     * Child 0 becomes the top child. Going to the previous page parks it at -height, hidden above,
     * so it can be pulled down. Going to the next page places it at 0, covering.
     */
    fun swapPages(direction: Int /* +1 to previous page, -1 to next */) {
        val upperView = getChildAt(0)

        // re-arrange views
        removeViewAt(0)
        addView(upperView, 1)

        Log.d(this.javaClass.simpleName, "onPagesSwapped($direction)")
        val nextViewOffset = if (direction > 0) -upperView.height else 0
        setTopViewOffset(nextViewOffset)
    }

    /**
     * Returns the topmost WebView that the specified point is on, or `null` if the point doesn't belong to any WebView
     */
    private fun findWebView(container: ViewGroup, x: Int, y: Int): WebView? {

        // Points outside the container match nothing. The last child is searched first because it
        // is drawn on top.
        if (x < 0 || y < 0 || x > container.width || y > container.height)
            return null

        // browse children from top to bottom (so that to start from the last child)
        for (childIndex in (0..container.childCount - 1).reversed()) {
            val child = container.getChildAt(childIndex)

            val childX = x - child.left
            val childY = y - child.top

            if (childX >= 0 && childX < child.width && childY >= 0 && childY < child.height) {
                if (child is WebView) {
                    return child
                } else if (child is ViewGroup) {
                    val webView = findWebView(child, childX, childY)
                    if (webView !== null) return webView
                }
            }
        }

        return null
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        // The scrim covers the strip below the top view's bottom. Example: height 1000 and gap 400
        // give progress 0.6 and alpha 115 of 0xC0.
        val bottomGap = height - getTopView().bottom
        if (bottomGap > 0) {
            val progress = 1.0f - bottomGap.toFloat() / height
            val scrimAlpha = 0xC0 * progress

            scrimPaint.alpha = scrimAlpha.toInt()
            canvas.drawRect(0f, (height - bottomGap).toFloat(), width.toFloat(), height.toFloat(), scrimPaint)
        }
    }

    fun onOverScrollFling(view: View, velocity: Int) {
        val currentView = settledView
        // A fling is ignored unless it comes from the settled view, no drag is intercepting, no
        // animation runs and paging is allowed that way.
        if (currentView !== view || interceptTouch || !scroller.isFinished
                || velocity > 0 && !enablePageUp || velocity < 0 && !enablePageDown)
            return

        if (topViewOffset == 0 && velocity > 0) {
            // fling up to the previous page
            swapPages(1)
        } else if (topViewOffset == -height && velocity < 0) {
            // fling down to the next page
            swapPages(-1)
        }

        // After any swap, the fling is clamped to offsets -height..0.
        scroller.fling(0, topViewOffset, 0, velocity, 0, 0, -height, 0)
        this.invalidate()
    }
}
