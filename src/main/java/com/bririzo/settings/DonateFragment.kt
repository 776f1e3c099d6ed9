/*
 * Builds a static donation screen. onCreate registers four item adapters, then assembles the list
 * in display order: a header, the thank-you names parsed from a bundled JSON resource, and a
 * footer. onViewCreated only attaches a linear layout manager, so the items exist before the list
 * view does. Taps on the two donate buttons are logged to analytics and then open an external
 * payment page.
 */
package com.bririzo.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bririzo.R
import com.bririzo.app.SimpleRecyclerFragment
import com.bririzo.app.analytics
import com.bririzo.settings.recycler.DonateHeader
import com.bririzo.settings.recycler.DonateHeaderAdapter
import com.bririzo.settings.recycler.ThanksHeader
import com.bririzo.settings.recycler.ThanksHeaderAdapter
import com.bririzo.settings.recycler.ThanksItem
import com.bririzo.settings.recycler.ThanksItemAdapter
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.StaticLayoutItem
import com.bririzo.view.recycler.StaticLayoutItemAdapter
import org.json.JSONObject

// Пожертвования
class DonateFragment : SimpleRecyclerFragment(), AnyAdapter.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each adapter gets its own type number. The footer adapter takes 1000L, the same number
        // passed to the closing StaticLayoutItem below.
        adapter.addItemAdapter(DonateHeaderAdapter(1))
        adapter.addItemAdapter(ThanksItemAdapter(2))
        adapter.addItemAdapter(ThanksHeaderAdapter(3))
        adapter.addItemAdapter(StaticLayoutItemAdapter(4, 1000L, R.layout.item_list_donate_footer))

        adapter.onItemClickListener = this

        val items = ArrayList<Any>()
        items.add(DonateHeader(-100L))

        val resource = resources.openRawResource(R.raw.thanks)
        val thanks = resource.reader().use { it.readText() }
        val root = JSONObject(thanks)
        // Each top-level JSON key is a category whose value is an array of name objects, and index
        // follows the order that keys() returns. Only the first category (index 0) gets the
        // distinct row color and false as the second header argument.
        root.keys().asSequence().forEachIndexed { index, category ->
            items += ThanksHeader(category, index >= 1)

            val color = if (index == 0) 0xFFFCF8E4.toInt() else 0x00FFFFFF
            val array = root.getJSONArray(category)
            (0 until array.length()).map { array.getJSONObject(it) }.forEach {
                val prefixRu = it.optString("rus_prefix")
                var nameRu = it.optString("rus")
                val nameEn = it.optString("eng")
                // optString yields an empty string for a missing field. So prefix "A" with name
                // "B" becomes "A B", while a missing or empty prefix leaves the name unchanged.
                if (prefixRu.isNotEmpty()) {
                    nameRu = "$prefixRu $nameRu"
                }
                items += ThanksItem(nameRu, nameEn, color)
            }
        }
        items.add(StaticLayoutItem(1000L))

        adapter.items = items
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(activity)
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Log
        val name = when (view.id) {
            R.id.donate_yandex -> "yandex"
            R.id.donate_paypal -> "paypal"
            else -> null
        }
        if (name != null) {
            analytics?.logEvent("tap_donate_$name", null)
        }

        // Open uri
        val uri = when (view.id) {
            R.id.donate_yandex -> "https://money.yandex.ru/to/YANDEX_WALLET_ID"
            R.id.donate_paypal -> "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID"
            else -> null
        }
        if (uri != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

}
