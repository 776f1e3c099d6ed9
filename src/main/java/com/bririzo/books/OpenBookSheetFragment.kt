/*
 * Shows a bottom sheet of apps that can open one book as EPUB. It merges apps installed on the
 * device with a fixed list of store apps. onCreate reads the book id and trial flag from the
 * arguments, sets up the adapter and calls buildItems. buildItems asks the package manager which
 * activities handle the same ACTION_VIEW intent that is later used to launch the book. It also
 * keeps the plain Item list in items, so a tapped MaterialListItem can be matched back to its Item
 * by id. Tapping an installed app starts that activity with the book URI, tapping a store app
 * opens a market link, and either way the sheet closes.
 */
package com.bririzo.books

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bririzo.R
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.HeaderItem
import com.bririzo.view.recycler.HeaderItemAdapter
import com.bririzo.view.recycler.MaterialListItem
import com.bririzo.view.recycler.MaterialListItemAdapter

class OpenBookSheetFragment : BottomSheetDialogFragment(),
    AnyAdapter.OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: AnyAdapter

    /**
     * Filled in onCreate from the arguments; buildOpenBookIntent uses both to build the book URI.
     */
    private var bookId: Long = 0
    private var trial: Boolean = false

    /**
     * Store entries have ids 1 to 4 and installed entries 1000 and up, so a lookup by id never
     * mixes the two groups.
     */
    private var items: List<Item> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only newInstance sets these arguments; a fragment created any other way throws here.
        val arguments = arguments!!
        bookId = arguments.getLong("book_id")
        trial = arguments.getBoolean("trial")

        val context = activity!!

        adapter = AnyAdapter(context)
        adapter.addItemAdapter(HeaderItemAdapter(1, false, R.layout.item_header_material))
        adapter.addItemAdapter(MaterialListItemAdapter(2))
        adapter.onItemClickListener = this

        // Runs after the adapter exists and while the activity is attached, because it needs the
        // package manager and getString.
        buildItems()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        CustomWidthBottomSheetDialog(activity!!, theme)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Opens the sheet fully expanded instead of at its peek height, so the whole list is
        // visible at once.
        dialog!!.setOnShowListener {
            val bottomSheet = it as BottomSheetDialog
            val view = bottomSheet.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(view!!).setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        return inflater.inflate(R.layout.fragment_sheet_open_book, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        when(item) {
            is MaterialListItem -> {
                // Looks the item up by id, not by position, because the adapter list also holds
                // headers and is sorted in a different order.
                val itemToOpen = items.find { it.id == item.id }
                if(itemToOpen != null)
                    openItem(itemToOpen)
            }
            else -> return
        }
    }

    private fun openItem(item: Item) {
        // Any exception from startActivity is ignored, and the sheet is still dismissed below.
        try {
            if(item.activityName != null) {
                // The explicit component sends the intent to the chosen activity, and the
                // read-grant flag lets that app read the content URI.
                val intent = buildOpenBookIntent()
                    .setComponent(ComponentName(item.packageName, item.activityName))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity!!.startActivity(intent)
            } else {
                // A null activityName marks a store entry, so this opens its market page instead.
                val uri = Uri.parse("market://details?id=${item.packageName}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity!!.startActivity(intent)
            }
        } catch (ignored: Exception) {
        }
        // Allowing state loss avoids an exception if the activity has already saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Only packages in RECOMMENDED_PACKAGES get a subtitle; that subtitle is also what
     * sortItemPriority checks.
     */
    private fun transformItem(item: Item) = MaterialListItem(
        id = item.id,
        title = item.title,
        subtitle = if(item.packageName in RECOMMENDED_PACKAGES) "Рекомендуем" else null,
        icon = item.icon)

    /**
     * Recommended items sort first. sortedBy is stable, so the other items keep their order; for
     * example, the package-manager order [Moon, FBReader] becomes [FBReader, Moon].
     */
    private fun sortItemPriority(item: MaterialListItem) = if(item.subtitle != null) 0 else 1

    fun buildItems() {
        val newItems = mutableListOf<Any>()

        val installedItems = buildInstalledItems()
        if(installedItems.isNotEmpty()) {
            newItems.add(HeaderItem(-1L, "Установленные приложения"))
            newItems.addAll(installedItems
                .map { transformItem(it) }
                .sortedBy { sortItemPriority(it) })
        }

        // Drops store entries whose package is already installed; for example, if
        // com.aldiko.android is installed, only its installed entry is listed.
        val filteredRemaining = buildPlayMarketItems()
            .filter { remaining ->
                installedItems.none { installed -> remaining.packageName == installed.packageName }
            }
        if(filteredRemaining.isNotEmpty()) {
            newItems.add(HeaderItem(-1L, "Доступные приложения"))
            newItems.addAll(filteredRemaining
                .map { transformItem(it) }
                .sortedBy { sortItemPriority(it) })
        }

        // The order here differs from newItems, which is fine because onItemClick searches by id.
        items = installedItems + filteredRemaining
        adapter.items = newItems
    }

    fun buildPlayMarketItems(): List<Item> {
        return listOf(
            Item(1, "org.geometerplus.zlibrary.ui.android", getString(R.string.book_reader_fb)),
            Item(2, "com.google.android.apps.books", getString(R.string.book_reader_google)),
            Item(3, "com.aldiko.android", getString(R.string.book_reader_aldiko)),
            Item(4, "com.flyersoft.moonreader", getString(R.string.book_reader_moon)))
    }

    private fun buildInstalledItems(): List<Item> {
        val openBookIntent = buildOpenBookIntent()

        val packageManager = activity!!.packageManager
        // MATCH_DEFAULT_ONLY limits results to activities that startActivity would accept for this
        // implicit intent.
        val infoItems = packageManager.queryIntentActivities(
            openBookIntent,
            PackageManager.MATCH_DEFAULT_ONLY
        )

        // Adding 1000 to the index keeps installed ids apart from the store ids 1 to 4.
        return infoItems.mapIndexed { index, resolveInfo ->
            Item(1000 + index.toLong(),
                resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.loadLabel(packageManager),
                resolveInfo.loadIcon(packageManager),
                resolveInfo.activityInfo.name)
        }
    }

    private fun buildOpenBookIntent(): Intent {
        // The URI depends on bookId and trial, so listing and launching use the same data.
        val uri = BooksContentProvider.buildUri(activity!!, bookId, trial)

        return Intent(Intent.ACTION_VIEW).also {
            it.setDataAndType(uri, "application/epub+zip")
        }
    }

    companion object {
        /**
         * Store packages that get the recommended subtitle and sort to the top.
         */
        val RECOMMENDED_PACKAGES = setOf("org.geometerplus.zlibrary.ui.android")

        fun newInstance(bookId: Long, trial: Boolean) = OpenBookSheetFragment().apply {
            arguments = Bundle().also {
                it.putLong("book_id", bookId)
                it.putBoolean("trial", trial)
            }
        }
    }

    class CustomWidthBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // A width of zero or less falls back to full width; otherwise the sheet is capped at
            // this dimension.
            val width = context.resources.getDimensionPixelSize(R.dimen.bottom_sheet_width)
            window!!.setLayout(
                if(width <= 0) ViewGroup.LayoutParams.MATCH_PARENT else width,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * activityName is set only for installed apps; when it is null the item is a store link.
     */
    class Item(
        val id: Long,
        val packageName: String,
        val title: CharSequence,
        val icon: Drawable? = null,
        val activityName: String? = null)
}
