/*
 * Shows a bottom sheet offering three social sign-in options and reports the outcome to a
 * Callback. Tapping an item runs showLogin. In test mode it may reuse a stored token; otherwise it
 * opens the service's login URL, in a Custom Tab for "google" and in LoginActivity for the others.
 * The sheet never receives the login result directly. Instead, each onResume reads the shared auth
 * object: authorized means success, and a pending authError means failure. Either outcome
 * dismisses the sheet.
 */
package com.bririzo.auth

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.books.OpenBookSheetFragment
import com.bririzo.extension.gone

class LogInDialogFragment : BottomSheetDialogFragment(), View.OnClickListener {

    interface Callback {
        fun onLogInSuccess(fragment: LogInDialogFragment)
        fun onLogInError(fragment: LogInDialogFragment, error: Throwable)
    }

    companion object {
        /**
         * Keeps the title in arguments so it survives fragment recreation, and sets the caller as
         * target fragment so the callback property can find it.
         */
        fun createInstance(title: String, target: Fragment): LogInDialogFragment {
            val args = Bundle()
            args.putString("title", title)
            val regDialog = LogInDialogFragment()
            regDialog.arguments = args
            regDialog.setTargetFragment(target, 0)
            return regDialog
        }

        const val REQUEST_CODE_LOG_IN = 1
    }

    /**
     * Resolved again on every access, trying the target fragment first and then the hosting
     * activity. When neither implements Callback, results are silently dropped.
     */
    val callback: Callback?
        get() = (targetFragment as? Callback) ?: (activity as? Callback)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        return OpenBookSheetFragment.CustomWidthBottomSheetDialog(activity!!, theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Forces the sheet fully expanded once shown, so all items are visible rather than only
        // the collapsed peek height.
        dialog!!.setOnShowListener { dialogInterface ->
            BottomSheetBehavior.from(
                (dialogInterface as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)!!
            ).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.fragment_log_in, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleView: TextView = view.findViewById(R.id.title)
        titleView.text = arguments?.getString("title")

        updateSocialItem(R.id.log_in_google, R.string.login_google, R.drawable.ic_social_google)
        updateSocialItem(R.id.log_in_vkontakte, R.string.login_vkontakte, R.drawable.ic_social_vkontakte)
        updateSocialItem(R.id.log_in_facebook, R.string.login_facebook, R.drawable.ic_social_facebook)
    }

    override fun onResume() {
        super.onResume()
        val auth = mainApp?.auth
        // Three outcomes. With no auth, the sheet closes without a callback. When authorized, it
        // reports success. Otherwise it reports failure only if an error is pending; with none,
        // for example when the user returns without finishing, the sheet stays open.
        when {
            auth == null -> {
                // dismissAllowingStateLoss does not throw if the fragment's state has already been
                // saved.
                dismissAllowingStateLoss()
            }
            auth.authorized -> {
                callback?.onLogInSuccess(this)
                dismissAllowingStateLoss()
            }
            else -> {
                val error = auth.authError
                // Cleared before reporting so a later onResume cannot report the same error twice.
                auth.authError = null
                if (error != null) {
                    callback?.onLogInError(this, error)
                    dismissAllowingStateLoss()
                }
            }
        }
    }

    private fun updateSocialItem(id: Int, title: Int, icon: Int) {
        // view!! is valid here only because this runs from onViewCreated, after onCreateView
        // returned the inflated layout.
        val item = view!!.findViewById<ViewGroup>(id)
        item.setOnClickListener(this)

        val titleView = item.findViewById<TextView>(R.id.title)
        titleView.text = getString(title)

        val iconView = item.findViewById<ImageView>(R.id.icon)
        iconView.setImageResource(icon)

        val subTitleView = item.findViewById<View>(R.id.sub_title)
        // The subtitle row is hidden on every social item.
        subTitleView.gone = true
    }

    override fun onClick(view: View) {
        // Clicks on any other view id are ignored.
        when (view.id) {
            R.id.log_in_google -> showLogin("google")
            R.id.log_in_vkontakte -> showLogin("vk")
            R.id.log_in_facebook -> showLogin("facebook")
        }
    }

    private fun showLogin(service: String) {

        // Does nothing when the app or its auth object is unavailable.
        val auth = mainApp?.auth ?: return

        // In test mode, a saved token logs in directly and no login URL is opened.
        if (auth.testMode) {
            val token = auth.loadToken()
            if (token != null) {
                auth.logIn(token)
                return
            }
        }

        val uri = Uri.parse(auth.buildLoginUrl(service))

        // Only "google" uses a Custom Tab. The other services load in LoginActivity's WebView,
        // which intercepts the redirect itself.
        if (service == "google") {

            val builder = CustomTabsIntent.Builder()
                .setToolbarColor(resources.getColor(R.color.colorSecondaryAccent))

            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(requireContext(), uri)
        } else {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.data = uri
            startActivity(intent)
        }
    }
}
