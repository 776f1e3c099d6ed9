/*
 * A view that switches between the Gregorian and Jewish calendar, kept in step across one switch
 * and two tappable titles. Tapping a title only sets the switch. The switch's callback writes
 * jewishMode, and its setter redraws the titles and notifies the listener. The child views are
 * bound in onFinishInflate, so jewishMode must not be set before inflation has finished, because
 * updateView reads modeSwitch.
 */
package com.bririzo.calendar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import com.bririzo.R
import com.bririzo.view.TextTabView

class CalendarModeSwitchView : FrameLayout, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    lateinit var gregorTitleView: TextTabView
    lateinit var jewishTitleView: TextTabView
    lateinit var modeSwitch: SwitchCompat

    var onModeChangedListener: OnModeChangedListener? = null
    /**
     * The equality check ends the loop in which the setter updates the switch and the switch's
     * callback sets this property again; any caller that assigns a new value also triggers the
     * listener.
     */
    var jewishMode: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateView()
            onModeChangedListener?.onCalendarModeChanged(this)
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        gregorTitleView = findViewById(R.id.gregorian)
        jewishTitleView = findViewById(R.id.jewish)
        modeSwitch = findViewById(R.id.mode_switch)
        gregorTitleView.setOnClickListener(this)
        jewishTitleView.setOnClickListener(this)
        modeSwitch.setOnCheckedChangeListener(this)

        gregorTitleView.text = context.getString(R.string.calendar_gregorian)
        jewishTitleView.text = context.getString(R.string.calendar_jewish)

        updateView()
    }

    private fun updateView() {
        // If the change came from the switch itself, isChecked already matches, so this guard
        // prevents a second checked-change event.
        if (modeSwitch.isChecked != jewishMode) {
            modeSwitch.isChecked = jewishMode
        }
        gregorTitleView.isActivated = !jewishMode
        jewishTitleView.isActivated = jewishMode
    }

    /**
     * Both titles route through the switch, so the user's taps and the switch toggle share one
     * path into jewishMode.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.gregorian -> {
                modeSwitch.isChecked = false
            }
            R.id.jewish -> {
                modeSwitch.isChecked = true
            }
            else -> {
            }
        }
    }

    override fun onCheckedChanged(view: CompoundButton, checked: Boolean) {
        jewishMode = checked
    }

    interface OnModeChangedListener {
        fun onCalendarModeChanged(view: CalendarModeSwitchView)
    }
}
