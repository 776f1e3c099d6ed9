/*
 * Shows a settings screen with two download links, a price list and a media kit, whose URLs come
 * from the configured scheme and host. On resume it sends an HTTP HEAD request for each URL not
 * yet in the shared filesInfo cache. Each response stores its Content-Type and Content-Length, and
 * the titles are redrawn with a grey "(extension size)" line. Tapping a link logs an analytics
 * event and opens the URL with ACTION_VIEW. A TextView extension below wraps the message text's
 * clickable spans so that taps are logged.
 */
package com.bririzo.settings

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bririzo.R
import com.bririzo.analytics.AppAnalytics
import com.bririzo.app.analytics
import com.bririzo.app.mainApp

import java.io.IOException
import java.text.DecimalFormat
import java.util.HashMap

import kotlin.math.log10
import kotlin.math.pow

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class AdvertisersFragment : Fragment(), View.OnClickListener {

    /**
     * Both URLs are built in onCreate and double as keys into filesInfo.
     */
    private lateinit var mediaKitUrl: String
    private lateinit var priceListUrl: String
    private lateinit var priceListTextView: TextView
    private lateinit var mediaKitTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val host = getString(R.string.config_host)
        priceListUrl = "${getString(R.string.config_scheme)}://$host/pricelist"
        mediaKitUrl = "${getString(R.string.config_scheme)}://$host/mediakit"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_advertisers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val message = view.findViewById<TextView>(R.id.message)
        // Wraps the message's links so that taps log "tap_advertisements_email" with the link
        // text.
        message.logClickableSpans("tap_advertisements_email", analytics)

        val priceList = view.findViewById<View>(R.id.price_list)
        priceList.setOnClickListener(this)

        val mediaKit = view.findViewById<View>(R.id.media_kit)
        mediaKit.setOnClickListener(this)

        priceListTextView = view.findViewById(R.id.price_list_title)
        mediaKitTextView = view.findViewById(R.id.media_kit_title)
    }

    override fun onResume() {
        super.onResume()

        // filesInfo lives in the companion, so it outlives this fragment and only URLs still
        // missing are requested.
        if (!filesInfo.containsKey(priceListUrl)) {
            requestInfo(priceListUrl)
        }
        if (!filesInfo.containsKey(mediaKitUrl)) {
            requestInfo(mediaKitUrl)
        }

        // Draws at once from the cache; titles show without file info until the responses arrive.
        updateView()
    }

    private fun requestInfo(fileUrl: String) {
        // HEAD fetches only the headers, which is enough for the type and size.
        val request = Request.Builder().url(fileUrl).head().build()
        mainApp!!.session.httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing Content-Type becomes "" and a missing Content-Length becomes 0.
                response.use { response ->
                    val mime = response.header("Content-Type") ?: ""
                    val size = response.header("Content-Length")?.toLong() ?: 0L
                    // The callback runs on an OkHttp thread, so the map write and view update are
                    // posted to the main thread. If the view is already gone, the result is
                    // dropped and the URL is requested again on the next resume.
                    view?.post {
                        filesInfo[fileUrl] = Pair(mime, size) // store file info in map
                        updateView()
                    }
                }
            }
        })
    }

    private fun updateView() {
        priceListTextView.text = formatInfo(R.string.price_list, filesInfo[priceListUrl])
        mediaKitTextView.text = formatInfo(R.string.media_kit, filesInfo[mediaKitUrl])
    }

    private fun formatInfo(titleResId: Int, info: Pair<String, Long>?): CharSequence {
        val title = getString(titleResId)

        if (info == null) {
            return title
        }

        // An unknown MIME type gives an empty extension. For example, "application/pdf" with
        // 1536000 bytes yields "(pdf 1.5 MB)".
        val extension = MimeTypeMap
            .getSingleton()
            .getExtensionFromMimeType(info.first) ?: ""
        val fileInfo = "(" + extension +
            " " + readableFileSize(info.second) + ")"
        val result = SpannableString("$title\n$fileInfo")
        val end = result.length
        // The grey span covers only the parenthesised part after the newline, leaving the title in
        // its normal colour.
        val start = end - fileInfo.length

        result.setSpan(
            ForegroundColorSpan(Color.GRAY),
            start,
            end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return result
    }

    private fun readableFileSize(size: Long): String {
        // Zero or negative sizes, including a missing Content-Length, show "0" with no unit.
        if (size <= 0) return "0"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // This is the whole number of base-1024 steps. For example, 1536000 gives 6.186 / 3.010 ≈
        // 2.05, so 2, and 1536000 / 1024² ≈ 1.46 is formatted as "1.5 MB".
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    override fun onClick(v: View) {
        var url: String? = null
        // "ru" is the default and the media kit switches it to "en"; the value is logged only as
        // the "lang" parameter.
        var lang = "ru"
        when (v.id) {
            R.id.price_list -> {
                url = priceListUrl
            }
            R.id.media_kit -> {
                url = mediaKitUrl; lang = "en"
            }
        }

        // Clicks from any other view id leave url null and do nothing.
        if (url != null) {
            val bundle = Bundle()
            bundle.putString("lang", lang)
            analytics?.logEvent("tap_media_kit", bundle)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    companion object {
        fun getFilesInfo() = filesInfo

        private val filesInfo = HashMap<String, Pair<String, Long>>()
    }
}

/**
 * Log events for ClickableSpans in this TextView.
 */
fun TextView.logClickableSpans(event: String, analytics: AppAnalytics?) {
    // Text that is not Spannable is left unchanged.
    val text = text as? Spannable ?: return
    val spans = text.getSpans(0, text.length, ClickableSpan::class.java)
    for (span in spans) {
        val start = text.getSpanStart(span)
        val end = text.getSpanEnd(span)
        val flags = text.getSpanFlags(span)
        // Each span is swapped at the same range and with the same flags for a
        // LogEventClickableSpan, which receives the original span, the event name and the linked
        // text.
        text.removeSpan(span)

        val bundle = Bundle().apply {
            putString("text", text.subSequence(start, end).toString())
        }

        text.setSpan(LogEventClickableSpan(span, event, bundle, analytics), start, end, flags)
    }
}
