/*
 * Wraps another ClickableSpan: a click runs the wrapped span first, then logs event with args, or
 * skips logging when analytics is null.
 */
package com.bririzo.settings

import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View

import com.bririzo.analytics.AppAnalytics

class LogEventClickableSpan(
    val wrap: ClickableSpan,
    val event: String,
    val args: Bundle?,
    val analytics: AppAnalytics?
) : ClickableSpan() {

    override fun onClick(widget: View) {
        wrap.onClick(widget)
        analytics?.logEvent(event, args)
    }
}
