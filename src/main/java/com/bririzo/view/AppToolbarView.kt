/*
 * Toolbar layout that finds its title, tabs, menu and options children once inflation finishes.
 * Clicks on the two buttons go first to an optional listener. If the listener does not handle a
 * click, it falls back to the hosting `MainActivity`. Both buttons are hidden when the `grid_mode`
 * resource is true.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.extension.visible

class AppToolbarView(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener {

    public var titleView: TextView? = null
    public var tabsView: PagingTabsView? = null
    public var menuIcon: ImageButton? = null
    public var optionsIcon: ImageButton? = null

    /**
     * Reads null and ignores writes until `onFinishInflate` has found a `TextView` with id
     * `toolbar_title`.
     */
    public var title: CharSequence?
        get() = titleView?.text
        set(value) {
            titleView?.text = value
        }

    public interface OnButtonClickListener {
        /**
         * Return true to consume the click and skip the default action.
         */
        fun onButtonClick(view: AppToolbarView, id: Int): Boolean
    }

    public var onButtonClickListener: OnButtonClickListener? = null

    public constructor(context: Context) : this(context, null)

    public constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // `as?` leaves the field null when the child is missing or has another type.
        titleView = findViewById<View>(R.id.toolbar_title) as? TextView;
        tabsView = findViewById<View>(R.id.toolbar_tabs) as? PagingTabsView;

        menuIcon = findViewById<ImageButton>(R.id.menu);
        optionsIcon = findViewById<ImageButton>(R.id.options);

        menuIcon?.setOnClickListener(this)
        optionsIcon?.setOnClickListener(this)

        val gridMode = resources.getBoolean(R.bool.grid_mode)
        menuIcon?.visible = !gridMode
        optionsIcon?.visible = !gridMode
    }

    override fun onClick(v: View) {
        // A null listener and a listener returning false both fall through to the default action.
        if (onButtonClickListener?.onButtonClick(this, v.id) != true) {
            // The default action only runs when the context is a `MainActivity`. Otherwise the
            // click is dropped.
            when (v.id) {
                R.id.menu -> {
                    (context as? MainActivity)?.showNavigation()
                }
                R.id.options -> {
                    (context as? MainActivity)?.showOptions()
                }
            }
        }
    }

}
