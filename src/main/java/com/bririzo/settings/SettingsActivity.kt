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

/**
 * Hosts one settings page at a time in details_container. When the layout also holds a "master"
 * list fragment, that list is told which page is selected.
 */
class SettingsActivity : LocationActivity(), AppToolbarView.OnButtonClickListener {
    private lateinit var toolBar: AppToolbarView
    var masterFragment: MainSettingsFragment? = null
    var currentPage: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        toolBar = findViewById(R.id.app_toolbar)
        // The "master" fragment's presence decides the toolbar: a grey close icon on the options
        // button when the list is shown, otherwise a back arrow on the menu button. Both buttons
        // finish the activity.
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

        if (savedInstanceState == null) {
            val page = intent.getLongExtra(EXTRA_PAGE, -1)
            // A missing or negative page extra opens page 1 (location).
            showPage(if (page < 0) 1 else page)
        } else {
            // The fragment manager restores the details fragment itself, so only the list
            // selection and title are re-applied here.
            currentPage = savedInstanceState.getLong(EXTRA_PAGE)
            masterFragment?.notifyPageSelected(currentPage)
            updateTitle()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_PAGE, currentPage)
    }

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

    fun showPage(page: Long) {
        // Reselecting the shown page starts no transaction, so its fragment and state are kept.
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

    private fun updateTitle() {
        // With the list shown, the title stays the generic settings one. Pages without an entry
        // give 0, which leaves the current title unchanged.
        val titleRes = when {
            masterFragment != null -> R.string.navigation_settings
            else -> when (currentPage) {
                1L -> R.string.title_settings_location
                2L -> R.string.title_settings_notifications
                3L -> R.string.title_subscribe
                4L -> R.string.title_settings_editorial
                5L -> R.string.title_settings_ads
                6L -> R.string.title_settings_support
                8L -> R.string.title_settings_rate
                9L -> R.string.title_settings_report
                else -> 0
            }
        }
        if (titleRes != 0) toolBar.title = getString(titleRes)
    }

    /**
     * Page 3 gives "details_3".
     */
    fun getPageTag(page: Long): String {
        return "details_$page"
    }

    fun createDetailsFragment(page: Long): Fragment {
        return when (page) {
            1L -> LocationFragment()
            2L -> NotificationsFragment()
            4L -> EditorialFragment()
            5L -> AdvertisersFragment()
            3L -> SubscriptionFragment()
            6L -> DonateFragment()
            else -> DonateFragment()
        }
    }

    companion object {
        const val EXTRA_PAGE = "page"
    }
}
