/*
 * Holds the id and title text for one button row.
 */
package com.bririzo.view.recycler

class ButtonItem(val id: Long, val title: String)
