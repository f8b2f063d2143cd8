/*
 * Tests BookStoreFragment inside MainActivity under Robolectric against CloudStandIn and
 * ReaderStandIn, with the device endpoint set to 127.0.0.1. setUp resets both, registers and logs
 * in an account, binds XT-1 and selects it, so pushes have a target. Tests read the screen by
 * collecting the text of every TextView under a view, after laying lists out on a tall screen.
 * They act by tapping rows or buttons and then running the main looper with settle. Pushes are
 * checked in the cloud task list for XT-1.
 */
package com.calnolia.xtplushpaper.bookstore

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.manager.AuthManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.view.ViewGroup
import android.widget.EditText
import com.calnolia.xtplushpaper.fragment.bookstore.AddNewLinkFragment
import com.calnolia.xtplushpaper.fragment.bookstore.BookStoreFragment
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import java.util.concurrent.TimeUnit
import android.view.inputmethod.EditorInfo
import org.robolectric.Shadows.shadowOf
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import com.calnolia.xtplushpaper.manager.DeviceManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BookStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        ReaderStandIn.start(); ReaderStandIn.reset()
        DeviceEndpointProvider.useLanEndpoint("127.0.0.1")
        // Clears AuthManager's private static instance by reflection so each test starts with a
        // new manager.
        AuthManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        NetworkManager.initialize(app)
        NetworkManager.clearNetworkCache()
        RegionSelectionManager.setSelectedRegion(app, "domestic")
        val auth = AuthManager.getInstance(app)
        runBlocking {
            auth.sendVerificationCode("13800138000", purpose = "register").getOrThrow()
            auth.register("13800138000", "secret123", CloudStandIn.lastCode("13800138000")!!).getOrThrow()
            auth.login("13800138000", "secret123").getOrThrow()
            auth.bindDevice("{\"device_id\":\"XT-1\",\"brand\":\"XT\"}").getOrThrow()
        }
        DeviceManager.getInstance(app).setSelectedDeviceId("XT-1") // what binding on the device page does
    }

    private fun settle(ms: Long = 1500) {
        // Runs ms/100 rounds, each 100 ms of looper time plus 100 ms of real sleep. settle(300) is
        // 3 rounds and settle(2500) is 25. Below 100 ms no rounds run, only the final idle.
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        ShadowLooper.idleMainLooper()
    }

    /** Lays [v] out on a 1080x5000 screen, so a list binds all its rows. */
    private fun lay(v: View) {
        // The 5000-pixel height makes room for the rows, so a RecyclerView binds more of them than
        // a phone-sized layout would.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 5000)
    }

    /**
     * Walks the tree depth first, laying out each RecyclerView it meets so its rows exist. A
     * TextView subclass such as a Button or EditText adds its text, and any view that is neither a
     * TextView nor a ViewGroup adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> { if (v is RecyclerView) lay(v); (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } }
        else -> emptyList()
    }

    private fun bookstore(): MainActivity = storeWindow().get()

    private fun storeWindow(): ActivityController<MainActivity> {
        val window = Robolectric.buildActivity(MainActivity::class.java).setup()
        // What the bookstore tab's listener does (activity_main's BottomNavigationView has no menu yet)
        window.get().supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, BookStoreFragment()).commitNow()
        // Settling lets the fragment's first loads finish before the controller is handed back.
        settle()
        return window
    }

    private fun grid(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.recyclerCategories).also {
        lay(it)
    }

    /** Taps the entry titled [title] in the category grid. */
    private fun open(activity: MainActivity, title: String) {
        // first throws if no row in the grid shows the title.
        val grid = grid(activity)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains(title) }.performClick()
        settle()
    }

    private fun saveLink(activity: MainActivity, name: String, url: String) {
        val store = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as BookStoreFragment
        // The link sheet is looked up in the store fragment's child manager under the tag
        // AddNewLinkFragment, so it must have been opened from the store first.
        val sheet = store.childFragmentManager.findFragmentByTag("AddNewLinkFragment") as AddNewLinkFragment
        sheet.requireView().findViewById<EditText>(R.id.etLinkName).setText(name)
        sheet.requireView().findViewById<EditText>(R.id.etLinkUrl).setText(url)
        sheet.requireView().findViewById<View>(R.id.btnSave).performClick()
        settle()
    }

    @Test
    fun categoriesAndSourcesShown() {
        val shown = texts(grid(bookstore()))
        assertTrue(shown.toString(), shown.containsAll(listOf("经典名著", "科幻奇幻", "EPUB to XTC")))
    }

    @Test
    fun sourceAddedEditedAndDeleted() {
        val activity = bookstore()
        // btnAddSite enters edit mode, and btnAddEntry then opens the add-link sheet.
        activity.findViewById<View>(R.id.btnAddSite).performClick()
        activity.findViewById<View>(R.id.btnAddEntry).performClick()
        settle(300)
        // The URL is given without a scheme, and the entry must still be added.
        saveLink(activity, "My shelf", "shelf.example/books")
        assertTrue(texts(grid(activity)).contains("My shelf"))

        activity.findViewById<View>(R.id.btnAddSite).performClick() // adding a link ended edit mode
        // In edit mode, tapping the entry opens the sheet again for it, and the save then shows
        // Our shelf in the grid.
        open(activity, "My shelf")
        saveLink(activity, "Our shelf", "https://shelf.example/all")
        assertTrue(texts(grid(activity)).contains("Our shelf"))

        val grid = grid(activity)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { texts(it).contains("Our shelf") }
            .findViewById<View>(R.id.btnDelete).performClick()
        // Idling shows the delete confirmation before it is fetched as the latest dialog.
        ShadowLooper.idleMainLooper()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        val shown = texts(grid(activity))
        // Deleting removes the user's entry while the built-in EPUB to XTC entry stays.
        assertTrue(shown.toString(), "Our shelf" !in shown && "EPUB to XTC" in shown)
    }

    @Test
    fun linkSheetStillSavesAfterTheScreenIsRecreated() {
        val window = storeWindow()
        window.get().findViewById<View>(R.id.btnAddSite).performClick()
        window.get().findViewById<View>(R.id.btnAddEntry).performClick()
        settle(300)
        // recreate rebuilds the activity and its fragments. The sheet is then found again through
        // the new activity and must still save.
        window.recreate() // e.g. the phone is turned
        settle(300)
        saveLink(window.get(), "My shelf", "shelf.example/books")
        assertTrue(texts(grid(window.get())).contains("My shelf"))
    }

    private fun search(activity: MainActivity, keyword: String): List<String> {
        // ?. skips the tap when btnSearch is absent; the search itself runs through
        // searchBookInput.
        activity.findViewById<View>(R.id.btnSearch)?.performClick()
        settle(300)
        val input = activity.findViewById<EditText>(R.id.searchBookInput)
        input.setText(keyword)
        // IME_ACTION_SEARCH stands in for the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        return texts(activity.findViewById<RecyclerView>(R.id.recyclerBooks))
    }

    @Test
    fun searchFindsBookAndEmptyResultShowsEmptyState() {
        val activity = bookstore()
        assertTrue(search(activity, "Silent River").contains("Silent River"))
        activity.findViewById<EditText>(R.id.searchBookInput).apply { setText("nothing-like-this") }
            .onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle()
        // A keyword with no match must show emptyContainer.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyContainer).visibility)
    }

    /** Taps [button] on the book row titled [title] of the search result. */
    private fun tapBook(activity: MainActivity, title: String, button: Int) {
        search(activity, title)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerBooks)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(title) }
            .findViewById<View>(button).performClick()
        // Waits 2500 ms, longer than the default, so the push or trial request can finish.
        settle(2500)
    }

    /** The reader's task queue in the cloud (what the reader fetches when it is not on the phone's hotspot). */
    private fun readerTasks() = runBlocking { NetworkManager.apiService.getCloudTasks("XT-1").body()!!.tasks.toString() }

    @Test
    fun bookPushedLandsInTheReadersQueue() {
        val activity = bookstore()
        tapBook(activity, "Silent River", R.id.btnPush)
        // readerTasks fails on a missing body and compares the task list as a string. A pushed
        // book appears under /Pushed Books/ as its title plus .txt.
        assertTrue(readerTasks(), readerTasks().contains("/Pushed Books/Silent River.txt"))
    }

    @Test
    fun txtAndEpubTrialReadsShowTheText() {
        val activity = bookstore()
        tapBook(activity, "Silent River", R.id.btnTrial)
        val txt = texts(activity.findViewById<View>(R.id.viewPager))
        // The text trial passes if any shown text contains the title or is longer than 40
        // characters.
        assertTrue(txt.toString(), txt.any { it.contains("Silent River") || it.length > 40 })

        // Pops the trial page to return to search before the second book.
        activity.supportFragmentManager.popBackStackImmediate() // back to the search page
        tapBook(activity, "Northern River", R.id.btnTrial)
        val pager = activity.findViewById<ViewGroup>(R.id.viewPager)
        lay(pager)
        val web = pager.findViewById<android.webkit.WebView>(R.id.webView)
        // The EPUB trial is loaded into a WebView through loadDataWithBaseURL, and that data must
        // contain Chapter.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Chapter"))
    }

    @Test
    fun fontPushedLandsInTheReadersQueueForPushedFonts() {
        val activity = bookstore()
        // The font category is opened by its string-resource title. The first font, then the push
        // button of its first style, are tapped, and the queue must then mention Pushed Fonts.
        open(activity, app.getString(R.string.bookstore_free_font))
        val fonts = activity.findViewById<RecyclerView>(R.id.recyclerFonts)
        lay(fonts)
        fonts.getChildAt(0).performClick()
        settle()
        val styles = activity.findViewById<RecyclerView>(R.id.recyclerFontDetail)
        lay(styles)
        styles.getChildAt(0).findViewById<View>(R.id.btnPushFont).performClick()
        settle(2500)
        assertTrue(readerTasks(), readerTasks().contains("Pushed Fonts"))
    }
}
