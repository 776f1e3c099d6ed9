/*
 * Shows a paged list of books, either the user's own books or the shop. The list is driven by a
 * BookListPresenter that survives instance recreation through GlobalCache. onCreate picks a column
 * count from resource flags and the my-books argument, registers the item adapters, and restores
 * or creates the presenter. The presenter has this fragment as its view only between onResume and
 * onPause. Paging requests, filter chip changes and search text are forwarded to the presenter.
 * onRefineAdapterItems pads the list with empty shelves after the last book.
 */
package com.bririzo.books

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.bririzo.R
import com.bririzo.app.InfiniteRecyclerFragment
import com.bririzo.app.mainApp
import com.bririzo.books.recycler.BookItemAdapter
import com.bririzo.books.recycler.EmptyShelf
import com.bririzo.books.recycler.EmptyShelfItemAdapter
import com.bririzo.extension.gone
import com.bririzo.util.GlobalCache
import com.bririzo.view.FilterChipsView
import com.bririzo.view.SearchView
import com.bririzo.view.recycler.AnyAdapter
import com.bririzo.view.recycler.LoadingItemAdapter
import com.bririzo.view.recycler.MessageItemAdapter

import kotlin.math.max

import rx.Observer
import rx.android.schedulers.AndroidSchedulers

class BookListFragment : InfiniteRecyclerFragment(),
    AnyAdapter.OnItemClickListener,
    View.OnClickListener,
    FilterChipsView.OnSelectionChangedListener,
    SearchView.Listener,
    AnyAdapter.OnItemLongClickListener {
    private lateinit var filtersView: FilterChipsView
    /**
     * onCreate overwrites this from the arguments and uses true when there are none.
     */
    private var myBooks = false
    /**
     * This is non-null only between onSaveInstanceState and the next onStart. onDestroy uses it to
     * tell whether the presenter was parked in GlobalCache.
     */
    private var savedState: Bundle? = null

    private var presenter: BookListPresenter? = null
    private var columns = 1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter is stored under "presenter", keyed to outState, and onCreate of a
        // recreated instance pops it back.
        presenter?.let { GlobalCache.put("presenter", it, outState) }
        savedState = outState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isWideMode = resources.getBoolean(R.bool.wide_mode)

        val isGridMode = resources.getBoolean(R.bool.grid_mode)
        myBooks = arguments?.getBoolean(ARG_MY_BOOKS) ?: true
        // The first matching case wins. A grid device gets 6 columns, a wide device 4, my books 3,
        // and otherwise 1. For example, a shop list on a phone gets 1 column and a linear layout.
        columns = when {
            isGridMode -> 6
            isWideMode -> 4
            myBooks -> 3
            else -> 1
        }

        val itemLayout = if (columns == 1) R.layout.item_list_book_shop else R.layout.item_grid_book
        threshold = 5

        // View types are 1 to 4. The second argument is false only for a multi-column my-books
        // grid.
        adapter.addItemAdapter(BookItemAdapter(1, columns == 1 || !myBooks, itemLayout))
        adapter.addItemAdapter(LoadingItemAdapter(2))
        adapter.addItemAdapter(EmptyShelfItemAdapter(3))
        adapter.addItemAdapter(MessageItemAdapter(4))
        adapter.onItemClickListener = this

        if (myBooks) {
            // Long-click is registered only for my books, where it opens the delete dialog.
            adapter.onItemLongClickListener = this
        }

        // Stable ids need distinct ids for every item, which is why the padding shelves get their
        // own negative ids.
        adapter.setHasStableIds(true)

        if (savedInstanceState != null) {
            // This cast throws if the cached object is not a BookListPresenter.
            presenter = GlobalCache.pop("presenter", savedInstanceState) as BookListPresenter?
        }
        // A new presenter is created when nothing was saved or the cache returned nothing.
        if (presenter == null) {
            presenter = createPresenter()
        }
    }

    private fun createPresenter(): BookListPresenter {
        // This throws if mainApp is null.
        val mainApp = this.mainApp!!
        return BookListPresenter(mainApp, myBooks)
    }

    override fun onStart() {
        super.onStart()
        // Back from the background: the presenter parked in onSaveInstanceState stays with this
        // instance, so it leaves GlobalCache and onDestroy destroys it again.
        savedState?.let { GlobalCache.pop<Any>("presenter", it) }
        savedState = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // A non-null savedState means the presenter is parked in GlobalCache for the next
        // instance, so it is not destroyed here.
        if (savedState == null) {
            presenter?.destroy()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_list_books, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val upperContainer = view.findViewById<View>(R.id.search_container)
        // The search bar is hidden in my-books mode.
        upperContainer.gone = myBooks
        view.findViewById<View>(R.id.filters_button).setOnClickListener(this)
        val searchView = view.findViewById<SearchView>(R.id.search_view)
        searchView.listener = this
        filtersView = view.findViewById(R.id.filters_container)
        filtersView.onSelectionChangedListener = this
        // Filters start hidden and are toggled by filters_button in onClick.
        filtersView.gone = true
        // The layout manager matches the column count chosen in onCreate.
        if (columns == 1) {
            recyclerView.layoutManager = LinearLayoutManager(activity)
        } else {
            recyclerView.layoutManager = GridLayoutManager(activity, columns)
        }
        recyclerView.adapter = adapter
    }

    override fun onClick(v: View) {
        if (v.id == R.id.filters_button) {
            filtersView.gone = !filtersView.gone
        }
    }

    override fun onSelectionChanged(view: FilterChipsView, selectedIds: Set<Long>) {
        presenter?.filterTypes = selectedIds
    }

    override fun onSearchQueryChanged(view: SearchView, query: String) {
        presenter?.searchQuery = query
    }

    override fun onCommitSearchQuery(view: SearchView, query: String) {}

    override fun onResume() {
        super.onResume()
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
    }

    override fun onRequestLoadNextPage() {
        presenter?.requestNextPage()
    }

    override fun canLoadNextPage(): Boolean {
        // Without a presenter, no page is ever requested.
        return presenter?.readyToLoadNextPage() ?: false
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        // Items that are not books, such as shelves, loading rows and messages, are ignored.
        val book = item as? Book ?: return
        // The action depends on which child view inside the item was clicked.
        when (view.id) {
            R.id.button_primary -> BookUtils.onPrimaryButtonClick(requireActivity(), book)
            R.id.button_secondary -> BookUtils.onSecondaryButtonClick(requireActivity(), book)
            R.id.book -> BookUtils.viewBookDetails(requireActivity(), book)
        }
    }

    override fun onItemLongClick(adapter: AnyAdapter, item: Any, position: Int, view: View): Boolean {
        if (item is Book) {
            // Only bought books open the dialog, but a long-click on any book is still consumed.
            if (item.bought) {
                showDeleteBookDialog(item)
            }
            return true
        }
        return false
    }

    private fun showDeleteBookDialog(book: Book) {
        AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.delete_book_message, book.title))
            .setNegativeButton(R.string.no_button, null)
            .setPositiveButton(R.string.yes_button) { _, _ -> deleteFromMyBooks(book) }
            .show()
    }

    private fun deleteFromMyBooks(book: Book) {
        // A book that is not in my books is left alone.
        if (!book.inMyBooks) {
            return
        }
        val mainApp = this.mainApp!!
        // Only failures are reported, as a long toast with the error text. Success shows nothing
        // here.
        mainApp.books.deleteFiles(longArrayOf(book.id), true, true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Int> {
                override fun onCompleted() {}
                override fun onNext(t: Int) {}
                override fun onError(e: Throwable) {
                    Toast.makeText(activity, getString(R.string.error_body, e.toString()), Toast.LENGTH_LONG).show()
                }
            })
    }

    // Pads the list with empty shelves after the last book so at least seven rows are shown
    override fun onRefineAdapterItems(items: List<Any>): List<Any> {
        // An empty list is returned without padding, after notifying the parent.
        if (items.isEmpty()) {
            onEmptyContent()
            return items
        }
        val size = items.size
        var indexOfLastBook = -1
        var booksCount = 0
        for (i in 0 until size) {
            val item = items[i]
            if (item is Book) {
                indexOfLastBook = i
                booksCount++
            }
        }
        // A list with no books, only other item types, is returned unchanged.
        if (indexOfLastBook == -1) {
            return items
        }
        val emptyShelfCount: Int
        if (columns == 1) {
            // In a single column, the list is padded up to 7 rows. For example, 3 books get 4
            // shelves and 9 books get none.
            val minCount = 7
            emptyShelfCount = max(0, minCount - booksCount)
        } else {
            // First the partial row is filled, then rows are added until there are 7. With 3
            // columns and 4 books, this gives 2 + (7 − 2) × 3 = 17 shelves, for 21 cells in total.
            // The remainder is always between 1 and columns, so a grid always gets at least one
            // shelf, and a full last row gains a whole empty row.
            val remainderToNextShelve = columns - booksCount % columns
            val minCount = 7
            val currentFullShelvesCount = booksCount / columns
            val minOtherShelvesCount = minCount - (currentFullShelvesCount + 1)
            emptyShelfCount = max(0, minOtherShelvesCount * columns) + remainderToNextShelve
        }
        if (emptyShelfCount == 0) {
            return items
        }
        val updatedItems = ArrayList(items)
        for (i in 0 until emptyShelfCount) {
            // Each shelf is inserted at the same index, directly after the last book and before
            // any trailing items. Later shelves therefore land before earlier ones. Their ids are
            // -2030, -2031 and so on, which keeps them distinct.
            updatedItems.add(indexOfLastBook + 1, EmptyShelf(-2030L - i))
        }
        return updatedItems
    }

    private fun onEmptyContent() {
        val parent = parentFragment as? BooksSectionFragment
        // Only my-books mode inside a BooksSectionFragment reports an empty list.
        if (myBooks && parent != null) {
            parent.notifyUserBooksEmpty()
        }
    }

    companion object {
        private const val ARG_MY_BOOKS = "my_books"

        fun newInstance(myBooks: Boolean): BookListFragment {
            val args = Bundle()
            args.putBoolean(ARG_MY_BOOKS, myBooks)
            val fragment = BookListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Setting this requires onViewCreated to have run, because filtersView is lateinit. A null
     * value shows no chips.
     */
    var types: List<BookType>? = null
        set(value) {
            field = value
            filtersView.items = value ?: emptyList()
        }
}
