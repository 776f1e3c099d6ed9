/*
 * Hosts a SpecialFragment as a standalone screen and builds it from intent extras: a content type,
 * plus a section id taken either from a holiday name or straight from the section extra.
 */
package com.bririzo.article

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.bririzo.R
import com.bririzo.calendar.YearHolidays
import com.bririzo.util.ActivityUtil

class SpecialActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CONTENT_TYPE = "type"
        const val EXTRA_SECTION = "section"
        const val EXTRA_HOLIDAY = "holiday"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_special)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            val holiday = intent.getStringExtra(EXTRA_HOLIDAY)
            // A holiday extra takes precedence over the section extra; with neither extra present,
            // the section id is -1.
            val sectionId = if (holiday != null) {
                YearHolidays.getSectionId(holiday)
            } else {
                intent.getLongExtra(EXTRA_SECTION, -1L)
            }
            val fragment = SpecialFragment.newInstance(
                type = intent.getIntExtra(EXTRA_CONTENT_TYPE, 0),
                sectionId = sectionId
            )
            supportFragmentManager.beginTransaction().replace(R.id.content, fragment, "content").commit()
        }
    }
}
