/*
 * Checks that text copied to the clipboard and sent with the clipboard button ends up as a file in
 * the reader's cloud task list. Each test gets a fresh logged-in session with a bound reader.
 */
package com.calnolia.xtplushpaper.push

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardPushTest {
    @Before
    fun setUp() = ReaderSession.start("13800138102")

    /**
     * Fetches the reader's cloud tasks through the app's API client and flattens them to text so
     * the test can search for the saved path; a null body fails the test.
     */
    private fun readerTasks() =
        runBlocking { NetworkManager.apiService.getCloudTasks(ReaderStandIn.DEVICE_ID).body()!!.tasks.toString() }

    @Test
    fun clipboardTextReachesTheReader() {
        val main = ReaderSession.main()
        (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("t", "Once upon a time there was a reader."))
        main.tap(R.id.btnClipboard)
        // With internet the push goes through the cloud: the reader's task list gets the text file.
        assertTrue(until(40000) { readerTasks().contains("/Pushed Books/Once_upon_a_time") })
    }
}
