/*
 * Checks search in two ways: a query typed into the side menu's search view, whose search action
 * starts SearchActivity, and an intent that carries a tag. results builds the activity from the
 * given intent and returns it with its single SearchArticleListFragment. The query's results grow
 * in pages of 20 as the last row is shown, up to 57 distinct ids.
 */
package com.bririzo.article

import android.content.Intent
import android.view.inputmethod.EditorInfo
import com.bririzo.R
import com.bririzo.extension.gone
import com.bririzo.idleUntil
import com.bririzo.launchMain
import com.bririzo.menu.SideMenuFragment
import com.bririzo.show
import com.bririzo.texts
import com.bririzo.view.SearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private fun results(intent: Intent): Pair<SearchActivity, SearchArticleListFragment> {
        val activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        return activity to activity.fragments<SearchArticleListFragment>().single()
    }

    @Test
    fun searchFromTheMenuIsPagedAndATagFindsItsArticles() {
        val main = launchMain()
        val search = main.fragments<SideMenuFragment>().single().requireView().findViewById<SearchView>(R.id.search_view)
        search.text = "Тора"
        // The query is sent through the editor action, the same path the keyboard's search key
        // takes.
        search.textView.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val (_, list) = results(shadowOf(main).nextStartedActivity)
        val ids = { list.adapter.items.articleIds() }
        idleUntil(what = "the first page") { ids().size == 20 }
        assertEquals(listOf(60053L, 60052, 60051, 60050, 60049, 2002), ids().take(6))
        // Showing row 19, the last row of the first 20, brings the second page; row 39 then brings
        // the last 17, making 57.
        list.recyclerView.show(19)
        idleUntil(what = "the second page") { ids().size == 40 }
        list.recyclerView.show(39)
        idleUntil(what = "the last page") { ids().size == 57 }
        // A set of the same size proves that no id repeats across the page borders.
        assertEquals(57, ids().toSet().size)

        // A tag of an article: its title instead of the search field
        val tag = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra(SearchActivity.EXTRA_TAG, "Ханука")
        val (tagged, tagList) = results(tag)
        idleUntil(what = "the tag's articles") { tagList.adapter.items.articleIds() == listOf(8002L, 1003, 4419) }
        assertTrue(tagged.texts().contains("Ханука") && tagList.searchView.gone)
    }
}
