/*
 * Holds an issue's numeric id and title; its companion lists the known issue ids and maps them to
 * the string resources used as display titles.
 */
package com.bririzo.article

import androidx.annotation.StringRes
import com.bririzo.R
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled

data class Issue(override val id: Long, override val title: String) : Identified, Titled {

    companion object {
        const val NEWS_ID = 5L
        const val BOOKMARKS_ID = -1010L
        const val HOLIDAYS_ID = 4L
        const val TORAH_ID = 6L
        const val AUTHORS_ID = 3L
        const val PEOPLE_ID = 20L
        const val EVENTS_ID = 10L
        const val STORIES_ID = 30L
        const val TRADITIONS_ID = 40L
        const val INTERVIEW_ID = 50L
        const val COLUMNS_ID = 60L
        const val FOOD_ID = 70L

        @StringRes
        fun getTitleResId(issueId: Long): Int {
            return when (issueId) {
                NEWS_ID -> R.string.news_header_title
                BOOKMARKS_ID -> R.string.navigation_bookmarks
                HOLIDAYS_ID -> R.string.title_holidays
                TORAH_ID -> R.string.title_torah
                PEOPLE_ID -> R.string.tab_issue_people
                EVENTS_ID -> R.string.tab_issue_events
                STORIES_ID -> R.string.tab_issue_stroies
                TRADITIONS_ID -> R.string.tab_issue_traditions
                INTERVIEW_ID -> R.string.tab_issue_interview
                COLUMNS_ID -> R.string.tab_issue_columns
                AUTHORS_ID -> R.string.title_authors
                FOOD_ID -> R.string.tab_issue_food
                else -> 0
            }
        }
    }

}
