/*
 * Collects an email address, validates it and sends a subscription request, using a three-child
 * ViewFlipper as the screen state. Child 0 is the starting and error state, child 1 is shown while
 * the request runs, and child 2 appears once a value arrives. The send button and the keyboard
 * action both route to doSubscribe. It switches to child 1, starts the Rx request, and then moves
 * to child 2 on a value or back to 0 with a toast on error. The request's Subscription is kept so
 * onDestroy can cancel it.
 */
package com.bririzo.settings

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import com.bririzo.R
import com.bririzo.app.analytics
import com.bririzo.app.mainApp
import com.bririzo.extension.hideSoftInput
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class SubscriptionFragment : Fragment(), View.OnClickListener, TextView.OnEditorActionListener {
    lateinit var flipperLayout: ViewFlipper
    lateinit var emailView: AutoCompleteTextView
    lateinit var subscribedEmailView: TextView
    /**
     * Handle of the latest request, used only to cancel delivery in onDestroy.
     */
    private var requestSubscription: Subscription? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the result page is saved. A fragment recreated mid-request shows the form again,
        // because the pending result is dropped with the old instance.
        if (flipperLayout.displayedChild == 2) outState.putInt(
            "page",
            flipperLayout.displayedChild
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        flipperLayout = view.findViewById(R.id.flipper)
        emailView = view.findViewById(R.id.email)
        subscribedEmailView = view.findViewById(R.id.subscribed_email)
        view.findViewById<View>(R.id.send_button).setOnClickListener(this)
        emailView.setOnEditorActionListener(this)
        // The containsKey check is needed because the key is written only for child 2; otherwise
        // the flipper keeps its initial child.
        if (savedInstanceState != null && savedInstanceState.containsKey("page")) {
            flipperLayout.displayedChild = savedInstanceState.getInt("page", 0)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops Rx from delivering onNext or onError to the flipper after the fragment is
        // destroyed.
        requestSubscription?.unsubscribe()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.send_button -> doSubscribe()
        }
    }

    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return when (actionId) {
            // 0 is IME_ACTION_UNSPECIFIED, so an action with no specific id also submits. Enter
            // arrives as 0 for key down and again for key up; only key down submits.
            0, EditorInfo.IME_ACTION_SEND -> {
                // A soft-keyboard action passes a null event, so it submits too; returning true
                // for key up as well marks that phase handled without submitting twice.
                if (event == null || event.action == KeyEvent.ACTION_DOWN) doSubscribe()
                true
            }
            else -> false
        }
    }

    private fun doSubscribe() {
        val email = emailView.text.toString()
        // On a validation failure the form stays visible, the field is refocused and a short toast
        // is shown; no request is sent.
        if (!email.isValidEmail()) {
            emailView.requestFocus()
            Toast.makeText(activity, R.string.settings_subscribe_wrong_email, Toast.LENGTH_SHORT).show()
            return
        }
        activity!!.hideSoftInput()
        // The address is copied to the result text before the request starts, so child 2 already
        // shows it when it appears.
        subscribedEmailView.text = email
        flipperLayout.displayedChild = 1
        // The first argument is the text before the first @, so for ab@cd it is ab. observeOn
        // moves the callbacks to the main thread, where the flipper may be changed.
        requestSubscription = mainApp!!.subscription.subscribe(email.split('@').first(), email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Boolean> {
                override fun onCompleted() {}
                // Any emitted Boolean, true or false, shows child 2 and logs the event.
                override fun onNext(t: Boolean) {
                    flipperLayout.displayedChild = 2
                    analytics?.logEvent("subscribed_email", null)
                }

                override fun onError(e: Throwable) {
                    // Going back to child 0 leaves the typed email in the field, ready for another
                    // try.
                    flipperLayout.displayedChild = 0

                    // Falls back to toString when the message is null or blank, so the toast names
                    // at least the exception class.
                    val errorBody: String = if (e.message.isNullOrBlank()) e.toString() else e.message!!
                    Toast.makeText(activity, getString(R.string.error_body, errorBody), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * TextUtils.isEmpty treats null as empty, so after that check the receiver is non-null;
     * matches requires the pattern to cover the whole text.
     */
    private fun CharSequence?.isValidEmail(): Boolean {
        if (TextUtils.isEmpty(this)) {
            return false
        }
        return Patterns.EMAIL_ADDRESS.matcher(this!!).matches()
    }
}
