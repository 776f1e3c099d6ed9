/*
 * A horizontal pager of article cards, with arrow buttons and a dot indicator. onFinishInflate
 * wires the pager, indicator and buttons and fixes the pager height, so it must run before `items`
 * is assigned, since the setter touches the adapter and buttons. The inner Adapter inflates one
 * ArticleView per article, each page 1/columns of the pager width, and routes card clicks back to
 * onClick. onClick moves by `columns` pages with wrap-around for the arrows, or opens the tapped
 * article.
 */
package com.bririzo.article.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bririzo.R
import com.bririzo.article.Article
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.extension.gone
import me.relex.circleindicator.CircleIndicator

class MostReadView : LinearLayout, View.OnClickListener {

    lateinit var viewPager: ViewPager
    lateinit var indicator: CircleIndicator
    lateinit var prevButton: ImageButton
    lateinit var nextButton: ImageButton

    lateinit var adapter: Adapter

    var wideMode = false
    /**
     * Cards visible per screen. It sets each page's width fraction and the arrow step, and any
     * value other than 1 switches cards to grid padding.
     */
    var columns = 1
    var items: List<Article> = listOf()
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
            // The arrows hide only when the item count equals `columns` exactly. The indicator is
            // shown only with a single column.
            prevButton.gone = items.size == columns
            nextButton.gone = prevButton.gone
            indicator.gone = columns != 1
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        adapter = Adapter()
        viewPager = findViewById(R.id.pager)
        indicator = findViewById(R.id.indicator)
        viewPager.adapter = adapter
        indicator.setViewPager(viewPager)
        // The indicator observes the adapter so its dot count follows notifyDataSetChanged.
        adapter.registerDataSetObserver(indicator.dataSetObserver)
        prevButton = findViewById(R.id.button_left)
        nextButton = findViewById(R.id.button_right)
        prevButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)

        // Calculate correct height and set that to viewPager
        val actionBar = 16 * resources.displayMetrics.density
        val dimension = resources.getDimensionPixelSize(R.dimen.card_fixed_height)
        val height = actionBar.toInt() + dimension

        // Existing params are reused. Without them, new LinearLayout params with MATCH_PARENT
        // width are made.
        viewPager.layoutParams = viewPager.layoutParams?.also {
            it.height = height
        } ?: LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    }

    override fun onClick(v: View) {
        var current = viewPager.currentItem
        when (v.id) {
            // Wrap-around example with count 5 and columns 2: right from 4 gives 6, then 1; left
            // from 0 gives -2, then 3.
            R.id.button_left -> current -= columns
            R.id.button_right -> current += columns
            // The article comes from the tag set in instantiateItem. `current` is unchanged here,
            // so no paging follows.
            R.id.card -> (v.tag as? Article)?.let {
                context.startActivity(ScrollArticleActivity.createIntent(context, it.id, it.issue?.id))
            }
        }

        if (current != viewPager.currentItem) {
            // A count of 0 is skipped, since the wrap loops could never end with it.
            viewPager.adapter?.count?.takeIf { it > 0 }?.let { count ->
                var position = current
                while (position < 0) position += count
                while (position >= count) position -= count
                viewPager.currentItem = position
            }
        }
    }

    inner class Adapter : PagerAdapter() {
        val inflater = LayoutInflater.from(context)
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val article = items[position]
            val view = inflater.inflate(R.layout.item_article_simple, container, false) as ArticleView
            // fixedHeight is always passed true. Grid padding applies whenever more than one
            // column is shown.
            view.setupLayout(wideMode = wideMode, gridMode = columns != 1, fixedHeight = true)
            view.article = article
            container.addView(view)
            view.findViewById<View>(R.id.card).apply {
                tag = article
                // Card clicks go to MostReadView.onClick, which reads the article from the tag.
                setOnClickListener(this@MostReadView)
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getItemPosition(obj: Any): Int {
            val view = obj as ArticleView
            // Returns the article's current index, or POSITION_NONE when it is no longer in
            // `items`, so ViewPager drops that page after notifyDataSetChanged. Matching uses the
            // article's equals.
            return items.indexOf(view.article).takeIf { it >= 0 } ?: PagerAdapter.POSITION_NONE
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getPageWidth(position: Int): Float {
            // With 3 columns, each page is a third of the pager width.
            return 1f / columns.toFloat()
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page view itself, so identity is the match.
            return view === obj
        }
    }
}
