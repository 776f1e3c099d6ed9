/*
 * Supplies AnyAdapter with article cells. canHandleItem decides for each position whether this
 * adapter claims an Article, and createViewHolder inflates a layout chosen from featured and type
 * unless one is passed in. The holder binds the article into an ArticleView and opens
 * ScrollArticleActivity on a tap. The holder remembers the last bound article id, so a click
 * always acts on the row's current content.
 */
package com.bririzo.article.recycler

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.article.Article
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.view.ArticleView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder

class ArticleItemAdapter(
        override val id: Int,
        val type: Article.Type? = null,
        val featured: Boolean? = null,
        val wideMode: Boolean = false,
        val gridMode: Boolean = false,
        layoutResId: Int? = null,
        val itemPosition: Int = -1
) : AnyAdapter.ItemAdapter {

    /**
     * An explicit layoutResId wins; otherwise featured == true is checked before type, so featured
     * = true with type = Column still gives item_article_feature.
     */
    val layoutResId = layoutResId ?: when {
        featured == true -> R.layout.item_article_feature
        else -> when (type) {
            Article.Type.Column -> R.layout.item_article_column
            Article.Type.Interview -> R.layout.item_article_interview
            Article.Type.Thorah -> R.layout.item_article_thorah
            else -> R.layout.item_article_simple
        }
    }

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        // A non-negative itemPosition pins this adapter to that one row; the default of -1 lets it
        // match any position.
        if (itemPosition >= 0 && itemPosition != position) return false
        if (item !is Article) return false
        // When featured is set, the featured flag alone decides the match and type is ignored.
        featured?.let {
            return (it == item.featured)
        }
        if (type == null) return true
        return item.type == type
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        val view = adapter.inflater.inflate(layoutResId, parent, false) as ArticleView
        // gridMode is passed for both of the last two arguments.
        view.setupLayout(wideMode, gridMode, gridMode)
        return ArticleViewHolder(view, featured ?: false)
    }

    class ArticleViewHolder(view: View, val featured: Boolean) : BaseViewHolder(view), View.OnClickListener {

        /**
         * Written in bind and read in onClick; a tap before any bind would use 0.
         */
        private var articleId = 0L

        init {
            // Only the card child gets the listener; if the layout has no R.id.card, taps on the
            // row do nothing.
            view.findViewById<View>(R.id.card)?.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            item as Article
            articleId = item.id
            with(itemView as ArticleView) {
                article = item
            }
        }

        override fun onClick(v: View) {
            val context = v.context

            // Only holders created with featured = true log the analytics event before the article
            // is opened.
            if (featured) {
                val bundle = Bundle()
                bundle.putLong("article_id", articleId)
                context.analytics.logEvent("tap_home_featured", bundle)
            }

            context.startActivity(ScrollArticleActivity.createIntent(context, articleId))
        }
    }
}
