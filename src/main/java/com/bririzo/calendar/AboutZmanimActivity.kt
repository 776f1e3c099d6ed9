/*
 * Shows a screen with the app toolbar and a WebView that loads a bundled HTML page from the app's
 * assets. The toolbar's options icon is hidden, its menu icon becomes a left arrow, and pressing
 * either button closes the activity.
 */
package com.bririzo.calendar

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class AboutZmanimActivity : AppCompatActivity(),
    AppToolbarView.OnButtonClickListener {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_zmanim)

        findViewById<AppToolbarView>(R.id.app_toolbar).apply {
            title = getString(R.string.zmanim_what_is_this)
            optionsIcon?.visible = false
            menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
            onButtonClickListener = this@AboutZmanimActivity
        }

        webView = findViewById(R.id.web_view)
        webView.loadUrl("file:///android_asset/html/about_zmanim.html")
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        when (id) {
            R.id.menu -> finish()
            R.id.options -> finish()
        }
        // Every toolbar click counts as handled, even ids other than menu and options, which do
        // nothing.
        return true
    }
}
