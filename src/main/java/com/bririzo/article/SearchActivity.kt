/*
 * Hosts the article search screen and builds a SearchArticleListFragment from the query or tag
 * intent extras.
 */
package com.bririzo.article

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.R
import com.bririzo.util.ActivityUtil

class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_article)
        // The fragment is added only on first creation; after recreation, the restored fragment
        // under tag "content" is kept, so no second one is stacked.
        if (supportFragmentManager.findFragmentByTag("content") == null) {
            val query = intent.getStringExtra(EXTRA_QUERY)
            val tag = intent.getStringExtra(EXTRA_TAG)
            val fragment = SearchArticleListFragment.newInstance(query, tag)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content, fragment, "content")
                    .commit()
        }
    }

    companion object {
        const val EXTRA_QUERY = "query"
        const val EXTRA_TAG = "tag"
    }

}
