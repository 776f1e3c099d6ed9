/*
 * Turns an article link into an Intent for ScrollArticleActivity, using the number in the link's
 * last path segment.
 */
package com.bririzo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.bririzo.article.ScrollArticleActivity

object DeepLinkHelper {
    fun getArticleId(uri: Uri): Long? {
        // A URI with no host is also accepted. A last segment of "42" gives id 42, while a
        // non-numeric segment gives null.
        if (uri.host == null || uri.host.equals("articles.example", ignoreCase = true)) {
            val path = uri.pathSegments
            return path?.lastOrNull()?.toLongOrNull()
        }
        return null
    }

    fun getIntent(context: Context, uri: Uri): Intent? {
        val id = getArticleId(uri)
        return if (id != null)
            ScrollArticleActivity.createIntent(context, id)
        else
            null
    }
}
