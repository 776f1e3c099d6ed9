/*
 * Id-only list item that CalendarInformerItemAdapter matches to show the calendar informer.
 */
package com.bririzo.menu.recycler

import com.bririzo.domain.Identified

class CalendarInformerItem(override val id: Long): Identified
