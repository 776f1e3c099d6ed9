/*
 * Shows one license text in a WebView, loading whatever URI the launching intent carries, such as
 * the asset file URI built by LicenseListActivity. The toolbar's options icon is hidden and its
 * menu icon becomes a back arrow.
 */
package com.bririzo.settings

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class LicenseActivity : AppCompatActivity(), AppToolbarView.OnButtonClickListener {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about_zmanim)

        findViewById<AppToolbarView>(R.id.app_toolbar).apply {
            title = getString(R.string.activity_licenses_title)
            optionsIcon?.visible = false
            menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
            onButtonClickListener = this@LicenseActivity
        }

        webView = findViewById(R.id.web_view)
        webView.loadUrl(intent.data.toString())
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        // Both toolbar buttons close the screen, and every click is reported as handled.
        when (id) {
            R.id.options,
            R.id.menu -> {
                finish()
            }
        }
        return true
    }
}
