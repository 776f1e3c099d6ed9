/*
 * Builds one self-contained HTML page for an article from its data, the reader's layout settings
 * and share counters. build() asks buildCSS() for the stylesheet and buildBody() for the markup,
 * then wraps both in a head that loads the slick carousel styles and two script helpers.
 * buildBody() decides the layout from the article type and the wideMode and gridMode flags, and
 * passes one shared StringBuilder to section helpers that append to it. wideMode and gridMode
 * shape both the CSS and the markup, and wideMode wins when both are set. Elements with ids like
 * share_counter_<type> let the page's setCounter() update counts after loading.
 */
package com.bririzo.article

import android.content.Context
import android.text.format.DateFormat
import com.bririzo.R
import com.bririzo.article.view.ArticleView
import org.jsoup.Jsoup

/**
 * All inputs are read-only properties, so every build() call gives the same result for the same
 * arguments; mostRead, counters and the display metrics are read only while building.
 */
class ArticleHtmlBuilder(val context: Context,
        val article: Article,
        val mostRead: List<Article>,
        val counters: Map<String, Int>,
        val contentFontScale: Float,
        val wideMode: Boolean,
        val gridMode: Boolean,
        val baseUrl: String)
{

    /**
     * Rules are appended as one string, so a later rule with the same selector overrides an
     * earlier one, which is how the layout branches below adjust the base blockquote margin.
     */
    private fun buildCSS(): String {
        return with(StringBuilder()) {
            append("""
        @font-face {
            font-family: 'OpenSans';
            font-weight: normal;
            font-style: normal;

            src: url('${getAssetPath()}/fonts/OpenSans-Regular.ttf');
        }

        @font-face {
            font-family: 'Geometria';
            font-weight: bold;
            font-style: normal;

            src: url('${getAssetPath()}/fonts/Geometria-Bold.otf');
        }
        """)

            append("html, body { padding: 0; margin: 0; }")
            append("h1 { font-size: 2.0em; margin: 16px 0 0 0; font-family: Geometria; font-weight: bold;}")
            append("img { display: block; }")
            append("""blockquote {
            display: block;
            background-color: #fcf8e4;
            padding: 1em;
            font-size: 1.1em;
            text-align: center;
            font-weight: 700;}""")

            // wideMode is tested before gridMode, so when both are true the wide layout (540px
            // column, 16px base) wins. Only the narrow branch defines .__top_divider, so the
            // section dividers draw a line only on phone layouts. Its blockquote margin of -16px
            // cancels the container's 16px side padding so quotes reach the screen edges.
            val baseFontSize = when {
                wideMode -> {
                    append(".__container { max-width: 540px; margin: 0 auto; }")
                    append("blockquote { margin: 0px; }")
                    append(".__interview_header { font-size: 1.5em; }")
                    16
                }
                gridMode -> {
                    append(".__container { max-width: 690px; margin: 0 auto; }")
                    append("blockquote { margin: 0px; }")
                    append(".__interview_header { font-size: 1.5em; }")
                    18
                }
                else -> {
                    append(".__container { padding: 0px 16px 0px 16px; }")
                    append("blockquote { margin: 0 -16px; }")
                    append(".__top_divider { border-top: solid 1px #d6d6d6; }")
                    16
                }
            }
            // Most sizes below are in em and scale from this base. For example, h1 at 2.0em is
            // 32px with a 16px base and 36px in grid mode's 18px base.
            append("body { font-size: ${baseFontSize}px; font-family: OpenSans, 'Arial', sans-serif; line-height: 1.5;}")

            append("a { color: #2791BB; }")
            append(".__fit_bgimage { background-size: cover; background-repeat: no-repeat; background-position: center center; }")
            // contentFontScale multiplies the text size of every __content block; a value of 1.2
            // gives 1.2em, which is 19.2px on a 16px base. setContentFontSize() in the page can
            // later override it with an inline size.
            append(".__content { font-size: ${contentFontScale}em; color: #3d3c3d; }")
            append(".__header_image, img { width: 100%; padding: 0; margin: 16px 0 16px 0; }")
            append(".__announcement { font-family: Geometria; font-size: 1.3em; line-height: 1.35; font-weight: bold; color: #000000; }")

            // header art elements
            append(".__header_date { font-size: 0.9em; color: gray; }")
            append(".__interview_header { position: relative; }")
            append(".__interview_header img { padding: 0; margin: 0; }")

            append(""".__interview_header_overlay { position: absolute; bottom: 0px; left: 0px; right: 0px; text-align: center; color: white; text-shadow: 2px 2px 4px #000000; padding: 1.4em; line-height: 1;}""")
            append(".__interview_header_overlay .__name { font-size: 0.9em; font-family: Geometria; font-weight: bold; }")
            append(".__interview_header_overlay .__title { font-size: 1.5em; font-family: Geometria; font-weight: bold; margin: 0.3em 0; }")
            append(".__interview_header_overlay .__date { font-size: 0.9em; }")

            // slideshow elements
            append(".__slideshow { position: relative; }")
            append(".__slideshow_overlay { text-align: center; position: absolute; bottom: 0px; left: 0px; right: 0px; top: 0px; background-color: rgba(0, 0, 0, 0.75); }")
            append(".__slideshow_overlay h2 { font-size: 1.3em; color: white; margin: 1em 0 0 0;}")
            append(".__slideshow_icon { height: 6em; background-image: url(file:///android_asset/images/slideshow_eye_icon.png); background-size: contain; background-position:center; background-repeat: no-repeat;}")

            // author flow elements
            append(""".__author { display: block; color: black; text-decoration: none; font-weight: bold; font-size: 1.1em;}""")
            append(""".__userpic { display: inline-block; height: 48px; width: 48px; border-radius: 50%; margin: 16px 16px 16px 0px; vertical-align: middle; }""")
            append(".__author .__name { display: inline-block; vertical-align: middle; }")

            // tags flow elements
            append(".__tags { padding: 16px 0 16px 0; }")
            append(".__tags h2 { font-size: 1em; padding: 0; margin: 0px 0 8px 0; }")
            append(".__tags ul { list-style-type: none; margin: 0; padding: 0;}")
            append(".__tags li { display: inline-block; font-weight: normal; font-size: 0.8em; border-radius: 100px; border-style: solid; border-color: red; border-width: 1px; margin: 4px; padding: 4px 16px 4px 16px; text-transform: uppercase;}")

            // share row flow elements
            append(".__share_counters { text-align: center; padding: 16px 0 0 0; }")
            append(".__share_item { color: black; text-decoration: none; display: inline-block; margin: 16px;}")
            append(".__share_icon { width: 72px; height: 72px; border: 1px solid blue; margin: 0 0 8px 0; }")
            append(".__share_item .__counter { font-size: 0.8em; padding: 8px; }")

            // comments section
            append(""".__comments { display: block; line-height: 56px; color: black; text-decoration: none; font-family: Geometria; font-weight: bold; font-size: 1.1em;}""")
            append(""".__comments_count{ color: #888888; }""")

            // smaller most read header on narrow screens
            val displayMetrics = context.resources.displayMetrics
            // The screen width is converted to density-independent units and truncated. 640px at
            // density 2.0 gives 320 and gets the smaller heading; 720px at 2.0 gives 360 and does
            // not. The later most-read rules set no font-size for this h2, so this size is kept.
            if ((displayMetrics.widthPixels / displayMetrics.density).toInt() <= 340)
                append(".__most_read_header h2 { font-size: 1.2em; }")

            // most read section
            append("""
        .__most_read { background-color: #fcf8e4; }
        .__most_read_header { }
        .__most_read_header h2 {
            display: inline-block;
            font-family: Geometria;
            font-weight: bold;
            line-height: 48px;
            height: 48px;
            margin: 16px 8px 0 16px;
        }
        .__most_read_arrow {
            float: right;
            width: 48px;
            height: 48px;
            margin: 16px 16px 0px 0px;
         }
        .__most_read_header .__arrow_left {
            background: url(${getAssetPath()}/images/btn_left.png) center no-repeat;
            background-size: contain;
         }
        .__most_read_header .__arrow_right {
            background: url(${getAssetPath()}/images/btn_right.png) center no-repeat;
            background-size: contain;
        }

        .__most_read_content { clear: both; }

        .__most_read_card {
            position: relative;
            background: #fff;
            border-radius: 2px;
            margin: 16px;
            height: 400px;
            box-shadow: 0 3px 6px rgba(0,0,0,0.16), 0 3px 6px rgba(0,0,0,0.23);
            overflow: hidden;
        }
        .__most_read_photo { height: 200px; }
        .__most_read_category {
            color: #FA5D5D;
            margin: 16px 16px 8px 16px;
            text-transform: uppercase;
            font-size: 12px;
        }
        .__most_read_title {
            margin: 8px 16px;
            font-size: 18px;
            font-family: Geometria;
            font-weight: bold;
        }
        .__most_read_announcement { margin: 8px 16px 16px 16px; font-size: 14px; text-overflow: ellipsis; }

        .__most_read_announcement:after {
            height: 50px;
            left: 0;
            bottom: 0;
            content: '';
            position: absolute;
            width: 100%;
            background: -webkit-linear-gradient(top,rgba(255,255,255,0) 0,rgba(255,255,255,.6) 60%,#fff 100%);
            background: linear-gradient(to bottom,rgba(255,255,255,0) 0,rgba(255,255,255,.6) 60%,#fff 100%);
        }
        """)

            // The with() block returns this string as the stylesheet.
            toString()
        }
    }

    /**
     * Emits the page body in a fixed order: header, deck, body text, slideshows, authors, share
     * row, tags, comments, most read, then the carousel scripts.
     */
    private fun buildBody(): String {
        return with(StringBuilder()) {
            val isColumn = article.type == Article.Type.Column
            val isInterview = article.type == Article.Type.Interview
            // A null issue makes isPress false.
            val isPress = article.issue?.id == Issue.NEWS_ID

            // The pattern gives a day.month.four-digit-year string, used in both the overlay and
            // the plain header.
            val publishedStr = DateFormat.format("dd.MM.yyyy", article.published)

            // Wide and grid layouts prefer the web article image and phones prefer the mobile
            // image. The remaining tags serve as further fallbacks.
            val renditionTags = if (wideMode || gridMode) {
                arrayOf("web_article_default", "mobile_article_image", "web_card_2x_default", "web_card_1x_default", "legacy")
            } else {
                arrayOf("mobile_article_image", "web_article_default", "web_card_2x_default", "web_card_1x_default", "legacy")
            }
            // If no tagged rendition is found, the article's first rendition is used; with no
            // renditions at all the header image is null.
            val renditionData = article.findAnyRendition(*renditionTags) ?: article.renditions.firstOrNull()

            // Only a rendition captioned "legacy" in a wide or grid layout is wrapped in
            // __container, so its width is capped at the column's max-width instead of the full
            // page.
            val isWideImage = renditionData?.caption == "legacy" && (gridMode || wideMode)

            var headerImage: String? = renditionData?.let {
                val html = "<img src=\"${it.image.url}\" class=\"__header_image\"></img>"
                if (isWideImage) "<div class=\"__container\">$html</div>" else html
            }
            // Interviews and columns with an image put text over the picture. A column shows its
            // first author's name, and tapping it calls app.author with that author's section id,
            // or -1 when none is known. An interview shows the respondent, title and date.
            if ((isInterview || isColumn) && headerImage != null) {
                val cn = if (isWideImage) "__interview_header __container" else "__interview_header"
                append("""<div class="$cn">$headerImage<div class="__interview_header_overlay">""")
                if (isColumn) {
                    val author = article.authors.firstOrNull()
                    val authorTitle = author?.name ?: ""
                    val authorId = author?.article?.section?.id ?: -1L
                    append("""<div class="__title" style="font-size:1.6em" onClick="app.author('$authorId');">${escapeHtml(authorTitle)}</div>""")
                } else {
                    val desc = article.content.respondent ?: ""
                    append("""<div class="__name">${escapeHtml(desc)}</div>""")
                    append("""<div class="__title">${escapeHtml(article.title)}</div>""")
                    append("""<div class="__date">$publishedStr</div>""")

                }
                append("</div></div>")
            }

            // Columns get this plain title as well as their overlay. Interviews rely on the
            // overlay alone, so an interview with no rendition renders no title or date.
            if (!isInterview) {
                append("""<div class="__container __header"><h1>${escapeHtml(article.title)}</h1><span class="__header_date">$publishedStr</span></div>""")
            }

            // For other types the image goes below the title. For interviews and columns it was
            // either used in the overlay or, with no image, there is nothing to add.
            if (!isInterview && !isColumn && headerImage != null)
                append(headerImage)

            // The deck is inserted without escaping, so any markup it holds is rendered as HTML.
            val deck = article.content.deck
            if (deck != null) {
                append("""<div class="__container __content __announcement">$deck</div>""")
            }

            if (isPress)
                append("<p>")
            // The body is rewritten by processRawHtml() before insertion, which drops or rebases
            // its images.
            append("""<div class="__container __content">${processRawHtml(article.content.body)}</div>""")
            if (isPress)
                append("</p>")

            // slideshows
            article.slideshows?.forEach { buildSlideShow(this, it) }

            // authors
            if (article.authors.isNotEmpty() && !listOf(Article.Type.Thorah, Article.Type.Author, Article.Type.Column).contains(article.type)) {
                buildAuthors(this)
            }

            // The share row is always present, even when counters is empty; counts then show
            // blank.
            buildShareRow(this)

            // tags
            if (article.keywords.isNotEmpty())
                buildTags(this)


            // comments section
            if (!article.commentsUrl.isNullOrBlank())
                buildComments(this)

            // buildMostRead() returns its own string instead of appending to this builder.
            if (mostRead.isNotEmpty())
                append(buildMostRead(mostRead))

            // The carousel scripts always come last, so the most-read markup already exists above
            // them. The ready handler waits for the whole document either way.
            buildSlick(this)

            toString()
        }
    }

    /**
     * Loads jQuery, jQuery Migrate and slick from the app assets, then turns .__most_read_content
     * into a looping carousel with dots. It shows three cards at once in grid mode and one
     * otherwise. ${'$'} writes a literal dollar sign, because a bare $ starts a Kotlin template.
     */
    private fun buildSlick(html: StringBuilder) {
        val slidesToShow = if (gridMode) 3 else 1
        html.append("""
        <script type="text/javascript" src="${getAssetPath()}/html/jquery-1.11.0.min.js"></script>
        <script type="text/javascript" src="${getAssetPath()}/html/jquery-migrate-1.2.1.min.js"></script>
        <script type="text/javascript" src="${getAssetPath()}/html/slick.js"></script>

        <script type="text/javascript">
        ${'$'}(document).ready(function(){
            ${'$'}('.__most_read_content').slick({
                dots: true,
                infinite: true,
                arrows: false,
                speed: 300,
                slidesToShow: $slidesToShow,
            });
        });
        </script>
        """)
    }

    /**
     * The count comes from counters["fb_comments"] and defaults to 0. Its span id matches
     * setCounter('fb_comments', n), so the page can refresh it. The parentheses sit in separate
     * spans so that only the number is replaced.
     */
    private fun buildComments(html: StringBuilder) {
        val commentsCount = counters["fb_comments"] ?: 0
        html.append("""<div class="__container __top_divider">""")
        html.append("""<a class="__comments" href="#comments" onClick="app.comments();">""")
        html.append("""Комментарии <span class="__comments_count">(</span><span id="share_counter_fb_comments" class="__comments_count">$commentsCount</span><span class="__comments_count">)</span></a>""")
        html.append("""</div>""")
    }

    /**
     * Tapping passes the slideshow id to app.slideshow. The full-height inline-block spacer
     * vertically centres the icon and caption over the cover image.
     */
    private fun buildSlideShow(html: StringBuilder, ss: Article.Slideshow) {
        // A slideshow without items has nothing to show and is left out.
        val imageUrl = ss.items.firstOrNull()?.imageUrl ?: return
        html.append("""<div class="__container">""")
        html.append("""<a href="#gallery" onClick="app.slideshow('${ss.id}');">""")
        html.append("""<div class="__slideshow">""")
        html.append("""<img src="$imageUrl"/>""")
        html.append("""<div class="__slideshow_overlay">""")
        html.append("""<span style="display: inline-block; height: 100%; vertical-align: middle;"></span>""")
        html.append("""<div style="display: inline-block;vertical-align: middle; width: 90%;"><div class="__slideshow_icon"></div>""")
        html.append("""<h2>Смотреть галерею</h2>""")
        html.append("</div></div></div></a></div>")
    }

    /**
     * Share buttons always appear in the order fb, vk, tw.
     */
    private fun buildShareRow(html: StringBuilder) {
        html.append("""<div class="__container __top_divider"><div class="__share_counters">""")
        for (id in listOf("fb", "vk", "tw"))
            buildShareItem(id, html)
        html.append("</div></div>")
    }

    /**
     * A missing counter becomes -1 and then an empty label, while a stored 0 is shown as "0". For
     * example, counters["vk"] = 12 shows "12", and no "vk" entry shows nothing until setCounter
     * fills the span.
     */
    private fun buildShareItem(type: String, html: StringBuilder) {
        val backColor = when (type) {
            "fb" -> "#496ea4"
            "vk" -> "#768faf"
            "tw" -> "#6aaddc"
            else -> "black"
        }
        val counter = counters[type] ?: -1
        val counterTitle = if (counter >= 0) counter.toString() else ""
        val iconURL = "file:///android_asset/images/share_icon_$type.png"

        val style = "border-color: $backColor; background-image: url($iconURL); background-repeat: no-repeat;" +
                "background-position: center; background-size: 32px;"
        val url = "#share_$type"
        html.append("""<a class="__share_item" href="$url" onClick="app.share('$type');"><div class="__share_icon" style="$style"></div>
        <span id="share_counter_$type" class="__counter">$counterTitle</span></a>""")
    }

    /**
     * Each keyword sits in a single-quoted JS string inside a double-quoted attribute, so it is
     * JS-escaped first and HTML-escaped second. The browser undoes these in reverse order. For
     * example, O'Neil becomes O\'Neil, then O\&#39;Neil. The attribute decodes back to O\'Neil,
     * and the script receives O'Neil.
     */
    private fun buildTags(html: StringBuilder) {
        val items = article.keywords.map { "<li onClick=\"app.onTagClick('${escapeHtml(escapeJsString(it))}')\">${escapeHtml(it)}</li>" }.joinToString("")
        html.append("""<div class="__container __top_divider"><div class="__tags"><h2>Тэги:</h2><ul>$items</ul></div></div>""")
    }

    /**
     * An author with no linked article gets a plain, non-clickable name. Otherwise the author gets
     * a round photo and a link that calls app.author with the section id, or -1 if the article has
     * no section. return@forEach only moves on to the next author.
     */
    private fun buildAuthors(html: StringBuilder) {
        article.authors.forEach {
            val authorArticle = it.article
            if (authorArticle == null) {
                html.append("""<div class="__container">
                <span class="__author" style="margin: 16px 0px 16px 0px;">
                <span class="__name">${escapeHtml(it.name)}</span>
                </span>
                </div>""")
                return@forEach
            }

            // The photo URL is built from the configured host, the fixed tpl=40 parameter and the
            // author's article id.
            val host = context.getString(R.string.config_host)
            val sectionId = authorArticle.section?.id ?: -1L
            val userpicUrl = "http://$host?tpl=40&author=" + authorArticle.id
            val style = "background-image: url($userpicUrl);"

            html.append("""<div class="__container">
                <a class="__author" href="#author" onClick="app.author('$sectionId');">
                <span class="__userpic __fit_bgimage" style="$style"> </span>
                <span class="__name">${escapeHtml(it.name)}</span>
                </a>
                </div>""")
        }
    }

    /**
     * In wide mode the header and cards also get __container so they stay within the 540px column;
     * grid mode leaves them full width. Both float:right arrows are appended right first, so the
     * right arrow ends up outermost and the left arrow sits beside it.
     */
    private fun buildMostRead(mostRead: List<Article>): String {
        val (headerDivClass, contentDivClass) = if (wideMode) {
            Pair("__most_read_header __container", "__most_read_content __container")
        } else {
            Pair("__most_read_header", "__most_read_content")
        }
        return with(StringBuilder()) {
            append("""<div class="__most_read">""")

            append("""<div class="$headerDivClass">""")
            append("""<h2>Самое читаемое</h2>""")
            append("""<span class="__most_read_arrow __arrow_right" onClick="${'$'}('.__most_read_content').slick('slickNext');"></span>""")
            append("""<span class="__most_read_arrow __arrow_left" onClick="${'$'}('.__most_read_content').slick('slickPrev');"></span>""")
            append("</div>")

            append("""<div class="$contentDivClass">""")
            for (item in mostRead)
                buildMostReadItem(this, item)
            append("</div>")

            append("</div>")

            toString()
        }
    }

    /**
     * The parameter article shadows the class property, so inside this function article means the
     * most-read item, not the page's article. The title and section are escaped, but the
     * announcement is inserted as markup.
     */
    private fun buildMostReadItem(builder: StringBuilder, article: Article) {
        val renditionStyle = "background: url('${ArticleView.obtainOptimalRendition(context, article)}') center no-repeat; background-size: cover;"
        builder.append("""<div class="__most_read_card" onClick="app.mostReadClick('${article.id}');">""")
        builder.append("""<div class="__most_read_photo" style="$renditionStyle"></div>""")
        if (article.section != null)
            builder.append("""<div class="__most_read_category">${escapeHtml(article.section.title)}</div>""")
        builder.append("""<div class="__most_read_title">${escapeHtml(article.title)}</div>""")
        builder.append("""<div class="__most_read_announcement">${article.content.announcement}</div>""")
        builder.append("</div>")
    }

    /**
     * Jsoup.parse wraps the fragment in its own html, head and body elements, and toString()
     * writes out that whole document. If isNeedToRemoveFirstImage() is true the first img is
     * removed; every other image gets baseUrl prefixed to its src, for example "/a.jpg" becomes
     * baseUrl + "/a.jpg", whether or not the src was already absolute. Its inline style is also
     * cleared, so the stylesheet's full-width img rule applies.
     */
    private fun processRawHtml(body: String): String {
        val document = Jsoup.parse(body)
        for ((idx, image) in document.select("img").withIndex()) {
            if (idx == 0 && isNeedToRemoveFirstImage())
                image.remove()
            else {
                val fullUrl = baseUrl + image.attr("src")
                image.attr("src", fullUrl)
                image.attr("style", "")
            }
        }
        return document.toString()
    }

    /**
     * & is replaced first so the entities added later are not escaped again; null becomes an empty
     * string.
     */
    private fun escapeHtml(text: String?): String {
        return (text ?: "").replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
    }

    /**
     * Backslashes are doubled first so the ones added by later replacements stay single. U+2028
     * and U+2029 are escaped because they end a line inside older JavaScript string literals.
     */
    private fun escapeJsString(text: String): String {
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
    }

    /**
     * True when the article is marked legacy, or when its only rendition is captioned "legacy".
     */
    private fun isNeedToRemoveFirstImage(): Boolean {
        val renditions = article.renditions
        return (article.legacy || (renditions.size == 1 && renditions.first().caption == "legacy"))
    }

    /**
     * The head links the slick styles and defines two helpers. setCounter(type, value) replaces
     * the contents of share_counter_<type>. setContentFontSize(size) sets an inline font size on
     * every __content element, which overrides the contentFontScale rule.
     */
    fun build(): String {
        val css = buildCSS()
        val body = buildBody()

        return """
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, user-scalable=no" />
    <link rel="stylesheet" type="text/css" href="${getAssetPath()}/html/slick.css"/>
    <link rel="stylesheet" type="text/css" href="${getAssetPath()}/html/slick-theme.css"/>
    <style>$css</style>
    <script>
function setCounter(type, value) {
    document.getElementById("share_counter_" + type).innerHTML = value;
}

function setContentFontSize(size) {
    var elements = document.getElementsByClassName('__content');
    for(i=0; i<elements.length; i++) {
        elements[i].style.fontSize = size;
    }
}
</script>
</head>
<body>$body</body>
</html>
"""
    }

    /**
     * Base for fonts, scripts and arrow images. The slideshow and share icon URLs write the same
     * prefix out directly, so they do not follow a change here.
     */
    fun getAssetPath(): String {
        return "file:///android_asset"
    }

}
