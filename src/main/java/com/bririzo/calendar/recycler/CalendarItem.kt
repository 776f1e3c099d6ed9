package com.bririzo.calendar.recycler

import com.bririzo.calendar.CalendarPresenter

/**
 * The month grid row: the request the cells were built for and the cells themselves.
 */
class CalendarItem(val request: CalendarPresenter.Request, val cells: List<CalendarPresenter.Cell>)
