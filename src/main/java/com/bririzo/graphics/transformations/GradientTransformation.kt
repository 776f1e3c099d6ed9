package com.bririzo.graphics.transformations

import android.graphics.Bitmap
import android.graphics.Canvas
import com.squareup.picasso.Transformation

/**
 * Lays the given colour, with its alpha, over the whole image, so the text on a card stays readable.
 */
class GradientTransformation(private val color: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val result = source.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawColor(color)
        if (result !== source) source.recycle()
        return result
    }

    override fun key() = "gradient-$color"
}
