/*
 * Renders one calendar day cell: the day number, an optional alternate date, and candle and exodus
 * time rows with icons are drawn straight onto the canvas, while holiday and article titles go
 * into a child TextView created on demand. Assigning `cell` runs updateView, which copies the
 * cell's strings, picks paint colors from month membership, Saturday and holiday type, builds the
 * styled info text and invalidates. The info TextView can only be built once the view has a
 * nonzero size, so both the infoText setter and onLayout try to create it. Paints are sized and
 * given a typeface in init and recolored on every update.
 */
package com.bririzo.calendar.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.calendar.CalendarPresenter
import com.bririzo.calendar.YearHolidays
import com.bririzo.extension.gone
import com.bririzo.view.ExTextView

import java.util.Calendar

class CalendarCellView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /** Whether to show info text view on cell */
    private var showInfoText = false
    /** Whether to show the alternative date */
    private var showAuxText = false
    /**
     * Decoded on first use in drawZmanimText and reused for later draws.
     */
    private var candleBitmap: Bitmap? = null
    private var exodusBitmap: Bitmap? = null

    var dayOfWeek = Calendar.MONDAY

    // text
    var numberText: String? = null
    var auxDateText: String? = null
    var candleText: String? = null
    var exodusText: String? = null

    private var infoTextView: TextView? = null
    /**
     * A null value hides the existing view; a non-null value updates it, or creates it if none
     * exists yet.
     */
    var infoText: CharSequence? = null
        set(value) {
            if (value == field) return
            field = value

            if (value == null) {
                // hide
                infoTextView?.gone = true
            } else {
                if (infoTextView != null) {
                    infoTextView?.gone = false
                    infoTextView?.text = value
                } else {
                    // createInfoTextView reads the field assigned above, so the new view gets the
                    // current text.
                    createInfoTextView()
                }
            }
        }

    private var numberPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var auxDatePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var timePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var shapePaint = Paint()
    private var tempRect = Rect()
    private var tempRectF = RectF()

    var cell: CalendarPresenter.Cell? = null
        set(value) {
            field = value
            updateView()
        }

    private fun createInfoTextView() {
        // Before the first layout the size is zero, so creation is skipped here and retried from
        // onLayout; with showInfoText false the text is stored but never shown.
        if (width == 0 || height == 0 || !showInfoText) return

        val textView = ExTextView(context)
        // Top padding of one number-text height keeps the info text below the day number; the
        // bottom padding leaves room for a time row, e.g. time size 9.1px gives 9.1 × 1.4 = 12.74,
        // truncated to 12.
        textView.setPadding(0, (numberPaint.textSize * 1.0f).toInt(), 0, (timePaint.textSize * 1.4).toInt())
        // TextView.setTextSize takes sp, so the pixel size is divided by density to match
        // auxDatePaint at the default font scale.
        textView.textSize = auxDatePaint.textSize / resources.displayMetrics.density
        textView.setTextColor(auxDatePaint.color)
        textView.text = infoText

        infoTextView = textView
        // The field is set at once, so a repeated call sees a view and does not build a second
        // one; the add itself is deferred by post.
        post { addView(textView) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (infoText != null && infoTextView == null && showInfoText) {
            createInfoTextView()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // start coordinates for day of month
        val startX = paddingLeft
        val rightX = width - paddingRight

        // ascent() is negative, so subtracting it places the baseline one ascent below the top
        // padding.
        val dayNumberBottomY = paddingTop - numberPaint.ascent()
        val dp = resources.displayMetrics.density
        val selectionShift = 1 * dp

        if (isSelected) {
            // draw selection
            shapePaint.color = 0xfffcf8e4.toInt()
            shapePaint.style = Paint.Style.FILL
            // Trimmed by 1dp on the right and bottom, leaving that strip uncovered.
            val rectSelected = RectF(0f, 0f, width - selectionShift, height - selectionShift)
            canvas.drawRect(rectSelected, shapePaint)
        }

        if (numberText != null) {
            canvas.drawText(numberText!!, startX.toFloat(), dayNumberBottomY, numberPaint)
        }

        if (showAuxText && auxDateText != null) {
            // auxDatePaint is right-aligned in init, so rightX anchors the end of the text at the
            // right padding.
            canvas.drawText(auxDateText!!, rightX.toFloat(), dayNumberBottomY, auxDatePaint)
        }

        val bottomY = height - paddingBottom
        var textRowY = bottomY.toFloat()

        // Rows stack upward from the bottom: the exodus row is drawn first and its height
        // subtracted, so the candle row lands above it, or at the bottom when there is no exodus
        // text.
        if (exodusText != null) {
            textRowY -= drawZmanimText(exodusText!!, false, canvas, textRowY)
        }

        if (candleText != null) {
            drawZmanimText(candleText!!, true, canvas, textRowY)
        }

        if (isActivated) {
            // draw activation frame
            val strokeWidth = 2 * dp
            // Inset by half the stroke because a stroke is centered on the rect edge; this keeps
            // the whole frame inside the view.
            val rect = RectF(strokeWidth / 2, strokeWidth / 2, width - selectionShift - strokeWidth / 2, height - selectionShift - strokeWidth / 2)
            shapePaint.strokeWidth = strokeWidth
            shapePaint.color = 0xFF148EBF.toInt()
            shapePaint.style = Paint.Style.STROKE
            canvas.drawRect(rect, shapePaint)
        }
    }

    /**
     * pos is the row's bottom edge; the icon is scaled to rowHeight wide with its aspect ratio
     * kept, the text is drawn to its right, and the scaled icon height is returned so the caller
     * can stack the next row.
     */
    private fun drawZmanimText(text: String, candles: Boolean, canvas: Canvas, pos: Float): Float {
        var image: Bitmap
        if (candles) {
            if (candleBitmap == null) {
                candleBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_candle)
            }
            image = candleBitmap!!
        } else {
            if (exodusBitmap == null) {
                exodusBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_exodus)
            }
            image = exodusBitmap!!
        }

        val rowHeight = (timePaint.textSize * 1.8).toInt()
        val imageTop = Math.round(pos - timePaint.descent())

        tempRect.set(0, 0, image.width, image.height)
        val ratio = image.width.toFloat() / image.height

        tempRectF.left = paddingLeft.toFloat()
        val textXPos = tempRectF.left + rowHeight

        tempRectF.right = tempRectF.left + rowHeight
        tempRectF.bottom = pos

        // E.g. rowHeight 16 and a 32×24 image: ratio 1.333, height 16 / 1.333 = 12, so the icon
        // spans pos − 12 to pos.
        val imageHeight = (rowHeight / ratio).toInt().toFloat()
        tempRectF.top = tempRectF.bottom - imageHeight

        canvas.drawBitmap(image, tempRect, tempRectF, null)
        // The x position adds paddingLeft on top of textXPos, which already includes it. The
        // baseline centers a 1.3 × text-size band in the icon: pos 100, descent 2, icon 12, size 9
        // gives 98 − (12 − 11.7) / 2 = 97.85, rounded to 98.
        canvas.drawText(text, textXPos + paddingLeft + 0, Math.round(imageTop - (imageHeight - timePaint.textSize * 1.3f) / 2).toFloat(), timePaint)

        // The icon's height, not rowHeight, is what the caller subtracts.
        return tempRectF.height()
    }

    init {
        val fonts = mainApp.fonts

        // Typeface lookup is skipped in the layout editor, where default fonts are used.
        if (!isInEditMode) {
            val fontName = context.getString(R.string.font_geometria)
            numberPaint.typeface = fonts[fontName]
            auxDatePaint.typeface = numberPaint.typeface
            timePaint.typeface = auxDatePaint.typeface
        }
        auxDatePaint.textAlign = Paint.Align.RIGHT

        val textSize = resources.getDimension(R.dimen.calendar_cell_text_size)
        numberPaint.textSize = textSize

        auxDatePaint.textSize = textSize * 0.65f
        timePaint.textSize = textSize * 0.65f

        val wideMode = context.resources.getBoolean(R.bool.wide_mode)
        val gridMode = context.resources.getBoolean(R.bool.grid_mode)

        // Info text appears in wide or grid mode; the alternate date only in grid mode.
        showInfoText = wideMode || gridMode
        showAuxText = gridMode

        // The theme's selectable background becomes the foreground for touch feedback; the
        // TypedArray must be recycled after reading.
        val styledAttributes = context.obtainStyledAttributes(intArrayOf(R.attr.selectableItemBackground))
        foreground = styledAttributes.getDrawable(0)
        styledAttributes.recycle()
    }

    fun updateView() {
        // With no cell the previous texts and colors are kept.
        val current = cell ?: return

        numberText = if (current.jewishMode) current.jewishDay.toString() else current.gregorDay.toString()
        this.auxDateText = current.formattedAltDate
        this.candleText = current.formattedCandleTime
        this.exodusText = current.formattedExodusTime
        this.dayOfWeek = current.dayOfWeek

        val articles = current.torahArticles
        val holidayTitle = current.holidayTitle

        // default text color
        val color = 0xff3f3f3f.toInt()

        val holidayEve = current.holiday != null && current.holiday.eve
        // 0 is normal, 1 remarkable, 2 mourning; eve days are always 0, and mourning is checked
        // before remarkable.
        val type = if (current.holiday != null && !holidayEve) {
            if (YearHolidays.isMourn(current.holiday.id))
                2
            else if (YearHolidays.isRemarkable(current.holiday.id, current.holidayDay)) 1 else 0
        } else {
            0
        }

        val redColor = ContextCompat.getColor(context, R.color.colorAccent)

        // primary text
        numberPaint.color = when {
            // Days outside the shown month are greyed even on Saturday or a remarkable holiday.
            !current.sameMonth -> 0xffd6d6d6.toInt()
            type == 1 || current.dayOfWeek == Calendar.SATURDAY -> redColor
            else -> color
        }

        // secondary text
        auxDatePaint.color = if (current.sameMonth) color else 0xffd6d6d6.toInt()
        timePaint.color = auxDatePaint.color

        // Null hides the info view through the infoText setter.
        if (articles == null && holidayTitle == null) {
            infoText = null
        } else {
            val secondaryColor = if (current.sameMonth) ContextCompat.getColor(context, R.color.colorSecondaryAccent) else 0xffd6d6d6.toInt()

            val builder = SpannableStringBuilder()

            if (holidayTitle != null) {
                val start = builder.length
                val holidayColor = if (!current.sameMonth) {
                    0xffd6d6d6.toInt()
                } else when (type) {
                    1 -> redColor // remarkable
                    2 -> 0xFF696D70.toInt() // mourn
                    else -> color
                }
                // Each entry ends with a newline, and the span covers it as well, up to the
                // builder's current end.
                builder.append(holidayTitle).append('\n')
                builder.setSpan(ForegroundColorSpan(holidayColor), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (type == 2) {
                    builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // An empty list adds nothing; with no holiday title that leaves an empty, non-null
            // text.
            if (articles != null && articles.isNotEmpty()) {
                val start = builder.length
                for (article in articles) {
                    builder.append(article.title).append('\n')
                }
                builder.setSpan(ForegroundColorSpan(secondaryColor), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            infoText = builder
        }

        // Canvas content depends on the paints and strings set above, so a redraw is needed; the
        // info text is updated by its own view.
        invalidate()
    }
}
