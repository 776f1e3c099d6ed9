/*
 * Shows three notification switches and writes each toggle straight into the app settings. The
 * rows get ids 1 to 3. idToType maps each id to a NotificationTypes value, which is used both for
 * the starting checked state, read from enabledNotifications, and for adding or removing that type
 * when a switch changes.
 */
package com.bririzo.settings

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.bririzo.R
import com.bririzo.app.SimpleRecyclerFragment
import com.bririzo.app.mainApp
import com.bririzo.settings.SettingsService.NotificationTypes
import com.bririzo.view.recycler.CheckableItem
import com.bririzo.view.recycler.CheckableItemAdapter

class NotificationsFragment : SimpleRecyclerFragment(), CheckableItemAdapter.OnCheckedChangedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val enabledTypes = mainApp!!.settings.enabledNotifications
        adapter.addItemAdapter(CheckableItemAdapter(1, R.layout.item_list_text_switch, this))
        adapter.items = listOf(
                CheckableItem(1, getString(R.string.settings_notifications_breaking_news), idToType(1) in enabledTypes),
                CheckableItem(2, getString(R.string.settings_notifications_candles), idToType(2) in enabledTypes),
                CheckableItem(3, getString(R.string.settings_notifications_holidays), idToType(3) in enabledTypes)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView.layoutManager = LinearLayoutManager(this.activity)
    }

    /**
     * Any id outside 1 to 3 throws, so every new row needs a matching branch here.
     */
    private fun idToType(id: Long): NotificationTypes {
        return when (id) {
            1L -> NotificationTypes.BREAKING_NEWS
            2L -> NotificationTypes.CANDLE_LIGHTING
            3L -> NotificationTypes.HOLIDAYS
            else -> throw IllegalStateException("Unknown id")
        }
    }

    /**
     * Records the new state on the item so a rebound row keeps it. It then maps the row id to its
     * type and adds that type to, or removes it from, enabledNotifications.
     */
    override fun OnCheckedChanged(item: CheckableItem, position: Int, isChecked: Boolean) {
        item.checked = isChecked
        val type = idToType(item.id)
        val settings = mainApp!!.settings
        if (isChecked) {
            settings.enabledNotifications += type
        } else {
            settings.enabledNotifications -= type
        }
    }
}
