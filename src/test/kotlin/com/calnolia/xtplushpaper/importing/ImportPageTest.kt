/*
 * Checks the import page's jobs in cloud mode. Books, comics, fonts and links are picked or typed,
 * and each must end up in the reader's task list in the cloud. Picks are answered by a registered
 * document picker and a file written to the cache. The transfer history, task manager and
 * word-card library are reached from the same page. The quota test and the link test also check
 * refusals: a toast appears, and no task is added.
 */
package com.calnolia.xtplushpaper.importing

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.CloudTaskSubmitApiRequest
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.fragment.my.TaskManagerFragment
import com.calnolia.xtplushpaper.fragment.my.TransferHistoryFragment
import com.calnolia.xtplushpaper.fragment.my.WordCardLibraryFragment
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.push.ReaderSession
import com.calnolia.xtplushpaper.push.ReaderSession.app
import com.calnolia.xtplushpaper.push.ReaderSession.current
import com.calnolia.xtplushpaper.push.ReaderSession.idle
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The import page's jobs in cloud mode (the phone has internet): each ends in the reader's cloud task list. */
@RunWith(RobolectricTestRunner::class)
class ImportPageTest {
    @Before
    fun setUp() {
        // Every test runs as this phone number; the quota test uses up the quota of the same
        // account.
        ReaderSession.start("13800138210")
        // The phone's document picker, which answers ACTION_OPEN_DOCUMENT.
        val picker = ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(picker)
            addIntentFilterForActivity(picker, IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("*/*")
            })
        }
    }

    /**
     * Every cloud task for the ReaderStandIn device; body()!! fails the test when the response is
     * empty.
     */
    private fun tasks() = runBlocking { NetworkManager.apiService.getCloudTasks(ReaderStandIn.DEVICE_ID).body()!!.tasks }

    /**
     * The task list as text, for substring checks on save paths.
     */
    private fun readerTasks() = tasks().toString()

    /** The picker returns [name] (holding [bytes]) for the intent the page launched. */
    private fun MainActivity.pick(name: String, bytes: ByteArray) {
        val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
        // The page first fetches the bound reader and selects it, then opens the picker.
        assertTrue("no picker was opened", until { shadowOf(this).peekNextStartedActivityForResult() != null })
        // This takes the request off the queue, so each pick answers exactly one launch.
        val asked = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // idle runs the page's handling of the result before the caller starts polling for tasks.
        idle()
    }

    @Test
    fun pickedBookReachesTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.btnFileImport)
        // A plain-text book keeps its name and lands under /Pushed Books.
        main.pick("Little_Prince.txt", "Chapter one. Once there was a little prince.".toByteArray())
        assertTrue(until(40000) { readerTasks().contains("/Pushed Books/Little_Prince.txt") })
    }

    @Test
    fun pickedPdfAndMobiBooksAreConvertedForTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.btnFileImport)
        val page = "BT /F1 12 Tf (The sea notes.) Tj ET"
        // A minimal PDF with one stream object whose /Length is 35, the length of the page text;
        // it is expected to reach the reader as a .txt.
        main.pick("Sea_Notes.pdf", "%PDF-1.4\n1 0 obj\n<< /Length ${page.length} >>\nstream\n$page\nendstream\nendobj\n%%EOF\n".toByteArray())
        assertTrue(until(40000) { readerTasks().contains("/Pushed Books/Sea_Notes.txt") })
        main.tap(R.id.btnFileImport)
        // A file starting with BOOKMOBI is expected to be converted and stored as an .epub under
        // the same base name.
        main.pick("Old_Tales.mobi", "BOOKMOBI old tales".toByteArray())
        assertTrue(until(40000) { readerTasks().contains("/Pushed Books/Old_Tales.epub") })
    }

    @Test
    fun pickedComicReachesTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.btnComicImport)
        main.pick("Moon_Comic.pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        // Comics go to /Pushed Images as .xtc, a different folder from books.
        assertTrue(until(40000) { readerTasks().contains("/Pushed Images/Moon_Comic.xtc") })
    }

    @Test
    fun comicIsRefusedWhenTodaysQuotaIsUsedUp() {
        // Today's quota for this account is used up for the comic-conversion endpoint before the
        // page is opened.
        CloudStandIn.useUpQuota("13800138210", "/api/v1/ai/convert_xtc_and_submit")
        val main = ReaderSession.main()
        main.tap(R.id.btnComicImport)
        main.pick("Sun_Comic.pdf", "%PDF-1.4\n%%EOF\n".toByteArray())
        // The app's quota check stops the conversion request before it is sent; the task fails in its cloud phase.
        assertTrue(toasts().toString(), until(40000) { toasts().any { it.contains(app.getString(R.string.task_queue_backend_phase_failed)) } })
        // A refused comic must leave no task; this is checked once the failure toast has been
        // seen.
        assertFalse(readerTasks().contains("Sun_Comic"))
    }

    @Test
    fun pickedFontReachesTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.btnFontImport)
        // 512 bytes counting up from 0 and wrapping, so the file has content of a known size;
        // fonts keep their name and go under /Pushed Fonts.
        main.pick("Serif_24.bin", ByteArray(512) { it.toByte() })
        assertTrue(until(40000) { readerTasks().contains("/Pushed Fonts/Serif_24.bin") })
    }

    @Test
    fun linksReachTheReaderAndAWrongOneIsRefused() {
        val main = ReaderSession.main()
        // Opens the link dialog, types url into its only edit field, presses OK and runs the
        // looper.
        fun submit(url: String) {
            main.tap(R.id.btnUrlImport)
            assertTrue(until { ShadowDialog.getLatestDialog()?.isShowing == true })
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.window!!.decorView.find { it is EditText } as EditText).setText(url)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        submit("ftp://api-prod.domestic.example/articles/tides.html")
        // The ftp scheme is refused at once with the parse-failed toast.
        assertEquals(app.getString(R.string.import_fragment_url_parse_failed), Pages.toast())
        submit("https://api-prod.domestic.example/articles/tides.html")
        assertTrue(until(40000) { readerTasks().contains("Article_tides") })
        // Exactly one task exists, the article; the refused link added none.
        assertEquals(1, tasks().size) // the ftp link was refused
        // A PDF link asks for comic or book mode; as a comic it is converted to an xtc.
        submit(CloudStandIn.putFile("Star_Comic.pdf", "%PDF-1.4\n%%EOF\n".toByteArray()))
        // The mode chooser is a dialog that is not an AlertDialog, so this waits for such a dialog
        // to show.
        assertTrue(until { ShadowDialog.getLatestDialog().let { it !is AlertDialog && it.isShowing } })
        val comic = app.getString(R.string.url_import_mode_comic)
        (ShadowDialog.getLatestDialog().window!!.decorView.find { (it as? TextView)?.text == comic }!!.parent as View).performClick()
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) // the page submits the choice 200 ms later
        assertTrue(until(40000) { readerTasks().contains("Star_Comic.xtc") })
    }

    /**
     * Depth-first search for the first view that satisfies p, starting with the view itself; it
     * returns null when none matches.
     */
    private fun View.find(p: (View) -> Boolean): View? = if (p(this)) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(p) } }

    /** The texts of every toast shown so far (the app's toasts carry their text in their own view). */
    private fun toasts() = shadowOf(app).shownToasts.map { (it.view?.find { v -> v is TextView } as TextView?)?.text.toString() }

    @Test
    fun transferHistoryPushesACloudTask() {
        // The task is submitted straight to the cloud API with a served text file, so the history
        // lists one finished task before the page opens.
        val url = CloudStandIn.putFile("Sea_Tales.txt", "The sea was calm.".toByteArray())
        runBlocking {
            NetworkManager.apiService.submitCloudTask(CloudTaskSubmitApiRequest("t-sea", "txt", result_url = url,
                save_path = "/Pushed Books/Sea_Tales.txt", device_id = ReaderStandIn.DEVICE_ID))
        }
        val main = ReaderSession.main()
        main.tap(R.id.btnTransferHistory)
        assertTrue(until { main.current() is TransferHistoryFragment })
        val list = main.findViewById<RecyclerView>(R.id.rvTransferHistoryFull)
        assertTrue(until(8000) { list.adapter?.itemCount == 1 })
        // Measuring with unspecified sizes and laying the list out at 1080×2000 creates its rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Sea_Tales.txt", row.findViewById<TextView>(R.id.tvTransferTitle).text.toString())
        // Tapping the status starts a push of this task to the reader.
        row.findViewById<View>(R.id.tvTransferStatus).performClick()
        // In cloud mode the reader is reached only over its hotspot: the downloaded task waits for the user to join it.
        val waiting = app.getString(R.string.task_queue_waiting_user_connect_hotspot, "E-Paper")
        assertTrue(until(15000) { waiting in toasts() })
    }

    @Test
    fun taskManagerPushesTheTaskList() {
        val main = ReaderSession.main()
        main.tap(R.id.btnTaskManager)
        assertTrue(until { main.current() is TaskManagerFragment })
        // One item is added before saving, so the list that is pushed is not empty.
        main.findViewById<EditText>(R.id.edit_task_input).setText("Buy milk")
        main.tap(R.id.btn_add_task)
        main.tap(R.id.btn_save)
        // The saved image's name comes from the app's task-list file name text.
        assertTrue(until(40000) { readerTasks().contains("/Pushed Images/Task list filename") })
        // The submitted toast is checked after the task has arrived, so it must already be among
        // the toasts shown.
        assertTrue(app.getString(R.string.task_manager_cloud_task_submitted) in toasts())
    }

    @Test
    @Config(qualifiers = "zh")
    fun wordCardFromTheLibraryReachesTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.btnWordCardLibrary)
        assertTrue(until { main.current() is WordCardLibraryFragment })
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // Elvis binds tighter than >, so a list with no adapter counts as 0 items and the wait
        // goes on.
        assertTrue(until(8000) { list.adapter?.itemCount ?: 0 > 0 })
        list.measure(0, 0); list.layout(0, 0, 1080, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping the first card pushes it; the cloud task is expected to contain vocabulary-1.
        assertTrue(until(40000) { readerTasks().contains("vocabulary-1") })
    }
}
