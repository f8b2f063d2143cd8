/*
 * Adds an RSS source from Discover in MainActivity, checks that the hot-news list shows its
 * headlines, and checks that deep read on the first headline creates a cloud task for the reader.
 * settle moves the main looper in 100 ms steps with real sleeps between them and then drains it;
 * texts and lay read every TextView under the list. The steps depend on one another: the sheet is
 * looked up by its fragment tag only after the click has settled, and the list is read only after
 * the save has had 2.5 seconds.
 */
package com.calnolia.xtplushpaper.discover

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.dialog.RssSourceSelectionDialog
import com.calnolia.xtplushpaper.host.ReaderStandIn
import com.calnolia.xtplushpaper.push.ReaderSession
import androidx.lifecycle.lifecycleScope
import com.calnolia.xtplushpaper.setupBottomNavigation
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.manager.RegionSelectionManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HotNewsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // An international user with a bound reader: Discover shows hot news, and deep read needs the reader
        RegionSelectionManager.setSelectedRegion(app, "international")
        ReaderSession.start("13800138000")
    }

    /**
     * Runs ms / 100 rounds: the default 1500 gives 15 rounds of 100 ms looper time plus 100 ms
     * sleep, about three seconds of real time, settle(300) gives 3 rounds and settle(2500) gives
     * 25; the last idleMainLooper then runs whatever is due.
     */
    private fun settle(ms: Long = 1500) {
        repeat((ms / 100).toInt()) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(100) }
        ShadowLooper.idleMainLooper()
    }

    /** Lays [v] out on a 1080x5000 screen, so a list binds all its rows. */
    private fun lay(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 5000)
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> { if (v is RecyclerView) lay(v); (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } }
        else -> emptyList()
    }

    @Test
    fun feedAddedAndItsHeadlinesShown() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.lifecycleScope.launch { activity.setupBottomNavigation() } // the discover tab's listener (the bar has no menu yet)
        settle()
        activity.findViewById<View>(R.id.btnSelectSource).performClick()
        settle(300)
        // The cast throws when no fragment with this tag is showing, so a sheet that never opened
        // fails the test here.
        val sheet = activity.supportFragmentManager.findFragmentByTag("RssSourceSelectionDialog") as RssSourceSelectionDialog
        sheet.requireView().findViewById<EditText>(R.id.etSourceName).setText("Tech")
        sheet.requireView().findViewById<EditText>(R.id.etRssUrl).setText("https://api.vendor.example/feeds/tech.xml")
        sheet.requireView().findViewById<View>(R.id.btnSave).performClick()
        settle(2500)
        val shown = texts(activity.findViewById<RecyclerView>(R.id.recyclerViewHotNews))
        assertTrue(shown.toString(), shown.containsAll((1..5).map { "tech story $it" }))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewHotNews)
        // The holder for position 0 exists only because texts above laid the list out; the !!
        // fails the test if that row was never bound.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDeepRead).performClick()
        assertTrue(ReaderSession.until(40000) {
            runBlocking { NetworkManager.apiService.getCloudTasks(ReaderStandIn.DEVICE_ID).body()!!.tasks }.toString().contains("tech-1")
        })
    }
}
