package com.bririzo.settings.recycler

/**
 * One name of the thanks list: title in Russian, subtitle in English. color is the row's
 * background as a color int, not a resource id.
 */
class ThanksItem(val title: CharSequence, val subtitle: CharSequence, val color: Int)
