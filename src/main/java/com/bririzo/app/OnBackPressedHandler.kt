/*
 * Contract for code that handles a Back press and reports the outcome as a Boolean.
 */
package com.bririzo.app

interface OnBackPressedHandler {
    fun onBackPressed(): Boolean
}
