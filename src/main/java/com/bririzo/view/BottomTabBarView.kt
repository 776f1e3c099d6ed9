/*
 * Bar of seven tabs, each inflated from `tab_bottom` at construction. A tapped tab's position
 * picks a `MainActivity` screen. Assigning `activeTabIndex` restyles every tab to show which one
 * is active.
 */
package com.bririzo.view

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.bririzo.R
import com.bririzo.app.MainActivity

class BottomTabBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    val inflater = LayoutInflater.from(context);

    /**
     * The initial -1 does not run the setter, so tabs keep their `tab_bottom` styling until the
     * first assignment.
     */
    var activeTabIndex: Int = -1
        set(value) {
            // Each assignment restyles all children, even for an unchanged value. An index outside
            // the range dims every tab.
            field = value
            val activeColor = ContextCompat.getColor(context, R.color.colorAccent)
            val disabledColor = 0xff666666.toInt()
            for (index in 0..childCount - 1) {
                val view = getChildAt(index)
                // Every child must contain `icon` and `title` views, or these casts throw.
                val image = view.findViewById<View>(R.id.icon) as ImageView
                val title = view.findViewById<View>(R.id.title) as TextView
                if (index == value) {
                    title.setTextColor(activeColor)
                    image.scaleX = 1f
                    image.scaleY = 1f
                    // Multiplies the icon's colour channels by the tint, so a white icon takes the
                    // tint exactly.
                    image.colorFilter = LightingColorFilter(activeColor, 0)
                } else {
                    title.setTextColor(disabledColor)
                    image.scaleX = 0.9f
                    image.scaleY = 0.9f
                    image.colorFilter = LightingColorFilter(disabledColor, 0)
                }
            }
        }

    /**
     * The order of these calls defines the indices matched in `onClick`. Adding or moving a tab
     * needs a matching change there.
     */
    init {
        addTab(R.drawable.ic_bookmarks, R.string.navigation_bookmarks)
        addTab(R.drawable.ic_library, R.string.navigation_library)
        addTab(R.drawable.ic_calendar, R.string.navigation_calendar)
        addTab(R.drawable.ic_articles_big, R.string.navigation_articles)
        addTab(R.drawable.ic_map, R.string.navigation_map)
        addTab(R.drawable.ic_compass, R.string.navigation_compass)
        addTab(R.drawable.ic_settings, R.string.navigation_settings)
    }

    fun addTab(@DrawableRes iconResId: Int, titleResId: Int) {
        // Not attached here, so the tab gets layout params from this parent and is then added
        // explicitly.
        val root = inflater.inflate(R.layout.tab_bottom, this, false);
        val image = root.findViewById<View>(R.id.icon) as ImageView
        val title = root.findViewById<View>(R.id.title) as TextView
        image.setImageResource(iconResId)
        title.setText(titleResId)
        root.setOnClickListener(this)
        addView(root)
    }

    override fun onClick(v: View) {
        // A view that is not a direct child gives -1 and matches no branch.
        val index = indexOfChild(v);
        // Taps are ignored when the context is not a `MainActivity`.
        val activity = context as? MainActivity ?: return;
        when (index) {
            0 -> activity.showBookmarks()
            1 -> activity.showLibrary()
            2 -> activity.showCalendar()
            3 -> activity.showArticles()
            4 -> activity.showMap()
            5 -> activity.showCompass()
            6 -> activity.showOptions()
        }
    }

}
