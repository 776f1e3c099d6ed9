package com.bririzo.settings.recycler

/**
 * Title of one category of the thanks list. divider draws a line above it, which every category
 * but the first one has.
 */
class ThanksHeader(val title: CharSequence, val divider: Boolean)
