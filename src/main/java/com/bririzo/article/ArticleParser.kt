/*
 * Turns one article JSON object, read through a streaming JsonReader, into an Article. parse walks
 * the top-level keys and hands nested values to the issue and section parsers and to the
 * slideshow, content, author and rendition readers below. Each reader below consumes exactly one
 * value, so the stream stays at the next key. Unmatched string fields under "fields" go into a
 * map, and after the loop parse uses that map for a fallback legacy image and for the comments
 * page URL. In list mode, slideshows, full text and biography are skipped.
 */
package com.bririzo.article

import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import com.bririzo.article.Article.Author
import com.bririzo.article.Article.Content
import com.bririzo.article.Article.ImageParams
import com.bririzo.article.Article.Rendition
import com.bririzo.article.Article.Slideshow
import com.bririzo.article.Article.SlideshowImage
import com.bririzo.extension.nextRFC3339Date
import java.net.URLDecoder

/**
 * Holds one IssueParser and one SectionParser, which are reused on every call. listMode and
 * legacyImageHost are handed to BaseArticleParser.
 */
class ArticleParser(listMode: Boolean, legacyImageHost: String) : BaseArticleParser(listMode, legacyImageHost) {
    private val issueParser = IssueParser()
    private val sectionParser = SectionParser()

    /**
     * Expects the reader at the start of an object and leaves it just past the object's end. Keys
     * not matched below are skipped. Absent scalars keep their defaults (0, an empty title, null),
     * so a missing published stays 0 and the https rewrite below never applies to it.
     */
    override fun parse(json: JsonReader): Article {
        val renditions = mutableListOf<Rendition>()
        val authors = mutableListOf<Author>()
        var updated: Long = 0
        var content: Content? = null
        var created: Long = 0
        var published: Long = 0
        var type: String? = null
        var number: Long = 0
        var issue: Issue? = null
        var section: Section? = null
        var reads: Int = 0
        var url: String? = null
        var slideshows: List<Slideshow>? = null
        var title: String = ""
        var commentCount: Int = 0
        // Filled only by parseContent from the "fields" object. It is read after the loop, so it
        // holds data only when "fields" was present.
        var links: HashMap<String, String> = HashMap()
        var keywords: List<String>? = null

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when (name) {
                "number" -> number = json.nextLong()
                "issue" -> issue = issueParser.parse(json)
                "type" -> type = json.nextString()
                "created" -> created = json.nextRFC3339Date()
                "updated" -> updated = json.nextRFC3339Date()
                "section" -> section = sectionParser.parse(json)
                "reads" -> reads = json.nextInt()
                "published" -> published = json.nextRFC3339Date()
                "renditions" -> {
                    json.beginArray()
                    while (json.hasNext()) renditions += parseRendition(json)
                    json.endArray()
                }
                "fields" -> content = parseContent(json, links)
                "authors" -> {
                    json.beginArray()
                    while (json.hasNext()) authors += parseAuthor(json)
                    json.endArray()
                }
                "url" -> url = json.nextString()
                "title" -> title = json.nextString()
                "comments" -> json.nextString()
                "comments_locked" -> json.nextInt()
                "comments_enabled" -> json.nextInt()
                "comments_count" -> commentCount = json.nextInt()
                "keywords" -> keywords = json.nextString().split(",").map { it.trim() }
                "slideshow" -> {
                    // In list mode slideshows stay null, which keeps list payloads light.
                    if (listMode) {
                        json.skipValue()
                    } else {
                        slideshows = parseSlideshows(json)
                    }
                }
                else -> json.skipValue()
            }
        }
        json.endObject()

        val articleType = getArticleType(type)

        // The legacy image is only a fallback when no rendition was read. toInt throws on a
        // non-numeric id and lands in the catch, so the article then has no image rather than
        // failing. idsubparent may be absent, but the other three are required.
        if (renditions.isEmpty()) {
            try {
                val legacyIdParent = links["idparent"]?.toInt()
                val legacyIdSubparent = links["idsubparent"]?.toInt()
                val legacyIdMenu = links["idmenu"]?.toInt()
                val imgSection = links["imgsection"]
                if (legacyIdParent != null && legacyIdMenu != null && imgSection != null) {
                    val imgUrl = getLegacyImageUrl(published, legacyIdParent, legacyIdSubparent, legacyIdMenu, imgSection)
                    // The one URL serves as both the display image and the original image, with
                    // sizes 0 because none are known.
                    renditions += Rendition("legacy", "image",
                            ImageParams(0, 0, imgUrl),
                            ImageParams(0, 0, imgUrl))
                }
            } catch (e: Throwable) {
                Log.w(javaClass.simpleName, "Failed to get legacy image", e)
            }
        }

        // Without "fields" the article gets an empty body instead of null.
        val cleanedContent = content ?: Content("", null, null, null, null, null)

        var cleanedUrl = url
        if (cleanedUrl != null) {
            cleanedUrl = cleanedUrl.removeSuffix(".htm")
            if (published > 1536001200000L && cleanedUrl.startsWith("http:", true)) {
                // Force https for all modern news
                cleanedUrl = cleanedUrl.replaceRange(0, 4, "https")
            }
        }

        // With a news_id, the comments page always comes from the legacy ids; if those ids are
        // missing or not numbers it is null rather than the article URL.
        val legacyKey = links["news_id"]
        val legacyPage = if (legacyKey != null) {
            val legacyIdParent = links["idparent"]?.toIntOrNull()
            val legacyIdSubparent = links["idsubparent"]?.toIntOrNull()
            val legacyIdMenu = links["idmenu"]?.toIntOrNull()
            // Only idsubparent may be missing here; it is passed on as null.
            if (legacyIdParent != null && legacyIdMenu != null) {
                getLegacyCommentsUrl(published, legacyIdParent, legacyIdSubparent, legacyIdMenu, legacyKey)
            } else null
        } else cleanedUrl

        // keywords falls back to an empty list. slideshows stays null in list mode or when absent.
        return Article(number, title, cleanedUrl, updated, published, created,
                issue, section, reads, authors, renditions, articleType, keywords ?: emptyList(),
                legacyPage, commentCount, cleanedContent, slideshows)
    }

    private fun parseSlideshows(json: JsonReader): List<Slideshow> {
        val slideshows = mutableListOf<Slideshow>()
        json.beginArray()
        while (json.hasNext()) slideshows += parseSlideshow(json)
        json.endArray()
        return slideshows
    }

    /**
     * A missing id gives 0 and a missing title gives an empty string. Images keep the array order
     * of "items".
     */
    private fun parseSlideshow(json: JsonReader): Slideshow {
        var id: Long = 0
        var title: String = ""
        val images = mutableListOf<SlideshowImage>()

        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            when (name) {
                "id" -> id = json.nextLong()
                "title" -> title = json.nextString()
                "items" -> {
                    json.beginArray()
                    while (json.hasNext()) images += parseSlideShowImage(json)
                    json.endArray()
                }
                else -> json.skipValue()
            }
        }
        json.endObject()

        return Slideshow(id, title, images)
    }

    /**
     * Each missing field becomes an empty string, so a SlideshowImage built here holds no nulls.
     */
    private fun parseSlideShowImage(json: JsonReader): SlideshowImage {
        json.beginObject()
        var type: String? = null
        var thumbnailUrl: String? = null
        var linkUrl: String? = null
        var caption: String? = null

        while (json.hasNext()) {
            when (json.nextName()) {
                "link" -> linkUrl = json.nextString()
                "type" -> type = json.nextString()
                "caption" -> caption = json.nextString()
                "thumbnail" -> thumbnailUrl = json.nextString()
                else -> json.skipValue()
            }
        }
        json.endObject()

        return SlideshowImage(thumbnailUrl ?: "", linkUrl ?: "", caption ?: "", type ?: "")
    }

    /**
     * Reads the "fields" object. The body comes from biography or full_text, whichever appears
     * later, and stays empty in list mode. When junk is given, every unmatched field goes into it,
     * and parse later reads the legacy ids and news_id from that map.
     */
    private fun parseContent(json: JsonReader, junk: HashMap<String, String>?): Content {
        json.beginObject()
        var deck: String? = null
        var announcement: String? = null
        var respondent: String? = null
        var ziper = false
        var content = ""
        var title_hebrew: String? = null
        var code_chapter: String? = null
        var number_saturday: Int = 0

        // Set by an explicit __legacy flag or by the presence of idmenu, idparent or news_id.
        // Whichever is read last wins, so a __legacy false that follows idmenu clears it.
        var dirtyLegacy = false

        while (json.hasNext()) {
            var name = json.nextName()
            // Skip fields with null values
            if (json.peek() == JsonToken.NULL) {
                json.skipValue()
                continue
            }
            when (name) {
                "biography" -> {
                    if (listMode) {
                        json.skipValue()
                    } else {
                        content = json.nextString()
                    }
                }
                "__legacy" -> dirtyLegacy = json.nextBoolean()
                "deck" -> deck = json.nextString()
                "ziper" -> {
                    val ziperString = json.nextString()
                    // Any value other than "0" or "false" counts as on, so "1", "yes" and "" all
                    // give true.
                    ziper = !(ziperString == "0" || ziperString == "false")
                }
                "announcement" -> announcement = json.nextString()
                "full_text" -> {
                    if (listMode) {
                        json.skipValue()
                    } else {
                        content = json.nextString()
                    }
                }
                "respondent" -> respondent = json.nextString()
                "title_hebrew" -> title_hebrew = json.nextString()
                "code_chapter" -> code_chapter = json.nextString()
                "number_saturday" -> {
                    try {
                        // A non-numeric value is logged, and number_saturday stays 0.
                        number_saturday = json.nextString().toInt()
                    } catch (e: Exception) {
                        Log.e(javaClass.simpleName, "Failed to parse number_saturday field", e)
                    }
                }
                else -> {
                    if (junk != null) {
                        // Unknown fields are kept for the legacy image and comments lookups
                        when (name) {
                            "idmenu", "idparent", "news_id" -> dirtyLegacy = true
                        }
                        // Read with nextString, so each unmatched field is expected to be a string
                        // or a number. A later duplicate key overwrites the earlier one.
                        junk[name] = json.nextString()
                    } else {
                        json.skipValue()
                    }
                }
            }
        }
        json.endObject()
        return Content(content, deck, announcement, respondent, title_hebrew, code_chapter, number_saturday, ziper, legacy = dirtyLegacy)
    }

    /**
     * name defaults to an empty string and link to null when absent.
     */
    fun parseAuthor(json: JsonReader): Author {
        json.beginObject()
        var name: String = ""
        var link: String? = null

        while (json.hasNext()) {
            val jsonName = json.nextName()
            when (jsonName) {
                "name" -> name = json.nextString()
                "link" -> link = json.nextString()
                else -> json.skipValue()
            }
        }
        json.endObject()

        return Author(name, link)
    }

    /**
     * width and height directly under details go with link into the first ImageParams. Those
     * inside details.original go with src into the second. Absent parts keep 0 or an empty string.
     */
    fun parseRendition(json: JsonReader): Rendition {
        json.beginObject()
        var type: String = ""
        var caption: String = ""
        var link: String = ""
        var width: Int = 0
        var height: Int = 0
        var src: String = ""
        var width2: Int = 0
        var height2: Int = 0

        while (json.hasNext()) {
            when (json.nextName()) {
                "link" -> link = formatImageUrl(json.nextString())
                "type" -> type = json.nextString()
                "caption" -> caption = json.nextString()
                "details" -> {
                    json.beginObject()
                    while (json.hasNext()) {
                        when (json.nextName()) {
                            "width" -> width = json.nextInt()
                            "height" -> height = json.nextInt()
                            "original" -> {
                                json.beginObject()
                                while (json.hasNext()) {
                                    when (json.nextName()) {
                                        "src" -> src = formatImageUrl(json.nextString())
                                        "width" -> width2 = json.nextInt()
                                        "height" -> height2 = json.nextInt()
                                        else -> json.skipValue()
                                    }
                                }
                                json.endObject()
                            }
                            else -> json.skipValue()
                        }
                    }
                    json.endObject()
                }
                else -> json.skipValue()
            }
        }
        json.endObject()
        return Rendition(caption, type, ImageParams(width, height, link), ImageParams(width2, height2, src))
    }

    fun formatImageUrl(input: String): String {
        var result = URLDecoder.decode(input, "UTF-8")
        if (!result.startsWith("http://") && !result.startsWith("https://")) {
            result = "http://" + result
        }
        return result
    }
}
