/*
 * Tests the options drawer of the main screen. Every menu row must start the right intent, and the
 * user row must sign out after confirmation. The notifications settings page must survive a
 * rotation without a new fragment transaction. Also defines withText and tap: the helpers the
 * settings tests use to find a view by its exact text, click its nearest clickable ancestor and
 * return the next activity Robolectric recorded.
 */
package com.bririzo.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.auth.model.Token
import com.bririzo.find
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The view showing exactly this text under the view, or null. */
fun View.withText(text: String): View? = find { it is TextView && it.text.toString() == text }

/** Taps the row that shows the text (its nearest clickable view) and returns what it started. */
fun Activity.tap(root: View, text: String): Intent? {
    var v: View = root.withText(text) ?: throw AssertionError("no view shows \"$text\"")
    // Labels are often not clickable themselves, so the loop climbs to the enclosing row that
    // holds the listener.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    // Idling the main looper runs work the click posted before the started activity is read. The
    // result is null when the click started nothing, as for the sign-out row.
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(this).nextStartedActivity
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class SettingsScreenTest {

    @Test
    fun optionsDrawerOpensEachPageAndStartsItsIntents() {
        val main = launchMain()
        // Signing in first makes the menu show the token's display name as the user row, which is
        // tapped later.
        main.mainApp.auth.logIn(Token("t", "7", "Давид"))
        main.findViewById<View>(R.id.options).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides as its frames are computed.
        fun drawerSettles(open: Boolean) = idleUntil(what = "the options drawer open: $open") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            drawer.computeScroll()
            drawer.isDrawerOpen(Gravity.END) == open
        }
        drawerSettles(true)
        val menu = main.supportFragmentManager.findFragmentById(R.id.settings_menu)!!.requireView()
        val pages = listOf(R.string.title_settings_location, R.string.title_settings_notifications,
            R.string.title_settings_subscription, R.string.title_settings_editorial, R.string.title_settings_ads,
            R.string.title_settings_support)
        // The page rows must start SettingsActivity with EXTRA_PAGE 1 to 6 in the order listed, so
        // page numbers follow the menu order.
        val intents = pages.map { main.tap(menu, main.getString(it))!! }
        assertEquals(List(6) { SettingsActivity::class.java.name }, intents.map { it.component!!.className })
        assertEquals((1L..6L).toList(), intents.map { it.getLongExtra(SettingsActivity.EXTRA_PAGE, -1) })
        assertEquals("market://details?id=com.bririzo", main.tap(menu, main.getString(R.string.title_settings_rate))!!.dataString)
        // The report row wraps its mailto intent in a chooser, and the subject is the app's
        // error-report title.
        val report = main.tap(menu, main.getString(R.string.title_settings_report))!!
        assertEquals(Intent.ACTION_CHOOSER, report.action)
        assertEquals("mailto:support@news.example?subject=" + main.getString(R.string.email_error_report_title),
            report.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        assertEquals(LicenseListActivity::class.java.name,
            main.tap(menu, main.getString(R.string.activity_licenses_title))!!.component!!.className)
        assertEquals(MainSettingsFragment.PRIVACY_POLICY_URL, main.tap(menu, main.getString(R.string.privacy_policy_title))!!.dataString)
        // Only the host of each social link is checked.
        val social = listOf(R.string.social_vkontakte, R.string.social_facebook, R.string.social_twitter,
            R.string.social_telegram, R.string.social_youtube).map { main.tap(menu, main.getString(it))!!.data!!.host }
        assertEquals(listOf("vk.com", "www.facebook.com", "twitter.com", "t.me", "www.youtube.com"), social)

        // The user row signs out after the dialog's confirmation, closing the drawer.
        assertNull(main.tap(menu, "Давид"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After confirmation the drawer must close, the token must be cleared and the name must be
        // gone from the menu.
        drawerSettles(false)
        assertNull(main.mainApp.auth.token.value)
        assertNull(menu.withText("Давид"))

        // The notifications page keeps its title and fragment over a rotation; choosing it again
        // starts no transaction.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, intents[1]).setup()
        val title = main.getString(R.string.title_settings_notifications)
        // recreate takes the rotation path; the page must keep its title and keep a
        // NotificationsFragment tagged details_2.
        controller.recreate()
        val settings = controller.get()
        assertTrue(settings.texts().contains(title))
        assertTrue(settings.supportFragmentManager.findFragmentByTag("details_2") is NotificationsFragment)
        // Asking for the shown page again must queue nothing, so executePendingTransactions
        // returns false.
        settings.showPage(2)
        assertFalse(settings.supportFragmentManager.executePendingTransactions())
    }
}
