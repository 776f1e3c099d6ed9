/*
 * Serializes an Article into one JSON object through android.util.JsonWriter, the same text
 * ArticleDatabaseAdapter.bind stores in the content column. The top-level method writes scalar
 * fields, then delegates the nested fields object and each slideshow to private helpers. Most
 * optional values are left out entirely when null, empty or flagged off, rather than written as
 * JSON null. The caller owns the writer and must flush or close it.
 */
package com.bririzo.article

import android.util.JsonWriter

object ArticleJsonWriter {

    /**
     * Writes exactly one object, so the writer must be at a point where a value is allowed, either
     * the top level or just after a name.
     */
    fun writeJson(article: Article, w: JsonWriter) {
        w.beginObject()
        // The id goes under "number", the same key used for the nested issue and section objects.
        w.name("number").value(article.id)
        w.name("title").value(article.title)
        w.name("reads").value(article.readCount)
        w.name("updated").value(article.updated)
        w.name("published").value(article.published)
        w.name("created").value(article.created)

        article.content.also { fields ->
            w.name("fields")
            writeContent(fields, w)
        }

        // Keywords become one comma-joined string, e.g. ["a","b"] gives "a,b"; an empty list omits
        // the key.
        if (article.keywords.isNotEmpty()) {
            w.name("keywords").value(article.keywords.joinToString(","))
        }

        // Used as an expression, this when must cover every Article.Type, so adding a constant
        // fails to compile until a string is given here. Some names differ from the constants,
        // e.g. Thorah is written as "torah" and Short as "articles_short".
        w.name("type").value(when (article.type) {
            Article.Type.Short -> "articles_short"
            Article.Type.Long -> "articles_long"
            Article.Type.Interview -> "interview"
            Article.Type.Column -> "column"
            Article.Type.Thorah -> "torah"
            Article.Type.Recipe -> "recipe"
            Article.Type.Poll -> "poll"
            Article.Type.Author -> "author"
            Article.Type.Holidays -> "holidays"
        })

        article.url?.let { url ->
            w.name("url").value(url)
        }

        // comments_count is written only together with a non-null commentsUrl.
        article.commentsUrl?.let { comments ->
            w.name("comments").value(comments)
            w.name("comments_count").value(article.commentsCount)
        }

        if (article.authors.isNotEmpty()) {
            w.name("authors").beginArray()
            for (author in article.authors) {
                w.beginObject()
                w.name("name").value(author.name)
                // The link key is left out for authors without a url.
                author.url?.let { url ->
                    w.name("link").value(url)
                }
                w.endObject()
            }
            w.endArray()
        }

        // Each rendition writes the displayed image's url as link and its size under details, and
        // the original image under details.original. The three endObject calls close original,
        // details and the rendition, in that order.
        if (article.renditions.isNotEmpty()) {
            w.name("renditions").beginArray()
            for (rendition in article.renditions) {
                w.beginObject()
                w.name("caption").value(rendition.caption)
                w.name("type").value(rendition.type)
                w.name("link").value(rendition.image.url)
                w.name("details").beginObject()
                w.name("width").value(rendition.image.width)
                w.name("height").value(rendition.image.height)
                w.name("original").beginObject()
                w.name("width").value(rendition.original.width)
                w.name("height").value(rendition.original.height)
                w.name("src").value(rendition.original.url)
                w.endObject()
                w.endObject()
                w.endObject()
            }
            w.endArray()
        }

        article.issue?.let { i ->
            w.name("issue").beginObject()
            w.name("number").value(i.id)
            w.name("title").value(i.title)
            w.endObject()
        }

        article.section?.let { s ->
            w.name("section").beginObject()
            w.name("number").value(s.id)
            w.name("title").value(s.title)
            w.endObject()
        }

        // A null list and an empty list both omit the slideshow key.
        article.slideshows?.let { ss ->
            if (ss.isNotEmpty()) {
                w.name("slideshow").beginArray()
                for (slideshow in ss) {
                    writeSlideShow(w, slideshow)
                }
                w.endArray()
            }
        }

        w.endObject()
    }

    /**
     * Writes one slideshow object; its items array is omitted when empty, and each item's title is
     * written under "caption".
     */
    private fun writeSlideShow(w: JsonWriter, s: Article.Slideshow) {
        w.beginObject()
        w.name("id").value(s.id)
        w.name("title").value(s.title)

        s.items.takeIf { it.isNotEmpty() }?.also { items ->
            w.name("items").beginArray()
            for (item in items) {
                w.beginObject()
                w.name("thumbnail").value(item.thumbnailUrl)
                w.name("caption").value(item.title)
                w.name("type").value(item.type)
                w.name("link").value(item.imageUrl)
                w.endObject()
            }
            w.endArray()
        }
        w.endObject()
    }

    /**
     * full_text is always written; every other content key is present only when it has a value.
     */
    private fun writeContent(fields: Article.Content, w: JsonWriter) {
        w.beginObject()
        w.name("full_text").value(fields.body)
        fields.respondent?.let { respondent ->
            w.name("respondent").value(respondent)
        }
        fields.titleHebrew?.let { hebrew ->
            w.name("title_hebrew").value(hebrew)
        }
        fields.chapter?.let { chapter ->
            w.name("code_chapter").value(chapter)
        }
        // A negative number means absent and is not written, e.g. -1 is skipped while 0 is kept.
        if (fields.numberSaturday >= 0) {
            w.name("number_saturday").value(fields.numberSaturday)
        }
        fields.announcement?.let { announcement ->
            w.name("announcement").value(announcement)
        }
        fields.deck?.let { deck ->
            w.name("deck").value(deck)
        }
        // The legacy marker is written only when true, so its absence reads as false.
        if (fields.legacy) {
            w.name("__legacy").value(true)
        }
        w.endObject()
    }


}
