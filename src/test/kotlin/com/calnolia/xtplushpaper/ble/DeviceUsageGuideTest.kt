/*
 * Hosts DeviceUsageGuideFragment in a bare AppCompatActivity and checks its two exits. Tapping the
 * first guide row starts GuideWebViewActivity, which loads an https URL into its WebView. Skip
 * starts MainActivity and finishes the host.
 */
package com.calnolia.xtplushpaper.ble

import android.app.Application
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.calnolia.xtplushpaper.MainActivity
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.host.CloudStandIn
import com.calnolia.xtplushpaper.host.HostNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The usage guide shown after Wi-Fi set-up: a guide opens in the web page, skipping goes to the main window. */
@RunWith(RobolectricTestRunner::class)
class DeviceUsageGuideTest {
    private lateinit var app: Application
    private lateinit var host: AppCompatActivity
    private lateinit var guide: DeviceUsageGuideFragment

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        CloudStandIn.start()
        CloudStandIn.reset()
        HostNetwork.connectWifi(app)
        // The theme is applied before setup. The container with the fragmentContainer id is added
        // by hand afterwards, because the plain activity has no layout of its own.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        host = controller.get().apply { setTheme(R.style.Theme_XtPlusHPaper_NoActionBar) }
        controller.setup()
        host.setContentView(FrameLayout(host).apply { id = R.id.fragmentContainer })
        // The guide gets a null argument, and commitNow attaches it before any test reads its
        // view.
        guide = DeviceUsageGuideFragment.newInstance(null)
        host.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, guide).commitNow()
    }

    @Test
    fun chosenGuideOpensInTheWebPage() {
        val rv = guide.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Layout creates the rows, so position 0 has a view holder to click.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GuideWebViewActivity::class.java.name, started.component!!.className)
        // The web activity is built from the Intent the guide started, so it receives the guide's
        // extras.
        val page = Robolectric.buildActivity(GuideWebViewActivity::class.java, started).setup().get()
        // Idling lets the page load its URL before lastLoadedUrl is read.
        ShadowLooper.idleMainLooper()
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.startsWith("https://"))
    }

    @Test
    fun skipGoesToTheMainWindow() {
        guide.requireView().findViewById<android.view.View>(R.id.btnSkip).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Skip must also finish the hosting activity.
        assertTrue(host.isFinishing)
    }
}
