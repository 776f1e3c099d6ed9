/*
 * Lists bundled third-party licenses by name and opens the chosen one in LicenseActivity. The
 * items field is the single source for both the displayed titles and the file names, so a clicked
 * position maps straight back to it. It is filled at the start of onCreate, before the adapter
 * list is built from it.
 */
package com.bririzo.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.extension.visible
import com.bririzo.view.AppToolbarView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.MaterialListItem
import com.bririzo.view.recycler.MaterialListItemAdapter

class LicenseListActivity : AppCompatActivity(), AppToolbarView.OnButtonClickListener,
        AnyAdapter.OnItemClickListener {

    private lateinit var adapter: AnyAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Each pair maps a display title to a file name in the licenses asset folder.
     */
    private var items: List<Pair<String, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        items = listOf(
            "Android Support Library" to "AndroidSupportLibrary.txt",
            "Circle Indicator" to "CircleIndicator.txt",
            "Image Gallery" to "ImageGallery.txt",
            "Jsoup" to "Jsoup.txt",
            "Kotlin" to "Kotlin.txt",
            "OkHttp" to "OkHttp.txt",
            "OneSignal" to "OneSignal.txt",
            "Picasso" to "Picasso.txt",
            "RxAndroid" to "RxAndroid.txt",
            "RxKotlin" to "RxKotlin.txt"
        )
        setContentView(R.layout.activity_list_license)

        adapter = AnyAdapter(this)
        adapter.addItemAdapter(MaterialListItemAdapter(1))
        // mapIndexed keeps row order identical to the order of items, which onItemClick relies on
        // when it indexes items by position.
        adapter.items = items.mapIndexed { i, item -> MaterialListItem(i.toLong(), item.first, null, null) }

        adapter.onItemClickListener = this

        findViewById<AppToolbarView>(R.id.app_toolbar).apply {
            title = getString(R.string.activity_licenses_title)
            optionsIcon?.visible = false
            menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
            onButtonClickListener = this@LicenseListActivity
        }

        recyclerView = findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    /**
     * Either toolbar button closes the screen, and true is returned for any id.
     */
    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        when (id) {
            R.id.options,
            R.id.menu -> {
                finish()
            }
        }
        return true
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // The position indexes items directly. For example, position 3 gives Jsoup.txt, which is
        // loaded from the licenses asset folder.
        val fileName = items[position].second

        val intent = Intent(this, LicenseActivity::class.java)
        intent.data = Uri.parse("file:///android_asset/licenses/$fileName")
        startActivity(intent)
    }

}
