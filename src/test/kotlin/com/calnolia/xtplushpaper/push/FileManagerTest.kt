package com.calnolia.xtplushpaper.push

import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.fragment.my.FileManagerFragmentV2
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.push.ReaderSession.current
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @Before
    fun setUp() = ReaderSession.start("13800138101")

    @Test
    fun fileManagerListsTheReaderFolder() {
        File(ReaderStandIn.root, "Pushed Books").mkdirs()
        File(ReaderStandIn.root, "Fonts").mkdirs()
        // Files are left out of the browse list: SYSTEM_FORMAT_EXTENSIONS holds the app's hidden (blank) strings.
        File(ReaderStandIn.root, "notes.txt").writeText("hi")
        val main = ReaderSession.main()
        main.tap(R.id.btnFileManager)
        // The LAN pre-check finds the reader by its UDP announcement and opens the list.
        assertTrue(until(12000) { main.current() is FileManagerFragmentV2 })
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewFiles)
        assertTrue(until(8000) { list.adapter?.itemCount == 2 })
    }
}
