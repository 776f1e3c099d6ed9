/*
 * Shows one day's zmanim and calendar items as a list in a dialog that works only when its parent
 * is a CalendarFragment. onResume reads the items and the date from that parent, so the dialog is
 * refilled each time it comes back. With any other parent, the list stays empty and taps do
 * nothing. A tap is passed to the parent's onItemClick, and then the dialog closes.
 */
package com.bririzo.calendar

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.calendar.recycler.CalendarArticleItemAdapter
import com.bririzo.calendar.recycler.ZmanimItemAdapter
import com.bririzo.util.ComplexDateFormatter
import com.bririzo.view.recycler.AnyAdapter

class DayInfoDialogFragment : DialogFragment(), AnyAdapter.OnItemClickListener {
    lateinit var adapter: AnyAdapter
    lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = AnyAdapter(requireActivity())
        val zmanimAdapter = ZmanimItemAdapter(2, R.layout.item_calendar_zmanim)
        adapter.addItemAdapter(zmanimAdapter)
        adapter.addItemAdapter(CalendarArticleItemAdapter(3))
        adapter.onItemClickListener = this
        // No title bar is shown, and theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dialog_day_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.WHITE)
        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        // Any parent other than a CalendarFragment leaves the list and the date texts untouched.
        val calendarFragment = parentFragment as? CalendarFragment ?: return
        adapter.items = calendarFragment.buildSelectedCellItems()

        calendarFragment.presenter?.date?.let {
            // The big line follows the parent's jewishMode and the small line uses the opposite
            // flag, so the date appears in both forms. A null mode counts as false.
            val isShowJewish = calendarFragment.presenter?.jewishMode ?: false
            val dateFormatter = ComplexDateFormatter(requireActivity())

            val bigDate = dateFormatter.format(it, isShowJewish)
            val smallDate = dateFormatter.format(it, !isShowJewish)

            requireView().findViewById<TextView>(R.id.date_big).text = bigDate
            requireView().findViewById<TextView>(R.id.date_small).text = smallDate
        }
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        val calendarFragment = parentFragment as? CalendarFragment ?: return
        calendarFragment.onItemClick(adapter, item, position, view)
        // Allowing state loss keeps a tap that arrives after state is saved from throwing.
        dismissAllowingStateLoss()
    }
}
