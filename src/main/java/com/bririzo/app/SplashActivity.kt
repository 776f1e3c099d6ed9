package com.bririzo.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the reader for an article link (DeepLinkHelper), otherwise MainActivity, immediately and
 * finishes, so Back does not return to the splash screen.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivity(intent.data?.let { DeepLinkHelper.getIntent(this, it) } ?: Intent(this, MainActivity::class.java))
        finish()
    }
}
