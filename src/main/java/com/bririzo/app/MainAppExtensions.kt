/*
 * Gives any Context, Fragment or View direct access to the single MainApplication and its
 * analytics. The Fragment versions return null while the fragment has no activity.
 */
package com.bririzo.app

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bririzo.analytics.AppAnalytics

val Context.mainApp: MainApplication
    get() = applicationContext as MainApplication

val Fragment.mainApp: MainApplication?
    get() = activity?.applicationContext as MainApplication?

val View.mainApp: MainApplication
    get() = context.applicationContext as MainApplication

val Context.analytics: AppAnalytics
    get() = mainApp.analytics

val Fragment.analytics: AppAnalytics?
    get() = mainApp?.analytics

val View.analytics: AppAnalytics
    get() = mainApp.analytics
