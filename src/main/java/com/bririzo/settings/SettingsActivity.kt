/*
 * Hosts the settings screens, showing one details fragment at a time in the details container,
 * chosen by a page id, alongside an optional master fragment found by the tag master. Whether that
 * master fragment exists decides how the toolbar looks and which title is used. With it, the
 * toolbar shows a gray close icon and a general settings title. Without it, it shows a tinted back
 * arrow and a per-page title. showPage is the one path that swaps the details fragment, tells the
 * master which page is selected, records currentPage and refreshes the title; currentPage is saved
 * across recreation.
 */
package com.bririzo.settings

import android.graphics.Color
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.location.LocationActivity
import com.bririzo.util.ActivityUtil
import com.bririzo.view.AppToolbarView

class SettingsActivity : LocationActivity(), AppToolbarView.OnButtonClickListener {
    private lateinit var toolBar: AppToolbarView
    /**
     * Null when the inflated layout has no fragment tagged master; every use goes through a safe
     * call, so without it list highlighting is simply skipped.
     */
    var masterFragment: MainSettingsFragment? = null
    /**
     * Stays -1 until a page is shown; showPage compares against it to skip reloading the page
     * already displayed.
     */
    var currentPage: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        toolBar = findViewById(R.id.app_toolbar)
        // Looked up after setContentView so a fragment declared in the layout can be found; its
        // presence selects which toolbar setup below runs.
        masterFragment = supportFragmentManager.findFragmentByTag("master") as? MainSettingsFragment
        if (masterFragment != null) {
            toolBar.menuIcon?.visible = false
            toolBar.optionsIcon?.visible = true
            toolBar.optionsIcon?.setImageResource(R.drawable.ic_close)
            toolBar.optionsIcon?.setColorFilter(Color.GRAY)
        } else {
            toolBar.menuIcon?.visible = true
            toolBar.optionsIcon?.visible = false
            toolBar.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
            toolBar.menuIcon?.setColorFilter(ContextCompat.getColor(this, R.color.colorSecondaryAccent))
        }
        toolBar.onButtonClickListener = this

        // On first creation the page comes from the launch intent, and a missing or negative extra
        // falls back to the location page: no extra reads as -1, so PAGE_LOCATION is shown.
        if (savedInstanceState == null) {
            val page = intent.getLongExtra(EXTRA_PAGE, -1)
            showPage(if (page < 0) MainSettingsFragment.PAGE_LOCATION else page)
        } else {
            currentPage = savedInstanceState.getLong(EXTRA_PAGE)
            masterFragment?.notifyPageSelected(currentPage)
            updateTitle()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_PAGE, currentPage)
    }

    /**
     * Both the menu and options buttons just finish the activity; returning false leaves any other
     * id unhandled.
     */
    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        return when (id) {
            R.id.menu -> {
                finish()
                true
            }
            R.id.options -> {
                finish()
                true
            }
            else -> false
        }
    }

    /**
     * The early return keeps a repeated selection from rebuilding the fragment. The tag comes from
     * getPageTag, so page 3 is tagged details_3.
     */
    fun showPage(page: Long) {
        if (page == currentPage) return
        val tag = getPageTag(page)
        val pageFragment = createDetailsFragment(page)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.details_container, pageFragment, tag)
            .commit()
        masterFragment?.notifyPageSelected(page)
        currentPage = page
        updateTitle()
    }

    /**
     * With a master fragment the title stays generic; otherwise it names the current page, and an
     * unlisted page maps to 0 and leaves the existing title unchanged.
     */
    private fun updateTitle() {
        val titleRes = when {
            masterFragment != null -> R.string.navigation_settings
            else -> when (currentPage) {
                MainSettingsFragment.PAGE_LOCATION -> R.string.title_settings_location
                MainSettingsFragment.PAGE_NOTIFICATIONS -> R.string.title_settings_notifications
                MainSettingsFragment.PAGE_SUBSCRIPTION -> R.string.title_subscribe
                MainSettingsFragment.PAGE_EDITORIAL -> R.string.title_settings_editorial
                MainSettingsFragment.PAGE_ADS -> R.string.title_settings_ads
                MainSettingsFragment.PAGE_SUPPORT -> R.string.title_settings_support
                MainSettingsFragment.PAGE_RATE -> R.string.title_settings_rate
                MainSettingsFragment.PAGE_REPORT -> R.string.title_settings_report
                else -> 0
            }
        }
        if (titleRes != 0) toolBar.title = getString(titleRes)
    }

    fun getPageTag(page: Long): String {
        return "details_$page"
    }

    /**
     * Rate, report and any other unlisted id fall to the else branch and get DonateFragment, so
     * every id yields some fragment.
     */
    fun createDetailsFragment(page: Long): Fragment {
        return when (page) {
            MainSettingsFragment.PAGE_LOCATION -> LocationFragment()
            MainSettingsFragment.PAGE_NOTIFICATIONS -> NotificationsFragment()
            MainSettingsFragment.PAGE_EDITORIAL -> EditorialFragment()
            MainSettingsFragment.PAGE_ADS -> AdvertisersFragment()
            MainSettingsFragment.PAGE_SUBSCRIPTION -> SubscriptionFragment()
            MainSettingsFragment.PAGE_SUPPORT -> DonateFragment()
            else -> DonateFragment()
        }
    }

    /**
     * EXTRA_PAGE is both the intent extra read at launch and the saved-state key for currentPage.
     */
    companion object {
        const val EXTRA_PAGE = "page"
    }
}
