/*
 * A Picasso Transformation that cuts the centred square of a bitmap, paints it as a circle onto a
 * new ARGB_8888 bitmap, and recycles its inputs.
 */
package com.bririzo.graphics.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops the centre square of the image to a circle, for author pictures.
 */
class CircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 300×200 source, size is 200 and the crop starts at x 50, y 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // createBitmap may return source itself, which must not be recycled twice.
        if (square !== source) square.recycle()
        source.recycle()
        return result
    }

    override fun key() = "circle"
}
