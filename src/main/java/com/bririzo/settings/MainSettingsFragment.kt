/*
 * Shows the settings menu as a list and routes taps on its rows and footer buttons. updateItems
 * builds the rows from fixed menu entries, adds a user row when the auth token holds a value, and
 * ends with a footer. onResume calls updateItems once and then again on each token emission, and
 * onPause drops that subscription. A row tap is logged to analytics and then either handled here
 * (rating, error-report email, licenses, log-out dialog, privacy policy) or passed by page id to
 * the hosting MainActivity or SettingsActivity. notifyPageSelected highlights the row whose id
 * matches the given page.
 */
package com.bririzo.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.SimpleRecyclerFragment
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.menu.recycler.MenuItem
import com.bririzo.menu.recycler.MenuItemAdapter
import com.bririzo.menu.recycler.FooterItem
import com.bririzo.menu.recycler.FooterItemAdapter
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.SeparatorItem
import com.bririzo.view.recycler.SeparatorItemAdapter
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription

class MainSettingsFragment : SimpleRecyclerFragment(), View.OnClickListener,
        AnyAdapter.OnItemClickListener {
    /**
     * Page ids are also the MenuItem ids, so the id of a tapped row picks its branch in
     * onItemClick and the page the host activity shows.
     */
    companion object {
        const val PAGE_LOCATION = 1L
        const val PAGE_NOTIFICATIONS = 2L
        const val PAGE_SUBSCRIPTION = 3L
        const val PAGE_EDITORIAL = 4L
        const val PAGE_ADS = 5L
        const val PAGE_SUPPORT = 6L
        const val PAGE_RESTORE = 7L
        const val PAGE_RATE = 8L
        const val PAGE_REPORT = 9L
        const val PAGE_LICENSES = 10L
        const val PAGE_USER = 11L
        const val PAGE_PRIVACY_POLICY = 12L
        const val PRIVACY_POLICY_URL = "https://news.example/ru/about/policy"
    }

    /**
     * Holds the token subscription made in onResume. clear unsubscribes it but keeps the composite
     * usable, so the next onResume can add to it again.
     */
    private var composite = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One item adapter is registered for each row kind: menu rows, separators and the footer.
        // The footer adapter gets this fragment as its View.OnClickListener, which is how
        // social-link taps reach onClick.
        adapter.addItemAdapter(MenuItemAdapter(1, R.layout.item_menu_section, 1))

        adapter.addItemAdapter(SeparatorItemAdapter(2))
        adapter.addItemAdapter(FooterItemAdapter(3, this))
        adapter.onItemClickListener = this
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.setPadding(0, 0, 0, 0)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Sets a fixed opaque background behind the rows, and the line above clears the padding
        // from the base fragment.
        view.setBackgroundColor(0xff3f3f3f.toInt())
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds at once instead of waiting for the stream to emit. The subscription then
        // rebuilds on each later token change, observed on the main thread because it touches the
        // adapter.
        updateItems()
        mainApp!!.auth.token
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                updateItems()
            }
            .addTo(composite)
    }

    override fun onPause() {
        super.onPause()
        composite.clear()
    }

    private fun updateItems() {
        var list = arrayListOf(
                MenuItem(PAGE_LOCATION, R.drawable.ic_world, getString(R.string.title_settings_location), 1, false),
                MenuItem(PAGE_NOTIFICATIONS, R.drawable.ic_notifications, getString(R.string.title_settings_notifications), 1, false),
                MenuItem(PAGE_SUBSCRIPTION, R.drawable.ic_subscribe, getString(R.string.title_settings_subscription), 1, false),
                SeparatorItem(16f, 0xff555555.toInt()),
                MenuItem(PAGE_EDITORIAL, R.drawable.ic_redaction, getString(R.string.title_settings_editorial), 1, false),
                MenuItem(PAGE_ADS, R.drawable.ic_adv, getString(R.string.title_settings_ads), 1, false),
                SeparatorItem(16f, 0xff555555.toInt()),
                MenuItem(PAGE_SUPPORT, R.drawable.ic_donate, getString(R.string.title_settings_support), 1, false),
                SeparatorItem(16f, 0xff555555.toInt()),
                MenuItem(PAGE_RATE, R.drawable.ic_like, getString(R.string.title_settings_rate), 1, false),
                MenuItem(PAGE_REPORT, R.drawable.ic_support, getString(R.string.title_settings_report), 1, false),
                MenuItem(PAGE_LICENSES, R.drawable.ic_articles, getString(R.string.activity_licenses_title), 1, false),
                MenuItem(PAGE_PRIVACY_POLICY, R.drawable.ic_bookmarks, getString(R.string.privacy_policy_title), 1, false)

        )
        // The user row and its separator are added only while the token stream holds a value. When
        // it is null, the privacy-policy row is followed directly by the footer.
        val user = mainApp?.auth?.token?.value
        user?.let {
            list.add(SeparatorItem(16f, 0xff555555.toInt()))
            list.add(MenuItem(PAGE_USER, R.drawable.ic_user_avatar, it.userName, 1, false))
        }
        list.add(FooterItem())
        // Replaces the whole list with new items whose active flag is false, so a highlight from
        // notifyPageSelected is lost until it is called again.
        adapter.items = list
        adapter.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        // Only the five social-link button ids map to an address. Any other view id returns
        // without acting.
        val url = when (v.id) {
            R.id.vkontakte -> "https://vk.com/examplenews"
            R.id.twitter -> "https://twitter.com/ExampleNews"
            R.id.facebook -> "https://www.facebook.com/examplenews"
            R.id.telegram -> "https://t.me/ExampleNews"
            R.id.youtube -> "https://www.youtube.com/channel/examplenews"
            else -> return
        }
        navigateToUrl(url)
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Separators and the footer are not MenuItems, so taps on them are ignored.
        val menuItem = item as? MenuItem ?: return
        val page = menuItem.id
        val activity = activity

        // Ids without a name here, such as PAGE_USER and PAGE_PRIVACY_POLICY, give null, and no
        // analytics event is logged for them.
        val pageName: String? = when (page) {
            PAGE_LOCATION -> "location"
            PAGE_NOTIFICATIONS -> "notifications"
            PAGE_SUBSCRIPTION -> "subscription"
            PAGE_EDITORIAL -> "editorial"
            PAGE_ADS -> "advertisement"
            PAGE_SUPPORT -> "support"
            PAGE_RESTORE -> "restore"
            PAGE_RATE -> "rate"
            PAGE_REPORT -> "report_error"
            PAGE_LICENSES -> "licenses"
            else -> null
        }

        pageName?.let {
            analytics?.logEvent("tap_settings_section_" + it, null)
        }

        // The early returns below give each locally handled page exactly one action. Only the
        // pages that reach the final when are shown by the host. For rating, the store app is
        // tried through a market URI; if no activity handles it, the store's web page for the same
        // package opens instead.
        if (page == PAGE_RATE) {
            val appPackageName = activity!!.packageName
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                // No app store: the store's page opens in the browser.
                navigateToUrl("https://play.google.com/store/apps/details?id=$appPackageName")
            }
            return
        }

        if (page == PAGE_REPORT) {
            val addressee = getString(R.string.config_support_email)
            val subject = getString(R.string.email_error_report_title)
            // The subject is inserted into the mailto URI exactly as read from resources. The
            // chooser lets the user pick which app sends the mail.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("mailto:$addressee?subject=$subject"))
            startActivity(Intent.createChooser(i, null))
            return
        }

        if (page == PAGE_LICENSES) {
            val intent = Intent(activity, LicenseListActivity::class.java)
            startActivity(intent)
            return
        }

        if (page == PAGE_USER) {
            showLogOutDialog()
            return
        }

        if (page == PAGE_PRIVACY_POLICY) {
            showPrivacyPolicy()
            return
        }

        // Every other page, for example PAGE_LOCATION (1), goes to the host. MainActivity shows it
        // as an options page and SettingsActivity as one of its own pages. Under any other host,
        // nothing happens.
        when (activity) {
            is MainActivity -> activity.showOptionsPage(page)
            is SettingsActivity -> activity.showPage(page)
        }
    }

    /**
     * Opens the policy page in a viewer. If starting it fails, the stack trace is printed and the
     * user sees nothing.
     */
    private fun showPrivacyPolicy() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Cancel only dismisses the dialog. Confirming logs out, rebuilds the list so the user row is
     * checked again, and then closes the settings: MainActivity hides its options, and
     * SettingsActivity finishes.
     */
    private fun showLogOutDialog() {
        AlertDialog.Builder(activity!!)
                .setMessage(R.string.log_out_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.log_out_button) { _, _ ->
                    mainApp?.auth?.logOut()
                    updateItems()
                    when (val activity = activity) {
                        is MainActivity -> activity.hideOptions()
                        is SettingsActivity -> activity.finish()
                    }
                }
                .show()
    }

    /**
     * Used by the footer links and by the rating fallback. A failure to start the intent is logged
     * as a warning instead of crashing.
     */
    private fun navigateToUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Log.w(javaClass.simpleName, "Failed to open browser intent", e)
        }
    }

    /**
     * Highlights the current page from outside this fragment. Without a view it returns. Otherwise
     * each MenuItem whose id equals page becomes active and every other one inactive; for example,
     * page 2 leaves only the notifications row active.
     */
    fun notifyPageSelected(page: Long) {
        if (view == null) {
            return
        }
        adapter.items.forEach { item: Any ->
            if (item is MenuItem) {
                item.active = item.id == page
            }
        }
        adapter.notifyDataSetChanged()
    }
}
