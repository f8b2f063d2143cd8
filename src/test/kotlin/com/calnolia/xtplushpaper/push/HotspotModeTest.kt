package com.calnolia.xtplushpaper.push

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import java.io.File
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.api.DeviceAPI
import com.calnolia.xtplushpaper.data.CloudTaskSubmitApiRequest
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HotspotModeTest {
    @Before
    fun setUp() {
        ReaderSession.start("13800138103")
        // A cloud task from an earlier push at home, which the transfer history lists
        runBlocking {
            // The order matters: this runs before the hotspot switch, while the phone is still on
            // home Wi-Fi.
            NetworkManager.apiService.submitCloudTask(CloudTaskSubmitApiRequest("t-sea", "txt", result_url = CloudStandIn.putFile("Sea_Tales.txt",
                "The sea was calm.".toByteArray()), save_path = "/Pushed Books/Sea_Tales.txt", device_id = ReaderStandIn.DEVICE_ID))
        }
        HostNetwork.joinReaderHotspot(ReaderSession.app)
        DeviceEndpointProvider.useHotspotEndpoint()
    }

    @Test
    fun systemSettingsLoadAndSave() {
        // Two fields that the screen is not asked to change are altered first. Each replace only
        // takes effect if DEFAULT_SETTINGS holds that exact text, and the last assertion checks
        // that both survive the save.
        ReaderStandIn.settings = ReaderStandIn.DEFAULT_SETTINGS.replace("\"wallpaperMode\":1", "\"wallpaperMode\":2")
            .replace("\"sleepImage\":\"\"", "\"sleepImage\":\"moon.bmp\"")
        val main = ReaderSession.main()
        main.tap(R.id.btnSystemSettings)
        // Save being enabled is taken as the sign that loading has finished.
        assertTrue(until(40000) { main.findViewById<View>(R.id.btnSave)?.isEnabled == true })
        main.findViewById<android.widget.RadioButton>(R.id.radioSleepTime15).performClick()
        val autoPageTurn = listOf(R.id.radioAutoPageTurn3, R.id.radioAutoPageTurn7, R.id.radioAutoPageTurnOff)
            .map { main.findViewById<android.widget.RadioButton>(it) }
        autoPageTurn[0].performClick()
        // The three auto page turn buttons act as one group: checking one unchecks the others.
        assertEquals(listOf(true, false, false), autoPageTurn.map { it.isChecked })
        autoPageTurn[1].performClick()
        assertEquals(listOf(false, true, false), autoPageTurn.map { it.isChecked })
        main.tap(R.id.btnSave)
        assertTrue(until(40000) { JsonParser.parseString(ReaderStandIn.settings).asJsonObject["sleepTime"].asInt == 15 })
        // zdfy_second must hold the number kept in the device_settings_auto_page_turn_7 resource,
        // not a literal.
        assertEquals(main.resources.getInteger(R.integer.device_settings_auto_page_turn_7),
            JsonParser.parseString(ReaderStandIn.settings).asJsonObject["zdfy_second"].asInt)
        val saved = JsonParser.parseString(ReaderStandIn.settings).asJsonObject
        assertEquals(2 to "moon.bmp", saved["wallpaperMode"].asInt to saved["sleepImage"].asString)
    }

    @Test
    fun bookmarksAndReadingTimeComeFromTheReader() {
        // One book folder under txt, with two bookmark lines (12 and 57) and a reading time of
        // 5400; each list is expected to show a single row.
        File(ReaderStandIn.root, "XTcache/bookmark/txt/Silent River").mkdirs()
        File(ReaderStandIn.root, "XTcache/bookmark/txt/Silent River/bookmark.txt").writeText("12\n57\n")
        File(ReaderStandIn.root, "XTcache/readTime/txt/Silent River").mkdirs()
        File(ReaderStandIn.root, "XTcache/readTime/txt/Silent River/readTime.txt").writeText("5400")
        val main = ReaderSession.main()
        main.tap(R.id.btnBookmark)
        assertTrue(until(40000) { main.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount == 1 })
        // Back returns to the import page, where the reading stats entry is tapped.
        main.onBackPressedDispatcher.onBackPressed(); ReaderSession.idle()
        main.tap(R.id.reading_stats_container)
        assertTrue(until(40000) { main.findViewById<RecyclerView>(R.id.recyclerViewReadingProgress)?.adapter?.itemCount == 1 })
    }

    @Test
    fun clipboardTextIsPushedToTheReaderOverItsHotspot() {
        val main = ReaderSession.main()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnSystemSettings).visibility)
        // Over 500 KB: the reader takes it in two parts
        val text = "Once upon a time there was a reader.\n".repeat(16000)
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("t", text))
        main.tap(R.id.btnClipboard)
        // Each line is 37 characters, so 16000 lines make 592,000 bytes. The search needs one file
        // on the reader that holds the whole text, so the parts must arrive joined.
        assertTrue(until(30000) { ReaderStandIn.root.walk().any { it.isFile && it.readText().contains(text) } })
    }

    @Test
    fun wifiPasswordReachesTheReaderButNotTheLog() {
        // sendWiFiConfig returns a Result whose Boolean must be true; getOrThrow rethrows any
        // failure.
        assertTrue(runBlocking { DeviceAPI.getInstance(ReaderSession.app).sendWiFiConfig("Home", "homepass1") }.getOrThrow())
        assertEquals("homepass1", ReaderStandIn.lastSet!!["PASSWORD"])
        // No captured log message may contain the password.
        assertTrue(ShadowLog.getLogs().none { "homepass1" in it.msg })
    }

    @Test
    @Config(qualifiers = "zh")
    fun wordCardsAndTransferHistoryLoadOverTheHotspot() {
        val main = ReaderSession.main()
        main.tap(R.id.btnWordCardLibrary)
        // A null adapter or count counts as 0 here.
        assertTrue(until(8000) { main.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0 > 0 })
        val cards = main.findViewById<RecyclerView>(R.id.recyclerView)
        // measure(0, 0) passes unspecified specs, then a layout of 1080 x 2000 creates the first
        // row so it can be clicked.
        cards.measure(0, 0); cards.layout(0, 0, 1080, 2000)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(until(40000) { File(ReaderStandIn.root, "Pushed Books").list()?.isNotEmpty() == true })
        main.onBackPressedDispatcher.onBackPressed(); ReaderSession.idle()
        main.tap(R.id.btnTransferHistory)
        assertTrue(until(8000) { main.findViewById<RecyclerView>(R.id.rvTransferHistoryFull)?.adapter?.itemCount == 1 })
    }
}
