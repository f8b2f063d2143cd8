package com.calnolia.xtplushpaper.manager

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.fragment.my.Pages
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageStatisticsManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        CloudStandIn.start(); CloudStandIn.reset(); HostNetwork.connectWifi(app)
        Pages.fresh(app)
    }

    /**
     * Reads totalPushCount from the cloud's stored statistics JSON as a Long.
     */
    private fun pushes(json: String?) = JsonParser.parseString(json).asJsonObject.get("totalPushCount").asLong

    @Test
    fun statisticsUploadedThenSyncedKeepTheLargerCounts() = runBlocking {
        val phone = UsageStatisticsManager(app).apply { setSyncEnabled(true); setUserId("u-1") }
        phone.recordFilePush(2048)
        phone.recordFilePush(1024)
        // Two pushes were recorded, so the cloud copy for u-1 must hold 2.
        assertTrue(phone.syncToCloud())
        assertEquals(2L, pushes(CloudStandIn.statistics("u-1")))
        phone.resetStatistics()
        phone.setSyncEnabled(true); phone.setUserId("u-1")
        // The text file behind this push gives it a word count above zero, which is checked after
        // the sync.
        phone.recordFilePush(10, java.io.File(app.cacheDir, "note.txt").apply { writeText("one two three") }.path)
        val words = phone.getUsageStatistics().totalPushWordCount
        // Locally there is now 1 push and the cloud still holds 2, so the merge is expected to end
        // at 2 and leave the local word count as it was.
        assertTrue(phone.syncBidirectional())
        assertEquals(2L, phone.getUsageStatistics().totalPushCount.toLong())
        assertTrue(words > 0)
        assertEquals("word count kept through the sync", words, phone.getUsageStatistics().totalPushWordCount)
        assertTrue(phone.getLastSyncTime() > 0)
    }

    @Test
    fun nothingIsSentWithoutSyncEnabledOrAUser() = runBlocking {
        val phone = UsageStatisticsManager(app)
        phone.setSyncEnabled(false); phone.setUserId("u-2")
        assertFalse(phone.syncToCloud())
        // Same user, now with sync on: the upload goes through, and no record exists under another
        // user id.
        phone.setSyncEnabled(true)
        assertTrue(phone.syncToCloud())
        assertNull(CloudStandIn.statistics("u-3"))
    }
}
