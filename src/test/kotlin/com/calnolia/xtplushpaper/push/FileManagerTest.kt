package com.calnolia.xtplushpaper.push

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.FileManagerFragmentV2
import com.calnolia.xtplushpaper.fragment.my.FileManagerScanFragment
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.push.ReaderSession.current
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @Before
    fun setUp() = ReaderSession.start("13800138101")

    @Test
    fun fileManagerListsTheReaderFolder() {
        File(ReaderStandIn.root, "Pushed Books").mkdirs()
        File(ReaderStandIn.root, "Fonts").mkdirs()
        // A plain file is listed: SYSTEM_FORMAT_EXTENSIONS holds the app's hidden (blank) strings, which hide nothing.
        File(ReaderStandIn.root, "notes.txt").writeText("hi")
        File(ReaderStandIn.root, "XTCache").mkdirs()
        val main = ReaderSession.main()
        main.tap(R.id.btnFileManager)
        // The LAN pre-check finds the reader by its UDP announcement and opens the list.
        assertTrue(until(12000) { main.current() is FileManagerFragmentV2 })
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewFiles)
        // Four entries are made but three rows are expected, so one of them is left out of the
        // list.
        assertTrue(until(8000) { list.adapter?.itemCount == 3 })
    }

    @Test
    fun readerTheLanDoesNotAnnounceIsReachedByItsScannedAddress() {
        File(ReaderStandIn.root, "Books").mkdirs()
        ReaderStandIn.heard = false // a router that drops broadcasts: LAN detection fails, the HTTP API answers
        // Granted before the scan page is reached.
        shadowOf(ReaderSession.app).grantPermissions(Manifest.permission.CAMERA)
        val main = ReaderSession.main()
        main.tap(R.id.btnFileManager)
        val cannot = main.getString(R.string.file_manager_cannot_connect_message)
        assertTrue(until(15000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == cannot })
        // The dialog's positive button leads to the scan page, which is then read back as the
        // current fragment.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ReaderSession.idle()
        val page = main.current() as FileManagerScanFragment
        // The page's private barcode callback is read by reflection, so decoded text can be fed in
        // without a camera.
        val callback = FileManagerScanFragment::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(page) as BarcodeCallback
        // Each scan is followed by idle so the page can react before the next check.
        fun scan(text: String) = callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).also { ReaderSession.idle() }
        scan("https://example.com/reader?name=e-paper") // no ip=: ignored
        assertTrue(main.current() === page && ShadowToast.getTextOfLatestToast() != main.getString(R.string.file_manager_scan_no_ip))
        scan("ip=127.0.0.1")
        assertTrue(until(8000) { main.current() is FileManagerFragmentV2 })
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewFiles)
        assertTrue(until(8000) { list.adapter?.itemCount == 1 })
    }

    /** The folder named [name] in [list], laid out so its row exists. */
    private fun row(list: RecyclerView, name: String): View {
        // A fixed exact size of 1080 x 4000 lets the list create row views without a window; only
        // rows that fit in those 4000 pixels exist to be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { v -> v.findViewById<TextView>(R.id.tvFileName)?.text == name }
            ?: error("no row $name among " + (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvFileName)?.text })
    }

    /**
     * Fails with a cast error if the most recent dialog is not an AlertDialog.
     */
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Long-presses the folder [name] and picks [option] (0 rename, 1 move, 2 copy, 3 delete). */
    private fun options(list: RecyclerView, name: String, option: Int) {
        // Rows appear only after the list reloads, so the lookup is retried until it succeeds.
        assertTrue(until(8000) { runCatching { row(list, name) }.isSuccess })
        row(list, name).performLongClick(); ReaderSession.idle()
        // The item's view comes from the list's own adapter, so performItemClick gets the same
        // position, view and id that a real tap would.
        latest().listView.let { it.performItemClick(it.adapter.getView(option, null, it), option, option.toLong()) }
        ReaderSession.idle()
    }

    /** In the folder picker, selects the root folder [name] without entering it and confirms. */
    private fun pickTarget(name: String) {
        val picker = latest()
        val dirs = picker.findViewById<RecyclerView>(R.id.recyclerViewDirectories)!!
        // Uses until's default wait of 5000 ms for the picker's folders to load.
        assertTrue(until { runCatching { row(dirs, name) }.isSuccess })
        row(dirs, name).performLongClick()
        picker.findViewById<View>(R.id.btnConfirm)!!.performClick(); ReaderSession.idle()
    }

    @Test
    fun folderIsMadeRenamedCopiedMovedAndDeleted() {
        val root = ReaderStandIn.root
        File(root, "Books").mkdirs(); File(root, "Fonts").mkdirs(); File(root, "Old").mkdirs()
        val main = ReaderSession.main()
        main.tap(R.id.btnFileManager)
        assertTrue(until(12000) { main.current() is FileManagerFragmentV2 })
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewFiles)
        // Books, Fonts and Old give three rows before any change.
        assertTrue(until(8000) { list.adapter?.itemCount == 3 })

        main.tap(R.id.btnCreateFolder)
        findEdit(latest().window!!.decorView)!!.setText("Notes")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for both the folder on disk and the fourth row, so the list has reloaded before
        // the next long-press.
        assertTrue(until(8000) { File(root, "Notes").isDirectory && list.adapter?.itemCount == 4 })

        options(list, "Notes", 0)
        findEdit(latest().window!!.decorView)!!.setText("Drafts")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until(8000) { File(root, "Drafts").isDirectory && !File(root, "Notes").exists() })

        options(list, "Drafts", 2); pickTarget("Books")
        // A copy leaves the source in place.
        assertTrue(until(8000) { File(root, "Books/Drafts").isDirectory && File(root, "Drafts").isDirectory })

        options(list, "Drafts", 1); pickTarget("Fonts")
        // A move removes the source.
        assertTrue(until(8000) { File(root, "Fonts/Drafts").isDirectory && !File(root, "Drafts").exists() })

        options(list, "Old", 3)
        // Delete asks for confirmation before it acts.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(until(8000) { !File(root, "Old").exists() })
    }

    /**
     * Depth-first search over the view tree that returns the first EditText in child order, or
     * null when there is none.
     */
    private fun findEdit(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }
}
