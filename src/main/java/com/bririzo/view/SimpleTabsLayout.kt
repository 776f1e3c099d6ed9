/*
 * Row of tabs, one child view per item, inflated from a configurable layout into the tabs
 * container. It serves as a picker and as a tab strip kept in step with a ViewPager. Selection is
 * stored twice, as selectedItem and selectedItemId. Each setter assigns its own field before
 * calling the other, so the pair settles after one round trip, and the id setter redraws the tabs
 * with the matching one activated. Tapping a tab selects its item and moves the pager; a page
 * change selects the item for that page.
 */
package com.bririzo.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.domain.Iconified
import com.bririzo.domain.Identified
import com.bririzo.domain.MaybeHasImageUrl
import com.bririzo.domain.Titled
import com.bririzo.extension.visible
import com.bririzo.graphics.transformations.CircleTransformation

class SimpleTabsLayout : LinearLayout, PickerView, PagingTabsView,
    View.OnClickListener, ViewPager.OnPageChangeListener
{
    override var viewPager: ViewPager? = null
        set(value) {
            field = value
            if (value != null) {
                value.addOnPageChangeListener(this)
                // The pager needs an adapter at this point (!! throws otherwise). Items are built
                // once from the page count at attach time, with the page index as id.
                val adapter = value.adapter!!
                items = (0 until adapter.count).map {
                    // A null page title becomes an empty string.
                    SimpleTab(it.toLong(), adapter.getPageTitle(it) ?: "")
                }
            }
        }
    override var items: List<Identified> = listOf()
        set(value) {
            field = value
            // Redraws only; the selection is kept by id, so a tab whose id matches stays
            // activated.
            updateViews()
        }
    override var selectedItem: Identified? = null
        set(value) {
            // The identity check ends the round trip with selectedItemId: setting item A stores
            // it, the id setter finds A again and hands back the same object, which stops here.
            if (value !== field) {
                val oldValue = field
                field = value
                selectedItemId = value?.id
                onSelectedItemChangedListener?.onSelectedItemChanged(this, oldValue)
            }
        }
    override var selectedItemId: Long? = null
        set(value) {
            // An id with no matching item sets selectedItem to null, which writes null back here.
            // Setting 99 when no item has that id ends with both fields null.
            if (value != field) {
                field = value
                selectedItem = if (value != null) items.find { it.id == value } else null
                updateViews()
            }
        }
    override var onSelectedItemChangedListener: PickerView.OnSelectedItemChanged? = null

    private var tabLayoutResId = R.layout.tab_text_simple
    private lateinit var tabsContainer: ViewGroup

    constructor(context: Context)
        : this(context, null)

    constructor(context: Context, attrs: AttributeSet?)
        : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
        : super(context, attrs, defStyleAttr)
    {
        // Styled attributes must be recycled once read, so recycle follows the lookup.
        with (context.obtainStyledAttributes(attrs, R.styleable.SimpleTabsLayout)) {
            // Without the tabLayout attribute the plain text tab layout is used.
            tabLayoutResId = getResourceId(R.styleable.SimpleTabsLayout_tabLayout, R.layout.tab_text_simple)
            recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tabsContainer = findViewById(R.id.tabs) as ViewGroup
    }

    private fun updateViews() {
        val inflater = LayoutInflater.from(context)
        while (tabsContainer.childCount < items.size) {
            // attachToRoot is false so the tab view itself comes back and can get its click
            // listener before it is added.
            val view = inflater.inflate(tabLayoutResId, tabsContainer, false)
            view.setOnClickListener(this)
            tabsContainer.addView(view)
        }
        for (i in items.indices) {
            val item = items[i]
            val view = tabsContainer.getChildAt(i)
            // Children are reused by position, so child i always shows items[i] and the activated
            // state follows selectedItemId.
            bindView(view, item, item.id == selectedItemId, i)
        }
        val extraCount = tabsContainer.childCount - items.size
        if (extraCount > 0) {
            // Leftover children from a longer previous list are removed from the end.
            tabsContainer.removeViews(tabsContainer.childCount - extraCount, extraCount)
        }
    }

    private fun bindView(view: View, item: Identified, selected: Boolean, position: Int) {
        view.isActivated = selected
        // A TextTabView with a titled item takes the title directly; other layouts are searched
        // for optional title and icon children by id.
        if (view is TextTabView && item is Titled)
            view.text = item.title
        else {
            val titleView = view.findViewById<View>(R.id.title) as? TextView
            val iconView = view.findViewById<View>(R.id.icon) as? ImageView

            if (titleView != null && item is Titled) titleView.text = item.title
            if (iconView != null) {
                // An icon resource wins over an image URL, and iconResId 0 counts as no icon.
                if (item is Iconified && item.iconResId != 0) {
                    iconView.setImageResource(item.iconResId)
                    iconView.visible = true
                } else if (item is MaybeHasImageUrl && item.imageUrl != null) {
                    // Loads in the background, showing the placeholder until the image arrives,
                    // cropped to a circle.
                    mainApp.picasso.load(item.imageUrl)
                        .placeholder(R.drawable.placeholder_author)
                        .transform(CircleTransformation())
                        .into(iconView)
                    iconView.visible = true
                } else {
                    iconView.visible = false
                }
            }
        }
    }

    /** [View.OnClickListener] implementation. */
    override fun onClick(v: View) {
        // The child's position in the container equals its item's index, because updateViews keeps
        // the two lists in step.
        val index = tabsContainer.indexOfChild(v)
        if (index >= 0 && index < items.size) {
            selectedItem = items[index]
            // If the pager then calls onPageSelected for this index, it sets the same item object
            // again, which the identity check ignores.
            viewPager?.currentItem = index
        }
    }

    /** [ViewPager.OnPageChangeListener] implementation. */
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Assumes the pager's page count matches items, as it does when items were built from the
        // pager's adapter.
        selectedItem = items[position]
    }

    // Item built for each pager page, carrying only an id and a title.
    private class SimpleTab(
        override val id: Long,
        override val title: CharSequence) : Identified, Titled
}
