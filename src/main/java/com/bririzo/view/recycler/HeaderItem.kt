package com.bririzo.view.recycler

/**
 * Simple header model
 *
 */
class HeaderItem(val id: Long, val title: CharSequence)
