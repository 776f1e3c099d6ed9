/*
 * Opens each settings page from the main screen's options menu under Robolectric, then checks its
 * views against the app settings, started intents, scheduled alarms and the local test server.
 * openPage launches the main activity, taps the menu row with the page title and builds a
 * SettingsActivity from the intent that tap started. Network answers are awaited with idleUntil.
 * Started activities and services are read off Robolectric shadows one at a time. Scheduler
 * updates are run by hand, by building the service from the intent that was started.
 */
package com.bririzo.settings

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.idle
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.location.LocationPickerActivity
import com.bririzo.location.UserLocation
import com.bririzo.notification.SchedulerService
import com.bririzo.settings.SettingsService.NotificationTypes
import com.bririzo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/**
 * The tall screen qualifier gives the pages room to lay out their rows, so the rows looked up by
 * text or by child index exist in the view tree.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class SettingsPagesTest {

    /** Starts the app and opens the settings page that the options menu row with this title opens. */
    private fun openPage(title: Int): ActivityController<SettingsActivity> {
        val main = launchMain()
        val menu = main.supportFragmentManager.findFragmentById(R.id.settings_menu)!!.requireView()
        // setup drives the page through create, start and resume, so its views exist before the
        // test reads them.
        return Robolectric.buildActivity(SettingsActivity::class.java, main.tap(menu, main.getString(title))).setup()
    }

    @Test
    fun locationPageSwitchesBetweenDeviceAndManualLocation() {
        val controller = openPage(R.string.title_settings_location)
        val page = controller.get()
        val search = page.findViewById<TextView>(R.id.search_text)
        // With automatic location on by default, the search field shows the searching text and
        // stays disabled.
        assertEquals(page.getString(R.string.searching_location), search.text.toString())
        assertFalse(search.isEnabled)

        // Clicking the switch turns automatic location off, which must enable the field so it can
        // be tapped to open the picker.
        page.findViewById<View>(R.id.auto_location).performClick()
        assertFalse(page.mainApp.settings.autoLocation)
        assertTrue(search.isEnabled)
        // tap finds the view by its current text, so the field's text is read here rather than
        // written out.
        val picker = page.tap(page.window.decorView, search.text.toString())!!
        assertEquals(LocationPickerActivity::class.java.name, picker.component!!.className)

        // The picker stores the chosen city; back on the page it is shown.
        page.mainApp.settings.manualLocation = UserLocation(31.78, 35.22, 0, cityName = "Иерусалим", countryName = "Израиль")
        // Pause then resume makes the page show the stored manual location again, as city and
        // country joined by a comma.
        controller.pause().resume()
        assertEquals("Иерусалим, Израиль", search.text.toString())
    }

    @Test
    fun notificationSwitchesChangeTheSettingsAndRescheduleTheReminders() {
        val page = openPage(R.string.title_settings_notifications).get()
        val app = shadowOf(page.application)
        val alarms = shadowOf(page.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Each toggle must start exactly one ACTION_UPDATE intent on the scheduler service. The
        // service is then built from that intent and run, so its alarms change as they would on a
        // device.
        fun reschedule() {
            val update = app.nextStartedService
            assertEquals(SchedulerService.ACTION_UPDATE, update.action)
            Robolectric.buildService(SchedulerService::class.java, update).create().startCommand(0, 1)
        }
        // Drops services started while opening the page, so the first nextStartedService is the
        // one the first toggle caused.
        app.clearStartedServices()
        page.tap(page.window.decorView, page.getString(R.string.settings_notifications_candles))
        reschedule()
        page.tap(page.window.decorView, page.getString(R.string.settings_notifications_holidays))
        reschedule()
        // Every type starts enabled. After candles and holidays are turned off, only breaking news
        // is left, and with no reminder type left no alarm may be scheduled.
        assertEquals(setOf(NotificationTypes.BREAKING_NEWS), page.mainApp.settings.enabledNotifications)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)

        // Turning holidays back on must schedule an alarm whose pending intent asks the service to
        // show a holiday notification.
        page.tap(page.window.decorView, page.getString(R.string.settings_notifications_holidays))
        reschedule()
        val alarm = shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent
        assertEquals(SchedulerService.ACTION_SHOW_NOTIFICATION, alarm.action)
        assertTrue(alarm.hasExtra(SchedulerService.EXTRA_HOLIDAY))
        val switches = page.findViewById<RecyclerView>(R.id.recycler).let { r ->
            (0 until 3).map { r.getChildAt(it).findViewById<CompoundButton>(R.id.checkable).isChecked }
        }
        // The switches must mirror the settings after these taps: of the first three rows only the
        // second is off.
        assertEquals(listOf(true, false, true), switches)
    }

    @Test
    fun newsletterPostsTheAddressAndShowsWhatIsRefused() {
        val controller = openPage(R.string.title_settings_subscription)
        var page = controller.get()
        // send fills the email field, presses send and waits until the flipper leaves child 1, the
        // child shown while the request runs. The checks below read child 0 as the form and child
        // 2 as the confirmation.
        fun send(address: String): ViewFlipper {
            page.findViewById<TextView>(R.id.email).text = address
            page.findViewById<View>(R.id.send_button).performClick()
            val flipper = page.findViewById<ViewFlipper>(R.id.flipper)
            idleUntil(what = "the answer") { flipper.displayedChild != 1 }
            return flipper
        }
        // An empty address, one with no domain and one containing a space must each keep the form
        // and show the wrong-email toast.
        for (wrong in listOf("", "lea.katz@", "lea katz@mail.example")) {
            assertEquals(0, send(wrong).displayedChild)
            assertEquals(page.getString(R.string.settings_subscribe_wrong_email), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(2, send("lea.katz@mail.example").displayedChild)
        assertEquals("lea.katz@mail.example", page.findViewById<TextView>(R.id.subscribed_email).text.toString())
        // The test server's state must now hold the quoted address, which shows it was posted and
        // not only displayed.
        assertTrue(URL("http://localhost:8765/_stub/state").readText().contains("\"lea.katz@mail.example\""))

        // The same address again: the server refuses it and its message is shown.
        val again = Robolectric.buildActivity(SettingsActivity::class.java, page.intent).setup()
        page = again.get()
        assertEquals(0, send("lea.katz@mail.example").displayedChild)
        // The toast must start with error_body filled with the server's message; whatever follows
        // is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
            page.getString(R.string.error_body, "Этот адрес уже подписан на рассылку")))

        // Turned before the refusal arrives: the turned page keeps its form and the app goes on,
        // where Android would end it for an exception left on its main thread.
        val thread = Thread.currentThread()
        // Swaps the thread's handler to collect exceptions that would otherwise end the run, and
        // restores it before the asserts.
        val handler = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        page.findViewById<TextView>(R.id.email).text = "lea.katz@mail.example"
        page.findViewById<View>(R.id.send_button).performClick()
        // Recreates the page while the request is still in flight. The sleep and idle then let the
        // refusal arrive and reach the main thread after the old page is gone.
        again.recreate()
        Thread.sleep(1000)
        idle()
        thread.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        // The recreated page must still show the form, child 0.
        assertEquals(0, again.get().findViewById<ViewFlipper>(R.id.flipper).displayedChild)
    }

    @Test
    fun editorialRowsWriteToTheirAddresses() {
        val page = openPage(R.string.title_settings_editorial).get()
        val contacts = page.findViewById<android.view.ViewGroup>(R.id.contacts)
        // Clicks each contact row in layout order and collects the mailto data of the intent it
        // started, so both order and count are checked.
        val mails = (0 until contacts.childCount).map {
            contacts.getChildAt(it).performClick()
            shadowOf(page).nextStartedActivity.dataString
        }
        assertEquals(listOf("editorial", "ad", "projects", "partner", "donate").map { "mailto:$it@news.example" }, mails)
    }

    @Test
    fun advertisersPageShowsTheFilesTypeAndSizeAndOpensThem() {
        val page = openPage(R.string.title_settings_ads).get()
        val titles = listOf(R.id.price_list_title, R.id.media_kit_title).map { page.findViewById<TextView>(it) }
        // The titles gain a parenthesised type and size once the HEAD requests return. The test
        // then makes the same HEAD requests itself, so the expected sizes follow the server's
        // content length.
        idleUntil(what = "the HEAD answers") { titles.all { it.text.contains("(") } }
        val sizes = listOf("pricelist", "mediakit").map {
            (URL("http://localhost:8765/$it").openConnection() as HttpURLConnection).run { requestMethod = "HEAD"; contentLength }
        }
        // Each title must read: label, newline, then "(pdf N B)", with N in bytes.
        assertEquals(listOf(page.getString(R.string.price_list) + "\n(pdf ${sizes[0]} B)",
            page.getString(R.string.media_kit) + "\n(pdf ${sizes[1]} B)"), titles.map { it.text.toString() })
        page.findViewById<View>(R.id.price_list).performClick()
        assertEquals("http://localhost:8765/pricelist", shadowOf(page).nextStartedActivity.dataString)
        page.findViewById<View>(R.id.media_kit).performClick()
        assertEquals("http://localhost:8765/mediakit", shadowOf(page).nextStartedActivity.dataString)
    }

    @Test
    fun donatePageListsTheThanksAndOpensTheDonateLinks() {
        val page = openPage(R.string.title_settings_support).get()
        // texts lists the recycler's strings in order. Entries 2 to 13 hold two category headers,
        // each followed by names in Cyrillic and then in Latin letters.
        val texts = page.findViewById<RecyclerView>(R.id.recycler).texts()
        assertEquals(listOf("Благодарим за особую поддержку", "семья Левиных", "The Levin family", "Анна Коган", "Anna Kogan",
            "Благодарим за помощь", "Давид Шапиро", "David Shapiro", "рав Моше Рабинович", "Rabbi Moshe Rabinovich",
            "Мария Гольдберг", "Maria Goldberg"), texts.subList(2, 14))
        // Only the later categories' headers have a divider above them.
        val dividers = listOf("Благодарим за особую поддержку", "Благодарим за помощь").map {
            (page.window.decorView.withText(it)!!.parent as View).findViewById<View>(R.id.divider).visibility
        }
        assertEquals(listOf(View.GONE, View.VISIBLE), dividers)
        page.findViewById<View>(R.id.donate_yandex).performClick()
        assertEquals("https://money.yandex.ru/to/YANDEX_WALLET_ID", shadowOf(page).nextStartedActivity.dataString)
        page.findViewById<View>(R.id.donate_paypal).performClick()
        // Only the prefix of this link is checked.
        assertTrue(shadowOf(page).nextStartedActivity.dataString!!.startsWith("https://www.paypal.com/"))
    }

    @Test
    fun licencesListOpensEachTextFromTheAssets() {
        val main = launchMain()
        val menu = main.supportFragmentManager.findFragmentById(R.id.settings_menu)!!.requireView()
        // The licence list opens from the same menu, but as its own activity rather than a
        // settings page.
        val list = Robolectric.buildActivity(LicenseListActivity::class.java,
            main.tap(menu, main.getString(R.string.activity_licenses_title))).setup().get()
        val titles = list.findViewById<RecyclerView>(R.id.recycler).texts()
        // Ten titles are expected. Each is tapped, and the WebView's last loaded URL must name a
        // non-blank file in the app's assets.
        assertEquals(10, titles.size)
        for (title in titles) {
            val licence = Robolectric.buildActivity(LicenseActivity::class.java, list.tap(list.window.decorView, title)).setup().get()
            val url = shadowOf(licence.findViewById<android.webkit.WebView>(R.id.web_view)).lastLoadedUrl
            // Stripping the asset URL prefix leaves the path relative to the assets folder, which
            // is what assets.open takes.
            val asset = url.removePrefix("file:///android_asset/")
            assertTrue(list.assets.open(asset).reader().readText().isNotBlank())
        }
    }
}
