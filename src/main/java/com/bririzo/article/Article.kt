package com.bririzo.article

import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

/**
 * One article as ArticleParser and AltArticleParser build it; ArticleJsonWriter stores it in the
 * content column. renditions and the authors' article links are filled in later from the local
 * author articles, and bookmarked comes from its own database column.
 */
class Article(
    override val id: Long,
    override val title: String,
    val url: String?,
    val updated: Long,
    val published: Long,
    val created: Long,
    val issue: Issue?,
    val section: Section?,
    val readCount: Int,
    val authors: List<Author>,
    var renditions: List<Rendition>,
    val type: Type,
    val keywords: List<String>,
    val commentsUrl: String?,
    val commentsCount: Int,
    val content: Content,
    val slideshows: List<Slideshow>?
) : Identified, Titled {

    var bookmarked: Boolean = false
    var featured: Boolean = false

    val legacy: Boolean
        get() = content.legacy

    /**
     * The names are tried in the given order; the first one some rendition carries as its caption
     * wins.
     */
    fun findAnyRendition(vararg names: String): Rendition? {
        for (name in names) {
            renditions.firstOrNull { it.caption == name }?.let { return it }
        }
        return null
    }

    enum class Type {
        Short, Long, Interview, Column, Thorah, Recipe, Poll, Author, Holidays
    }

    /**
     * article is the local author article whose title equals name, when there is one.
     */
    class Author(val name: String, val url: String?) {
        var article: Article? = null
    }

    /**
     * A negative numberSaturday means the article has none.
     */
    class Content(
        val body: String,
        val deck: String?,
        val announcement: String?,
        val respondent: String?,
        val titleHebrew: String?,
        val chapter: String?,
        val numberSaturday: Int = -1,
        val flash: Boolean = false,
        val legacy: Boolean = false
    )

    class ImageParams(val width: Int, val height: Int, val url: String)

    /**
     * caption is the rendition's name ("mobile_article_image", "legacy"…); image is the scaled
     * picture and original the source it was made from.
     */
    class Rendition(val caption: String, val type: String, val image: ImageParams, val original: ImageParams)

    class Slideshow(val id: Long, val title: String, val items: List<SlideshowImage>)

    class SlideshowImage(val thumbnailUrl: String, val imageUrl: String, val title: String, val type: String)
}
