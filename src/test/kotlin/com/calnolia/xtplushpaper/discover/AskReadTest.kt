package com.calnolia.xtplushpaper.discover

import android.os.Looper
import android.widget.EditText
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.HostNetwork
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.push.ReaderSession
import com.calnolia.xtplushpaper.push.ReaderSession.tap
import com.calnolia.xtplushpaper.push.ReaderSession.until
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AskReadTest {
    @Before
    fun setUp() {
        ReaderSession.start("13800138105")
        // The app pushes an article straight to the reader, which takes the reader's hotspot (the cloud calls go over mobile data)
        HostNetwork.joinReaderHotspot(ReaderSession.app)
        DeviceEndpointProvider.useHotspotEndpoint()
    }

    @Test
    fun articlesAskedFromTheUserTabReachTheReader() {
        val main = ReaderSession.main()
        main.tap(R.id.nav_user)
        main.tap(R.id.btnAskRead)
        val question = main.findViewById<EditText>(R.id.etQuestion)
        main.tap(R.id.btnSubmit)
        // Submitting with an empty field must set an error on the input and not start a push.
        assertNotNull("an empty question is refused", question.error)
        for (asked in listOf("Why is the sky blue?", "How do tides work?")) {
            question.setText(asked)
            main.tap(R.id.btnSubmit)
            // The expected file name is the question without its trailing question mark plus .txt;
            // for example "How do tides work?" becomes "How do tides work.txt".
            val name = asked.removeSuffix("?") + ".txt"
            assertTrue(asked, until(40000) { ReaderStandIn.root.walk().any { it.name == name } })
            // The page keeps its finished status two seconds before it takes the next question
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
    }
}
