package com.bririzo.calendar.recycler

import com.bririzo.domain.Identified

/**
 * A holiday or Torah article row of the day details. header is shown above the row when not
 * null. remark: 0 plain or eve, 1 remarkable, 2 mourning, 3 Torah. holidayId is set for holiday
 * rows, and a row opens something only when hasArticle is true.
 */
class CalendarArticleItem(
        override val id: Long,
        val header: CharSequence?,
        val title: CharSequence,
        val description: CharSequence,
        val remark: Int,
        val holidayId: String?,
        val sectionId: Long,
        val hasArticle: Boolean
) : Identified
