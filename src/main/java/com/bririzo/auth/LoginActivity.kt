/*
 * Completes a social login from a redirect URI whose query parameters carry the result. The URI
 * arrives through the launching intent, a new intent, or the WebView when a page navigates to the
 * redirect scheme. Any other URI is loaded into the WebView. handleResponse copies the parameters
 * into the activity result and logs in when token and user_id are present. When the name is
 * missing, it fetches the name before finishing; when the token is missing, it sets auth.authError
 * for the dialog to report.
 */
package com.bririzo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.auth.model.Token
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.addTo
import rx.subscriptions.CompositeSubscription

class LoginActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SERVICE = "service"
    }

    private lateinit var webView: WebView
    /**
     * True while a user-info request is in flight; it stops onResume from finishing with an
     * incomplete result.
     */
    private var waitingForName = false
    private lateinit var disposeBag: CompositeSubscription

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disposeBag = CompositeSubscription()

        setContentView(R.layout.activity_log_in)

        webView = findViewById(R.id.web_view)
        webView.webViewClient = webClient

        val uri = intent.data
        if (uri == null) {
            finish()
        } else if (uri.scheme == "jewish.ru") {
            // A redirect delivered straight to the activity is treated as not coming from the
            // WebView, so MainActivity is brought back afterwards.
            handleResponse(uri, false)
        } else {
            webView.loadUrl(uri.toString())
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val uri = intent?.data

        // Only URIs with the redirect scheme are acted on; any other new intent is ignored.
        if (uri != null && uri.scheme == "jewish.ru") {
            handleResponse(uri, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribes any pending user-info request so its callbacks do not run after
        // destruction.
        disposeBag.clear()
    }

    override fun onResume() {
        super.onResume()
        val token = mainApp.auth.token.value
        // If a token already exists and no name fetch is pending, the activity returns it as
        // RESULT_OK and closes immediately.
        if (token != null && !waitingForName) {
            val result = Intent()
            result.putExtra("token", token.token)
            result.putExtra("user_id", token.userId)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    private fun handleResponse(data: Uri, fromWebView: Boolean) {
        // Every parameter name maps to its first value; for example, "?token=a&user_id=7" yields
        // extras token=a and user_id=7.
        val params = data.queryParameterNames.associateWith { data.getQueryParameter(it) }
        val result = Intent().apply {
            for ((key, value) in params) putExtra(key, value)
        }

        // Set before branching so every path, including the error path, ends with RESULT_OK and
        // the raw parameters.
        setResult(Activity.RESULT_OK, result)

        val token = params["token"]
        val userId = params["user_id"]

        val auth = mainApp.auth
        if (token != null && userId != null) {
            // Falls back to user_id as the display name. The Token's hasUserName then decides
            // whether a fetch is needed.
            val userName = params["user_name"] ?: userId
            val tokenObject = Token(token, userId, userName)
            auth.logIn(tokenObject)
            if (!tokenObject.hasUserName) {
                auth.refreshUserInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Token> {
                        override fun onError(e: Throwable) {
                            finish()
                            // On failure, the activity still finishes with the earlier result,
                            // which lacks the fetched name.
                            if (!fromWebView) backToMainActivity()
                        }

                        override fun onNext(t: Token) {
                            // Adds the fetched name and replaces the result before closing.
                            result.putExtra("user_name", t.userName)
                            setResult(Activity.RESULT_OK, result)
                            finish()
                            if (!fromWebView) backToMainActivity()
                        }

                        override fun onCompleted() {
                            finish()
                        }
                    }).addTo(disposeBag)

                // Returning here skips the immediate finish below; the observer finishes the
                // activity instead.
                waitingForName = true
                return
            }
        } else {
            // Missing token or user_id becomes a LogInException built from the error and message
            // parameters, which LogInDialogFragment reports and clears.
            auth.authError = LogInException(params["error"], params["message"])
        }
        finish()
        // Relaunches MainActivity with CLEAR_TOP, which removes activities above an existing
        // instance rather than stacking a new one.
        if (!fromWebView) backToMainActivity()
    }

    private val webClient = object : WebViewClient() {
        // Returning true stops the WebView from loading the redirect; all other URLs get the
        // default handling.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val uri = Uri.parse(url)
            if (uri.scheme == "jewish.ru") {
                handleResponse(uri, true)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private fun backToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }
}
