/*
 * Runs the library screens. openLibrary starts the program, waits until the books sync has stored
 * six books, opens the library from the side menu, and waits until the shop shows all six. The
 * fields start, main and section are only set by openLibrary and libraryFromMenu, so each test
 * calls openLibrary first. The helpers find the shop or the my-books BookListFragment by its
 * "my_books" argument, and read its Book ids, rows and search field, and the notification with id
 * 20. The tests cover search, filter chips, deletion, book details, downloads completed by
 * finishDownloads, opening a book in an outside reader through a content provider, and a failed
 * page.
 */
package com.bririzo.books

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.finishDownloads
import com.bririzo.backgroundReturnAndClose
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.menu.recycler.MenuItem
import com.bririzo.pick
import com.bririzo.rowOf
import com.bririzo.runSync
import com.bririzo.tap
import com.bririzo.texts
import com.bririzo.view.FilterChipsView
import com.bririzo.view.recycler.MaterialListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BooksJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var start: ActivityController<out Activity>
    private lateinit var main: MainActivity
    private lateinit var section: BooksSectionFragment

    /**
     * Android numbers downloads from 1 and the app reads 0 as "no download"; Robolectric's download
     * manager numbers them from 0, so its 0 is taken first, as by some other download.
     */
    @Before
    fun takeDownloadIdZero() {
        // The request is never finished; it only takes id 0, so the first book download gets id 1,
        // which the tests read back with getRequest(1).
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("http://localhost:8765/")))
    }

    /** The program's start, the books sync it asks for, then the library from the side menu. */
    private fun openLibrary() {
        start = launchHome()
        main = start.get() as MainActivity
        // Six books must be in the database before the library opens, matching the six the shop
        // must show.
        runSync("the books synced") { app.mainApp.books.queryBooksRaw(BooksService.BookQuery()).size == 6 }
        libraryFromMenu()
        idleUntil(what = "the shop") { ids(list(false)).size == 6 }
    }

    private fun libraryFromMenu() {
        (main.supportFragmentManager.findFragmentById(R.id.side_menu)!!.requireView() as RecyclerView)
            .tap { (it as? MenuItem)?.title == main.getString(R.string.navigation_library) }
        // The section is read after the tap, once the menu has made BooksSectionFragment the
        // current fragment.
        section = main.currentFragment as BooksSectionFragment
    }

    /**
     * first throws if no list has that flag; false picks the shop, true picks my books.
     */
    private fun list(myBooks: Boolean) = section.childFragmentManager.fragments.filterIsInstance<BookListFragment>()
        .first { it.requireArguments().getBoolean("my_books") == myBooks }

    /**
     * The adapter may hold rows that are not books, such as an error, so only Book ids are kept.
     */
    private fun ids(list: BookListFragment) = list.adapterItems.filterIsInstance<Book>().map { it.id }

    private fun BookListFragment.row(id: Long) = recyclerView.rowOf { (it as? Book)?.id == id }

    private fun search(text: String) = list(false).requireView().findViewById<EditText>(R.id.search_text).setText(text)

    /**
     * Looks up the notification posted under id 20; it is null until the download ends.
     */
    private fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(20)

    @Test
    fun j30_libraryTabsSearchChipsAndDelete() {
        openLibrary()
        // My books is empty, so the library moves on to the shop.
        assertEquals(1, section.viewPager.currentItem)
        val shop = list(false)
        search("суббот")
        idleUntil(what = "the search") { ids(shop) == listOf(13L, 22L) }
        // The search is cleared before filtering, so the chip filter runs over the whole shop.
        search("")
        shop.requireView().findViewById<View>(R.id.filters_button).performClick()
        val chips = shop.requireView().findViewById<FilterChipsView>(R.id.filters_container)
        assertTrue(chips.isShown)
        chips.pick("Традиция")
        idleUntil(what = "the type chip") { ids(shop) == listOf(21L, 22L, 23L) }
        // Fewer types leave no chips of the others
        shop.types = shop.types!!.filter { it.title == "Традиция" }
        assertEquals(listOf("Традиция"), chips.texts())

        // A downloaded book is in my books; a long click offers to delete it.
        shop.row(21).findViewById<View>(R.id.button_primary).performClick()
        val mine = list(true)
        idleUntil(what = "my books") { ids(mine) == listOf(21L) }
        // Shows the my-books tab before the long click on its row.
        section.viewPager.currentItem = 0
        mine.row(21).findViewById<View>(R.id.book).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Праздники года" in dialog.window!!.decorView.texts().joinToString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Both checks are needed: no Book is left and no other row either, so the list is empty
        // and not an error row.
        idleUntil(what = "the deleted book") { ids(mine).isEmpty() && mine.adapterItems.isEmpty() }
        // Request 1 was book 21's download; deleting the book removes it from the download
        // manager.
        assertEquals(null, Shadow.extract<ShadowDownloadManager>(app.getSystemService(DownloadManager::class.java)).getRequest(1))
        // The jump to the shop happens once only.
        assertEquals(0, section.viewPager.currentItem)

        // Back from the background, then closed: the lists let their presenters go
        start.backgroundReturnAndClose()
    }

    @Test
    fun j31_bookDetailsFromTheCardAndTheNotification() {
        openLibrary()
        // Tapping book 11 in the shop starts BookDetailsActivity, which is built here from that
        // intent.
        list(false).recyclerView.tap { (it as? Book)?.id == 11L }
        val details = Robolectric.buildActivity(BookDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil(what = "the details") { details.texts().containsAll(listOf("Часы на Алленби", "Скачать")) }
        assertTrue(details.findViewById<TextView>(R.id.description).text.toString()
            .let { "Тихая улица" in it && "Рассказы о мастерах и их учениках." in it })

        // The download's end shows at once on the open screen.
        details.findViewById<View>(R.id.button_primary).performClick()
        idleUntil(what = "the queued download") { app.mainApp.books.queryBooksRaw(BooksService.BookQuery(inMyBooks = true)).isNotEmpty() }
        // Once the downloads are finished, the open details screen shows the read button without
        // being reopened.
        finishDownloads()
        idleUntil(what = "the read button") { "Читать" in details.texts() }

        // The "book downloaded" notification opens the same book.
        idleUntil(what = "the notification") { notification() != null }
        // savedIntent is the intent the notification's PendingIntent would start; building from it
        // opens the same book.
        val intent = shadowOf(notification().contentIntent).savedIntent
        val opened = Robolectric.buildActivity(BookDetailsActivity::class.java, intent).setup().get()
        idleUntil(what = "the book from the notification") { opened.texts().containsAll(listOf("Часы на Алленби", "Читать")) }
    }

    @Test
    fun j32_downloadAndReadInAnEpubReader() {
        // Registers an outside activity that handles ACTION_VIEW for the epub type, so the chooser
        // lists an installed reader.
        val reader = ComponentName("org.example.reader", "org.example.reader.ReadActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(reader)
            addIntentFilterForActivity(reader, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/epub+zip")
            })
        }
        openLibrary()
        val shop = list(false)
        shop.row(23).findViewById<View>(R.id.button_primary).performClick()
        idleUntil(what = "the queued download") { ids(list(true)) == listOf(23L) }
        // The download goes to books/23_full.epub under the app's external files directory, as
        // request 1 after the id taken in @Before.
        val file = File(app.getExternalFilesDir(null), "books/23_full.epub")
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(
            Shadow.extract<ShadowDownloadManager>(app.getSystemService(DownloadManager::class.java)).getRequest(1))
        assertEquals(file.path, request.destination.path)
        assertEquals("http://localhost:8765/books/23.epub", request.uri.toString())

        finishDownloads()
        idleUntil(what = "the notification") { notification() != null }
        assertEquals("Недельные главы", notification().extras.getCharSequence("android.title").toString())
        idleUntil(what = "the read button") { "Читать" in shop.row(23).texts() }
        shop.row(23).findViewById<View>(R.id.button_primary).performClick()
        // An always-true condition is passed to idleUntil after the tap and before the chooser
        // sheet is looked up.
        idleUntil { true }
        val sheet = main.supportFragmentManager.findFragmentByTag("book_chooser") as OpenBookSheetFragment
        val sheetList = sheet.requireView().findViewById<RecyclerView>(R.id.recycler)
        idleUntil(what = "the readers") { sheetList.texts().containsAll(listOf("Установленные приложения", "Доступные приложения", "FBReader", "Рекомендуем")) }
        // Picking the row with id 1000 starts the intent checked below, which goes to the reader
        // registered above.
        sheetList.tap { it is MaterialListItem && it.id == 1000L }

        val open = shadowOf(main).nextStartedActivity
        assertEquals(reader, open.component)
        assertEquals("application/epub+zip", open.type)
        // The provider is not exported, so the reader may read the book only by the intent's grant.
        val provider = app.packageManager.resolveContentProvider(app.getString(R.string.config_books_authority), 0)!!
        // The infix `and` binds tighter than `!=`, and `&&` tighter than `||`: either the provider
        // is exported, or it grants URI permissions and the intent carries the read grant.
        assertTrue(provider.exported || provider.grantUriPermissions && open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The query on the content URI gives the book's title plus ".epub" as the display name,
        // and the file's length as the size.
        app.contentResolver.query(open.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("Недельные главы.epub", it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        // Comparing the bytes shows that the URI serves the downloaded file itself.
        assertTrue(app.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes() }.contentEquals(file.readBytes()))
    }

    @Test
    fun bookListKeepsASearchTypedWhileLoadingAndShowsAFailedPage() {
        openLibrary()
        val shop = list(false)
        // Typed fast: the second text comes while the first one's page still loads.
        search("письма")
        // The second text is set right after the first, and the result must match the second.
        search("суббот")
        idleUntil(what = "the last search") { ids(shop) == listOf(13L, 22L) }

        // A page that fails (here the database lost its table) shows as an error row.
        app.mainApp.database.writableDatabase.execSQL("DROP TABLE books")
        // Opening the library again gives lists that query the missing table; the failure becomes
        // a single Throwable row showing the error title.
        libraryFromMenu()
        idleUntil(what = "the failed page") { list(false).adapterItems.singleOrNull() is Throwable }
        assertTrue(main.getString(R.string.error_title) in list(false).recyclerView.texts())
    }
}
