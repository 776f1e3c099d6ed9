/*
 * Renders author entries: canHandleItem claims only Articles of type Author. The holder fills in
 * the name, a plain-text bio taken from the HTML body with Jsoup, and a photo from the first
 * rendition found among a list of names. Taps are reported back through the owning adapter's
 * notifyItemClicked.
 */
package com.bririzo.article.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.R
import com.bririzo.article.Article
import com.bririzo.view.FillWidthPicassoImageView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.AnyAdapter.BaseViewHolder
import org.jsoup.Jsoup

class AuthorItemAdapter(
        override val id: Int
): AnyAdapter.ItemAdapter {

    override fun canHandleItem(adapter: AnyAdapter, item: Any, position: Int): Boolean {
        return (item as? Article)?.type == Article.Type.Author
    }

    override fun createViewHolder(adapter: AnyAdapter, parent: ViewGroup): BaseViewHolder {
        return ViewHolder(adapter.inflater.inflate(R.layout.item_article_author, parent, false), adapter)
    }

    private class ViewHolder(itemView: View, val adapter: AnyAdapter) : BaseViewHolder(itemView), View.OnClickListener {
        val photoView = itemView.findViewById<FillWidthPicassoImageView>(R.id.photo)
        val bioView = itemView.findViewById<TextView>(R.id.bio)
        /**
         * The name view is optional: the as? cast leaves nameView null when the view is missing or
         * not a TextView, and the title is then not shown.
         */
        val nameView = itemView.findViewById<View>(R.id.name) as? TextView

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(adapter: AnyAdapter, position: Int, item: Any) {
            item as Article

            nameView?.text = item.title
            bioView.text = Jsoup.parse(item.content.body).text()
            // When none of the listed renditions gives an image, image is null, the ratio falls
            // back to 1.0 and the photo URL is cleared.
            val image = item.findAnyRendition("web_card_2x_default",
                    "web_card_1x_default",
                    "mobile_article_image",
                    "web_article_default",
                    "web_card_2x_intercolumn",
                    "web_card_1x_intercolumn",
                    "legacy"
            )?.image
            // Portrait images get the ratio width / height, so 300x600 gives 0.5; landscape,
            // square or missing images use 1.0.
            if (image != null && image.height > image.width) {
                photoView.imageWidth = image.width.toDouble() / image.height
            } else {
                photoView.imageWidth = 1.0
            }

            photoView.imageUrl = image?.url
        }

        override fun onClick(v: View) {
            // adapterPosition is the holder's position at click time, so the report matches the
            // row as it is laid out now.
            adapter.notifyItemClicked(adapterPosition, v)
        }
    }
}
