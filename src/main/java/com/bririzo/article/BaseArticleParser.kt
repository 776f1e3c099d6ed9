/*
 * Builds legacy portal URLs and resolves article types for the JSON article parsers that extend
 * this class. Both URL builders read the year and month from a timestamp and turn numeric section
 * ids into path segments through pathMap, so an id missing from that table yields an empty
 * segment.
 */
package com.bririzo.article

import android.util.Log
import com.bririzo.network.JsonParser
import java.util.Calendar

abstract class BaseArticleParser(val listMode: Boolean, val legacyImageHost: String) : JsonParser<Article> {


    protected fun getLegacyImageUrl(date: Long, idparent: Int, idsubparent: Int?, idmenu: Int, lastPart: String): String {
        // Calendar.getInstance uses the device's default time zone, so a date near a month
        // boundary can fall in a different month on another device.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        val parent = this@BaseArticleParser.pathMap(idparent)
        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so one is added; %02d then pads the month to two digits.
        val month = calendar.get(Calendar.MONTH) + 1
        return if (idsubparent != null)
            String.format("http://$legacyImageHost/%s/%s/%s/%02d/%02d/%s", parent, pathMap(idsubparent), pathMap(idmenu), year, month, lastPart)
        else if (idparent != idmenu)
            String.format("http://$legacyImageHost/%s/%s/%02d/%02d/%s", parent, pathMap(idmenu), year, month, lastPart)
        else
            String.format("http://$legacyImageHost/%s/%02d/%02d/%s", parent, year, month, lastPart)
    }

    protected fun getLegacyCommentsUrl(date: Long, idparent: Int, idsubparent: Int?, idmenu: Int, newsId: String): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        val parent = this@BaseArticleParser.pathMap(idparent)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        return StringBuilder().apply {
            append("http://www.portal.example/").append(parent).append('/')
            if (idsubparent != null)
                append(pathMap(idsubparent)).append('/')
            if (idparent != idmenu)
                append(pathMap(idmenu)).append('/')
            append(String.format("%02d/%02d/news%s.php", year, month, newsId))
        }.toString()
    }

    /**
     * Null and any unrecognised string both fall back to Short, and only the unrecognised case is
     * logged.
     */
    fun getArticleType(rawType: String?): Article.Type =
        when (rawType) {
            "articles_short" -> Article.Type.Short
            "author" -> Article.Type.Author
            "articles_long" -> Article.Type.Long
            "torah" -> Article.Type.Thorah
            "holidays" -> Article.Type.Holidays
            "recipe" -> Article.Type.Recipe
            "column" -> Article.Type.Column
            "poll" -> Article.Type.Poll
            "interview" -> Article.Type.Interview
            null -> Article.Type.Short
            else -> {
                Log.w(this.javaClass.simpleName, "Unknown article type $rawType")
                Article.Type.Short
            }
        }


    /**
     * Maps a numeric id to its URL path segment. Several ids share one segment, and any id not
     * listed gives an empty string.
     */
    protected fun pathMap(id: Int): String = when (id) {
        25 -> "world"
        33 -> "history"
        35 -> "facts"
        36 -> "words"
        37 -> "hatred"
        38 -> "style"
        39 -> "sport"
        41 -> "woman"
        42 -> "science"
        43 -> "theme"
        71 -> "report"
        184 -> "anlysis"
        185 -> "stories"
        57 -> "talmud"
        58 -> "philosophy"
        59 -> "law"
        72 -> "kabbalah"
        73 -> "modern"
        74 -> "astrology"
        75 -> "angels"
        76 -> "other"
        200 -> "columnists"
        46 -> "cis"
        120 -> "dishes"
        28 -> "sport"
        26 -> "cis"
        135 -> "library"
        27 -> "culture"
        66 -> "rubes"
        128 -> "music"
        14 -> "culture"
        53 -> "dishes"
        122 -> "soup"
        121 -> "salad"
        123 -> "fish"
        124 -> "meal"
        125 -> "dessert"
        64 -> "actual"
        67 -> "ourpeople"
        68 -> "names"
        54 -> "tradition"
        136 -> "tradition"
        133 -> "holiday"
        52 -> "holidays"
        62 -> "messiah"
        69 -> "story"
        55 -> "classics"
        186 -> "advices"
        183 -> "crisis"
        199 -> "humor"
        61 -> "practics"
        63 -> "personalities"
        45 -> "world"
        16 -> "art"
        65 -> "outlook"
        15 -> "cinema"
        18 -> "events"
        117 -> "cooking"
        34 -> "israel"
        23 -> "israel"
        22 -> "news"
        else -> ""
    }

}
