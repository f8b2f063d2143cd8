package com.calnolia.xtplushpaper.fragment.wallpaper

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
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
    fun setUp() = ReaderSession.start("13800138221")

    private fun readerTasks() =
        runBlocking { NetworkManager.apiService.getCloudTasks(ReaderStandIn.DEVICE_ID).body()!!.tasks.toString() }

    private fun wallpaperTab() = ReaderSession.main().also { it.tap(R.id.nav_wallpaper) }

    /** Runs the crop screen the page started (the uCrop stand-in) and hands its result back. */
    private fun crop(main: MainActivity) {
        val crop = shadowOf(main).nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get()
        assertTrue(until { cropper.isFinishing })
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    private fun confirmName() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnConfirm).performClick()

    @Test
    fun monthCalendarReachesTheReader() {
        wallpaperTab().tap(R.id.btnCalendar)
        val month = "%02d".format(Calendar.getInstance().get(Calendar.MONTH) + 1)
        val name = ReaderSession.app.getString(R.string.calendar_filename_format, month)
        assertTrue(until(20000) { readerTasks().contains("/Pushed Images/$name") })
    }

    @Test
    fun galleryWallpaperIsCroppedAndPushed() {
        val main = wallpaperTab()
        main.tap(R.id.btnWallpaperLibrary)
        val list = { main.findViewById<RecyclerView>(R.id.recyclerWallpapers)?.findViewHolderForAdapterPosition(1) }
        // the list is drawn in frames: let the clock run
        assertTrue(until { ShadowLooper.idleMainLooper(50, MILLISECONDS); list() != null })
        list()!!.itemView.performClick()
        assertTrue(until { shadowOf(main).peekNextStartedActivityForResult() != null })
        crop(main)
        assertTrue(until { main.findViewById<View>(R.id.btn_push).visibility == View.VISIBLE })
        main.tap(R.id.btn_push)
        confirmName()
        assertTrue(until(20000) { readerTasks().contains("/Pushed Images/480x800_stripes") })
    }
}
