/*
 * Shows one of four special article lists, chosen by an integer type stored in the fragment's
 * arguments together with a section id. onCreate reads both back. onViewCreated titles the toolbar
 * and configures it according to whether the host is MainActivity. onActivityCreated then adds a
 * single ArticlesListFragment child for the matching issue. Outside MainActivity, the toolbar's
 * menu button becomes a back arrow that finishes the activity.
 */
package com.bririzo.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView

class SpecialFragment : Fragment(), AppToolbarView.OnButtonClickListener {

    companion object {
        val CONTENT_TORAH = 1
        val CONTENT_BOOKMARKS = 2
        val CONTENT_AUTHORS = 3
        val CONTENT_HOLIDAYS = 4

        /**
         * These keys are the ones onCreate reads back; sectionId is 0 when a caller omits it.
         */
        fun newInstance(type: Int, sectionId: Long = 0L): SpecialFragment {
            return SpecialFragment().apply {
                arguments = Bundle().also {
                    it.putInt("type", type)
                    it.putLong("section_id", sectionId)
                }
            }
        }
    }

    var type: Int = CONTENT_TORAH
    var sectionId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must already be set, as newInstance does, so a fragment created any other way
        // fails here.
        type = arguments!!.getInt("type")
        sectionId = arguments!!.getLong("section_id")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_section_special, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<AppToolbarView>(R.id.app_toolbar)
        // An unknown type gives an empty title here, while onActivityCreated throws for it.
        toolbar.title = (
            when (type) {
                CONTENT_TORAH -> getString(R.string.title_torah)
                CONTENT_BOOKMARKS -> getString(R.string.navigation_bookmarks)
                CONTENT_AUTHORS -> getString(R.string.title_authors)
                CONTENT_HOLIDAYS -> getString(R.string.title_holidays)
                else -> ""
            }
        )
        if (activity is MainActivity) {
            // Inside MainActivity the icons are hidden only when the bottom navigation flag is
            // set, otherwise they stay as the layout defines; in both cases no click listener is
            // installed.
            if (activity!!.resources.getBoolean(R.bool.with_bottom_navigation)) {
                toolbar.menuIcon?.visible = false
                toolbar.optionsIcon?.visible = false
            }
        } else {
            toolbar.menuIcon?.visible = true
            toolbar.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
            toolbar.optionsIcon?.visible = false
            toolbar.onButtonClickListener = this
        }
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        // Only the menu button, shown as a back arrow outside MainActivity, is handled here;
        // returning false leaves every other id unhandled.
        return if (id == R.id.menu) {
            activity!!.finish()
            true
        } else {
            false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        childFragmentManager.let { manager ->
            if (manager.findFragmentByTag("special_content") == null) {
                val fragment = when (type) {
                    CONTENT_TORAH -> {
                        ArticlesListFragment.newInstance(Issue.TORAH_ID, sectionId = sectionId)
                    }
                    CONTENT_BOOKMARKS -> {
                        ArticlesListFragment.newInstance(Issue.BOOKMARKS_ID, sectionId = sectionId)
                    }
                    CONTENT_AUTHORS -> {
                        ArticlesListFragment.newInstance(Issue.AUTHORS_ID, sectionId = sectionId)
                    }
                    CONTENT_HOLIDAYS -> {
                        ArticlesListFragment.newInstance(Issue.HOLIDAYS_ID, sectionId = sectionId)
                    }
                    else -> throw IllegalStateException("Wrong content type: $type")
                }
                manager.beginTransaction()
                    .replace(R.id.special_content, fragment, "special_content")
                    .commit()
            }
        }
    }

}
