/*
 * Tests sign-in started from the map. signInSheet opens the home, then the map and a place, and
 * taps the place's bookmark while signed out, so the map fragment adds the dialog fragment tagged
 * "login". One test follows a web-view sign-in whose redirect is handed to the page's client, then
 * checks the stored token, the favourite that the pending bookmark becomes, and sign-out from the
 * settings menu. The other test follows a refused browser sign-in that comes back through the
 * app's intent filter, then a sign-out with the token file already gone. The main activity is
 * paused while LoginActivity runs and resumed after it finishes.
 */
package com.bririzo.auth

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.auth.model.Token
import com.bririzo.find
import com.bririzo.idle
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.map.MapFragment
import com.bririzo.redirectOf
import com.bririzo.runSync
import com.bririzo.tap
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    /**
     * Counts the rows of place_favorites straight from the app's database; use closes the cursor.
     */
    private fun MainActivity.favourites() =
        mainApp.database.readableDatabase.rawQuery("SELECT count(*) FROM place_favorites", null).use { it.moveToFirst(); it.getInt(0) }

    /** The articles home; then, signed out, the bookmark row of a place on the map: the sign-in sheet. */
    private fun signInSheet(): Pair<ActivityController<out android.app.Activity>, LogInDialogFragment> {
        val controller = launchHome()
        val main = controller.get() as MainActivity
        main.showMap()
        // A lambda, because the current fragment and its view are read again on each call.
        val map = { (main.currentFragment as MapFragment).view!! }
        // The places come with the sync the start asked for
        runSync("the places") { map().find { it is TextView && it.text.toString() == "Синагога «Бейт Шалом»" } != null }
        map().tap("Синагога «Бейт Шалом»")
        idleUntil(what = "the place") { map().findViewById<View>(R.id.details_container).texts().contains("Синагога «Бейт Шалом»") }
        map().findViewById<View>(R.id.bookmark).performClick()
        idle()
        // The sheet is found by the tag "login" in the map fragment's child fragment manager, so
        // it belongs to the map.
        return controller to (main.currentFragment as MapFragment).childFragmentManager.findFragmentByTag("login") as LogInDialogFragment
    }

    @Test
    fun signInFromAPlaceKeepsTheTokenAndTheNameThenSignOutClearsThem() {
        val (controller, sheet) = signInSheet()
        val main = controller.get() as MainActivity
        val auth = main.mainApp.auth
        sheet.view!!.findViewById<View>(R.id.log_in_vkontakte).performClick()
        val started = shadowOf(main).nextStartedActivity
        controller.pause()
        val login = Robolectric.buildActivity(LoginActivity::class.java, started).setup().get()
        val webView = login.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(webView).lastLoadedUrl
        // The web-view login loads the server's login page for the chosen service.
        assertEquals("http://localhost:8765/api/auth/vk/login/", page)
        // The server's redirect to the app's scheme reaches the page's client; the name comes from api/info
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirectOf(page)))
        // LoginActivity finishing marks the end of the sign-in; the token with the user's name is
        // checked right after.
        idleUntil(what = "the user's name") { login.isFinishing }
        assertEquals("Анна Вайс", auth.token.value!!.userName)
        // loadToken reads the token back from storage, so equality shows the token was saved, not
        // only held in memory.
        assertEquals(auth.token.value, auth.loadToken())

        // Back on the place, the sheet has it made a favourite
        controller.resume()
        // After the resume the pending bookmark becomes one favourite, and the sheet is no longer
        // added.
        idleUntil(what = "the favourite") { main.favourites() == 1 }
        assertFalse(sheet.isAdded)

        // Signing out from the options: the user's row, then the dialog's button
        val options = main.findViewById<View>(R.id.settings_menu)
        (options.find { it is RecyclerView } as RecyclerView).apply { scrollToPosition(adapter!!.itemCount - 1) }
        idle()
        options.tap("Анна Вайс")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(auth.authorized)
        assertFalse(auth.tokenFile.exists())
        // Signing out also clears the favourites, back to zero.
        assertEquals(0, main.favourites())
    }

    @Test
    fun refusedSignInShowsItsErrorAndSignOutNeedsNoTokenFile() {
        val (controller, sheet) = signInSheet()
        val main = controller.get() as MainActivity
        val auth = main.mainApp.auth
        sheet.view!!.findViewById<View>(R.id.log_in_google).performClick()
        // Google's sign-in runs in the browser; the user refuses there, and the server's redirect
        // to the app's scheme comes back to LoginActivity through its intent filter
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The refusal is built from the browser URL with deny=1 added before redirectOf turns it
        // into the redirect.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(redirectOf(browser.dataString + "?deny=1")))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Resolving the implicit intent through the package manager checks that the manifest's
        // intent filter routes the redirect to LoginActivity.
        val target = main.packageManager.resolveActivity(redirect, 0)!!.activityInfo.name
        assertEquals(LoginActivity::class.java.name, target)
        controller.pause()
        val login = Robolectric.buildActivity(LoginActivity::class.java, redirect.setClassName(main, target)).setup().get()
        // A refusal finishes LoginActivity during setup, and the activity starts MainActivity.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        controller.resume()
        idle()
        // After the resume the refusal shows as a toast.
        assertEquals("Вход отменён", ShadowToast.getTextOfLatestToast())
        assertFalse(auth.authorized)

        // Signs in with a token, then deletes its file, so that logOut has to sign out with no
        // file to remove.
        auth.logIn(Token("token", "501", "Давид Лернер"))
        auth.tokenFile.delete()
        auth.logOut()
        assertFalse(auth.authorized)
    }
}
