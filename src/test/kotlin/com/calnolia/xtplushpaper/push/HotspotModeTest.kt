package com.calnolia.xtplushpaper.push

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotspotModeTest {
    @Before
    fun setUp() {
        ReaderSession.start("13800138103")
        HostNetwork.joinReaderHotspot(ReaderSession.app)
        DeviceEndpointProvider.useHotspotEndpoint()
    }

    @Test
    fun systemSettingsLoadAndSave() {
        val main = ReaderSession.main()
        main.tap(R.id.btnSystemSettings)
        assertTrue(until(40000) { main.findViewById<View>(R.id.btnSave)?.isEnabled == true })
        main.findViewById<android.widget.RadioButton>(R.id.radioSleepTime15).performClick()
        main.tap(R.id.btnSave)
        assertTrue(until(40000) { JsonParser.parseString(ReaderStandIn.settings).asJsonObject["sleepTime"].asInt == 15 })
    }

    @Test
    fun bookmarksAndReadingTimeComeFromTheReader() {
        File(ReaderStandIn.root, "XTcache/bookmark/txt/Silent River").mkdirs()
        File(ReaderStandIn.root, "XTcache/bookmark/txt/Silent River/bookmark.txt").writeText("12\n57\n")
        File(ReaderStandIn.root, "XTcache/readTime/txt/Silent River").mkdirs()
        File(ReaderStandIn.root, "XTcache/readTime/txt/Silent River/readTime.txt").writeText("5400")
        val main = ReaderSession.main()
        main.tap(R.id.btnBookmark)
        assertTrue(until(40000) { main.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 1 })
        main.onBackPressedDispatcher.onBackPressed(); ReaderSession.idle()
        main.tap(R.id.reading_stats_container)
        assertTrue(until(40000) { main.findViewById<RecyclerView>(R.id.recyclerViewReadingProgress)?.adapter?.itemCount == 1 })
    }

    @Test
    fun clipboardTextIsPushedToTheReaderOverItsHotspot() {
        val main = ReaderSession.main()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnSystemSettings).visibility)
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("t", "Once upon a time there was a reader."))
        main.tap(R.id.btnClipboard)
        assertTrue(until(30000) { ReaderStandIn.root.walk().any { it.isFile } })
    }
}
