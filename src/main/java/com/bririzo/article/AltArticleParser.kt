/*
 * Reads one article JSON object into an Article, first gathering each known key into a local
 * default and then building the result in one step. Keys whose value is null, and keys it does not
 * know, are consumed and skipped. The section and issue arrays are read by position. When the
 * object lists no images but has an imgsection token, a URL from getLegacyImageUrl becomes the
 * only image, and Content.legacy records that this happened.
 */
package com.bririzo.article

import android.util.JsonReader
import android.util.JsonToken
import com.bririzo.extension.nextRFC3339Date

/**
 * Both constructor arguments go straight to the base parser, and this subclass adds no fields of
 * its own.
 */
class AltArticleParser(listMode: Boolean, legacyImageHost: String) : BaseArticleParser(listMode, legacyImageHost) {
    override fun parse(json: JsonReader): Article {
        // These defaults stay in place for any key that is absent or null: zero ids, empty
        // strings, empty lists and null optionals.
        var id: Long = 0
        var body = ""
        var headline = ""
        var timestamp: Long = 0
        var link: String? = null
        var subheading = ""
        var alert = ""
        var image: MutableList<String> = ArrayList()
        var author: MutableList<String> = ArrayList()
        var legacySectionId: Long = 0
        var legacySectionName: String? = null
        var legacyRespondent: String? = null
        var legacyIdMenu = 0
        var legacyIdParent = 0
        var legacyIdSubParent: Int? = null
        var legacyImageToken: String? = null
        var legacyIssueId: Long = 0
        var legacyIssueName: String? = null
        var type: String? = null
        json.beginObject()
        while (json.hasNext()) {
            val name = json.nextName()
            // The null is consumed so the reader moves past it to the next name, and the field
            // keeps its default.
            if (json.peek() === JsonToken.NULL) {
                json.skipValue()
                continue
            }
            when (name) {
                "number" -> id = json.nextLong()
                "full_text" -> body = json.nextString()
                "title" -> headline = json.nextString()
                "published" -> timestamp = json.nextRFC3339Date(false)
                "url" -> link = json.nextString()
                "deck" -> subheading = json.nextString()
                "announcement" -> alert = json.nextString()
                "image" -> {
                    // Every element must be a string; entries are appended in array order.
                    json.beginArray()
                    while (json.hasNext()) {
                        image.add(json.nextString())
                    }
                    json.endArray()
                }
                "author" -> {
                    json.beginArray()
                    while (json.hasNext()) {
                        author.add(json.nextString())
                    }
                    json.endArray()
                }
                "section" -> {
                    // The section array is positional: index 0 is the id, index 1 the name, and
                    // anything after that is skipped. For example, [12, "Sport", 5] gives id 12
                    // and name Sport.
                    json.beginArray()
                    var i = 0
                    while (json.hasNext()) {
                        when (i) {
                            0 -> legacySectionId = json.nextLong()
                            1 -> legacySectionName = json.nextString()
                            else -> json.skipValue()
                        }
                        i += 1
                    }
                    json.endArray()
                }
                "issue" -> {
                    // Same positional layout as section: the id comes first, then the name.
                    json.beginArray()
                    var i = 0
                    while (json.hasNext()) {
                        when (i) {
                            0 -> legacyIssueId = json.nextLong()
                            1 -> legacyIssueName = json.nextString()
                            else -> json.skipValue()
                        }
                        i += 1
                    }
                    json.endArray()
                }
                "type" -> type = json.nextString()
                "idmenu" -> legacyIdMenu = json.nextInt()
                "idparent" -> legacyIdParent = json.nextInt()
                "idsubparent" -> legacyIdSubParent = json.nextInt()
                "imgsection" -> legacyImageToken = json.nextString()
                "respondent" -> legacyRespondent = json.nextString()
                else -> json.skipValue()
            }
        }
        json.endObject()

        var usedLegacyImage = false
        // A fallback URL is built only when no image entries were read and an imgsection token is
        // present. The flag set here is passed on as Content.legacy.
        if (image.isEmpty() && legacyImageToken != null) {
            val legacyImageUrl = getLegacyImageUrl(
                timestamp,
                legacyIdParent,
                legacyIdSubParent,
                legacyIdMenu,
                legacyImageToken
            )
            image.add(legacyImageUrl)
            usedLegacyImage = true
        }
        // The single published timestamp is passed for all three time arguments.
        return Article(
            id,
            headline,
            link,
            timestamp,
            timestamp,
            timestamp,
            if (legacyIssueId != 0L && legacyIssueName != null) {
                Issue(legacyIssueId, legacyIssueName)
            } else {
                null
            },
            if (legacySectionId != 0L && legacySectionName != null) {
                Section(legacySectionId, legacySectionName)
            } else {
                null
            },
            0,
            author.map { name -> Article.Author(name, null) },
            image.map { url ->
                Article.Rendition(
                    caption = "legacy",
                    type = "image",
                    image = Article.ImageParams(0, 0, url),
                    original = Article.ImageParams(0, 0, url)
                )
            },
            getArticleType(type),
            emptyList(),
            null,
            0,
            Article.Content(
                body = body,
                deck = subheading,
                announcement = alert,
                respondent = legacyRespondent,
                titleHebrew = null,
                chapter = null,
                numberSaturday = 0,
                flash = false,
                legacy = usedLegacyImage
            ),
            null
        )
    }
}
