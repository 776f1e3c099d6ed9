/*
 * `ImageView` that, when given a positive aspect ratio, derives one side from the exactly
 * specified other side at measure time. Otherwise it measures as usual.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.bririzo.R

class AspectRatioImageView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
) : ImageView(context, attrs, defStyleAttr) {

    /**
     * Width divided by height; null disables the fixed ratio.
     */
    public var aspectRatio: Double?

    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView)
        // The -100 default marks a missing attribute. It and every other value of zero or less
        // become null.
        aspectRatio = array.getFloat(R.styleable.AspectRatioImageView_aspectRatio, -100f).toDouble()
        array.recycle()

        if (aspectRatio!! <= 0) {
            aspectRatio = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Copied to a local so the nullable property can be smart-cast.
        val aspectRatio = aspectRatio
        if (aspectRatio == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            var width = MeasureSpec.getSize(widthMeasureSpec)
            var widthMode = MeasureSpec.getMode(widthMeasureSpec)
            var height = MeasureSpec.getSize(heightMeasureSpec)
            var heightMode = MeasureSpec.getMode(heightMeasureSpec)
            // An exact height wins: a ratio of 1.5 and a height of 200 give a width of 300. With
            // only the width exact, a width of 300 gives a height of 200. With neither exact, both
            // spec sizes are used as given.
            when {
                heightMode == MeasureSpec.EXACTLY -> {
                    width = (height * aspectRatio).toInt()
                }
                widthMode == MeasureSpec.EXACTLY -> {
                    height = (width / aspectRatio).toInt()
                }
            }
            setMeasuredDimension(width, height)
        }
    }

}
