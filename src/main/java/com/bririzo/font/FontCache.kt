/*
 * Loads typefaces from the app's assets under fonts/ and caches them in a HashMap keyed by file
 * name. Each font is read only once and is then reused when applied to TextViews.
 */
package com.bririzo.font

import android.graphics.Typeface
import android.widget.TextView
import androidx.annotation.StringRes
import com.bririzo.app.MainApplication
import java.util.HashMap

class FontCache(val app: MainApplication) {

    private val fonts = HashMap<String, Typeface>()

    operator fun get(name: String) = fonts[name] ?: loadFont(name)

    private fun loadFont(name: String): Typeface {
        val typeface = Typeface.createFromAsset(app.assets, "fonts/$name")
        fonts[name] = typeface
        return typeface
    }

    fun setFont(textView: TextView?, @StringRes fontNameResId: Int) {
        textView ?: return
        setFont(textView, app.getString(fontNameResId))
    }

    /**
     * A null view or a null font name leaves the view unchanged.
     */
    fun setFont(textView: TextView?, fontName: String?) {
        textView ?: return
        fontName?.let {
            textView.typeface = get(it)
        }
    }
}
