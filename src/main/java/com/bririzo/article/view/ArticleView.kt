/*
 * Shows one Article as a card: assigning `article` runs updateView, which fills in whichever child
 * views the inflated layout provides and loads the card photo through Picasso. onFinishInflate
 * must run before an article is assigned, because updateView writes to the lateinit `titleView`.
 * The other children are optional and stay null when a layout lacks them, so each is written only
 * if present. setupLayout scales text and sets padding from the mode flags and the `type`
 * attribute. obtainOptimalRendition picks the image URL from the screen density and the article
 * type.
 */
package com.bririzo.article.view

import android.content.Context
import android.graphics.Color
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.Article
import com.bririzo.extension.gone
import com.bririzo.graphics.transformations.GradientTransformation
import org.jsoup.Jsoup

class ArticleView : FrameLayout {
    lateinit var cardView: View
    /**
     * Every assignment re-renders. Assigning null returns early in updateView and leaves the
     * previous content on screen.
     */
    var article: Article? = null
        set(value) {
            field = value
            updateView()
        }
    lateinit var titleView: TextView
    var hebrewTitleView: TextView? = null
    var categoryView: TextView? = null
    var nameView: TextView? = null
    var photoView: ImageView? = null
    var descriptionView: TextView? = null
    var dateView: TextView? = null
    /**
     * Read from the articleType XML attribute and defaults to 1. setupLayout treats the value 6
     * differently when choosing padding.
     */
    var type = 1

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // The shorter constructors pass null attrs, and then the attribute default applies. The
        // TypedArray is recycled right after the single read.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArticleView)
        type = array.getInt(R.styleable.ArticleView_articleType, 1)
        array.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        cardView = findViewById(R.id.card)
        titleView = findViewById(R.id.title)
        // The `as?` cast leaves the field null when the id is absent, so updateView and
        // setupLayout skip that view.
        hebrewTitleView = findViewById(R.id.title_hebrew) as? TextView
        categoryView = findViewById(R.id.category) as? TextView
        nameView = findViewById(R.id.name) as? TextView
        photoView = findViewById(R.id.photo) as? ImageView
        descriptionView = findViewById(R.id.description) as? TextView
        dateView = findViewById(R.id.date) as? TextView
        photoView?.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private fun updateView() {
        val article = this.article ?: return

        titleView.text = article.title
        hebrewTitleView?.text = article.content.titleHebrew
        // The content chapter wins over the section title. If both are null, the text is cleared.
        categoryView?.text = article.content.chapter ?: article.section?.title

        val url = obtainOptimalRendition(context, article)
        val photoView = this.photoView
        if (photoView != null) {
            // The photo is hidden only when no URL was found and the type is Short or Long. Every
            // other type keeps the view visible and still hands `url`, possibly null, to the
            // loader.
            val photoGone = url == null && when (article.type) {
                Article.Type.Short, Article.Type.Long -> true
                else -> false
            }
            photoView.gone = photoGone
            if (!photoGone) {
                // The placeholder shows while loading, and the error drawable replaces it if the
                // load fails.
                val creator = mainApp.picasso.load(url)
                        .placeholder(R.drawable.placeholder_article_photo)
                        .error(R.drawable.placeholder_author)
                // Featured articles and columns get a GradientTransformation built from
                // translucent black (alpha 96 of 255). transform is called on the same creator
                // before into, so the transformation is part of the request.
                if (article.featured || article.type == Article.Type.Column)
                    creator.transform(GradientTransformation(Color.argb(96, 0, 0, 0)))
                creator.into(photoView)
            }
        }

        val description = article.content.announcement
        descriptionView?.apply {
            // A null or blank announcement hides the description view, and any other value makes
            // it visible again.
            if (description == null || description.isNullOrBlank()) {
                gone = true
            } else {
                // Jsoup parses the announcement as HTML, and text() keeps only its text content,
                // dropping the tags.
                text = Jsoup.parse(description).text()
                gone = false
            }
        }

        // The respondent is preferred, with the first author's name as fallback. With neither, the
        // text is cleared.
        nameView?.text = article.content.respondent ?: article.authors.firstOrNull()?.name
        // `published` is passed as epoch milliseconds, and only the date part is formatted in the
        // device locale.
        dateView?.text = DateUtils.formatDateTime(context, article.published, DateUtils.FORMAT_SHOW_DATE)
    }

    fun setupLayout(wideMode: Boolean, gridMode: Boolean, fixedHeight: Boolean) {
        if (wideMode) {
            // Each call multiplies the current size, so calling setupLayout twice in wide mode
            // compounds it (1.3 × 1.3).
            val multiplier = 1.3f
            scaleTextSize(titleView, multiplier)
            scaleTextSize(hebrewTitleView, multiplier)
            scaleTextSize(categoryView, multiplier)
            scaleTextSize(nameView, multiplier)
            scaleTextSize(dateView, multiplier)
        }

        val res = context.resources
        val pad = res.getDimensionPixelSize(R.dimen.card_margin)
        val padHalf = pad / 2
        // Branch order matters: wideMode wins over gridMode. In wide mode, type 6 keeps its
        // existing top and bottom padding. Outside wide and grid mode, type 6 keeps all its
        // current padding.
        when {
            wideMode -> {
                val wpad = res.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
                when {
                    type == 6 -> setPadding(wpad, paddingTop, wpad, paddingBottom)
                    else -> setPadding(wpad, padHalf, wpad, padHalf)
                }
            }
            gridMode -> setPadding(padHalf, padHalf, padHalf, padHalf)
            type == 6 -> {}
            else -> setPadding(pad, padHalf, pad, padHalf)
        }
    }

    /**
     * textSize reads in pixels, but the setter takes sp, so the result is divided by
     * scaledDensity. Example: 20px × 1.3 = 26px; with scaledDensity 2 that is set as 13sp, which
     * renders at 26px.
     */
    private fun scaleTextSize(view: TextView?, multiplier: Float) {
        if (view == null) return
        val size = view.textSize * multiplier
        view.textSize = size / resources.displayMetrics.scaledDensity
    }

    companion object {
        /**
         * Names are in order of preference for findAnyRendition. The 2X lists try
         * higher-resolution names first and then fall back to the 1x and legacy ones.
         */
        val SIMPLE_RENDITIONS = arrayOf(
                "web_card_1x_default", "mobile_article_image", "legacy"
        )
        val SIMPLE_RENDITIONS_2X = arrayOf(
                "web_card_2x_default", "web_card_1x_default", "mobile_article_image", "legacy"
        )
        val COLUMN_RENDITIONS = arrayOf(
                "web_card_1x_intercolumn", "web_card_1x_default", "mobile_article_image", "legacy"
        )
        val COLUMN_RENDITIONS_2X = arrayOf(
                "web_card_2x_intercolumn", "web_card_1x_intercolumn",
                "web_card_2x_default", "web_card_1x_default", "mobile_article_image", "legacy"
        )
        fun obtainOptimalRendition(context: Context, article: Article): String? {
            // Density 1.5 or higher picks a 2X list, so 2.0 uses 2X and 1.0 uses the plain list.
            val highDpi = context.resources.displayMetrics.density >= 1.5

            val renditions = when {
                article.type == Article.Type.Column -> when {
                    highDpi -> COLUMN_RENDITIONS_2X
                    else -> COLUMN_RENDITIONS
                }
                else -> when {
                    highDpi -> SIMPLE_RENDITIONS_2X
                    else -> SIMPLE_RENDITIONS
                }
            }

            val author = article.authors.firstOrNull()?.article

            // Fetching URL of mobile thumbnail for columnists
            if (article.type == Article.Type.Column && author?.renditions?.isNotEmpty() == true) {
                return "http://${context.getString(R.string.config_host)}/?tpl=45&author=${author.id}"
            }

            // The array is spread into varargs. The result is null when no listed rendition, or
            // its image, exists.
            return article.findAnyRendition(*renditions)?.image?.url
        }
    }
}
