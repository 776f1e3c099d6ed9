/*
 * Shows the comments thread for the URL passed as the intent's data by loading a generated page
 * with the comments SDK into a WebView. Windows that the page opens become further WebViews
 * stacked in the same container. Back presses or the page itself close them before the activity is
 * left. Every WebView, main or popup, is built by createWebView, so they all share the same
 * settings.
 */
package com.bririzo.article

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.extension.gone
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class CommentsActivity : AppCompatActivity(), AppToolbarView.OnButtonClickListener {
    private lateinit var webView: WebView
    private lateinit var containerView: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        val toolbar = findViewById<AppToolbarView>(R.id.app_toolbar)
        toolbar.title = getString(R.string.article_comments_title)
        toolbar.optionsIcon?.visible = false
        toolbar.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        toolbar.onButtonClickListener = this
        containerView = findViewById<ViewGroup>(R.id.container)

        // The WebView must exist and be in the container before loadCommentsDocument uses it.
        webView = createWebView(applicationContext)
        webView.webChromeClient = FBWebChromeClient()
        containerView.addView(webView)
        loadCommentsDocument()
    }

    /**
     * Popups are added after the main WebView, so while more than one child exists, back removes
     * the newest popup. Only the main WebView alone lets back leave the activity.
     */
    override fun onBackPressed() {
        val cnt = containerView.childCount
        if (cnt > 1) {
            containerView.removeViewAt(cnt - 1)
        } else
            super.onBackPressed()
    }

    /**
     * Returns quietly when the intent has no URL. The URL is HTML-escaped because it goes inside
     * the data-href attribute.
     */
    fun loadCommentsDocument() {
        val commentsUrl = intent?.data?.toString() ?: return
        val baseUrl = mainApp.session.searchUrl
        val appId = getString(R.string.config_facebook_comments_app_id)
        val html = buildDocument(appId, TextUtils.htmlEncode(commentsUrl))
        // The base URL gives the page an origin. The SDK script comes from the comments service
        // that config_facebook_graph_url names.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }

    /**
     * The inline script inserts the SDK script once, keyed by the id facebook-jssdk, before the
     * first script tag. With xfbml=1 the SDK then renders the fb-comments element for data-href
     * with five posts.
     */
    private fun buildDocument(appId: String, commentsUrl: String) = """
        <!DOCTYPE html>
        <html>
        <head>
        <meta name="viewport" content="width=device-width, initial-scale=1.0">
        </head>
        <body>

        <div id="fb-root"></div>
        <script>(function(d, s, id) {
            var js, fjs = d.getElementsByTagName(s)[0];
            if (d.getElementById(id)) return;
            js = d.createElement(s); js.id = id;
            js.src = "${getString(R.string.config_facebook_graph_url)}ru_RU/sdk.js#xfbml=1&version=v2.6&appId=$appId";
            fjs.parentNode.insertBefore(js, fjs);
        }(document, 'script', 'facebook-jssdk'));</script>
        <div class="fb-comments" data-href="$commentsUrl" data-numposts="5"></div>
        </body>
        </html>
        """

    /**
     * Only the menu button, shown as a back arrow, finishes the activity. Every click is reported
     * as handled.
     */
    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        when (id) {
            R.id.menu -> {
                finish()
            }
        }
        return true
    }

    /**
     * Letting JavaScript open windows, together with multiple-window support, makes the WebView
     * call onCreateWindow instead of loading the new window in place. A layout parameter of -1 is
     * MATCH_PARENT.
     */
    private fun createWebView(context: Context): WebView {
        val webView = WebView(context)
        webView.layoutParams = FrameLayout.LayoutParams(-1, -1)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)

            // These settings exist only from API 21, so older devices keep their defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            }
        }
        return webView
    }


    inner class FBWebChromeClient : WebChromeClient() {
        /**
         * The popup is handed back by setting it on the WebViewTransport in resultMsg and sending
         * the message, and returning true reports that a window was created. The popup gets its
         * own FBWebChromeClient, so it can open further popups.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            Log.d(this.javaClass.simpleName, "onCreateWindow(view: $view)")

            val child = createWebView(applicationContext)
            child.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    val uri = Uri.parse(url)
                    // facebook.com hosts stay inside the popup. Other URLs are offered to an
                    // external app instead, and if no app can handle them the exception is ignored.
                    if (uri.host?.contains("facebook.com") ?: false) {
                        view.loadUrl(url)
                        return true
                    } else {
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        } catch (e: Exception) {
                            //  We do nothing
                        }
                    }
                    // Both branches return true, so the WebView never loads a URL on its own.
                    return true
                }
            }
            child.webChromeClient = FBWebChromeClient()
            containerView.addView(child)

            (resultMsg.obj as WebView.WebViewTransport).webView = child
            resultMsg.sendToTarget()
            return true
        }

        /**
         * Hiding the popup and removing it from the container also leaves onBackPressed with one
         * fewer child to count.
         */
        override fun onCloseWindow(window: WebView) {
            Log.d(this.javaClass.simpleName, "onCloseWindow(window: $window)")
            window.gone = true
            containerView.removeView(window)
        }
    }

}
