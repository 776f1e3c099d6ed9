/*
 * A compound LinearLayout widget that shows today's Jewish date, a label for the current Torah
 * articles, a countdown to the next holiday and an optional special-link panel loaded from the
 * server. onFinishInflate binds the child views and fills the date and holiday rows,
 * onAttachedToWindow subscribes to the Torah articles stream and refetches the special link when
 * it is missing or stale, and onDetachedFromWindow unsubscribes and cancels that request. Clicks
 * go to the listener if one is set, otherwise to MainActivity, while the special panel opens its
 * URI directly. The fetched link lives in the companion object, so every instance reads the same
 * cached value.
 */
package com.bririzo.calendar.view

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.article.Article
import com.bririzo.calendar.YearHolidays
import com.bririzo.domain.Titled
import com.bririzo.extension.gone
import com.bririzo.location.UserLocation
import com.bririzo.util.ComplexDateFormatter
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class CalendarInformerView : LinearLayout, View.OnClickListener {

    companion object {
        /**
         * Written from the OkHttp callback thread and read on the main thread; it outlives any
         * single view, so a fresh link fetched by one instance is reused by the others.
         */
        var specialLink: SpecialLink? = null
        /**
         * Thirty minutes, or 1,800,000 ms; a cached link older than this is refetched on the next
         * attach.
         */
        var specialLinkUpdatePeriod = TimeUnit.MINUTES.toMillis(30)
    }

    /**
     * itemIndex comes from indexOfChild, so it is only meaningful when the clicked view is a
     * direct child of this layout.
     */
    interface Listener {
        fun onItemClicked(view: CalendarInformerView, clickedView: View, itemIndex: Int)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var listener: Listener? = null
    lateinit var dateTextView: TextView
    lateinit var chapterTextView: TextView
    /**
     * Filled together with torahArticlesTitles from the same article list, so both lists share the
     * same order and length.
     */
    private var torahArticlesIds: List<Long> = emptyList()
    private var torahArticlesTitles: List<String> = emptyList()
    lateinit var holidayTextView: TextView
    lateinit var holidayImageView: ImageView
    var specialPanelView: ViewGroup? = null
    var specialIconView: ImageView? = null
    var specialTitleView: TextView? = null
    /**
     * Set by updateView; while it is null, a click on the holiday row opens the general holidays
     * screen instead of one holiday's articles.
     */
    private var nextHoliday: YearHolidays.Holiday? = null
    private var articlesSubscription: Subscription? = null
    /**
     * Kept so that onDetachedFromWindow can cancel an in-flight request.
     */
    private var specialCall: Call? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        val dateView = findViewById<ViewGroup>(R.id.date)
        val chapterView = findViewById<ViewGroup>(R.id.chapter)
        val holidayView = findViewById<ViewGroup>(R.id.holiday)
        // The safe cast makes the special panel optional; without it the three special fields stay
        // null and updateSpecialView returns early.
        val specialView = findViewById<View>(R.id.special) as? ViewGroup

        dateView.setOnClickListener(this)
        chapterView.setOnClickListener(this)
        holidayView.setOnClickListener(this)
        specialView?.setOnClickListener(this)

        dateTextView = dateView.findViewById(R.id.title)
        chapterTextView = chapterView.findViewById(R.id.title)
        holidayTextView = holidayView.findViewById(R.id.title)
        holidayImageView = holidayView.findViewById(R.id.icon)
        // A plain, non-bold placeholder until updateTorahArticles replaces it with bold text.
        chapterTextView.setText(R.string.calendar_informer_torah_articles)

        specialPanelView = specialView
        specialIconView = specialView?.findViewById(R.id.icon)
        specialTitleView = specialView?.findViewById(R.id.title)

        // The layout editor preview skips the data lookups.
        if (!isInEditMode) {
            updateView()
        }
    }

    override fun onClick(view: View) {
        // The special panel is handled before the listener, so a listener never receives its
        // clicks.
        if (view.id == R.id.special) {
            val uri = specialLink?.uri
            if (uri != null) {
                // FLAG_ACTIVITY_NEW_TASK allows starting the activity when the view's context is
                // not an Activity.
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        val listener = listener
        if (listener != null) {
            listener.onItemClicked(this, view, indexOfChild(view))
        } else {
            // Without a listener, clicks act only when the hosting context is MainActivity;
            // otherwise they are ignored.
            val mainActivity = context as? MainActivity
            if (mainActivity != null) {
                when (view.id) {
                    R.id.date -> mainActivity.showCalendar()
                    R.id.chapter -> mainActivity.showTorahArticles(torahArticlesIds, torahArticlesTitles)
                    R.id.holiday -> {
                        val nextHoliday = nextHoliday
                        if (nextHoliday != null) {
                            mainActivity.showHolidaysArticles(nextHoliday.id)
                        } else {
                            mainActivity.showHolidays()
                        }
                    }
                }
            }
        }
    }

    fun updateView() {
        val userLocation = UserLocation.fromContext(context)
        val timeZone = userLocation?.timeZone ?: TimeZone.getDefault()

        // The time zone is the user's location zone when known, else the device default, so
        // "today" follows the user's location.
        val calendarToday = Calendar.getInstance(timeZone)
        val jewishCalendarToday = JewishDate(calendarToday)

        val dateText = ComplexDateFormatter(context).formatJewish(jewishCalendarToday).toString()
        dateTextView.text = formatBold(dateText, 0, dateText.length)

        val jewishYear = jewishCalendarToday.jewishYear

        val yearHolidays = YearHolidays.fromContext(jewishYear, context)
        var nextHoliday = yearHolidays.nextHoliday(jewishCalendarToday)
        // The search covers only the rest of the current Jewish year, then falls back to the
        // following year.
        if (nextHoliday == null) {
            // Holiday in the next year
            nextHoliday = yearHolidays.getNextYear().nextHoliday(jewishCalendarToday)
        }
        this.nextHoliday = nextHoliday
        if (nextHoliday != null) {
            val hebrewYear = nextHoliday.year.year
            val hebrewMonth = nextHoliday.startMonth
            val hebrewDay = nextHoliday.startDay

            val holidayJewishCalendar = JewishDate(hebrewYear, hebrewMonth, hebrewDay)
            val calendarFirst = Calendar.getInstance(timeZone)
            val calendarLast = Calendar.getInstance(timeZone)
            // calendarFirst keeps the current time of day, but only the year and day of year are
            // compared below, so the time of day does not affect the count.
            calendarLast.setTime(holidayJewishCalendar.gregorianCalendar.time)

            // Count the days until the holiday, at most 365
            var daysCount: Int = 0
            // Steps one day at a time until both dates fall on the same calendar day. For example,
            // today Dec 30 and a holiday on Jan 2 give 3 steps, and a holiday today gives 0. If
            // the dates never match, the loop stops at 365.
            while (daysCount < 365
                    && ((calendarFirst.get(Calendar.YEAR) != calendarLast.get(Calendar.YEAR))
                    || (calendarFirst.get(Calendar.DAY_OF_YEAR) != calendarLast.get(Calendar.DAY_OF_YEAR)))) {
                calendarFirst.add(Calendar.DAY_OF_YEAR, 1)
                daysCount++
            }

            val holidayName = context.getString(nextHoliday.untilTitleResId)
            // The plural resource chooses the form for daysCount and also inserts the number
            // itself.
            val daysCountWithLabel = context.resources.getQuantityString(R.plurals.days_count, daysCount, daysCount)
            val holidayText = "До " + holidayName + ' ' + daysCountWithLabel
            // The bold range starts at 3 because the fixed prefix before the name is three
            // characters long, and it ends after the holiday name.
            holidayTextView.text = formatBold(holidayText, 3, 3 + holidayName.length)

            // Runs only when a holiday was found; otherwise the previous text and icon stay as
            // they were.
            val iconId = getHolidayIcon(nextHoliday.id)
            holidayImageView.setImageResource(iconId)
        }

        updateSpecialView()
    }

    private fun updateSpecialView() {
        val specialPanelView = specialPanelView ?: return
        val specialIconView = specialIconView ?: return
        val specialTitleView = specialTitleView ?: return
        val specialLink = specialLink

        // The panel is hidden whenever no link has been fetched yet.
        specialPanelView.gone = specialLink == null
        if (specialLink != null) {
            specialTitleView.text = specialLink.title
            // Picasso loads the icon asynchronously into the view.
            mainApp.picasso.load(specialLink.iconUri).into(specialIconView)
        }
    }

    private fun getHolidayIcon(holidayId: String): Int {
        // Unknown ids fall back to a generic holiday icon.
        return when (holidayId) {
            "rosh_ha_shana" -> R.drawable.ic_holiday_mini_rosh_a_shana
            "youm_kipur" -> R.drawable.ic_holiday_mini_yom_kippur
            "succot" -> R.drawable.ic_holiday_mini_sukkot
            "hanuka" -> R.drawable.ic_holiday_mini_chanukah
            "pesah" -> R.drawable.ic_holiday_mini_pesach
            "shavuot" -> R.drawable.ic_holiday_mini_shavuot
            "ninth_of_av" -> R.drawable.ic_holiday_mini_ninth_ava
            "simhat_tora" -> R.drawable.ic_holiday_mini_simchat_torah
            "purim" -> R.drawable.ic_holiday_mini_purim
            "tu_bi_shvat" -> R.drawable.ic_holiday_mini_tu_bi_shevat
            else -> R.drawable.ic_holiday_mini_all
        }
    }

    fun updateTorahArticles(articles: List<Article>) {
        // Stored so that a later click on the chapter row can pass them to
        // MainActivity.showTorahArticles.
        this.torahArticlesIds = articles.map { it.id }
        this.torahArticlesTitles = articles.map { it.title }
        chapterTextView.text = when {
            articles.isEmpty() -> {
                val label = context.getString(R.string.calendar_informer_torah_articles)
                formatBold(label, 0, label.length)
            }
            articles.size == 1 -> {
                val title = articles.first().title
                val text = context.getString(R.string.calendar_informer_week, title)
                // The bold range is the last title.length characters, so it matches the title only
                // when the string resource ends with its placeholder. For example, a 14-character
                // text with an 8-character title bolds positions 6 to 14.
                val start = text.length - title.length
                val stop = text.length
                formatBold(text, start, stop)
            }
            else -> {
                // With several articles, their titles are joined with ", " and bolded as one span.
                val title = articles.map { it.title }.joinToString(", ")
                val label = context.getString(R.string.calendar_informer_week_many, title)
                val start = label.length - title.length
                val stop = label.length
                formatBold(label, start, stop)
            }
        }
    }

    private fun formatBold(text: String, start: Int, stop: Int): CharSequence {
        val boldText = SpannableString(text)
        // An exclusive-exclusive span does not grow when text is inserted at its edges, and
        // start..stop must lie within the text or setSpan throws.
        boldText.setSpan(StyleSpan(Typeface.BOLD), start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return boldText
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (!isInEditMode) {
            // A new subscription is made on every attach and released in onDetachedFromWindow.
            // Updates are delivered on the main thread because they touch views.
            this.articlesSubscription = mainApp.articles.currentTorahArticles
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { updateTorahArticles(it) }
        }

        if (specialPanelView != null) {
            val specialLink = specialLink
            // The link is fetched only if this layout has a special panel and the cached link is
            // missing or older than specialLinkUpdatePeriod.
            if (specialLink == null || System.currentTimeMillis() - specialLink.updated > specialLinkUpdatePeriod) {
                updateSpecialLink()
            }
        }
    }

    private fun updateSpecialLink() {
        // Both values are also captured by makeAbsolute below to resolve relative URLs from the
        // response.
        val host = context.getString(R.string.config_host)
        val scheme = context.getString(R.string.config_scheme)

        val request = Request.Builder()
                .url("$scheme://$host/special-api/special.json")
                .get()
                .build()

        val call = mainApp.session.httpClient.newCall(request)
        specialCall = call
        // enqueue runs asynchronously, and its callbacks arrive on an OkHttp background thread,
        // not the UI thread.
        call.enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A non-success status leaves the cached link unchanged.
                    if (response.isSuccessful) {
                        val responseBody = response.body()?.string()
                        // A missing or malformed body makes the JSONObject constructor throw; the
                        // catch below only logs the error.
                        val json = JSONObject(responseBody)

                        // optString yields an empty string for absent keys instead of throwing.
                        val title = json.optString("name")
                        val uri = makeAbsolute(json.optString("url"))
                        val iconUri = makeAbsolute(json.optString("icon"))

                        specialLink = SpecialLink(title, uri, iconUri, System.currentTimeMillis())

                        // The view is updated through post because this callback is not on the
                        // main thread.
                        post { updateSpecialView() }
                    }
                } catch (e: Exception) {
                    Log.e("CalendarInformerView", "Failed to get Special Link", e)
                } finally {
                    // The response is closed on every path so its connection is released.
                    response.close()
                }
            }

            // Failures, including the cancellation done in onDetachedFromWindow, leave specialLink
            // as it was.
            override fun onFailure(call: Call, e: IOException) {
            }

            private fun makeAbsolute(uri: String): Uri {
                return makeAbsolute(Uri.parse(uri))
            }

            private fun makeAbsolute(uri: Uri): Uri {
                // A URL without a scheme is treated as relative to the configured host and scheme.
                return if (uri.scheme == null) {
                    uri.buildUpon().scheme(scheme).authority(host).build()
                } else {
                    uri
                }
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        articlesSubscription?.unsubscribe()
        // Cancelling makes OkHttp report the call through onFailure, which does nothing. Clearing
        // the field lets the call be collected.
        specialCall?.cancel()
        specialCall = null
    }

    /**
     * updated is the fetch time in epoch milliseconds, compared against specialLinkUpdatePeriod in
     * onAttachedToWindow.
     */
    data class SpecialLink(override val title: CharSequence, val uri: Uri, val iconUri: Uri, val updated: Long) : Titled
}
