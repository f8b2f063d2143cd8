/*
 * Tests the wallpaper tab's jobs from the main window through to the reader's task list in the
 * cloud. Each job starts in the wallpaper tab of a ReaderSession main window: work card, typed
 * text, month calendar, gallery wallpaper and format choices. Photo picking and cropping are
 * answered through Robolectric shadows. Each test ends by polling getCloudTasks for the
 * ReaderStandIn device until the expected save path appears, for up to 40 s.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.push.ReaderSession
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.yalantis.ucrop.UCropActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.robolectric.shadows.ShadowLooper

/** The wallpaper tab's jobs, from the main window to the reader's cloud task list. */
@RunWith(RobolectricTestRunner::class)
class WallpaperJobsTest {
    @Before
    fun setUp() {
        // Each test starts a reader session for this phone number, which gives a logged-in main
        // window bound to the reader.
        ReaderSession.start("13800138221")
    }

    /**
     * The reader's cloud tasks as one string, so tests can match paths by substring or regex;
     * body()!! fails the test when the response has no body.
     */
    private fun readerTasks() =
        runBlocking { NetworkManager.apiService.getCloudTasks(ReaderStandIn.DEVICE_ID).body()!!.tasks.toString() }

    private fun wallpaperTab() = ReaderSession.main().also { it.tap(R.id.nav_wallpaper) }

    /** Runs the crop screen the page started (the uCrop stand-in) and hands its result back. */
    private fun crop(main: MainActivity) {
        // This takes the pending crop request off the queue; the page must have started one before
        // this helper is called.
        val crop = shadowOf(main).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        // uCrop finishes on its own once it has written its result, so finishing marks the end of
        // the crop.
        assertTrue(until { cropper.isFinishing })
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /**
     * The latest dialog is expected to be the name dialog, and its confirm button accepts the
     * suggested name.
     */
    private fun confirmName() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()

    private fun View.withText(part: String): View? = when {
        this is TextView && text.contains(part) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(part) }
        else -> null
    }

    /** The user picks a photo in the gallery app: a red picture the content resolver serves. */
    private fun pickPhoto(main: MainActivity) {
        // A solid red 900×600 PNG. Its uri is registered before the album option is clicked, so
        // the page can read the photo as soon as the result arrives.
        val photo = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        val bytes = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.calnolia.test.photos/own.png")
        shadowOf(main.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        // The album option's parent row is clicked, not its label, because the row holds the click
        // listener.
        ShadowDialog.getLatestDialog().window!!.decorView
            .withText(main.getString(R.string.wallpaper_option_from_album))!!.let { it.parent as View }.performClick()
        val pick = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun workCardIsComposedAndPushed() {
        val main = wallpaperTab()
        main.tap(R.id.btnCartoonWorkCard)
        // The work-card page opens in the background, so the test waits for its template card
        // before tapping it.
        assertTrue(until { main.findViewById<View>(R.id.card_template_classic) != null })
        main.tap(R.id.card_template_classic)
        pickPhoto(main)
        crop(main)
        // Loading and preparing the cropped photo can be slow, so the next button gets up to 8 s
        // to appear.
        assertTrue(until(8000) { main.findViewById<View>(R.id.btn_next)?.visibility == View.VISIBLE })
        main.tap(R.id.btn_next)
        confirmName()
        // The saved file name begins with workcard_classic, after the template that was chosen.
        assertTrue(until(40000) { readerTasks().contains("/Pushed Images/workcard_classic") })
    }

    @Test
    fun typedTextIsRenderedAndPushed() {
        val main = wallpaperTab()
        main.tap(R.id.btnAiWallpaper)
        assertTrue(until { main.findViewById<View>(R.id.etTextInput) != null })
        main.findViewById<EditText>(R.id.etTextInput).setText("Carpe diem")
        ShadowLooper.idleMainLooper(400, MILLISECONDS) // the preview follows typing after 300 ms
        main.tap(R.id.btnImportToDevice)
        // The name dialog is awaited here, because it opens only after the text image has been
        // rendered.
        assertTrue(until { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnConfirm) != null })
        confirmName()
        assertTrue(until(40000) { readerTasks().contains("/Pushed Images/text_image_") })
    }

    @Test
    fun monthCalendarReachesTheReader() {
        wallpaperTab().tap(R.id.btnCalendar)
        // Calendar.MONTH counts from zero, so adding one and padding to two digits gives, for
        // example, "03" in March.
        val month = "%02d".format(Calendar.getInstance().get(Calendar.MONTH) + 1)
        // The expected file name is built from the app's own format string and the current month,
        // so the test follows the resource and the date.
        val name = ReaderSession.app.getString(R.string.calendar_filename_format, month)
        assertTrue(until(40000) { readerTasks().contains("/Pushed Images/$name") })
    }

    @Test
    fun galleryWallpaperIsCroppedAndPushed() {
        val main = wallpaperTab()
        main.tap(R.id.btnWallpaperLibrary)
        // A lambda, so each call looks up the view holder at adapter position 1, the second
        // wallpaper, in the current list.
        val list = { main.findViewById<RecyclerView>(R.id.recyclerWallpapers)?.findViewHolderForAdapterPosition(1) }
        // the list is drawn in frames: let the clock run
        assertTrue(until { ShadowLooper.idleMainLooper(50, MILLISECONDS); list() != null })
        // pulled down while the list can't be had: its error and retry stay in sight, and retry brings it back
        CloudStandIn.stop()
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(main.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // With the cloud stopped, the refresh fails; the retry button must appear within 20 s and
        // stay visible until it is tapped.
        assertTrue(until(20000) { main.findViewById<View>(R.id.btnRetry).visibility == View.VISIBLE })
        // The cloud is started again before retry, so the retry load succeeds and the list comes
        // back.
        CloudStandIn.start()
        main.tap(R.id.btnRetry)
        assertTrue(until { ShadowLooper.idleMainLooper(50, MILLISECONDS); list() != null })
        // Tapping a wallpaper starts a crop request, which the test waits for before running the
        // cropper.
        list()!!.itemView.performClick()
        assertTrue(until { shadowOf(main).peekNextStartedActivityForResult() != null })
        crop(main)
        // The push button appears only after the cropped result has been handed back.
        assertTrue(until { main.findViewById<View>(R.id.btn_push).visibility == View.VISIBLE })
        main.tap(R.id.btn_push)
        confirmName()
        // the reader gets the default format, XTH
        assertTrue(until(40000) { readerTasks().contains(Regex("/Pushed Images/480x800_stripes_xth_\\S+\\.xth")) })
    }

    @Test
    fun eachSwitchedOnFormatReachesTheReader() {
        val main = wallpaperTab()
        // The format options are rows in this container; the test clicks them by child index.
        val rows = main.findViewById<ViewGroup>(R.id.containerFormatOptions)
        listOf(0, 2, 3).forEach { rows.getChildAt(it).performClick() } // FS and XTG on, the default XTH off
        main.tap(R.id.btnCalendar)
        // Both switched-on formats must appear: an FS PNG and an XTG file, each with a name of
        // non-blank characters.
        assertTrue(until(40000) { readerTasks().let { it.contains(Regex("_fs_\\S+\\.png")) && it.contains(Regex("_xtg_\\S+\\.xtg")) } })
        // The tasks are read again after both formats arrived, so a task with the default XTH
        // format would be found here.
        assertTrue(!readerTasks().contains(".xth"))
    }
}
