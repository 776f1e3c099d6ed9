// Stand-in for the Google map widget (play-services-maps' MapView / GoogleMap). That widget needs
// Google Play services, which Robolectric lacks: it shows only a "won't run without Google Play
// services" notice and getMapAsync never calls back. This view keeps the camera (centre and zoom,
// hence the visible bounds, in the same Web Mercator projection) and the markers it is given, and
// draws them plainly: a grid of parallels and meridians and one dot per marker. Drag and pinch work
// as on the real map. It has only the calls MapFragment makes, named as on GoogleMap.
package com.bririzo.stubs.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh

class PlainMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    class Marker(val position: LatLng, val tag: Any?, val selected: Boolean)

    var target = LatLng(0.0, 0.0)
        private set
    var zoom = MIN_ZOOM
        private set
    val markers: List<Marker> get() = _markers
    private val _markers = ArrayList<Marker>()

    var onCameraIdleListener: OnCameraIdleListener? = null

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val idle = Runnable { onCameraIdleListener?.onCameraIdle() }
    private var moved = false

    /** The part of the world the view shows, as the real map's projection.visibleRegion gives it. */
    val bounds: LatLngBounds
        get() {
            val x = worldX(target.longitude)
            val y = worldY(target.latitude)
            return LatLngBounds(
                LatLng(latitude(y + height / 2f), longitude(x - width / 2f)),
                LatLng(latitude(y - height / 2f), longitude(x + width / 2f)))
        }

    fun moveCamera(target: LatLng, zoom: Float) {
        this.target = target
        this.zoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        invalidate()
        notifyCameraIdle()
    }

    fun addMarker(position: LatLng, tag: Any?, selected: Boolean = false): Marker {
        val marker = Marker(position, tag, selected)
        _markers.add(marker)
        invalidate()
        return marker
    }

    fun clear() {
        _markers.clear()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The visible bounds depend on the size, so a new size is a new camera.
        notifyCameraIdle()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(0xE3, 0xEC, 0xF0))
        paint.color = Color.rgb(0xB0, 0xBE, 0xC5)
        paint.strokeWidth = density
        val step = if (zoom < 5) 10.0 else if (zoom < 9) 1.0 else 0.1
        val bounds = bounds
        var lat = Math.floor(bounds.southwest.latitude / step) * step
        while (lat <= bounds.northeast.latitude) {
            val y = screenY(lat)
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
            lat += step
        }
        var lon = Math.floor(bounds.southwest.longitude / step) * step
        while (lon <= bounds.northeast.longitude) {
            val x = screenX(lon)
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
            lon += step
        }
        for (marker in _markers) {
            val x = screenX(marker.position.longitude)
            val y = screenY(marker.position.latitude)
            paint.color = Color.WHITE
            canvas.drawCircle(x, y, (if (marker.selected) 11 else 7) * density, paint)
            paint.color = if (marker.selected) Color.rgb(0x19, 0x76, 0xD2) else Color.rgb(0xD3, 0x2F, 0x2F)
            canvas.drawCircle(x, y, (if (marker.selected) 9 else 5) * density, paint)
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            target = LatLng(latitude(worldY(target.latitude) + distanceY), longitude(worldX(target.longitude) + distanceX))
            moved = true
            invalidate()
            return true
        }
    })

    private val scaleGestures = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom + (ln(detector.scaleFactor) / ln(2f))).coerceIn(MIN_ZOOM, MAX_ZOOM)
            moved = true
            invalidate()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestures.onTouchEvent(event)
        gestures.onTouchEvent(event)
        if ((event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) && moved) {
            moved = false
            notifyCameraIdle()
        }
        return true
    }

    private fun notifyCameraIdle() {
        removeCallbacks(idle)
        post(idle)
    }

    // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with every zoom level.
    private val worldSize: Float get() = 256 * density * Math.pow(2.0, zoom.toDouble()).toFloat()

    private fun worldX(longitude: Double) = ((longitude + 180) / 360 * worldSize).toFloat()

    private fun worldY(latitude: Double): Float {
        val s = sin(latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180)
        return ((0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize).toFloat()
    }

    private fun longitude(worldX: Float) = (worldX / worldSize * 360.0 - 180).coerceIn(-180.0, 180.0)

    private fun latitude(worldY: Float) =
        (atan(sinh(PI * (1 - 2.0 * worldY / worldSize))) * 180 / PI).coerceIn(-MAX_LATITUDE, MAX_LATITUDE)

    private fun screenX(longitude: Double) = worldX(longitude) - worldX(target.longitude) + width / 2f

    private fun screenY(latitude: Double) = worldY(latitude) - worldY(target.latitude) + height / 2f

    companion object {
        const val MIN_ZOOM = 1f
        const val MAX_ZOOM = 19f
        private const val MAX_LATITUDE = 85.05
    }
}
